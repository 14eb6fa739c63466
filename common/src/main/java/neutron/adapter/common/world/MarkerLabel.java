/*
 * Draws text labels pinned to world points so that they face the camera and keep a steady
 * on-screen size. The constructor binds method handles once, for the client's camera, window
 * height, field of view and font. Both drawing entry points first call plane, which measures how
 * far the point lies along the camera's view direction and turns that into a world size per layout
 * unit. A null plane means nothing is drawn. The Plane maps offsets along the camera's right, up
 * and toward-viewer axes to world coordinates, which are passed to OverlayFrame as quads and text
 * runs.
 */
package neutron.adapter.common.world;

import java.lang.invoke.MethodHandle;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.port.WorldMarkers;

final class MarkerLabel {
   private final Object client;
   private final MethodHandle renderer;
   private final MethodHandle camera;
   private final MethodHandle position;
   private final MethodHandle yaw;
   private final MethodHandle pitch;
   private final MethodHandle x;
   private final MethodHandle y;
   private final MethodHandle z;
   private final MethodHandle font;
   private final MethodHandle width;
   private final MethodHandle window;
   private final MethodHandle height;
   private final MethodHandle fov;
   /**
    * Package-visible and null when buffered is true; otherwise bound to TextGizmo$Style#withScale.
    */
   final MethodHandle scale;
   private final QuadBindings quads;

   /**
    * The buffered flag picks the getPosition, getYRot and getXRot camera getters when true and
    * position, yRot and xRot when false, and it also decides whether scale is bound.
    */
   MarkerLabel(String release, MemberBindings bindings, Object client, boolean buffered) {
      this.client = client;
      this.renderer = bindings.bind("net/minecraft/client/Minecraft#gameRenderer", MemberBindings.Kind.GET);
      this.font = bindings.bind("net/minecraft/client/Minecraft#font", MemberBindings.Kind.GET);
      this.width = bindings.bind("net/minecraft/client/gui/Font#width(Ljava/lang/String;)I", MemberBindings.Kind.VIRTUAL);
      this.camera = bindings.bind(!release.equals("26.2") && !release.equals("26.3") ? "net/minecraft/client/renderer/GameRenderer#getMainCamera()Lnet/minecraft/client/Camera;" : "net/minecraft/client/renderer/GameRenderer#mainCamera()Lnet/minecraft/client/Camera;", MemberBindings.Kind.VIRTUAL);
      this.window = bindings.bind("net/minecraft/client/Minecraft#getWindow()Lcom/mojang/blaze3d/platform/Window;", MemberBindings.Kind.VIRTUAL);
      this.height = bindings.bind("com/mojang/blaze3d/platform/Window#getHeight()I", MemberBindings.Kind.VIRTUAL);
      // Releases starting with "26." read the field of view from Camera itself; others bind the
      // renderer's getFov taking a camera, and plane tells the two forms apart by the handle's
      // parameter count.
      if (release.startsWith("26.")) {
         this.fov = bindings.bind("net/minecraft/client/Camera#getFov()F", MemberBindings.Kind.VIRTUAL);
      } else {
         // 1.20.1 returns the field of view as a double, later releases as a float
         String result = release.equals("1.20.1") ? "D" : "F";
         this.fov = bindings.bind("net/minecraft/client/renderer/GameRenderer#getFov(Lnet/minecraft/client/Camera;FZ)" + result, MemberBindings.Kind.VIRTUAL);
      }

      this.position = bindings.bind(buffered ? "net/minecraft/client/Camera#getPosition()Lnet/minecraft/world/phys/Vec3;" : "net/minecraft/client/Camera#position()Lnet/minecraft/world/phys/Vec3;", MemberBindings.Kind.VIRTUAL);
      this.yaw = bindings.bind(buffered ? "net/minecraft/client/Camera#getYRot()F" : "net/minecraft/client/Camera#yRot()F", MemberBindings.Kind.VIRTUAL);
      this.pitch = bindings.bind(buffered ? "net/minecraft/client/Camera#getXRot()F" : "net/minecraft/client/Camera#xRot()F", MemberBindings.Kind.VIRTUAL);
      this.x = bindings.bind("net/minecraft/world/phys/Vec3#x", MemberBindings.Kind.GET);
      this.y = bindings.bind("net/minecraft/world/phys/Vec3#y", MemberBindings.Kind.GET);
      this.z = bindings.bind("net/minecraft/world/phys/Vec3#z", MemberBindings.Kind.GET);
      this.quads = new QuadBindings(bindings, buffered);
      this.scale = buffered ? null : bindings.bind("net/minecraft/gizmos/TextGizmo$Style#withScale(F)Lnet/minecraft/gizmos/TextGizmo$Style;", MemberBindings.Kind.VIRTUAL);
   }

