/*
 * Holds the argument of the setResizeMode command: fit (the default), fill, zoom, 4:3 or 16:9.
 */
package com.sellatro.dexoraplayer.player;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class ResizeArgs {
    private String mode = "fit";

    public final String getMode() {
        return mode;
    }

    public final void setMode(String mode) {
        this.mode = mode;
    }
}
