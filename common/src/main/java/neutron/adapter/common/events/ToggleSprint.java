/*
 * Forces the sneak and sprint key reads in the client's movement code to read as held while a hold
 * flag is set and gameplay is active. bind turns resolved client members into a gameplay check,
 * builds the release-specific hooks, appends them to the caller's active list and chains FlyBoost
 * with the same check. Each hook's observer reads the flags that hold sets. keyRead picks the
 * instruction to patch, and callback builds the bytecode that merges the observer's answer into
 * the original value.
 */
package neutron.adapter.common.events;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import neutron.adapter.common.binding.MemberBindings;
import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.Type;
import neutron.shaded.asm.commons.InstructionAdapter;
import neutron.shaded.asm.tree.AbstractInsnNode;
import neutron.shaded.asm.tree.FieldInsnNode;
import neutron.shaded.asm.tree.InsnList;
import neutron.shaded.asm.tree.MethodNode;
import neutron.spi.HookInstaller;
import neutron.spi.Host;
import neutron.spi.NameResolver;
import neutron.spi.UnresolvedSymbolException;
import neutron.spi.port.ToggleSprintAccess;

/**
 * Toggle Sprint/Sneak: reports the sprint and sneak keys as held while gameplay is active.
 */
public final class ToggleSprint implements ToggleSprintAccess {

    private static final String CLIENT = "net/minecraft/client/";

    private static final String SNEAK = "toggle-sneak-input";

    private static final String SPRINT = "toggle-sprint-input";
    private static final String PLAYER = "toggle-sprint-player";

    /**
     * True only when the world check passes, the window is active, the mouse is grabbed and no
     * overlay is shown; it is checked again each time a hook fires.
     */
    private final BooleanSupplier gameplay;

    private final List<HookSpec> hooks;

    private FlyBoost flyBoost;

    public FlyBoost flyBoost() { return flyBoost; }

    /**
     * Volatile so that values written by hold are visible to the thread running the hooked
     * movement code.
     */
    private volatile boolean sprint, sneak;

    ToggleSprint(String release, BooleanSupplier gameplay) {
        this.gameplay = gameplay;
        // 1.20.1 hooks tick(ZF)V and only its sneak read; later releases hook both reads in
        // tick()V. 1.20.1 and 1.21.4 also patch the second matching read in LocalPlayer#aiStep.
        boolean oldApi = release.equals("1.20.1");
        String tick = CLIENT + "player/KeyboardInput#tick(" + (oldApi ? "ZF" : "") + ")V";

        ArrayList<HookSpec> hooks = new ArrayList<>();
        hooks.add(hook(SNEAK, tick, 1));
        if (!oldApi) hooks.add(hook(SPRINT, tick, 1));
        if (oldApi || release.equals("1.21.4"))
            hooks.add(hook(PLAYER, CLIENT + "player/LocalPlayer#aiStep()V", 2));
        this.hooks = List.copyOf(hooks);
    }

    /**
     * Logs and returns null when any member cannot be resolved. The hooks go into active before
     * FlyBoost.bind runs, so any hooks it adds come after these.
     */
    public static ToggleSprint bind(Host host, MemberBindings bindings, Object client, BooleanSupplier world, List<HookSpec> active) {
        try {
            MethodHandle focused = bindings.bind(CLIENT + "Minecraft#isWindowActive()Z", MemberBindings.Kind.VIRTUAL);
            // filterArguments feeds the result of the mouseHandler getter into isMouseGrabbed, so
            // grabbed takes the client directly, as focused does.
            MethodHandle grabbed = MethodHandles.filterArguments(bindings.bind(CLIENT + "MouseHandler#isMouseGrabbed()Z", MemberBindings.Kind.VIRTUAL), 0,
                    bindings.bind(CLIENT + "Minecraft#mouseHandler", MemberBindings.Kind.GET));
            // 26.2 and 26.3 read the overlay from client.gui; other releases read it from the client.
            boolean modernChat = host.releaseId().equals("26.2") || host.releaseId().equals("26.3");
            String overlayDescriptor = "()Lnet/minecraft/client/gui/screens/Overlay;";
            MethodHandle overlayMethod = bindings.bind(CLIENT + (modernChat ? "gui/Gui#overlay" : "Minecraft#getOverlay") + overlayDescriptor, MemberBindings.Kind.VIRTUAL);
            if (modernChat) {
                overlayMethod = MethodHandles.filterArguments(overlayMethod, 0,
                        bindings.bind(CLIENT + "Minecraft#gui", MemberBindings.Kind.GET));
            }
            MethodHandle overlay = overlayMethod;
            ToggleSprint access = new ToggleSprint(host.releaseId(), () -> {
                try {
                    // Short-circuits left to right, so the client handles run only once the world
                    // check passes; any failure from a handle is rethrown unchecked.
                    return world.getAsBoolean() && (boolean) focused.invoke(client) &&
                            (boolean) grabbed.invoke(client) && overlay.invoke(client) == null;
                } catch (Throwable thrown) { throw new IllegalStateException(thrown); }
            });
            active.addAll(access.hooks);
            access.flyBoost = FlyBoost.bind(host, bindings, client, access.gameplay, active);
            return access;
        } catch (UnresolvedSymbolException unresolved) {
            host.log("Toggle Sprint unavailable", unresolved);
            return null;
        }
    }

