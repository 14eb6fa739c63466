/*
 * Implemented by a screen sink that edits text, so the adapter can place the system's text input
 * area at its caret.
 */
package neutron.spi.port;

public interface TextEditor {
    Mode editorMode();

    /** The caret in window pixels, or null when there is none. */
    Caret caret();

    enum Mode {
        NONE, TEXT
    }

    final class Caret {
        public final float x;
        public final float y;
        public final float height;

        public Caret(float x, float y, float height) {
            this.x = x;
            this.y = y;
            this.height = height;
        }
    }
}
