/*
 * Emotes of the local player, and of remote players whose poses the badge lookup gives. capture
 * says whether an emote may start now and where; the sampler supplies the pose added to the
 * player model each frame.
 */
package neutron.spi.port;

import java.util.function.Supplier;

public interface LocalEmotes {
    /** Null while the local player may not start an emote. */
    Origin capture();

    /** Whether the binding is one of the movement keys. */
    boolean movement(int binding);

    /** Null stops posing the local player. */
    void sampler(Supplier<Pose> sampler);

    /** Whether remote players are posed too. */
    void remoteEnabled(boolean enabled);

    /** Game state when an emote starts; session changes whenever the client's user changes. */
    class Origin {
        public final Object player;
        public final Object world;
        public final Object session;
        public final Object mount;
        public final double x;
        public final double y;
        public final double z;

        public Origin(Object player, Object world, Object session, Object mount, double x, double y, double z) {
            this.player = player;
            this.world = world;
            this.session = session;
            this.mount = mount;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    /** Angle offsets in radians added to the model's own pose; legs are skipped while riding. */
    class Pose {
        public final float nod;
        public final float leftPitch;
        public final float rightPitch;
        public final float leftRoll;
        public final float rightRoll;
        public final float leftStep;
        public final float rightStep;

        public Pose(float nod, float leftPitch, float rightPitch, float leftRoll, float rightRoll,
                float leftStep, float rightStep) {
            this.nod = nod;
            this.leftPitch = leftPitch;
            this.rightPitch = rightPitch;
            this.leftRoll = leftRoll;
            this.rightRoll = rightRoll;
            this.leftStep = leftStep;
            this.rightStep = rightStep;
        }
    }
}
