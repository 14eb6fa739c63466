/*
 * Plays a recording back into a modern client. start decodes the recorded login success, builds an
 * embedded connection and installs vanilla's listener on it. Each recorded frame is then fed
 * through that connection; the decoded packets are checked against the protocol order, held back
 * during configuration until the finish arrives (with the registry supplements restored among
 * them), and handed to the connection's current listener, the join forced offline. The camera,
 * HUD and fixed-size capture act on the replay world, and while playback holds the entity tick
 * the replay-entity-tick hook skips the game's own and tickEntities runs it instead. Calls that
 * touch the game run on the client thread.
 */
package neutron.adapter.common.replay.play;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.Function;

import neutron.spi.ClientThread;
import neutron.spi.Host;
import neutron.spi.NameResolver;
import neutron.spi.port.ReplayCamera;
import neutron.spi.port.ReplayPlayback;

/** The ReplayPlayback port of the modern releases. */
public final class ModernPlayback implements ReplayPlayback {
    private static final String MC = "net/minecraft/client/Minecraft#";

    private final Object minecraft;
    private final ClientThread thread;
    private final ReplayBindings bindings;
    /** Finds a level's entity iteration; by default through the members' declared names. */
    private Function<Object, Optional<EntityIteration>> resolver;
    /** The iteration last resolved, bound to its level. */
    private EntityIteration iteration;
    private volatile Playing playing;
    private volatile boolean held;

    /** One started playback: its protocol, connection and order state, and camera. */
    private record Playing(int protocol, EmbeddedTransport transport, PacketPolicy policy,
            PlaybackOrder order, RegistryEpoch epoch, PlaybackCamera camera) {}

    public ModernPlayback(Host host, Object minecraft, ClientThread thread, NameResolver names) {
        this.minecraft = minecraft;
        this.thread = thread;
        bindings = new ReplayBindings(names, host.clientClass().getClassLoader());
        resolver = level -> EntityIteration.resolve(level, bindings);
    }

    /** Replaces how a level's entity iteration is found. */
    public void entityIterationResolver(Function<Object, Optional<EntityIteration>> resolver) {
        this.resolver = resolver;
        iteration = null;
    }

    /**
     * Asked by the replay-entity-tick hook for each entity tick of a level: true while playback
     * holds the tick and can run that level's iteration itself.
     */
    public boolean skipHeldEntityTick(Object level) {
        return held && playing != null && iteration(level) != null;
    }

    private EntityIteration iteration(Object level) {
        if (iteration == null || !iteration.owns(level)) iteration = resolver.apply(level).orElse(null);
        return iteration;
    }

    private Playing playing() {
        Playing current = playing;
        if (current == null) throw new IllegalStateException("No replay playing");
        return current;
    }

    @Override
    public void start(byte[] loginSuccess, boolean remote) throws Exception {
        onClient(() -> {
            if (playing != null) throw new IllegalStateException("Replay already playing");
            int protocol = (Integer) bindings.call("net/minecraft/SharedConstants#getProtocolVersion()I", null);
            // Protocol 763 has no in-memory pipeline and configures the older serialization.
            EmbeddedTransport transport = new EmbeddedTransport(bindings, protocol == 763);
            try {
                VanillaBootstrap bootstrap = new VanillaBootstrap(transport, protocol, minecraft, screen(protocol));
                Object profile = bootstrap.loginProfile(loginSuccess);
                Playing next = new Playing(protocol, transport, new PacketPolicy(bindings, protocol),
                        new PlaybackOrder(protocol), new RegistryEpoch(bindings, protocol),
                        new PlaybackCamera(bindings, minecraft, protocol));
                bootstrap.install(profile, remote);
                playing = next;
            } catch (Exception | Error failure) {
                try { transport.close(); } catch (Exception cleanup) { failure.addSuppressed(cleanup); }
                throw failure;
            }
            return null;
        });
    }

    /** The screen shown when playback starts, which the client returns to on disconnect. */
    private Object screen(int protocol) throws ReflectiveOperationException {
        // From protocol 776 the Gui owns the screen.
        return protocol >= 776
                ? bindings.call("net/minecraft/client/gui/Gui#screen()Lnet/minecraft/client/gui/screens/Screen;",
                        bindings.field(MC + "gui", minecraft))
                : bindings.field(MC + "screen", minecraft);
    }

    @Override
    public void frame(Phase phase, byte[] bytes) throws Exception {
        onClient(() -> {
            Playing p = playing();
            p.order.requirePhase(phase);
            p.transport.feed(bytes);
            for (Object packet; (packet = p.transport.read()) != null; ) receive(p, packet, bytes.length);
            return null;
        });
    }

