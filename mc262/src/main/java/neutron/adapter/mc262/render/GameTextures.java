/*
 * Uploads BufferedImages as dynamic game textures, each registered under a fresh identifier.
 * Release is handed to FencedTextureRetirements, which is given the release, fenced-task and
 * schedule calls; afterSubmission and close forward to it.
 */
package neutron.adapter.mc262.render;

import java.awt.image.BufferedImage;
import java.util.UUID;
import java.util.function.Supplier;

import neutron.adapter.common.draw.FencedTextureRetirements;
import neutron.core.render.TextureStore;

final class GameTextures implements TextureStore {
    private final GuiBindings api;
    private final Object manager;
    private final Object sampler;
    /**
     * A random UUID per instance keeps the paths of two stores apart; sequence appends a counter,
     * giving paths such as gui/<uuid>/0, then /1.
     */
    private final String prefix = "gui/" + UUID.randomUUID() + "/";
    private long sequence;
    private final FencedTextureRetirements retirements;

    GameTextures(GuiBindings api, Object client) {
        this.api = api;
        manager = api.call(GuiMember.MANAGER, client);
        retirements = new FencedTextureRetirements(
                id -> api.call(GuiMember.RELEASE, manager, id),
                task -> api.call(GuiMember.FENCE, task),
                task -> api.call(GuiMember.SCHEDULE, client, task)
        );
        // One linear clamp-to-edge sampler is built here and shared by every upload.
        sampler = api.call(GuiMember.CLAMP, api.call(GuiMember.SAMPLERS), api.call(GuiMember.LINEAR));
    }

    @Override
    public Object upload(BufferedImage pixels) {
        String path = prefix + sequence++;
        Object id = api.call(GuiMember.ID, "neutron", path);
        int width = pixels.getWidth();
        int height = pixels.getHeight();
        Object image = api.call(GuiMember.IMAGE, width, height, false);
        Object texture = null;
        try {
            // Copies one row at a time into a reused buffer, then sets each pixel through the
            // pre-typed handle that invokeExact needs.
            int[] row = new int[width];
            for (int y = 0; y < height; y++) {
                pixels.getRGB(0, y, width, 1, row, 0, width);
                for (int x = 0; x < width; x++) {
                    api.pixel.invokeExact(image, x, y, row[x]);
                }
            }
            texture = api.call(GuiMember.TEXTURE, (Supplier<String>) () -> path, image);
            api.call(GuiMember.SAMPLER, texture, sampler);
            api.call(GuiMember.REGISTER, manager, id, texture);
            return id;
        } catch (Throwable failure) {
            // Closes the image when no texture was created yet, otherwise only the texture; a
            // cleanup failure is added as suppressed to the original failure.
            try {
                if (texture == null) {
                    api.call(GuiMember.CLOSE_IMAGE, image);
                } else {
                    api.call(GuiMember.CLOSE_TEXTURE, texture);
                }
            } catch (Throwable cleanup) {
                failure.addSuppressed(cleanup);
            }
            // Errors and runtime exceptions are rethrown unchanged; checked failures, such as
            // those from invokeExact, are wrapped with the path.
            if (failure instanceof Error error) {
                throw error;
            }
            if (failure instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw new IllegalStateException("Failed to upload " + path, failure);
        }
    }

    @Override
    public void retire(Object id) {
        retirements.retire(id);
    }

    void afterSubmission() {
        retirements.afterSubmission();
    }

    void close() {
        retirements.close();
    }
}
