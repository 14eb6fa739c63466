/*
 * Connects the particle-changer settings to patched client code through a relay class that lives
 * in the client's class loader. The constructor finds or defines that relay and resolves particle
 * classes and client members by their mapped names. It also prepares a VisualInstallation holding
 * ParticleChangerPatch's patches for the running release. configure builds the filter, colour,
 * strike and copy callbacks and hands them to a new relay instance through activate. Copies
 * spawned above density 1 are tracked weakly in extras so that clear and restore can remove them.
 */
package neutron.adapter.common.visual;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.UnmodifiableClassException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import neutron.adapter.common.binding.MemberBindings;
import neutron.core.features.particlechanger.ParticleDensity;
import neutron.spi.Host;
import neutron.spi.NameResolver;
import neutron.spi.port.ParticleChangerAccess;

final class ParticleChangerHooks implements ParticleChangerAccess {
    private static final String MC = "net/minecraft/client/Minecraft";
    /**
     * Random per-instance value passed to the relay constructor, to the static clear and to the
     * installation. ParticleChangerPatch embeds it in every injected relay call, which ties this
     * instance's relay state to its own patches.
     */
    private final long token = ThreadLocalRandom.current().nextLong();
    private final VisualInstallation installation;
    private final Constructor<?> relay;
    private final Method activate;
    private final Method reset;
    private final MethodHandle spawn;
    private final MethodHandle remove;
    private final MethodHandle copyCallback;
    private final MethodHandle minecraft;
    private final MethodHandle player;
    private final MethodHandle options;
    private final MethodHandle camera;
    private final MethodHandle firstPerson;
    private final MethodHandle crit;
    private final MethodHandle magicCrit;
    private final Class<?> block;
    private final Class<?> hit;
    private final Class<?> explosion;
    private final Class<?> huge;
    private final Class<?> seed;
    private final Class<?> smoke;
    private final Class<?> largeSmoke;
    private final Class<?> campfire;
    private final Class<?> spark;
    /**
     * Holds the copies spawned by copies(). Weak keys keep particles the client has dropped from
     * being held here, and the set's size caps further copying at 4,000.
     */
    private final Set<Object> extras = Collections.newSetFromMap(new WeakHashMap<>());
    private float density;
    /**
     * True only while copies() is spawning, so that re-entrant callbacks record the new particle
     * instead of copying it again.
     */
    private boolean copying;
    private Predicate<Object> filtered;

