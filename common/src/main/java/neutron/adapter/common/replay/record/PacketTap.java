/*
 * Captures inbound client packets for replay recording by hooking the packet decoder's entry and
 * last normal return, plus protocol setup, object reads and channel close on Connection, and the
 * client tick, which samples the local player's movement into the capture. At decode
 * entry, begin records per channel where the input bytes start and how many decoded packets
 * already exist. At return, end checks that exactly one packet was added, slices the recorded
 * bytes and hands them to the single active RecordingSubscription. Every hook handler and every
 * subscribe or unsubscribe path synchronizes on this instance, so subscription and decoding are
 * only touched under that lock. bind also builds optional rewind and current-world snapshot
 * support, and the caller must install the hooks it appends.
 */
package neutron.adapter.common.replay.record;

import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Predicate;

import neutron.adapter.common.events.HookSpec;
import neutron.core.replay.rewind.RewindAccess;
import neutron.spi.HookInstaller;
import neutron.spi.Host;
import neutron.spi.NameResolver;
import neutron.spi.port.ReplayCaptureSelection;
import neutron.spi.port.ReplayPacketTap;
import neutron.spi.port.ReplayWorldSnapshot;

/**
 * Observes packet bytes inside the channel pipeline for replay capture.
 */
public final class PacketTap implements ReplayPacketTap, ReplayCaptureSelection, ReplayWorldSnapshot {
    /**
     * State saved at decode entry: the inbound phase, the input reader index, the readable byte
     * count and the output list size. end uses it to find the one new packet and slice the same
     * bytes.
     */
    private record Decode(Object phase, int index, int length, int outputSize) {}
    private final TapBindings bindings;
    private final RegistryPackets registries;
    private final Predicate<Object> isClientChannel;
    /**
     * Keyed by channel identity rather than equals. Entries are removed at end, on failure, on
     * disconnect, on login delivery and when a capture is unsubscribed.
     */
    private final Map<Object, Decode> decoding = new IdentityHashMap<>();
    /**
     * The only active capture, or null when nothing records. It is read and replaced only under
     * this object's lock.
     */
    private RecordingSubscription subscription;
    /**
     * Null when bind could not build it or when the public constructor was used; every use checks
     * for null first.
     */
    private RollingTap rolling;
    /**
     * Null when built by the public constructor or when snapshot setup failed in bind.
     * currentWorld and sampleMovement check it before use.
     */
    private WorldSnapshot snapshot;
    private Class<?> socketChannel;
    private Executor clientThread;
    private MethodHandle eventLoop;

    /**
     * Exposes rewind only when the hooks feeding rolling are installed: the decode-entry hook
     * always, plus the object hook for legacy bindings. Otherwise it returns null, and rolling may
     * itself be null.
     */
    public RewindAccess rewind(HookInstaller hooks) {
        return hooks.active("replay.decode.begin") && (!bindings.legacy || hooks.active("replay.object"))
                ? rolling
                : null;
    }

    /**
     * Builds the bindings directly; {@link #bind} additionally sets up rewind
     * and world snapshot support.
     */
    public PacketTap(String releaseId,
                     ClassLoader classLoader,
                     NameResolver names,
                     Predicate<Object> isClientChannel)
            throws ReflectiveOperationException {
        this(new TapBindings(releaseId, classLoader, names), isClientChannel);
    }

    private PacketTap(TapBindings bindings, Predicate<Object> isClientChannel)
            throws ReflectiveOperationException {
        this.bindings = bindings;
        // Legacy bindings get no registry encoder, so registries stays null; the protocol hook
        // that uses it is installed only for non-legacy bindings.
        registries = bindings.legacy ? null : new RegistryPackets(bindings);
        this.isClientChannel = Objects.requireNonNull(isClientChannel);
    }

