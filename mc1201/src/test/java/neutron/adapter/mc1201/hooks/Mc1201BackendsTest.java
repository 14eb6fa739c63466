/*
 * Opens the 1.20.1 adapter through Mc1201Factory, which finds its backends (Mc1201BackendFactory)
 * as a service, over a made game (MadeGame) holding the members game-members.txt lists for the
 * game, renderer, hooks and session, and the minimap's: the adapter hands the backends' minimap out
 * as the terrain surface ModernModules asks for.
 */
package neutron.adapter.mc1201.hooks;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import neutron.adapter.mc1201.Mc1201Factory;
import neutron.adapter.symbols.MadeGame;
import neutron.spi.VersionAdapter;
import neutron.spi.port.MinimapTerrainSurface;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Mc1201BackendsTest {
    @TempDir Path resources;

    @Test
    void theMinimapIsHandedOutAsTheTerrainSurfaceModernModulesAsksFor() throws Exception {
        MadeGame game = new MadeGame(resources, "1.20.1", MadeGame.members(getClass()) + MadeGame.MINIMAP);
        VersionAdapter adapter = new Mc1201Factory().open(game.host(), game.names());
        assertTrue(adapter.feature(MinimapTerrainSurface.class).isPresent(), game.log.toString());
    }
}
