/*
 * Writes OpenGL and renderer state into a hand debug report. append records renderer and item
 * fields by reflection, then driver and array state, then compares live GL values with the fields
 * of a cached state class. The comparisons are driven by rows of a bundled resource. Per-unit
 * queries temporarily change the active or client texture unit and always restore it. Each value
 * is written on its own line, and a failed read becomes an "unavailable" entry instead of stopping
 * the report.
 */
package neutron.core.module.render;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Supplier;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GLContext;

final class HandGlSnapshot {
    private final StringBuilder out;
    /**
     * Reusable 16-element direct buffers for GL queries that return arrays; no query here reads
     * more than 16 entries.
     */
    private final FloatBuffer floats = BufferUtils.createFloatBuffer(16);
    private final IntBuffer ints = BufferUtils.createIntBuffer(16);
    private final ByteBuffer bytes = BufferUtils.createByteBuffer(16);
    /**
     * The cached state class found by cached, or null; compare reports the cache as unavailable
     * when it is null.
     */
    private Class<?> cache;

    private HandGlSnapshot(StringBuilder out) { this.out = out; }

    /**
     * Errors from item and driver are caught line by line. A failure inside cached, such as an
     * unreadable resource, propagates to the caller.
     */
    static void append(StringBuilder out, Object renderer, float ticks) throws Exception {
        HandGlSnapshot snap = new HandGlSnapshot(out);
        snap.item(renderer, ticks);
        snap.driver();
        snap.cached(renderer.getClass().getClassLoader());
    }

    static void appendPose(StringBuilder out, boolean map) {
        HandGlSnapshot snap = new HandGlSnapshot(out);
        snap.value(map ? "map draw modelview" : "held model draw modelview", () -> snap.vector(GL11.GL_MODELVIEW_MATRIX, 16, false));
    }

    /**
     * Never throws. On failure it returns an "unavailable (...)" string, which callers check with
     * instanceof String.
     */
    private static Object field(Object owner, String... names) {
        try { return HandDebugValues.read(owner, 0, names); }
        catch (Throwable error) { return "unavailable (" + error + ")"; }
    }

    /**
     * Each field is looked up under several alternative names, tried in order.
     */
    private void item(Object renderer, float ticks) {
        value("debugView", () -> field(renderer, "debugView", "field_175078_W", "W"));
        Object mc = field(renderer, "mc", "field_78531_r", "h");
        Object settings = field(mc, "gameSettings", "field_71474_y", "t");
        value("thirdPersonView", () -> field(settings, "thirdPersonView", "field_74320_O", "aB"));
        value("hideGUI", () -> field(settings, "hideGUI", "field_74319_N", "aA"));
        Object item = field(renderer, "itemRenderer", "field_78516_c", "c");
        // A null or a failure string means the item renderer could not be read, so the
        // item-specific lines are skipped.
        if (item == null || item instanceof String) { out.append("\nitemRenderer=").append(item); return; }
        value("itemToRender", () -> String.valueOf(field(item, "itemToRender", "field_78453_b", "d")));
        Object prev = field(item, "prevEquippedProgress", "field_78451_d", "f");
        Object now = field(item, "equippedProgress", "field_78454_c", "e");
        out.append("\nprevEquippedProgress=").append(prev).append(" equippedProgress=").append(now);
        if (now instanceof Float && prev instanceof Float) {
            // Interpolates between ticks. Example: prev 0.5, now 1.0 and ticks 0.5 give 0.75, so
            // the offset is 0.25.
            float equip = (Float) prev + ((Float) now - (Float) prev) * ticks;
            out.append(" hand equip offset=").append(1.0F - equip);
        }
    }

    /**
     * Catches Throwable so one failed GL or reflection read produces one unavailable line and the
     * report continues.
     */
    private void value(String label, Supplier<?> read) {
        out.append('\n').append(label).append('=');
        try { out.append(read.get()); } catch (Throwable error) { out.append("unavailable (").append(error).append(')'); }
    }

