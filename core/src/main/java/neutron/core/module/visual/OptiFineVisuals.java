/*
 * Defines render modules that write chosen values into option fields of the game's settings object
 * and run a refresh whenever those writes change something. The constructor resolves game fields
 * and builds each NativeModule with its settings and a Refresh action. It binds option fields by
 * name, and a module with a missing field or refresh is marked unsupported and rejected in
 * register. Each tick a module passes activeSettings to its GraphicsOption entries. These remember
 * the value they replaced and put it back when the settings are released, when the module is
 * disabled or before a save. animate answers per-sprite animation checks from the texture
 * animation toggles.
 */
package neutron.core.module.visual;

import java.lang.invoke.MethodHandle;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import neutron.core.features.textureanimations.AnimationCategory;
import neutron.core.game.GameAccess;
import neutron.core.mapping.Mappings;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.ModuleManager;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.Setting;

/** Modules that drive OptiFine graphics settings through reflection. */
public final class OptiFineVisuals {
    private final Object minecraft;
    /**
     * screen, chat and container can be null when unresolved; gameplayScreen checks each one
     * before use.
     */
    private final Field settings, renderer, screen;
    private final Class<?> chat, container;
    private final Method rebuild;
    /**
     * Filled by the NativeModule constructor in creation order; register walks this list.
     */
    private final List<NativeModule> modules = new ArrayList<NativeModule>();
    /**
     * Maps namespaced sprite names to the toggle of their animation category, for categories that
     * have no option field.
     */
    private final Map<String, BoolSetting> spriteSwitches = new HashMap<String, BoolSetting>();
    private final MethodHandle spriteName;
    private final NativeModule animations, connected;
    /**
     * Latched false on the first IllegalAccessException, after which activeSettings always returns
     * null.
     */
    private boolean settingsAccessible = true;

