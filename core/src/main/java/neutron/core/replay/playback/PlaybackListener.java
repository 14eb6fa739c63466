/*
 * Callbacks a player sends on state changes, time updates, reaching the end and errors.
 */
package neutron.core.replay.playback;

public interface PlaybackListener {
    void onStateChanged(ReplayPlayer.State state);
    void onTimeChanged(long timeNanos);
    void onFinished();
    void onError(Throwable error);
}