    /**
     * Returns null after logging when the core bindings cannot be resolved. Rewind and snapshot
     * failures are caught separately and turn off only that feature. The tap's hooks are appended
     * to the caller's list, and capture sees no traffic until they are installed.
     */
    public static PacketTap bind(Host host, NameResolver names, Object minecraft, List<HookSpec> hooks) {
        try {
            var classLoader = host.clientClass().getClassLoader();
            // Loaded without initialization through the client's class loader, so the Netty types
            // match the ones the client's channels use.
            var socket = Class.forName("io.netty.channel.socket.SocketChannel", false, classLoader);
            var local = Class.forName("io.netty.channel.local.LocalChannel", false, classLoader);
            var core = new TapBindings(host.releaseId(), classLoader, names);
            var connection = core.type("net/minecraft/network/Connection");
            var getListener = core.method(
                    "net/minecraft/network/Connection#getPacketListener()"
                            + "Lnet/minecraft/network/PacketListener;");
            var getLoginClient = core.getter(
                    "net/minecraft/client/multiplayer/ClientHandshakePacketListenerImpl#minecraft");
            var clientLogin = getLoginClient.type().parameterType(0);
            // A channel counts as this client's own only if it is a socket or local channel whose
            // pipeline holds a Connection, and that Connection's listener is the login listener
            // type whose minecraft field is the given minecraft object.
            var tap = new PacketTap(core, channel -> {
                if (!socket.isInstance(channel) && !local.isInstance(channel)) {
                    return false;
                }
                var connected = TapBindings.call(core.handler,
                        TapBindings.call(core.pipeline, channel),
                        connection);
                // A missing Connection handler gives a null listener, which fails the isInstance
                // test, so the predicate returns false.
                var listener = connected == null ? null : TapBindings.call(getListener, connected);
                return clientLogin.isInstance(listener)
                        && TapBindings.call(getLoginClient, listener) == minecraft;
            });
            try {
                tap.rolling = new RollingTap(core, minecraft);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError rewindUnavailable) {
                host.log("Rewind unavailable", rewindUnavailable);
            }
            try {
                // The cast requires the client object to be an Executor. A failure here is caught
                // below and only turns off snapshots, but it can leave clientThread and
                // socketChannel set while snapshot stays null.
                tap.clientThread = (Executor) minecraft;
                tap.socketChannel = socket;
                tap.eventLoop = core.library("io.netty.channel.Channel", "eventLoop",
                        "()Lio/netty/channel/EventLoop;");
                tap.snapshot = new WorldSnapshot(core, tap.registries, host.releaseId(), minecraft);
            } catch (IOException | ReflectiveOperationException | RuntimeException | LinkageError snapshotUnavailable) {
                host.log("Current-world replay snapshot unavailable", snapshotUnavailable);
            }
            // The hook list reflects bindings.legacy, so the caller gets the object hook or the
            // protocol hook, never both.
            hooks.addAll(tap.hooks());
            return tap;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            host.log("Replay packet capture unavailable", e);
            return null;
        }
    }

    /**
     * True only when every hook from hooks() is active in the installer, including whichever of
     * the legacy or modern hooks applies.
     */
    public boolean available(HookInstaller hooks) {
        return hooks().stream().allMatch(hook -> hooks.active(hook.id()));
    }

