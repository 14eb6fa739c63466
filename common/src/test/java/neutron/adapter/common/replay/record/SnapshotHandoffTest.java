/*
 * A handoff whose live queue overflows aborts the snapshot once; the disconnect that follows
 * reports nothing more to the sink.
 */
package neutron.adapter.common.replay.record;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import neutron.spi.port.ReplayPacketTap;
import neutron.spi.port.ReplayWorldSnapshot;
import org.junit.jupiter.api.Test;

class SnapshotHandoffTest {
    @Test
    void aDisconnectAfterAnOverflowDoesNotAbortTheSnapshotAgain() {
        List<String> calls = new ArrayList<>();
        ReplayWorldSnapshot.Sink sink = (ReplayWorldSnapshot.Sink) Proxy.newProxyInstance(
                ReplayWorldSnapshot.Sink.class.getClassLoader(), new Class<?>[] {ReplayWorldSnapshot.Sink.class},
                (proxy, method, args) -> { calls.add(method.getName()); return null; });
        SnapshotHandoff handoff = new SnapshotHandoff("channel", sink);
        handoff.frame(null, ReplayPacketTap.Phase.PLAY, ReplayPacketTap.FrameBytes.encoded(new byte[0]), false);
        handoff.disconnected(null);
        assertEquals(List.of("abortSnapshot"), calls);
    }
}
