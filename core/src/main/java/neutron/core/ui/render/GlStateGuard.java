/*
 * Brackets fixed-function drawing. A begin call saves the bound shader program, pushes every
 * attribute group and unbinds the program. end rebinds the saved program and pops the attributes.
 * Each begin must be paired with one end that takes its return value.
 */
package neutron.core.ui.render;

import org.lwjgl.opengl.ARBMultitexture;
import org.lwjgl.opengl.ContextCapabilities;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GLContext;

/** Scoped fixed-function OpenGL state around immediate-mode drawing. */
public final class GlStateGuard {
    private GlStateGuard() {
    }

    /**
     * Push all attribute state and unbind any shader program.
     *
     * @return the previously bound program, or -1 without OpenGL 2.0
     */
    public static int beginFixedFunction() {
        int program = GLContext.getCapabilities().OpenGL20 ? GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM) : -1;
        // All attribute bits.
        GL11.glPushAttrib(1048575);
        // Program 0 means none is bound, so only a real program is unbound.
        if (program > 0) {
            GL20.glUseProgram(0);
        }
        return program;
    }

    /** Like {@link #beginFixedFunction()}, and disable 2D texturing on units 0 and 1 and color material. */
    public static int beginUntextured() {
        int program = beginFixedFunction();
        ContextCapabilities caps = GLContext.getCapabilities();
        // Unit 1 is reached through core 1.3 or the ARB extension, and unit 0 is selected again
        // afterwards; with neither, only the single unit is disabled.
        if (caps.OpenGL13) {
            GL13.glActiveTexture(GL13.GL_TEXTURE1);
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
        } else if (caps.GL_ARB_multitexture) {
            ARBMultitexture.glActiveTextureARB(GL13.GL_TEXTURE1);
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            ARBMultitexture.glActiveTextureARB(GL13.GL_TEXTURE0);
        }
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glDisable(GL11.GL_COLOR_MATERIAL);
        return program;
    }

    /** Restore the program returned by a begin call and pop the attribute state. */
    public static void end(int program) {
        // Any non-negative value, 0 included, is rebound, while -1 from a context without OpenGL
        // 2.0 skips the GL20 call.
        if (program >= 0) {
            GL20.glUseProgram(program);
        }
        GL11.glPopAttrib();
    }
}
