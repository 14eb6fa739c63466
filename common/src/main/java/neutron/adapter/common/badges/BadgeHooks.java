/*
 * Says which game classes the badge hooks rewrite on a release and rewrites them so badge events
 * reach neutron.bridge.BadgeRelay. Values pass through BadgeRelay.filter(value, context, extra,
 * event): the selected pack list ("pack"), the resource reload future ("reload"), each tab-list
 * name ("row", or "measure" and "rowDraw" where the overlay builds the name twice, sharing one
 * cache map per render call) and each nametag as it is extracted ("candidate" where it is drawn at
 * once, "capture" where drawing is deferred). Text draws become invokedynamic sites linked by
 * BadgeRelay.link: "draw" around Font#drawInBatch, and "queue" or "visualQueue" where the late
 * releases build a text submit and hand it to a holder. A class whose sites cannot all be found
 * fails its transformation.
 */
package neutron.adapter.common.badges;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import neutron.shaded.asm.ClassReader;
import neutron.shaded.asm.ClassWriter;
import neutron.shaded.asm.Handle;
import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.Type;
import neutron.shaded.asm.tree.AbstractInsnNode;
import neutron.shaded.asm.tree.ClassNode;
import neutron.shaded.asm.tree.FrameNode;
import neutron.shaded.asm.tree.InsnList;
import neutron.shaded.asm.tree.InsnNode;
import neutron.shaded.asm.tree.InvokeDynamicInsnNode;
import neutron.shaded.asm.tree.LdcInsnNode;
import neutron.shaded.asm.tree.MethodInsnNode;
import neutron.shaded.asm.tree.MethodNode;
import neutron.shaded.asm.tree.TypeInsnNode;
import neutron.shaded.asm.tree.VarInsnNode;
import neutron.spi.NameResolver;

final class BadgeHooks {
    private static final String RELAY = "neutron/bridge/BadgeRelay", OBJECT = "Ljava/lang/Object;";
    private static final String FILTER = "(" + OBJECT + OBJECT + OBJECT + "Ljava/lang/String;)" + OBJECT;
    private static final Handle LINK = new Handle(Opcodes.H_INVOKESTATIC, RELAY, "link",
            "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;"
                    + "Ljava/lang/invoke/MethodHandle;Ljava/lang/invoke/MethodHandle;)Ljava/lang/invoke/CallSite;",
            false);
    private static final String RENDER = "net/minecraft/client/renderer/", ENTITY = "net/minecraft/world/entity/Entity";
    private static final String ER = RENDER + "entity/EntityRenderer", STATE = RENDER + "entity/state/EntityRenderState";
    private static final String FEATURE = RENDER + "feature/NameTagFeatureRenderer";
    private static final String POSE = "Lcom/mojang/blaze3d/vertex/PoseStack;";
    private static final String TAB = "net/minecraft/client/gui/components/PlayerTabOverlay";

    private enum Kind { PACK, RELOAD, TAB, NAME, DRAW, QUEUE }

    /**
     * One hooked method by runtime name and descriptor; call is the instruction the site anchors
     * on, when it anchors on one.
     */
    private record Site(Kind kind, String name, String descriptor, Call call, String event) {
    }

    private record Call(String owner, String name, String descriptor) {
        Call(NameResolver names, String symbol) {
            this(names.owner(symbol), names.memberName(symbol), names.descriptor(symbol));
        }

        boolean matches(AbstractInsnNode insn) {
            return insn instanceof MethodInsnNode m && m.owner.equals(owner) && m.name.equals(name)
                    && m.desc.equals(descriptor);
        }
    }

    /** Runtime class name to the sites hooked in it. */
    private final Map<String, List<Site>> sites = new LinkedHashMap<>();
    private final String component, displayMode;

