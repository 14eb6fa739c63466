/*
 * Draws extra skin-layer geometry on player model parts. It reads the alpha channel of the skin
 * texture and passes per-part meshes from the current Source to the game's vertex consumer.
 * Patched game code reaches it through four bound handles (hand, scope, draw, handScope) that
 * setSource registers with a bridge class. hand records which arm is being drawn. scope or
 * handScope then builds a Scope holding the part map and alpha mask, and draw emits vertices for
 * each cube found in that map. Alpha masks stay cached per texture in masks until invalidate or
 * setSource clears them.
 */
package neutron.adapter.common.skins;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;

import neutron.spi.Host;
import neutron.spi.NameResolver;
import neutron.spi.port.SkinLayers;

final class NativeSkinLayers implements SkinLayers {
    /**
     * True when the host release id is exactly 1.20.1; it selects a separate set of handles, and
     * several handles stay null in that mode.
     */
    private final boolean mc1201;
    private final Object minecraft;
    private final SkinLayerHooks hooks;
    private final MethodHandle bind, hand, scope, draw, handScope;
    private final Class<?> playerModel, dynamic, armSubmissionType;
    /**
     * Handles resolved from SkinSymbols roles; root, state, body and material are null when the
     * inventory lacks their role, and skin, id, stateId, file, positionMatrix, normalMatrix and
     * end are set or null depending on mc1201.
     */
    private final MethodHandle slim, file, positionMatrix, normalMatrix, end, model, root, state, skin, body,
        path, local, id, stateId, distance, material, renderType, translucent, textureManager, texture, pixels,
        colors, width, height, resources, open, leftArm, rightArm, vertex, color, uv, overlay, light, normal;
    private final EnumMap<Part, MethodHandle> fields = new EnumMap<>(Part.class);
    /**
     * Arms recorded by hand, keyed by the arm object; weak keys let entries drop once the arm is
     * unreachable, and scope reads them back on the arm path.
     */
    private final Map<Object, Hand> hands = new WeakHashMap<>();
    /**
     * Alpha masks keyed by the texture or its pixel image; an empty array marks a texture that
     * gave no usable mask, so later lookups skip rereading it.
     */
    private final Map<Object, byte[]> masks = new WeakHashMap<>();
    /**
     * Current mesh provider; null while layering is unbound.
     */
    private Source source;

    private record Hand(Object texture, Object sleeve, Part layer, boolean slim) {}
    record Scope(Map<Object, Part> parts, byte[] alpha, boolean slim, boolean hand, boolean local, double distance) {}

