/*
 * The core's 1.8.9 render facade: the world-space values the overlays draw with (Vec, Box), the
 * handles the host hands to individual modules (chat, TNT labels, view angles, replay viewing and
 * the per-module handles GameAccess names), and, bound to one client instance and its mappings,
 * the emote camera and the wardrobe's skin reader. Handles are interfaces the host implements;
 * Freelook and WardrobeSkin resolve their mapped members once when created and throw if one is
 * missing.
 */
package neutron.core.game;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.IntBuffer;
import java.util.Collection;
import java.util.List;
import java.util.OptionalLong;
import java.util.Queue;

import neutron.core.cosmetics.PreviewSkin;
import neutron.core.mapping.Mappings;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;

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

        /** The width a chat GUI wraps its lines to: its width setting over its scale, as the game wraps. */
        int width(Object gui);
    }

    /** The mouse delta the game reads for a frame, for Raw Input. */
    public interface MouseDelta {
        int x(Object helper);

        int y(Object helper);

        void set(Object helper, int x, int y);
    }

    /** The pack screen's lists and their entries, for the Pack Organizer. */
    public interface Packs {
        /** Whether gui is the list of the packs not selected. */
        boolean available(Object gui);

        /** The pack's name; null for an entry that names none. */
        String name(Object entry);

        /** When the pack's file last changed; 0 when unknown. */
        long modified(Object entry);

        boolean compatible(Object entry);
    }

    /** The sidebar objective's title and scores, for the Scoreboard module. */
    public interface Scoreboard {
        String title(Object objective);

        /** The objective's scores, lowest first, as the game sorts them. */
        Collection<?> scores(Object objective);

        /** The name of the score's holder. */
        String holder(Object score);

        int points(Object score);

        /** The holder's name as its team formats it. */
        String teamName(Object objective, String holder);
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
        /** host:port of the server the client is connected to, or null. */
        String peerAddress();
    }

    /** Time source for Day Counter. */
    public interface DayCounter {
        /** Whole days the current world has run; empty without a world. */
        OptionalLong day();
    }

    /** Resource-pack handle for Pack Display. */
    public interface PackDisplay {
        /** The game directory, which holds options.txt and the resourcepacks folder. */
        File gameDirectory();
    }

    /** Crosshair-target resolver for Block Info. */
    public interface Waila {
        /** Name of the block or entity under the crosshair, or null. */
        String target();
    }

    /** Target resolver for the locator bar. */
    public interface LocatorBar {
        /** Visits every player of the world other than the local one, at its position. */
        void players(Marker marker);

        interface Marker {
            void accept(String name, double x, double z);
        }
    }

    /** Ridden-mount handles for Horse Stats. */
    public interface HorseStats {
        /** Max health, movement speed and jump strength of the ridden mount, or null. */
        double[] stats();
    }

    /** Handles for the Bedwars overlay. */
    public interface Bedwars {
        /** How many items of the numeric id the player carries; -1 without an inventory. */
        long carried(int itemId);
    }

    /** Use-key handle for Fast Use. */
    public interface FastUse {
        /** Caps the delay before the next item use at the given ticks. */
        void capDelay(int ticks);
    }

    /** Handles for Momentum. */
    public interface Momentum {
        /** Horizontal blocks the player moved over the last tick; NaN without a player. */
        double tickDistance();
    }

    /** Handles for Quickplay. */
    public interface Quickplay {
        /**
         * A token for the world while the player is in multiplayer with no screen open, else
         * null; it stays the same while the world and connection do.
         */
        Object activeWorld();

        /** Sends a command, given without its slash, while the last activeWorld token is current. */
        void sendCommand(String command);
    }

    /**
     * The local player's skin for the wardrobe preview, read back from the skin's GL texture, so a
     * downloaded skin and the default one are read alike; it needs the GL thread. The members are
     * resolved when it is created, which throws if one is missing. A skin is cached against its
     * texture object and the slim flag until clear.
     */
    public final class WardrobeSkin implements PreviewSkin.Source {
        private final Field player;
        private final Method skin, model, textures, texture, glTexture;
        private Object revision;
        private boolean cachedSlim;
        private PreviewSkin cached;

        public WardrobeSkin() throws ReflectiveOperationException {
            Class<?> client = minecraft.getClass();
            ClassLoader loader = client.getClassLoader();
            Class<?> actor = Mappings.GameClass.ABSTRACT_CLIENT_PLAYER.resolve(mappings, loader);
            player = client.getField(Mappings.Member.PLAYER.in(mappings));
            skin = actor.getMethod(Mappings.Member.SKIN_LOCATION.in(mappings));
            model = actor.getMethod(Mappings.Member.SKIN_TYPE.in(mappings));
            textures = client.getMethod(Mappings.Member.TEXTURE_MANAGER.in(mappings));
            texture = textures.getReturnType().getMethod(Mappings.Member.GET_TEXTURE.in(mappings),
                    Mappings.GameClass.RESOURCE_LOCATION.resolve(mappings, loader));
            glTexture = texture.getReturnType().getMethod(Mappings.Member.GL_TEXTURE_ID.in(mappings));
        }

        /** Null without a player, before the skin texture is loaded, or for a size other than 64x32 or 64x64. */
        @Override
        public PreviewSkin get() {
            try {
                Object self = player.get(minecraft);
                if (self == null) return null;
                boolean slim = "slim".equals(model.invoke(self));
                Object location = skin.invoke(self);
                Object loaded = location == null ? null : texture.invoke(textures.invoke(minecraft), location);
                if (loaded == null) return null;
                if (loaded == revision && slim == cachedSlim) return cached;
                BufferedImage image = read((Integer) glTexture.invoke(loaded));
                if (image == null) return null;
                revision = loaded;
                cachedSlim = slim;
                cached = new PreviewSkin(image, slim);
                return cached;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
                return null;
            }
        }

        @Override
        public void clear() {
            revision = null;
            cached = null;
        }

        /**
         * Reads level 0 of the texture as ARGB ints, top row first as the game uploads it. The
         * caller's texture binding, pack buffer and pixel-store state are put back.
         */
        private BufferedImage read(int id) {
            int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            int pack = GL11.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING);
            GL11.glPushClientAttrib(GL11.GL_CLIENT_PIXEL_STORE_BIT);
            try {
                if (pack != 0) GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
                int width = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
                int height = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
                if (width != 64 || height != 32 && height != 64) return null;
                GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 4);
                GL11.glPixelStorei(GL11.GL_PACK_ROW_LENGTH, 0);
                GL11.glPixelStorei(GL11.GL_PACK_SKIP_ROWS, 0);
                GL11.glPixelStorei(GL11.GL_PACK_SKIP_PIXELS, 0);
                IntBuffer pixels = BufferUtils.createIntBuffer(width * height);
                // BGRA with the reversed 8-8-8-8 layout puts alpha in the high byte of each int.
                GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL12.GL_BGRA, GL12.GL_UNSIGNED_INT_8_8_8_8_REV, pixels);
                int[] argb = new int[width * height];
                pixels.get(argb);
                BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                image.setRGB(0, 0, width, height, argb, 0, width);
                return image;
            } finally {
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
                if (pack != 0) GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, pack);
                GL11.glPopClientAttrib();
            }
        }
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
