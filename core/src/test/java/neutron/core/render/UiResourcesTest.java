package neutron.core.render;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;
import org.junit.jupiter.api.Test;

import neutron.core.ui.render.ModuleIcons;

class UiResourcesTest {

    @Test
    void everyCanvasFaceLoadsItsBundledFontAndMeasuresText() {
        UiResources resources = new UiResources(UiResources.class.getClassLoader(), new TextureStore() {
            @Override
            public Object upload(BufferedImage image) {
                return image;
            }

            @Override
            public void retire(Object handle) {
            }
        });
        for (String face : List.of("regular", "medium", "bold", "tile-name", "key", "hud-mono", "mono")) {
            assertTrue(resources.textWidth(resources.font(face, 14), "Neutron 0123") > 0, face);
        }
        assertTrue(resources.textWidth(resources.font("icons", 21), ModuleIcons.glyph("Chat", null)) > 0);
    }
}