    NativeSkinLayers(Host host, Object minecraft, NameResolver names, InputStream inventory)
            throws ReflectiveOperationException, IOException {
        this.minecraft = minecraft;
        mc1201 = host.releaseId().equals("1.20.1");
        var symbols = new SkinSymbols(host, names, inventory);
        hooks = new SkinLayerHooks(host, symbols);
        playerModel = symbols.type("playerModel");
        armSubmissionType = symbols.type(symbols.has("simple") ? "simple" : "part");
        model = symbols.method("model");
        root = symbols.has("root") ? symbols.method("root") : null;
        state = symbols.has("state") ? symbols.method("state") : null;
        skin = mc1201 ? null : symbols.get("skin");
        body = symbols.has("body") ? symbols.method("body") : null;
        path = symbols.method("path");
        local = symbols.get("local");
        id = mc1201 ? null : symbols.method("id");
        stateId = mc1201 ? null : symbols.get("stateId");
        distance = mc1201 ? symbols.method("range") : symbols.get("range");
        material = symbols.has("material") ? symbols.method("material") : null;
        renderType = symbols.method("renderType");
        translucent = symbols.factory("translucent");
        textureManager = symbols.method("textureManager");
        texture = symbols.method("texture");
        dynamic = symbols.type("dynamic");
        pixels = symbols.method("pixels");
        colors = symbols.method("colors");
        width = symbols.method("width");
        height = symbols.method("height");
        resources = symbols.method("resources");
        open = symbols.method("open");
        file = mc1201 ? symbols.get("file") : null;
        leftArm = symbols.get("leftArm");
        rightArm = symbols.get("rightArm");
        slim = symbols.get("slim");
        fields.put(Part.HAT, symbols.get("hat"));
        fields.put(Part.JACKET, symbols.get("jacket"));
        fields.put(Part.LEFT_PANTS, symbols.get("leftPants"));
        fields.put(Part.RIGHT_PANTS, symbols.get("rightPants"));
        fields.put(Part.LEFT_SLEEVE, symbols.get("leftSleeve"));
        fields.put(Part.RIGHT_SLEEVE, symbols.get("rightSleeve"));
        vertex = symbols.method("vertex");
        normal = symbols.method("normal");
        color = symbols.method("color");
        uv = symbols.method("uv");
        overlay = symbols.method("overlay");
        light = symbols.method("light");
        positionMatrix = mc1201 ? symbols.method("position") : null;
        normalMatrix = mc1201 ? symbols.method("normals") : null;
        end = mc1201 ? symbols.method("end") : null;
        // The bridge class is loaded through the client class loader, the loader the patched game
        // classes resolve it from; its bind method takes the handle array and an enabled flag.
        var bridge = Class.forName(SkinLayerHooks.BRIDGE.replace('/', '.'), false, host.clientClass().getClassLoader());
        bind = MethodHandles.lookup().unreflect(bridge.getMethod("bind",
            MethodHandle[].class, boolean.class));
        var lookup = MethodHandles.lookup();
        // Each callback is bound to this instance so the bridge calls it with only the hook
        // arguments; getDeclaredMethod needs the exact parameter lists, so changing a signature
        // below makes construction fail.
        hand = lookup.unreflect(getClass().getDeclaredMethod("hand", Object.class, Object.class, Object.class))
            .bindTo(this);
        scope = lookup.unreflect(getClass().getDeclaredMethod("scope", Object.class, Object.class, Object.class))
            .bindTo(this);
        draw = lookup.unreflect(getClass().getDeclaredMethod("draw", Scope.class, Object.class, Object.class,
            Object.class, int.class, int.class, int.class)).bindTo(this);
        handScope = lookup.unreflect(getClass().getDeclaredMethod("handScope", Object.class, Object.class,
            Object.class)).bindTo(this);
    }

    public void install() throws Exception { hooks.install(); }
    /**
     * setSource(null) passes false to the bridge and clears both caches before the hooks are
     * removed.
     */
    public void restore() throws Exception { setSource(null); hooks.restore(); }
    @Override public void setSource(Source value) {
        source = value;
        // The handles go in the order hand, scope, draw, handScope, and value != null tells the
        // bridge whether layering is active; any failure becomes IllegalStateException.
        try { bind.invokeExact(new MethodHandle[]{hand, scope, draw, handScope}, value != null); }
        catch (Throwable thrown) { throw new IllegalStateException(thrown); }
        // Recorded arms and cached masks belong to the previous source, so both are dropped.
        hands.clear();
        invalidate();
    }
    @Override public void invalidate() { masks.clear(); }

    /**
     * Builds a Scope for a first-person arm by matching vertexBuffer by identity against the
     * sleeve fields in mc1201 mode or the arm fields otherwise; anything else yields null. The
     * single-entry map ties the matched sleeve to its role, with hand and local true and distance
     * 0.
     */
    private Scope handScope(Object self, Object poseStack, Object vertexBuffer) throws Throwable {
        var renderer = model.invoke(self);
        if (!playerModel.isInstance(renderer)) return null;
        Part role;
        if (mc1201) {
            if (vertexBuffer == fields.get(Part.LEFT_SLEEVE).invoke(renderer)) role = Part.LEFT_SLEEVE;
            else if (vertexBuffer == fields.get(Part.RIGHT_SLEEVE).invoke(renderer)) role = Part.RIGHT_SLEEVE;
            else return null;
        } else if (vertexBuffer == leftArm.invoke(renderer)) role = Part.LEFT_SLEEVE;
        else if (vertexBuffer == rightArm.invoke(renderer)) role = Part.RIGHT_SLEEVE;
        else return null;
        // In mc1201 mode the skin key comes from path on the second argument; otherwise that
        // argument is itself the skin key.
        byte[] alpha = alpha(mc1201 ? path.invoke(poseStack) : poseStack);
        return alpha == null ? null : new Scope(Map.of(fields.get(role).invoke(renderer), role), alpha,
            (boolean) slim.invoke(renderer), true, true, 0.0);
    }

