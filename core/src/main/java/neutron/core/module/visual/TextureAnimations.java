/*
 * Lets each group of animated block textures be switched off: the animation hook asks animate for
 * every atlas sprite before it advances, and a sprite whose name belongs to a switched-off
 * AnimationCategory keeps its current frame. Sprite names are read through a handle bound to the
 * sprite class; without it every sprite animates. The two static lookups are shared with
 * OptiFineVisuals. On the modern releases the adapter's AtlasAnimationAccess pauses the switched-off
 * sprites instead: each tick hands it the set when it changed, and disabling resumes them all.
 */
package neutron.core.module.visual;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import neutron.core.features.textureanimations.AnimationCategory;
import neutron.core.game.GameAccess;
import neutron.core.mapping.Mappings;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.spi.port.AtlasAnimationAccess;

final class TextureAnimations extends Module {
    /** Namespaced sprite names ("minecraft:blocks/water_still") to the toggle of their category. */
    private final Map<String, BoolSetting> switches = new HashMap<String, BoolSetting>();
    /** Reads a sprite's name as (Object)String; null when it could not be bound. */
    private final MethodHandle spriteName;
    /** The modern releases' sprite names to the toggle of their category. */
    private final Map<String, BoolSetting> modernSwitches = new HashMap<String, BoolSetting>();
    /** The adapter's port on the modern releases; null on 1.8.9. */
    private final AtlasAnimationAccess atlas;
    /** The set last handed to the port; null before the first tick. */
    private Set<String> paused;

    TextureAnimations(GameAccess game, Object minecraft, Mappings mappings) {
        super(game, "Texture Animations", "Choose which animated block textures advance each tick.",
                Category.RENDER);
        spriteName = bindIconName(resolveSpriteClass(minecraft, mappings), mappings);
        for (AnimationCategory category : AnimationCategory.values()) {
            BoolSetting toggle = register(new BoolSetting(category.setting, true));
            for (String path : category.legacyPaths()) switches.put("minecraft:" + path, toggle);
            for (String path : category.modernPaths()) modernSwitches.put("minecraft:" + path, toggle);
        }
        atlas = game == null ? null : game.feature(AtlasAnimationAccess.class).orElse(null);
    }

    @Override public void onTick() {
        if (atlas == null) return;
        Set<String> next = new HashSet<String>();
        for (Map.Entry<String, BoolSetting> sprite : modernSwitches.entrySet()) {
            if (!sprite.getValue().isOn()) next.add(sprite.getKey());
        }
        if (next.equals(paused)) return;
        paused = next;
        atlas.pauseSprites(next);
    }

    @Override protected void onDisable() {
        if (atlas == null) return;
        paused = null;
        atlas.pauseSprites(Collections.<String>emptySet());
    }

    /** True lets the sprite advance: an unknown name, a missing handle or a failed read all animate. */
    boolean animate(Object sprite) {
        if (spriteName == null || sprite == null) return true;
        try {
            BoolSetting toggle = switches.get((String) spriteName.invokeExact(sprite));
            return toggle == null || toggle.isOn();
        } catch (Throwable unavailable) {
            return true;
        }
    }

    /** The atlas sprite class through the game's loader, or null when it does not resolve. */
    static Class<?> resolveSpriteClass(Object minecraft, Mappings mappings) {
        if (minecraft == null || mappings == null) return null;
        try {
            return Mappings.GameClass.TEXTURE_ATLAS_SPRITE.resolve(mappings, minecraft.getClass().getClassLoader());
        } catch (ClassNotFoundException | LinkageError unavailable) {
            return null;
        }
    }

    /**
     * The sprite's public name getter, typed exactly (Object)String so callers can use invokeExact;
     * null for a null class or a missing getter.
     */
    static MethodHandle bindIconName(Class<?> sprite, Mappings mappings) {
        if (sprite == null) return null;
        try {
            String name = Mappings.Member.ICON_NAME.in(mappings);
            return MethodHandles.publicLookup().findVirtual(sprite, name, MethodType.methodType(String.class))
                    .asType(MethodType.methodType(String.class, Object.class));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            return null;
        }
    }
}
