/*
 * Scales sound gain per sound identifier. It binds sound-engine members through MemberBindings,
 * picks member signatures and the hook site from the host's release id and loader, and registers
 * two HookSpecs that share one callback which rewrites the gain. The callbacks remember the last
 * engine they saw. volumes() publishes a new multiplier map and, when an engine is known, pushes
 * fresh gains to sounds already playing through the refresh consumer chosen at bind time. The
 * static helpers serve the bytecode side: initialGainSites finds where a stored gain is captured
 * into a lambda, and callback builds the instructions that box that gain, pass it to the bridge
 * and unbox the result.
 */
package neutron.adapter.common.events;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import neutron.adapter.common.binding.MemberBindings;
import neutron.adapter.common.binding.MemberBindings.Kind;
import neutron.core.features.soundchanger.SoundGain;
import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.Type;
import neutron.shaded.asm.commons.InstructionAdapter;
import neutron.shaded.asm.tree.AbstractInsnNode;
import neutron.shaded.asm.tree.InsnList;
import neutron.shaded.asm.tree.InvokeDynamicInsnNode;
import neutron.shaded.asm.tree.MethodInsnNode;
import neutron.shaded.asm.tree.MethodNode;
import neutron.shaded.asm.tree.VarInsnNode;
import neutron.spi.HookInstaller;
import neutron.spi.Host;
import neutron.spi.UnresolvedSymbolException;
import neutron.spi.port.SoundVolumeAccess;

public final class SoundPlayback implements SoundVolumeAccess {
    static final String ENGINE = "net/minecraft/client/sounds/SoundEngine";
    static final String INSTANCE = "net/minecraft/client/resources/sounds/SoundInstance";
    static final String GAIN = ENGINE + "#calculateVolume(FLnet/minecraft/sounds/SoundSource;)F";
    private static final String PLAY_HOOK = "sound-play-volume";
    private static final String ACTIVE_VOLUME = ENGINE + "#calculateVolume(L" + INSTANCE + ";)F";
    /**
     * Handle for the sound instance's location or identifier getter, chosen in bind; the
     * toString() of its result is the key looked up in multipliers.
     */
    private final MethodHandle identifier;
    /**
     * Replaced whole and never mutated, so a callback that reads it once sees one consistent map;
     * it starts empty, which makes every callback leave the gain unchanged.
     */
    private volatile Map<String, Float> multipliers = Map.of();
    private final MethodHandle category;
    private final MethodHandle calculate;
    private final Consumer<Object> refresh;
    /**
     * Last engine passed to a hook, held weakly so this object does not keep an engine alive;
     * while it is empty, volumes() refreshes nothing.
     */
    private volatile WeakReference<Object> activeEngine = new WeakReference<>(null);

    SoundPlayback(MethodHandle identifier, MethodHandle category, MethodHandle calculate, Consumer<Object> refresh) {
        this.identifier = identifier;
        this.category = category;
        this.calculate = calculate;
        this.refresh = refresh;
    }

    public static SoundPlayback bind(Host host, MemberBindings bindings, List<HookSpec> hooks) {
        // The two listed release ids use the getLocation getter, a void play method and the
        // per-channel refresh; every other release takes the newer signatures.
        boolean early = host.releaseId().equals("1.20.1") || host.releaseId().equals("1.21.4");
        try {
            String source = "net/minecraft/sounds/SoundSource";
            var category = bindings.bind(INSTANCE + "#getSource()L" + source + ";", Kind.VIRTUAL);
            var calculate = bindings.bind(GAIN, Kind.VIRTUAL);
            var refresh = early ? earlyRefresh(bindings) : modernRefresh(bindings, source);
            var playback = new SoundPlayback(
                    bindings.bind(INSTANCE + (early ? "#getLocation()Lnet/minecraft/resources/ResourceLocation;"
                            : "#getIdentifier()Lnet/minecraft/resources/Identifier;"), Kind.VIRTUAL),
                    category,
                    calculate,
                    refresh);
            // Only this release and loader pair moves the play hook to the split-gain site; hooks
            // are added only after every bind above succeeded, so a failed bind leaves the list
            // untouched.
            var splitPlay = host.releaseId().equals("26.3") && host.loader().equals("neoforge");
            hooks.addAll(playback.hooks(early, splitPlay));
            return playback;
        } catch (UnresolvedSymbolException unavailable) {
            host.log("Sound Changer unavailable", unavailable);
            return null;
        }
    }

