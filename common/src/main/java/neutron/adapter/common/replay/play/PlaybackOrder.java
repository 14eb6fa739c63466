/*
 * Checks that recorded packet events arrive in a valid protocol order. Playback starts in PLAY for
 * protocol 763 and in CONFIGURATION otherwise. decoded checks each event against the current phase
 * and the registries and joined flags, moves between phases, and throws IOException on the first
 * event that is out of order.
 */
package neutron.adapter.common.replay.play;

import java.io.IOException;

import neutron.spi.port.ReplayPlayback;

/** Protocol phase order, independent from reflection and Minecraft internals. */
final class PlaybackOrder {
  enum Event { SKIP, WORLD, REGISTRY, CONFIG_DATA, FINISH, JOIN, RECONFIGURE, DISCONNECT }
  ReplayPlayback.Phase phase;
  /**
   * registries is never cleared, so after a reconfiguration FINISH does not need new registry
   * data. joined is reset by RECONFIGURE, so each play phase needs its own JOIN.
   */
  boolean registries, joined;

  PlaybackOrder(int protocol) {
    phase = protocol == 763 ? ReplayPlayback.Phase.PLAY : ReplayPlayback.Phase.CONFIGURATION;
  }

  void requirePhase(ReplayPlayback.Phase wire) throws IOException {
    if (phase != wire) throw new IOException("Replay expects " + phase + ", found " + wire);
  }

  /**
   * A valid run for protocols other than 763: REGISTRY, FINISH (now PLAY), JOIN, any number of
   * WORLD events, then RECONFIGURE (back to CONFIGURATION).
   */
  void decoded(Event event) throws IOException {
    switch (event) {
      case REGISTRY -> {
        requirePhase(ReplayPlayback.Phase.CONFIGURATION);
        registries = true;
      }
      case CONFIG_DATA ->
          requirePhase(ReplayPlayback.Phase.CONFIGURATION);
      case FINISH -> {
        requirePhase(ReplayPlayback.Phase.CONFIGURATION);
        if (!registries)
          throw new IOException("No registry data before configuration finish");
        phase = ReplayPlayback.Phase.PLAY;
      }
      case JOIN -> {
        requirePhase(ReplayPlayback.Phase.PLAY);
        if (joined) throw new IOException("Duplicate replay join");
        joined = true;
      }
      case RECONFIGURE -> {
        requirePhase(ReplayPlayback.Phase.PLAY);
        if (!joined)
          throw new IOException("World update before recorded join");
        phase = ReplayPlayback.Phase.CONFIGURATION;
        joined = false;
      }
      case WORLD -> {
        requirePhase(ReplayPlayback.Phase.PLAY);
        if (!joined) throw new IOException("World update before recorded join");
      }
      // A disconnect always ends playback with an exception, even when it arrives in the expected
      // phase.
      case DISCONNECT -> throw new IOException("Recorded connection ended");
      case SKIP -> {
      }
    }
  }
}