    /**
     * The size argument must not exceed 16, the capacity of the shared buffers.
     */
    private String vector(int parameter, int size, boolean integer) {
        if (integer) {
            GL11.glGetInteger(parameter, ints);
            int[] values = new int[size];
            for (int i = 0; i < size; i++) values[i] = ints.get(i);
            return Arrays.toString(values);
        }
        GL11.glGetFloat(parameter, floats);
        float[] values = new float[size];
        for (int i = 0; i < size; i++) values[i] = floats.get(i);
        return Arrays.toString(values);
    }

    private void driver() {
        value("GL renderer", () -> GL11.glGetString(GL11.GL_RENDERER));
        value("GL version", () -> GL11.glGetString(GL11.GL_VERSION));
        value("currentProgram", () -> GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM));
        value("matrixMode", () -> GL11.glGetInteger(GL11.GL_MATRIX_MODE));
        value("modelview", () -> vector(GL11.GL_MODELVIEW_MATRIX, 16, false));
        value("projection", () -> vector(GL11.GL_PROJECTION_MATRIX, 16, false));
        value("modelviewStackDepth", () -> GL11.glGetInteger(GL11.GL_MODELVIEW_STACK_DEPTH));
        value("projectionStackDepth", () -> GL11.glGetInteger(GL11.GL_PROJECTION_STACK_DEPTH));
        value("viewport", () -> vector(GL11.GL_VIEWPORT, 4, true));
        value("scissor", () -> GL11.glIsEnabled(GL11.GL_SCISSOR_TEST));
        value("scissorBox", () -> vector(GL11.GL_SCISSOR_BOX, 4, true));
        value("vertexArray", () -> GL11.glIsEnabled(GL11.GL_VERTEX_ARRAY));
        value("colorArray", () -> GL11.glIsEnabled(GL11.GL_COLOR_ARRAY));
        value("normalArray", () -> GL11.glIsEnabled(GL11.GL_NORMAL_ARRAY));
        value("indexArray", () -> GL11.glIsEnabled(GL11.GL_INDEX_ARRAY));
        value("edgeFlagArray", () -> GL11.glIsEnabled(GL11.GL_EDGE_FLAG_ARRAY));
        value("secondaryColorArray", () -> GL11.glIsEnabled(GL14.GL_SECONDARY_COLOR_ARRAY));
        value("fogCoordArray", () -> GL11.glIsEnabled(GL14.GL_FOG_COORDINATE_ARRAY));
        value("arrayBuffer", () -> GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING));
        value("elementArrayBuffer", () -> GL11.glGetInteger(GL15.GL_ELEMENT_ARRAY_BUFFER_BINDING));
        value("clientActiveUnit", () -> GL11.glGetInteger(GL13.GL_CLIENT_ACTIVE_TEXTURE) - GL13.GL_TEXTURE0);
        // The loop below moves the client active texture unit. The previous unit is saved here and
        // restored in finally, so rendering after the snapshot sees the same client state.
        int client = GL11.glGetInteger(GL13.GL_CLIENT_ACTIVE_TEXTURE);
        int count = GL11.glGetInteger(GL20.GL_MAX_TEXTURE_COORDS);
        try {
            for (int unit = 0; unit < count; unit++) {
                GL13.glClientActiveTexture(GL13.GL_TEXTURE0 + unit);
                value("texCoordArray[" + unit + "]", () -> GL11.glIsEnabled(GL11.GL_TEXTURE_COORD_ARRAY));
            }
        } finally {
            GL13.glClientActiveTexture(client);
        }
    }

    /**
     * Reads the comparison resource. Each row is space-separated: the label and first field path,
     * the query kind, the GL parameter as a decimal integer, a component index, and two
     * alternative field paths. Rows starting with # and empty rows are skipped.
     */
    private void cached(ClassLoader loader) throws Exception {
        // The class is loaded without running its static initializer, and the first name that
        // resolves wins.
        for (String name : new String[]{"net.minecraft.client.renderer.GlStateManager", "bfl"}) {
            try { cache = Class.forName(name, false, loader); break; } catch (ClassNotFoundException ignored) {}
        }
        if (cache == null) out.append("\nGlStateManager class unavailable");
        int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        int fixed = GL11.glGetInteger(GL13.GL_MAX_TEXTURE_UNITS);
        // Without OpenGL 2.0 the combined image unit limit cannot be queried, so the
        // fixed-function unit count is used instead.
        int combined = GLContext.getCapabilities().OpenGL20 ? GL11.glGetInteger(GL20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS) : fixed;
        Object textures = cache == null ? null : field(cache, "textureState", "field_179174_p", "p");
        // Units compared when the cached texture array cannot be read.
        int slots = 2;
        if (textures != null && textures.getClass().isArray()) slots = Array.getLength(textures);
        else out.append("\ntexture cache array unavailable: ").append(textures);
        try (BufferedReader rows = new BufferedReader(new InputStreamReader(
                HandGlSnapshot.class.getResourceAsStream("/neutron/hand-gl-cache.txt"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = rows.readLine()) != null) {
                if (line.startsWith("#") || line.isEmpty()) continue;
                String[] spec = line.split(" ");
                String query = spec[1];
                int count = 1;
                // Repeated queries run once per unit or light, limited by both the cache's array
                // length and what the driver reports. Example: 4 cached slots and 8 fixed units
                // give 4 textureEnable rows.
                if (query.equals("light")) count = Math.min(8, GL11.glGetInteger(GL11.GL_MAX_LIGHTS));
                if (query.equals("textureEnable")) count = Math.min(slots, fixed);
                if (query.equals("textureBinding")) count = Math.min(slots, combined);
                boolean texture = query.startsWith("texture");
                try {
                    for (int unit = 0; unit < count; unit++) {
                        // Texture queries switch the active unit for each index. The finally block
                        // restores the unit read earlier, leaving the game's state unchanged.
                        if (texture) GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
                        compare(spec, unit);
                    }
                } finally { if (texture) GL13.glActiveTexture(active); }
            }
        }
    }

    private void compare(String[] spec, int index) {
        // Example: "textureState[].textureName" with index 1 is labelled
        // "textureState[1].textureName".
        String label = spec[0].replace("[]", "[" + index + "]");
        out.append('\n');
        try {
            // The live value is read first. If the cache read fails, the live value is still
            // reported; only a failed GL query loses the whole line.
            Object real = query(spec[1], Integer.parseInt(spec[2]), spec[3], index);
            try {
                if (cache == null) throw new ClassNotFoundException("GlStateManager");
                // spec[0] is both the label and the first field path, and the index selects the
                // element for any [] part.
                Object saved = HandDebugValues.read(cache, index, spec[0], spec[4], spec[5]);
                out.append(HandDebugValues.format(label, real, saved));
            } catch (Throwable error) {
                out.append(label).append(" real=").append(real).append(" cache unavailable (").append(error).append(')');
            }
        } catch (Throwable error) {
            out.append(label).append(" query unavailable (").append(error).append(')');
        }
    }

    private Object query(String query, int parameter, String component, int index) {
        switch (query) {
            // Lights are addressed as the base parameter plus the index, which relies on
            // consecutive light enums.
            case "light": return GL11.glIsEnabled(parameter + index);
            case "textureEnable":
            case "enable": return GL11.glIsEnabled(parameter);
            case "unit": return GL11.glGetInteger(parameter) - GL13.GL_TEXTURE0;
            case "bool": return GL11.glGetBoolean(parameter);
            case "bools":
                GL11.glGetBoolean(parameter, bytes);
                // The component picks one entry of a multi-value query, for example one channel of
                // a colour mask.
                return bytes.get(Integer.parseInt(component)) != 0;
            case "floats":
                GL11.glGetFloat(parameter, floats);
                return floats.get(Integer.parseInt(component));
            case "float": return GL11.glGetFloat(parameter);
            case "double": return GL11.glGetDouble(parameter);
            case "texgen": return GL11.glGetTexGeni(parameter, GL11.GL_TEXTURE_GEN_MODE);
            case "int":
            case "textureBinding": return GL11.glGetInteger(parameter);
            default: throw new IllegalArgumentException(query);
        }
    }
}