    public List<HookSpec> hooks() {
        // begin and end read args[0] through args[3] by position, one entry for each index listed
        // here.
        var allArguments = List.of(-1, 0, 1, 2);
        var hooks = new ArrayList<HookSpec>();
        // Entry and last normal return bracket a single decode call. A decode that throws leaves
        // its entry behind, which the next begin on a bound channel rejects and disconnect reports
        // as a failure.
        hooks.add(hook("replay.decode.begin",
                "net/minecraft/network/PacketDecoder#decode(Lio/netty/channel/ChannelHandlerContext;Lio/netty/buffer/ByteBuf;Ljava/util/List;)V",
                HookSpec.Site.ENTRY,
                allArguments,
                this::begin));
        hooks.add(hook("replay.decode.end",
                "net/minecraft/network/PacketDecoder#decode(Lio/netty/channel/ChannelHandlerContext;Lio/netty/buffer/ByteBuf;Ljava/util/List;)V",
                HookSpec.Site.LAST_NORMAL_RETURN,
                allArguments,
                this::end));
        // Legacy bindings capture packet objects on local channels. Modern bindings instead watch
        // the inbound protocol switch so deferred registry data can be emitted.
        if (bindings.legacy) {
            hooks.add(hook("replay.object",
                    "net/minecraft/network/Connection#channelRead0(Lio/netty/channel/ChannelHandlerContext;Lnet/minecraft/network/protocol/Packet;)V",
                    HookSpec.Site.ENTRY,
                    List.of(-1, 0, 1),
                    this::object));
        } else {
            hooks.add(hook("replay.protocol",
                    "net/minecraft/network/Connection#setupInboundProtocol("
                            + "Lnet/minecraft/network/ProtocolInfo;"
                            + "Lnet/minecraft/network/PacketListener;)V",
                    HookSpec.Site.ENTRY,
                    List.of(-1, 0, 1),
                    this::protocol));
        }
        // Each client tick samples the local player's movement into the capture.
        hooks.add(hook("replay.movement",
                "net/minecraft/client/Minecraft#tick()V",
                HookSpec.Site.NORMAL_RETURNS,
                List.of(),
                args -> sampleMovement()));
        hooks.add(hook("replay.close",
                "net/minecraft/network/Connection#channelInactive(Lio/netty/channel/ChannelHandlerContext;)V",
                HookSpec.Site.ENTRY,
                List.of(-1, 0),
                this::disconnect));
        // Built fresh on every call, so available and bind each see a new immutable list.
        return List.copyOf(hooks);
    }

    private HookSpec hook(String id, String method, HookSpec.Site site, List<Integer> needed,
                          Consumer<Object[]> handler) {
        // Every hook shares the same fixed settings. The handler only receives the argument array;
        // the events object is dropped.
        return new HookSpec(id, method, site, 1, needed, false, (events, args) -> handler.accept(args));
    }

    @Override
    public AutoCloseable subscribe(ReplayPacketTap.Sink sink) {
        // Selection accepts any channel, but accepts still binds only a channel that passes
        // isClientChannel.
        return subscribe(sink, channel -> true);
    }

    /**
     * Local in-memory channels follow singleplayer and all others follow multiplayer.
     * RecordingSubscription applies the test when a login frame arrives.
     */
    public ReplayPacketTap select(boolean singleplayer, boolean multiplayer) {
        return sink -> subscribe(sink,
                channel -> bindings.local.isInstance(channel) ? singleplayer : multiplayer);
    }

    /**
     * Offers a capture of the world already joined only when the snapshot has a channel of the
     * requested kind; a non-local channel must also be a socket channel. Otherwise it returns
     * null. The returned tap casts its sink to ReplayWorldSnapshot.Sink, so callers must pass one.
     */
    public ReplayPacketTap currentWorld(boolean singleplayer, boolean multiplayer) {
        Object channel = snapshot == null ? null : snapshot.channel();
        if (channel != null
                && (bindings.local.isInstance(channel)
                ? singleplayer
                : socketChannel.isInstance(channel) && multiplayer)) {
            return sink -> subscribeSnapshot(channel, (ReplayWorldSnapshot.Sink) sink);
        }
        return null;
    }

