/*
 * Bundles six visual modules, each built from the same game access, minecraft object and mappings,
 * and routes render-time values through them. Registration can be plain, or it can check that the
 * transformer installed every hook a module needs and reject the module by name when a hook is
 * missing. After registration, the dispatch methods pass an original value through each enabled
 * module and return it unchanged when the module is disabled. faces runs three modules as a chain,
 * so each one sees the result of the one before it. On the modern releases the modules are built
 * without a minecraft object or mappings and each answers through its adapter port.
 */
package neutron.core.module.visual;

import java.util.EnumSet;
import java.util.List;

import neutron.core.game.GameAccess;
import neutron.core.hook.GameTransformer;
import neutron.core.mapping.Mappings;
import neutron.core.module.Module;
import neutron.core.module.ModuleManager;

public final class VisualFeatures {
    private final DynamicLights lights;
    private final ConnectedTextures connected;
    private final BetterTerrain terrain;
    private final NaturalTextures natural;
    private final CustomColors colors;
    private final TextureAnimations animations;

    public VisualFeatures(GameAccess game, Object minecraft, Mappings mappings) {
        this.lights = new DynamicLights(game, minecraft, mappings);
        this.connected = new ConnectedTextures(game, minecraft, mappings);
        this.terrain = new BetterTerrain(game, minecraft, mappings);
        this.natural = new NaturalTextures(game, minecraft, mappings);
        this.colors = new CustomColors(game, minecraft, mappings);
        this.animations = new TextureAnimations(game, minecraft, mappings);
    }

    public void register(ModuleManager manager) {
        manager.register(lights); manager.register(connected); manager.register(terrain);
        manager.register(natural); manager.register(colors); manager.register(animations);
    }

    /**
     * Works from fixed display names, not instances, so it needs no VisualFeatures object; every
     * name is rejected with the same reason.
     */
    public static void rejectAll(ModuleManager manager, String reason) {
        for (String name : new String[] { "Dynamic Lights", "Connected Textures", "Better Grass and Snow",
                "Natural Textures", "Custom Colors", "Texture Animations" }) {
            manager.reject(name, reason);
        }
    }

    public void register(ModuleManager manager, GameTransformer hooks) {
        // The AO and standard face hooks are always required; the Forge face hook is added only
        // when a Forge terrain renderer is present.
        EnumSet<GameTransformer.Hook> faceHooks = EnumSet.of(
                GameTransformer.Hook.VISUAL_FACES_AO,
                GameTransformer.Hook.VISUAL_FACES_STANDARD);
        if (hooks.hasForgeTerrainRenderer()) faceHooks.add(GameTransformer.Hook.VISUAL_FACES_FORGE);
        // Copies the set so that adding the atlas hook affects only connected textures; terrain
        // and natural keep the bare face set.
        EnumSet<GameTransformer.Hook> atlasHooks = EnumSet.copyOf(faceHooks);
        atlasHooks.add(GameTransformer.Hook.VISUAL_ATLAS);
        GameTransformer.Hook[] faces = faceHooks.toArray(new GameTransformer.Hook[0]);
        register(manager, lights, hooks, GameTransformer.Hook.VISUAL_LIGHT_WORLD,
                GameTransformer.Hook.VISUAL_LIGHT_CACHE);
        register(manager, connected, hooks, atlasHooks.toArray(new GameTransformer.Hook[0]));
        register(manager, terrain, hooks, faces);
        register(manager, natural, hooks, faces);
        register(manager, colors, hooks, GameTransformer.Hook.VISUAL_SKY, GameTransformer.Hook.VISUAL_FOG,
                GameTransformer.Hook.VISUAL_FOG_HELL, GameTransformer.Hook.VISUAL_FOG_END);
        register(manager, animations, hooks, GameTransformer.Hook.VISUAL_ANIMATION);
    }

    /**
     * Stops at the first missing hook in argument order and reports only that hook; an empty list
     * always registers.
     */
    private static void register(ModuleManager manager, Module module, GameTransformer hooks,
            GameTransformer.Hook... required) {
        for (GameTransformer.Hook hook : required) {
            if (!hooks.has(hook)) { manager.reject(module.getName(), "Missing hook " + hook); return; }
        }
        manager.register(module);
    }

    /** The module of that name, for the modern releases, which register each where its port is served. */
    public Module module(String name) {
        for (Module module : new Module[] {lights, connected, terrain, natural, colors, animations}) {
            if (module.getName().equals(name)) return module;
        }
        return null;
    }

    public int light(Object pos, int original) {
        return lights.isEnabled() ? lights.light(pos, original) : original;
    }

    public List<?> faces(Object world, Object block, Object pos, Object face, List<?> original) {
        List<?> result = original;
        // Order matters: terrain receives connected's output, and natural receives terrain's.
        if (connected.isEnabled()) result = connected.faces(world, block, pos, face, result);
        if (terrain.isEnabled()) result = terrain.faces(world, block, pos, face, result);
        if (natural.isEnabled()) result = natural.faces(world, block, pos, face, result);
        return result;
    }

    public Object color(Object worldOrProvider, Object original, boolean fog) {
        return colors.isEnabled() ? colors.color(worldOrProvider, original, fog) : original;
    }

    public void atlas(Object atlas, Object manager) {
        if (connected.isEnabled()) connected.atlas(atlas, manager);
    }

    public boolean animate(Object sprite) {
        // When the module is disabled, animate is never called and the answer is true.
        return !animations.isEnabled() || animations.animate(sprite);
    }
}