    private static Consumer<Object> earlyRefresh(MemberBindings bindings) {
        var channels = bindings.bind(ENGINE + "#instanceToChannel", Kind.GET);
        var volume = bindings.bind(ACTIVE_VOLUME, Kind.VIRTUAL);
        var execute = bindings.bind("net/minecraft/client/sounds/ChannelAccess$ChannelHandle#execute(Ljava/util/function/Consumer;)V", Kind.VIRTUAL);
        var setVolume = bindings.bind("com/mojang/blaze3d/audio/Channel#setVolume(F)V", Kind.VIRTUAL);
        // Walks the engine's sound-to-channel-handle map, computes each sound's gain before
        // scheduling, and hands execute a Consumer that sets that fixed value on the channel.
        return engine -> ((Map<?, ?>) MemberBindings.call(channels, engine)).forEach((sound, handle) -> {
            float gain = (float) MemberBindings.call(volume, engine, sound);
            Consumer<Object> update = channel -> MemberBindings.call(setVolume, channel, gain);
            MemberBindings.call(execute, handle, update);
        });
    }

    private static Consumer<Object> modernRefresh(MemberBindings bindings, String source) {
        var refresh = bindings.bind(ENGINE + "#refreshCategoryVolume(L" + source + ";)V",
                Kind.VIRTUAL);
        // MASTER is read once at bind time and fixed as the category argument after the receiver,
        // so each refresh reduces to refreshCategoryVolume(engine, MASTER).
        var master = MemberBindings.call(bindings.bind(source + "#MASTER", Kind.GET_STATIC));
        var allChannels = MethodHandles.insertArguments(refresh, 1, master);
        return engine -> MemberBindings.call(allChannels, engine);
    }

    List<HookSpec> hooks(boolean early, boolean splitPlay) {
        var site = splitPlay ? HookSpec.Site.SOUND_SPLIT_GAIN : HookSpec.Site.SOUND_INITIAL_GAIN;
        // The play method's return descriptor differs by release: void when early, PlayResult
        // otherwise; the update hook always uses SOUND_GAIN.
        return List.of(
                hook(PLAY_HOOK, ENGINE + "#play(L" + INSTANCE + ";)"
                        + (early ? "V" : "Lnet/minecraft/client/sounds/SoundEngine$PlayResult;"), site),
                hook("sound-update-volume", ACTIVE_VOLUME, HookSpec.Site.SOUND_GAIN)
        );
    }

    static boolean handles(HookSpec.Site site) {
        return site == HookSpec.Site.SOUND_GAIN || initial(site);
    }

    static boolean initial(HookSpec.Site site) {
        return site == HookSpec.Site.SOUND_INITIAL_GAIN || site == HookSpec.Site.SOUND_SPLIT_GAIN;
    }

    @Override
    public boolean available(HookInstaller hooks) {
        return hooks.active(PLAY_HOOK) && hooks.active("sound-update-volume");
    }

    @Override
    public void volumes(Map<String, Float> multipliers) {
        // An equal map skips both the copy and the refresh of playing sounds; Map.copyOf detaches
        // the stored map from the caller's and rejects null keys or values.
        if (this.multipliers.equals(multipliers)) return;
        this.multipliers = Map.copyOf(multipliers);
        var engine = activeEngine.get();
        if (engine != null) refresh.accept(engine);
    }

