/*
 * The wardrobe's source for the adapter's PlayerWearables on the modern releases. The local
 * player wears the Cosmetics module's outfit, other players the selection the badges report for
 * them, each in its own tint. Each slot's model sends its faces to the port's sink instead of GL
 * (faces): hats, facewear and boxed wings as captured Mesh boxes, the bandanas, the hosted bandana
 * model, the rigid and the wavy cape, the faceted wings, the shields and the pets (through
 * Immediate), each mounted where WorldAttachments puts it on 1.8.9. Each wearer keeps
 * its cape's frame, as on 1.8.9, so the wavy cape's cloth swings from pose to pose. The shield
 * also answers the adapter's BlockingShieldSource on the blocking arm. The outfit is shared with
 * the badges module, as CosmeticsRuntime shares it on 1.8.9. The local player wears an item
 * imported into the wardrobe's LocalCosmeticStore instead of the slot's, as on 1.8.9: its mesh, or
 * for the cape its image on the custom cape, with the image under a texture id of its own.
 */
package neutron.core.cosmetics;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import neutron.core.features.cosmetics.CosmeticsPolicy;
import neutron.core.module.mods.badges.NeutronBadgesModule;
import neutron.core.portable.cosmetics.LocalCosmeticStore;
import neutron.core.portable.cosmetics.WovenBandana;
import neutron.spi.port.BlockingShieldSource;
import neutron.spi.port.CosmeticGeometry;
import neutron.spi.port.CosmeticGeometry.Part;
import neutron.spi.port.PlayerWearables;
import neutron.spi.port.WardrobePreview;

/** Wardrobe outfits as wearable geometry. */
public final class WardrobeWearables implements PlayerWearables.Source, BlockingShieldSource {
    /** Texture ids of the imports: this and the slot's key. */
    private static final String LOCAL = "local/";
    private final CosmeticsModule wardrobe;
    /** The imports last seen in the store, and their images by texture id, made once per import. */
    private final Map<Slot, LocalCosmeticStore.Asset> imports = new EnumMap<Slot, LocalCosmeticStore.Asset>(Slot.class);
    private final Map<String, BufferedImage> images = new HashMap<String, BufferedImage>();
    /**
     * The capes' frames, the local wearer's and the remote wearers' by id, the least recently
     * posed dropped past 128, kept so the wavy cape's cloth swings on from pose to pose.
     */
    private Frame localCape;
    private final Map<UUID, Frame> remoteCapes = new LinkedHashMap<UUID, Frame>(16, 0.75f, true);

    /**
     * Becomes the source of wearables, which the wardrobe ticks; badges, when given, receives the
     * outfit now and on every change.
     */
    public WardrobeWearables(CosmeticsModule wardrobe, NeutronBadgesModule badges, PlayerWearables wearables,
            WardrobePreview preview) {
        this.wardrobe = wardrobe;
        if (preview != null) wardrobe.previewThrough(new WardrobeCanvasPreview(preview, this));
        if (badges != null) wardrobe.shareWith(badges::setCosmetics);
        wardrobe.bindWearables(wearables);
        wearables.setSource(this);
    }

    @Override
    public List<CosmeticGeometry> local(long generation, PlayerWearables.Pose pose) {
        if (!wardrobe.isEnabled()) return Collections.emptyList();
        Frame frame = localFrame(new Frame(), pose);
        List<CosmeticGeometry> meshes = head(worn(Slot.HEAD), worn(Slot.FACE), frame, true);
        body(meshes, worn(Slot.WINGS), worn(Slot.PET), worn(Slot.SHIELD), frame, pose, true);
        return meshes;
    }

    /** The local player's item in slot: its import's texture id where it has one. */
    private String worn(Slot slot) {
        return imported(slot) != null ? LOCAL + slot.key : wardrobe.item(slot);
    }

    /** The store's import in slot, or null; its image is made when a new import is first seen. */
    LocalCosmeticStore.Asset imported(Slot slot) {
        LocalCosmeticStore store = wardrobe.localCosmetics();
        LocalCosmeticStore.Asset asset = store == null ? null : store.get(slot);
        if (asset != imports.get(slot)) {
            imports.put(slot, asset);
            if (asset == null) images.remove(LOCAL + slot.key);
            else images.put(LOCAL + slot.key, asset.pixels());
        }
        return asset;
    }

    /** The image of the import imported(slot) gave last. */
    BufferedImage image(Slot slot) {
        return images.get(LOCAL + slot.key);
    }

