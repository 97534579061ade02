/*
 * Holds the arguments of a track command, filled in by Tauri's @InvokeArg mapping: an optional id
 * that is null when absent, and a kind whose getter throws if it was never set.
 */
package com.sellatro.dexoraplayer.player;

import app.tauri.annotation.InvokeArg;

import unnamed.StringEquality;

@InvokeArg
public final class TrackArgs {

    private Integer id;

    public String kind;

    public final Integer getId() {
        return this.id;
    }

    public final String getKind() {
        String kind = this.kind;
        if (kind == null) {
            StringEquality.throwUninitialized("kind");
            throw null;
        }
        return kind;
    }

    public final void setId(Integer id) {
        this.id = id;
    }

    public final void setKind(String kind) {
        this.kind = kind;
    }
}