    ParticleChangerHooks(Host host, NameResolver names) throws ReflectiveOperationException, IOException {
        ClassLoader loader = host.clientClass().getClassLoader();
        Class<?> bridge = Class.forName("neutron.bridge.Bridge", false, loader);
        Class<?> relayType;
        // The relay lives in the client's loader; define it there once if it is not yet present.
        synchronized (bridge) {
            // The enclosing lock on the bridge class makes this look-up-then-define step atomic,
            // so two callers cannot both reach defineClass for the same class name.
            try {
                relayType = Class.forName("neutron/bridge/ParticleChangerRelay".replace('/', '.'), false, loader);
            } catch (ClassNotFoundException missing) {
                try (InputStream stream = getClass().getResourceAsStream("/neutron/bridge/ParticleChangerRelay.class")) {
                    if (stream == null) {
                        throw new IOException("Missing particle changer relay", missing);
                    }
                    // privateLookupIn on the bridge yields a lookup in the bridge's package and
                    // loader, so defineClass places the relay beside it; the relay bytes must
                    // therefore declare that same package.
                    relayType = MethodHandles.privateLookupIn(bridge, MethodHandles.lookup())
                            .defineClass(stream.readAllBytes());
                }
            }
        }
        // The parameter order must match the newInstance call in configure: token, size, colour,
        // hide predicate, potion predicate, the two strike callbacks and the copy handle.
        relay = relayType.getConstructor(long.class, float.class, float[].class, Predicate.class, Predicate.class,
                BiConsumer.class, BiConsumer.class, MethodHandle.class);
        activate = relayType.getMethod("activate");
        // clear takes the token and is invoked with a null receiver in clear(), so it has to be
        // static.
        reset = relayType.getMethod("clear", long.class);
        MemberBindings bindings = new MemberBindings(host, names);
        block = bindings.type("net/minecraft/client/particle/TerrainParticle");
        hit = bindings.type("net/minecraft/client/particle/CritParticle");
        explosion = bindings.type("net/minecraft/client/particle/ExplodeParticle");
        huge = bindings.type("net/minecraft/client/particle/HugeExplosionParticle");
        seed = bindings.type("net/minecraft/client/particle/HugeExplosionSeedParticle");
        smoke = bindings.type("net/minecraft/client/particle/SmokeParticle");
        largeSmoke = bindings.type("net/minecraft/client/particle/LargeSmokeParticle");
        campfire = bindings.type("net/minecraft/client/particle/CampfireSmokeParticle");
        spark = bindings.type("net/minecraft/client/particle/FireworkParticles$SparkParticle");
        spawn = bindings.bind("net/minecraft/client/particle/ParticleEngine#createParticle("
                + "Lnet/minecraft/core/particles/ParticleOptions;DDDDDD)Lnet/minecraft/client/particle/Particle;",
                MemberBindings.Kind.VIRTUAL);
        remove = bindings.bind("net/minecraft/client/particle/Particle#remove()V", MemberBindings.Kind.VIRTUAL);
        minecraft = bindings.bind("net/minecraft/client/Minecraft#getInstance()Lnet/minecraft/client/Minecraft;",
                MemberBindings.Kind.STATIC);
        player = bindings.bind("net/minecraft/client/Minecraft#player", MemberBindings.Kind.GET);
        options = bindings.bind("net/minecraft/client/Minecraft#options", MemberBindings.Kind.GET);
        camera = bindings.bind("net/minecraft/client/Options#getCameraType()Lnet/minecraft/client/CameraType;",
                MemberBindings.Kind.VIRTUAL);
        firstPerson = bindings.bind("net/minecraft/client/CameraType#isFirstPerson()Z", MemberBindings.Kind.VIRTUAL);
        crit = bindings.bind("net/minecraft/world/entity/player/Player#crit("
                + "Lnet/minecraft/world/entity/Entity;)V", MemberBindings.Kind.VIRTUAL);
        magicCrit = bindings.bind("net/minecraft/world/entity/player/Player#magicCrit("
                + "Lnet/minecraft/world/entity/Entity;)V", MemberBindings.Kind.VIRTUAL);
        // Bound to this instance so the relay can call the private copies method; configure only
        // hands it over when density exceeds 1.
        copyCallback = MethodHandles.lookup()
                .findVirtual(ParticleChangerHooks.class, "copies", MethodType.methodType(void.class, Object.class,
                        Object.class, Object.class, double.class, double.class, double.class, double.class, double.class, double.class))
                .bindTo(this);
        // The patch list depends on the host's release id, and the installation receives the same
        // token the patches embed.
        installation = new VisualInstallation(host.instrumentation(), bindings, names, token,
                ParticleChangerPatch.patches(host.releaseId()));
    }

    void install() throws UnmodifiableClassException {
        installation.install();
    }

