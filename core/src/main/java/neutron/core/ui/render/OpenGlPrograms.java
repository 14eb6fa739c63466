/*
 * Builds GLSL programs from vertex and fragment source, throwing with the driver's log, cut at
 * 4096 characters, when compiling or linking fails.
 */
package neutron.core.ui.render;

import org.lwjgl.opengl.GL20;

final class OpenGlPrograms {
   private OpenGlPrograms() {
   }

   /**
    * Shaders are deleted in finally whether linking succeeds or not. A failed program is deleted
    * before the error is rethrown. If the vertex compile fails, compile has already cleaned up and
    * nothing else exists.
    */
   static int link(String vertSrc, String fragSrc) {
      int vert = compile(35633, vertSrc);
      int frag = 0;
      int prog = 0;

      try {
         frag = compile(35632, fragSrc);
         prog = GL20.glCreateProgram();
         if (prog == 0) {
            throw new IllegalStateException("Could not create an OpenGL program");
         }

         GL20.glAttachShader(prog, vert);
         GL20.glAttachShader(prog, frag);
         GL20.glLinkProgram(prog);
         if (GL20.glGetProgrami(prog, 35714) == 0) {
            throw new IllegalStateException("shader link failed: " + GL20.glGetProgramInfoLog(prog, 4096));
         }

         // The shaders are detached after a successful link so that the deletes in finally free
         // them right away.
         GL20.glDetachShader(prog, vert);
         GL20.glDetachShader(prog, frag);
         return prog;
      } catch (RuntimeException | Error failure) {
         if (prog != 0) {
            GL20.glDeleteProgram(prog);
         }

         throw failure;
      } finally {
         GL20.glDeleteShader(vert);
         if (frag != 0) {
            GL20.glDeleteShader(frag);
         }
      }
   }

   private static int compile(int type, String src) {
      int shader = GL20.glCreateShader(type);
      if (shader == 0) {
         throw new IllegalStateException("Could not create an OpenGL shader");
      } else {
         try {
            GL20.glShaderSource(shader, src);
            GL20.glCompileShader(shader);
            if (GL20.glGetShaderi(shader, 35713) == 0) {
               throw new IllegalStateException("shader compile failed: " + GL20.glGetShaderInfoLog(shader, 4096));
            }

            return shader;
         } catch (RuntimeException | Error failure) {
            GL20.glDeleteShader(shader);
            throw failure;
         }
      }
   }
}