    /**
     * A failed lookup of the settings field, renderer field or rebuild method throws out of the
     * constructor; spriteHook must be true for texture animations to be supported.
     */
    public OptiFineVisuals(GameAccess game, Object minecraft, Mappings mappings, boolean spriteHook)
            throws ReflectiveOperationException {
        this.minecraft = minecraft;
        Class<?> mc = minecraft.getClass();
        ClassLoader loader = mc.getClassLoader();
        settings = mc.getField(Mappings.Member.SETTINGS.in(mappings));
        renderer = mc.getField(Mappings.Member.RENDER_GLOBAL.in(mappings));
        screen = RenderDetails.field(mc, Mappings.Member.CURRENT_SCREEN.in(mappings));
        chat = RenderDetails.screenType(mc, mappings, Mappings.GameClass.GUI_CHAT);
        container = RenderDetails.screenType(mc, mappings, Mappings.GameClass.GUI_CONTAINER);
        Class<?> globalType = renderer.getType();
        rebuild = globalType.getMethod(name(mappings, "a", "func_72712_a", "loadRenderers"));

        NativeModule grass = new NativeModule(game, "Better Grass and Snow",
                "Blend grass and snow using OptiFine's terrain rendering.", this::rebuild);
        final ModeSetting grassMode = grass.setting(new ModeSetting("Better Grass",
                new String[] {"Off", "Fast", "Fancy"}, "Fancy"));
        final BoolSetting snow = grass.setting(new BoolSetting("Better Snow", true));
        grass.option("ofBetterGrass", int.class, new Supplier<Object>() {
            // Off writes 3, and the other modes write quality: 1 for Fast and 2 for Fancy.
            public Object get() { return grassMode.get().equals("Off") ? Integer.valueOf(3) : Integer.valueOf(quality(grassMode)); }
        });
        grass.option("ofBetterSnow", boolean.class, new Supplier<Object>() {
            public Object get() { return Boolean.valueOf(snow.isOn()); }
        });

        NativeModule colors = new NativeModule(game, "Custom Colors",
                "Use OptiFine's resource-pack color settings.", update(loader, "net.optifine.CustomColors"));
        colors.option("ofCustomColors", boolean.class, new Supplier<Object>() {
            public Object get() { return Boolean.TRUE; }
        });

        NativeModule natural = new NativeModule(game, "Natural Textures",
                "Vary block texture orientation using OptiFine.", update(loader, "net.optifine.NaturalTextures"));
        natural.option("ofNaturalTextures", boolean.class, new Supplier<Object>() {
            public Object get() { return Boolean.TRUE; }
        });

        // Only this module keeps its settings while chat or container screens are open, and it
        // refreshes resources instead of rebuilding the renderer.
        connected = new NativeModule(game, "Connected Textures",
                "Connect matching block faces using OptiFine's resource-pack rules.", refresh(mc, mappings));
        connected.option("ofConnectedTextures", int.class, new Supplier<Object>() {
            public Object get() { return Integer.valueOf(2); }
        });

        NativeModule lights = new NativeModule(game, "Dynamic Lights",
                "Use OptiFine's dynamic light quality and built-in radius.", removeLights(loader, globalType));
        final ModeSetting lightQuality = lights.setting(new ModeSetting("Quality",
                new String[] {"Fast", "Fancy"}, "Fast"));
        lights.option("ofDynamicLights", int.class, new Supplier<Object>() {
            public Object get() { return Integer.valueOf(quality(lightQuality)); }
        });

        // The handle reads a sprite's name; if it is null, the animations module is unsupported.
        spriteName = TextureAnimations.bindIconName(TextureAnimations.resolveSpriteClass(minecraft, mappings), mappings);
        animations = new NativeModule(game, "Texture Animations",
                "Choose which animated atlas textures advance each tick.", new Refresh() {
                    public void run() { }
                });
        // Assigned after construction, this replaces the default of whether a refresh exists; a
        // failing option call below can still clear it.
        animations.supported = spriteHook && spriteName != null;
        for (final AnimationCategory category : AnimationCategory.values()) {
            final BoolSetting toggle = animations.setting(new BoolSetting(category.setting, true));
            switch (category) {
                case WATER:
                    animations.option("ofAnimatedWater", int.class, new Supplier<Object>() {
                        // On writes 0 and off writes 2; the lava option below uses the same
                        // values.
                        public Object get() { return toggle.isOn() ? Integer.valueOf(0) : Integer.valueOf(2); }
                    });
                    break;
                case LAVA:
                    animations.option("ofAnimatedLava", int.class, new Supplier<Object>() {
                        public Object get() { return toggle.isOn() ? Integer.valueOf(0) : Integer.valueOf(2); }
                    });
                    break;
                case FIRE:
                    animations.option("ofAnimatedFire", boolean.class, new Supplier<Object>() {
                        public Object get() { return Boolean.valueOf(toggle.isOn()); }
                    });
                    break;
                case PORTAL:
                    animations.option("ofAnimatedPortal", boolean.class, new Supplier<Object>() {
                        public Object get() { return Boolean.valueOf(toggle.isOn()); }
                    });
                    break;
                default:
                    // Categories without an option field are handled per sprite through animate
                    // instead.
                    for (String path : category.legacyPaths())
                        spriteSwitches.put("minecraft:" + path, toggle);
            }
        }
    }

    private static int quality(ModeSetting mode) {
        // Fancy maps to 2 and any other mode to 1.
        return mode.get().equals("Fancy") ? 2 : 1;
    }

    private static String name(Mappings mappings, String notch, String srg, String mcp) {
        return mappings == Mappings.NOTCH ? notch : mappings == Mappings.SRG ? srg : mcp;
    }

    /** Registers supported modules and rejects the rest. */
    public void register(ModuleManager modules) {
        for (NativeModule module : this.modules) {
            // Unsupported modules are reported to the manager with a reason instead of being
            // registered.
            if (module.supported) modules.register(module);
            else modules.reject(module.getName(), "Required OptiFine settings or refresh method unavailable");
        }
    }

    /** Puts back the original option values before the game settings are saved. */
    public void beforeSave() {
        for (NativeModule module : modules) module.beforeSave();
    }

