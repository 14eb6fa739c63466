/*
 * One HookSpec resolved against the running names: the target method's name and descriptor plus
 * whatever site-specific matcher the spec's Site needs. match finds the target method in a class
 * tree and collects the insertion points, rejecting a count other than the spec's expected sites;
 * the returned Edit applies the site's bytecode. Sites owned by a patch class are handed to it;
 * the generic ones (entry, returns, gates) build their capture array here. Every injected block
 * is bracketed by session-tagged LDC/POP markers, which removePriorCalls strips again.
 */
package neutron.adapter.common.events;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.Type;
import neutron.shaded.asm.commons.InstructionAdapter;
import neutron.shaded.asm.tree.AbstractInsnNode;
import neutron.shaded.asm.tree.ClassNode;
import neutron.shaded.asm.tree.FieldInsnNode;
import neutron.shaded.asm.tree.FrameNode;
import neutron.shaded.asm.tree.InsnList;
import neutron.shaded.asm.tree.InsnNode;
import neutron.shaded.asm.tree.IntInsnNode;
import neutron.shaded.asm.tree.JumpInsnNode;
import neutron.shaded.asm.tree.LabelNode;
import neutron.shaded.asm.tree.LdcInsnNode;
import neutron.shaded.asm.tree.MethodInsnNode;
import neutron.shaded.asm.tree.MethodNode;
import neutron.spi.NameResolver;

final class HookPatch {
    private static final String CLIENT = "net/minecraft/client/";
    private final HookSpec spec;
    private final String name;
    private final String descriptor;
    /** Instruction matcher for the sites that anchor on one instruction; null for the others. */
    private final Predicate<AbstractInsnNode> anchor;
    /** Resolved helper of the sites whose patch class keeps state (ChatDrawPatch, TitlesPatch, ...). */
    private final Object helper;
    /** Internal name of the chat Component class, used by the nametag cast. */
    private final String component;

    HookPatch(HookSpec spec, NameResolver names) {
        this.spec = spec;
        this.name = names.memberName(spec.methodSymbol());
        this.descriptor = names.descriptor(spec.methodSymbol());
        this.anchor = anchor(spec, names);
        this.helper = helper(spec, names);
        this.component = spec.site() == HookSpec.Site.NAMETAG
                ? names.className("net/minecraft/network/chat/Component") : null;
    }

    /** A patch whose target is named directly, for methods the resolver does not map. */
    HookPatch(HookSpec spec, String name, String descriptor) {
        this.spec = spec;
        this.name = name;
        this.descriptor = descriptor;
        this.anchor = null;
        this.helper = null;
        this.component = null;
    }

    HookSpec spec() { return spec; }
    String name() { return name; }
    String descriptor() { return descriptor; }
    Predicate<AbstractInsnNode> anchor() { return anchor; }

    boolean targets(MethodNode method) {
        return method.name.equals(name) && method.desc.equals(descriptor);
    }

    /** The nearest real instruction before node, skipping labels, frames and line numbers. */
    static AbstractInsnNode precedingInstruction(AbstractInsnNode node) {
        AbstractInsnNode previous = node.getPrevious();
        while (previous != null && previous.getOpcode() < 0) previous = previous.getPrevious();
        return previous;
    }

    /** The nearest real instruction after node, skipping labels, frames and line numbers. */
    static AbstractInsnNode nextInstruction(AbstractInsnNode node) {
        AbstractInsnNode next = node.getNext();
        while (next != null && next.getOpcode() < 0) next = next.getNext();
        return next;
    }

