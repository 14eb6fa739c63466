/*
 * Runs as a separate process that puts the image file named by its first argument on the system
 * clipboard and keeps ownership for up to a minute. It exits early when standard input yields data
 * or closes. Exit status 0 means the image was offered; 2 means reading, argument or clipboard
 * failure.
 */
package neutron.adapter.common.events;

import java.awt.AWTError;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public final class ScreenshotClipboardHelper implements Transferable {
    /**
     * Time in milliseconds that the process waits, holding the clipboard, before exiting on its
     * own.
     */
    static final long OWNERSHIP_MILLIS = 60_000L;
    private final BufferedImage image;

    private ScreenshotClipboardHelper(BufferedImage image) {
        this.image = image;
    }

    public static void main(String[] args) {
        // Exits as soon as standard input yields data or is closed.
        var parent = new Thread(() -> {
            try { System.in.read(); } catch (IOException ignored) {}
            System.exit(0);
        });
        // Daemon so the watcher alone never keeps the JVM running.
        parent.setDaemon(true);
        parent.start();
        int status = 2;
        try {
            BufferedImage image = ImageIO.read(new File(args[0]));
            // ImageIO returns null for unreadable formats; the finally block then exits with 2.
            if (image == null) return;
            var lost = new CountDownLatch(1);
            // The ownership listener releases the latch once another program takes the clipboard,
            // ending the wait early.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                    new ScreenshotClipboardHelper(image), (clipboard, contents) -> lost.countDown());
            lost.await(OWNERSHIP_MILLIS, TimeUnit.MILLISECONDS);
            status = 0;
        } catch (Exception | AWTError ignored) {
        } finally {
            // Exits explicitly in every case, since AWT threads could otherwise keep the JVM
            // alive.
            System.exit(status);
        }
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[]{DataFlavor.imageFlavor}; }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return DataFlavor.imageFlavor.equals(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (!isDataFlavorSupported(flavor)) throw new UnsupportedFlavorException(flavor);
        return image;
    }
}
