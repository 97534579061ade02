/*
 * A pair of values: a track group (a) and the track's index in it (b).
 */
package unnamed;

public final class TrackPair {
    public final Object a;
    public final Object b;

    public TrackPair(Object a, Object b) {
        this.a = a;
        this.b = b;
    }
}