    @Override
    public List<CosmeticGeometry> remote(long generation, UUID id, Map<String, String> selection,
            PlayerWearables.Pose pose) {
        Frame frame = remoteFrame(new Frame(), selection, pose);
        List<CosmeticGeometry> meshes = head(selection.get(Slot.HEAD.key), selection.get(Slot.FACE.key), frame, false);
        body(meshes, selection.get(Slot.WINGS.key), selection.get(Slot.PET.key), selection.get(Slot.SHIELD.key), frame,
                pose, false);
        return meshes;
    }

    private Frame localFrame(Frame frame, PlayerWearables.Pose pose) {
        wardrobe.configure(frame);
        return posed(frame, pose);
    }

    private static Frame remoteFrame(Frame frame, Map<String, String> selection, PlayerWearables.Pose pose) {
        OutfitAppearance.configure(frame, selection);
        return posed(frame, pose);
    }

    /** The pose's motion in the frame, as PlayerInputs samples it on 1.8.9, and the time since the last. */
    private static Frame posed(Frame frame, PlayerWearables.Pose pose) {
        if (pose == null) return frame;
        frame.sneaking = pose.crouching();
        frame.blocking = pose.blocking();
        frame.dt = frame.time == 0 ? 0 : Math.max(0, pose.time() - frame.time);
        frame.time = pose.time();
        frame.forward = pose.forward();
        frame.side = pose.sideways();
        frame.lift = pose.vertical();
        frame.stride = pose.speed();
        return frame;
    }

    /**
     * Wings on the back, the pet beside the body, and the shield on the back or, while blocking, on
     * the blocking arm.
     */
    private void body(List<CosmeticGeometry> meshes, String wings, String pet, String shield, Frame frame,
            PlayerWearables.Pose pose, boolean local) {
        wings = CosmeticsPolicy.item(Slot.WINGS, wings, local);
        if (wings != null) addMesh(meshes, mesh(local, Slot.WINGS, wings, frame, Part.BODY, 0f, 0f, 2.5f, 0f));
        pet = CosmeticsPolicy.item(Slot.PET, pet, local);
        if (pet != null) addMesh(meshes, mesh(local, Slot.PET, pet, frame, Part.BODY, 6f, 0f, 0f, 0f));
        shield = CosmeticsPolicy.item(Slot.SHIELD, shield, local);
        if (shield == null || !CosmeticsPolicy.showShield(frame.blocking, frame.shieldOnBack)) return;
        addMesh(meshes, frame.blocking ? arm(local, shield, frame, pose != null && pose.leftArm())
                : mesh(local, Slot.SHIELD, shield, frame, Part.BODY, 0f, 6f, 3.5f, 0f));
    }

    private static void addMesh(List<CosmeticGeometry> meshes, CosmeticGeometry mesh) {
        if (mesh != null) meshes.add(mesh);
    }

    /** The shield held up on the arm, turned to face outwards. */
    private CosmeticGeometry arm(boolean local, String shield, Frame frame, boolean leftArm) {
        return mesh(local, Slot.SHIELD, shield, frame, leftArm ? Part.LEFT_ARM : Part.RIGHT_ARM, leftArm ? 1f : -1f, 6f, -3f, 180f);
    }

    @Override
    public CosmeticGeometry blockingShield(UUID id, Map<String, String> selection, boolean leftArm) {
        boolean local = id == null;
        if (local && !wardrobe.isEnabled()) return null;
        String shield = CosmeticsPolicy.item(Slot.SHIELD, local ? worn(Slot.SHIELD) : selection.get(Slot.SHIELD.key), local);
        if (shield == null) return null;
        return arm(local, shield, local ? localFrame(new Frame(), null) : remoteFrame(new Frame(), selection, null), leftArm);
    }

    /** The hat, bandana or animated head item, and the facewear. */
    private List<CosmeticGeometry> head(String hat, String face, Frame frame, boolean local) {
        List<CosmeticGeometry> meshes = new ArrayList<CosmeticGeometry>();
        hat = CosmeticsPolicy.item(Slot.HEAD, hat, local);
        face = CosmeticsPolicy.item(Slot.FACE, face, local);
        if (hat != null) addMesh(meshes, mesh(local, Slot.HEAD, hat, frame, Part.HEAD, 0f, 0f, 0f, 0f));
        if (face != null) addMesh(meshes, mesh(local, Slot.FACE, face, frame, Part.HEAD, 0f, 0f, 0f, 0f));
        return meshes;
    }

