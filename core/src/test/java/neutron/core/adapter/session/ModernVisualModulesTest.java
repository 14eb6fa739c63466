package neutron.core.adapter.session;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import neutron.core.module.Module;
import neutron.core.module.ModuleManager;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.InGameUi;
import neutron.spi.port.AtlasAnimationAccess;
import neutron.spi.port.BlockSelectionAccess;
import neutron.spi.port.CtmAtlasAccess;
import neutron.spi.port.DynamicLightAccess;
import neutron.spi.port.EntityBoxesAccess;
import neutron.spi.port.MinimapTerrainSurface;
import neutron.spi.port.TerrainQuadAccess;
import neutron.spi.port.WorldColorAccess;
import neutron.spi.port.WorldFrameHistory;
import neutron.spi.port.WorldPostEffects;
import neutron.spi.port.WorldPostFrames;
import neutron.spi.port.WorldPostInputs;
import org.junit.jupiter.api.Test;

/** The visual and render-pass modules as the modern session registers them, over ports that record what they get. */
class ModernVisualModulesTest {
    /** Each port method's arguments, last call first, by method name. */
    private final Map<String, Object[]> received = new HashMap<>();
    private final PortSession game = new PortSession();

    private <T> T port(Class<T> type) {
        T port = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            received.put(method.getName() + (args != null && args.length == 2 && args[0] instanceof String ? ":" + args[0] : ""), args);
            if (method.getName().equals("atlasGeneration")) return "atlas";
            if (method.getName().equals("open") && args[0].equals("optifine/natural.properties"))
                return new java.io.ByteArrayInputStream("dirt=4F".getBytes());
            if (method.getName().equals("screen")) return "inventory";
            if (method.getName().equals("loadedChunk")) return args[0].equals(0) && args[1].equals(0) ? "chunk" : null;
            if (method.getName().equals("sampleTerrain")) java.util.Arrays.fill((int[]) args[3], 0xFF336699);
            if (method.getName().equals("collect")) ((DynamicLightAccess.Sources) args[0]).accept(100, 64, 100, 15);
            if (method.getReturnType() == Optional.class) return Optional.empty();
            return method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null;
        }));
        game.ports.put(type, port);
        return port;
    }

    private ModuleManager session() {
        ModuleManager[] built = new ModuleManager[1];
        game.answers.put("playerState", new neutron.spi.state.PlayerState(8, 64, 8, 0, 0, false, "Plains", "overworld"));
        new ModernSession(game.adapter, access -> {
            built[0] = new ModuleManager(access);
            ModernModules.register(built[0], access);
            return game.part(InGameUi.class);
        });
        return built[0];
    }

    private Module on(ModuleManager modules, String name) {
        Module module = modules.get(name);
        module.setEnabled(true);
        module.onTick();
        return module;
    }

    @Test
    void renderPassModulesFeedThePostEffectFrameSelectionAndBoxPorts() {
        for (Class<?> type : List.of(WorldPostEffects.class, WorldPostFrames.class, WorldPostInputs.class,
                WorldFrameHistory.class, BlockSelectionAccess.class, MinimapTerrainSurface.class)) port(type);
        ModuleManager modules = session();

        // Contrast 2 about 0.5 after half a hue turn, which maps each channel to the mean of the other two.
        ((NumberSetting) modules.get("Color Saturation").getSetting("Contrast")).set(2.0);
        ((NumberSetting) modules.get("Color Saturation").getSetting("Hue")).set(0.5);
        on(modules, "Color Saturation");
        assertEquals(1.2f, (float) received.get("colorWorld")[0], 1e-6);
        float a = -2 / 3f, b = 4 / 3f;
        assertArrayEquals(new float[] {a, b, b, -0.5f, b, a, b, -0.5f, b, b, a, -0.5f, 0, 0, 0, 1},
                (float[]) received.get("colorWorld")[1], 1e-6f);

        on(modules, "Motion Blur");
        WorldFrameHistory.Blend blend = (WorldFrameHistory.Blend) received.get("onWorldFrame")[0];
        Object world = new Object();
        assertEquals(0f, blend.weight(world, 1_000_000_000L));
        assertEquals(0.5f, blend.weight(world, 1_000_000_000L + 16_666_667L), 1e-3);
        modules.get("Motion Blur").setEnabled(false);
        assertNull(received.get("onWorldFrame")[0]);

        on(modules, "Menu Blur");
        ((Runnable) received.get("add")[0]).run();
        assertEquals(8f, received.get("blurWorld")[0]);
        assertEquals(List.of(1f, 0x40000000), List.of(received.get("menuBlend")));

        on(modules, "Block Overlay");
        BlockSelectionAccess.Style[] style = new BlockSelectionAccess.Style[1];
        ((BlockSelectionAccess.Renderer) received.get("setRenderer")[0]).draw(submitted -> {
            style[0] = submitted;
            return true;
        });
        assertEquals(0xFF000000, style[0].outlineArgb);
        assertEquals(0x33000000, style[0].fillArgb);
        assertEquals(2f, style[0].width);

        on(modules, "Minimap");
        assertEquals(List.of("chunk", 0, 0), List.of(received.get("sampleTerrain")).subList(0, 3));

        assertNull(modules.get("Hitboxes"), "not served here");
    }

    @Test
    void visualFeaturesFeedTheirAtlasLightColourAndTerrainPorts() {
        for (Class<?> type : List.of(AtlasAnimationAccess.class, DynamicLightAccess.class, WorldColorAccess.class,
                TerrainQuadAccess.class, CtmAtlasAccess.class)) port(type);
        ModuleManager modules = session();

        Module animations = modules.get("Texture Animations");
        ((BoolSetting) animations.getSetting("Lava")).set(false);
        on(modules, "Texture Animations");
        assertEquals(Set.of("minecraft:block/lava_still", "minecraft:block/lava_flow"), received.get("pauseSprites")[0]);

        on(modules, "Dynamic Lights");
        DynamicLightAccess.Light light = (DynamicLightAccess.Light) received.get("bind")[0];
        assertEquals(13, light.sample(100, 64, 102, 3));
        assertEquals(14, light.sample(100, 64, 102, 14));
        assertEquals(List.of(85, 49, 85, 115, 79, 115), List.of(received.get("dirty")));

        on(modules, "Custom Colors");
        assertEquals(List.of(0x78A7FF, 0xC0D8FF), List.of(received.get("colors")));
        modules.get("Custom Colors").setEnabled(false);
        assertEquals(List.of(-1, -1), List.of(received.get("colors")));

        on(modules, "Better Grass and Snow");
        TerrainQuadAccess.Rule grass = (TerrainQuadAccess.Rule) received.get("bind:Better Grass and Snow")[1];
        assertEquals("minecraft:block/grass_block_top", grass.select(face("minecraft:block/grass_block_side", 0,
                (dx, dy) -> dy <= 0 ? "minecraft:grass_block" : "minecraft:air")).texture);
        assertNull(grass.select(face("minecraft:block/grass_block_side", 0,
                (dx, dy) -> dy == 0 ? "minecraft:grass_block" : "minecraft:air")));

        on(modules, "Natural Textures");
        TerrainQuadAccess.Rule natural = (TerrainQuadAccess.Rule) received.get("bind:Natural Textures")[1];
        Set<Integer> turns = new java.util.HashSet<>();
        for (int x = 0; x < 16; x++) {
            TerrainQuadAccess.Replacement turned = natural.select(face("minecraft:block/dirt", x, (dx, dy) -> "minecraft:dirt"));
            if (turned != null) turns.add(turned.orientation);
            assertNull(natural.select(face("minecraft:block/stone", x, (dx, dy) -> "minecraft:stone")));
        }
        assertTrue(turns.size() > 1 && turns.stream().allMatch(turn -> turn >= 1 && turn <= 7), turns.toString());

        on(modules, "Connected Textures");
        Map<String, String> tiles = ((CtmAtlasAccess.Loader) received.get("bind")[0]).load(new CtmAtlasAccess.Resources() {
            @Override public List<String> list(String folder) {
                return folder.equals("optifine/ctm") ? List.of("minecraft:optifine/ctm/glass/glass.properties") : List.of();
            }
            @Override public int priority(String path) { return 0; }
            @Override public java.io.InputStream open(String path) {
                return new java.io.ByteArrayInputStream("method=horizontal\ntiles=0-3\nmatchBlocks=glass".getBytes());
            }
        });
        assertEquals("minecraft:optifine/ctm/glass/1.png", tiles.get("neutron_ctm:minecraft/optifine/ctm/glass/1"));
        TerrainQuadAccess.Rule connected = (TerrainQuadAccess.Rule) received.get("bind:Connected Textures")[1];
        assertEquals("neutron_ctm:minecraft/optifine/ctm/glass/1", connected.select(face("minecraft:block/glass", 0,
                (dx, dy) -> dy == 0 ? "minecraft:glass" : "minecraft:air")).texture);
        assertEquals("neutron_ctm:minecraft/optifine/ctm/glass/2", connected.select(face("minecraft:block/glass", 0,
                (dx, dy) -> dy == 0 && dx >= 0 ? "minecraft:glass" : "minecraft:air")).texture);
        assertNull(connected.select(face("minecraft:block/stone", 0, (dx, dy) -> "minecraft:stone")));
    }

    /** A north face at (x, 64, 0); blocks answers by the offset across (dx or dz) and up. */
    private static TerrainQuadAccess.Face face(String texture, int x, java.util.function.BiFunction<Integer, Integer, String> blocks) {
        return new TerrainQuadAccess.Face() {
            @Override public String texture() { return texture; }
            @Override public int side() { return 2; }
            @Override public int x() { return x; }
            @Override public int y() { return 64; }
            @Override public int z() { return 0; }
            @Override public String block(int dx, int dy, int dz) { return blocks.apply(dx + dz, dy); }
        };
    }
}
