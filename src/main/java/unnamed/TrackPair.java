/*
 * A pair of values: a track group and the track's index in it.
 */
package unnamed;

public final class TrackPair {
    public final Object group;
    public final Object index;

    public TrackPair(Object group, Object index) {
        this.group = group;
        this.index = index;
    }
}
