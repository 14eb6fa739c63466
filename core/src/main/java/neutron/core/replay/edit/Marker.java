/*
 * A named, coloured marker at an editor time on the replay timeline. The name may be null, which
 * the timeline shows as "Marker".
 */
package neutron.core.replay.edit;

public final class Marker {
    public final long timeNanos;
    public final String name;
    public final int argb;

    public Marker(long timeNanos, String name, int argb) {
        this.timeNanos = timeNanos;
        this.name = name;
        this.argb = argb;
    }

    Marker at(long time) {
        return new Marker(time, name, argb);
    }
}
