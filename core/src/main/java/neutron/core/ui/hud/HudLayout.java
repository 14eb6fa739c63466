/*
 * Screen geometry for HUD placements. A position is an anchor (one of nine points: edges, corners
 * and centre) plus offsets measured inward from it: from the left or top edge, from the right or
 * bottom edge, or from the centre line. resolve turns that into bounds and offsetX/offsetY turn
 * bounds back into offsets; nearest picks the anchor of the screen third a box's centre lies in,
 * and snap pulls a box's edges and centre onto the screen's or other boxes' within a distance.
 */
package neutron.core.ui.hud;

import java.util.List;

public final class HudLayout {
    private HudLayout() {}

    /** x and y are 0, 0.5 or 1: the anchor's fraction of the free space across and down. */
    public enum Anchor {
        TOP_LEFT("Top Left", 0, 0), TOP("Top", 0.5f, 0), TOP_RIGHT("Top Right", 1, 0),
        LEFT("Left", 0, 0.5f), CENTER("Center", 0.5f, 0.5f), RIGHT("Right", 1, 0.5f),
        BOTTOM_LEFT("Bottom Left", 0, 1), BOTTOM("Bottom", 0.5f, 1), BOTTOM_RIGHT("Bottom Right", 1, 1);

        public final String label;
        public final float x, y;

        Anchor(String label, float x, float y) {
            this.label = label;
            this.x = x;
            this.y = y;
        }

        public static Anchor fromLabel(String label, Anchor fallback) {
            for (Anchor anchor : values()) if (anchor.label.equals(label)) return anchor;
            return fallback;
        }

        static Anchor at(float x, float y) {
            for (Anchor anchor : values()) if (anchor.x == x && anchor.y == y) return anchor;
            throw new IllegalArgumentException();
        }
    }

    /** An immutable box in screen units. */
    public static final class Bounds {
        public final float x, y, width, height;

        public Bounds(float x, float y, float width, float height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        public Bounds at(float nextX, float nextY) {
            return new Bounds(nextX, nextY, width, height);
        }

        /** Moved inside the screen; a box larger than the screen keeps its left or top edge at 0. */
        public Bounds onScreen(int screenWidth, int screenHeight) {
            float nx = Math.max(0, Math.min(x, screenWidth - width));
            float ny = Math.max(0, Math.min(y, screenHeight - height));
            return nx == x && ny == y ? this : new Bounds(nx, ny, width, height);
        }

        public boolean contains(float px, float py) {
            return px >= x && py >= y && px < x + width && py < y + height;
        }
    }

    /** A snapped box and the guide lines it met; NaN means no guide on that axis. */
    public static final class Snap {
        public final Bounds bounds;
        public final float guideX, guideY;

        Snap(Bounds bounds, float guideX, float guideY) {
            this.bounds = bounds;
            this.guideX = guideX;
            this.guideY = guideY;
        }
    }

    public static Bounds resolve(Anchor anchor, float offsetX, float offsetY,
                                 int screenWidth, int screenHeight, float width, float height) {
        return new Bounds(position(anchor.x, offsetX, screenWidth, width),
                position(anchor.y, offsetY, screenHeight, height), width, height);
    }

    private static float position(float anchor, float offset, int screen, float size) {
        return anchor == 0 ? offset : anchor == 1 ? screen - size - offset : (screen - size) / 2 + offset;
    }

    public static float offsetX(Anchor anchor, Bounds bounds, int screenWidth) {
        return offset(anchor.x, bounds.x, screenWidth, bounds.width);
    }

    public static float offsetY(Anchor anchor, Bounds bounds, int screenHeight) {
        return offset(anchor.y, bounds.y, screenHeight, bounds.height);
    }

    private static float offset(float anchor, float position, int screen, float size) {
        return anchor == 0 ? position : anchor == 1 ? screen - size - position : position - (screen - size) / 2;
    }

    public static Anchor nearest(Bounds bounds, int screenWidth, int screenHeight) {
        return Anchor.at(third(bounds.x + bounds.width / 2, screenWidth),
                third(bounds.y + bounds.height / 2, screenHeight));
    }

    private static float third(float centre, int screen) {
        return centre < screen / 3f ? 0 : centre > screen * 2 / 3f ? 1 : 0.5f;
    }

    /** Old layouts stored the position as a percentage of the free space on each axis. */
    public static Bounds fromPercent(float percentX, float percentY, int screenWidth, int screenHeight,
                                     float width, float height) {
        return new Bounds(percentX / 100f * (screenWidth - width), percentY / 100f * (screenHeight - height),
                width, height);
    }

    /**
     * Each axis snaps independently to the closest line within distance: the screen's edges and
     * centre, and the edges and centres of the other boxes, matched by the box's own left, centre
     * or right (top, middle or bottom).
     */
    public static Snap snap(Bounds bounds, int screenWidth, int screenHeight, List<Bounds> others, int distance) {
        float[] x = snapAxis(bounds.x, bounds.width, screenWidth, others, true, distance);
        float[] y = snapAxis(bounds.y, bounds.height, screenHeight, others, false, distance);
        return new Snap(new Bounds(x[0], y[0], bounds.width, bounds.height), x[1], y[1]);
    }

    private static float[] snapAxis(float start, float size, int screen, List<Bounds> others,
                                    boolean horizontal, int distance) {
        float best = distance + 1, position = start, guide = Float.NaN;
        float[] lines = new float[3 + others.size() * 3];
        lines[0] = 0;
        lines[1] = screen / 2f;
        lines[2] = screen;
        for (int i = 0; i < others.size(); i++) {
            Bounds other = others.get(i);
            float from = horizontal ? other.x : other.y, length = horizontal ? other.width : other.height;
            lines[3 + i * 3] = from;
            lines[4 + i * 3] = from + length / 2;
            lines[5 + i * 3] = from + length;
        }
        for (float line : lines) {
            for (int part = 0; part < 3; part++) {
                float edge = start + size * part / 2f;
                float gap = Math.abs(line - edge);
                if (gap <= distance && gap < best) {
                    best = gap;
                    position = line - size * part / 2f;
                    guide = line;
                }
            }
        }
        return new float[] {position, guide};
    }
}