    @Override
    public void registry(byte[] bytes) throws Exception {
        onClient(() -> {
            Playing p = playing();
            // Counts as registry data of the configuration under way, so it needs that phase.
            p.order.decoded(PlaybackOrder.Event.REGISTRY);
            p.transport.feed(bytes);
            for (Object packet; (packet = p.transport.read()) != null; ) p.epoch.stage(packet, true, true, bytes.length);
            return null;
        });
    }

    /**
     * A bundle's packets are taken one by one. While configuring every packet is staged, and the
     * finish first dispatches what was staged.
     */
    private void receive(Playing p, Object packet, int length) throws Exception {
        if (p.policy.bundle.isInstance(packet)) {
            for (Object child : (Iterable<?>) bindings.call(PacketPolicy.BUNDLE + "#subPackets()Ljava/lang/Iterable;", packet))
                receive(p, child, length);
            return;
        }
        boolean configuring = p.order.phase == Phase.CONFIGURATION;
        PlaybackOrder.Event event = p.policy.classify(packet, configuring);
        p.order.decoded(event);
        if (event == PlaybackOrder.Event.FINISH) {
            p.epoch.restore(staged -> dispatch(p, staged));
        } else if (configuring) {
            p.epoch.stage(packet, event == PlaybackOrder.Event.REGISTRY, false, length);
            return;
        }
        dispatch(p, event == PlaybackOrder.Event.JOIN ? VanillaBootstrap.offlineJoin(bindings, p.protocol, packet) : packet);
    }

    private void dispatch(Playing p, Object packet) throws ReflectiveOperationException {
        Object listener = bindings.call(
                EmbeddedTransport.CONNECTION + "#getPacketListener()L" + EmbeddedTransport.LISTENER + ";",
                p.transport.connection);
        bindings.call("net/minecraft/network/protocol/Packet#handle(L" + EmbeddedTransport.LISTENER + ";)V",
                packet, listener);
        // A handled packet may switch the connection's protocol; its queued tasks run before the
        // next frame is decoded.
        p.transport.flush();
    }

    @Override
    public void hold(boolean held) {
        this.held = held;
    }

    @Override
    public void tickEntities() throws Exception {
        onClient(() -> {
            playing();
            EntityIteration current = iteration(bindings.field(MC + "level", minecraft));
            if (current == null) throw new IllegalStateException("Replay entity iteration unavailable");
            current.run();
            return null;
        });
    }

    @Override
    public ReplayCamera.Pose pose() throws Exception {
        return onClient(() -> playing().camera.pose());
    }

    @Override
    public ReplayCamera.Pose playerPose() throws Exception {
        return onClient(() -> playing().camera.playerPose());
    }

    @Override
    public Map<UUID, String> players() throws Exception {
        return onClient(() -> playing().camera.players());
    }

    @Override
    public boolean follow(UUID id) throws Exception {
        return onClient(() -> playing().camera.follow(id));
    }

    @Override
    public void apply(ReplayCamera.Pose pose) throws Exception {
        onClient(() -> {
            playing().camera.apply(pose);
            return null;
        });
    }

    @Override
    public void restore() throws Exception {
        onClient(() -> {
            playing().camera.restore();
            return null;
        });
    }

    @Override
    public void hideHud(boolean hidden) throws Exception {
        onClient(() -> {
            playing().camera.hideHud(hidden);
            return null;
        });
    }

    @Override
    public Projection open(int width, int height) throws Exception {
        return onClient(() -> ReplayProjection.open(bindings, playing().protocol, minecraft,
                bindings.call(MC + "getMainRenderTarget()Lcom/mojang/blaze3d/pipeline/RenderTarget;", minecraft),
                width, height));
    }

    @Override
    public void stop() throws Exception {
        onClient(() -> {
            Playing p = playing;
            if (p == null) return null;
            // Cleared first, so a failed restore still ends the playback.
            playing = null;
            held = false;
            iteration = null;
            try {
                p.camera.restore();
                p.camera.hideHud(false);
            } finally {
                p.transport.close();
            }
            return null;
        });
    }

    /** Stops a playback still running when the session closes. */
    public void close() throws Exception {
        stop();
    }

    private <T> T onClient(Callable<T> work) throws Exception {
        if (thread.isCurrent()) return work.call();
        FutureTask<T> task = new FutureTask<>(work);
        thread.submit(task).get();
        try {
            return task.get();
        } catch (ExecutionException failure) {
            if (failure.getCause() instanceof Exception cause) throw cause;
            if (failure.getCause() instanceof Error cause) throw cause;
            throw failure;
        }
    }
}
