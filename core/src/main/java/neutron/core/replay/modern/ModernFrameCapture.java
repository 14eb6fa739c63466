/*
 * The export's frame source on the modern releases, where the game renders the replay world by
 * itself between ticks. begin opens the adapter's projection at the export size, so the game
 * renders and presents its frames at that size; end gives the window its size back. captureFrame
 * hands a frame over only once the game has rendered after the frame was first asked for, with all
 * terrain built, reading the presented frame's pixels as FrameCapture reads its own; until then it
 * answers null and the export asks again on the next tick.
 */
package neutron.core.replay.modern;

import java.nio.ByteBuffer;

import neutron.core.replay.export.ExportSettings;
import neutron.core.replay.export.Frame;
import neutron.core.replay.export.FrameSource;
import neutron.core.replay.playback.ReplayPlayer;
import neutron.spi.port.ReplayFrameCapture;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;

public final class ModernFrameCapture implements FrameSource {
    private final ReplayFrameCapture capture;
    private ReplayFrameCapture.Projection projection;
    private int width;
    private int height;
    private ByteBuffer pixels;
    /** When the pending frame was first asked for, in System.nanoTime terms; 0 for none. */
    private long asked;

    public ModernFrameCapture(ReplayFrameCapture capture) {
        this.capture = capture;
    }

    @Override
    public void begin(ExportSettings settings, ReplayPlayer player) {
        settings.validate();
        width = settings.width;
        height = settings.height;
        try {
            projection = capture.open(width, height);
        } catch (Exception failed) {
            throw new IllegalStateException("Replay projection unavailable", failed);
        }
        pixels = BufferUtils.createByteBuffer(width * height * 4);
    }

    @Override
    public Frame captureFrame() throws Exception {
        if (asked == 0L) asked = System.nanoTime();
        if (projection.lastRenderNanos() <= asked || !projection.terrainReady()) return null;
        asked = 0L;
        int readBuffer = GL11.glGetInteger(GL11.GL_READ_BUFFER);
        int pack = GL11.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING);
        int alignment = GL11.glGetInteger(GL11.GL_PACK_ALIGNMENT);
        try {
            // The game has presented the frame it rendered into the window's lower left corner.
            GL11.glReadBuffer(GL11.GL_FRONT);
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0);
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
            pixels.clear();
            GL11.glReadPixels(0, 0, width, height, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
            return new Frame(width, height, pixels.asReadOnlyBuffer());
        } finally {
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, alignment);
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, pack);
            GL11.glReadBuffer(readBuffer);
        }
    }

    @Override
    public void end() {
        pixels = null;
        asked = 0L;
        if (projection == null) return;
        ReplayFrameCapture.Projection open = projection;
        projection = null;
        open.close();
    }
}
