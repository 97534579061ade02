/*
 * How one system bar is coloured: its scrim in light mode, its scrim in dark mode, and the check
 * that tells dark mode from the resources.
 */
package unnamed;

public final class BarStyle {
    public final int lightScrim;
    public final int darkScrim;
    public final ResourcesCheck detectDarkMode;

    public BarStyle(int lightScrim, int darkScrim, ResourcesCheck detectDarkMode) {
        this.lightScrim = lightScrim;
        this.darkScrim = darkScrim;
        this.detectDarkMode = detectDarkMode;
    }

    public final int scrim(boolean dark) {
        return dark ? darkScrim : lightScrim;
    }
}
