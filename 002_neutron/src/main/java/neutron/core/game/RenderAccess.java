/*
 * The core's 1.8.9 render facade: the world-space values the overlays draw with (Vec, Box), the
 * handles the host hands to individual modules (chat, TNT labels, view angles, replay viewing and
 * the per-module handles GameAccess names), and, bound to one client instance and its mappings,
 * the emote camera. Handles are interfaces the host implements; Freelook resolves its mapped
 * members once when it is created and throws if one is missing.
 */
package neutron.core.game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Queue;

import neutron.core.mapping.Mappings;

public final class RenderAccess {
    private final Object minecraft;
    private final Mappings mappings;

    public RenderAccess(Object minecraft, Mappings mappings) {
        this.minecraft = minecraft;
        this.mappings = mappings;
    }

    /** A world position or direction. */
    public static final class Vec {
        public final double x, y, z;

        public Vec(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    /** An axis-aligned box in render coordinates. */
    public static final class Box {
        public final double minX, minY, minZ, maxX, maxY, maxZ;

        public Box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
        }
    }

    /** Receives one entity's hitbox; look is null when no look line is drawn. */
    public interface EntityBoxConsumer {
        void accept(Box box, Vec eye, Vec look);
    }

    /** Primed TNT in the world, for the TNT countdown labels. */
    public interface TntCountdown {
        /** Reports every primed TNT at its interpolated feet position. */
        void forEach(float partialTicks, Fuse visitor);

        interface Fuse {
            void accept(Vec feet, float height, int fuseTicks);
        }
    }

    /** A chat GUI's lines, and the separate view GUI the chat module draws instead. */
    public interface Chat {
        /** A new, empty view GUI. */
        Object newView();

        /** Source lines, newest first. */
        List<?> messages(Object gui);

        /** The live list of wrapped lines the view draws. */
        List<Object> drawn(Object gui);

        int position(Object gui);

        void position(Object gui, int position);

        /** Marks the view as scrolled, as a new message does. */
        void markScrolled(Object gui);

        /** The text component of a source line. */
        Object content(Object line);

        /** The id a source line was added with. */
        int id(Object line);

        /** The unformatted text of a component. */
        String plain(Object component);

        /** Wraps a source line to width, with prefix and suffix, adding the drawn lines to out. */
        void wrap(List<Object> out, Object line, int width, String prefix, String suffix);
    }

    /** Camera angles of an entity, for the View Angles overlay. */
    public interface ViewAngles {
        /** The local player, or null. */
        Object player();

        float pitch(Object entity);
    }

    /**
     * Mapped reflective access and the network plumbing replay viewing needs: reads, writes,
     * bound methods, constructors and class lookups, an embedded channel per replay and packet
     * buffers.
     */
    public interface ReplayViewer {
        Object minecraft();

        /** A mapped field of owner; a null target reads a static field. */
        Object read(Mappings.GameClass owner, Mappings.Member field, Object target);

        void write(Mappings.GameClass owner, Mappings.Member field, Object target, Object value);

        /** A mapped method of owner with the given parameter types. */
        Method bind(Mappings.GameClass owner, Mappings.Member method, Class<?>... parameters);

        Class<?> resolve(Mappings.GameClass type);

        /** A class by its readable dotted name. */
        Class<?> resolveMcp(String dotted) throws ClassNotFoundException;

        /** A library class through the game's loader. */
        Class<?> library(String name) throws ClassNotFoundException;

        Object construct(Class<?> type, Object... args) throws ReflectiveOperationException;

        /** Calls a zero-argument method named by its readable name. */
        Object invokeMapped(Object target, String name) throws Exception;

        /** Attaches an embedded channel to the network manager and returns it. */
        Object embeddedChannel(Object networkManager) throws ReflectiveOperationException;

        /** Attaches the Forge handshake dispatcher and returns its channel; null without Forge. */
        Object attachForgeDispatcher(Object networkManager) throws ReflectiveOperationException;

        /** Messages the client wrote to the channel. */
        Queue<?> outbound(Object channel) throws ReflectiveOperationException;

        void finish(Object channel) throws ReflectiveOperationException;

        /** A packet buffer over the bytes, or an empty one for null. */
        Object buffer(byte[] bytes) throws ReflectiveOperationException;

        /** The readable bytes of a buffer. */
        byte[] copy(Object buffer) throws ReflectiveOperationException;

        void release(Object buffer) throws ReflectiveOperationException;

        /** Reads one clientbound packet, id first. */
        Object decode(Object buffer) throws ReflectiveOperationException;

        /** Writes a clientbound packet, id first. */
        byte[] encode(Object packet) throws ReflectiveOperationException;
    }

    /** Playtime handle. */
    public interface Playtime {
    }

    /** Time source for Day Counter. */
    public interface DayCounter {
    }

    /** Resource-pack handle for Pack Display. */
    public interface PackDisplay {
    }

    /** Crosshair-target resolver for Block Info. */
    public interface Waila {
    }

    /** Target resolver for the locator bar. */
    public interface LocatorBar {
    }

    /** Ridden-mount handles for Horse Stats. */
    public interface HorseStats {
    }

    /** Handles for the Bedwars overlay. */
    public interface Bedwars {
    }

    /** Use-key handle for Fast Use. */
    public interface FastUse {
    }

    /** Handles for Momentum. */
    public interface Momentum {
    }

    /** Handles for Quickplay. */
    public interface Quickplay {
    }

    /** The camera an emote plays under. */
    public final class Freelook {
        private final Method viewEntity;
        private final Field renderGlobal;
        private final Method terrainDirty;

        public Freelook() throws ReflectiveOperationException {
            Class<?> client = minecraft.getClass();
            viewEntity = client.getMethod(Mappings.Member.VIEW_ENTITY.in(mappings));
            renderGlobal = client.getField(Mappings.Member.RENDER_GLOBAL.in(mappings));
            terrainDirty = renderGlobal.getType()
                    .getMethod(Mappings.Member.MARK_TERRAIN_DIRTY.in(mappings));
        }

        /** The entity the camera views; callers check that it is a player. */
        public Object focusedPlayer() throws ReflectiveOperationException {
            return viewEntity.invoke(minecraft);
        }

        /** Has the world renderer work out its visible chunks again, after the camera turned. */
        public void refreshTerrain() {
            try {
                Object renderer = renderGlobal.get(minecraft);
                if (renderer != null) terrainDirty.invoke(renderer);
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException(failure);
            }
        }
    }
}