   // Builds a camera-facing plane at the point, or null when the point is behind the camera or the scale is unusable.
   private MarkerLabel.Plane plane(WorldMarkers.Point hit, float size) throws Throwable {
      Object gameRenderer = this.renderer.invoke(this.client);
      Object view = this.camera.invoke(gameRenderer);
      Object pos = this.position.invoke(view);
      double dx = hit.x - (double)this.x.invoke(pos);
      double dy = hit.y - (double)this.y.invoke(pos);
      double dz = hit.z - (double)this.z.invoke(pos);
      double ry = Math.toRadians((float)this.yaw.invoke(view));
      double rp = Math.toRadians((float)this.pitch.invoke(view));
      double sy = Math.sin(ry);
      double cy = Math.cos(ry);
      double sp = Math.sin(rp);
      double cp = Math.cos(rp);
      // Projects the offset onto the camera's forward vector (-sin yaw·cos pitch, -sin pitch, cos
      // yaw·cos pitch), giving the distance in front of the camera; points behind it or closer
      // than 0.05 produce no plane.
      double depth = -sy * cp * dx - sp * dy + cy * cp * dz;
      if (depth < 0.05) {
         return null;
      } else {
         // A zero or negative window height would make the division below meaningless, so it
         // yields no plane.
         int pixels = (int)this.height.invoke(this.window.invoke(this.client));
         if (pixels <= 0) {
            return null;
         } else {
            // A one-parameter handle is the Camera form; the other form is called with the
            // renderer, the camera, partial tick 1.0 and true.
            double degrees = this.fov.type().parameterCount() == 1 ? (float)this.fov.invoke(view) : (double)this.fov.invoke(gameRenderer, view, 1.0F, true);
            // 2·depth·tan(fov/2) is the world height visible at that depth, so dividing by the
            // pixel height gives world size per pixel; e.g. depth 10, fov 70 and 1080 pixels give
            // about 0.01297, times 1.75 and size 1 is about 0.0227.
            float unit = (float)(depth * 2.0 * Math.tan(Math.toRadians(degrees) / 2.0) / pixels * 1.75 * size);
            // A zero, negative, NaN or infinite unit yields no plane rather than a degenerate one.
            return unit > 0.0F && Float.isFinite(unit) ? new MarkerLabel.Plane(hit.x, hit.y, hit.z, cy, sy, cp, sp, unit) : null;
         }
      }
   }

   void countdown(OverlayFrame frame, WorldMarkers.Point hit, String prefix, int prefixColor, String value, int color, boolean shadow, boolean background) throws Throwable {
      MarkerLabel.Plane plane = this.plane(hit, 1.0F);
      if (plane != null) {
         Object face = this.font.invoke(this.client);
         int left = (int)this.width.invoke(face, prefix);
         int right = (int)this.width.invoke(face, value);
         // Half the combined width of both runs plus 2 units of padding on each side.
         double half = (left + right) * 0.5 + 2.0;
         if (background) {
            frame.quad(this.quads, new double[][]{plane.point(-half, 11.0, 0.0), plane.point(-half, 0.0, 0.0), plane.point(half, 0.0, 0.0), plane.point(half, 11.0, 0.0)}, -1946157056);
         }

         // Centers of the two runs laid side by side from -(L+R)/2: the prefix center is -R/2 and
         // the value center L/2; e.g. widths L=20 and R=10 give -5 and 10.
         this.run(frame, plane, prefix, -right * 0.5, prefixColor, shadow);
         this.run(frame, plane, value, left * 0.5, color, shadow);
      }
   }

