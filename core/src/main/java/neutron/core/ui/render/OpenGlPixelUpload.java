/*
 * Runs a pixel upload with unpack state pinned to the given alignment and zero row, pixel and skip
 * offsets. Any bound unpack buffer is set aside so the transfer reads client memory, and it is
 * rebound before the client attributes are popped.
 */
package neutron.core.ui.render;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;

final class OpenGlPixelUpload {
   private OpenGlPixelUpload() {
   }

   static void unpack(int alignment, boolean supportsBuffer, Runnable transfer) {
      int buffer = supportsBuffer ? GL11.glGetInteger(35055) : 0;
      GL11.glPushClientAttrib(1);
      try {
         if (buffer != 0) {
            GL15.glBindBuffer(35052, 0);
         }

         GL11.glPixelStorei(3317, alignment);
         GL11.glPixelStorei(3314, 0);
         GL11.glPixelStorei(3315, 0);
         GL11.glPixelStorei(3316, 0);
         transfer.run();
      } finally {
         if (buffer != 0) {
            GL15.glBindBuffer(35052, buffer);
         }

         GL11.glPopClientAttrib();
      }
   }
}
