/*
 * Draws a fuse countdown label above each TNT entity the game reports, as 2D text in window pixels
 * that is still depth-tested against the world. draw() snapshots the current modelview, projection
 * and viewport. TntProjection then turns each entity into a pixel position with a depth, and the
 * points are sorted far to near. drawLabels() sets fixed-function state and an orthographic
 * projection before drawLabel() paints each point. draw() must run while the world's matrices are
 * still loaded, and dispose() releases the font, which the next draw recreates.
 */
package neutron.core.module.mods.tntcountdown;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.IntFunction;

import neutron.core.features.tntcountdown.FuseCountdown;
import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.ui.render.FontRenderer;
import neutron.core.ui.render.GlStateGuard;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;

/**
 * A fixed-function 2D overlay above the world. Each position returned by
 * {@link RenderAccess.TntCountdown} is projected through the GL matrices currently loaded.
 */
final class TntLabelRenderer {

  private final GameAccess game;

  TntLabelRenderer(GameAccess game) {
    this.game = game;
  }

  // Scratch buffers for the current GL matrices and viewport.
  private final FloatBuffer view = BufferUtils.createFloatBuffer(16);
  private final FloatBuffer projection = BufferUtils.createFloatBuffer(16);
  private final IntBuffer viewport = BufferUtils.createIntBuffer(16);
  /**
   * Reused every frame; draw() always empties it in its finally block.
   */
  private final List<TntProjection.Point> points = new ArrayList<>();
  private FontRenderer font;
  /**
   * Queried once, when the font is created, because the query needs a current GL context.
   */
  private int textureUnits;

  void draw(
      RenderAccess.TntCountdown access,
      float partialTicks,
      IntFunction<FuseCountdown> countdown,
      int prefixColor,
      boolean background,
      boolean shadow) {
    GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, view);
    GL11.glGetFloat(GL11.GL_PROJECTION_MATRIX, projection);
    GL11.glGetInteger(GL11.GL_VIEWPORT, viewport);

    final int width = viewport.get(2);
    final int height = viewport.get(3);
    // A viewport with no width or height gives nothing to draw into, so the method returns early.
    if (width <= 0 || height <= 0) return;

