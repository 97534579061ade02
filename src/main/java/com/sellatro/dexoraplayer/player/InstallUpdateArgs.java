/*
 * Holds the arguments of the installUpdate command: the APK's URL, an optional file name and an
 * optional SHA-256 that the download must match.
 */
package com.sellatro.dexoraplayer.player;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class InstallUpdateArgs {
    private String url = "";
    private String fileName;
    private String sha256;

    public final String getUrl() {
        return url;
    }

    public final String getFileName() {
        return fileName;
    }

    public final String getSha256() {
        return sha256;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public final void setSha256(String sha256) {
        this.sha256 = sha256;
    }
}
