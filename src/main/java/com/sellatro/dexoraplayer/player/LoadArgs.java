/*
 * Holds the arguments of the load command, filled in by Tauri's @InvokeArg mapping: the stream URL,
 * its title, whether it is live, extra HTTP headers as "Name: value" lines, referer, user agent,
 * an optional start position in seconds, and whether the audio goes out as passthrough.
 */
package com.sellatro.dexoraplayer.player;

import app.tauri.annotation.InvokeArg;

import java.util.List;

import unnamed.EmptyLists;

@InvokeArg
public final class LoadArgs {
    private String url = "";
    private String title;
    private boolean live;
    private List<String> headers = EmptyLists.INSTANCE;
    private String referer;
    private String userAgent;
    private Double startSecs;
    private boolean audioPassthrough;

    public final String getUrl() {
        return url;
    }

    public final String getTitle() {
        return title;
    }

    public final boolean getLive() {
        return live;
    }

    public final List<String> getHeaders() {
        return headers;
    }

    public final String getReferer() {
        return referer;
    }

    public final String getUserAgent() {
        return userAgent;
    }

    public final Double getStartSecs() {
        return startSecs;
    }

    public final boolean getAudioPassthrough() {
        return audioPassthrough;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setLive(boolean live) {
        this.live = live;
    }

    public final void setHeaders(List<String> headers) {
        this.headers = headers;
    }

    public final void setReferer(String referer) {
        this.referer = referer;
    }

    public final void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public final void setStartSecs(Double startSecs) {
        this.startSecs = startSecs;
    }

    public final void setAudioPassthrough(boolean audioPassthrough) {
        this.audioPassthrough = audioPassthrough;
    }
}
