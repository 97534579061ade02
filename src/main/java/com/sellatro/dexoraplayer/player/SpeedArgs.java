/*
 * Holds the argument of the setSpeed command: the playback speed, 1.0 when the caller omits it.
 */
package com.sellatro.dexoraplayer.player;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class SpeedArgs {
    private double speed = 1.0;

    public final double getSpeed() {
        return speed;
    }

    public final void setSpeed(double speed) {
        this.speed = speed;
    }
}
