/*
 * Routes tab-list rendering choices to a TabStyleAccess policy: scale, header and footer sections,
 * heads, background colour and the ping column. The constructor binds the overlay, latency, font,
 * text and pose-stack members for the running release, defines TabRelay once in the client loader
 * and prepares a single TAB patch that install() and restore() apply and undo. policy() wraps the
 * policy in a Bound whose methods become handles, which are sent to the relay with this instance's
 * token. Bound.scaled draws the overlay again under a scaled pose, with a thread-local transform
 * guarding against recursion and informing the ping font.
 */
package neutron.adapter.common.visual;

import static neutron.adapter.common.binding.MemberBindings.call;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.UnmodifiableClassException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.Host;
import neutron.spi.NameResolver;
import neutron.spi.port.TabStyleAccess;

final class TabHooks implements TabStyleAccess {
    /**
     * Offset and scale applied around the nested overlay call; outside that call IDENTITY is what
     * the ping font receives.
     */
    record TabTransform(float x, float y, float scale) {
        static final TabTransform IDENTITY = new TabTransform(0, 0, 1);
    }

    private final long token = ThreadLocalRandom.current().nextLong();
    private final VisualInstallation installation;
    private final MethodHandle publish, overlay, latency, instance, font, width, literal, draw;
    private final MethodHandle pose, push, pop, translate, scale;
    private final boolean pose3d;
    private final TabPingFont pingFont;
    /**
     * Set only while scaled() runs its nested overlay call on this thread; a non-null value stops
     * scaled() from recursing and gives ping() the active transform.
     */
    private final ThreadLocal<TabTransform> rendering = new ThreadLocal<>();
    private boolean closed;

    TabHooks(Host host, NameResolver names, TabPingFont pingFont) throws ReflectiveOperationException, IOException {
        this.pingFont = pingFont;
        String release = host.releaseId();
        String gui = TabPatch.graphics(release), mc = "net/minecraft/client/Minecraft", component = "net/minecraft/network/chat/Component";
        MemberBindings bindings = new MemberBindings(host, names);
        String target = TabPatch.overlay(release);
        overlay = bindings.bind(target, MemberBindings.Kind.VIRTUAL);
        latency = bindings.bind("net/minecraft/client/multiplayer/PlayerInfo#getLatency()I", MemberBindings.Kind.VIRTUAL);
        instance = bindings.bind(mc + "#getInstance()L" + mc + ";", MemberBindings.Kind.STATIC);
        font = bindings.bind(mc + "#font", MemberBindings.Kind.GET);
        width = bindings.bind("net/minecraft/client/gui/Font#width(Ljava/lang/String;)I", MemberBindings.Kind.VIRTUAL);
        literal = bindings.bind(component + "#literal(Ljava/lang/String;)Lnet/minecraft/network/chat/MutableComponent;", MemberBindings.Kind.STATIC);
        // 1.20.1 and 1.21.4 use a PoseStack with three-argument translate and scale and a draw
        // that returns int; other releases use a JOML Matrix3x2fStack with two-argument calls and
        // a void draw.
        pose3d = release.equals("1.20.1") || release.equals("1.21.4");
        draw = bindings.bind(gui + (release.startsWith("26.") ? "#text" : "#drawString")
                + "(Lnet/minecraft/client/gui/Font;L" + component + ";IIIZ)" + (pose3d ? "I" : "V"), MemberBindings.Kind.VIRTUAL);
        String stack = pose3d ? "com/mojang/blaze3d/vertex/PoseStack" : "org/joml/Matrix3x2fStack";
        pose = bindings.bind(gui + "#pose()L" + stack + ";", MemberBindings.Kind.VIRTUAL);
        if (pose3d) {
            push = bindings.bind(stack + "#pushPose()V", MemberBindings.Kind.VIRTUAL);
            pop = bindings.bind(stack + "#popPose()V", MemberBindings.Kind.VIRTUAL);
            translate = bindings.bind(stack + "#translate(FFF)V", MemberBindings.Kind.VIRTUAL);
            scale = bindings.bind(stack + "#scale(FFF)V", MemberBindings.Kind.VIRTUAL);
        } else {
            // The JOML stack methods are not resolved through the name bindings; they are found
            // reflectively on the pose handle's return type with a public lookup.
            Class<?> type = pose.type().returnType();
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            push = lookup.unreflect(type.getMethod("pushMatrix"));
            pop = lookup.unreflect(type.getMethod("popMatrix"));
            translate = lookup.unreflect(type.getMethod("translate", float.class, float.class));
            scale = lookup.unreflect(type.getMethod("scale", float.class, float.class));
        }
        ClassLoader loader = host.clientClass().getClassLoader();
        Class<?> anchor = Class.forName("neutron.bridge.Bridge", false, loader);
        String relayName = "neutron/bridge/TabRelay".replace('/', '.');
        Class<?> relay;
        // Locking the anchor class keeps concurrent hooks from defining TabRelay twice, and the
        // private lookup places the class in the anchor's loader and package.
        synchronized (anchor) {
            try {
                relay = Class.forName(relayName, false, loader);
            } catch (ClassNotFoundException absent) {
                try (InputStream input = TabHooks.class.getResourceAsStream("/neutron/bridge/TabRelay.class")) {
                    if (input == null) {
                        throw new IOException("Missing Tab relay", absent);
                    }
                    relay = MethodHandles.privateLookupIn(anchor, MethodHandles.lookup()).defineClass(input.readAllBytes());
                }
            }
        }
        publish = MethodHandles.publicLookup().unreflect(relay.getMethod("bind", long.class, MethodHandle[].class));
        // One patch on the overlay method, with the release id as its operand.
        installation = new VisualInstallation(host.instrumentation(), bindings, names, token, List.of(
                new VisualPatch(VisualSession.Feature.TAB, target, VisualPatch.Kind.TAB, release, null, 0, 1)));
    }