    public boolean animate(Object iconHandle) {
        // The result means animate: true whenever the module is off, the handle is null, the name
        // has no toggle or the lookup throws.
        if (!animations.isEnabled() || iconHandle == null) return true;
        try {
            // invokeExact needs the handle to have exactly the type Object to String; otherwise it
            // throws, and the catch below lets the sprite animate.
            BoolSetting toggle = spriteSwitches.get((String) spriteName.invokeExact(iconHandle));
            return toggle == null || toggle.isOn();
        } catch (Throwable unavailable) { return true; }
    }

    private void rebuild() throws ReflectiveOperationException {
        Object current = renderer.get(minecraft);
        // The renderer field can be null, and then no rebuild is run.
        if (current != null) rebuild.invoke(current);
    }

    private Object activeSettings(GameAccess game, boolean allowContainerScreen) {
        // Returning null releases the settings, so each option restores its saved value on the
        // next update.
        if (!settingsAccessible || !game.isInWorld()) return null;
        // Open screens release the settings, except the click GUI and, when allowed, chat or container screens.
        if (game.isScreenOpen() && !game.isClickGuiOpen() && (!allowContainerScreen || !gameplayScreen()))
            return null;
        // An access failure disables settings access for the rest of the session rather than
        // retrying every tick.
        try { return settings.get(minecraft); }
        catch (IllegalAccessException unavailable) { settingsAccessible = false; return null; }
    }

    private boolean gameplayScreen() {
        try {
            Object current = screen == null ? null : screen.get(minecraft);
            return (chat != null && chat.isInstance(current)) || (container != null && container.isInstance(current));
        } catch (IllegalAccessException unavailable) { return false; }
    }

    /**
     * Wraps the named class's static void update method followed by a renderer rebuild; a failed
     * lookup returns null, which leaves the module unsupported.
     */
    private Refresh update(ClassLoader loader, String owner) {
        try {
            final Method update = staticMethod(loader, owner, "update");
            return new Refresh() {
                public void run() throws ReflectiveOperationException { update.invoke(null); rebuild(); }
            };
        } catch (ReflectiveOperationException | LinkageError unavailable) { return null; }
    }

    private Refresh refresh(Class<?> mc, Mappings mappings) {
        try {
            // Resolves the game's resource refresh; a failed lookup returns null and leaves the
            // module unsupported.
            final Method refresh = mc.getMethod(name(mappings, "e", "func_110436_a", "refreshResources"));
            return new Refresh() {
                public void run() throws ReflectiveOperationException { refresh.invoke(minecraft); }
            };
        } catch (ReflectiveOperationException | LinkageError unavailable) { return null; }
    }

    /**
     * Calls the static removeLights with the current renderer, and skips the call while the
     * renderer field is null.
     */
    private Refresh removeLights(ClassLoader loader, Class<?> globalType) {
        try {
            final Method remove = staticMethod(loader, "net.optifine.DynamicLights",
                    "removeLights", globalType);
            return new Refresh() {
                public void run() throws ReflectiveOperationException {
                    Object current = renderer.get(minecraft);
                    if (current != null) remove.invoke(null, current);
                }
            };
        } catch (ReflectiveOperationException | LinkageError unavailable) { return null; }
    }

    private static Method staticMethod(ClassLoader loader, String owner, String name, Class<?>... params)
            throws ReflectiveOperationException {
        // The class is loaded without running its static initializer; a match that is not static
        // or does not return void is treated as missing.
        Method method = Class.forName(owner, false, loader).getMethod(name, params);
        if (!Modifier.isStatic(method.getModifiers()) || method.getReturnType() != void.class)
            throw new NoSuchMethodException(owner + "." + name);
        return method;
    }

    /**
     * Groups option fields under one refresh action; supported starts as whether a refresh exists
     * and is cleared by any field that cannot be used.
     */
    private final class NativeModule extends Module {
        private final List<GraphicsOption> options = new ArrayList<GraphicsOption>();
        private final Refresh refresh;
        private boolean supported;
        private Object activeOwner, savedOwner;

