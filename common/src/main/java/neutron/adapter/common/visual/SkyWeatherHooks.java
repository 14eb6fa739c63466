/*
 * Installs class patches for either sky time or weather and feeds them a (channel, vanilla value)
 * filter through a relay class shared in the client's class loader. The constructor binds game
 * members, defines the relay once if it is absent, and builds this release's patch list with
 * patches(); install() and restore() apply and undo it. time() or weather() turn a policy into the
 * filter, and active() decides whether it is handed to the relay. Every relay call carries this
 * instance's random token, and nothing more is published after restore().
 */
package neutron.adapter.common.visual;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.UnmodifiableClassException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleBinaryOperator;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.Host;
import neutron.spi.NameResolver;
import neutron.spi.port.SkyTimeAccess;
import neutron.spi.port.WeatherStyleAccess;

/** Installs the sky time or weather style hooks and publishes their filter through the relay. */
final class SkyWeatherHooks {
    static final String RELAY = "neutron/bridge/SkyWeatherRelay";
    static final String PRECIP = "net/minecraft/world/level/biome/Biome$Precipitation";
    /**
     * Channel numbers that patches() gives its added patches and that the filters test, so both
     * sides must change together.
     */
    static final int STARS = 8, HORIZON = 9, MODE = 10, COLOR = 11, RED = 12, CAN_PRECIPITATE = 15;

    private final long token = ThreadLocalRandom.current().nextLong();
    private final boolean sky;
    private final VisualInstallation installation;
    private final Method bind;
    private final BooleanSupplier overworld;
    /**
     * closed is set once by restore() and turns every later publish into a no-op; active records
     * whether the stored filter may be handed to the relay.
     */
    private boolean closed, active;
    /**
     * Last filter built by time() or weather(), kept while inactive so that active(true) can
     * republish it.
     */
    private DoubleBinaryOperator policyFilter;

    SkyWeatherHooks(Host host, NameResolver names, boolean sky) throws ReflectiveOperationException, IOException {
        this.sky = sky;
        MemberBindings bindings = new MemberBindings(host, names);
        if (sky) {
            Object client = MemberBindings.call(bindings.bind("net/minecraft/client/Minecraft#getInstance()Lnet/minecraft/client/Minecraft;", MemberBindings.Kind.STATIC));
            Object key = MemberBindings.call(bindings.bind("net/minecraft/world/level/Level#OVERWORLD", MemberBindings.Kind.GET_STATIC));
            MethodHandle level = bindings.bind("net/minecraft/client/Minecraft#level", MemberBindings.Kind.GET);
            MethodHandle dimension = bindings.bind("net/minecraft/world/level/Level#dimension()Lnet/minecraft/resources/ResourceKey;", MemberBindings.Kind.VIRTUAL);
            // Evaluated on every filter call, so it sees the current level: no loaded level gives
            // false, and the dimension key is compared by reference with the OVERWORLD constant.
            // Weather hooks leave this null.
            overworld = () -> {
                Object current = MemberBindings.call(level, client);
                return current != null && MemberBindings.call(dimension, current) == key;
            };
        } else {
            overworld = null;
        }

        ClassLoader loader = host.clientClass().getClassLoader();
        Class<?> anchor = Class.forName("neutron.bridge.Bridge", false, loader);
        Class<?> relay;
        // Locking the anchor class lets only one hook at a time check for and define the relay, so
        // two instances racing cannot both define it in the same loader.
        synchronized (anchor) {
            try {
                relay = Class.forName(RELAY.replace('/', '.'), false, loader);
            } catch (ClassNotFoundException absent) {
                try (InputStream input = SkyWeatherHooks.class.getResourceAsStream("/neutron/bridge/SkyWeatherRelay.class")) {
                    if (input == null) {
                        throw new IOException("Missing sky/weather relay", absent);
                    }
                    // A private lookup in the anchor defines the bytes in the anchor's loader and
                    // package, which is why the relay resource sits beside it under
                    // neutron/bridge.
                    relay = MethodHandles.privateLookupIn(anchor, MethodHandles.lookup()).defineClass(input.readAllBytes());
                }
            }
        }
        bind = relay.getMethod("bind", long.class, boolean.class, DoubleBinaryOperator.class);
        installation = new VisualInstallation(host.instrumentation(), bindings, names, token, patches(host.releaseId(), sky));
    }