    /**
     * The slot's faces mounted on part, or null where the model gives none here; the local player's
     * import gives its own faces and image.
     */
    private Faces mesh(boolean local, Slot slot, String id, Frame frame, Part part, float x, float y, float z, float yaw) {
        LocalCosmeticStore.Asset asset = local ? imported(slot) : null;
        Faces mesh = asset == null ? new Faces(part, x, y, z, yaw, texture(slot, id, frame), null)
                : new Faces(part, x, y, z, yaw, LOCAL + slot.key, image(slot));
        if (asset == null) faces(slot, id, frame, mesh);
        else faces(asset, image(slot), frame, mesh);
        return mesh.vertices() > 0 ? mesh : null;
    }

    /** An import's faces: its mesh, or for the cape its image on the custom cape, in the frames the image stacks. */
    static void faces(LocalCosmeticStore.Asset asset, BufferedImage image, Frame frame, CosmeticGeometry.VertexSink sink) {
        if (asset.mesh != null) {
            asset.mesh.emit(sink);
            return;
        }
        int frames = frame.frames;
        frame.frames = CustomCape.frames(image);
        try {
            faces(Slot.CAPE, "custom", frame, sink);
        } finally {
            frame.frames = frames;
        }
    }

    /**
     * A cape's, a pet's, a textured bandana's or an animated head item's texture id, at the
     * frame's step for the animated ones; the other items are untextured.
     */
    static String texture(Slot slot, String id, Frame frame) {
        AnimatedItem animated = AnimatedItem.ITEMS.get(id);
        if (slot == Slot.PET || slot == Slot.HEAD && ("bandana".equals(id) || "chevron".equals(id))) return id;
        if (slot != Slot.CAPE && !(slot == Slot.HEAD && animated != null)) return null;
        return animated == null ? id : animated.texture(frame.time);
    }

    /**
     * Sends the faces of the slot's model to sink, in the slot's own space as Models.draw draws
     * it. The pets draw through Immediate's capture, at their follow point.
     */
    static void faces(Slot slot, String id, Frame frame, CosmeticGeometry.VertexSink sink) {
        switch (slot) {
            case CAPE -> {
                if (frame.wavy) wavyCape(id, frame, sink);
                else cape(id, frame, sink);
            }
            case WINGS -> wings(id, frame, sink);
            case SHIELD -> shield(id, frame, sink);
            case FACE -> Mesh.capture(sink, () -> Facewear.draw(id, frame));
            case HEAD -> {
                WovenBandana woven = WovenBandana.forId(id);
                if (woven != null) woven.draw(frame.color, (x, y, z, nx, ny, nz, r, g, b) -> sink.vertex(x, y, z, nx, ny, nz,
                        0f, 0f, 0xFF000000 | Math.round(r * 255) << 16 | Math.round(g * 255) << 8 | Math.round(b * 255), false));
                else if (AnimatedItem.ITEMS.containsKey(id)) hosted(sink);
                else if ("bandana".equals(id) || "chevron".equals(id)) panels(id, frame, sink);
                else Mesh.capture(sink, () -> Hats.draw(id, frame));
            }
            case PET -> {
                // The pet brings its own texture, the mesh's; the capture binds nothing.
                Frame.Texture bound = frame.texture;
                frame.texture = item -> true;
                try {
                    Immediate.capture(sink, () -> Models.draw(Slot.PET, id, frame));
                } finally {
                    frame.texture = bound;
                }
            }
        }
    }

    /** RigidCape's box hinged at its top edge, tilted by its pitch and roll, with its atlas UVs. */
    private static void cape(String id, Frame f, CosmeticGeometry.VertexSink sink) {
        CapeAtlas atlas = CapeAtlas.forItem(id);
        int frames = Math.max(1, f.frames);
        int frame = (int) Math.floorMod((long) Math.floor(f.time * 8.0), frames);
        float vStep = 1.0f / ((float) atlas.height * frames);
        float vBase = frame / (float) frames, top = vBase + vStep, hem = vBase + 17.0f * vStep;
        float pitch = 6.0f + (f.sneaking ? 25.0f : 0.0f)
                + f.intensity * (12.0f * Math.max(0, f.forward) + 5.0f * f.lift + 2.0f * f.stride);
        double p = Math.toRadians(Math.max(3.0f, Math.min(75.0f, pitch)));
        double r = Math.toRadians(Math.max(-15.0f, Math.min(15.0f, 8.0f * f.side * f.intensity)));
        float[] rows = {
            0, 0, 1, -5, 0, 1, 11, top, 5, 0, 1, 1, top, 5, 16, 1, 1, hem, -5, 16, 1, 11, hem,
            0, 0, -1, 5, 0, 0, 22, top, -5, 0, 0, 12, top, -5, 16, 0, 12, hem, 5, 16, 0, 22, hem,
            1, 0, 0, 5, 0, 1, 1, top, 5, 0, 0, 0, top, 5, 16, 0, 0, hem, 5, 16, 1, 1, hem,
            -1, 0, 0, -5, 0, 0, 12, top, -5, 0, 1, 11, top, -5, 16, 1, 11, hem, -5, 16, 0, 12, hem,
            0, -1, 0, -5, 0, 0, 11, vBase, 5, 0, 0, 1, vBase, 5, 0, 1, 1, top, -5, 0, 1, 11, top,
            0, 1, 0, -5, 16, 1, 21, top, 5, 16, 1, 11, top, 5, 16, 0, 11, vBase, -5, 16, 0, 21, vBase,
        };
        for (int face = 0; face < rows.length; face += 23) {
            float[] n = turn(rows[face], rows[face + 1], rows[face + 2], p, r);
            for (int c = face + 3; c < face + 23; c += 5) {
                float[] v = turn(rows[c], rows[c + 1], rows[c + 2], p, r);
                sink.vertex(v[0], v[1], v[2], n[0], n[1], n[2], rows[c + 3] / atlas.width, rows[c + 4], 0xFFFFFFFF, true);
            }
        }
    }

