/*
 * Finds the top user-chosen or server-supplied pack among the client's selected packs by calling
 * bound Minecraft members through method handles, all resolved once in the constructor. The chosen
 * pack's title, description and pack.png icon are read once per pack object and cached in
 * PackAssets. The icon is shrunk to at most 512 pixels on its longest side, re-encoded as PNG and
 * stored under a generated path. The returned Entry draws the icon through a Canvas only while
 * that path is still held by the assets.
 */
package neutron.adapter.common.pack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandle;
import java.util.Collection;

import javax.imageio.ImageIO;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.Canvas;
import neutron.spi.Host;
import neutron.spi.port.SelectedPackAccess;

/** Version-bound top selectable resource-pack reader. */
public final class PackSelection implements SelectedPackAccess {

    private final Object client;

    private final PackAssets assets;

    private final Host host;

    // Handles are resolved once for this release.
    private final MethodHandle repository;
    private final MethodHandle selected;
    private final MethodHandle id;
    private final MethodHandle title;
    private final MethodHandle description;
    private final MethodHandle source;
    private final MethodHandle required;
    private final MethodHandle localSource;
    private final MethodHandle serverSource;
    private final MethodHandle open;
    private final MethodHandle root;
    private final MethodHandle stream;
    private final MethodHandle text;

    /**
     * @param bindings release-bound Minecraft member bindings
     * @param client live Minecraft.getInstance() reference
     * @param assets shared pack metadata and icon cache
     * @param host diagnostic output
     */
    public PackSelection(
            MemberBindings bindings,
            Object client,
            PackAssets assets,
            Host host) {
        this.client = client;
        this.assets = assets;
        this.host = host;
        var release = host.releaseId();
        var packs = "net/minecraft/server/packs/repository/";
        var resources = "net/minecraft/server/packs/";
        var components = "net/minecraft/network/chat/Component#getString()Ljava/lang/String;";
        // Release 26.3 reads root resources through openMetadata and PackMetadataResources; every
        // other release uses open and PackResources.
        var metadata = "26.3".equals(release);
        repository = bindings.bind(
                "net/minecraft/client/Minecraft#getResourcePackRepository()L" + packs + "PackRepository;",
                MemberBindings.Kind.VIRTUAL);
        selected = bindings.bind(
                packs + "PackRepository#getSelectedPacks()Ljava/util/Collection;",
                MemberBindings.Kind.VIRTUAL);
        id = bindings.bind(
                packs + "Pack#getId()Ljava/lang/String;",
                MemberBindings.Kind.VIRTUAL);
        title = bindings.bind(
                packs + "Pack#getTitle()Lnet/minecraft/network/chat/Component;",
                MemberBindings.Kind.VIRTUAL);
        description = bindings.bind(
                packs + "Pack#getDescription()Lnet/minecraft/network/chat/Component;",
                MemberBindings.Kind.VIRTUAL);
        source = bindings.bind(
                packs + "Pack#getPackSource()L" + packs + "PackSource;",
                MemberBindings.Kind.VIRTUAL);
        required = bindings.bind(
                packs + "Pack#isRequired()Z",
                MemberBindings.Kind.VIRTUAL);
        localSource = bindings.bind(
                packs + "PackSource#DEFAULT", MemberBindings.Kind.GET_STATIC);
        serverSource = bindings.bind(
                packs + "PackSource#SERVER", MemberBindings.Kind.GET_STATIC);
        open = bindings.bind(
                metadata
                        ? packs + "Pack#openMetadata()L" + resources + "PackMetadataResources;"
                        : packs + "Pack#open()L" + resources + "PackResources;",
                MemberBindings.Kind.VIRTUAL);
        // asFixedArity stops the varargs getRootResource handle from collecting trailing
        // arguments, so the String[] passed in read() is received as the whole array instead of
        // being wrapped again.
        root = bindings.bind(
                (metadata ? resources + "PackMetadataResources" : resources + "PackResources")
                        + "#getRootResource([Ljava/lang/String;)"
                        + "Lnet/minecraft/server/packs/resources/IoSupplier;",
                MemberBindings.Kind.VIRTUAL).asFixedArity();
        stream = bindings.bind(
                "net/minecraft/server/packs/resources/IoSupplier#get()Ljava/lang/Object;",
                MemberBindings.Kind.VIRTUAL);
        text = bindings.bind(components, MemberBindings.Kind.VIRTUAL);
    }