    void install() throws UnmodifiableClassException {
        installation.install();
    }

    boolean available() {
        return !closed && installation.failure == null;
    }

    void restore() throws UnmodifiableClassException {
        // publish(null) must run before closed is set, because publish() returns without calling
        // the relay once closed is true.
        policyFilter = null;
        publish(null);
        closed = true;
        installation.restore();
    }

    private void publish(DoubleBinaryOperator callback) {
        if (closed) {
            return;
        }
        try {
            bind.invoke(null, token, sky, callback);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Sky/weather relay", failure);
        }
    }

    void active(boolean value) {
        // A request to activate is dropped while unavailable, and the relay is called only when
        // the effective state changes, receiving the stored filter or null.
        value = value && available();
        if (active != value && !closed) {
            active = value;
            publish(active ? policyFilter : null);
        }
    }

    private void policy(DoubleBinaryOperator callback) {
        if (closed) {
            return;
        }
        policyFilter = callback;
        // The filter is always stored but is published only while active and available; otherwise
        // null is sent, which also clears any earlier filter.
        publish(active && available() ? callback : null);
    }

    void time(SkyTimeAccess.Policy policy) {
        policy(policy == null ? null : timeFilter(policy, overworld));
    }

    /** Maps each sky channel to its value at the policy's time of day, only while in the overworld. */
    static DoubleBinaryOperator timeFilter(SkyTimeAccess.Policy policy, BooleanSupplier overworld) {
        return (channel, vanilla) -> {
            if (!overworld.getAsBoolean()) {
                return vanilla;
            }
            if (channel == HORIZON) {
                return policy.horizon(vanilla);
            }
            // Worked example: ticks 18000 give phase 0.5, turns (1 + 0.5) / 3 = 0.5 and radians π;
            // ticks 6000 give phase 0, turns 0 and radians 0. Subtracting the floor keeps phase in
            // [0, 1) for negative or very large tick counts.
            double phase = policy.ticks() / 24000.0 - 0.25;
            phase -= Math.floor(phase);
            double turns = (2.0 * phase + (1.0 - Math.cos(Math.PI * phase)) / 2.0) / 3.0;
            double radians = turns * 2.0 * Math.PI;
            if (channel == STARS) {
                // At radians π this is 0.25 + 2 = 2.25, clamped to 1, so STARS yields 0.5; at
                // radians 0 it clamps to 0 and yields 0.
                double light = Math.max(0.0, Math.min(1.0, .25 - 2.0 * Math.cos(radians)));
                return light * light * .5;
            }
            // Channel 3 gets the fraction of a turn, channel 7 the angle moved on by half a turn,
            // and every other channel the plain angle.
            if (channel == 3.0) {
                return turns;
            }
            return channel == 7.0 ? radians + Math.PI : radians;
        };
    }

    void weather(WeatherStyleAccess.Policy policy) {
        policy(policy == null ? null : weatherFilter(policy));
    }

    static DoubleBinaryOperator weatherFilter(WeatherStyleAccess.Policy policy) {
        // The channel is truncated to int; channels 5 and 6 ignore the vanilla value and return
        // policy.strength(false) and policy.strength(true).
        return (channel, vanilla) -> switch ((int) channel) {
            case 5 -> policy.strength(false);
            case 6 -> policy.strength(true);
            case MODE -> "Snow".equals(policy.mode()) ? 2.0 : 1.0;
            // Keeps the vanilla alpha byte and takes RGB from the tint: a vanilla colour whose int
            // is 0xCC000000 with tint 0x123456 gives 0xCC123456.
            case COLOR -> (((int) vanilla) & 0xFF000000) | (policy.tint() & 0x00FFFFFF);
            case CAN_PRECIPITATE -> 1.0;
            // Scales vanilla by one tint byte chosen by channel: RED (12) shifts by 16, 13 by 8
            // and 14 by 0, so tint 0x80FF00 on channel 12 gives vanilla × 128 / 255.
            default -> vanilla * ((policy.tint() >> (8 * (14 - (int) channel))) & 0xFF) / 255.0;
        };
    }

