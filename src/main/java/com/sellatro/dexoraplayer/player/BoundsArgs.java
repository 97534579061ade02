/*
 * Holds the arguments of the setBounds command: the video box in CSS pixels, the scale from CSS
 * pixels to physical pixels (1.0 by default) and whether the box is shown (true by default).
 */
package com.sellatro.dexoraplayer.player;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class BoundsArgs {
    private double x;
    private double y;
    private double w;
    private double h;
    private double scale = 1.0;
    private boolean visible = true;

    public final double getX() {
        return x;
    }

    public final double getY() {
        return y;
    }

    public final double getW() {
        return w;
    }

    public final double getH() {
        return h;
    }

    public final double getScale() {
        return scale;
    }

    public final boolean getVisible() {
        return visible;
    }

    public final void setX(double x) {
        this.x = x;
    }

    public final void setY(double y) {
        this.y = y;
    }

    public final void setW(double w) {
        this.w = w;
    }

    public final void setH(double h) {
        this.h = h;
    }

    public final void setScale(double scale) {
        this.scale = scale;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }
}
