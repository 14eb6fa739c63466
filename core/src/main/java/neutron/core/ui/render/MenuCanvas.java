/*
 * Adapts the Canvas drawing interface onto a Renderer, so menu code can draw through one set of
 * calls. Shapes, clipping and shadows go straight to the renderer. Transforms use the renderer's
 * matrix stack, so each pushTransform must be matched by a popTransform. Text calls turn a face
 * name and a size into one of the renderer's fonts, plus a scale factor that only the icon face
 * ever uses.
 */
package neutron.core.ui.render;

import neutron.spi.Canvas;

public final class MenuCanvas implements Canvas {
   private final Renderer renderer;

   public MenuCanvas(Renderer renderer) {
      this.renderer = renderer;
   }

   @Override
   public void pushTransform(float x, float y, float sx, float sy, float angle) {
      Renderer.pushTransform(x, y, sx, sy, angle);
   }

   @Override
   public void popTransform() {
      Renderer.popTransform();
   }

   @Override
   public void pushClip(float x, float y, float w, float h) {
      this.renderer.pushScissor(x, y, w, h);
   }

   @Override
   public void popClip() {
      this.renderer.popScissor();
   }

   @Override
   public void rect(float x, float y, float w, float h, int c) {
      this.renderer.rect(x, y, w, h, c);
   }

   @Override
   public void rounded(float x, float y, float w, float h, float r, int c) {
      this.renderer.rounded(x, y, w, h, r, c);
   }

   @Override
   public void ring(float x, float y, float w, float h, float r, float width, int c) {
      this.renderer.ring(x, y, w, h, r, width, c);
   }

   @Override
   public void shadow(float x, float y, float w, float h, float blur, float a) {
      this.renderer.shadow(x, y, w, h, blur, a);
   }

   @Override
   public void hueStrip(float x, float y, float w, float h, int a) {
      this.renderer.hueStrip(x, y, w, h, a);
   }

   /**
    * Sizes are compared exactly, so only the listed sizes pick the special fonts. For example,
    * "bold" at 20 gives title, at 13 gives semibold, and at any other size gives brand. An unknown
    * face throws instead of falling back to a default.
    */
   private FontRenderer font(String face, float size) {
      return switch (face) {
         case "regular" -> this.renderer.caption;
         case "medium" -> size == 13.0F ? this.renderer.label : this.renderer.body;
         case "bold" -> size == 20.0F ? this.renderer.title : size == 13.0F ? this.renderer.semibold : this.renderer.brand;
         case "tile-name" -> this.renderer.tileName;
         case "key" -> this.renderer.key;
         case "icons" -> size == 28.0F ? this.renderer.compactIcons : this.renderer.icons;
         case "mono", "hud-mono" -> this.renderer.value;
         default -> throw new IllegalArgumentException("Unknown menu font " + face);
      };
   }

   /**
    * Icons at any size other than 28 are drawn from the icons font scaled by size/42. A size of 21
    * gives 0.5, and a size of 42 gives 1.
    */
   private static float scale(String face, float size) {
      return "icons".equals(face) && size != 28.0F ? size / 42.0F : 1.0F;
   }

   @Override
   public float textWidth(String face, float size, String text) {
      FontRenderer font = this.font(face, size);
      // Only "mono" measures with bundledWidth. "hud-mono" uses the same font but goes through the
      // ordinary width.
      return ("mono".equals(face) ? font.bundledWidth(text) : font.width(text)) * scale(face, size);
   }

   @Override
   public float lineHeight(String face, float size) {
      return this.font(face, size).drawHeight * scale(face, size);
   }

   @Override
   public void text(String face, float size, String text, float x, float y, int from, int to) {
      FontRenderer font = this.font(face, size);
      float scale = scale(face, size);
      // When from equals to, 0 is passed as the second colour; otherwise to is passed.
      int gradient = from == to ? 0 : to;
      if ("mono".equals(face)) {
         font.drawBundled(text, x, y, from, gradient);
      } else if (scale == 1.0F) {
         this.renderer.textGradient(font, text, x, y, from, gradient);
      } else {
         // The text is drawn at the origin inside a transform placed at (x, y). The finally block
         // pops the matrix even if drawing throws.
         this.pushTransform(x, y, scale, scale, 0.0F);
         try {
            this.renderer.textGradient(font, text, 0.0F, 0.0F, from, gradient);
         } finally {
            this.popTransform();
         }
      }
   }

   @Override
   public void centeredTextY(String face, float size, String text, float x, float centerY, int argb) {
      FontRenderer font = this.font(face, size);
      float scale = scale(face, size);
      if ("mono".equals(face)) {
         font.drawBundledCenteredY(text, x, centerY, argb);
      } else if (scale == 1.0F) {
         font.drawCenteredY(text, x, centerY, argb);
      } else {
         // This uses the same scaled-origin approach as text, with centerY as the anchor.
         this.pushTransform(x, centerY, scale, scale, 0.0F);
         try {
            font.drawCenteredY(text, 0.0F, 0.0F, argb);
         } finally {
            this.popTransform();
         }
      }
   }

   @Override
   public void image(String asset, float x, float y, float w, float h, int tint) {
      throw new UnsupportedOperationException("Legacy menu images use the wardrobe renderer");
   }
}