    List<HookSpec> hooks() { return hooks; }

    public boolean available(HookInstaller installer) {
        // A partial install counts as unavailable, because every hook id must be active.
        return hooks.stream().allMatch(hook -> installer.active(hook.id()));
    }

    public void hold(boolean sprint, boolean sneak) { this.sprint = sprint; this.sneak = sneak; }

    private HookSpec hook(String id, String method, int occurrence) {
        // Only ever sets state[0] to TRUE and never clears it. The PLAYER id is not SNEAK, so it
        // follows the sprint flag.
        return new HookSpec(id, method, HookSpec.Site.MOVEMENT_KEY, occurrence, List.of(), false, (events, state) -> {
            if ((id.equals(SNEAK) ? sneak : sprint) && gameplay.getAsBoolean()) state[0] = Boolean.TRUE;
        });
    }

    /**
     * Matches a KeyMapping#isDown call directly after a GETFIELD of Options.keyShift for the sneak
     * hook, or of Options.keySprint for every other id, using the resolver's names for the running
     * release.
     */
    static Predicate<AbstractInsnNode> keyRead(HookSpec hook, NameResolver names) {
        String owner = names.owner(CLIENT + "Options#" + (SNEAK.equals(hook.id()) ? "keyShift" : "keySprint"));
        String field = names.memberName(CLIENT + "Options#" + (SNEAK.equals(hook.id()) ? "keyShift" : "keySprint"));
        String descriptor = names.descriptor(CLIENT + "Options#" + (SNEAK.equals(hook.id()) ? "keyShift" : "keySprint"));
        ModernZoomPatch.Call isDown = new ModernZoomPatch.Call(names, CLIENT + "KeyMapping#isDown()Z");
        return node -> {
            if (!isDown.matches(node)) return false;
            AbstractInsnNode previous = HookPatch.precedingInstruction(node);
            return previous instanceof FieldInsnNode got
                    && got.getOpcode() == Opcodes.GETFIELD
                    && owner.equals(got.owner) && field.equals(got.name) && descriptor.equals(got.desc);
        };
    }

    /**
     * Takes the original boolean as an int on the stack and leaves the merged int in its place.
     * After dupX2 the stack is v, arr, session, id, arr; observe consumes three of these, and
     * TRUE.equals(arr[0]) yields 0 for null or for anything but TRUE.
     */
    static InsnList callback(String session, String id) {
        MethodNode generated = new MethodNode();
        InstructionAdapter bytecode = new InstructionAdapter(generated);
        Type object = Type.getType(Object.class);
        bytecode.aconst(session);
        bytecode.aconst(id);
        bytecode.iconst(1);
        bytecode.newarray(object);
        bytecode.dupX2();
        bytecode.invokestatic("neutron/bridge/ModernEventBridgeV1", "observe",
                "(Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;)V", false);
        bytecode.iconst(0);
        bytecode.aload(object);
        bytecode.iconst(1);
        bytecode.invokestatic("java/lang/Boolean", "valueOf", "(Z)Ljava/lang/Boolean;", false);
        bytecode.swap();
        bytecode.invokevirtual("java/lang/Boolean", "equals", "(Ljava/lang/Object;)Z", false);
        // For locator-presence a TRUE from the observer clears the original value;
        // for every other id it forces the original value to true.
        if ("locator-presence".equals(id)) {
            // Computes v & !b: v=1 with the observer answering TRUE gives 1 & (1^1) = 0, and with
            // nothing set it stays 1.
            bytecode.iconst(1);
            bytecode.xor(Type.INT_TYPE);
            bytecode.and(Type.INT_TYPE);
        } else {
            // Computes v | b: v=0 with the observer answering TRUE gives 1, and a held key stays 1
            // whatever the observer does.
            bytecode.or(Type.INT_TYPE);
        }
        return generated.instructions;
    }
}