    /**
     * WavyCape's strip: the cloth is stepped, then each segment between two cloth points gives its
     * outer, inner, left and right quads, and flat caps close the top and bottom.
     */
    private static void wavyCape(String id, Frame frame, CosmeticGeometry.VertexSink sink) {
        frame.cloth.update(frame);
        int segments = Math.max(4, Math.min(32, frame.segments));
        CapeAtlas atlas = CapeAtlas.forItem(id);
        int frames = Math.max(1, frame.frames);
        int animationFrame = (int) Math.floorMod((long) Math.floor(frame.time * 8.0), frames);
        float frameHeight = 1f / ((float) atlas.height * frames), yOffset = (float) animationFrame / frames;
        float x = frame.cloth.x(0), y = frame.cloth.y(0), z = frame.cloth.z(0), v = yOffset + frameHeight, w = 5f;
        Quads q = new Quads(sink, atlas);
        q.face(0f, -1f, 0f, x - w, y, z, 11, yOffset, x + w, y, z, 1, yOffset, x + w, y, z + 1, 1, v, x - w, y, z + 1, 11, v);
        for (int i = 1; i <= segments; i++) {
            float nx = frame.cloth.x(i), ny = frame.cloth.y(i), nz = frame.cloth.z(i);
            float nv = yOffset + frameHeight * (1f + 16f * i / segments);
            float dx = nx - x, dy = ny - y, dz = nz - z, l = inverse(dy, dz);
            q.face(0f, -dz * l, dy * l, x - w, y, z + 1, 11, v, x + w, y, z + 1, 1, v, nx + w, ny, nz + 1, 1, nv, nx - w, ny, nz + 1, 11, nv);
            q.face(0f, dz * l, -dy * l, x + w, y, z, 22, v, x - w, y, z, 12, v, nx - w, ny, nz, 12, nv, nx + w, ny, nz, 22, nv);
            l = inverse(dx, dy);
            q.face(-dy * l, dx * l, 0f, x - w, y, z, 12, v, x - w, y, z + 1, 11, v, nx - w, ny, nz + 1, 11, nv, nx - w, ny, nz, 12, nv);
            q.face(dy * l, -dx * l, 0f, x + w, y, z + 1, 1, v, x + w, y, z, 0, v, nx + w, ny, nz, 0, nv, nx + w, ny, nz + 1, 1, nv);
            x = nx; y = ny; z = nz; v = nv;
        }
        q.face(0f, 1f, 0f, x - w, y, z + 1, 21, yOffset + frameHeight, x + w, y, z + 1, 11, yOffset + frameHeight,
                x + w, y, z, 11, yOffset, x - w, y, z, 21, yOffset);
    }

    private static float inverse(float a, float b) {
        float length = (float) Math.sqrt(a * a + b * b);
        return length > 0f ? 1f / length : 0f;
    }

    /** Textured white quads whose u is given in the atlas's pixel columns. */
    private static final class Quads {
        private final CosmeticGeometry.VertexSink sink;
        private final CapeAtlas atlas;

        Quads(CosmeticGeometry.VertexSink sink, CapeAtlas atlas) {
            this.sink = sink;
            this.atlas = atlas;
        }

        /** A normal, then four corners of x, y, z, pixel u and v. */
        void face(float nx, float ny, float nz, float... corners) {
            for (int c = 0; c < 20; c += 5) {
                sink.vertex(corners[c], corners[c + 1], corners[c + 2], nx, ny, nz, corners[c + 3] / atlas.width,
                        corners[c + 4], 0xFFFFFFFF, true);
            }
        }
    }

