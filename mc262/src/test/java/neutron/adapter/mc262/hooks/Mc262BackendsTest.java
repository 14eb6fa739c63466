/*
 * Opens the 26.2 and 26.3 adapter through Mc262Factory over a made game (MadeGame) holding the
 * members game-members.txt lists for the game, renderer, hooks and session: on 26.3 alone the
 * adapter hands out SDL's relative mouse scaling hint (SdlRawInput), here on made SDL classes whose
 * driver is x11.
 */
package neutron.adapter.mc262.hooks;

import static neutron.adapter.symbols.MadeGame.method;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import neutron.adapter.mc262.Mc262Factory;
import neutron.adapter.symbols.MadeGame;
import neutron.shaded.asm.ClassWriter;
import neutron.shaded.asm.Opcodes;
import neutron.spi.VersionAdapter;
import neutron.spi.port.RawInputScalingAccess;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Mc262BackendsTest implements Opcodes {
    private static final String HINTS = "org/lwjgl/sdl/SDLHints";
    /** 26.3's members beyond those of 26.2 in game-members.txt. */
    private static final String LATE = """
            net/minecraft/client/gui/GuiGraphicsExtractor#blit(Lcom/mojang/renderpearl/api/pipeline/RenderPipeline;Lnet/minecraft/resources/Identifier;IIFFIIIIIII)V
            static com/mojang/renderpearl/api/textures/FilterMode#LINEAR
            com/mojang/blaze3d/systems/SamplerCache#getClampToEdge(Lcom/mojang/renderpearl/api/textures/FilterMode;)Lcom/mojang/renderpearl/api/textures/GpuSampler;
            net/minecraft/client/Minecraft#textInputManager()Lcom/mojang/blaze3d/platform/TextInputManager;
            com/mojang/blaze3d/platform/TextInputManager#startTextInput(Ljava/lang/Object;)V
            com/mojang/blaze3d/platform/TextInputManager#stopTextInput(Ljava/lang/Object;)V
            com/mojang/blaze3d/platform/TextInputManager#setTextInputArea(IIII)V
            net/minecraft/client/input/KeyEvent#keycode()I
            net/minecraft/client/gui/screens/Screen#isInputCaptured()Z
            """;

    @TempDir Path resources;

    @Test
    void on26_2SdlsMouseScalingIsNotHandedOut() throws Exception {
        MadeGame game = new MadeGame(resources, "26.2", MadeGame.members(getClass()));
        VersionAdapter adapter = new Mc262Factory().open(game.host(), game.names());
        assertTrue(adapter.feature(RawInputScalingAccess.class).isEmpty(), game.log.toString());
    }

    @Test
    void on26_3SdlsMouseScalingIsHandedOutAndPutBack() throws Exception {
        MadeGame game = new MadeGame(resources, "26.3", MadeGame.members(getClass()) + LATE);
        game.define(video());
        Class<?> hints = game.define(hints());
        RawInputScalingAccess scaling = new Mc262Factory().open(game.host(), game.names())
                .feature(RawInputScalingAccess.class).orElseThrow();
        scaling.enable(true);
        assertEquals("1", hints.getField("value").get(null));
        scaling.restore();
        assertNull(hints.getField("value").get(null));
    }

    /** SDL's video subsystem, on the x11 driver. */
    private static byte[] video() {
        ClassWriter out = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
        out.visit(V17, ACC_PUBLIC, "org/lwjgl/sdl/SDLVideo", null, "java/lang/Object", null);
        method(out, ACC_PUBLIC | ACC_STATIC, "SDL_GetCurrentVideoDriver", "()Ljava/lang/String;", code -> {
            code.visitLdcInsn("x11");
            code.visitInsn(ARETURN);
        });
        return out.toByteArray();
    }

    /** SDL's hints, holding the one hint's value in value: null while it is unset. */
    private static byte[] hints() {
        String text = "Ljava/lang/String;", chars = "Ljava/lang/CharSequence;";
        ClassWriter out = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
        out.visit(V17, ACC_PUBLIC, HINTS, null, "java/lang/Object", null);
        out.visitField(ACC_PUBLIC | ACC_STATIC | ACC_FINAL, "SDL_HINT_MOUSE_RELATIVE_SYSTEM_SCALE", text, null,
                "SDL_MOUSE_RELATIVE_SYSTEM_SCALE");
        out.visitField(ACC_PUBLIC | ACC_STATIC, "value", text, null, null);
        method(out, ACC_PUBLIC | ACC_STATIC, "SDL_GetHint", "(" + chars + ")" + text, code -> {
            code.visitFieldInsn(GETSTATIC, HINTS, "value", text);
            code.visitInsn(ARETURN);
        });
        method(out, ACC_PUBLIC | ACC_STATIC, "SDL_SetHint", "(" + chars + chars + ")Z", code -> {
            code.visitVarInsn(ALOAD, 1);
            code.visitMethodInsn(INVOKEINTERFACE, "java/lang/CharSequence", "toString", "()" + text, true);
            code.visitFieldInsn(PUTSTATIC, HINTS, "value", text);
            code.visitInsn(ICONST_1);
            code.visitInsn(IRETURN);
        });
        method(out, ACC_PUBLIC | ACC_STATIC, "SDL_ResetHint", "(" + chars + ")Z", code -> {
            code.visitInsn(ACONST_NULL);
            code.visitFieldInsn(PUTSTATIC, HINTS, "value", text);
            code.visitInsn(ICONST_1);
            code.visitInsn(IRETURN);
        });
        return out.toByteArray();
    }
}