    void install() throws UnmodifiableClassException {
        installation.install();
    }

    void restore() throws UnmodifiableClassException {
        // closed is set first so that later policy() calls publish only null; policy(null) then
        // clears the relay's handles before the patch is undone.
        closed = true;
        policy(null);
        installation.restore();
    }

    boolean available() {
        return !closed && installation.failure == null;
    }

    @Override
    public void policy(Policy policy) {
        MethodHandle[] handles = null;
        if (policy != null && !closed) {
            Bound bound = new Bound(policy);
            try {
                // Each handle is found on Bound by name and exact signature, using Object where
                // the game types arrive, so a change to a Bound method's parameters must be
                // matched here or findVirtual throws.
                handles = new MethodHandle[]{
                    bound.handle("scaled", boolean.class, Object.class, Object.class, int.class, Object.class, Object.class),
                    bound.handle("section", boolean.class, boolean.class),
                    bound.handle("heads", boolean.class),
                    bound.handle("background", int.class, int.class),
                    bound.handle("width", int.class, int.class, List.class),
                    bound.handle("ping", boolean.class, Object.class, int.class, int.class, int.class, Object.class)
                };
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException(failure);
            }
        }
        call(publish, token, handles);
    }

    private final class Bound {
        final Policy policy;

        Bound(Policy policy) {
            this.policy = policy;
        }

        MethodHandle handle(String name, Class<?> result, Class<?>... args)
                throws ReflectiveOperationException {
            // lookup() taken inside TabHooks can reach Bound's package-private methods;
            // bindTo(this) fixes the receiver, so each handle takes only the listed arguments.
            return MethodHandles.lookup()
                    .findVirtual(Bound.class, name, MethodType.methodType(result, args))
                    .bindTo(this);
        }

        boolean section(boolean header) {
            return header ? policy.header() : policy.footer();
        }

        boolean heads() {
            return policy.allowHeads();
        }

        int background(int vanilla) {
            return policy.background(vanilla);
        }

        boolean scaled(Object tab, Object gui, int original, Object board, Object objective) {
            float factor = policy.scale();
            // A factor of exactly 1, or a scaled draw already running, returns false without
            // touching the pose.
            if (factor == 1 || rendering.get() != null) {
                return false;
            }
            int layout = policy.layoutWidth(original);
            // Centres the scaled layout on the original width: original 200, layout 160 and factor
            // 0.5 give offsetX 100 − 80 × 0.5 = 60 and offsetY 5. Both halvings are integer
            // divisions.
            float offsetX = original / 2 - layout / 2 * factor, offsetY = 10f * (1 - factor);
            Object stack = call(TabHooks.this.pose, gui);
            call(TabHooks.this.push, stack);
            try {
                if (pose3d) {
                    call(TabHooks.this.translate, stack, offsetX, offsetY, 0f);
                    call(TabHooks.this.scale, stack, factor, factor, 1f);
                } else {
                    call(TabHooks.this.translate, stack, offsetX, offsetY);
                    call(TabHooks.this.scale, stack, factor, factor);
                }
                // The nested overlay call gets the layout width instead of the original and runs
                // with rendering set, so a scaled() call inside it returns false.
                rendering.set(new TabTransform(offsetX, offsetY, factor));
                call(TabHooks.this.overlay, tab, gui, layout, board, objective);
            } finally {
                // The thread-local is cleared before the pop, in finally, so an exception from the
                // overlay leaves neither the guard set nor the pose pushed.
                rendering.remove();
                call(TabHooks.this.pop, stack);
            }
            return true;
        }

        int width(int vanilla, List<?> rows) {
            // Latencies are read from every row first, then measured with the ping font when
            // neutronFont() holds, otherwise with the game Font's width.
            int[] values = new int[rows.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = (int) call(latency, rows.get(i));
            }
            if (neutronFont()) {
                return policy.pingWidth(vanilla, values, TabHooks.this.pingFont::width);
            }
            Object face = call(font, call(instance));
            return policy.pingWidth(vanilla, values, text -> (Integer) call(width, face, text));
        }

        private boolean neutronFont() {
            return policy.neutronFont()
                    && TabHooks.this.pingFont != null
                    && TabHooks.this.pingFont.available();
        }

        boolean ping(Object gui, int column, int x, int y, Object row) {
            int ms = (int) call(latency, row);
            String text = policy.latency(ms);
            if (text == null) {
                return false;
            }
            // An empty string counts as handled and draws nothing, while null returns false.
            if (text.isEmpty()) {
                return true;
            }
            if (neutronFont()) {
                TabTransform transform = rendering.get();
                // x + column − 2 is the right edge; the ping font gets the active transform or
                // IDENTITY, and if it returns false drawing falls through to the game font.
                if (TabHooks.this.pingFont.draw(gui, text, x + column - 2, y, policy.latencyColor(ms),
                        policy.shadow(), transform == null ? TabTransform.IDENTITY : transform)) {
                    return true;
                }
            }
            Object face = call(font, call(instance));
            // Right-aligns the text against that edge: x 10, column 50 and a text width of 12 give
            // left 46.
            int left = x + column - 2 - (Integer) call(width, face, text);
            call(draw, gui, face, call(literal, text), left, y, policy.latencyColor(ms), policy.shadow());
            return true;
        }
    }
}
