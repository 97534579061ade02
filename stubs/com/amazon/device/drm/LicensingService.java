/*
 * Stand-in for the Amazon Appstore SDK's LicensingService (not the real SDK): the app always runs
 * against the sandbox store here.
 */
package com.amazon.device.drm;

public final class LicensingService {
    public enum AppstoreSDKMode {
        SANDBOX
    }

    private LicensingService() {
    }

    public static AppstoreSDKMode getAppstoreSDKMode() {
        return AppstoreSDKMode.SANDBOX;
    }
}