    @Override
    public void configure(float density, float size, boolean recolor, int rgb, boolean all, boolean blocks, boolean hits,
                          boolean explosions, boolean smokes, boolean effects, boolean qualifiedHits,
                          boolean enchantedHits) {
        // density and filtered are kept in fields because copies() reads them later, when it is
        // called from patched code.
        this.density = density;
        // True for every particle when all is set, otherwise for a particle of any enabled
        // category; effects, qualifiedHits and enchantedHits play no part here.
        this.filtered = particle -> all
                || (blocks && block.isInstance(particle))
                || (hits && hit.isInstance(particle))
                || (explosions && (explosion.isInstance(particle) || huge.isInstance(particle) || seed.isInstance(particle)))
                || (smokes && (smoke.isInstance(particle) || largeSmoke.isInstance(particle)
                || campfire.isInstance(particle)));
        // This local shadows the block class field. Besides filtered it is also true at random
        // when density is below 1, namely when ParticleDensity.count for a random float gives 0.
        Predicate<Object> block = particle -> filtered.test(particle)
                || density < 1F && ParticleDensity.count(density, ThreadLocalRandom.current().nextFloat()) == 0;
        // Null when effects is off; otherwise true only for the client's own player while the
        // camera type reports first person.
        Predicate<Object> potion = !effects ? null : entity -> {
            Object client = MemberBindings.call(minecraft);
            return entity == MemberBindings.call(player, client)
                    && (boolean) MemberBindings.call(firstPerson, MemberBindings.call(camera,
                            MemberBindings.call(options, client)));
        };
        // Splits packed RGB into three floats from 0 to 1; for example 0xFF8000 gives 1.0, 128/255
        // (about 0.502) and 0.0. The array is null when recolor is off.
        float[] color = recolor
                ? new float[]{(rgb >> 16 & 255) / 255F, (rgb >> 8 & 255) / 255F, (rgb & 255) / 255F}
                : null;
        try {
            // Every call builds and activates a fresh relay instance. The strike callbacks are
            // null when their option is off, and the copy handle is null unless density is above
            // 1.
            activate.invoke(relay.newInstance(token, size, color, block, potion,
                    qualifiedHits ? localStrike(crit) : null,
                    enchantedHits ? localStrike(magicCrit) : null,
                    density > 1F ? copyCallback : null));
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Wraps a crit method so that it runs only when the attacker is the client's current player;
     * strikes by other attackers do nothing.
     */
    private BiConsumer<Object, Object> localStrike(MethodHandle method) {
        return (attacker, target) -> {
            if (attacker == MemberBindings.call(player, MemberBindings.call(minecraft))) {
                MemberBindings.call(method, attacker, target);
            }
        };
    }

    /**
     * Called through copyCallback for an added particle; it respawns the particle with the same
     * factory, type, position and speed. Example: if ParticleDensity.count gives 3, the loop runs
     * for indices 1 and 2, so at most two copies are added beside the original.
     */
    private void copies(Object particle, Object factory, Object type, double x, double y, double z,
                        double speedX, double speedY, double speedZ) throws Throwable {
        // Particles added while spawning copies are the copies themselves.
        if (copying) {
            extras.add(particle);
            return;
        }
        // Seed and firework-spark particles, and any particle matched by filtered, are never
        // copied.
        if (seed.isInstance(particle) || spark.isInstance(particle) || filtered.test(particle)) {
            return;
        }
        int total = ParticleDensity.count(density, ThreadLocalRandom.current().nextFloat());
        // Set before spawning so that nested calls into this method take the early return above;
        // the finally block resets it even if spawn throws.
        copying = true;
        try {
            for (int index = 1; index < total && extras.size() < 4_000; index++) {
                Object next = spawn.invoke(factory, type, x, y, z, speedX, speedY, speedZ);
                // Stops on a null result, or on a particle the nested call did not record in
                // extras, so that every counted copy is one that is tracked.
                if (next == null || !extras.contains(next)) {
                    break;
                }
            }
        } finally {
            copying = false;
        }
    }

    @Override
    public void clear() {
        try {
            // The static relay clear for this token runs before the tracked copies are removed.
            reset.invoke(null, token);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
        // Removes every tracked copy and then empties the set, so that a later clear does not
        // touch them again.
        for (Object particle : extras) {
            MemberBindings.call(remove, particle);
        }
        extras.clear();
    }

    /**
     * clear runs first, and installation.restore runs even if clear throws.
     */
    void restore() throws UnmodifiableClassException {
        try {
            clear();
        } finally {
            installation.restore();
        }
    }
}
