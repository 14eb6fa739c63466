/*
 * Defines every operation the replay screen calls: listing, rename, delete, open, arm, export,
 * plus the player name and an opening notice. The screen calls refresh before each listReplays and
 * turns exceptions from these calls into on-screen errors.
 */
package neutron.core.replay.ui;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import neutron.core.replay.format.ReplayEntry;
import neutron.core.replay.format.ReplayMeta;

/**
 * Every replay action behind the screen's buttons.
 */
public interface ReplayCenterActions {

    /**
     * Returned order is the display order; the screen shows any IOException as a load error.
     */
    List<ReplayEntry> listReplays() throws IOException;

    ReplayMeta metaOf(Path file) throws IOException;

    /** @return the file after renaming. */
    Path renameReplay(Path file, String newName) throws IOException;

    void deleteReplay(Path file) throws IOException;

    void openReplay(Path file);

    /** Arms this recording for the next disconnect; unavailable unless overridden. */
    default void armReplay(Path file) {
        // The screen catches this and shows its message as an Arm error in the footer.
        throw new IllegalStateException("Arming is unavailable");
    }

    /** Notice shown when the screen opens; empty for none. */
    default String replayNotice() {
        return "";
    }

    void openExportDialog(Path file);

    /** Display name underneath the title. */
    String playerName();

    /** Called before every listing. */
    void refresh();
}
