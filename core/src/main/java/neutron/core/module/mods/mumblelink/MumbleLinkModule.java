/*
 * Mumble Link: each tick writes the player's position and facing, the camera's, the player's name
 * and the server into Mumble's link memory, for positional audio. On the modern releases the poses
 * and the server come from the G2mMumblePose port; on 1.8.9 from the player's position and view
 * angles, the eyes 1.62 blocks above the feet.
 */
package neutron.core.module.mods.mumblelink;

import java.io.IOException;
import java.nio.file.Path;

import neutron.core.game.GameAccess;
import neutron.core.game.PlayerState;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.ModuleManager;
import neutron.spi.port.G2mMumblePose;

/** Positional audio through Mumble's link. */
public final class MumbleLinkModule extends Module {
    private static final double EYE_HEIGHT = 1.62;

    private final G2mMumblePose port;
    private final LinkedMemory memory;

    public MumbleLinkModule(GameAccess game, G2mMumblePose port, Path link) {
        super(game, "Mumble Link", "Positional audio in Mumble.", Category.MISC);
        this.port = port;
        this.memory = link == null ? null : new LinkedMemory(link);
    }

    /** A null port (1.8.9) reads the game's player and view angles instead; none off Linux. */
    public static void register(ModuleManager modules, GameAccess game, G2mMumblePose port) {
        Path link = LinkedMemory.userFile();
        if (link == null) modules.reject("Mumble Link", "Mumble's link memory is only mapped on Linux");
        else if (port != null || game.viewAngles() != null) modules.register(new MumbleLinkModule(game, port, link));
        else modules.reject("Mumble Link", "View angles are unavailable");
    }

    @Override public void onTick() {
        G2mMumblePose.Pose avatar = avatar();
        if (avatar == null || memory == null) return;
        G2mMumblePose.Pose camera = port == null ? avatar : port.camera();
        String server = port == null ? game.serverAddress() : port.remoteAddress();
        try {
            memory.write(avatar, camera == null ? avatar : camera, String.valueOf(game.playerName()),
                    server == null ? "" : server);
        } catch (IOException failure) {
            System.out.println("[Neutron] Mumble Link could not write: " + failure);
        }
    }

    private G2mMumblePose.Pose avatar() {
        if (port != null) return port.avatar();
        RenderAccess.ViewAngles angles = game.viewAngles();
        PlayerState state = game.playerState();
        Object player = angles.player();
        if (state == null || player == null) return null;
        return LinkPose.fromEntity(state.x, state.y + EYE_HEIGHT, state.z, state.yaw, angles.pitch(player));
    }
}