    private static Predicate<AbstractInsnNode> anchor(HookSpec spec, NameResolver names) {
        return switch (spec.site()) {
            case LOOK_YAW, LOOK_PITCH -> new ModernZoomPatch.Call(names, CameraLook.ENTITY
                    + (spec.site() == HookSpec.Site.LOOK_YAW ? "getYRot()F" : "getXRot()F"))::matches;
            case NAMETAG -> NametagHooks.anchor(spec, names);
            case ITEM_COUNT, ITEM_DROP, ITEM_OFFSET, ITEM_MAP, ITEM_MODEL, HAND_DRAW -> ItemRenderPatch.anchor(spec, names);
            case ITEM_USE -> ItemUsePatch.anchor(spec, names);
            case MOVEMENT_KEY -> ToggleSprint.keyRead(spec, names);
            case DAMAGE_STRENGTH -> DamageTilt.strengthRead(spec, names);
            case LOCATOR_PRESENT -> new ModernZoomPatch.Call(names, NativeLocator.PRESENT)::matches;
            case FLIGHT_SPEED -> new ModernZoomPatch.Call(names, FlyBoost.SPEED)::matches;
            case SOUND_INITIAL_GAIN, SOUND_SPLIT_GAIN -> {
                // calculateVolume is private to the engine, so the call is matched whatever its
                // invoke opcode.
                ModernZoomPatch.Call gain = new ModernZoomPatch.Call(names, SoundPlayback.GAIN);
                yield node -> node instanceof MethodInsnNode m && m.owner.equals(gain.owner())
                        && m.name.equals(gain.name()) && m.desc.equals(gain.desc());
            }
            case CAMERA_EYE -> {
                String field = CLIENT + "Camera#eyeHeight";
                String owner = names.owner(field), member = names.memberName(field);
                yield node -> node instanceof FieldInsnNode get && get.getOpcode() == Opcodes.GETFIELD
                        && get.owner.equals(owner) && get.name.equals(member) && get.desc.equals("F");
            }
            case WORLD_FRAME_12111, WORLD_FRAME_REBIND, WORLD_FRAME_PEARL -> new ModernZoomPatch.Call(names,
                    CLIENT + "renderer/GameRenderer#renderLevel(Lnet/minecraft/client/DeltaTracker;)V")::matches;
            case SCREENSHOT_DIRECTORY, SCREENSHOT_SUCCESS, SUBTITLE_OPTION -> {
                ModernZoomPatch.Call call = new ModernZoomPatch.Call(names,
                        ((ModernObserver) spec.observer()).anchor());
                yield node -> node instanceof MethodInsnNode m && m.owner.equals(call.owner())
                        && m.name.equals(call.name()) && m.desc.equals(call.desc());
            }
            default -> null;
        };
    }

    private static Object helper(HookSpec spec, NameResolver names) {
        String symbol = spec.methodSymbol();
        return switch (spec.site()) {
            case CHAT_BACKGROUND, CHAT_SHADOW -> ChatDrawPatch.resolve(spec, names);
            case TITLES -> new TitlesPatch(spec, names);
            case TOOLTIP_TEXT -> null;
            case INVENTORY_BACKGROUND, INVENTORY_PLACEMENT, INVENTORY_DRAW -> InventoryPatch.resolve(spec, names);
            case SELECTION -> new SelectionPatch(symbol, names);
            case BOSS_ROWS -> new BossRowsPatch(symbol, names);
            case FORGE_BOSS_ROW, FORGE_NULL_BOSS_ROW ->
                    new ForgeBossRowPatch(symbol, names, spec.site() == HookSpec.Site.FORGE_NULL_BOSS_ROW);
            case ACTION_BAR, ACTION_BAR_EXTRACTION -> ActionBarPatch.resolve(spec, names);
            case RETICLE -> new ReticlePatch(symbol, names);
            case FOV_SAMPLE, GUI_SCALE, ZOOM_WORLD_DOUBLE, ZOOM_WORLD_FLOAT, ZOOM_TURN, ZOOM_SCROLL ->
                    ModernZoomPatch.resolve(spec.site(), names);
            case MENU_PAINT -> {
                // One call per painted part, in the order of the parts.
                List<ModernZoomPatch.Call> calls = new ArrayList<>();
                for (String call : ((ModernMenuStyle.Paint) spec.observer()).calls())
                    calls.add(new ModernZoomPatch.Call(names, call));
                yield calls;
            }
            default -> null;
        };
    }