    // Finds the float loads of a stored gain that are captured by a Consumer lambda passed to execute.
    static List<AbstractInsnNode> initialGainSites(MethodNode method, Predicate<AbstractInsnNode> calculate) {
        // Each result is the instruction right after the matching FLOAD, not the load itself, so
        // code inserted before it finds the captured gain on top of the stack.
        var sites = new ArrayList<AbstractInsnNode>();
        for (var instruction : method.instructions) {
            if (!calculate.test(instruction)) continue;
            // The calculate match must be followed directly, ignoring labels and frames, by an
            // FSTORE; that slot is the gain variable tracked below.
            var store = nextInstruction(instruction);
            if (!(store instanceof VarInsnNode gain && gain.getOpcode() == Opcodes.FSTORE)) continue;
            // Scans forward only until the same slot is stored again, so only loads of this stored
            // value count.
            for (var candidate = store.getNext(); candidate != null
                    && !(candidate instanceof VarInsnNode var
                    && var.var == gain.var && var.getOpcode() == Opcodes.FSTORE);
                    candidate = candidate.getNext()) {
                if (!(candidate instanceof InvokeDynamicInsnNode factory
                        && factory.bsm.getOwner().equals("java/lang/invoke/LambdaMetafactory")
                        && factory.desc.startsWith("(FF")
                        && factory.desc.endsWith(")Ljava/util/function/Consumer;")
                        && nextInstruction(factory) instanceof MethodInsnNode execute
                        && execute.desc.equals("(Ljava/util/function/Consumer;)V"))) continue;
                var previous = HookPatch.precedingInstruction(factory);
                // Steps back from the last captured argument to the second one, requiring each
                // skipped capture to be a single local load. For
                // (FFLjava/lang/Object;)Ljava/util/function/Consumer; there are 3 arguments:
                // previous starts at the load of argument 2, and one step reaches argument 1. With
                // two arguments the loop does not run.
                for (int i = Type.getArgumentTypes(factory.desc).length - 1; i > 1; i--) {
                    if (!(previous instanceof VarInsnNode)) {
                        previous = null;
                        break;
                    }
                    previous = HookPatch.precedingInstruction(previous);
                }
                if (previous instanceof VarInsnNode load
                        && load.getOpcode() == Opcodes.FLOAD && load.var == gain.var) {
                    sites.add(load.getNext());
                }
            }
        }
        return sites;
    }

    private static AbstractInsnNode nextInstruction(AbstractInsnNode instruction) {
        var next = instruction.getNext();
        while (next != null && next.getOpcode() < 0) next = next.getNext();
        return next;
    }

    private HookSpec hook(String id, String method, HookSpec.Site site) {
        // The callback reads args as {gain, sound instance, engine}, the order callback() builds
        // from the gain, local 1 and local 0.
        return new HookSpec(id, method, site, 1, List.of(-1, 0), false, (events, args) -> {
            // Replaces the weak reference only when a different engine appears, so repeated sounds
            // on one engine allocate nothing.
            if (activeEngine.get() != args[2]) activeEngine = new WeakReference<>(args[2]);
            var gains = multipliers;
            if (gains.isEmpty()) return;
            var gain = gains.get(MemberBindings.call(identifier, args[1]).toString());
            var vanilla = (float) args[0];
            // Sounds without a multiplier, and gains already at or below zero, keep the vanilla
            // value.
            if (gain == null || vanilla <= 0.0F) return;
            // The supplier is passed unevaluated; when called, it runs the bound calculateVolume
            // on the engine with 1.0F and this sound's source.
            args[0] = SoundGain.apply(vanilla, gain, () -> {
                var source = MemberBindings.call(category, args[1]);
                return (float) MemberBindings.call(calculate, args[2], 1.0F, source);
            });
        });
    }

    // Boxes the gain on the stack into {gain, local 1, local 0}, reports it and leaves args[0] as the new gain.
    static InsnList callback(String session, String id) {
        var method = new MethodNode();
        var out = new InstructionAdapter(method);
        var object = Type.getType(Object.class);
        // The stack starts as [..., gain]; after dup2X1 and pop2 it is [..., session, id, gain],
        // with the two String arguments of observe beneath the value.
        out.aconst(session);
        out.aconst(id);
        out.dup2X1();
        out.pop2();
        out.invokestatic("java/lang/Float", "valueOf", "(F)Ljava/lang/Float;", false);
        // After the boxed gain, dupX1, swap, iconst 0 and swap arrange [session, id, array, array,
        // 0, Float], so the following store fills element 0.
        out.iconst(3);
        out.newarray(object);
        out.dupX1();
        out.swap();
        out.iconst(0);
        out.swap();
        // With an object type, InstructionAdapter.astore emits AASTORE and load(1, object) emits
        // ALOAD 1; aload(object) further down emits AALOAD.
        out.astore(object);
        out.dup();
        out.iconst(1);
        out.load(1, object);
        out.astore(object);
        out.dup();
        out.iconst(2);
        out.load(0, object);
        out.astore(object);
        // dupX2 leaves a copy of the array under session and id, so after observe consumes three
        // values the array stays on the stack and element 0 can be read back.
        out.dupX2();
        out.invokestatic("neutron/bridge/ModernEventBridgeV1", "observe",
                "(Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;)V", false);
        out.iconst(0);
        out.aload(object);
        out.checkcast(Type.getType(Float.class));
        out.invokevirtual("java/lang/Float", "floatValue", "()F", false);
        return method.instructions;
    }
}
