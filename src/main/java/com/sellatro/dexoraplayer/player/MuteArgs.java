/*
 * Holds the argument of the setMute command: whether the sound is muted.
 */
package com.sellatro.dexoraplayer.player;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class MuteArgs {
    private boolean muted;

    public final boolean getMuted() {
        return muted;
    }

    public final void setMuted(boolean muted) {
        this.muted = muted;
    }
}
