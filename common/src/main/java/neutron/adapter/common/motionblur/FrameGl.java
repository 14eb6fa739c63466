/*
 * Declares the OpenGL 4.5 calls the motion-blur code uses and binds them at runtime to LWJGL's
 * GL45C class, found through a given class loader. open returns null when the current context
 * lacks OpenGL 4.5. Otherwise it returns a dynamic proxy that forwards each interface method to
 * the static LWJGL method with the same name and parameter types.
 */
package neutron.adapter.common.motionblur;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;

interface FrameGl {
  /**
   * Capabilities are read from the GL context current on the calling thread. A missing class or
   * method throws ReflectiveOperationException instead of returning null.
   */
  static FrameGl open(ClassLoader loader) throws ReflectiveOperationException {
    Class<?> api = Class.forName("org.lwjgl.opengl.GL45C", false, loader);
    Object caps = Class.forName("org.lwjgl.opengl.GL", false, loader).getMethod("getCapabilities").invoke(null);
    if (!caps.getClass().getField("OpenGL45").getBoolean(caps)) return null;
    HashMap<Method, Method> calls = new HashMap<>();
    // Every method whose name starts with gl is resolved here, so a signature mismatch fails at
    // open and not during rendering; open itself does not match and is skipped.
    for (Method m : FrameGl.class.getDeclaredMethods())
      if (m.getName().startsWith("gl")) calls.put(m, api.getMethod(m.getName(), m.getParameterTypes()));
    return (FrameGl) Proxy.newProxyInstance(FrameGl.class.getClassLoader(), new Class<?>[]{FrameGl.class},
        (proxy, method, args) -> {
          try {
            // The receiver is null because the LWJGL methods are static.
            return calls.get(method).invoke(null, args);
          } catch (InvocationTargetException failure) {
            // Unwraps the reflective wrapper so callers see the GL library's own exception or
            // error.
            throw failure.getCause();
          }
        });
  }

  int glGetInteger(int pname);
  int glGetIntegeri(int pname, int index);
  boolean glIsEnabledi(int target, int index);
  int glCreateShaderProgramv(int type, CharSequence sources);
  int glGetProgrami(int program, int pname);
  String glGetProgramInfoLog(int program);
  void glUseProgram(int program);
  void glDeleteProgram(int program);
  void glProgramUniform4f(int program, int location, float v0, float v1, float v2, float v3);
  void glProgramUniform1f(int program, int location, float v0);
  int glGetTextureLevelParameteri(int texture, int level, int pname);
  int glCreateTextures(int target);
  void glTextureStorage2D(int texture, int levels, int internalformat, int width, int height);
  void glDeleteTextures(int texture);
  int glCreateFramebuffers();
  void glNamedFramebufferTexture(int framebuffer, int attachment, int texture, int level);
  int glCheckNamedFramebufferStatus(int framebuffer, int target);
  int glGetNamedFramebufferAttachmentParameteri(int framebuffer, int attachment, int pname);
  void glDeleteFramebuffers(int framebuffers);
  void glBlitNamedFramebuffer(int readFramebuffer, int drawFramebuffer, int srcX0, int srcY0, int srcX1, int srcY1, int dstX0, int dstY0, int dstX1, int dstY1, int mask, int filter);
  void glCopyImageSubData(int srcName, int srcTarget, int srcLevel, int srcX, int srcY, int srcZ, int dstName, int dstTarget, int dstLevel, int dstX, int dstY, int dstZ, int width, int height, int depth);
  void glBindImageTexture(int unit, int texture, int level, boolean layered, int layer, int access, int format);
  void glDispatchCompute(int numGroupsX, int numGroupsY, int numGroupsZ);
  void glMemoryBarrier(int barriers);
}