        NativeModule(GameAccess game, String name, String description, Refresh refresh) {
            super(game, name, description, Category.RENDER);
            this.refresh = refresh; this.supported = refresh != null;
            // Because each module adds itself here, every module built in the outer constructor is
            // either registered or rejected.
            OptiFineVisuals.this.modules.add(this);
        }

        <T extends Setting<?>> T setting(T setting) { return register(setting); }

        void option(String name, Class<?> type, Supplier<Object> value) {
            try {
                // The field must be public on the declared settings type, have exactly the given
                // type, and be neither static nor final.
                Field field = OptiFineVisuals.this.settings.getType().getField(name);
                if (field.getType() != type || Modifier.isStatic(field.getModifiers())
                        || Modifier.isFinal(field.getModifiers())) { supported = false; return; }
                options.add(new GraphicsOption(field, value));
            } catch (NoSuchFieldException | LinkageError unavailable) { supported = false; }
        }

        @Override public void onTick() {
            // When the settings are unavailable this passes null, which releases every option.
            update(activeSettings(game, this == connected));
        }

        @Override protected void onDisable() { restore(); }

        void restore() { update(null); }

        /**
         * Other modules restore fully; the next tick writes their values again and refreshes
         * again.
         */
        void beforeSave() {
            if (this == connected) {
                // Connected Textures keeps its owner; only the saved value is reverted,
                // and the next tick refreshes if that revert changed anything.
                if (writeOptions(null)) savedOwner = activeOwner;
            } else restore();
        }

        private boolean writeOptions(Object owner) {
            boolean changed = false;
            // The non-short-circuit or writes every option even after one has reported a change.
            for (GraphicsOption option : options) changed |= option.update(owner);
            return changed;
        }

        private void update(Object owner) {
            boolean changed = writeOptions(owner);
            // After a save revert, a refresh happens only if the new owner is a different object
            // than the one reverted, so writing back into the same settings object causes no
            // refresh.
            if (savedOwner != null) { changed = owner != savedOwner; savedOwner = null; }
            activeOwner = owner;
            // Refresh failures are ignored, and the written values stay in place.
            if (changed) try { refresh.run(); }
                catch (ReflectiveOperationException | LinkageError unavailable) { }
        }
    }

    @FunctionalInterface private interface Refresh { void run() throws ReflectiveOperationException; }

    /** Writes a requested value into a settings field and restores the original value on release. */
    static final class GraphicsOption {
        private final Field field;
        private final Supplier<Object> requested;
        private Object owner, original, written;
        private boolean accessible = true;

        GraphicsOption(Field field, Supplier<Object> requested) { this.field = field; this.requested = requested; }

        /**
         * Returns true when any field value changed, either by restoring the old owner or by
         * writing the requested value.
         */
        boolean update(Object current) {
            boolean restored = false;
            if (current != owner) {
                // Restore the previous owner's value before switching to the new owner.
                restored = written != null && write(null);
                // The previous original is dropped, so the next write captures the new owner's
                // current value.
                owner = current; original = null; written = null;
            }
            // With no owner, or after access has failed, nothing more is written.
            if (owner == null || !accessible) return restored;
            return write(requested.get()) || restored;
        }

        /**
         * A null desired value restores original; written then becomes null, so nothing is held
         * until the next write captures a fresh original.
         */
        private boolean write(Object desired) {
            try {
                Object current = field.get(owner);
                if (written == null || !written.equals(current)) original = current; // account for live external edits
                Object target = desired == null ? original : desired;
                // Boxed values are compared with equals, so an Integer 2 already in place causes
                // no write and no refresh.
                boolean changed = !target.equals(current);
                if (changed) field.set(owner, target);
                written = desired;
                return changed;
            } catch (IllegalAccessException | IllegalArgumentException unavailable) {
                // After an access failure this option stops writing for good.
                accessible = false; return false;
            }
        }
    }
}
