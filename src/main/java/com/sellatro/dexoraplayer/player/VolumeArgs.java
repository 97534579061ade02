/*
 * Holds the volume argument of a Tauri command, which defaults to 100.0 when the caller omits it.
 */
package com.sellatro.dexoraplayer.player;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class VolumeArgs {

    private double volume;

    public VolumeArgs() {
        super();
        this.volume = 100.0;
    }

    public final double getVolume() {
        return this.volume;
    }

    public final void setVolume(double volume) {
        this.volume = volume;
    }
}