    private synchronized AutoCloseable subscribeSnapshot(Object channel, ReplayWorldSnapshot.Sink sink) {
        if (subscription != null) {
            throw new IllegalStateException("Replay capture already subscribed");
        }
        // The snapshot channel may change between currentWorld and this call, and the capture must
        // not attach to a different world.
        if (channel != snapshot.channel()) {
            throw new IllegalStateException("Replay world changed before capture");
        }
        var handoff = new SnapshotHandoff(channel, sink);
        // The selection is always false, so a later login can never bind another channel;
        // adoptCurrent binds this one instead.
        var adapter = new RecordingSubscription(handoff, ignored -> false);
        sink.beginSnapshot(channel);
        // Set before scheduling so the queued task can detect, by identity, that this capture was
        // closed or replaced.
        subscription = adapter;
        try {
            ((Executor) TapBindings.call(eventLoop, channel)).execute(() -> {
                synchronized (this) {
                    if (subscription != adapter) {
                        return;
                    }
                    try {
                        var pipeline = TapBindings.call(bindings.pipeline, channel);
                        // A local channel with no decoder in its pipeline passes packet objects
                        // rather than bytes, so the capture must take its frames from the object
                        // hook.
                        boolean objects = bindings.local.isInstance(channel)
                                && TapBindings.call(bindings.handler, pipeline, bindings.decoder) == null;
                        adapter.adoptCurrent(channel, objects
                                ? RecordingSubscription.Source.OBJECT
                                : RecordingSubscription.Source.WIRE);
                        // The world snapshot itself is taken on the client thread.
                        clientThread.execute(() -> captureSnapshot(channel, adapter, sink, handoff));
                    } catch (RuntimeException | LinkageError failure) {
                        // This runs on the event loop with no caller to throw to, so the failure
                        // is reported to the handoff.
                        handoff.failed(channel, failure.toString());
                    }
                }
            });
        } catch (RuntimeException failure) {
            // When the event loop cannot be obtained or rejects the task, the subscription is
            // dropped so a new capture can start, and the error is rethrown.
            unsubscribe(adapter);
            throw failure;
        }
        return () -> unsubscribe(adapter);
    }

    /**
     * Checks under the lock that this capture is still current, then takes the snapshot outside
     * the lock so the synchronized packet hooks are not held up, and checks again before
     * committing. A close or abort in between discards the result.
     */
    private void captureSnapshot(Object channel,
                                 RecordingSubscription expected,
                                 ReplayWorldSnapshot.Sink sink,
                                 SnapshotHandoff handoff) {
        synchronized (this) {
            if (subscription != expected || handoff.aborted()) {
                return;
            }
        }
        try {
            WorldSnapshot.Pose pose = snapshot.capture(channel, sink);
            synchronized (this) {
                if (subscription == expected && !handoff.aborted()) {
                    handoff.commit();
                    // Marks the capture as in play with the starting pose, so sampleMovement
                    // starts emitting movement from this pose.
                    expected.snapshotFinished(pose);
                }
            }
        } catch (RuntimeException | LinkageError failure) {
            synchronized (this) {
                if (subscription == expected) {
                    handoff.failed(channel, failure.toString());
                }
            }
        }
    }

    /**
     * Samples the local player's movement into the active capture.
     */
    public synchronized void sampleMovement() {
        // Does nothing without a capture, or when snapshot setup failed in bind.
        if (subscription != null && snapshot != null) {
            subscription.sampleMovement(snapshot);
        }
    }

    /**
     * Only one capture may exist at a time, and a second call throws until the first closeable
     * runs. Unsubscribe works by identity, so closing a stale closeable after a newer subscribe
     * has no effect.
     */
    private synchronized AutoCloseable subscribe(ReplayPacketTap.Sink sink,
                                                 Predicate<Object> selection) {
        if (subscription != null) {
            throw new IllegalStateException("Replay capture already subscribed");
        }
        var adapter = new RecordingSubscription(sink, selection);
        subscription = adapter;
        return () -> unsubscribe(adapter);
    }

    private synchronized void unsubscribe(RecordingSubscription expected) {
        if (subscription == expected) {
            subscription = null;
            // Pending decodes belong to the capture being removed and must not carry over into the
            // next one.
            decoding.clear();
        }
    }
    /**
     * Before a channel is bound, only a channel that passes isClientChannel may connect.
     * Afterwards only the bound channel passes, and the short-circuit skips the predicate
     * entirely.
     */
    private boolean accepts(Object channel) {
        return subscription.accepts(channel, !subscription.started() && isClientChannel.test(channel));
    }

