/*
 * Picks which connections a replay recording captures: local (singleplayer) channels, network
 * (multiplayer) channels, or both.
 */
package neutron.spi.port;

public interface ReplayCaptureSelection {
    ReplayPacketTap select(boolean singleplayer, boolean multiplayer);
}