    /** Rolls about z, then pitches about x, as RigidCape's two rotations do. */
    private static float[] turn(float x, float y, float z, double pitch, double roll) {
        double rx = x * Math.cos(roll) - y * Math.sin(roll), ry = x * Math.sin(roll) + y * Math.cos(roll);
        return new float[] {(float) rx, (float) (ry * Math.cos(pitch) - z * Math.sin(pitch)),
            (float) (ry * Math.sin(pitch) + z * Math.cos(pitch))};
    }

    /** The faceted wings, each facet in its colour and normal. */
    private static void wings(String id, Frame f, CosmeticGeometry.VertexSink sink) {
        FacetedWings model = FacetedWings.forId(id);
        if (model == null) {
            if ("fin".equals(id) || "glider".equals(id)) boxWings("fin".equals(id), f, sink);
            return;
        }
        model.draw(new FacetedWings.Sink() {
            private final float[] normal = new float[3];
            private int argb;

            @Override
            public void face(float nx, float ny, float nz, int rgb) {
                normal[0] = nx; normal[1] = ny; normal[2] = nz;
                argb = 0xFF000000 | rgb;
            }

            @Override
            public void vertex(float x, float y, float z) {
                sink.vertex(x, y, z, normal[0], normal[1], normal[2], 0f, 0f, argb, false);
            }
        }, f.color, f.time, f.forward);
    }

    /**
     * The fin and glider as Wings builds them: a centre block, then per side a half turned out by
     * the swinging spread, its boxes mirrored in x.
     */
    private static void boxWings(boolean fin, Frame f, CosmeticGeometry.VertexSink sink) {
        float swing = (float) Math.sin(f.time * (fin ? 2.4D : 1.5D));
        float spread = fin ? 16.0F + 4.0F * swing : 12.0F + 2.0F * swing;
        Mesh.capture(sink, () -> Mesh.box(-2.0F, 1.0F, 0.0F, 4.0F, 3.0F, 1.5F, fin ? 0x193E49 : 0x4C3931));
        for (int side = -1; side <= 1; side += 2) {
            Turned half = new Turned(sink).translate(side * 1.75F, 2.5F, 1.25F).rotate(-side * spread, 1);
            if (fin) {
                for (int i = 0; i < 3; i++) {
                    Turned vane = half.copy().rotate(side * (88 - 26 * i), 2);
                    float h = 6 + 2 * i, z = 0.42F * i;
                    vane.box(side, -0.7F, -h, z, 1.45F, h, 0.7F, 0x215865);
                    vane.box(side, 0.75F, 1.5F - h, z + 0.1F, 1.1F, h - 2.0F, 0.5F, 0x399C98);
                    vane.box(side, -0.7F, -h - 1.0F, z + 0.08F, 0.85F, 1.0F, 0.54F, 0x85E1CA);
                }
                half.box(side, -1.0F, -1.0F, 0.85F, 2.0F, 2.0F, 1.0F, 0x244951);
                half.box(side, -0.45F, -0.45F, 1.85F, 0.9F, 0.9F, 0.2F, f.color);
            } else {
                half.rotate(25.0F, 0);
                for (int i = 0; i < 4; i++) {
                    float x = i * 3, y = i * 0.7F, chord = 6 - i;
                    half.box(side, x, y, 0.0F, 3.0F, chord, 0.45F, i % 2 == 0 ? 0xC05A36 : 0xE4944F);
                    half.box(side, x, y - 0.35F, -0.1F, 3.0F, 0.7F, 0.75F, 0x503C34);
                    half.box(side, x, y + 0.35F, 0.45F, 0.4F, chord - 0.35F, 0.24F, 0x84513D);
                }
                half.box(side, 11.0F, 2.6F, 0.45F, 0.75F, 2.15F, 0.12F, f.color);
            }
        }
    }

