/*
 * Patches the 1.8.9 game's classes as the game's loader defines them. Each hook has its target
 * found from mapped names: the menu parts by the screen, button, text field and list classes and
 * the calls their draw methods make (MenuStylePatch), the tab list and name labels
 * (BadgeDisplayPatch), and the client tick, HUD pass, key dispatch and the network manager's
 * received packets (for the Replay Mod), which call Bridge directly.
 * A hook counts as installed once a class took it, and only hooks whose Bridge entry point exists
 * are tried, so patched code never calls a method that is not there. No visual patch ships, so
 * the VISUAL hooks are never installed and has reports them missing.
 */
package neutron.core.hook;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.reflect.Modifier;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import neutron.bridge.Bridge;
import neutron.core.mapping.Mappings;
import neutron.core.mapping.Mappings.GameClass;
import neutron.core.mapping.Mappings.Member;
import neutron.shaded.asm.ClassReader;
import neutron.shaded.asm.ClassWriter;
import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.Type;
import neutron.shaded.asm.tree.AbstractInsnNode;
import neutron.shaded.asm.tree.ClassNode;
import neutron.shaded.asm.tree.FieldInsnNode;
import neutron.shaded.asm.tree.FieldNode;
import neutron.shaded.asm.tree.InsnList;
import neutron.shaded.asm.tree.MethodInsnNode;
import neutron.shaded.asm.tree.MethodNode;
import neutron.shaded.asm.tree.VarInsnNode;

public final class GameTransformer implements ClassFileTransformer {
    /** Every patch the core knows; the menu hooks are in MenuPart's order. */
    public enum Hook {
        MENU_BUTTON, MENU_KNOB, MENU_WORLD, MENU_DIRT, MENU_LIST, MENU_STRIP, MENU_FIELD,
        BADGE_TAB_WIDTH, BADGE_TAB_DRAW, BADGE_LABEL, BADGE_SNEAK_LABEL,
        TICK, HUD, KEY,
        VISUAL_LIGHT_WORLD, VISUAL_LIGHT_CACHE, VISUAL_FACES_AO, VISUAL_FACES_STANDARD,
        VISUAL_FACES_FORGE, VISUAL_ATLAS, VISUAL_SKY, VISUAL_FOG, VISUAL_FOG_HELL, VISUAL_FOG_END,
        VISUAL_ANIMATION,
        REPLAY_PACKET
    }

    private static final String BRIDGE = Type.getInternalName(Bridge.class);

    private final Mappings mappings;
    private final ClassLoader game;
    private final Set<Hook> installed = Collections.synchronizedSet(EnumSet.noneOf(Hook.class));

    public GameTransformer(Mappings mappings, ClassLoader game) {
        this.mappings = mappings;
        this.game = game;
    }

    public boolean has(Hook hook) {
        return installed.contains(hook);
    }

    /** Whether Forge's block model renderer, which draws faces its own way, is on the loader. */
    public boolean hasForgeTerrainRenderer() {
        return game.getResource("net/minecraftforge/client/model/pipeline/ForgeBlockModelRenderer.class") != null;
    }