    /**
     * Stores the texture, sleeve, role and slim flag for the arm being drawn so a later scope call
     * for that arm can build a Scope; without this earlier call scope returns null.
     */
    private void hand(Object self, Object texture, Object vertexBuffer) throws Throwable {
        var renderer = model.invoke(self);
        if (!playerModel.isInstance(renderer)) return;
        Part role;
        if (vertexBuffer == leftArm.invoke(renderer)) role = Part.LEFT_SLEEVE;
        else if (vertexBuffer == rightArm.invoke(renderer)) role = Part.RIGHT_SLEEVE;
        else return;
        hands.put(vertexBuffer, new Hand(texture, fields.get(role).invoke(renderer), role, (boolean) slim.invoke(renderer)));
    }

    private Scope scope(Object self, Object state, Object renderType) throws Throwable {
        // first is true for the arm submission type, which relies on data stored by hand; any
        // other accepted object must be a player model.
        boolean first = armSubmissionType.isInstance(self);
        if (!first && !playerModel.isInstance(self)) return null;
        // When the hook passes no render type, material derives one from state if that role
        // exists.
        if (renderType == null && material != null) renderType = material.invoke(state);
        Map<Object, Part> parts = new IdentityHashMap<>();
        Object skinKey;
        boolean local;
        double distance;
        boolean slim;
        if (first) {
            // With no state the arm object itself is the key; otherwise root maps self back to the
            // arm stored by hand.
            var value = hands.get(state == null ? self : root.invoke(self));
            if (value == null) return null;
            skinKey = value.texture();
            parts.put(value.sleeve(), value.layer());
            local = true;
            distance = 0.0;
            slim = value.slim();
        } else {
            // dispatch is the state, unwrapped by the state handle when that role exists; player
            // is the local player read from minecraft.
            var dispatch = this.state == null ? state : this.state.invoke(state);
            var player = this.local.invoke(minecraft);
            if (mc1201) {
                if (player == null || !path.type().parameterType(0).isInstance(dispatch)) return null;
                skinKey = path.invoke(dispatch);
                // In mc1201 mode local means the very same object as the local player and distance
                // is measured between the two; otherwise local compares integer ids and distance
                // is read from the state.
                local = player == dispatch;
                distance = (double) this.distance.invoke(dispatch, player);
            } else {
                if (!skin.type().parameterType(0).isInstance(dispatch)) return null;
                var skinId = skin.invoke(dispatch);
                if (skinId == null) return null;
                skinId = body == null ? skinId : body.invoke(skinId);
                skinKey = path.invoke(skinId);
                local = player != null && (int) id.invoke(player) == (int) stateId.invoke(dispatch);
                distance = (double) this.distance.invoke(dispatch);
            }
            // The source decides from locality and distance whether this player gets layers; false
            // is passed because this branch never handles the arm path.
            if (!source.accepts(false, local, distance)) return null;
            slim = (boolean) this.slim.invoke(self);
            // Each of the six layer fields is mapped by identity to its Part, so draw can
            // recognise the cube objects it is handed.
            for (var entry : fields.entrySet()) parts.put(entry.getValue().invoke(self), entry.getKey());
        }
        // Layers are added only when the render type in use is the default for this skin,
        // translucent(skinKey) on the arm path or renderType(self, skinKey) otherwise; a different
        // identity yields null.
        Object originalType = first ? translucent.invoke(skinKey) : this.renderType.invoke(self, skinKey);
        if (renderType != originalType) return null;
        byte[] alpha = alpha(skinKey);
        return alpha == null ? null : new Scope(parts, alpha, slim, first, local, distance);
    }

