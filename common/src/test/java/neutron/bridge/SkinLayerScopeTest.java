package neutron.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The patched model code's calls as the bridge routes them to the bound skin layer handles. */
class SkinLayerScopeTest {
    private static final List<String> calls = new ArrayList<>();

    static Object scope(Object model, Object state, Object material) {
        return "scope of " + model;
    }

    static boolean draw(Object scope, Object part, Object pose, Object consumer, int light, int overlay, int color) {
        calls.add(scope + " draws " + part + " " + color);
        return part.equals("hat");
    }

    static Object handScope(Object renderer, Object player, Object arm) {
        return "arm scope of " + arm;
    }

    static void hand(Object self, Object texture, Object arm) {
        calls.add("hand " + arm);
    }

    /** The game's model draw: compiles its two parts, each through the part hook first. */
    public void renderToBuffer(Object pose, Object consumer, int light, int overlay, int color) throws Throwable {
        for (String part : List.of("hat", "head"))
            if (!SkinLayerScope.draw(part, pose, consumer, light, overlay, color)) calls.add("vanilla " + part);
    }

    @Override public String toString() { return "model"; }

    private static MethodHandle handle(String name, Class<?> returns, Class<?>... parameters) throws Exception {
        return MethodHandles.lookup().findStatic(SkinLayerScopeTest.class, name, MethodType.methodType(returns, parameters));
    }

    @AfterEach
    void unbind() {
        SkinLayerScope.bind(null, false);
    }

    @Test
    void aModelDrawRunsItsPartsUnderTheScopeAndTheLayerReplacesThePartItDrew() throws Throwable {
        Class<?> o = Object.class;
        SkinLayerScope.bind(new MethodHandle[] {handle("hand", void.class, o, o, o), handle("scope", o, o, o, o),
                handle("draw", boolean.class, o, o, o, o, int.class, int.class, int.class), handle("handScope", o, o, o, o)}, true);
        MethodHandle original = MethodHandles.lookup().findVirtual(SkinLayerScopeTest.class, "renderToBuffer",
                MethodType.methodType(void.class, o, o, int.class, int.class, int.class));
        SkinLayerScope.hand("renderer", "skin", "left arm");
        SkinLayerScope.render(this, "pose", "buffer", 15, 0, SkinLayerScope.tint(1, 1, 1, 1), "state", null, original);
        assertEquals(List.of("hand left arm", "scope of model draws hat -1", "scope of model draws head -1", "vanilla head"), calls);

        calls.clear();
        assertEquals(false, SkinLayerScope.draw("hat", "pose", "buffer", 15, 0, -1), "no scope outside a draw");
        SkinLayerScope.bind(null, false);
        SkinLayerScope.render(this, "pose", "buffer", 15, 0, -1, "state", null, original);
        assertEquals(List.of("vanilla hat", "vanilla head"), calls);
    }
}
