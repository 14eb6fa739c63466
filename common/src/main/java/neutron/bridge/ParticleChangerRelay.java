/*
 * Holds one active set of particle overrides and answers particle hooks only for calls that carry
 * its token; any other token gets the vanilla value. The constructor only stores settings,
 * activate publishes the instance, and clear drops it when the token matches. For an attack,
 * beginAttack resets the emitted bits, emitted records which bits were reported, and strike fires
 * the crit or enchant callback only for bits still clear. queued counts accepted admissions so
 * that copies runs its handle only when that count moved since a snapshot.
 */
package neutron.bridge;

import java.lang.invoke.MethodHandle;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

/** Particle Changer overrides and queue admission for the single active session. */
public final class ParticleChangerRelay {
    private static volatile ParticleChangerRelay active;

    private final long token;
    private final float scale;
    private final float[] rgb;
    private final Predicate<Object> hidden;
    private final Predicate<Object> potion;
    private final BiConsumer<Object,Object> crit;
    private final BiConsumer<Object,Object> enchant;
    /**
     * A bit value of 1 suppresses the crit callback and 2 the enchant callback in strike;
     * beginAttack resets both.
     */
    private int emitted;
    private final MethodHandle copies;
    /**
     * Counts accepted queue admissions, and only advances when a copies handle was supplied.
     */
    private long admissions;

    public ParticleChangerRelay(long token, float scale, float[] rgb, Predicate<Object> hidden,
        Predicate<Object> potion, BiConsumer<Object,Object> crit, BiConsumer<Object,Object> enchant,
        MethodHandle copies) {
        this.token = token;
        this.scale = scale;
        this.rgb = rgb;
        this.hidden = hidden;
        this.potion = potion;
        this.crit = crit;
        this.enchant = enchant;
        this.copies = copies;
    }
    public void activate() { active = this; }
    /**
     * Only the matching token can clear; a call with any other token leaves the active instance in
     * place.
     */
    public static void clear(long token) { if (current(token) != null) active = null; }
    private static ParticleChangerRelay current(long token) {
        ParticleChangerRelay r = active;
        return r == null || r.token != token ? null : r;
    }

    public static boolean hidden(Object type, long token) {
        ParticleChangerRelay r = current(token);
        return r != null && type != null && r.hidden.test(type);
    }
    public static float style(float vanilla, int op, long token) {
        ParticleChangerRelay r = current(token);
        if (r == null) return vanilla;
        // Op 3 scales the vanilla value; other ops index rgb, so with rgb {1, 0.5, 0} op 1 returns
        // 0.5 whatever vanilla is; a null rgb keeps vanilla.
        return op == 3 ? vanilla * r.scale : r.rgb == null ? vanilla : r.rgb[op];
    }
    public static int potion(int color, Object type, int instant, long token) {
        ParticleChangerRelay r = current(token);
        // Returns instant instead of color only when a potion predicate exists and accepts the
        // type.
        return r != null && r.potion != null && r.potion.test(type) ? instant : color;
    }
    public static void beginAttack(long token) { ParticleChangerRelay r = current(token); if (r != null) r.emitted = 0; }
    public static void emitted(int bits, long token) { ParticleChangerRelay r = current(token); if (r != null) r.emitted |= bits; }
    public static void strike(Object attacker, Object victim, long token) {
        ParticleChangerRelay r = current(token);
        if (r == null) return;
        // Example: with emitted equal to 1 only the enchant callback can fire; with 3 neither
        // fires.
        if (r.crit != null && (r.emitted & 1) == 0) r.crit.accept(attacker, victim);
        if (r.enchant != null && (r.emitted & 2) == 0) r.enchant.accept(attacker, victim);
    }
    public static void queued(boolean accepted, long token) {
        ParticleChangerRelay r = current(token);
        if (accepted && r != null && r.copies != null) r.admissions++;
    }
    public static long admissions(long token) { ParticleChangerRelay r = current(token); return r == null ? 0L : r.admissions; }
    public static void copies(long before, Object copy, Object manager, Object original, double x, double y, double z,
        double vx, double vy, double vz, long token) throws Throwable {
        ParticleChangerRelay r = current(token);
        // before is an earlier admissions value; with before 4 and a count of 5 the handle runs,
        // while an equal count means no admission was accepted and nothing is copied. invokeExact
        // needs the handle's type to match these argument types exactly.
        if (r != null && r.copies != null && r.admissions != before) r.copies.invokeExact(copy, manager, original, x, y, z, vx, vy, vz);
    }
}