    /**
     * The textured bandana and chevron as Bandanas builds them: four quarters of panels around the
     * head in the dye over the texture, then the untextured knot and two ties at the outer face.
     */
    private static void panels(String id, Frame f, CosmeticGeometry.VertexSink sink) {
        boolean chevron = "chevron".equals(id);
        float bottom = chevron ? -5.55f : -4.95f;
        int dye = 0xFF000000 | f.color;
        for (int quarter = 0; quarter < 4; quarter++) {
            Turned turn = new Turned(sink).rotate(90f * quarter, 1);
            float mid = chevron && quarter == 0 ? bottom + 1.05f : bottom;
            panel(turn, -1f, 0f, bottom, mid, dye);
            panel(turn, 0f, 1f, mid, bottom, dye);
        }
        Turned knot = new Turned(sink).translate(chevron ? 3f : 0f, -5.7f, Bandanas.OUTER);
        knot.box(1, -0.8f, -0.7f, -0.12f, 1.6f, 1.35f, 1.0f, f.color);
        knot.copy().rotate(-25f, 2).box(1, -0.45f, 0.1f, 0.15f, 0.9f, chevron ? 2.1f : 3.9f, 0.48f, f.color);
        knot.copy().rotate(33f, 2).box(1, -0.45f, 0.1f, 0.15f, 0.9f, chevron ? 1.7f : 3.1f, 0.48f, f.color);
    }

    /** Bandanas.panel: the outer face, then the strips along the top and the lower edge. */
    private static void panel(Turned sink, float minU, float maxU, float outer, float inner, int dye) {
        float[][] faces = {
            {0, 0, -1, minU, Bandanas.TOP, Bandanas.OUTER, 0, minU, outer, Bandanas.OUTER, 1,
                maxU, inner, Bandanas.OUTER, 1, maxU, Bandanas.TOP, Bandanas.OUTER, 0},
            {0, -1, 0, minU, Bandanas.TOP, Bandanas.INNER, 1f / 16f, minU, Bandanas.TOP, Bandanas.OUTER, 1f / 16f,
                maxU, Bandanas.TOP, Bandanas.OUTER, 1f / 16f, maxU, Bandanas.TOP, Bandanas.INNER, 1f / 16f},
            {0, 1, 0, minU, outer, Bandanas.OUTER, 15f / 16f, minU, outer, Bandanas.INNER, 15f / 16f,
                maxU, inner, Bandanas.INNER, 15f / 16f, maxU, inner, Bandanas.OUTER, 15f / 16f},
        };
        for (float[] face : faces) {
            for (int c = 3; c < 19; c += 4) {
                // Bandanas.vertex: u in -1..1 gives s 0..1 and x u times the depth, at z -depth.
                sink.vertex(face[c] * face[c + 2], face[c + 1], -face[c + 2], face[0], face[1], face[2],
                        (face[c] + 1f) * 0.5f, face[c + 3], dye, true);
            }
        }
    }

    /**
     * ShieldDesign's plates as Shield draws them, edge-coloured walls and face-coloured caps; the
     * crest and prism as Shield builds them, their front face in the dye as Shield draws it where
     * no texture binds (the port drops a mesh whose texture it cannot find).
     */
    private static void shield(String id, Frame f, CosmeticGeometry.VertexSink sink) {
        ShieldDesign.draw(id, f.color, (outline, back, front, face, edge) -> {
            sides(sink, outline, back, front, 0xFF000000 | edge);
            cap(sink, outline, 1f, back, false, 0xFF000000 | face);
            cap(sink, outline, 1f, front, true, 0xFF000000 | face);
        });
        boolean crest = "crest".equals(id);
        if (!crest && !"prism".equals(id)) return;
        float[][] outline = crest ? Shield.CREST : Shield.PRISM;
        cap(sink, outline, 1f, -0.6f, false, rgb(0.20f, 0.18f, 0.17f));
        sides(sink, outline, -0.6f, 0.4f, rgb(0.29f, 0.32f, 0.35f));
        bevel(sink, outline, crest ? rgb(0.84f, 0.67f, 0.38f) : rgb(0.68f, 0.83f, 0.90f));
        sides(sink, Shield.UPPER_MOUNT, -1.8f, -0.6f, rgb(0.32f, 0.33f, 0.34f));
        sides(sink, Shield.LOWER_MOUNT, -1.8f, -0.6f, rgb(0.32f, 0.33f, 0.34f));
        sides(sink, Shield.GRIP_BAR, -2.7f, -1.8f, rgb(0.38f, 0.24f, 0.17f));
        cap(sink, Shield.GRIP_BAR, 1f, -2.7f, false, rgb(0.38f, 0.24f, 0.17f));
        cap(sink, Shield.GRIP_BAR, 1f, -1.8f, true, rgb(0.38f, 0.24f, 0.17f));
        cap(sink, outline, Shield.INSET, 0.85f, true, 0xFF000000 | f.color);
    }

    private static int rgb(float r, float g, float b) {
        return 0xFF000000 | Math.round(r * 255) << 16 | Math.round(g * 255) << 8 | Math.round(b * 255);
    }

