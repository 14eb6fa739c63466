/*
 * Opens the 26.1 adapter through Mc261Factory over a made game (MadeGame) holding the members
 * game-members.txt lists for the game, renderer, hooks and session, and the minimap's: the adapter
 * hands the minimap out as the terrain surface ModernModules asks for.
 */
package neutron.adapter.mc261.hooks;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import neutron.adapter.mc261.Mc261Factory;
import neutron.adapter.symbols.MadeGame;
import neutron.spi.VersionAdapter;
import neutron.spi.port.MinimapTerrainSurface;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Mc261BackendsTest {
    @TempDir Path resources;

    @Test
    void theMinimapIsHandedOutAsTheTerrainSurfaceModernModulesAsksFor() throws Exception {
        MadeGame game = new MadeGame(resources, "26.1", MadeGame.members(getClass()) + MadeGame.MINIMAP);
        VersionAdapter adapter = new Mc261Factory().open(game.host(), game.names());
        assertTrue(adapter.feature(MinimapTerrainSurface.class).isPresent(), game.log.toString());
    }
}