    /**
     * Finds the target method and its sites; a missing method or a site count other than the
     * spec's expected count throws IllegalArgumentException.
     */
    Edit match(ClassNode owner) {
        if (spec.site() == HookSpec.Site.ITEM_USE) return ItemUsePatch.match(owner, this);
        MethodNode method = owner.methods.stream().filter(this::targets).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("missing method " + name + descriptor));
        List<AbstractInsnNode> sites = sites(method, owner.name);
        if (sites.size() != spec.expectedSites())
            throw new IllegalArgumentException("expected " + spec.expectedSites() + " sites for "
                    + spec.id() + ", found " + sites.size());
        return new Edit(method, sites, this, owner.name);
    }

    @SuppressWarnings("unchecked")
    private List<AbstractInsnNode> sites(MethodNode method, String owner) {
        HookSpec.Site site = spec.site();
        if (CameraLookPatch.handles(site)) return CameraLookPatch.sites(method, site, anchor);
        if (ZoomPatch26.handles(site)) return ZoomPatch26.sites(method, site);
        if (site == HookSpec.Site.SOUND_INITIAL_GAIN)
            return SoundPlayback.initialGainSites(method, anchor);
        return switch (site) {
            case ENTRY, KEY_GATE, SHIELD_ENTRY, DEBUG_ROWS, LOCAL_MELEE, OVERLAY_ENTRY, BLOCKED_HOST,
                    CHAT_MOUSE, SIDEBAR, SYSTEM_CHAT, SYSTEM_CHAT_SPLIT, FONT_ARGUMENT, ARMOR_SOURCE,
                    ARMOR_RGB ->
                    List.of(method.instructions.getFirst());
            case NORMAL_RETURNS -> returns(method, -1);
            case LAST_NORMAL_RETURN -> {
                List<AbstractInsnNode> all = returns(method, -1);
                yield all.isEmpty() ? all : List.of(all.get(all.size() - 1));
            }
            case SKIN_RESULT, TOOLTIP_TEXT -> returns(method, Opcodes.ARETURN);
            case CHAT_SCALE -> returns(method, Opcodes.DRETURN);
            case ITEM_AMOUNT, ARMOR_COLOR -> returns(method, Opcodes.IRETURN);
            case SOUND_GAIN -> returns(method, Opcodes.FRETURN);
            case CHAT_LIMIT -> matching(method, node -> node instanceof IntInsnNode limit
                    && limit.getOpcode() == Opcodes.BIPUSH && limit.operand == 100);
            // The chat's vertical offset: the 0.0F passed right after the 4.0F x offset.
            case CHAT_SLIDE -> matching(method, node -> node.getOpcode() == Opcodes.FCONST_0
                    && precedingInstruction(node) instanceof LdcInsnNode x && Float.valueOf(4.0F).equals(x.cst));
            case FIRE_HEIGHT, FIRE_ALPHA, FIRE_COLOR -> {
                Number constant = OverlayEntryPatch.constant(site);
                yield matching(method, node -> node instanceof LdcInsnNode value && constant.equals(value.cst));
            }
            case CHAT_BACKGROUND, CHAT_SHADOW -> ((ChatDrawPatch) helper).sites(method);
            case TITLES -> ((TitlesPatch) helper).sites(method);
            case INVENTORY_BACKGROUND, INVENTORY_PLACEMENT, INVENTORY_DRAW -> ((InventoryPatch) helper).sites(method);
            case SELECTION -> ((SelectionPatch) helper).sites(method);
            case BOSS_ROWS, FORGE_BOSS_ROW, FORGE_NULL_BOSS_ROW -> ((BossRowsPatch) helper).sites(method);
            case ACTION_BAR, ACTION_BAR_EXTRACTION -> ((ActionBarPatch) helper).sites(method);
            case RETICLE -> ((ReticlePatch) helper).sites(method);
            case FOV_SAMPLE, GUI_SCALE, ZOOM_WORLD_DOUBLE, ZOOM_WORLD_FLOAT, ZOOM_TURN, ZOOM_SCROLL ->
                    ((ModernZoomPatch) helper).sites(method);
            case LOADER_TOOLTIP_WHEEL -> LoaderTooltipWheelPatch.sites(method);
            case FORGE_DEBUG_ROWS -> ForgeDebugRowsPatch.sites(method);
            case FORGE_BOSS_DISPATCH -> ForgeBossDispatch.sites(method);
            case BOW_POSE -> BowPosePatch.sites(method);
            case REPLAY_ENTITY_ITERATION -> ReplayEntityIteration.sites(method, owner);
            case MENU_PAINT -> paintSites(method, (List<ModernZoomPatch.Call>) helper);
            case NAMETAG, ITEM_COUNT, ITEM_DROP, ITEM_OFFSET, MOVEMENT_KEY, DAMAGE_STRENGTH, LOCATOR_PRESENT,
                    FLIGHT_SPEED, SOUND_SPLIT_GAIN, CAMERA_EYE, WORLD_FRAME_12111, WORLD_FRAME_REBIND,
                    WORLD_FRAME_PEARL, SCREENSHOT_DIRECTORY, SCREENSHOT_SUCCESS, SUBTITLE_OPTION ->
                    // These observe the value an instruction leaves, so they go in right after it.
                    matching(method, anchor).stream().map(AbstractInsnNode::getNext).toList();
            case ITEM_MODEL, ITEM_MAP, HAND_DRAW -> matching(method, anchor);
            default -> throw new IllegalArgumentException("unsupported site " + site);
        };
    }

    private static List<AbstractInsnNode> matching(MethodNode method, Predicate<AbstractInsnNode> test) {
        List<AbstractInsnNode> sites = new ArrayList<>();
        for (AbstractInsnNode node : method.instructions) if (test.test(node)) sites.add(node);
        return sites;
    }

    /** Return instructions of the given opcode, or every normal return when opcode is -1. */
    private static List<AbstractInsnNode> returns(MethodNode method, int opcode) {
        return matching(method, node -> opcode < 0
                ? node.getOpcode() >= Opcodes.IRETURN && node.getOpcode() <= Opcodes.RETURN
                : node.getOpcode() == opcode);
    }

    /** The first not yet taken call of each part, so the sites line up with paint.parts(). */
    private static List<AbstractInsnNode> paintSites(MethodNode method, List<ModernZoomPatch.Call> calls) {
        List<AbstractInsnNode> sites = new ArrayList<>();
        for (ModernZoomPatch.Call call : calls) {
            for (AbstractInsnNode node : method.instructions) {
                if (node instanceof MethodInsnNode m && m.owner.equals(call.owner()) && m.name.equals(call.name())
                        && m.desc.equals(call.desc()) && !sites.contains(node)) {
                    sites.add(node);
                    break;
                }
            }
        }
        return sites;
    }

    /** Strips the blocks a previous emission of this session left in method. */
    void removePriorCalls(MethodNode method, String session) {
        if (spec.site() == HookSpec.Site.CHAT_SHADOW) {
            ((ChatDrawPatch) helper).restoreShadow(method, session, spec.id());
            return;
        }
        ReticlePatch.remove(method, session, kind());
        ReticlePatch.remove(method, session, spec.id() + "-join");
    }

    /** The marker kind the site's patch brackets its blocks with. */
    private String kind() {
        return switch (spec.site()) {
            case RETICLE -> "reticle";
            case CHAT_MOUSE -> "chat-mouse";
            case SIDEBAR -> "sidebar";
            case SYSTEM_CHAT, SYSTEM_CHAT_SPLIT -> "systemChat";
            case BOW_POSE -> "bow";
            case BOSS_ROWS, FORGE_BOSS_ROW, FORGE_NULL_BOSS_ROW -> "bossbar";
            case FORGE_DEBUG_ROWS -> "debugrows";
            case ITEM_USE -> "itemuse";
            case TITLES -> "titles";
            case ACTION_BAR, ACTION_BAR_EXTRACTION -> "actionbar";
            case SELECTION -> "selection";
            default -> spec.id();
        };
    }

    /** One matched method with its insertion points, ready to be rewritten for a session. */
    record Edit(MethodNode method, List<AbstractInsnNode> sites, HookPatch patch, String owner) {
        void apply(String session) {
            HookSpec spec = patch.spec;
            String id = spec.id();
            HookSpec.Site site = spec.site();
            if (CameraLookPatch.handles(site)) { CameraLookPatch.apply(this, session); return; }
            switch (site) {
                case TITLES -> ((TitlesPatch) patch.helper).apply(method, session, owner);
                case RETICLE -> ((ReticlePatch) patch.helper).apply(method, sites, session);
                case MENU_PAINT -> MenuPaintPatch.apply(method, owner, session, spec, sites);
                case CHAT_MOUSE -> ChatMouseGate.apply(method, owner, session);
                case SIDEBAR -> SidebarPatch.apply(method, owner, session);
                case SYSTEM_CHAT, SYSTEM_CHAT_SPLIT ->
                        SidebarPatch.apply(method, owner, session, true, site == HookSpec.Site.SYSTEM_CHAT);
                case OVERLAY_ENTRY, BLOCKED_HOST -> OverlayEntryPatch.apply(method, owner, session, spec);
                default -> { for (AbstractInsnNode at : sites) apply(at, session, id, site); }
            }
        }

        private void apply(AbstractInsnNode at, String session, String id, HookSpec.Site site) {
            Object helper = patch.helper;
            switch (site) {
                case CHAT_BACKGROUND, CHAT_SHADOW -> ((ChatDrawPatch) helper).apply(method, at, session, id);
                case SELECTION -> ((SelectionPatch) helper).apply(method, at, session, owner);
                case BOSS_ROWS, FORGE_BOSS_ROW, FORGE_NULL_BOSS_ROW -> ((BossRowsPatch) helper).apply(method, at, session);
                case ACTION_BAR, ACTION_BAR_EXTRACTION -> ((ActionBarPatch) helper).apply(method, at, session);
                case FORGE_DEBUG_ROWS -> ForgeDebugRowsPatch.apply(method, at, session, id);
                case FORGE_BOSS_DISPATCH -> ForgeBossDispatch.apply(method, at, session);
                case ITEM_USE -> ItemUsePatch.apply(method, at, session);
                case BOW_POSE -> {
                    InsnList callback = report(session, id, 0, false);
                    BowPosePatch.apply(method, at, callback, session);
                }
                case REPLAY_ENTITY_ITERATION -> ReplayEntityIteration.apply(method, owner, session, id, at,
                        report(session, id, 0, true));
                case INVENTORY_BACKGROUND -> insert(at.getNext(), ((InventoryPatch) helper).operand(session, id), session, id);
                case INVENTORY_PLACEMENT, INVENTORY_DRAW -> insert(at, ((InventoryPatch) helper).operand(session, id), session, id);
                case TOOLTIP_TEXT -> insert(at, InventoryPatch.text(session, id), session, id);
                case LOADER_TOOLTIP_WHEEL -> insert(at, LoaderTooltipWheelPatch.callback(method, session, id), session, id);
                case FOV_SAMPLE, GUI_SCALE, ZOOM_WORLD_DOUBLE, ZOOM_WORLD_FLOAT, ZOOM_TURN, ZOOM_SCROLL ->
                        insert(at, ((ModernZoomPatch) helper).callback(session, id), session, id);
                case ZOOM_WORLD_26, ZOOM_TURN_26, ZOOM_SCROLL_26 -> insert(at, ZoomPatch26.callback(spec(), session), session, id);
                case CHAT_SCALE -> insert(at, ChatOperand.callback(session, id, site), session, id);
                case CHAT_SLIDE, CHAT_LIMIT -> insert(at.getNext(), ChatOperand.callback(session, id, site), session, id);
                case NAMETAG -> insert(at, NametagHooks.emit(spec(), session, patch.component), session, id);
                case SKIN_RESULT, FONT_ARGUMENT -> insert(at, NamePresentationPatch.emit(spec(), method.desc, session), session, id);
                case ITEM_COUNT, ITEM_AMOUNT -> insert(at, ItemRenderPatch.copyCount(spec(), session), session, id);
                case MOVEMENT_KEY, LOCATOR_PRESENT -> insert(at, ToggleSprint.callback(session, id), session, id);
                case FLIGHT_SPEED -> insert(at, FlyBoost.callback(session, id), session, id);
                case DAMAGE_STRENGTH -> insert(at, DamageTilt.callback(session), session, id);
                case SOUND_GAIN, SOUND_INITIAL_GAIN, SOUND_SPLIT_GAIN -> insert(at, SoundPlayback.callback(session, id), session, id);
                case FIRE_HEIGHT, FIRE_ALPHA -> insert(at.getNext(), RenderValuePatch.filter(session, id, false), session, id);
                case FIRE_COLOR -> insert(at.getNext(), RenderValuePatch.filter(session, id, true), session, id);
                case CAMERA_EYE -> insert(at, RenderValuePatch.filter(session, id, false, 0), session, id);
                // Each returned layer colour goes through the observer as values[0].
                case ARMOR_COLOR -> insert(at, RenderValuePatch.filter(session, id, true), session, id);
                case ARMOR_RGB -> insert(at, channels(session, id), session, id);
                case SCREENSHOT_DIRECTORY, SCREENSHOT_SUCCESS, SUBTITLE_OPTION ->
                        insert(at, ((ModernObserver) spec().observer()).emit(session, id), session, id);
                // The direct drop form carries the model and copy count in slots 4 and 5.
                case ITEM_DROP -> insert(at, patch.anchor instanceof ItemRenderPatch.DirectDrop direct
                        ? report(session, id, 6 - spec().inputs().size(), false, direct)
                        : report(session, id, 0, false), session, id);
                case ENTRY, ARMOR_SOURCE, LOCAL_MELEE, NORMAL_RETURNS, LAST_NORMAL_RETURN, ITEM_OFFSET, ITEM_MODEL,
                        ITEM_MAP, HAND_DRAW, WORLD_FRAME_12111, WORLD_FRAME_REBIND, WORLD_FRAME_PEARL ->
                        insert(at, report(session, id, 0, false), session, id);
                case KEY_GATE, SHIELD_ENTRY, DEBUG_ROWS -> gate(at, session, id, site == HookSpec.Site.DEBUG_ROWS);
                default -> throw new IllegalArgumentException("unsupported site " + site);
            }
        }

        private HookSpec spec() { return patch.spec; }

        private void insert(AbstractInsnNode at, InsnList code, String session, String id) {
            InsnList block = new InsnList();
            block.add(new LdcInsnNode(session + "/" + id + "/start"));
            block.add(new InsnNode(Opcodes.POP));
            block.add(code);
            block.add(new LdcInsnNode(session + "/" + id + "/end"));
            block.add(new InsnNode(Opcodes.POP));
            if (at == null) method.instructions.add(block); else method.instructions.insertBefore(at, block);
        }

        private InsnList report(String session, String id, int extra, boolean keep) {
            return report(session, id, extra, keep, null);
        }

        /**
         * Pushes session and id and an Object[] of the spec's captures in order (-1 the receiver,
         * n the n-th parameter, boxed), with extra slots left at the end, then calls observe; with
         * keep the array stays on the stack.
         */
        private InsnList report(String session, String id, int extra, boolean keep, ItemRenderPatch.DirectDrop drop) {
            MethodNode code = new MethodNode();
            InstructionAdapter out = new InstructionAdapter(code);
            Type object = Type.getType(Object.class);
            List<Integer> inputs = spec().inputs();
            out.aconst(session);
            out.aconst(id);
            out.iconst(inputs.size() + extra);
            out.newarray(object);
            Type[] arguments = Type.getArgumentTypes(method.desc);
            for (int i = 0; i < inputs.size(); i++) {
                int input = inputs.get(i);
                out.dup();
                out.iconst(i);
                if (input == HookSpec.RECEIVER) out.load(0, object);
                else box(out, arguments[input], slot(input));
                out.astore(object);
            }
            if (drop != null) drop.append(method, out);
            if (keep) out.dupX2();
            out.invokestatic(EventBridge.NAME, "observe", EventBridge.OBSERVE, false);
            return code.instructions;
        }

        /** Local slot of the parameter with the given index. */
        private int slot(int parameter) {
            int slot = (method.access & Opcodes.ACC_STATIC) == 0 ? 1 : 0;
            Type[] arguments = Type.getArgumentTypes(method.desc);
            for (int a = 0; a < parameter; a++) slot += arguments[a].getSize();
            return slot;
        }

        /**
         * Reports the float parameters the spec captures and stores the observer's values back
         * into them, so the method runs on with the possibly changed floats.
         */
        private InsnList channels(String session, String id) {
            InsnList code = report(session, id, 0, true);
            MethodNode store = new MethodNode();
            InstructionAdapter out = new InstructionAdapter(store);
            Type object = Type.getType(Object.class);
            Type wrapper = Type.getObjectType("java/lang/Float");
            List<Integer> inputs = spec().inputs();
            for (int i = 0; i < inputs.size(); i++) {
                out.dup();
                out.iconst(i);
                out.aload(object);
                out.checkcast(wrapper);
                out.invokevirtual(wrapper.getInternalName(), "floatValue", "()F", false);
                out.store(slot(inputs.get(i)), Type.FLOAT_TYPE);
            }
            out.pop();
            code.add(store.instructions);
            return code;
        }

        private static void box(InstructionAdapter out, Type type, int slot) {
            out.load(slot, type);
            String wrapper = switch (type.getSort()) {
                case Type.BOOLEAN -> "java/lang/Boolean";
                case Type.BYTE -> "java/lang/Byte";
                case Type.CHAR -> "java/lang/Character";
                case Type.SHORT -> "java/lang/Short";
                case Type.INT -> "java/lang/Integer";
                case Type.FLOAT -> "java/lang/Float";
                case Type.LONG -> "java/lang/Long";
                case Type.DOUBLE -> "java/lang/Double";
                default -> null;
            };
            if (wrapper != null)
                out.invokestatic(wrapper, "valueOf", "(" + type.getDescriptor() + ")L" + wrapper + ";", false);
        }

        /**
         * Reports the captures at method entry and returns early: KEY_GATE and SHIELD_ENTRY when
         * the observer leaves Boolean.TRUE in slot 0, DEBUG_ROWS when it clears slot 0.
         */
        private void gate(AbstractInsnNode at, String session, String id, boolean cleared) {
            InsnList code = report(session, id, 0, true);
            code.add(new InsnNode(Opcodes.ICONST_0));
            code.add(new InsnNode(Opcodes.AALOAD));
            LabelNode vanilla = new LabelNode();
            if (cleared) {
                code.add(new JumpInsnNode(Opcodes.IFNONNULL, vanilla));
            } else {
                code.add(new FieldInsnNode(Opcodes.GETSTATIC, "java/lang/Boolean", "TRUE", "Ljava/lang/Boolean;"));
                code.add(new JumpInsnNode(Opcodes.IF_ACMPNE, vanilla));
            }
            code.add(new InsnNode(Opcodes.RETURN));
            code.add(vanilla);
            List<Object> locals = new ArrayList<>();
            if ((method.access & Opcodes.ACC_STATIC) == 0) locals.add(owner);
            for (Type argument : Type.getArgumentTypes(method.desc)) {
                locals.add(switch (argument.getSort()) {
                    case Type.BOOLEAN, Type.BYTE, Type.CHAR, Type.SHORT, Type.INT -> Opcodes.INTEGER;
                    case Type.FLOAT -> Opcodes.FLOAT;
                    case Type.LONG -> Opcodes.LONG;
                    case Type.DOUBLE -> Opcodes.DOUBLE;
                    default -> argument.getInternalName();
                });
            }
            code.add(new FrameNode(Opcodes.F_NEW, locals.size(), locals.toArray(), 0, null));
            insert(at, code, session, id);
        }
    }

    /**
     * Observer of the sites whose anchor and emitted code belong to the hooking class itself
     * (screenshot, subtitles): anchor names the call whose result is observed and emit builds
     * the code that passes that result through the bridge.
     */
    interface ModernObserver extends HookSpec.Observer {
        String anchor();
        InsnList emit(String session, String id);
    }
}
