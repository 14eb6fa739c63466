/*
 * Minimap: the shaded terrain around the player in a square HUD box, north up, the player at the
 * centre. Each tick MinimapTerrain samples the chunks in the window through the Source (on the
 * modern releases the adapter's MinimapTerrainSurface, on 1.8.9 LegacyChunkColors) and queues the
 * changed tiles; the HUD pass uploads them into an OpenGlTileTexture atlas and draws the part of
 * it around the player. The atlas wraps, so a block's texel is its coordinate modulo the atlas.
 */
package neutron.core.module.mods.minimap;

import java.util.LinkedHashMap;
import java.util.Map;

import neutron.core.game.GameAccess;
import neutron.core.game.PlayerState;
import neutron.core.module.Category;
import neutron.core.module.hud.HudElement;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.GlStateGuard;
import neutron.core.ui.render.OpenGlTileTexture;
import neutron.core.ui.render.Renderer;
import neutron.spi.port.MinimapTerrainSurface;

import org.lwjgl.opengl.GL11;

public final class MinimapModule extends HudElement {
    private final NumberSetting radius = register(new NumberSetting("Radius", 16, 128, 8, 64));
    private final NumberSetting size = register(new NumberSetting("Size", 48, 256, 8, 128));
    private final MinimapTerrain terrain = new MinimapTerrain();
    private final MinimapTerrain.Source source;
    /** Tiles sampled since the last upload, by atlas pixel (x, z); a null value blanks the tile. */
    private final Map<Long, int[]> pending = new LinkedHashMap<>();
    private OpenGlTileTexture atlas;
    private double x, z;

    public MinimapModule(GameAccess game, MinimapTerrain.Source source) {
        super(game, "Minimap", "Shows the terrain around you from above.", Category.HUD,
                0, 0, HudLayout.Anchor.TOP_RIGHT, 8, 8, 0xFFFFFFFF);
        this.source = source;
    }

    /** The Source over the adapter's port on the modern releases. */
    public static MinimapTerrain.Source surface(MinimapTerrainSurface port) {
        return new MinimapTerrain.Source() {
            @Override public Object loadedChunk(int chunkX, int chunkZ) { return port.loadedChunk(chunkX, chunkZ); }

            /** The port marks columns without a surface Integer.MIN_VALUE, which counts as negative here. */
            @Override public void sample(Object chunk, int chunkX, int chunkZ, int[] rgba, int[] heights) {
                port.sampleTerrain(chunk, chunkX, chunkZ, rgba, heights);
            }
        };
    }

    @Override public void onTick() {
        PlayerState player = game.playerState();
        if (player == null) return;
        x = player.x;
        z = player.z;
        terrain.update(source, (atlasX, atlasZ, rgba) -> pending.put((long) atlasX << 32 | atlasZ, rgba),
                x, z, radius.get(), false);
    }

    @Override protected void onDisable() {
        terrain.clear();
        pending.clear();
        if (atlas != null) { atlas.close(); atlas = null; }
    }

    @Override protected void drawHud(Renderer r, int screenW, int screenH, float partialTicks) {
        float side = size.getFloat();
        if (atlas == null) atlas = new OpenGlTileTexture(MinimapTerrain.ATLAS_SIZE, MinimapTerrain.TILE_SIZE);
        atlas.update(() -> {
            for (Map.Entry<Long, int[]> tile : pending.entrySet()) {
                atlas.tile((int) (tile.getKey() >> 32), (int) (long) tile.getKey(), tile.getValue());
            }
            pending.clear();
        });
        placement.begin(screenW, screenH, side, side);
        try {
            plate(r, side, side);
            float reach = radius.getFloat();
            float u0 = (float) ((x - reach) / MinimapTerrain.ATLAS_SIZE), u1 = (float) ((x + reach) / MinimapTerrain.ATLAS_SIZE);
            float v0 = (float) ((z - reach) / MinimapTerrain.ATLAS_SIZE), v1 = (float) ((z + reach) / MinimapTerrain.ATLAS_SIZE);
            int program = GlStateGuard.beginFixedFunction();
            try {
                GL11.glEnable(GL11.GL_TEXTURE_2D);
                GL11.glEnable(GL11.GL_BLEND);
                GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
                atlas.bind();
                GL11.glColor4f(1, 1, 1, 1);
                GL11.glBegin(GL11.GL_QUADS);
                GL11.glTexCoord2f(u0, v0); GL11.glVertex2f(0, 0);
                GL11.glTexCoord2f(u0, v1); GL11.glVertex2f(0, side);
                GL11.glTexCoord2f(u1, v1); GL11.glVertex2f(side, side);
                GL11.glTexCoord2f(u1, v0); GL11.glVertex2f(side, 0);
                GL11.glEnd();
            } finally {
                GlStateGuard.end(program);
            }
            r.rect(side / 2 - 1.5f, side / 2 - 1.5f, 3, 3, 0xFFFF3030);
        } finally {
            placement.end();
        }
    }
}