    /**
     * The rewind feed runs first for every decode, whether or not a capture exists or accepts wire
     * input.
     */
    private synchronized void begin(Object[] args) {
        if (rolling != null) {
            try {
                rolling.wire(args);
            } catch (RuntimeException | LinkageError ignored) {
                // Rewind failures must not interrupt packet capture.
            }
        }
        if (subscription == null || !subscription.acceptsSource(RecordingSubscription.Source.WIRE)) {
            return;
        }
        var channel = TapBindings.call(bindings.channel, args[1]);
        try {
            if (!accepts(channel)) {
                return;
            }
            var phase = bindings.inbound(args[0], channel);
            // Before binding, only login-phase decodes are tracked, because only a login success
            // packet can start a capture.
            if (phase == null || !subscription.started() && phase != bindings.login) {
                return;
            }
            // Any other inbound phase is never recorded.
            if (phase != bindings.login && phase != bindings.play && phase != bindings.configuration) {
                return;
            }
            // An empty input cannot produce a packet, and end would reject the missing output.
            int available = (Integer) TapBindings.call(bindings.length, args[2]);
            if (available == 0) {
                return;
            }
            // Once bound, a leftover entry means the previous decode on this channel never reached
            // end. Before binding, a stale entry is simply overwritten.
            if (decoding.containsKey(channel) && subscription.started()) {
                throw new IllegalStateException("Missing decoder completion");
            }
            // Example: reader index 40, 12 readable bytes and 3 items already in the output give
            // Decode(phase, 40, 12, 3). end then expects 4 items, takes item 3, and slices 12
            // bytes starting at 40.
            decoding.put(channel, new Decode(
                    phase,
                    (Integer) TapBindings.call(bindings.reader, args[2]),
                    available,
                    ((List<?>) args[3]).size()));
        } catch (RuntimeException | LinkageError e) {
            fail(channel, e);
        }
    }

    private synchronized void end(Object[] args) {
        if (subscription == null) {
            return;
        }
        var channel = TapBindings.call(bindings.channel, args[1]);
        // Removed first, so every later path, including filtered packets and failures, leaves no
        // entry for this channel.
        var pending = decoding.remove(channel);
        if (pending == null) {
            return;
        }
        try {
            if (!accepts(channel)) {
                return;
            }
            var decoded = (List<?>) args[3];
            // The decoder must add exactly one packet per call. With zero or several new packets,
            // the sliced bytes cannot be tied to a single packet.
            if (decoded.size() != pending.outputSize + 1) {
                throw new IllegalStateException("Unexpected decoder output");
            }
            var packet = decoded.get(pending.outputSize);
            if (!wanted(pending.phase, packet)) {
                return;
            }

            // The slice uses the reader index and length saved at entry, not the buffer's current
            // position.
            Object frame = TapBindings.call(bindings.slice, args[2], pending.index, pending.length);
            if (pending.phase == bindings.configuration) {
                // Registries the client received incompletely are remembered so they can be
                // emitted in full once they are resolved.
                if (bindings.incomplete(packet)) {
                    subscription.missingRegistries.add(TapBindings.call(bindings.registryKey, packet));
                }
                if (bindings.finish.isInstance(packet)
                        && (!subscription.missingRegistries.isEmpty()
                        || bindings.local.isInstance(channel))) {
                    // The finish frame is held back until the inbound PLAY protocol is installed.
                    // protocol then emits the registry data followed by these bytes.
                    var dispatch = registries.dispatch(TapBindings.call(bindings.info, args[0]));
                    subscription.deferFinish(dispatch, frame);
                    return;
                }
            }
            deliver(channel, pending.phase, packet, frame, RecordingSubscription.Source.WIRE);
        } catch (RuntimeException | LinkageError e) {
            fail(channel, e);
        }
    }

    /**
     * Before binding, only a login success packet qualifies. Afterwards play and configuration
     * packets pass and login packets drop. The null check stops a null configuration binding from
     * matching a null phase.
     */
    private boolean wanted(Object phase, Object packet) {
        if (subscription.started()) {
            return phase == bindings.play
                    || (phase != null && phase == bindings.configuration);
        }
        return phase == bindings.login && bindings.success.isInstance(packet);
    }