    /** Returns null, leaving the class as it is, unless a hook took it; a failing patch is logged. */
    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined,
                            ProtectionDomain domain, byte[] bytes) {
        if (loader != game || name == null) return null;
        try {
            ClassNode node = new ClassNode();
            new ClassReader(bytes).accept(node, 0);
            if (!patch(node)) return null;
            ClassWriter writer = new Writer();
            node.accept(writer);
            return writer.toByteArray();
        } catch (RuntimeException | LinkageError failure) {
            System.out.println("[Neutron] Could not patch " + name + ": " + failure);
            return null;
        }
    }

    private boolean patch(ClassNode node) {
        boolean changed = false;
        String button = MenuStylePatch.buttonDescriptor(mappings);
        if (node.name.equals(name(GameClass.MINECRAFT))) {
            for (MethodNode m : node.methods) {
                if (is(m, Member.RUN_TICK, "()V")) changed |= atReturns(m, Hook.TICK, "tick", "()V", false);
                if (is(m, Member.DISPATCH_KEYPRESSES, "()V")) changed |= atStart(m, Hook.KEY, "keyPressed", "()V");
            }
        }
        if (node.name.equals(name(GameClass.HUD))) {
            for (MethodNode m : node.methods) {
                if (is(m, Member.RENDER_GAME_OVERLAY, "(F)V")) changed |= atReturns(m, Hook.HUD, "renderHud", "(F)V", true);
            }
        }
        if (node.name.equals(name(GameClass.NETWORK_MANAGER))) {
            String read = "(Lio/netty/channel/ChannelHandlerContext;L" + name(GameClass.PACKET) + ";)V";
            for (MethodNode m : node.methods) if (is(m, Member.NETWORK_READ, read)) changed |= replayPacket(m);
        }
        if (node.name.equals(name(GameClass.SCREEN))) {
            for (MethodNode m : node.methods) {
                if (!m.desc.equals("(I)V")) continue;
                // The world background draws a gradient; the plain one tiles the dirt texture.
                if (calls(m, Member.MENU_GRADIENT)) changed |= menu(node, m, Hook.MENU_WORLD);
                else if (readsStatic(m, Member.MENU_DIRT_TEXTURE)) changed |= menu(node, m, Hook.MENU_DIRT);
            }
        }
        if (node.name.equals(name(GameClass.BUTTON))) {
            for (MethodNode m : node.methods) if (m.desc.equals(button)) changed |= menu(node, m, Hook.MENU_BUTTON);
        } else if (name(GameClass.BUTTON).equals(node.superName)) {
            // Sliders draw their knob from the button's drag method.
            for (MethodNode m : node.methods) if (m.desc.equals(button)) changed |= menu(node, m, Hook.MENU_KNOB);
        }
        if (name(GameClass.GUI_BASE).equals(node.superName) && declares(node, "Z", Member.MENU_FOCUS)) {
            for (MethodNode m : node.methods) if (m.desc.equals("()V")) changed |= menu(node, m, Hook.MENU_FIELD);
        }
        if (declares(node, "I", Member.MENU_LEFT, Member.MENU_RIGHT, Member.MENU_TOP, Member.MENU_BOTTOM)) {
            for (MethodNode m : node.methods) {
                if (m.desc.equals("(IIF)V")) changed |= menu(node, m, Hook.MENU_LIST);
                else if (m.desc.equals("(IIII)V") && readsStatic(m, Member.MENU_DIRT_TEXTURE))
                    changed |= menu(node, m, Hook.MENU_STRIP);
            }
        }
        if (node.name.equals(name(GameClass.PLAYER_TAB_OVERLAY))) {
            for (MethodNode m : node.methods) {
                changed |= badge(m, Hook.BADGE_TAB_WIDTH, "badgeTabWidth", "(Ljava/lang/String;ILjava/lang/Object;)I");
                changed |= badge(m, Hook.BADGE_TAB_DRAW, "badgeTabDraw", "(IILjava/lang/Object;Ljava/lang/String;)I");
            }
        } else if (references(node, GameClass.GL_STATE_MANAGER) && references(node, GameClass.FONT_RENDERER)) {
            // The plain label pattern also fits the sneak matcher, so a method takes one of them.
            for (MethodNode m : node.methods) {
                if (!badge(m, Hook.BADGE_LABEL, "badgeLabel", "(IILjava/lang/Object;Ljava/lang/String;)V"))
                    changed |= badge(m, Hook.BADGE_SNEAK_LABEL, "badgeLabel", "(IILjava/lang/Object;Ljava/lang/String;)V");
                else changed = true;
            }
        }
        return changed;
    }

    private boolean menu(ClassNode owner, MethodNode method, Hook hook) {
        if (!bridged("styleMenu", MenuStylePatch.DESCRIPTOR)) return false;
        return took(hook, MenuStylePatch.apply(mappings, owner, method, hook));
    }

    private boolean badge(MethodNode method, Hook hook, String target, String descriptor) {
        if (!bridged(target, descriptor)) return false;
        return took(hook, BadgeDisplayPatch.apply(mappings, method, hook,
                new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE, target, descriptor, false)));
    }

    /** Calls the bridge before every return; the HUD pass also hands on its partial ticks. */
    private boolean atReturns(MethodNode method, Hook hook, String target, String descriptor, boolean partial) {
        if (!bridged(target, descriptor)) return false;
        boolean any = false;
        for (AbstractInsnNode i = method.instructions.getFirst(); i != null; i = i.getNext()) {
            if (i.getOpcode() != Opcodes.RETURN) continue;
            InsnList call = new InsnList();
            if (partial) call.add(new VarInsnNode(Opcodes.FLOAD, 1));
            call.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE, target, descriptor, false));
            method.instructions.insertBefore(i, call);
            any = true;
        }
        return took(hook, any);
    }

    private boolean atStart(MethodNode method, Hook hook, String target, String descriptor) {
        if (!bridged(target, descriptor)) return false;
        method.instructions.insert(new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE, target, descriptor, false));
        return took(hook, true);
    }

    /** Hands the manager, the context's channel and the received packet to the bridge first. */
    private boolean replayPacket(MethodNode method) {
        String descriptor = "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)V";
        if (!bridged("replayPacket", descriptor)) return false;
        InsnList call = new InsnList();
        call.add(new VarInsnNode(Opcodes.ALOAD, 0));
        call.add(new VarInsnNode(Opcodes.ALOAD, 1));
        call.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "io/netty/channel/ChannelHandlerContext", "channel",
                "()Lio/netty/channel/Channel;", true));
        call.add(new VarInsnNode(Opcodes.ALOAD, 2));
        call.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE, "replayPacket", descriptor, false));
        method.instructions.insert(call);
        return took(Hook.REPLAY_PACKET, true);
    }

    private boolean took(Hook hook, boolean applied) {
        if (applied) installed.add(hook);
        return applied;
    }

    /** Whether Bridge declares a public static method of that name and descriptor. */
    private static boolean bridged(String name, String descriptor) {
        for (java.lang.reflect.Method m : Bridge.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && Type.getMethodDescriptor(m).equals(descriptor)
                    && Modifier.isStatic(m.getModifiers()) && Modifier.isPublic(m.getModifiers())) return true;
        }
        return false;
    }

    private String name(GameClass type) {
        return type.internalName(mappings);
    }

    private boolean is(MethodNode method, Member name, String descriptor) {
        return method.name.equals(name.in(mappings)) && method.desc.equals(descriptor);
    }

    private boolean calls(MethodNode method, Member name) {
        for (AbstractInsnNode i = method.instructions.getFirst(); i != null; i = i.getNext()) {
            if (i instanceof MethodInsnNode && ((MethodInsnNode) i).name.equals(name.in(mappings))) return true;
        }
        return false;
    }

    private boolean readsStatic(MethodNode method, Member name) {
        for (AbstractInsnNode i = method.instructions.getFirst(); i != null; i = i.getNext()) {
            if (i.getOpcode() == Opcodes.GETSTATIC && ((FieldInsnNode) i).name.equals(name.in(mappings))) return true;
        }
        return false;
    }

    private boolean declares(ClassNode node, String descriptor, Member... names) {
        for (Member name : names) {
            boolean found = false;
            for (FieldNode f : node.fields) {
                found |= f.name.equals(name.in(mappings)) && f.desc.equals(descriptor)
                        && (f.access & Opcodes.ACC_STATIC) == 0;
            }
            if (!found) return false;
        }
        return true;
    }

    private boolean references(ClassNode node, GameClass type) {
        String owner = name(type);
        for (MethodNode m : node.methods) {
            for (AbstractInsnNode i = m.instructions.getFirst(); i != null; i = i.getNext()) {
                if (i instanceof MethodInsnNode && ((MethodInsnNode) i).owner.equals(owner)) return true;
            }
        }
        return false;
    }

    /**
     * Computes frames for the patched code, reading supertypes from the game loader's class
     * files so that no game class is loaded while one is being defined. Interfaces, and types
     * the loader has no file for, meet at Object.
     */
    private final class Writer extends ClassWriter {
        Writer() {
            super(ClassWriter.COMPUTE_FRAMES);
        }

        @Override
        protected String getCommonSuperClass(String left, String right) {
            for (String a = left; a != null; a = superName(a)) {
                for (String b = right; b != null; b = superName(b)) {
                    if (a.equals(b)) return a;
                }
            }
            return "java/lang/Object";
        }

        private String superName(String type) {
            if (type.equals("java/lang/Object")) return null;
            try (InputStream in = game.getResourceAsStream(type + ".class")) {
                if (in == null) return "java/lang/Object";
                ClassReader reader = new ClassReader(in);
                return (reader.getAccess() & Opcodes.ACC_INTERFACE) != 0 ? "java/lang/Object" : reader.getSuperName();
            } catch (IOException unreadable) {
                return "java/lang/Object";
            }
        }
    }
}