    /** One wall quad per edge, the closing edge included, its normal outward. */
    private static void sides(CosmeticGeometry.VertexSink sink, float[][] outline, float back, float front, int argb) {
        for (int i = 0; i < outline.length; i++) {
            float[] a = outline[i], b = outline[(i + 1) % outline.length];
            float dx = b[0] - a[0], dy = b[1] - a[1];
            float length = (float) Math.sqrt(dx * dx + dy * dy);
            float nx = dy / length, ny = -dx / length;
            sink.vertex(a[0], a[1], back, nx, ny, 0f, 0f, 0f, argb, false);
            sink.vertex(b[0], b[1], back, nx, ny, 0f, 0f, 0f, argb, false);
            sink.vertex(b[0], b[1], front, nx, ny, 0f, 0f, 0f, argb, false);
            sink.vertex(a[0], a[1], front, nx, ny, 0f, 0f, 0f, argb, false);
        }
    }

    /**
     * Shield's triangle fan from the first point, one quad per triangle with its last corner
     * doubled; a back cap walks the points in reverse.
     */
    private static void cap(CosmeticGeometry.VertexSink sink, float[][] outline, float scale, float z, boolean front,
            int argb) {
        float nz = front ? 1f : -1f;
        for (int i = 1; i + 1 < outline.length; i++) {
            float[] o = outline[front ? 0 : outline.length - 1];
            float[] a = outline[front ? i : outline.length - 1 - i];
            float[] b = outline[front ? i + 1 : outline.length - 2 - i];
            for (float[] q : new float[][] {o, a, b, b}) {
                sink.vertex(q[0] * scale, q[1] * scale, z, 0f, 0f, nz, 0f, 0f, argb, false);
            }
        }
    }

    /** Shield's bevel from the outline at z 0.4 to its 0.9 copy at z 0.85. */
    private static void bevel(CosmeticGeometry.VertexSink sink, float[][] outline, int argb) {
        for (int i = 0; i < outline.length; i++) {
            float[] a = outline[i], b = outline[(i + 1) % outline.length];
            float nx = (b[1] - a[1]) * 0.45f, ny = (a[0] - b[0]) * 0.45f;
            float nz = (a[0] * b[1] - a[1] * b[0]) * 0.100000024f;
            float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            nx /= length; ny /= length; nz /= length;
            sink.vertex(a[0], a[1], 0.4f, nx, ny, nz, 0f, 0f, argb, false);
            sink.vertex(b[0], b[1], 0.4f, nx, ny, nz, 0f, 0f, argb, false);
            sink.vertex(b[0] * .9f, b[1] * .9f, 0.85f, nx, ny, nz, 0f, 0f, argb, false);
            sink.vertex(a[0] * .9f, a[1] * .9f, 0.85f, nx, ny, nz, 0f, 0f, argb, false);
        }
    }

    /** The hosted bandana model, once loaded, mirrored into model space as HostedBandanas draws it. */
    private static void hosted(CosmeticGeometry.VertexSink sink) {
        BandanaGeometry model;
        try {
            model = HostedBandanas.bandana.get();
        } catch (CosmeticAssets.Pending loading) {
            return;
        }
        if (model == null) return;
        model.draw((positions, texCoords, normals, triangles) -> {
            for (int t = 0; t < triangles.length; t += 3) {
                for (int c : new int[] {0, 1, 2, 2}) {
                    int i = triangles[t + c];
                    float nx = normals == null ? 0f : normals[i * 3], ny = normals == null ? 0f : -normals[i * 3 + 1];
                    float nz = normals == null ? 0f : -normals[i * 3 + 2];
                    sink.vertex(positions[i * 3], -6f - positions[i * 3 + 1], -positions[i * 3 + 2], nx, ny, nz,
                            texCoords[i * 2], texCoords[i * 2 + 1], 0xFFFFFFFF, true);
                }
            }
        });
    }

    @Override
    public CosmeticGeometry cape(long generation, UUID id, Map<String, String> selection,
            PlayerWearables.Pose pose, int frames) {
        boolean local = id == null;
        if (local && !wardrobe.isEnabled()) return null;
        String cape = CosmeticsPolicy.item(Slot.CAPE, local ? worn(Slot.CAPE) : selection.get(Slot.CAPE.key), local);
        if (cape == null || "custom".equals(cape) && frames <= 0) return null;
        if (local && localCape == null) localCape = new Frame();
        Frame frame = local ? localFrame(localCape, pose) : remoteFrame(remoteCapes.computeIfAbsent(id, key -> new Frame()), selection, pose);
        if (remoteCapes.size() > 128) remoteCapes.remove(remoteCapes.keySet().iterator().next());
        frame.frames = "custom".equals(cape) ? frames : 1;
        return mesh(local, Slot.CAPE, cape, frame, Part.BODY, 0f, 0f, 2.5f, 0f);
    }