    private void deliver(Object channel,
                         Object phase,
                         Object packet,
                         Object frame,
                         RecordingSubscription.Source source) {
        if (phase == bindings.login) {
            subscription.login(channel, source, frame, bindings.legacy);
            // Login binds the capture, so decodes tracked for other channels before binding are
            // discarded.
            decoding.clear();
            return;
        }
        boolean play = phase == bindings.play;
        // Marks the frame that switches phase: a reconfigure packet in play or a finish packet in
        // configuration. Legacy captures never switch.
        boolean finish = !bindings.legacy
                && (play ? bindings.reconfigure : bindings.finish).isInstance(packet);
        subscription.frame(play
                        ? ReplayPacketTap.Phase.PLAY
                        : ReplayPacketTap.Phase.CONFIGURATION,
                play && bindings.join.isInstance(packet),
                finish,
                frame);
    }

    /**
     * Acts only while a finish frame is deferred. It checks that the installed protocol is
     * clientbound PLAY, then emits the registries resolved by the listener in args[2], followed by
     * the deferred frame.
     */
    private synchronized void protocol(Object[] args) {
        if (subscription == null || !subscription.waitingForPlay()) {
            return;
        }
        var channel = TapBindings.call(bindings.connectionChannel, args[0]);
        // allowConnect is false because this hook must never bind a new channel.
        if (!subscription.accepts(channel, false)) {
            return;
        }
        try {
            if (TapBindings.call(bindings.flow, args[1]) != bindings.clientbound
                    || TapBindings.call(bindings.phase, args[1]) != bindings.play) {
                throw new IllegalStateException("Expected inbound PLAY protocol");
            }
            var resolved = TapBindings.call(bindings.listenerRegistries, args[2]);
            subscription.resolve(registries, resolved, bindings.local.isInstance(channel));
        } catch (RuntimeException | LinkageError e) {
            fail(channel, e);
        }
    }

    /**
     * Legacy object path for local channels whose pipeline has no decoder. Each packet is
     * re-encoded to bytes so the sink receives frames in the same form as the wire path.
     */
    private synchronized void object(Object[] args) {
        if (rolling != null) {
            try {
                rolling.object(args);
            } catch (RuntimeException | LinkageError ignored) {
                // Rewind failures must not interrupt packet capture.
            }
        }
        if (subscription == null || !subscription.acceptsSource(RecordingSubscription.Source.OBJECT)) {
            return;
        }
        var channel = TapBindings.call(bindings.channel, args[1]);
        try {
            // Accepts only clientbound objects on a decoder-less local channel; a channel with a
            // decoder is already captured by begin and end.
            if (!bindings.local.isInstance(channel) || !accepts(channel)
                    || TapBindings.call(bindings.objects.receiving, args[0]) != bindings.clientbound
                    || TapBindings.call(bindings.handler, TapBindings.call(bindings.pipeline, channel), bindings.decoder) != null) {
                return;
            }
            var phase = bindings.objects.protocol(channel);
            if (!wanted(phase, args[2])) {
                return;
            }

            // Each packet that expand passes on is encoded, then delivered with the phase read
            // from the channel.
            bindings.objects.expand(phase, args[2], packet -> bindings.objects.encode(phase, packet,
                    frame -> deliver(channel, phase, packet, frame, RecordingSubscription.Source.OBJECT)));
        } catch (RuntimeException | LinkageError e) {
            fail(channel, e);
        }
    }

    private synchronized void disconnect(Object[] args) {
        if (subscription == null) {
            return;
        }
        var channel = TapBindings.call(bindings.channel, args[1]);
        // The pending entry is dropped even for channels the capture ignores, so decoding does not
        // keep closed channels.
        var pending = decoding.remove(channel);
        // Before binding this is always false, so closing a connection that was never bound does
        // not end the capture.
        if (!subscription.accepts(channel, false)) {
            return;
        }
        // A close in the middle of a decode means end never ran, so the capture fails instead of
        // ending normally.
        if (pending != null) {
            fail(channel, new IllegalStateException("Connection closed during packet decode"));
        } else {
            subscription.disconnect(channel);
        }
    }

    /**
     * Before binding, errors are only dropped, so a failing unrelated connection cannot end a
     * capture that has not started. After binding, the capture is marked failed and the sink is
     * told.
     */
    private void fail(Object channel, Throwable cause) {
        decoding.remove(channel);
        if (subscription.started()) {
            subscription.failed(channel, cause);
        }
    }
}