    /**
     * Returns one alpha byte per texel of a 64x32 or 64x64 skin, or null. Dynamic textures are
     * read from their pixel image and keyed by it. Other textures are read from their file when
     * the file handle applies, else from the resource opened for skinKey.
     */
    private byte[] alpha(Object skinKey) throws Throwable {
        var manager = textureManager.invoke(minecraft);
        var texture = this.texture.invoke(manager, skinKey);
        if (texture == null) return null;
        var image = dynamic.isInstance(texture) ? pixels.invoke(texture) : null;
        var key = image == null ? texture : image;
        byte[] cached = masks.get(key);
        // A cached empty array means no usable mask and maps to null.
        if (cached != null) return cached.length == 0 ? null : cached;
        int[] pixels = null;
        var normalizedDownload = false;
        if (image != null) {
            if (supported((int) width.invoke(image), (int) height.invoke(image))) pixels = (int[]) colors.invoke(image);
        } else {
            var source = file != null && file.type().parameterType(0).isInstance(texture)
                ? (File) file.invoke(texture) : null;
            try (InputStream input = source == null ? (InputStream) open.invoke(
                    resources.invoke(minecraft), skinKey) : Files.newInputStream(source.toPath())) {
                BufferedImage raster = ImageIO.read(input);
                if (raster != null && supported(raster.getWidth(), raster.getHeight())) {
                    // Reads rows of 64 ARGB ints, so a 64x64 image gives 4096 entries and a 64x32
                    // one gives 2048.
                    pixels = raster.getRGB(0, 0, 64, raster.getHeight(), null, 0, 64);
                    normalizedDownload = source != null && raster.getHeight() == 32;
                }
            } catch (IOException ignored) {}
        }
        byte[] mask = new byte[pixels == null ? 0 : pixels.length];
        // The top byte of each ARGB int is its alpha; 0x80FF0000 gives 0x80, stored as -128 and
        // read back with & 0xff.
        for (int index = 0; index < mask.length; index++) mask[index] = (byte) (pixels[index] >>> 24);
        if (normalizedDownload) {
            // Legacy 64x32 downloads are padded to 64x64; a fully opaque hat overlay area is treated as empty.
            mask = Arrays.copyOf(mask, 4096);
            boolean transparentLegacy = true;
            for (int y = 0; y < 32 && transparentLegacy; y++)
                for (int x = 32; x < 64; x++)
                    if ((mask[y * 64 + x] & 0xff) < 128) { transparentLegacy = false; break; }
            if (transparentLegacy)
                for (int y = 0; y < 32; y++) Arrays.fill(mask, y * 64 + 32, (y + 1) * 64, (byte) 0);
        }
        // An empty mask from a file-backed texture is not cached, so the next call reads the file
        // again; every other result, empty or not, is cached.
        if (mask.length != 0 || file == null || !file.type().parameterType(0).isInstance(texture)) masks.put(key, mask);
        return mask.length == 0 ? null : mask;
    }

    /**
     * Accepts only 64 wide by 32 or 64 high; 128x128 is rejected.
     */
    private static boolean supported(int width, int height) {
        return width == 64 && (height == 32 || height == 64);
    }

    /**
     * Emits the Source mesh for one cube and returns true; returns false when the cube has no role
     * in the scope, no source is set or the mesh is null.
     */
    boolean draw(Scope scope, Object cube, Object pose, Object consumer, int light, int overlay, int color)
            throws Throwable {
        var role = scope.parts().get(cube);
        if (role == null || source == null) return false;
        var geometry = source.mesh(role, scope.alpha(), scope.slim(), scope.hand(), scope.local(), scope.distance());
        if (geometry == null) return false;
        // In mc1201 mode the pose supplies separate position and normal matrices; otherwise the
        // pose object itself goes to both vertex and normal.
        var transform = mc1201 ? positionMatrix.invoke(pose) : pose;
        var normals = mc1201 ? normalMatrix.invoke(pose) : pose;
        geometry.emit((px, py, pz, nx, ny, nz, u, v, tint, transparent) -> {
            try {
                // Mesh coordinates are in sixteenths, so px = 8 becomes 0.5F.
                var vertex = this.vertex.invoke(consumer, transform, (float) (px / 16F),
                    (float) (py / 16F), (float) (pz / 16F));
                vertex = this.color.invoke(vertex, color);
                vertex = uv.invoke(vertex, (float) u, (float) v);
                vertex = this.overlay.invoke(vertex, overlay);
                vertex = this.light.invoke(vertex, light);
                vertex = normal.invoke(vertex, normals, (float) nx, (float) ny, (float) nz);
                // In mc1201 mode each vertex is finished explicitly with end.
                if (mc1201) end.invoke(vertex);
            } catch (RuntimeException | Error fault) { throw fault; }
            catch (Throwable fault) { throw new IllegalStateException("Skin vertex submission failed", fault); }
        });
        return true;
    }
}
