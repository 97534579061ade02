/*
 * The default scrim colours of the navigation bar: a light scrim argb(0xe6, 0xff, 0xff, 0xff) for
 * light mode and a dark scrim argb(0x80, 0x1b, 0x1b, 0x1b) for dark mode.
 */
package unnamed;

public final class BarColors {
    public static final int light = 0xE6FFFFFF;
    public static final int dark = 0x801B1B1B;
}
