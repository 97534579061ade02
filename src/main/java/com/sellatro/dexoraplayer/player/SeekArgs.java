/*
 * Holds the arguments of the seek command: a position in seconds, absolute or relative to the
 * current position.
 */
package com.sellatro.dexoraplayer.player;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class SeekArgs {
    private double position;
    private boolean relative;

    public final double getPosition() {
        return position;
    }

    public final boolean getRelative() {
        return relative;
    }

    public final void setPosition(double position) {
        this.position = position;
    }

    public final void setRelative(boolean relative) {
        this.relative = relative;
    }
}