    @Override
    public boolean preferNeutronCape() {
        return wardrobe.preferNeutron();
    }

    @Override
    public Map<String, BufferedImage> localImages() {
        for (Slot slot : Slot.values()) imported(slot);
        return images;
    }

    @Override
    public String customCapeFile() {
        return wardrobe.customFile();
    }

    @Override
    public Map<String, String> sharedEquipment() {
        return wardrobe.outfit();
    }

    @Override
    public void reset() {
        localCape = null;
        remoteCapes.clear();
    }

    /**
     * A sink that moves each vertex by the turns and shifts given to it, as GL's matrix moves the
     * boxes and panels that Wings and Bandanas draw: each call applies after the earlier ones.
     */
    private static final class Turned implements CosmeticGeometry.VertexSink {
        private final CosmeticGeometry.VertexSink sink;
        /** Rows of a 3x4 matrix: the turn in the first three columns, the shift in the last. */
        private final float[] m;

        Turned(CosmeticGeometry.VertexSink sink) {
            this(sink, new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0});
        }

        private Turned(CosmeticGeometry.VertexSink sink, float[] m) {
            this.sink = sink;
            this.m = m;
        }

        Turned copy() {
            return new Turned(sink, m.clone());
        }

        Turned translate(float x, float y, float z) {
            for (int r = 0; r < 3; r++) m[r * 4 + 3] += m[r * 4] * x + m[r * 4 + 1] * y + m[r * 4 + 2] * z;
            return this;
        }

        /** Turns by degrees about axis 0 (x), 1 (y) or 2 (z), as glRotatef does. */
        Turned rotate(float degrees, int axis) {
            double angle = Math.toRadians(degrees);
            float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
            int a = (axis + 1) % 3, b = (axis + 2) % 3;
            for (int r = 0; r < 3; r++) {
                float ca = m[r * 4 + a], cb = m[r * 4 + b];
                m[r * 4 + a] = ca * c + cb * s;
                m[r * 4 + b] = cb * c - ca * s;
            }
            return this;
        }

        /** Wings.box: for side -1 the box is mirrored about x = 0. */
        void box(int side, float x, float y, float z, float w, float h, float d, int rgb) {
            Mesh.capture(this, () -> Mesh.box(side > 0 ? x : -x - w, y, z, w, h, d, rgb));
        }

        @Override
        public void vertex(float x, float y, float z, float nx, float ny, float nz, float u, float v,
                int argb, boolean textured) {
            sink.vertex(m[0] * x + m[1] * y + m[2] * z + m[3], m[4] * x + m[5] * y + m[6] * z + m[7],
                    m[8] * x + m[9] * y + m[10] * z + m[11], m[0] * nx + m[1] * ny + m[2] * nz,
                    m[4] * nx + m[5] * ny + m[6] * nz, m[8] * nx + m[9] * ny + m[10] * nz, u, v, argb, textured);
        }
    }

    /** Faces sent to the sink, mounted on a part, replayed as they came. */
    private static final class Faces implements CosmeticGeometry, CosmeticGeometry.VertexSink {
        private final List<float[]> corners = new ArrayList<float[]>();
        private final List<Integer> colors = new ArrayList<Integer>();
        private final Part part;
        private final float x, y, z, yaw;
        private final String texture;
        private final BufferedImage image;

        Faces(Part part, float x, float y, float z, float yaw, String texture, BufferedImage image) {
            this.part = part;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.texture = texture;
            this.image = image;
        }

        @Override
        public void vertex(float x, float y, float z, float nx, float ny, float nz, float u, float v,
                int argb, boolean textured) {
            corners.add(new float[] {x, y, z, nx, ny, nz, u, v, textured ? 1f : 0f});
            colors.add(argb);
        }

        @Override public Part part() { return part; }
        @Override public float offsetX() { return x; }
        @Override public float offsetY() { return y; }
        @Override public float offsetZ() { return z; }
        @Override public float yawDegrees() { return yaw; }
        @Override public String texture() { return texture; }
        @Override public BufferedImage localImage() { return image; }
        @Override public int vertices() { return corners.size(); }

        @Override
        public void emit(VertexSink sink) {
            for (int i = 0; i < corners.size(); i++) {
                float[] c = corners.get(i);
                sink.vertex(c[0], c[1], c[2], c[3], c[4], c[5], c[6], c[7], colors.get(i), c[8] != 0f);
            }
        }
    }
}
