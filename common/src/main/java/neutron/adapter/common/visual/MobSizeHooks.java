/*
 * Scales living-entity models by category (local player, other players, hostile, passive, NPC)
 * through a relay class defined in the game's class loader. The constructor resolves the entity
 * type classes, the client instance, its player field and PoseStack.scale through MemberBindings,
 * then finds or defines the relay and prepares a VisualInstallation. scales publishes two
 * callbacks: extract records each render state's category during state extraction, and draw looks
 * the category up and applies a uniform pose scale. On "1.20.1" the draw source is the entity
 * itself, so no extraction is used. Passing all ones unbinds both callbacks and empties the
 * category map.
 */
package neutron.adapter.common.visual;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.UnmodifiableClassException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiConsumer;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.Host;
import neutron.spi.NameResolver;
import neutron.spi.port.MobSizeAccess;

final class MobSizeHooks implements MobSizeAccess {
    static final String RELAY = "neutron/bridge/MobSizeRelay";

    private static final String ENTITY = "net/minecraft/world/entity/";
    private static final String RENDER = "net/minecraft/client/renderer/entity/";
    private static final String LIVING = RENDER + "LivingEntityRenderer";
    private static final String POSE = "com/mojang/blaze3d/vertex/PoseStack";

    /**
     * OTHER always draws at scale 1; SELF is the local player, PLAYER every other player.
     */
    private enum Group { SELF, PLAYER, HOSTILE, PASSIVE, NPC, OTHER }

    private final long token = ThreadLocalRandom.current().nextLong();
    private final boolean liveEntity;
    private final Class<?> player;
    private final Class<?> enemy;
    private final Class<?> npc;
    private final Class<?> animal;
    private final Class<?> ambient;
    private final Class<?> water;
    private final Class<?> ageableWater;
    private final Class<?> golem;
    private final Object client;
    private final MethodHandle localPlayer;
    private final MethodHandle scale;
    private final Method bind;
    private final VisualInstallation installation;
    /**
     * Maps render states to the category recorded at extraction; weak keys let discarded states
     * drop out.
     */
    private final Map<Object, Group> groups = Collections.synchronizedMap(new WeakHashMap<>());

    MobSizeHooks(Host host, NameResolver names)
            throws ReflectiveOperationException, IOException {
        String release = host.releaseId();
        liveEntity = release.equals("1.20.1");
        // True for every release except those two; these releases use the fish/ and golem/
        // subpackages.
        boolean moved = !liveEntity && !release.equals("1.21.4");
        MemberBindings b = new MemberBindings(host, names);
        player = b.type(ENTITY + "player/Player");
        enemy = b.type(ENTITY + "monster/Enemy");
        npc = b.type(ENTITY + "npc/Npc");
        animal = b.type(ENTITY + "animal/Animal");
        ambient = b.type(ENTITY + "ambient/AmbientCreature");
        water = b.type(ENTITY + (moved ? "animal/fish/" : "animal/") + "WaterAnimal");
        // That release has no AgeableWaterCreature, so the water type is checked twice instead.
        ageableWater = liveEntity ? water : b.type(ENTITY + "animal/AgeableWaterCreature");
        golem = b.type(ENTITY + (moved ? "animal/golem/" : "animal/") + "AbstractGolem");
        // The client is captured once; the local player is read from it on every group call.
        client = MemberBindings.call(b.bind("net/minecraft/client/Minecraft"
                + "#getInstance()Lnet/minecraft/client/Minecraft;", MemberBindings.Kind.STATIC));
        localPlayer = b.bind("net/minecraft/client/Minecraft#player", MemberBindings.Kind.GET);
        scale = b.bind(POSE + "#scale(FFF)V", MemberBindings.Kind.VIRTUAL);
        Class<?> anchor = Class.forName("neutron.bridge.Bridge", false, host.clientClass().getClassLoader());
        Class<?> relay;
        // Define the relay next to the bridge class unless it is already loaded there.
        synchronized (anchor) {
            try {
                // Same loader as host.clientClass(), since the bridge class was loaded through it.
                relay = Class.forName(RELAY.replace('/', '.'), false, anchor.getClassLoader());
            } catch (ClassNotFoundException absent) {
                try (InputStream input = MobSizeHooks.class.getResourceAsStream(
                        "/" + RELAY + ".class")) {
                    if (input == null)
                        throw new java.io.IOException("Missing Mob Size relay", absent);
                    relay = MethodHandles.privateLookupIn(anchor, MethodHandles.lookup())
                            .defineClass(input.readAllBytes());
                }
            }
        }
        // The relay's bind takes the token, the extract callback, then the draw callback.
        bind = relay.getMethod("bind", long.class, BiConsumer.class, BiConsumer.class);
        installation = new VisualInstallation(host.instrumentation(),
                b, names, token, patches(release));
    }