    BadgeHooks(String version, NameResolver names) {
        component = names.className(BadgeBindings.COMPONENT);
        displayMode = names.className(BadgeBindings.FONT + "$DisplayMode");
        // Only 1.20.1 renders straight from the entity and only it and 1.21.4 draw the tag at
        // once; 26.2 and 26.3 extract tags separately and queue text submits.
        boolean live = version.equals("1.20.1");
        boolean immediate = live || version.equals("1.21.4");
        boolean late = version.equals("26.2") || version.equals("26.3");
        boolean modern = version.startsWith("26.");
        String componentRef = BadgeBindings.ref(BadgeBindings.COMPONENT);

        add(names, Kind.PACK, BadgeBindings.REPO + "#openAllSelected()Ljava/util/List;", null, "pack");
        add(names, Kind.RELOAD, BadgeBindings.MC + "#reloadResourcePacks()Ljava/util/concurrent/CompletableFuture;",
                null, "reload");
        String graphics = "net/minecraft/client/gui/" + (modern ? "GuiGraphicsExtractor" : "GuiGraphics");
        add(names, Kind.TAB, TAB + (modern ? "#extractRenderState" : "#render") + "(L" + graphics
                        + ";ILnet/minecraft/world/scores/Scoreboard;Lnet/minecraft/world/scores/Objective;)V",
                TAB + "#getNameForDisplay(Lnet/minecraft/client/multiplayer/PlayerInfo;)" + componentRef, null);

        String extract = live ? ER + "#render(L" + ENTITY + ";FF" + POSE + "L" + RENDER + "MultiBufferSource;I)V"
                : ER + (late ? "#extractNameTags" : "#extractRenderState") + "(L" + ENTITY + ";L" + STATE + ";F"
                        + (late ? "DD" : "") + ")V";
        add(names, Kind.NAME, extract, live ? ENTITY + "#getDisplayName()" + componentRef
                : ER + "#getNameTag(L" + ENTITY + ";)" + componentRef, immediate ? "candidate" : "capture");

        // drawInBatch returns int on some releases and nothing on others; the resolver knows which.
        String drawInBatch = BadgeBindings.FONT + "#drawInBatch(" + componentRef + "FFIZLorg/joml/Matrix4f;L" + RENDER
                + "MultiBufferSource;L" + BadgeBindings.FONT + "$DisplayMode;II)";
        drawInBatch += names.has(drawInBatch + "I") ? "I" : "V";
        if (immediate) {
            add(names, Kind.DRAW, ER + "#renderNameTag(L" + (live ? ENTITY : STATE) + ";" + componentRef + POSE
                    + "L" + RENDER + "MultiBufferSource;I)V", drawInBatch, "draw");
        } else if (!late) {
            add(names, Kind.DRAW, FEATURE + (modern ? "#renderTranslucent" : "#render") + "(L" + RENDER
                    + "SubmitNodeCollection;L" + RENDER + "MultiBufferSource$BufferSource;L" + BadgeBindings.FONT
                    + ";)V", drawInBatch, "draw");
        } else {
            add(names, Kind.QUEUE, RENDER + "SubmitNodeCollection#submitNameTag(" + POSE + "Lnet/minecraft/world/phys/Vec3;I"
                    + componentRef + "ZIL" + RENDER + "state/level/CameraRenderState;)V", null,
                    version.equals("26.3") ? "visualQueue" : "queue");
        }
    }

    private void add(NameResolver names, Kind kind, String method, String call, String event) {
        sites.computeIfAbsent(names.owner(method), owner -> new ArrayList<>()).add(new Site(kind,
                names.memberName(method), names.descriptor(method), call == null ? null : new Call(names, call), event));
    }

    /** Internal runtime names of the classes to retransform. */
    Set<String> owners() {
        return sites.keySet();
    }

    /**
     * Returns the rewritten class, or null for a class that is not hooked. Frames are read
     * expanded so the tab hook can add its cache local to each of them.
     */
    byte[] transform(String name, byte[] bytes) {
        List<Site> wanted = sites.get(name);
        if (wanted == null) return null;
        ClassReader reader = new ClassReader(bytes);
        ClassNode type = new ClassNode();
        reader.accept(type, ClassReader.EXPAND_FRAMES);
        for (Site site : wanted) {
            MethodNode method = type.methods.stream()
                    .filter(m -> m.name.equals(site.name) && m.desc.equals(site.descriptor)).findFirst()
                    .orElseThrow(() -> new IllegalStateException("Missing badge hook method " + name + "." + site.name));
            int found = switch (site.kind) {
                case PACK, RELOAD -> returns(method, site.event);
                case TAB -> tab(method, site.call);
                case NAME -> name(method, site.call, site.event);
                case DRAW -> draw(method, site.call);
                case QUEUE -> queue(method, site.event);
            };
            if (found == 0) throw new IllegalStateException("Missing badge hook site " + site.event + " in " + name + "." + site.name);
        }
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        type.accept(writer);
        return writer.toByteArray();
    }

