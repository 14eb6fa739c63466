/*
 * Opens the 1.21.11 adapter through Mc12111Factory over a made game (MadeGame) holding the members
 * game-members.txt lists for the game, renderer, hooks and session, and the minimap's: the adapter
 * hands the minimap out as the terrain surface ModernModules asks for.
 */
package neutron.adapter.mc12111.hooks;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import neutron.adapter.mc12111.Mc12111Factory;
import neutron.adapter.symbols.MadeGame;
import neutron.spi.VersionAdapter;
import neutron.spi.port.MinimapTerrainSurface;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Mc12111BackendsTest {
    @TempDir Path resources;

    @Test
    void theMinimapIsHandedOutAsTheTerrainSurfaceModernModulesAsksFor() throws Exception {
        MadeGame game = new MadeGame(resources, "1.21.11", MadeGame.members(getClass()) + MadeGame.MINIMAP);
        VersionAdapter adapter = new Mc12111Factory().open(game.host(), game.names());
        assertTrue(adapter.feature(MinimapTerrainSurface.class).isPresent(), game.log.toString());
    }
}