    /**
     * Copies the release's patches for this feature, turning field writes into MODULE_FIELD and
     * every other kind into MODULE_CALL while keeping target, operand, receiver, channel and
     * count, and then appends the feature-specific patches.
     */
    static List<VisualPatch> patches(String r, boolean sky) {
        VisualSession.Feature feature = sky ? VisualSession.Feature.SKY_TIME : VisualSession.Feature.WEATHER;
        ArrayList<VisualPatch> edits = new ArrayList<>();
        for (VisualPatch p : VisualPatch.forRelease(r)) {
            if (p.feature() == feature) {
                edits.add(new VisualPatch(feature, p.method(), p.kind() == VisualPatch.Kind.FIELD_WRITE
                        ? VisualPatch.Kind.MODULE_FIELD : VisualPatch.Kind.MODULE_CALL, p.operand(), p.receiver(), p.channel(), p.count()));
            }
        }
        boolean first = r.equals("1.20.1"), second = r.equals("1.21.4"), old = first || second;
        boolean latest = r.equals("26.2") || r.equals("26.3");
        if (sky) {
            // At least one patch must have been copied; its method is the star target and, on
            // 1.20.1, the dark-disc target as well.
            String method = edits.get(0).method();
            String disc = first ? method : "net/minecraft/client/renderer/" + (second ? "LevelRenderer" : "SkyRenderer")
                    + "#shouldRenderDarkDisc(F" + (second ? "" : "Lnet/minecraft/client/multiplayer/ClientLevel;") + ")Z";
            edits.add(new VisualPatch(feature, disc, VisualPatch.Kind.HORIZON,
                    "net/minecraft/client/multiplayer/ClientLevel$ClientLevelData#getHorizonHeight(Lnet/minecraft/world/level/LevelHeightAccessor;)D",
                    null, HORIZON, 1));
            edits.add(new VisualPatch(feature, method, old ? VisualPatch.Kind.MODULE_CALL : VisualPatch.Kind.MODULE_FIELD,
                    old ? "net/minecraft/client/multiplayer/ClientLevel#getStarBrightness(F)F"
                    : edits.get(0).operand().replace("#sunAngle", "#starBrightness"), null, STARS, 1));
        } else {
            String renderer = "net/minecraft/client/renderer/WeatherEffectRenderer";
            String rain = edits.get(edits.size() - 1).method();
            String columns = second ? renderer + "#collectColumnInstances(Lnet/minecraft/world/level/Level;IFLnet/minecraft/world/phys/Vec3;ILjava/util/List;Ljava/util/List;)V" : rain;
            String pos = "Lnet/minecraft/core/BlockPos;";
            // For 1.21.4 this gives WeatherEffectRenderer#getPrecipitationAt(Level, BlockPos);
            // 1.20.1 uses Biome, and 26.2 or 26.3 use ClientLevel, both without the Level
            // parameter.
            String precipitation = (first ? "net/minecraft/world/level/biome/Biome" : latest ? "net/minecraft/client/multiplayer/ClientLevel" : renderer)
                    + "#getPrecipitationAt(" + (!first && !latest ? "Lnet/minecraft/world/level/Level;" : "") + pos
                    + ")Lnet/minecraft/world/level/biome/Biome$Precipitation;";
            edits.add(new VisualPatch(feature, columns, VisualPatch.Kind.PRECIPITATION, precipitation, null, MODE, 1));
            if (first) {
                edits.add(new VisualPatch(feature, rain, VisualPatch.Kind.BIOME_RAIN,
                        "net/minecraft/world/level/biome/Biome#hasPrecipitation()Z", null, CAN_PRECIPITATE, 1));
            }
            String vertex = "com/mojang/blaze3d/vertex/VertexConsumer";
            String tint = renderer + (r.equals("26.3") ? "#prepareInstances" : "#renderInstances")
                    + "(L" + vertex + ";Ljava/util/List;Lnet/minecraft/world/phys/Vec3;FIF)V";
            // 1.20.1 tints the rain method's float VertexConsumer#color calls, with count 8; other
            // releases tint the packed ARGB#white result inside renderInstances, or inside
            // prepareInstances on 26.3.
            edits.add(new VisualPatch(feature, first ? rain : tint, first ? VisualPatch.Kind.FLOAT_COLOR : VisualPatch.Kind.PACKED_COLOR,
                    first ? vertex + "#color(FFFF)L" + vertex + ";" : "net/minecraft/util/ARGB#white(F)I", null, COLOR, first ? 8 : 1));
        }
        return edits;
    }
}