    @Override
    public SelectedPackAccess.Pack topPack(boolean ignoreServerPack) {
        // The selected collection is iterated in its own order, and each later match overwrites
        // top, so the last qualifying pack wins.
        var packs = (Collection<?>) MemberBindings.call(selected, MemberBindings.call(repository, client));
        var remote = MemberBindings.call(serverSource);
        var local = MemberBindings.call(localSource);
        Object top = null;
        for (var pack : packs) {
            var origin = MemberBindings.call(source, pack);
            // A user pack comes from the default source, is not required, and has an id starting
            // with "file/"; the sources are compared by reference with the static constants.
            var userPack = origin == local
                    && !(boolean) MemberBindings.call(required, pack)
                    && ((String) MemberBindings.call(id, pack)).startsWith("file/");
            // && binds tighter than ||, so a server-sourced pack qualifies only when
            // ignoreServerPack is false.
            if (userPack || !ignoreServerPack && origin == remote) {
                top = pack;
            }
        }
        // Returns null when no pack qualifies; otherwise read() runs only if this pack object has
        // no cached entry yet.
        return top == null ? null : assets.metadata(top, this::read);
    }

    private SelectedPackAccess.Pack read(Object pack) {
        var title = (String) MemberBindings.call(text, MemberBindings.call(this.title, pack));
        var description = (String) MemberBindings.call(
                text, MemberBindings.call(this.description, pack));
        String icon = null;
        // The opened resources are closed by try-with-resources through the AutoCloseable cast,
        // even if reading the icon fails.
        try (var resources = (AutoCloseable) MemberBindings.call(open, pack)) {
            var supplier = MemberBindings.call(root, resources, new String[]{"pack.png"});
            // A null supplier means the pack has no pack.png, and the entry is then built without
            // an icon.
            if (supplier != null) {
                try (var image = (InputStream) MemberBindings.call(stream, supplier)) {
                    icon = assets.add(readIcon(image));
                }
            }
        } catch (Exception error) {
            host.log("Unable to read icon for pack " + title, error);
        }
        return new Entry(title, description, icon, assets);
    }

    // Decodes the PNG icon subsampled to at most 512 pixels on its longest side
    // and re-encodes it as PNG.
    private static byte[] readIcon(InputStream stream) throws IOException {
        try (var input = ImageIO.createImageInputStream(stream)) {
            var readers = ImageIO.getImageReadersByFormatName("png");
            var reader = readers.next();
            try {
                reader.setInput(input);
                var extent = Math.max(reader.getWidth(0), reader.getHeight(0));
                // Ceiling of extent / 512: an extent of 512 gives 1, 513 gives 2, 1024 gives 2
                // (read as 512), and 1025 gives 3 (read as 342).
                var scale = 1 + (extent - 1) / 512;
                var parameters = reader.getDefaultReadParam();
                parameters.setSourceSubsampling(scale, scale, 0, 0);
                var image = reader.read(0, parameters);
                var bytes = new ByteArrayOutputStream();
                ImageIO.write(image, "png", bytes);
                return bytes.toByteArray();
            } finally {
                // The reader is disposed even when a read throws, and the image input stream is
                // then closed by the outer try.
                reader.dispose();
            }
        }
    }

    /**
     * The icon path is the one returned by PackAssets.add, or null when no icon was read.
     */
    private record Entry(
            String name, String description, String path, PackAssets assets)
            implements SelectedPackAccess.Pack {

        @Override
        public boolean hasIcon() {
            // Checking the assets as well as the path makes the icon disappear once
            // PackAssets.clear() has run, even for an entry still held elsewhere.
            return path != null && assets.contains(path);
        }

        @Override
        public void drawIcon(Canvas canvas, float x, float y, float size) {
            if (hasIcon()) {
                canvas.image(path, x, y, size, size, -1);
            }
        }
    }
}
