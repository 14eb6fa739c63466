/*
 * Defines playback control of a recording against a session: open loads a reader, tick advances
 * it, play, pause, seek and speed steer it, the getters report time, duration and state, and close
 * releases it.
 */
package neutron.core.replay.playback;

import java.io.IOException;

import neutron.core.replay.format.ReplayReader;
import neutron.core.replay.spi.ReplaySession;

public interface ReplayPlayer {
    enum State { CLOSED, PLAYING, PAUSED }

    void open(ReplayReader reader, ReplaySession session, PlaybackListener listener) throws IOException;
    void tick();
    void play();
    void pause();
    void togglePause();
    void setSpeed(double speed);
    double speed();
    void seekTo(long timeNanos);
    long timeNanos();
    long durationNanos();
    State state();
    ReplayReader reader();
    ReplaySession session();

    /**
     * Releases the loaded replay, or retries closing a session that failed to close earlier.
     */
    void close();
}
