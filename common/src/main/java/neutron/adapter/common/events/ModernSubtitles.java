/*
 * Reports sounds that carry a subtitle to the core's listener. While a listener is set, a sound
 * event listener of the game's own type is registered with the client's sound manager, and the
 * audio-subtitles hook hands SubtitleOverlay.render a showSubtitles option fixed to off, so the
 * game's subtitle box neither listens nor draws while the core shows subtitles itself. Sounds are
 * reported only in a world; on releases whose listener gets the sound's range (all but 1.20.1),
 * only sounds within that range of the local player are reported, as the game's overlay does.
 */
package neutron.adapter.common.events;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandleProxies;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.List;
import java.util.function.Supplier;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.Host;
import neutron.spi.UnresolvedSymbolException;
import neutron.spi.port.SubtitleFeed;

/** Subtitle events for the core in place of the game's subtitle box. */
public final class ModernSubtitles implements SubtitleFeed {
    public static final String EVENT = "audio-subtitles";
    private static final String SOUNDS = "net/minecraft/client/sounds/";
    private static final String OPTION = "net/minecraft/client/OptionInstance";
    private static final String ENTITY = "net/minecraft/world/entity/Entity#";
    private final Object client;
    private final Supplier<?> level;
    private final Supplier<?> player;
    private final MethodHandle manager, add, remove, subtitle, text, x, y, z, playerX, playerY, playerZ;
    /** The game's showSubtitles option as the overlay sees it while a listener is set. */
    private final Object off;
    /** The registered SoundEventListener, made once. */
    private final Object registration;
    private volatile Listener listener;

    private ModernSubtitles(MemberBindings bindings, Object client, Supplier<?> level,
            Supplier<?> player, boolean ranged) throws ReflectiveOperationException {
        this.client = client;
        this.level = level;
        this.player = player;
        String listenerType = SOUNDS + "SoundEventListener";
        String instance = "net/minecraft/client/resources/sounds/SoundInstance#";
        manager = bindings.bind("net/minecraft/client/Minecraft#getSoundManager()L" + SOUNDS + "SoundManager;",
                MemberBindings.Kind.VIRTUAL);
        add = bindings.bind(SOUNDS + "SoundManager#addListener(L" + listenerType + ";)V", MemberBindings.Kind.VIRTUAL);
        remove = bindings.bind(SOUNDS + "SoundManager#removeListener(L" + listenerType + ";)V",
                MemberBindings.Kind.VIRTUAL);
        subtitle = bindings.bind(SOUNDS + "WeighedSoundEvents#getSubtitle()Lnet/minecraft/network/chat/Component;",
                MemberBindings.Kind.VIRTUAL);
        text = bindings.bind("net/minecraft/network/chat/Component#getString()Ljava/lang/String;",
                MemberBindings.Kind.VIRTUAL);
        x = bindings.bind(instance + "getX()D", MemberBindings.Kind.VIRTUAL);
        y = bindings.bind(instance + "getY()D", MemberBindings.Kind.VIRTUAL);
        z = bindings.bind(instance + "getZ()D", MemberBindings.Kind.VIRTUAL);
        playerX = bindings.bind(ENTITY + "getX()D", MemberBindings.Kind.VIRTUAL);
        playerY = bindings.bind(ENTITY + "getY()D", MemberBindings.Kind.VIRTUAL);
        playerZ = bindings.bind(ENTITY + "getZ()D", MemberBindings.Kind.VIRTUAL);
        off = MemberBindings.call(bindings.bind(OPTION + "#createBoolean(Ljava/lang/String;Z)L" + OPTION + ";",
                MemberBindings.Kind.STATIC), "options.showSubtitles", false);
        // onPlaySound takes (sound, events, range) where the range exists and (sound, events) on
        // 1.20.1, where the range is given as NaN.
        MethodHandle played = MethodHandles.lookup().findVirtual(ModernSubtitles.class, "played",
                MethodType.methodType(void.class, Object.class, Object.class, float.class)).bindTo(this);
        if (!ranged) played = MethodHandles.insertArguments(played, 2, Float.NaN);
        registration = MethodHandleProxies.asInterfaceInstance(bindings.type(listenerType), played);
    }

    public static ModernSubtitles bind(Host host, MemberBindings bindings, Object client,
            Supplier<?> level, Supplier<?> player, List<HookSpec> hooks) {
        try {
            ModernSubtitles subtitles = new ModernSubtitles(bindings, client, level, player,
                    !host.releaseId().equals("1.20.1"));
            String option = bindings.type(OPTION).getName().replace('.', '/');
            // The overlay reads the option twice: once to start listening and once to stop.
            hooks.add(new HookSpec(EVENT, "net/minecraft/client/gui/components/SubtitleOverlay"
                    + "#render(Lnet/minecraft/client/gui/GuiGraphics;)V", HookSpec.Site.SUBTITLE_OPTION, 2,
                    List.of(), false, new ScreenshotDirectory.Result(
                            "net/minecraft/client/Options#showSubtitles()L" + OPTION + ";", option, -1,
                            (events, values) -> { if (subtitles.listener != null) values[0] = subtitles.off; })));
            return subtitles;
        } catch (UnresolvedSymbolException | ReflectiveOperationException | IllegalArgumentException unavailable) {
            host.log("Subtitles unavailable", unavailable);
            return null;
        }
    }

    /** Registers with the sound manager when the first listener arrives and leaves with the last. */
    @Override public synchronized void setListener(Listener value) {
        boolean registered = listener != null;
        listener = value;
        if (registered != (value != null)) {
            MemberBindings.call(value != null ? add : remove, MemberBindings.call(manager, client), registration);
        }
    }

    private void played(Object sound, Object events, float range) {
        Listener current = listener;
        if (current == null || level.get() == null) return;
        Object line = MemberBindings.call(subtitle, events);
        if (line == null) return;
        double sx = (double) MemberBindings.call(x, sound);
        double sy = (double) MemberBindings.call(y, sound);
        double sz = (double) MemberBindings.call(z, sound);
        if (!Float.isNaN(range)) {
            Object local = player.get();
            if (local == null) return;
            double dx = sx - (double) MemberBindings.call(playerX, local);
            double dy = sy - (double) MemberBindings.call(playerY, local);
            double dz = sz - (double) MemberBindings.call(playerZ, local);
            if (dx * dx + dy * dy + dz * dz > (double) range * range) return;
        }
        current.played((String) MemberBindings.call(text, line), sx, sy, sz);
    }
}
