/*
 * Renders players' cosmetics every frame. layers checks eligibility through CosmeticsPolicy and
 * gets remote outfits from the badges module. drawLayers then reuses or creates a per-wearer
 * Frame, samples inputs into it, and attaches and draws each slot. Textures for local assets are
 * uploaded lazily per slot and deleted when the store's asset changes. Wearer frames are dropped
 * whenever the local player changes. hideCape reports whose cape was last replaced so the vanilla
 * cape can be skipped, and release frees GL textures and caches.
 */
package neutron.core.cosmetics;

import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import neutron.core.features.cosmetics.CosmeticsPolicy;
import neutron.core.game.GameAccessImpl;
import neutron.core.module.mods.badges.NeutronBadgesModule;
import neutron.core.portable.cosmetics.LocalCosmeticStore;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;

/** Renders equipped cosmetics on players. */
public final class CosmeticsRuntime {
    private static final Slot[] SLOTS = Slot.values();
    private final PlayerInputs inputs;
    private final WorldAttachments attachments;
    private final CosmeticsProvider provider;
    private final TextureCache textures;
    private final CosmeticsModule wardrobe;
    private PreviewSkin.Source previewSkins = () -> null;
    private NeutronBadgesModule badges;
    private Predicate<Object> visible;
    /** Shared render and animation state for the local player. */
    private Frame localFrame;
    /**
     * Uses access order, so iteration starts at the least recently drawn wearer, which drawLayers
     * evicts once more than 128 are cached.
     */
    private final Map<Object, Frame> remoteFrames =
        new LinkedHashMap<Object, Frame>(16, 0.75f, true);
    private Object lastLocal;
    /** Player whose cape the last layers pass replaced. */
    private Object replacedCape;
    private LocalCosmeticStore localCosmetics;
    /**
     * Records which asset instance each texture in localTextures was built from; the two maps are
     * updated together.
     */
    private final EnumMap<Slot, LocalCosmeticStore.Asset> localAssets =
        new EnumMap<Slot, LocalCosmeticStore.Asset>(Slot.class);
    private final EnumMap<Slot, Integer> localTextures =
        new EnumMap<Slot, Integer>(Slot.class);

    /** Local assets, rendered only for the local player. */
    public void localCosmetics(LocalCosmeticStore store) {
        localCosmetics = store;
    }

    /**
     * Compares each slot's cached asset with the store's current one by identity. A replaced
     * asset, a removed asset or a cleared store deletes the GL texture so it is rebuilt on the
     * next draw.
     */
    private void retireLocalTextures() {
        for (Slot slot : SLOTS) {
            LocalCosmeticStore.Asset current = localCosmetics == null ? null : localCosmetics.get(slot);
            if (localAssets.get(slot) == current) continue;
            Integer old = localTextures.remove(slot);
            if (old != null) GL11.glDeleteTextures(old.intValue());
            localAssets.remove(slot);
        }
    }