    /**
     * Example: "1.20.1" patches render(LivingEntity, float, float, PoseStack, MultiBufferSource,
     * int) and has no extract patch; "1.21.4" patches render with a LivingEntityRenderState; other
     * releases patch submit with SubmitNodeCollector and a CameraRenderState under state/ for
     * "1.21.11", else state/level/.
     */
    static List<VisualPatch> patches(String release) {
        boolean live = release.equals("1.20.1");
        String source = live ? "net/minecraft/world/entity/LivingEntity" : RENDER + "state/LivingEntityRenderState";
        String args = "(L" + source + ";" + (live ? "FF" : "") + "L" + POSE + ";";
        boolean immediate = live || release.equals("1.21.4");
        String method = immediate
                ? "render" + args + "Lnet/minecraft/client/renderer/MultiBufferSource;I)V"
                : "submit" + args + "Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/"
                + (release.equals("1.21.11") ? "state/" : "state/level/") + "CameraRenderState;)V";
        VisualPatch draw = new VisualPatch(VisualSession.Feature.MOB_SIZE, LIVING + "#" + method,
                VisualPatch.Kind.MOB_DRAW, LIVING + "#scale(L" + source
                + ";L" + POSE + ";" + (live ? "F" : "") + ")V", null, live ? 4 : 2, 1);
        // On that release draw receives the entity, so the category is computed directly.
        if (live) return List.of(draw);
        return List.of(draw, new VisualPatch(VisualSession.Feature.MOB_SIZE,
                LIVING + "#extractRenderState(Lnet/minecraft/world/entity/LivingEntity;"
                        + "Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;F)V",
                VisualPatch.Kind.MOB_EXTRACT, null, null, 2, 1));
    }

    /**
     * Checks run in order and the first match wins, so an Enemy that is also an Animal counts as
     * HOSTILE.
     */
    private Group group(Object entity) {
        if (player.isInstance(entity))
            return entity == MemberBindings.call(localPlayer, client)
                    ? Group.SELF : Group.PLAYER;
        if (enemy.isInstance(entity)) return Group.HOSTILE;
        if (npc.isInstance(entity)) return Group.NPC;
        if (animal.isInstance(entity) || ambient.isInstance(entity)
                || water.isInstance(entity) || ageableWater.isInstance(entity)
                || golem.isInstance(entity))
            return Group.PASSIVE;
        return Group.OTHER;
    }

    @Override public void scales(float self, float player, float hostile, float passive,
            float npc) {
        BiConsumer<Object, Object> extract = null;
        BiConsumer<Object, Object> draw = null;
        // Callbacks are bound only when some category differs from 1.
        if (self != 1.0F || player != 1.0F || hostile != 1.0F || passive != 1.0F
                || npc != 1.0F) {
            // Render states carry no entity, so their group is recorded during extraction.
            extract = (entity, state) -> groups.put(state, group(entity));
            draw = (source, pose) -> {
                // Newer releases pass a render state here; states never extracted fall back to
                // OTHER and draw at 1.
                Group group = liveEntity ? group(source)
                        : groups.getOrDefault(source, Group.OTHER);
                float value = switch (group) {
                    case SELF -> self;
                    case PLAYER -> player;
                    case HOSTILE -> hostile;
                    case PASSIVE -> passive;
                    case NPC -> npc;
                    default -> 1.0F;
                };
                // Example: hostile 1.5 calls scale(1.5, 1.5, 1.5) on the pose stack; a value of 1
                // skips the call.
                if (value != 1.0F) MemberBindings.call(this.scale, pose, value, value, value);
            };
        }
        try { bind.invoke(null, token, extract, draw); }
        catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Mob Size relay", failure);
        }
        // Cleared only after the relay call succeeds with no callbacks, so no extraction can
        // refill the map.
        if (draw == null) groups.clear();
    }

    void install() throws UnmodifiableClassException { installation.install(); }

    void restore() throws UnmodifiableClassException {
        // Unbinds both callbacks while the patches are still installed, then removes the patches.
        scales(1.0F, 1.0F, 1.0F, 1.0F, 1.0F);
        installation.restore();
    }
}
