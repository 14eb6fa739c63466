/*
 * 3D Skins: draws the outer layers of player skins (hat, jacket, sleeves, trousers) as raised
 * pixels instead of flat boxes, for your own skin, other players within the range and the
 * first-person arm, each as set. On the modern releases the adapter's SkinLayers asks the module's
 * source whether a player gets layers and for each part's mesh; the meshes, built by
 * SkinLayerMesh, are kept per skin mask. Disabling withdraws the source.
 */
package neutron.core.module.mods.threedskins;

import java.util.Map;
import java.util.WeakHashMap;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.spi.port.SkinLayers;

public final class ThreeDSkinsModule extends Module {
    private final BoolSetting own = register(new BoolSetting("Own Skin", true));
    private final BoolSetting others = register(new BoolSetting("Other Players", true));
    private final BoolSetting firstPerson = register(new BoolSetting("First Person", true));
    private final NumberSetting range = register(new NumberSetting("Range", 4, 64, 1, 16));
    private final BoolSetting hat = register(new BoolSetting("Hat", true));
    private final BoolSetting jacket = register(new BoolSetting("Jacket", true));
    private final BoolSetting sleeves = register(new BoolSetting("Sleeves", true));
    private final BoolSetting pants = register(new BoolSetting("Pants", true));
    private final SkinLayers layers;
    /** Meshes by skin mask, then by part and slimness (part * 2, plus 1 for slim). */
    private final Map<byte[], SkinLayers.Mesh[]> meshes = new WeakHashMap<>();
    /** Marks a part already built with nothing to draw. */
    private static final SkinLayers.Mesh NONE = sink -> { };

    public ThreeDSkinsModule(GameAccess game) {
        super(game, "3D Skins", "Show the outer layer of skins in 3D.", Category.RENDER);
        layers = game.feature(SkinLayers.class).orElseThrow();
    }

    @Override protected void onEnable() {
        layers.setSource(new SkinLayers.Source() {
            @Override public boolean accepts(boolean hand, boolean local, double distance) {
                if (hand) return firstPerson.isOn();
                return local ? own.isOn() : others.isOn() && distance <= range.getDouble() * range.getDouble();
            }

            @Override public SkinLayers.Mesh mesh(SkinLayers.Part part, byte[] alpha, boolean slim, boolean hand,
                    boolean local, double distance) {
                return shown(part) ? built(part, alpha, slim) : null;
            }
        });
    }

    @Override protected void onDisable() { layers.setSource(null); }

    private boolean shown(SkinLayers.Part part) {
        return switch (part) {
            case HAT -> hat.isOn();
            case JACKET -> jacket.isOn();
            case LEFT_SLEEVE, RIGHT_SLEEVE -> sleeves.isOn();
            case LEFT_PANTS, RIGHT_PANTS -> pants.isOn();
        };
    }

    private synchronized SkinLayers.Mesh built(SkinLayers.Part part, byte[] alpha, boolean slim) {
        SkinLayers.Mesh[] built = meshes.computeIfAbsent(alpha, mask -> new SkinLayers.Mesh[SkinLayers.Part.values().length * 2]);
        int slot = part.ordinal() * 2 + (slim ? 1 : 0);
        if (built[slot] == null) {
            SkinLayerMesh mesh = SkinLayerMesh.build(part, alpha, slim);
            built[slot] = mesh == null ? NONE : mesh;
        }
        return built[slot] == NONE ? null : built[slot];
    }
}