    /**
     * Reuses the cached texture only for the same asset instance; otherwise it uploads a new
     * nearest-filtered texture and records it.
     */
    private int localTexture(Slot slot, LocalCosmeticStore.Asset asset) {
        Integer existing = localTextures.get(slot);
        if (existing != null && localAssets.get(slot) == asset) return existing.intValue();
        int textureId = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        int[] argb = asset.image.pixels();
        ByteBuffer rgba = BufferUtils.createByteBuffer(argb.length * 4);
        // Reorders ARGB ints into RGBA bytes; 0x80ff0000 becomes ff 00 00 80.
        for (int pixel : argb) {
            rgba.put((byte) (pixel >> 16)).put((byte) (pixel >> 8))
                .put((byte) pixel).put((byte) (pixel >>> 24));
        }
        rgba.flip();
        // While a pixel unpack buffer is bound, glTexImage2D reads from that buffer instead of the
        // client ByteBuffer, so the buffer is unbound for the upload and rebound afterward.
        int uploadBuffer = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        GL11.glPushClientAttrib(GL11.GL_CLIENT_PIXEL_STORE_BIT);
        try {
            if (uploadBuffer != 0) GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
            // Alignment 1 and zero row length and skips make the tightly packed rows read as they
            // are; the client attribute pop restores the host's settings.
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, asset.image.width,
                asset.image.height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, rgba);
        } finally {
            GL11.glPopClientAttrib();
            if (uploadBuffer != 0) GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, uploadBuffer);
        }
        localAssets.put(slot, asset);
        localTextures.put(slot, Integer.valueOf(textureId));
        return textureId;
    }

    private void drawLocal(Slot slot, LocalCosmeticStore.Asset asset, Frame frame) {
        int textureId = localTexture(slot, asset);
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
        GL11.glColor4f(1f, 1f, 1f, 1f);
        // A cape asset reuses the standard cape model. The frame's texture binder is swapped for
        // one that binds this texture, and the frame count comes from the asset's pixels. finally
        // restores both values so the shared frame is not left pointing at this texture.
        if (slot == Slot.CAPE) {
            Frame.Texture savedTexture = frame.texture;
            int savedFrames = frame.frames;
            try {
                frame.texture = id -> {
                    GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
                    return true;
                };
                frame.frames = CustomCape.frames(asset.pixels());
                Models.draw(slot, "custom", frame);
            } finally {
                frame.texture = savedTexture;
                frame.frames = savedFrames;
            }
            return;
        }
        // Pet meshes are moved and scaled by the frame's pet position and size before emission.
        if (slot == Slot.PET) {
            GL11.glTranslatef(frame.petX, frame.petY, frame.petZ);
            GL11.glScalef(frame.petSize, frame.petSize, frame.petSize);
        }
        GL11.glBegin(GL11.GL_QUADS);
        try {
            asset.mesh.emit((x, y, z, nx, ny, nz, u, v, rgb, textured) -> {
                // Each vertex carries its own 0xRRGGBB color; each byte cast keeps the low eight
                // bits of the shifted channel.
                GL11.glColor3ub((byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb);
                GL11.glNormal3f(nx, ny, nz);
                GL11.glTexCoord2f(u, v);
                GL11.glVertex3f(x, y, z);
            });
        } finally {
            GL11.glEnd();
        }
    }

    /**
     * badges supplies remote outfits, and visible filters which remote players are drawn. The
     * wardrobe shares its selections through setCosmetics, or stops sharing when badges is null.
     */
    public void setBadges(NeutronBadgesModule badges, Predicate<Object> visible) {
        this.badges = badges;
        this.visible = visible;
        wardrobe.shareWith(badges == null ? null : badges::setCosmetics);
    }

    /**
     * Order matters: the module gets its data directory before TextureCache is built from it. If
     * WardrobeSkin cannot be created, the no-op source stays.
     */
    public CosmeticsRuntime(GameAccessImpl game, CosmeticsModule module) {
        this.wardrobe = module;
        this.inputs = new PlayerInputs(game);
        this.attachments = new WorldAttachments(game);
        this.provider = new LocalProvider(module);
        module.setDataDirectory(inputs.dataDir());
        this.textures = new TextureCache(new Frame(), inputs.dataDir(), module);
        module.bindRuntime(this);
        if (game != null) {
            try { previewSkins = game.renderAccess().new WardrobeSkin(); }
            catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {}
        }
        module.previewSkins(previewSkins);
    }

    /** Renders the player's equipped cosmetics. */
    public void layers(Object renderer, Object entity, float delta) {
        layers(renderer, entity, delta, inputs.local(), inputs.visible(entity));
    }

    void layers(Object renderer, Object entity, float delta,
                Object local, boolean renderedPlayer) {
        // Clearing replacedCape here means hideCape only answers for the entity in the most recent
        // layers call.
        retireLocalTextures();
        replacedCape = null;
        // A different local player invalidates every cached wearer frame.
        if (lastLocal != local) clearWearers();
        if (!CosmeticsPolicy.eligible(local != null, renderedPlayer,
                entity == local, wardrobe.isEnabled(),
                local != null
                    && renderedPlayer
                    && entity != local
                    && badges != null
                    && badges.isEnabled()
                    && visible.test(entity))) return;
        Map<String, String> remoteOutfit = null;
        // For a remote player without a usable outfit, the cached frame is dropped, so a later
        // outfit starts with fresh state.
        if (entity != local) {
            remoteOutfit = badges.remoteCosmetics(entity);
            if (!CosmeticsPolicy.hasRemoteOutfit(remoteOutfit)) {
                remoteFrames.remove(entity);
                return;
            }
        }
        drawLayers(renderer, entity, delta, local, remoteOutfit);
    }

    void drawLayers(Object renderer, Object entity, float delta, Object local,
            Map<String, String> remoteOutfit) {
        lastLocal = local;
        Frame frame;
        // The local frame is reconfigured from the wardrobe on every draw, while a remote frame is
        // reconfigured only when a new outfit map instance arrives.
        if (entity == local) {
            frame = localFrame();
            wardrobe.configure(frame);
        } else {
            frame = remoteFrames.computeIfAbsent(entity, key -> newWearerFrame());
            // Reconfigure only when a different outfit map arrives.
            if (frame.lastOutfit != remoteOutfit) {
                OutfitAppearance.configure(frame, remoteOutfit);
                frame.lastOutfit = remoteOutfit;
            }
            // Evict the least recently drawn wearer beyond 128 cached frames.
            if (remoteFrames.size() > 128) remoteFrames.remove(remoteFrames.keySet().iterator().next());
        }
        // Seconds since this frame was last drawn; zero on its first draw.
        double now = System.nanoTime() * 1e-9;
        frame.dt = frame.time == 0.0 ? 0.0 : now - frame.time;
        frame.time = now;
        inputs.sample(entity, delta, frame);
        // Local assets apply only to the local player; remote players draw only their outfit ids.
        LocalCosmeticStore store = entity == local ? localCosmetics : null;
        for (Slot slot : SLOTS) {
            // A null remoteOutfit means the local player, whose items come from the wardrobe;
            // remote items are looked up by slot.key.
            String item = CosmeticsPolicy.item(slot,
                remoteOutfit == null ? wardrobe.item(slot) : remoteOutfit.get(slot.key),
                remoteOutfit == null);
            LocalCosmeticStore.Asset asset = store == null ? null : store.get(slot);
            // A slot with neither an item nor a local asset is skipped.
            if (item == null && asset == null) continue;
            if (slot == Slot.CAPE && !inputs.capeAllowed(entity, wardrobe.preferNeutron())) continue;
            // Each slot gets its own full attribute and matrix push, so transforms from attach and
            // state set by the model never reach the next slot. A continue inside try still pops
            // both.
            GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
            GL11.glPushMatrix();
            try {
                GL13.glActiveTexture(GL13.GL_TEXTURE0);
                GL11.glEnable(GL11.GL_NORMALIZE);
                // attach moves the matrix to the slot's place on the renderer's model; if it
                // fails, the slot is skipped.
                if (!attachments.attach(renderer, slot, frame)) continue;
                if (asset != null) {
                    drawLocal(slot, asset, frame);
                } else {
                    // Skip a cape whose texture could not be bound.
                    if (slot == Slot.CAPE && !textures.bind(frame, item)) continue;
                    Models.draw(slot, item, frame);
                }
                // Hide the vanilla cape only once the replacement is drawn.
                if (slot == Slot.CAPE) replacedCape = entity;
            } finally {
                GL11.glPopMatrix();
                GL11.glPopAttrib();
            }
        }
    }

    private Frame newWearerFrame() {
        Frame frame = new Frame();
        // The binder captures this frame, so TextureCache binds against the wearer's own state.
        frame.texture = id -> textures.bind(frame, id);
        return frame;
    }

    private Frame localFrame() {
        if (localFrame == null) localFrame = newWearerFrame();
        return localFrame;
    }

    /** True only for the player whose cape the last layers pass replaced. */
    public boolean hideCape(Object entity) {
        return entity != null && replacedCape == entity;
    }

    /**
     * Draws the local player's shield in first person while blocking; a local
     * shield asset replaces the wardrobe model.
     */
    public void hand(float delta) {
        // Returns early when there is no equipment, when there is no local shield asset and the
        // shield is "none", or when the local player is hidden. Otherwise it samples the shared
        // local frame and draws only while blocking.
        retireLocalTextures();
        Object local = inputs.local();
        LocalCosmeticStore.Asset localShield = localCosmetics == null
            ? null : localCosmetics.get(Slot.SHIELD);
        CosmeticsModule equipment = provider.equipment(local, local);
        if (equipment == null || (localShield == null
                && "none".equals(equipment.item(Slot.SHIELD)))
                || !inputs.visible(local)) return;
        if (lastLocal != local) clearWearers();
        lastLocal = local;
        Frame hand = localFrame();
        inputs.sample(local, delta, hand);
        if (!hand.blocking) return;
        // Configured after sampling and before drawing, so the shield model sees this frame's
        // wardrobe values.
        equipment.configure(hand);
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        try {
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL11.glEnable(GL11.GL_NORMALIZE);
            GL11.glColor4f(1f, 1f, 1f, 1f);
            if (localShield == null) {
                FirstPersonShield.draw(equipment.item(Slot.SHIELD), hand);
            } else {
                FirstPersonShield.draw(hand, () -> drawLocal(Slot.SHIELD, localShield, hand));
            }
        } finally {
            GL11.glPopAttrib();
        }
    }

    /**
     * With nothing drawn yet there is nothing to clear; otherwise wearers are cleared when out of
     * the world or when the local player changed.
     */
    void checkLocalPlayer(boolean inWorld) {
        if (lastLocal == null) return;
        if (inWorld && inputs.local() == lastLocal) return;
        clearWearers();
    }

    /** Invalidates per-wearer state tied to the local player's lifetime. */
    void clearWearers() {
        replacedCape = null;
        remoteFrames.clear();
        lastLocal = null;
        localFrame = null;
    }

    /**
     * Frees local GL textures and the texture cache, empties the preview skins, resets the
     * wardrobe to an empty source and reloads the hosted bandana model.
     */
    public void release() {
        clearWearers();
        for (Integer texture : localTextures.values()) {
            GL11.glDeleteTextures(texture.intValue());
        }
        localTextures.clear();
        localAssets.clear();
        textures.release();
        previewSkins.clear();
        wardrobe.previewSkins(() -> null);
        HostedBandanas.reload();
    }
}
