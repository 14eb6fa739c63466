/*
 * Fog: the module for the game's fog, and the Access a fog driver needs from the game: the kind of
 * fog at the camera and the GL fog and clear-colour state it sets (FogAccess answers it by
 * reflection).
 */
package neutron.core.module.mods.fog;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;

public final class FogModule extends Module {
    /** What the game offers for fog. */
    public interface Access {
        /** The fog case at the camera, or null before a world and camera exist. */
        FogAccess.FogType typeAtCamera(Object renderer, float time);

        void setMode(int mode);

        void setDensity(float density);

        void setStart(float start);

        void setEnd(float end);

        void setClearColor(float red, float green, float blue, float alpha);
    }

    public FogModule(GameAccess game) {
        super(game, "Fog", "Changes the game's fog.", Category.RENDER);
    }
}
