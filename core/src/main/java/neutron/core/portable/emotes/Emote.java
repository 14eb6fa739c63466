/*
 * The emotes a player can play, in emote wheel order. Each has a title, a fixed length and a
 * motion that sample turns into the angle offsets added to the player model at a time into the
 * play. Every motion eases in over its first 0.2 s and out over its last 0.2 s, so a play starts
 * and ends at the model's own pose.
 */
package neutron.core.portable.emotes;

import java.util.concurrent.TimeUnit;

import neutron.spi.port.LocalEmotes;

public enum Emote {
    WAVE("Wave", 2.5F) {
        @Override Pose motion(float t, float length) {
            // The right arm held high, swaying out and in twice a second.
            float sway = 0.3F + 0.35F * wave(t, 2.0F);
            return new Pose(0F, 0F, -2.7F, 0F, sway, 0F, 0F);
        }
    },
    CLAP("Clap", 2.0F) {
        @Override Pose motion(float t, float length) {
            // Both arms forward, meeting in front three times a second.
            float in = 0.35F + 0.25F * wave(t, 3.0F);
            return new Pose(0F, -1.3F, -1.3F, in, -in, 0F, 0F);
        }
    },
    CHEER("Cheer", 2.5F) {
        @Override Pose motion(float t, float length) {
            // Both arms up and a little apart, pumping twice a second.
            float pump = 0.2F * wave(t, 2.0F);
            return new Pose(-0.2F, -2.9F + pump, -2.9F + pump, -0.25F, 0.25F, 0F, 0F);
        }
    },
    SALUTE("Salute", 2.0F) {
        @Override Pose motion(float t, float length) {
            // The right hand raised to the brow.
            return new Pose(0F, 0F, -2.1F, 0F, -0.9F, 0F, 0F);
        }
    },
    FACEPALM("Facepalm", 2.5F) {
        @Override Pose motion(float t, float length) {
            // Head down into the right hand, shaking slowly.
            float shake = 0.05F * wave(t, 1.5F);
            return new Pose(0.35F + shake, 0F, -2.2F, 0F, -0.55F, 0F, 0F);
        }
    },
    SHRUG("Shrug", 1.8F) {
        @Override Pose motion(float t, float length) {
            // Forearms out and palms up, rising to the middle of the play and back.
            float lift = (float) Math.sin(Math.PI * t / length);
            return new Pose(0.1F * lift, -0.5F * lift, -0.5F * lift, -0.5F * lift, 0.5F * lift, 0F, 0F);
        }
    },
    BOW("Bow", 2.0F) {
        @Override Pose motion(float t, float length) {
            // The head goes down and back up once, the arms following a little.
            float dip = (float) Math.sin(Math.PI * t / length);
            return new Pose(0.8F * dip, -0.15F * dip, -0.15F * dip, 0F, 0F, 0F, 0F);
        }
    },
    DANCE("Dance", 4.0F) {
        @Override Pose motion(float t, float length) {
            // Arms swinging up and down in turn with the legs stepping, a beat every half second.
            float beat = wave(t, 1.0F);
            return new Pose(0.15F * wave(t, 2.0F), -1.5F + beat, -1.5F - beat, -0.4F, 0.4F,
                    0.4F * beat, -0.4F * beat);
        }
    };

    /** Seconds of each ease at the start and end of a play. */
    private static final float EASE = 0.2F;
    private static final Emote[] VALUES = values();

    /** Shown on the emote wheel. */
    public final String title;
    final long durationNanos;
    private final float seconds;

    Emote(String title, float seconds) {
        this.title = title;
        this.seconds = seconds;
        this.durationNanos = (long) (seconds * TimeUnit.SECONDS.toNanos(1));
    }

    /** The emote at a wheel position, or null for none. */
    public static Emote byId(int id) {
        return id >= 0 && id < VALUES.length ? VALUES[id] : null;
    }

    /** The offsets elapsedNanos into a play; outside the play every offset is 0. */
    public Pose sample(long elapsedNanos) {
        float t = elapsedNanos / (float) TimeUnit.SECONDS.toNanos(1);
        float weight = Math.max(0F, Math.min(1F, Math.min(t, seconds - t) / EASE));
        Pose raw = motion(Math.max(0F, Math.min(seconds, t)), seconds);
        return new Pose(raw.nod * weight, raw.leftPitch * weight, raw.rightPitch * weight,
                raw.leftRoll * weight, raw.rightRoll * weight, raw.leftStep * weight, raw.rightStep * weight);
    }

    /** The full-strength offsets t seconds into a play of the given length. */
    abstract Pose motion(float t, float length);

    /** A sine of the given frequency in hertz. */
    private static float wave(float t, float hertz) {
        return (float) Math.sin(2 * Math.PI * hertz * t);
    }

    /**
     * Angle offsets in radians added to the biped model. A negative pitch swings a limb forward
     * and up; a positive right roll and a negative left roll raise an arm out to the side.
     */
    public static final class Pose extends LocalEmotes.Pose {
        public Pose(float nod, float leftPitch, float rightPitch, float leftRoll, float rightRoll,
                float leftStep, float rightStep) {
            super(nod, leftPitch, rightPitch, leftRoll, rightRoll, leftStep, rightStep);
        }
    }
}