    /** Pushes the event name and calls filter, then casts its answer back to the value's type. */
    private static InsnList filter(InsnList code, String event, String type) {
        code.add(new LdcInsnNode(event));
        code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, RELAY, "filter", FILTER, false));
        code.add(new TypeInsnNode(Opcodes.CHECKCAST, type));
        return code;
    }

    /** Each returned value goes through filter(value, this, null, event). */
    private static int returns(MethodNode method, String event) {
        String type = Type.getReturnType(method.desc).getInternalName();
        int found = 0;
        for (AbstractInsnNode insn : method.instructions.toArray()) {
            if (insn.getOpcode() != Opcodes.ARETURN) continue;
            InsnList code = new InsnList();
            code.add(new VarInsnNode(Opcodes.ALOAD, 0));
            code.add(new InsnNode(Opcodes.ACONST_NULL));
            method.instructions.insertBefore(insn, filter(code, event, type));
            found++;
        }
        return found;
    }

    /**
     * Routes each name the overlay builds through filter(name, row, cache, event). DUP_X1 keeps a
     * copy of the row argument under the receiver, and SWAP brings it above the name. One call is
     * a "row" without a cache. Two calls are the measuring pass and the drawing pass of the same
     * rows; they share an IdentityHashMap made at method entry in a new local, which every frame
     * then lists.
     */
    private int tab(MethodNode method, Call call) {
        List<AbstractInsnNode> calls = new ArrayList<>();
        for (AbstractInsnNode insn : method.instructions) if (call.matches(insn)) calls.add(insn);
        if (calls.size() != 1 && calls.size() != 2) return 0;
        int cache = -1;
        if (calls.size() == 2) {
            cache = method.maxLocals++;
            InsnList init = new InsnList();
            init.add(new TypeInsnNode(Opcodes.NEW, "java/util/IdentityHashMap"));
            init.add(new InsnNode(Opcodes.DUP));
            init.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, "java/util/IdentityHashMap", "<init>", "()V", false));
            init.add(new VarInsnNode(Opcodes.ASTORE, cache));
            method.instructions.insert(init);
            for (AbstractInsnNode insn : method.instructions) if (insn instanceof FrameNode frame) addLocal(frame, cache);
        }
        for (int index = 0; index < calls.size(); index++) {
            AbstractInsnNode site = calls.get(index);
            method.instructions.insertBefore(site, new InsnNode(Opcodes.DUP_X1));
            InsnList code = new InsnList();
            code.add(new InsnNode(Opcodes.SWAP));
            code.add(cache < 0 ? new InsnNode(Opcodes.ACONST_NULL) : new VarInsnNode(Opcodes.ALOAD, cache));
            method.instructions.insert(site, filter(code, cache < 0 ? "row" : index == 0 ? "measure" : "rowDraw", component));
        }
        return calls.size();
    }

    /**
     * Appends the cache local to an expanded frame, padding the slots in between with TOP. Long
     * and double entries take two slots but one list entry.
     */
    private static void addLocal(FrameNode frame, int slot) {
        List<Object> locals = frame.local == null ? new ArrayList<>() : new ArrayList<>(frame.local);
        int used = 0;
        for (Object local : locals) used += local == Opcodes.LONG || local == Opcodes.DOUBLE ? 2 : 1;
        for (; used < slot; used++) locals.add(Opcodes.TOP);
        locals.add("java/util/Map");
        frame.local = locals;
    }

    /**
     * Routes each extracted nametag through filter(name, entity, extra, event), the entity being
     * local 1. A candidate passes no extra; a capture passes the render state in local 2.
     */
    private int name(MethodNode method, Call call, String event) {
        int found = 0;
        for (AbstractInsnNode insn : method.instructions.toArray()) {
            if (!call.matches(insn)) continue;
            InsnList code = new InsnList();
            code.add(new VarInsnNode(Opcodes.ALOAD, 1));
            code.add(event.equals("capture") ? new VarInsnNode(Opcodes.ALOAD, 2) : new InsnNode(Opcodes.ACONST_NULL));
            method.instructions.insert(insn, filter(code, event, component));
            found++;
        }
        return found;
    }

    /**
     * Replaces each drawInBatch call of the given shape with an invokedynamic "draw" site of the
     * same type, linked with drawInBatch itself, which shows the arguments to the relay and then
     * draws as before.
     */
    private static int draw(MethodNode method, Call call) {
        int found = 0;
        for (AbstractInsnNode insn : method.instructions.toArray()) {
            if (!(insn instanceof MethodInsnNode m) || !m.owner.equals(call.owner) || !m.name.equals(call.name)
                    || !m.desc.equals(call.descriptor) || m.getOpcode() != Opcodes.INVOKEVIRTUAL) continue;
            Handle target = new Handle(Opcodes.H_INVOKEVIRTUAL, m.owner, m.name, m.desc, false);
            method.instructions.set(m, new InvokeDynamicInsnNode("draw", "(L" + m.owner + ";" + m.desc.substring(1),
                    LINK, target, target));
            found++;
        }
        return found;
    }

    /**
     * Finds each text submit built with eight arguments ending in the display mode, by a static
     * factory or a constructor, whose result goes straight into a one-argument holder call. The
     * build and the holder call become one invokedynamic site taking the holder, the eight
     * arguments and the method's own Component parameter, which the relay uses to find the icon.
     * A constructor's NEW and DUP are dropped, so no frame may lie between them and the build.
     */
    private int queue(MethodNode method, String event) {
        int text = (method.access & Opcodes.ACC_STATIC) == 0 ? 1 : 0, found = 0;
        boolean named = false;
        for (Type argument : Type.getArgumentTypes(method.desc)) {
            if (named = argument.getSort() == Type.OBJECT && argument.getInternalName().equals(component)) break;
            text += argument.getSize();
        }
        // Without a Component parameter there is nothing to pass the relay.
        if (!named) return 0;
        for (AbstractInsnNode insn : method.instructions.toArray()) {
            if (!(insn instanceof MethodInsnNode build)) continue;
            boolean constructor = build.getOpcode() == Opcodes.INVOKESPECIAL && build.name.equals("<init>");
            Type[] arguments = Type.getArgumentTypes(build.desc);
            if (!constructor && build.getOpcode() != Opcodes.INVOKESTATIC || arguments.length != 8
                    || arguments[7].getSort() != Type.OBJECT || !arguments[7].getInternalName().equals(displayMode)
                    || !(next(build) instanceof MethodInsnNode holder) || holder.getOpcode() != Opcodes.INVOKEINTERFACE
                    && holder.getOpcode() != Opcodes.INVOKEVIRTUAL || Type.getArgumentTypes(holder.desc).length != 1) continue;
            if (constructor && !dropAllocation(method, build)) continue;
            Handle item = constructor
                    ? new Handle(Opcodes.H_NEWINVOKESPECIAL, build.owner, build.name, build.desc, false)
                    : new Handle(Opcodes.H_INVOKESTATIC, build.owner, build.name, build.desc, build.itf);
            Handle inject = new Handle(holder.getOpcode() == Opcodes.INVOKEINTERFACE ? Opcodes.H_INVOKEINTERFACE
                    : Opcodes.H_INVOKEVIRTUAL, holder.owner, holder.name, holder.desc, holder.itf);
            String descriptor = "(L" + holder.owner + ";" + build.desc.substring(1, build.desc.indexOf(')')) + OBJECT
                    + ")" + Type.getReturnType(holder.desc).getDescriptor();
            method.instructions.set(build, new VarInsnNode(Opcodes.ALOAD, text));
            method.instructions.set(holder, new InvokeDynamicInsnNode(event, descriptor, LINK, item, inject));
            found++;
        }
        return found;
    }

    /** Removes the NEW and DUP that a constructor call consumes, unless a frame lies in between. */
    private static boolean dropAllocation(MethodNode method, MethodInsnNode build) {
        for (AbstractInsnNode insn = build.getPrevious(); insn != null; insn = insn.getPrevious()) {
            if (insn instanceof FrameNode) return false;
            if (insn instanceof TypeInsnNode allocation && allocation.getOpcode() == Opcodes.NEW
                    && allocation.desc.equals(build.owner)) {
                if (next(allocation) == null || next(allocation).getOpcode() != Opcodes.DUP) return false;
                method.instructions.remove(next(allocation));
                method.instructions.remove(allocation);
                return true;
            }
        }
        return false;
    }

    /** The next instruction with an opcode, skipping labels, line numbers and frames. */
    private static AbstractInsnNode next(AbstractInsnNode insn) {
        do insn = insn.getNext();
        while (insn != null && insn.getOpcode() < 0);
        return insn;
    }
}
