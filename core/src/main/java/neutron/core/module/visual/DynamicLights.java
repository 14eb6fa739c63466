/*
 * Lights the world around light-carrying entities (burning ones, held or dropped light items). Each
 * tick LightSources lists the sources near the camera; when the list differs from the last one, the
 * blocks each old and new source can reach are marked for re-render, so chunks pick the change up.
 * light answers the game's packed light lookups from the chunk builders: the block-light part is
 * raised to the brightest source's level minus its distance, and the sky part is kept. On the modern
 * releases the adapter's DynamicLightAccess lists the sources, samples the module's light while it
 * is on and marks the ranges for re-render.
 */
package neutron.core.module.visual;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import neutron.core.game.GameAccess;
import neutron.core.mapping.Mappings;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.NumberSetting;
import neutron.spi.port.DynamicLightAccess;

final class DynamicLights extends Module {
    /** Sources kept per tick; the scan stops once this many are found. */
    private static final int MAX_SOURCES = 64;

    private final Object minecraft;
    private final LightSources scanner;
    private final NumberSetting radius = register(new NumberSetting("Radius", 8, 64, 1, 32));
    /** Block position getters and the renderer's range-dirty call; null when any is missing. */
    private final Method[] xyz;
    private final Field renderGlobal;
    private final Method dirtyRange;
    /**
     * Replaced whole each tick it changes and read without locking by the chunk builders, which
     * call light from their own threads.
     */
    private volatile List<Source> sources = Collections.emptyList();
    /** The adapter's port on the modern releases; null on 1.8.9. */
    private final DynamicLightAccess port;

    DynamicLights(GameAccess game, Object minecraft, Mappings mappings) {
        super(game, "Dynamic Lights", "Light up the area around burning entities and held or dropped light items.",
                Category.RENDER);
        this.minecraft = minecraft;
        this.scanner = new LightSources(minecraft, mappings);
        Method[] position = null;
        Field global = null;
        Method range = null;
        try {
            ClassLoader loader = minecraft.getClass().getClassLoader();
            Class<?> pos = Mappings.GameClass.BLOCK_POS.resolve(mappings, loader);
            position = new Method[] {pos.getMethod(Mappings.Member.BLOCK_POS_X.in(mappings)),
                    pos.getMethod(Mappings.Member.BLOCK_POS_Y.in(mappings)),
                    pos.getMethod(Mappings.Member.BLOCK_POS_Z.in(mappings))};
            global = minecraft.getClass().getField(Mappings.Member.RENDER_GLOBAL.in(mappings));
            range = global.getType().getMethod(Mappings.Member.MARK_BLOCK_RANGE.in(mappings),
                    int.class, int.class, int.class, int.class, int.class, int.class);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            // Without these the module lights nothing; light then hands every value back.
            position = null;
        }
        xyz = position;
        renderGlobal = global;
        dirtyRange = range;
        port = game == null ? null : game.feature(DynamicLightAccess.class).orElse(null);
    }

    @Override protected void onEnable() {
        if (port != null) port.bind((x, y, z, blockLight) -> brightest(x + 0.5, y + 0.5, z + 0.5, blockLight));
    }

    /** The brightest of the world's level and the sources' levels at the point. */
    private int brightest(double x, double y, double z, int level) {
        int brightest = level;
        for (Source source : sources) brightest = Math.max(brightest, source.at(x, y, z));
        return brightest;
    }

    @Override public void onTick() {
        if (port != null) {
            final List<Source> found = new ArrayList<Source>();
            port.collect((x, y, z, level) -> found.add(new Source(x, y, z, level)) && found.size() < MAX_SOURCES);
            replace(found);
            return;
        }
        if (xyz == null) return;
        final List<Source> found = new ArrayList<Source>();
        scanner.collect(new LightSources.Sink() {
            public void source(double x, double y, double z, int level) { found.add(new Source(x, y, z, level)); }
            public boolean full() { return found.size() >= MAX_SOURCES; }
        }, radius.get().intValue());
        replace(found);
    }

    @Override protected void onDisable() {
        replace(Collections.<Source>emptyList());
        if (port != null) port.bind(null);
    }

    /** The packed light with its block part raised by nearby sources; original when none reaches pos. */
    int light(Object pos, int original) {
        List<Source> current = sources;
        if (current.isEmpty() || pos == null) return original;
        int block = (original >> 4) & 15;
        if (block >= 15) return original;
        try {
            double x = (Integer) xyz[0].invoke(pos) + 0.5;
            double y = (Integer) xyz[1].invoke(pos) + 0.5;
            double z = (Integer) xyz[2].invoke(pos) + 0.5;
            int brightest = block;
            for (Source source : current) brightest = Math.max(brightest, source.at(x, y, z));
            return brightest == block ? original : (original & ~(15 << 4)) | brightest << 4;
        } catch (ReflectiveOperationException | RuntimeException unavailable) {
            return original;
        }
    }

    /** Publishes next and re-renders what the old and new sources light, when the two differ. */
    private void replace(List<Source> next) {
        List<Source> previous = sources;
        if (previous.equals(next)) return;
        sources = next;
        for (Source source : previous) dirty(source);
        for (Source source : next) dirty(source);
    }

    private void dirty(Source source) {
        int reach = source.level;
        if (port != null) {
            port.dirty(source.x - reach, source.y - reach, source.z - reach, source.x + reach, source.y + reach,
                    source.z + reach);
            return;
        }
        try {
            Object renderer = renderGlobal.get(minecraft);
            if (renderer == null) return;
            dirtyRange.invoke(renderer, source.x - reach, source.y - reach, source.z - reach,
                    source.x + reach, source.y + reach, source.z + reach);
        } catch (ReflectiveOperationException | RuntimeException unavailable) {
            // A failed mark only delays the change until the chunk re-renders for another reason.
        }
    }

    /** One source at block precision, so small movements inside a block do not re-render. */
    private static final class Source {
        final int x, y, z, level;

        Source(double x, double y, double z, int level) {
            this.x = (int) Math.floor(x);
            this.y = (int) Math.floor(y);
            this.z = (int) Math.floor(z);
            this.level = level;
        }

        /** Level minus the straight distance from the source block's centre, at least 0. */
        int at(double px, double py, double pz) {
            double dx = px - (x + 0.5), dy = py - (y + 0.5), dz = pz - (z + 0.5);
            return Math.max(0, (int) (level - Math.sqrt(dx * dx + dy * dy + dz * dz)));
        }

        @Override public boolean equals(Object other) {
            if (!(other instanceof Source)) return false;
            Source that = (Source) other;
            return x == that.x && y == that.y && z == that.z && level == that.level;
        }

        @Override public int hashCode() {
            return ((x * 31 + y) * 31 + z) * 31 + level;
        }
    }
}
