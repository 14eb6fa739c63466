/*
 * Turns host keyboard and mouse events into binding codes, tracks which bindings are held, and
 * queues press and release edges seen during gameplay until the next tick. enableControls patches
 * the Controls screen through ControlsReads with a VanillaMappings view, after which register can
 * add entries there. tick drains the queue into SessionEvents and passes per-binding press counts
 * to the mappings. close stops further handling and tears down the mappings before the class
 * patch.
 */
package neutron.adapter.common.input;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;
import java.util.function.IntSupplier;

import neutron.spi.Host;
import neutron.spi.InputBackend;
import neutron.spi.NameResolver;
import neutron.spi.QuickplayKeyEvents;
import neutron.spi.SessionEvents;

public final class ModernInput implements InputBackend, AutoCloseable {
    private record Edge(int binding, boolean down) {}

    private final KeyTranslations keys;
    /**
     * Binding codes currently down, updated whether or not gameplay is active.
     */
    private final Set<Integer> held = new HashSet<>();
    /**
     * FIFO of gameplay state changes not yet delivered by tick.
     */
    private final ArrayDeque<Edge> edges = new ArrayDeque<>();
    private Consumer<IntPredicate> socialClicks;
    private VanillaMappings mappings;
    private ControlsReads reads;
    private boolean closed;

    public ModernInput(String release) throws ReflectiveOperationException {
        // Only release "26.3" selects the SDL table; every other release uses GLFW.
        this(new KeyTranslations("26.3".equals(release)));
    }

    public ModernInput(Host host, NameResolver names) throws ReflectiveOperationException {
        this(host.releaseId());
        // Optional: on failure the key is logged and socialClicks stays null, which makes
        // beforeVanillaTick a no-op.
        try {
            socialClicks = VanillaMappings.bindSocialClicks(names,
                host.clientClass().getClassLoader(), keys);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            host.log("Quickplay Social Interactions key unavailable", failure);
        }
    }

    ModernInput(KeyTranslations keys) { this.keys = keys; }

    public void enableControls(Host host, NameResolver names, Runnable invalidateControls) throws Exception {
        if (reads != null || closed) throw new IllegalStateException("Controls already enabled or session closed");
        String release = host.releaseId();
        VanillaMappings candidate = new VanillaMappings(
            names, host.clientClass().getClassLoader(), keys,
            "1.20.1".equals(release) || "1.21.4".equals(release),
            host.loader(), invalidateControls);
        // The view is handed over before mappings is assigned, and mappings is set only after
        // install succeeds, so register stays unavailable if patching fails.
        reads = new ControlsReads(host, names, candidate::view);
        try {
            reads.install();
            mappings = candidate;
        } catch (Exception | Error failure) {
            try {
                reads.close();
                reads = null;
            } catch (Exception cleanup) {
                // Keeps the install failure as the thrown exception and attaches any cleanup
                // failure to it.
                failure.addSuppressed(cleanup);
            }
            throw failure;
        }
    }

    public OptionalInt nativeKey(int binding) { return keys.toKey(binding); }
    public OptionalInt keyboardBinding(int physicalKey) { return keys.fromKey(physicalKey); }
    public OptionalInt mouseBinding(int nativeButton) { return keys.fromButton(nativeButton); }

    public int modifiers(int raw) { return normalizeModifiers(raw, keys.sdl); }

    // SDL splits each modifier into left and right bits; fold each pair into the GLFW-style flag.
    public static int normalizeModifiers(int raw, boolean sdl) {
        // The GLFW path keeps the low four bits. For SDL, raw 0x0101 sets bits in the 0x0003 and
        // 0x0300 pairs, giving 1 | 4 = 5.
        if (!sdl) return raw & 0b1111;
        return ((raw & 0x0003) == 0 ? 0 : 1)
             | ((raw & 0x00c0) == 0 ? 0 : 2)
             | ((raw & 0x0300) == 0 ? 0 : 4)
             | ((raw & 0x0c00) == 0 ? 0 : 8);
    }

    /**
     * Repeat is action -1 under SDL and 2 under GLFW.
     */
    public boolean repeat(int action) { return action == (keys.sdl ? -1 : 2); }

    public void observeKey(int physicalKey, int action, boolean gameplay) {
        observe(keyboardBinding(physicalKey), action, gameplay);
    }

    public void observeButton(int nativeButton, int action, boolean gameplay) {
        observe(mouseBinding(nativeButton), action, gameplay);
    }

    private void observe(OptionalInt translated, int action, boolean gameplay) {
        // Only actions 0 (release) and 1 (press) change state, so repeats and untranslated codes
        // are ignored.
        if (closed || translated.isEmpty() || action != 0 && action != 1) return;
        int code = translated.getAsInt();
        boolean down = action == 1;
        // An edge exists only when the held set actually changes, so a duplicate press or an
        // unmatched release queues nothing.
        boolean edge = down ? held.add(code) : held.remove(code);
        if (edge && gameplay) edges.addLast(new Edge(code, down));
    }

    public void reset() { held.clear(); edges.clear(); }

    public void beforeVanillaTick(SessionEvents events) {
        if (closed || socialClicks == null || !(events instanceof QuickplayKeyEvents quickplay)) return;
        // A binding counts if it is held or has a pending press not yet ticked, and the events
        // claim it as a Quickplay key.
        socialClicks.accept(binding ->
            (held.contains(binding)
                || edges.stream().anyMatch(edge -> edge.down && edge.binding == binding))
            && quickplay.claimsQuickplayKey(binding));
    }

    public void tick(SessionEvents events, BooleanSupplier gameplay) {
        HashMap<Integer, Integer> presses = new HashMap<>();
        while (!edges.isEmpty()) {
            Edge edge = edges.removeFirst();
            // The queue is always emptied, but edges are dropped when gameplay is false at
            // delivery, with the check made per edge.
            if (!gameplay.getAsBoolean()) continue;
            // Counts presses per binding: two queued presses of binding 5 give {5=2}.
            if (edge.down) presses.merge(edge.binding, 1, Integer::sum);
            events.key(edge.binding, edge.down, false);
        }
        if (mappings != null) mappings.tick(presses, gameplay);
    }

    public boolean down(int binding) { return held.contains(binding); }
    public String displayName(int binding) { return keys.name(binding); }

    public AutoCloseable register(String label, int defaultBinding, IntSupplier configured,
                                  IntConsumer changed, Runnable pressed) throws Exception {
        if (mappings == null || closed) throw new UnsupportedOperationException("Vanilla Controls hooks unavailable");
        return mappings.register(label, defaultBinding, configured, changed, pressed);
    }

    @Override public void close() throws Exception {
        // Set first so observe and beforeVanillaTick ignore anything arriving during teardown.
        closed = true;
        socialClicks = null;
        reset();
        // Teardown runs in reverse of enableControls: mappings first, then the class patch.
        if (mappings != null) mappings.close();
        mappings = null;
        if (reads != null) reads.close();
        reads = null;
    }
}