    try {
      access.forEach(
          partialTicks,
          (feet, entityHeight, fuse) -> {
            // Skip entities whose centre lies outside the view volume.
            if (TntProjection.project(
                    view, projection, feet.x, feet.y + entityHeight / 2F, feet.z, width, height, fuse)
                == null) return;

            // Both the entity's centre and this anchor, a quarter block above its top, must lie
            // inside the view volume, otherwise the entity gets no label.
            final TntProjection.Point point =
                TntProjection.project(
                    view, projection, feet.x, feet.y + entityHeight + 0.25, feet.z, width, height, fuse);
            if (point != null) this.points.add(point);
          });

      if (points.isEmpty()) return;

      // Farther labels are drawn first.
      points.sort(Comparator.comparingDouble((TntProjection.Point p) -> p.depth).reversed());
      // Because depth writes are off, drawing far to near lets nearer labels paint over farther
      // ones where they overlap.
      drawLabels(width, height, countdown, prefixColor, background, shadow);
    } finally {
      points.clear();
    }
  }

  private void drawLabels(
      int width,
      int height,
      IntFunction<FuseCountdown> countdown,
      int prefixColor,
      boolean background,
      boolean shadow) {
    if (font == null) {
      font = new FontRenderer("Figtree-Medium", 12, 15).follow(game, "medium");
      // Number of fixed-function texture units that prepare() disables.
      textureUnits = GL11.glGetInteger(GL13.GL_MAX_TEXTURE_UNITS);
    }

    // The value from beginFixedFunction is always handed back to GlStateGuard.end. The three
    // matrix stacks pushed below are popped in reverse order even if drawing a label throws.
    final int program = GlStateGuard.beginFixedFunction();
    try {
      prepare();

      GL11.glMatrixMode(GL11.GL_TEXTURE);
      GL11.glPushMatrix();
      GL11.glLoadIdentity();

      GL11.glMatrixMode(GL11.GL_PROJECTION);
      GL11.glPushMatrix();
      GL11.glLoadIdentity();
      // Top and bottom are swapped so y grows downward, matching the top-left pixel origin used by
      // TntProjection. With near -1 and far 1, an eye z of -d maps to depth d.
      GL11.glOrtho(0, width, height, 0, -1, 1);

      GL11.glMatrixMode(GL11.GL_MODELVIEW);
      GL11.glPushMatrix();
      try {
        for (TntProjection.Point point : points) {
          // Translating by minus the projected depth gives each label the same normalized depth as
          // its TNT, so the LEQUAL test hides labels behind nearer world geometry. For example,
          // depth 0.9 becomes eye z -0.9, which the projection maps back to 0.9.
          GL11.glLoadIdentity();
          // Each label stays a pixel-aligned 2D object at its projected depth.
          GL11.glTranslatef(0, 0, -point.depth);

          // The countdown value is read only here, when the label is drawn.
          final FuseCountdown reading = countdown.apply(point.fuse);

          // The FuseCountdown supplies both the time text and its colour; the prefix uses the
          // separate prefixColor.
          drawLabel(point, reading.text, reading.color, prefixColor, background, shadow);
        }
      } finally {
        GL11.glPopMatrix();
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glPopMatrix();
        GL11.glMatrixMode(GL11.GL_TEXTURE);
        GL11.glPopMatrix();
      }
    } finally {
      GlStateGuard.end(program);
    }
  }

  private void prepare() {
    // Disable texturing on every fixed-function unit, not only unit zero.
    for (int unit = textureUnits - 1; unit >= 0; unit--) {
      GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
      GL11.glDisable(GL11.GL_TEXTURE_2D);
    }

    GL11.glDisable(GL11.GL_TEXTURE_GEN_S);
    GL11.glDisable(GL11.GL_TEXTURE_GEN_T);
    GL11.glDisable(GL11.GL_TEXTURE_GEN_R);
    GL11.glDisable(GL11.GL_TEXTURE_GEN_Q);
    GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);

    GL11.glDisable(GL11.GL_ALPHA_TEST);
    GL11.glDisable(GL11.GL_LIGHTING);
    GL11.glDisable(GL11.GL_COLOR_MATERIAL);
    GL11.glDisable(GL11.GL_FOG);
    GL11.glDisable(GL11.GL_CULL_FACE);
    GL11.glDisable(GL11.GL_POLYGON_OFFSET_FILL);

    GL11.glEnable(GL11.GL_DEPTH_TEST);
    GL11.glDepthFunc(GL11.GL_LEQUAL);
    // Depth is tested but never written, so labels do not hide one another or anything drawn
    // later.
    GL11.glDepthMask(false);

    GL11.glEnable(GL11.GL_BLEND);
    GL14.glBlendEquation(GL14.GL_FUNC_ADD);
    // Colour blends by source alpha, while the factors zero and one leave destination alpha
    // unchanged.
    GL14.glBlendFuncSeparate(
        GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ZERO, GL11.GL_ONE);
  }

  private static final String PREFIX = "TNT ";

  private void drawLabel(
      TntProjection.Point point,
      String time,
      int timeColor,
      int prefixColor,
      boolean background,
      boolean shadow) {
    // For example, a prefix 24 pixels wide and a time 18 wide give a width of 42. The label then
    // spans point.x - 21 to point.x + 21 and ends one pixel above the anchor.
    final int prefixWidth = Math.round(font.width(PREFIX));
    final int width = prefixWidth + Math.round(font.width(time));
    final int x = point.x - width / 2;
    final int y = point.y - font.drawHeight - 1;

    // The translucent black box extends 3 pixels past the text on each side and 1 pixel above and
    // below it.
    if (background) {
      GL11.glColor4f(0.0F, 0.0F, 0.0F, 0.55F);
      GL11.glRecti(x - 3, y - 1, x + width + 3, y + font.drawHeight + 1);
    }

    // Unless the font uses the game's text, a dark translucent copy offset by one pixel is drawn
    // first as the shadow; the shadow flag is also passed on to the main draw calls.
    if (shadow && !font.usesGameText()) {
      font.draw(PREFIX, x + 1, y + 1, 0xC0000000, 0);
      font.draw(time, x + prefixWidth + 1, y + 1, 0xC0000000, 0);
    }

    font.draw(PREFIX, x, y, prefixColor, 0, shadow);
    font.draw(time, x + prefixWidth, y, timeColor, 0, shadow);
  }

  /**
   * A repeated call finds font null and does nothing, and the next drawLabels() creates a new
   * font.
   */
  void dispose() {
    if (font != null) {
      font.dispose();
      font = null;
    }
  }
}
