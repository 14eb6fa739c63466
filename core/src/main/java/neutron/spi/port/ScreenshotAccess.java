/*
 * Takes over where screenshots are saved and what follows a saved one. A null policy gives the
 * game's handling back.
 */
package neutron.spi.port;

import java.io.File;

public interface ScreenshotAccess {
    void policy(Policy policy);

    /** Whether Policy.saved is called on this installation. */
    boolean savedReported();

    /** Whether the HUD can be drawn on and hudHidden follows the game; otherwise it reads true. */
    boolean hudAware();

    /** Set by the screenshot module; its members are the ones the implementing backend calls. */
    interface Policy {
        /** Folder new screenshots go to; null keeps the game's. */
        File directory();

        /** On the client thread once a screenshot is written; hudHidden while the HUD is hidden. */
        void saved(File file, boolean hudHidden);
    }
}
