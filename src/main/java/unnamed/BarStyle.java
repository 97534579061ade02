/*
 * How one system bar is coloured: its scrim in light mode and its scrim in dark mode (MainActivity
 * applies the dark-mode check it is given to the resources itself).
 */
package unnamed;

public final class BarStyle {
    public final int lightScrim;
    public final int darkScrim;

    public BarStyle(int lightScrim, int darkScrim, ResourcesCheck detectDarkMode) {
        this.lightScrim = lightScrim;
        this.darkScrim = darkScrim;
    }

    public final int scrim(boolean dark) {
        return dark ? darkScrim : lightScrim;
    }
}