   private void run(OverlayFrame frame, MarkerLabel.Plane plane, String text, double center, int color, boolean shadow) throws Throwable {
      // skip text that is almost fully transparent
      if (color >>> 24 >= 4) {
         if (shadow) {
            // The shadow keeps only the alpha byte, so it is black, shifted one unit right and one
            // down, at towards 0.15 so the main text at 0.25 draws in front of it.
            frame.text(this, text, plane.point(center + 1.0, 8.0, 0.15), color & -16777216, plane.unit);
         }

         frame.text(this, text, plane.point(center, 9.0, 0.25), color, plane.unit);
      }
   }

   void draw(OverlayFrame frame, WorldMarkers.Point hit, String[] lines, int color, float size, boolean shadow, int background) throws Throwable {
      MarkerLabel.Plane base = this.plane(hit, size);
      if (base != null) {
         double cy = base.cosY;
         double sy = base.sinY;
         double cp = base.cosP;
         double sp = base.sinP;
         float unit = base.unit;
         // Block height is 10 units per line plus 4 below; e.g. 3 lines give top 34, lines at up
         // 34, 24 and 14, and a background spanning 4 to 35.
         int top = 4 + 10 * lines.length;
         Object face = this.font.invoke(this.client);
         int widest = 0;

         for (String line : lines) {
            widest = Math.max(widest, (int)this.width.invoke(face, line));
         }

         double half = widest * 0.5 + 2.0;
         // Components of the surface normal along the label's right and up axes, the same axes
         // Plane.point uses.
         double right = -cy * hit.nx - sy * hit.nz;
         double up = -sp * sy * hit.nx + cp * hit.ny + sp * cy * hit.nz;
         // push the label off the surface along its normal so it does not clip into it
         double clearance = unit * (half * Math.abs(right) + Math.max(2.0 * up, -(top + 1) * up));
         // The label reaches half units sideways and from 2 below to top+1 above the anchor, so
         // clearance is how far its farthest corner would sink behind a tilted surface; the push
         // is at least 0.001 and at most 0.125 world units.
         double offset = Math.min(0.125, clearance + 0.001);
         MarkerLabel.Plane plane = new MarkerLabel.Plane(hit.x + hit.nx * offset, hit.y + hit.ny * offset, hit.z + hit.nz * offset, cy, sy, cp, sp, unit);
         // A diamond of radius 2 units marks the anchor itself in the label color.
         frame.quad(this.quads, new double[][]{plane.point(0.0, 2.0, 0.15), plane.point(-2.0, 0.0, 0.15), plane.point(0.0, -2.0, 0.15), plane.point(2.0, 0.0, 0.15)}, color);
         // The background quad is drawn only when its alpha byte is non-zero.
         if (background >>> 24 != 0) {
            frame.quad(this.quads, new double[][]{plane.point(-half, top + 1, 0.15), plane.point(-half, 4.0, 0.15), plane.point(half, 4.0, 0.15), plane.point(half, top + 1, 0.15)}, background);
         }

         // Shadow alpha is the text alpha scaled by a fixed factor and rounded; the shadow is
         // black and skipped when that alpha is below 4.
         int shadowAlpha = Math.round((color >>> 24) * 0.8156863F);
         int line = top;

         for (int i = 0; i < lines.length; ++i) {
            if (shadow && shadowAlpha >= 4) {
               frame.text(this, lines[i], plane.point(1.0, line - 1, 0.25), shadowAlpha << 24, unit);
            }

            // Only the first line uses the given color; later lines keep its alpha but force the
            // RGB bits to white.
            int ink = i == 0 ? color : color | 0xFFFFFF;
            // Layers step toward the viewer, with background and diamond at 0.15, shadow at 0.25
            // and text at 0.35, so each draws over the one before.
            frame.text(this, lines[i], plane.point(0.0, line, 0.35), ink, unit);
            line -= 10;
         }
      }
   }

   private record Plane(double x, double y, double z, double cosY, double sinY, double cosP, double sinP, float unit) {
      // maps camera-relative offsets (right, up, towards the viewer) to world coordinates
      double[] point(double right, double up, double towards) {
         // Offsets are multiplied by unit, so they are given in the same units as font widths.
         return new double[]{this.x + this.unit * (-this.cosY * right - this.sinP * this.sinY * up + this.cosP * this.sinY * towards), this.y + this.unit * (this.cosP * up + this.sinP * towards), this.z + this.unit * (-this.sinY * right + this.sinP * this.cosY * up - this.cosP * this.cosY * towards)};
      }
   }
}
