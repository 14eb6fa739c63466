/*
 * Opens the 1.21.4 adapter through Mc1214Factory over a made game (MadeGame) holding the members
 * game-members.txt lists for the game, renderer, hooks and session, and the minimap's: the adapter
 * hands the minimap out as the terrain surface ModernModules asks for.
 */
package neutron.adapter.mc1214.hooks;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import neutron.adapter.mc1214.Mc1214Factory;
import neutron.adapter.symbols.MadeGame;
import neutron.spi.VersionAdapter;
import neutron.spi.port.MinimapTerrainSurface;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Mc1214BackendsTest {
    @TempDir Path resources;

    @Test
    void theMinimapIsHandedOutAsTheTerrainSurfaceModernModulesAsksFor() throws Exception {
        MadeGame game = new MadeGame(resources, "1.21.4", MadeGame.members(getClass()) + MadeGame.MINIMAP);
        VersionAdapter adapter = new Mc1214Factory().open(game.host(), game.names());
        assertTrue(adapter.feature(MinimapTerrainSurface.class).isPresent(), game.log.toString());
    }
}
