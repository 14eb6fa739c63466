/*
 * Patches the 1.8.9 game's classes as the game's loader defines them. Each hook has its target
 * found from mapped names: the menu parts by the screen, button, text field and list classes and
 * the calls their draw methods make (MenuStylePatch), the tab list and name labels
 * (BadgeDisplayPatch), and the client tick, HUD pass, key dispatch, the key bindings' press (which
 * mouse buttons reach), the title screen's layout and button action and the world pass sites
 * (world render, first-person item, fog setup, player layers, cape, model pose, the block
 * selection outline), and the catalog modules' sites (chat GUI, sidebar, sound volume, pack list,
 * GUI scale, mouse motion, screenshots, first-person hand) and the network manager's received
 * packets (for the Replay Mod), which call Bridge directly.
 * A hook counts as installed once a class that took it is written, and only hooks whose Bridge
 * entry point exists are tried, so patched code never calls a method that is not there; a hook
 * whose names the table lacks is left out, and the others still install. The VISUAL hooks hand the
 * game's light values, block face quads, sky and fog colours, block atlas load and sprite
 * animation to the visual features through Bridge, and tell OptiFine's before the options are saved.
 */
package neutron.core.hook;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.lang.reflect.Modifier;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import neutron.bridge.Bridge;
import neutron.core.mapping.Mappings;
import neutron.core.mapping.Mappings.GameClass;
import neutron.core.mapping.Mappings.Member;
import neutron.shaded.asm.tree.LdcInsnNode;
import neutron.spi.UnresolvedSymbolException;
import neutron.shaded.asm.ClassReader;
import neutron.shaded.asm.ClassWriter;
import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.Type;
import neutron.shaded.asm.tree.AbstractInsnNode;
import neutron.shaded.asm.tree.ClassNode;
import neutron.shaded.asm.tree.FieldInsnNode;
import neutron.shaded.asm.tree.FieldNode;
import neutron.shaded.asm.tree.InsnList;
import neutron.shaded.asm.tree.InsnNode;
import neutron.shaded.asm.tree.JumpInsnNode;
import neutron.shaded.asm.tree.LabelNode;
import neutron.shaded.asm.tree.MethodInsnNode;
import neutron.shaded.asm.tree.MethodNode;
import neutron.shaded.asm.tree.TypeInsnNode;
import neutron.shaded.asm.tree.VarInsnNode;

public final class GameTransformer implements ClassFileTransformer {
    /** Every patch the core knows; the menu hooks are in MenuPart's order. */
    public enum Hook {
        MENU_BUTTON, MENU_KNOB, MENU_WORLD, MENU_DIRT, MENU_LIST, MENU_STRIP, MENU_FIELD,
        BADGE_TAB_WIDTH, BADGE_TAB_DRAW, BADGE_LABEL, BADGE_SNEAK_LABEL,
        TICK, HUD, KEY,
        MOUSE, TITLE_INIT, TITLE_ACTION,
        VISUAL_LIGHT_WORLD, VISUAL_LIGHT_CACHE, VISUAL_FACES_AO, VISUAL_FACES_STANDARD,
        VISUAL_FACES_FORGE, VISUAL_ATLAS, VISUAL_SKY, VISUAL_FOG, VISUAL_FOG_HELL, VISUAL_FOG_END,
        VISUAL_ANIMATION, VISUAL_SAVE,
        WORLD_PASS, WORLD_HAND, WORLD_FOG, WORLD_LAYERS, WORLD_CAPE, WORLD_POSE,
        WORLD_SELECTION,
        HAND_CAPTURE, CHAT_VIEW, CHAT_HISTORY, SIDEBAR, SOUND_VOLUME, PACK_LIST, GUI_SCALE, GUI_SCALE_HUD,
        MOUSE_MOTION, SCREENSHOT_FILE, SCREENSHOT_SAVED, HAND_POSE,
        REPLAY_PACKET
    }

    private static final String BRIDGE = Type.getInternalName(Bridge.class);
    /** Forge's own block model renderer; Forge's class names are not obfuscated. */
    private static final String FORGE_TERRAIN_RENDERER = "net/minecraftforge/client/model/pipeline/ForgeBlockModelRenderer";
    private static final String FACES = "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/util/List;)Ljava/util/List;";
    private static final String COLOR = "(Ljava/lang/Object;Ljava/lang/Object;Z)Ljava/lang/Object;";

    private final Mappings mappings;
    private final ClassLoader game;
    private final Set<Hook> installed = Collections.synchronizedSet(EnumSet.noneOf(Hook.class));
    /** The hooks the class being patched on this thread took; they count once its bytes are written. */
    private final ThreadLocal<Set<Hook>> taking = new ThreadLocal<>();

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
        Set<Hook> outer = taking.get(), taken = EnumSet.noneOf(Hook.class);
        taking.set(taken);
        try {
            ClassNode node = new ClassNode();
            new ClassReader(bytes).accept(node, 0);
            if (!patch(node)) return null;
            ClassWriter writer = new Writer();
            node.accept(writer);
            byte[] patched = writer.toByteArray();
            installed.addAll(taken);
            return patched;
        } catch (RuntimeException | LinkageError failure) {
            System.out.println("[Neutron] Could not patch " + name + ": " + failure);
            return null;
        } finally {
            taking.set(outer);
        }
    }

    private boolean patch(ClassNode node) {
        boolean changed = optional(() -> each(node, GameClass.MINECRAFT, Member.RUN_TICK, "()V",
                m -> atReturns(m, Hook.TICK, "tick", "()V", false)));
        changed |= optional(() -> each(node, GameClass.MINECRAFT, Member.DISPATCH_KEYPRESSES, "()V",
                m -> atStart(m, Hook.KEY, "keyPressed", "()V")));
        changed |= moduleHooks(node);
        // Mouse presses reach the key bindings as codes -100 to -1, as Keys writes them.
        changed |= optional(() -> each(node, GameClass.KEY_BINDING, Member.KEY_BINDING_ON_TICK, "(I)V",
                m -> (m.access & Opcodes.ACC_STATIC) != 0
                        && call(m, Hook.MOUSE, "bindingPressed", "(I)V", false, new VarInsnNode(Opcodes.ILOAD, 0))));
        changed |= optional(() -> each(node, GameClass.MAIN_MENU, Member.INIT_GUI, "()V",
                m -> call(m, Hook.TITLE_INIT, "titleScreenInit", "()V", true)));
        changed |= optional(() -> each(node, GameClass.MAIN_MENU, Member.ACTION_PERFORMED, "(L" + name(GameClass.BUTTON) + ";)V",
                m -> call(m, Hook.TITLE_ACTION, "titleScreenAction", "(Ljava/lang/Object;)V", false,
                        new VarInsnNode(Opcodes.ALOAD, 1))));
        changed |= optional(() -> each(node, GameClass.HUD, Member.RENDER_GAME_OVERLAY, "(F)V",
                m -> atReturns(m, Hook.HUD, "renderHud", "(F)V", true)));
        changed |= optional(() -> each(node, GameClass.NETWORK_MANAGER, Member.NETWORK_READ,
                "(Lio/netty/channel/ChannelHandlerContext;L" + name(GameClass.PACKET) + ";)V", this::replayPacket));
        changed |= optional(() -> menus(node));
        changed |= optional(() -> badges(node));
        try {
            changed |= visual(node);
        } catch (UnresolvedSymbolException unnamed) {
            // A name table without the visual names leaves the VISUAL hooks missing.
        }
        try {
            changed |= world(node);
        } catch (UnresolvedSymbolException unnamed) {
            // A table without the world-pass names leaves those hooks missing, the others stand.
        }
        return changed;
    }

    /** The menu parts' patches (MenuStylePatch), left out together where the table lacks a name they need. */
    private boolean menus(ClassNode node) {
        boolean changed = false;
        String button = MenuStylePatch.buttonDescriptor(mappings);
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
        return changed;
    }

    /** The tab list's and name labels' patches (BadgeDisplayPatch), left out where the table lacks their names. */
    private boolean badges(ClassNode node) {
        boolean changed = false;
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

    /**
     * Loads the classes the VISUAL hooks, the screenshot hooks and the pack list hook patch, so that
     * hooks in classes the game has not needed yet (the nether and end providers, the screenshot
     * helper, the resource-pack screen's list) are installed before the visual features and the
     * Screenshot and Pack Organizer modules are registered.
     */
    public void loadVisualTargets() {
        for (GameClass type : new GameClass[] {GameClass.WORLD, GameClass.CHUNK_CACHE, GameClass.WORLD_PROVIDER,
                GameClass.WORLD_PROVIDER_HELL, GameClass.WORLD_PROVIDER_END, GameClass.BLOCK_MODEL_RENDERER,
                GameClass.TEXTURE_MAP, GameClass.TEXTURE_ATLAS_SPRITE, GameClass.SETTINGS, GameClass.SCREENSHOT_HELPER,
                GameClass.PACK_LIST}) {
            try {
                type.resolve(mappings, game);
            } catch (ClassNotFoundException | RuntimeException | LinkageError unavailable) {
                // Its hooks stay missing and has reports them.
            }
        }
        if (hasForgeTerrainRenderer()) {
            try {
                Class.forName(FORGE_TERRAIN_RENDERER.replace('/', '.'), false, game);
            } catch (ClassNotFoundException | LinkageError unavailable) {
                // VISUAL_FACES_FORGE stays missing.
            }
        }
    }

    /** The VISUAL hooks, each in the class and method the mapped names give. */
    private boolean visual(ClassNode node) {
        boolean changed = false;
        String vector = "L" + name(GameClass.VECTOR) + ";";
        String light = "(L" + name(GameClass.BLOCK_POS) + ";I)I";
        if (node.name.equals(name(GameClass.WORLD))) {
            for (MethodNode m : node.methods) {
                if (is(m, Member.COMBINED_LIGHT, light)) changed |= light(m, Hook.VISUAL_LIGHT_WORLD);
                if (is(m, Member.SKY_COLOR, "(L" + name(GameClass.ENTITY) + ";F)" + vector))
                    changed |= color(m, Hook.VISUAL_SKY, false);
            }
        }
        if (node.name.equals(name(GameClass.CHUNK_CACHE))) {
            for (MethodNode m : node.methods) if (is(m, Member.COMBINED_LIGHT, light)) changed |= light(m, Hook.VISUAL_LIGHT_CACHE);
        }
        Hook fog = node.name.equals(name(GameClass.WORLD_PROVIDER)) ? Hook.VISUAL_FOG
                : node.name.equals(name(GameClass.WORLD_PROVIDER_HELL)) ? Hook.VISUAL_FOG_HELL
                : node.name.equals(name(GameClass.WORLD_PROVIDER_END)) ? Hook.VISUAL_FOG_END : null;
        if (fog != null) {
            for (MethodNode m : node.methods) if (is(m, Member.FOG_COLOR, "(FF)" + vector)) changed |= color(m, fog, true);
        }
        if (node.name.equals(name(GameClass.BLOCK_MODEL_RENDERER))) {
            for (MethodNode m : node.methods) {
                if (m.name.equals(Member.RENDER_MODEL_AO.in(mappings))) changed |= faces(m, Hook.VISUAL_FACES_AO);
                if (m.name.equals(Member.RENDER_MODEL_STANDARD.in(mappings))) changed |= faces(m, Hook.VISUAL_FACES_STANDARD);
            }
        }
        if (node.name.equals(FORGE_TERRAIN_RENDERER)) {
            for (MethodNode m : node.methods) changed |= faces(m, Hook.VISUAL_FACES_FORGE);
        }
        if (node.name.equals(name(GameClass.TEXTURE_MAP))) {
            for (MethodNode m : node.methods) {
                if (is(m, Member.LOAD_ATLAS, "(L" + name(GameClass.RESOURCE_MANAGER) + ";)V")
                        && bridged("visualAtlas", "(Ljava/lang/Object;Ljava/lang/Object;)V")) {
                    InsnList call = new InsnList();
                    call.add(new VarInsnNode(Opcodes.ALOAD, 0));
                    call.add(new VarInsnNode(Opcodes.ALOAD, 1));
                    call.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE, "visualAtlas",
                            "(Ljava/lang/Object;Ljava/lang/Object;)V", false));
                    m.instructions.insert(call);
                    changed |= took(Hook.VISUAL_ATLAS, true);
                }
            }
        }
        if (node.name.equals(name(GameClass.SETTINGS))) {
            // OptiFine's modules put back the option values they replaced before the game saves them.
            for (MethodNode m : node.methods) {
                if (is(m, Member.SAVE_OPTIONS, "()V")) changed |= atStart(m, Hook.VISUAL_SAVE, "visualSave", "()V");
            }
        }
        if (node.name.equals(name(GameClass.TEXTURE_ATLAS_SPRITE))) {
            for (MethodNode m : node.methods) {
                if (is(m, Member.UPDATE_ANIMATION, "()V") && bridged("visualAnimate", "(Ljava/lang/Object;)Z")) {
                    // A sprite the features hold keeps its frame: the method returns at once.
                    LabelNode animate = new LabelNode();
                    InsnList call = new InsnList();
                    call.add(new VarInsnNode(Opcodes.ALOAD, 0));
                    call.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE, "visualAnimate", "(Ljava/lang/Object;)Z", false));
                    call.add(new JumpInsnNode(Opcodes.IFNE, animate));
                    call.add(new InsnNode(Opcodes.RETURN));
                    call.add(animate);
                    m.instructions.insert(call);
                    changed |= took(Hook.VISUAL_ANIMATION, true);
                }
            }
        }
        return changed;
    }

    /** Passes each packed light value the method returns through Bridge, with its position. */
    private boolean light(MethodNode method, Hook hook) {
        if (!bridged("visualLight", "(Ljava/lang/Object;I)I")) return false;
        boolean any = false;
        for (AbstractInsnNode i = method.instructions.getFirst(); i != null; i = i.getNext()) {
            if (i.getOpcode() != Opcodes.IRETURN) continue;
            InsnList call = new InsnList();
            call.add(new VarInsnNode(Opcodes.ALOAD, 1));
            call.add(new InsnNode(Opcodes.SWAP));
            call.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE, "visualLight", "(Ljava/lang/Object;I)I", false));
            method.instructions.insertBefore(i, call);
            any = true;
        }
        return took(hook, any);
    }

    /** Passes each colour vector the method returns through Bridge, with the world or provider. */
    private boolean color(MethodNode method, Hook hook, boolean fog) {
        if (!bridged("visualColor", COLOR)) return false;
        boolean any = false;
        for (AbstractInsnNode i = method.instructions.getFirst(); i != null; i = i.getNext()) {
            if (i.getOpcode() != Opcodes.ARETURN) continue;
            InsnList call = new InsnList();
            call.add(new VarInsnNode(Opcodes.ALOAD, 0));
            call.add(new InsnNode(Opcodes.SWAP));
            call.add(new InsnNode(fog ? Opcodes.ICONST_1 : Opcodes.ICONST_0));
            call.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE, "visualColor", COLOR, false));
            call.add(new TypeInsnNode(Opcodes.CHECKCAST, name(GameClass.VECTOR)));
            method.instructions.insertBefore(i, call);
            any = true;
        }
        return took(hook, any);
    }

    /**
     * After each call for a face's quads (or the general quads, which have no face), hands the
     * list with the world, block, position and face to Bridge and uses the list it returns. The
     * world, block and position are the method's arguments of those types.
     */
    private boolean faces(MethodNode method, Hook hook) {
        if (!bridged("visualFaces", FACES)) return false;
        int world = argument(method, GameClass.BLOCK_ACCESS), block = argument(method, GameClass.BLOCK);
        int pos = argument(method, GameClass.BLOCK_POS);
        if (world < 0 || block < 0 || pos < 0) return false;
        String faceQuads = "(L" + name(GameClass.FACING) + ";)Ljava/util/List;";
        int face = method.maxLocals, list = method.maxLocals + 1;
        boolean any = false;
        for (AbstractInsnNode i = method.instructions.getFirst(); i != null; i = i.getNext()) {
            if (!(i instanceof MethodInsnNode)) continue;
            MethodInsnNode call = (MethodInsnNode) i;
            boolean sided = call.name.equals(Member.FACE_QUADS.in(mappings)) && call.desc.equals(faceQuads);
            if (!sided && !(call.name.equals(Member.GENERAL_QUADS.in(mappings)) && call.desc.equals("()Ljava/util/List;")))
                continue;
            if (sided) {
                InsnList keep = new InsnList();
                keep.add(new InsnNode(Opcodes.DUP));
                keep.add(new VarInsnNode(Opcodes.ASTORE, face));
                method.instructions.insertBefore(call, keep);
            }
            InsnList pass = new InsnList();
            pass.add(new VarInsnNode(Opcodes.ASTORE, list));
            pass.add(new VarInsnNode(Opcodes.ALOAD, world));
            pass.add(new VarInsnNode(Opcodes.ALOAD, block));
            pass.add(new VarInsnNode(Opcodes.ALOAD, pos));
            pass.add(sided ? new VarInsnNode(Opcodes.ALOAD, face) : new InsnNode(Opcodes.ACONST_NULL));
            pass.add(new VarInsnNode(Opcodes.ALOAD, list));
            pass.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE, "visualFaces", FACES, false));
            method.instructions.insert(call, pass);
            any = true;
        }
        if (any) method.maxLocals += 2;
        return took(hook, any);
    }

    /** The local slot of the method's first argument of the given type, or -1. */
    private int argument(MethodNode method, GameClass type) {
        int slot = (method.access & Opcodes.ACC_STATIC) != 0 ? 0 : 1;
        for (Type argument : Type.getArgumentTypes(method.desc)) {
            if (argument.getSort() == Type.OBJECT && argument.getInternalName().equals(name(type))) return slot;
            slot += argument.getSize();
        }
        return -1;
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

    /** Calls the bridge with the given loads at the start, or before every return. */
    private boolean call(MethodNode method, Hook hook, String target, String descriptor, boolean returns,
                         AbstractInsnNode... loads) {
        if (!bridged(target, descriptor)) return false;
        InsnList call = new InsnList();
        for (AbstractInsnNode load : loads) call.add(load.clone(null));
        call.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE, target, descriptor, false));
        if (!returns) {
            method.instructions.insert(call);
            return took(hook, true);
        }
        boolean any = false;
        for (AbstractInsnNode i = method.instructions.getFirst(); i != null; i = i.getNext()) {
            if (i.getOpcode() != Opcodes.RETURN) continue;
            InsnList copy = new InsnList();
            for (AbstractInsnNode part = call.getFirst(); part != null; part = part.getNext()) copy.add(part.clone(null));
            method.instructions.insertBefore(i, copy);
            any = true;
        }
        return took(hook, any);
    }

    /**
     * Registered for retransforming, the transformer patches the game loader's classes already
     * loaded as well; a class that cannot be retransformed is logged and left as it is.
     */
    public void retransformLoaded(Instrumentation instrumentation) {
        for (Class<?> type : instrumentation.getAllLoadedClasses()) {
            if (type.getClassLoader() != game || !instrumentation.isModifiableClass(type)
                    || type.getName().startsWith("neutron.")) continue;
            try {
                instrumentation.retransformClasses(type);
            } catch (UnmodifiableClassException | RuntimeException | LinkageError failure) {
                System.out.println("[Neutron] Could not patch " + type.getName() + ": " + failure);
            }
        }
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
        if (applied) taking.get().add(hook);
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

    /**
     * The world pass: the world render before its hand section (world matrices still loaded),
     * the first-person item, the fog setup, the living renderer's layers, the cape layer, the
     * biped's pose and the block selection outline.
     */
    private boolean world(ClassNode node) {
        boolean changed = false;
        if (node.name.equals(name(GameClass.ENTITY_RENDERER))) {
            for (MethodNode m : node.methods) {
                if (is(m, Member.RENDER_WORLD_PASS, "(IFJ)V")) changed |= beforeHandSection(m);
                if (is(m, Member.RENDER_HAND, "(FI)V")) changed |= afterFirstPersonItem(m);
                if (is(m, Member.SETUP_FOG, "(IF)V")) changed |= callAtReturns(m, Hook.WORLD_FOG, "setupFog",
                        "(Ljava/lang/Object;F)V", Opcodes.ALOAD, 0, Opcodes.FLOAD, 2);
            }
        }
        if (node.name.equals(name(GameClass.RENDERER_LIVING_ENTITY))) {
            for (MethodNode m : node.methods) {
                if (m.name.equals(Member.RENDER_LAYERS.in(mappings)) && m.desc.endsWith(";FFFFFFF)V"))
                    changed |= callAtStart(m, Hook.WORLD_LAYERS, "renderLayers", "(Ljava/lang/Object;Ljava/lang/Object;F)V",
                            Opcodes.ALOAD, 0, Opcodes.ALOAD, 1, Opcodes.FLOAD, 4);
            }
        }
        if (node.name.equals(name(GameClass.LAYER_CAPE))) {
            for (MethodNode m : node.methods) {
                if (m.name.equals(Member.DO_RENDER_LAYER.in(mappings)) && m.desc.endsWith(";FFFFFFF)V"))
                    changed |= skipCape(m);
            }
        }
        if (node.name.equals(name(GameClass.MODEL_BIPED))) {
            for (MethodNode m : node.methods) {
                if (m.name.equals(Member.SET_ROTATION_ANGLES.in(mappings)) && m.desc.startsWith("(FFFFFFL"))
                    changed |= callAtReturns(m, Hook.WORLD_POSE, "poseModel", "(Ljava/lang/Object;Ljava/lang/Object;)V",
                            Opcodes.ALOAD, 0, Opcodes.ALOAD, 7);
            }
        }
        if (node.name.equals(name(GameClass.RENDER_GLOBAL))) {
            String outline = "(L" + name(GameClass.ENTITY_PLAYER) + ";L" + name(GameClass.MOVING_OBJECT_POSITION) + ";IF)V";
            for (MethodNode m : node.methods) if (is(m, Member.DRAW_SELECTION_BOX, outline)) changed |= skipSelection(m);
        }
        return changed;
    }

    /** Returns from the game's selection outline at once when Bridge.drawSelection(partialTicks) drew it. */
    private boolean skipSelection(MethodNode method) {
        if (!bridged("drawSelection", "(F)Z")) return false;
        LabelNode draw = new LabelNode();
        InsnList code = loads("drawSelection", "(F)Z", Opcodes.FLOAD, 4);
        code.add(new JumpInsnNode(Opcodes.IFEQ, draw));
        code.add(new InsnNode(Opcodes.RETURN));
        code.add(draw);
        method.instructions.insert(code);
        return took(Hook.WORLD_SELECTION, true);
    }

    /** Bridge.renderWorld(partialTicks) just before the profiler enters the "hand" section. */
    private boolean beforeHandSection(MethodNode method) {
        if (!bridged("renderWorld", "(F)V")) return false;
        for (AbstractInsnNode i = method.instructions.getFirst(); i != null; i = i.getNext()) {
            if (!(i instanceof LdcInsnNode) || !"hand".equals(((LdcInsnNode) i).cst)) continue;
            // The profiler call's receiver is loaded by the two or three instructions before the
            // string; a stack-neutral call may stand among them.
            method.instructions.insertBefore(i, loads("renderWorld", "(F)V", Opcodes.FLOAD, 2));
            return took(Hook.WORLD_PASS, true);
        }
        return false;
    }

    /** Bridge.renderHand(partialTicks) after the first-person item is drawn. */
    private boolean afterFirstPersonItem(MethodNode method) {
        if (!bridged("renderHand", "(F)V")) return false;
        boolean any = false;
        for (AbstractInsnNode i = method.instructions.getFirst(); i != null; i = i.getNext()) {
            if (!(i instanceof MethodInsnNode)
                    || !((MethodInsnNode) i).name.equals(Member.RENDER_ITEM_IN_FIRST_PERSON.in(mappings))
                    || !((MethodInsnNode) i).desc.equals("(F)V")) continue;
            method.instructions.insert(i, loads("renderHand", "(F)V", Opcodes.FLOAD, 1));
            any = true;
        }
        return took(Hook.WORLD_HAND, any);
    }

    /** Returns from the cape layer at once when Bridge.hideCape(player) says so. */
    private boolean skipCape(MethodNode method) {
        if (!bridged("hideCape", "(Ljava/lang/Object;)Z")) return false;
        LabelNode draw = new LabelNode();
        InsnList code = loads("hideCape", "(Ljava/lang/Object;)Z", Opcodes.ALOAD, 1);
        code.add(new JumpInsnNode(Opcodes.IFEQ, draw));
        code.add(new InsnNode(Opcodes.RETURN));
        code.add(draw);
        method.instructions.insert(code);
        return took(Hook.WORLD_CAPE, true);
    }

    private boolean callAtStart(MethodNode method, Hook hook, String target, String descriptor, int... loads) {
        if (!bridged(target, descriptor)) return false;
        method.instructions.insert(loads(target, descriptor, loads));
        return took(hook, true);
    }

    /** Loads are opcode, slot pairs. */
    private boolean callAtReturns(MethodNode method, Hook hook, String target, String descriptor, int... loads) {
        if (!bridged(target, descriptor)) return false;
        boolean any = false;
        for (AbstractInsnNode i = method.instructions.getFirst(); i != null; i = i.getNext()) {
            if (i.getOpcode() != Opcodes.RETURN) continue;
            method.instructions.insertBefore(i, loads(target, descriptor, loads));
            any = true;
        }
        return took(hook, any);
    }

    /** The locals given as opcode, slot pairs, then the static call to the bridge. */
    private static InsnList loads(String target, String descriptor, int... loads) {
        InsnList call = new InsnList();
        for (int k = 0; k < loads.length; k += 2) call.add(new VarInsnNode(loads[k], loads[k + 1]));
        call.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE, target, descriptor, false));
        return call;
    }

    /**
     * The catalog modules' patches (Held Item Debug, Chat, GUI Scale, Raw Input, Screenshot, Pack
     * Organizer, Sound Changer, Scoreboard), each left out alone where the table lacks a name it needs.
     */
    private boolean moduleHooks(ClassNode node) {
        boolean changed = optional(() -> node.name.equals(name(GameClass.NEW_CHAT)) && chat(node));
        changed |= optional(() -> node.name.equals(name(GameClass.SCREENSHOT_HELPER)) && screenshots(node));
        changed |= optional(() -> each(node, GameClass.ENTITY_RENDERER, Member.RENDER_HAND, "(FI)V", this::handCapture));
        changed |= optional(() -> each(node, GameClass.ITEM_RENDERER, Member.RENDER_ITEM_IN_FIRST_PERSON, "(F)V",
                this::handPose));
        changed |= optional(() -> each(node, GameClass.PACK_LIST, Member.PACK_LIST_ENTRIES, "()Ljava/util/List;",
                this::packList));
        changed |= optional(() -> each(node, GameClass.MOUSE_HELPER, Member.MOUSE_XY_CHANGE, "()V", this::mouseMotion));
        changed |= optional(() -> each(node, GameClass.HUD, Member.RENDER_GAME_OVERLAY, "(F)V", this::hudScale));
        changed |= optional(() -> node.name.equals(name(GameClass.HUD)) && each(node, GameClass.HUD,
                Member.RENDER_SCOREBOARD, "(L" + name(GameClass.SCORE_OBJECTIVE) + ";L"
                        + name(GameClass.SCALED_RESOLUTION) + ";)V", this::sidebar));
        changed |= optional(() -> {
            if (!node.name.equals(name(GameClass.SCALED_RESOLUTION))) return false;
            boolean any = false;
            for (MethodNode m : node.methods) if (m.name.equals("<init>")) any |= guiScale(m);
            return any;
        });
        changed |= optional(() -> {
            if (!node.name.equals(name(GameClass.SOUND_MANAGER))) return false;
            boolean any = false;
            for (MethodNode m : node.methods) {
                if (m.name.equals(Member.NORMALIZED_VOLUME.in(mappings)) && m.desc.startsWith("(L" + name(GameClass.SOUND) + ";")
                        && m.desc.endsWith(")F")) any |= soundVolume(m);
            }
            return any;
        });
        return changed;
    }

    /** Patches each method of owner with that name and descriptor, where node is owner. */
    private boolean each(ClassNode node, GameClass owner, Member member, String descriptor, Predicate<MethodNode> patch) {
        if (!node.name.equals(name(owner))) return false;
        boolean any = false;
        for (MethodNode m : node.methods) if (is(m, member, descriptor)) any |= patch.test(m);
        return any;
    }

    /** GUI Scale's HUD pass: entered at the start of renderGameOverlay, left before each return. */
    private boolean hudScale(MethodNode method) {
        if (!bridged("guiScaleEnter", "()V") || !bridged("guiScaleExit", "()V")) return false;
        for (AbstractInsnNode i = method.instructions.getFirst(); i != null; i = i.getNext()) {
            if (i.getOpcode() == Opcodes.RETURN) method.instructions.insertBefore(i,
                    new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE, "guiScaleExit", "()V", false));
        }
        method.instructions.insert(new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE, "guiScaleEnter", "()V", false));
        return took(Hook.GUI_SCALE_HUD, true);
    }

    /** Raw Input: before each return of mouseXYChange, the helper goes to Bridge.mouseMotion. */
    private boolean mouseMotion(MethodNode method) {
        if (!bridged("mouseMotion", "(Ljava/lang/Object;)V")) return false;
        boolean any = false;
        for (AbstractInsnNode i = method.instructions.getFirst(); i != null; i = i.getNext()) {
            if (i.getOpcode() != Opcodes.RETURN) continue;
            method.instructions.insertBefore(i, new VarInsnNode(Opcodes.ALOAD, 0));
            method.instructions.insertBefore(i, new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE, "mouseMotion",
                    "(Ljava/lang/Object;)V", false));
            any = true;
        }
        return took(Hook.MOUSE_MOTION, any);
    }

    private static boolean optional(BooleanSupplier patch) {
        try {
            return patch.getAsBoolean();
        } catch (UnresolvedSymbolException absent) {
            return false;
        }
    }

    /**
     * The held item report's three stages of renderHand(partialTicks, pass): 0 at entry, 1 before
     * the first-person item is drawn, 2 before each return; each passes the renderer itself.
     */
    private boolean handCapture(MethodNode method) {
        String descriptor = "(ILjava/lang/Object;FI)V";
        if (!bridged("handCapture", descriptor)) return false;
        String item = Member.RENDER_ITEM_IN_FIRST_PERSON.in(mappings), fov = Member.FOV_MODIFIER.in(mappings);
        for (AbstractInsnNode i = method.instructions.getFirst(); i != null; i = i.getNext()) {
            if (i instanceof MethodInsnNode && ((MethodInsnNode) i).name.equals(fov) && ((MethodInsnNode) i).desc.equals("(FZ)F")
                    && ((MethodInsnNode) i).owner.equals(name(GameClass.ENTITY_RENDERER)) && bridged("handFov", "(F)F")) {
                method.instructions.insert(i, new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE, "handFov", "(F)F", false));
                i = i.getNext();
                continue;
            }
            int stage = i.getOpcode() == Opcodes.RETURN ? 2
                    : i instanceof MethodInsnNode && ((MethodInsnNode) i).name.equals(item)
                    && ((MethodInsnNode) i).desc.equals("(F)V")
                    && ((MethodInsnNode) i).owner.equals(name(GameClass.ITEM_RENDERER)) ? 1 : -1;
            if (stage < 0) continue;
            method.instructions.insertBefore(i, stage(stage, descriptor));
        }
        method.instructions.insert(stage(0, descriptor));
        return took(Hook.HAND_CAPTURE, true);
    }

    /**
     * The chat module's view: drawing, scrolling and the line under the pointer go to the GUI
     * Bridge.chatView names when it is another one; a message printed, a line deleted and the
     * chat cleared are reported so the view's history follows the game's.
     */
    private boolean chat(ClassNode node) {
        String component = "L" + name(GameClass.CHAT_COMPONENT) + ";";
        boolean viewed = false, history = false;
        for (MethodNode m : node.methods) {
            if (is(m, Member.DRAW_CHAT, "(I)V") || is(m, Member.SCROLL_CHAT, "(I)V")
                    || is(m, Member.RESET_CHAT_SCROLL, "()V") || is(m, Member.CHAT_COMPONENT_AT, "(II)" + component)) {
                if (!bridged("chatView", "(Ljava/lang/Object;)Ljava/lang/Object;")) continue;
                m.instructions.insert(delegate(node.name, m));
                viewed = true;
            } else if (is(m, Member.PRINT_CHAT_MESSAGE, "(" + component + "I)V")) {
                if (!bridged("chatAdded", "(Ljava/lang/Object;)V")) continue;
                for (AbstractInsnNode i = m.instructions.getFirst(); i != null; i = i.getNext()) {
                    if (i.getOpcode() != Opcodes.RETURN) continue;
                    m.instructions.insertBefore(i, new VarInsnNode(Opcodes.ALOAD, 0));
                    m.instructions.insertBefore(i, new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE, "chatAdded",
                            "(Ljava/lang/Object;)V", false));
                    history = true;
                }
            } else if (is(m, Member.DELETE_CHAT_LINE, "(I)V") && bridged("chatDeleted", "(Ljava/lang/Object;I)V")) {
                InsnList call = new InsnList();
                call.add(new VarInsnNode(Opcodes.ALOAD, 0));
                call.add(new VarInsnNode(Opcodes.ILOAD, 1));
                call.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE, "chatDeleted", "(Ljava/lang/Object;I)V", false));
                m.instructions.insert(call);
                history = true;
            } else if (is(m, Member.CLEAR_CHAT_MESSAGES, "()V") && bridged("chatCleared", "(Ljava/lang/Object;)V")) {
                InsnList call = new InsnList();
                call.add(new VarInsnNode(Opcodes.ALOAD, 0));
                call.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE, "chatCleared", "(Ljava/lang/Object;)V", false));
                m.instructions.insert(call);
                history = true;
            }
        }
        took(Hook.CHAT_HISTORY, history);
        return took(Hook.CHAT_VIEW, viewed) | history;
    }

    /** At entry: when Bridge names another GUI, the same method runs on it and its result is returned. */
    private static InsnList delegate(String owner, MethodNode method) {
        InsnList code = new InsnList();
        LabelNode own = new LabelNode();
        code.add(new VarInsnNode(Opcodes.ALOAD, 0));
        code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE, "chatView", "(Ljava/lang/Object;)Ljava/lang/Object;", false));
        code.add(new InsnNode(Opcodes.DUP));
        code.add(new VarInsnNode(Opcodes.ALOAD, 0));
        code.add(new JumpInsnNode(Opcodes.IF_ACMPEQ, own));
        code.add(new TypeInsnNode(Opcodes.CHECKCAST, owner));
        int slot = 1;
        for (Type argument : Type.getArgumentTypes(method.desc)) {
            code.add(new VarInsnNode(argument.getOpcode(Opcodes.ILOAD), slot));
            slot += argument.getSize();
        }
        code.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, owner, method.name, method.desc, false));
        code.add(new InsnNode(Type.getReturnType(method.desc).getOpcode(Opcodes.IRETURN)));
        code.add(own);
        code.add(new InsnNode(Opcodes.POP));
        return code;
    }

    /** At entry of renderScoreboard(objective, resolution): returns at once when Bridge.sidebar takes it. */
    private boolean sidebar(MethodNode method) {
        if (!bridged("sidebar", "(Ljava/lang/Object;)Z")) return false;
        InsnList code = new InsnList();
        LabelNode game = new LabelNode();
        code.add(new VarInsnNode(Opcodes.ALOAD, 1));
        code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE, "sidebar", "(Ljava/lang/Object;)Z", false));
        code.add(new JumpInsnNode(Opcodes.IFEQ, game));
        code.add(new InsnNode(Opcodes.RETURN));
        code.add(game);
        method.instructions.insert(code);
        return took(Hook.SIDEBAR, true);
    }

    /** After each read of the GUI scale setting in a ScaledResolution constructor: Bridge.guiScale answers it. */
    private boolean guiScale(MethodNode method) {
        if (!bridged("guiScale", "(I)I")) return false;
        String setting = Member.GUI_SCALE_SETTING.in(mappings);
        boolean any = false;
        for (AbstractInsnNode i = method.instructions.getFirst(); i != null; i = i.getNext()) {
            if (i.getOpcode() != Opcodes.GETFIELD || !((FieldInsnNode) i).name.equals(setting)
                    || !((FieldInsnNode) i).desc.equals("I")) continue;
            method.instructions.insert(i, new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE, "guiScale", "(I)I", false));
            any = true;
        }
        return took(Hook.GUI_SCALE, any);
    }

    /**
     * The timestamped file a screenshot gets goes through Bridge.screenshotFile, and each return of
     * saveScreenshot(directory, name, width, height, framebuffer) reports Bridge.screenshotFinished.
     */
    private boolean screenshots(ClassNode node) {
        String save = "(Ljava/io/File;Ljava/lang/String;IIL" + name(GameClass.FRAMEBUFFER) + ";)L"
                + name(GameClass.CHAT_COMPONENT) + ";";
        boolean changed = false;
        for (MethodNode m : node.methods) {
            boolean file = is(m, Member.SCREENSHOT_FILE, "(Ljava/io/File;)Ljava/io/File;")
                    && bridged("screenshotFile", "(Ljava/io/File;)Ljava/io/File;");
            boolean saved = is(m, Member.SAVE_SCREENSHOT, save) && bridged("screenshotFinished", "()V");
            if (!file && !saved) continue;
            for (AbstractInsnNode i = m.instructions.getFirst(); i != null; i = i.getNext()) {
                if (i.getOpcode() != Opcodes.ARETURN) continue;
                m.instructions.insertBefore(i, file
                        ? new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE, "screenshotFile", "(Ljava/io/File;)Ljava/io/File;", false)
                        : new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE, "screenshotFinished", "()V", false));
                changed |= took(file ? Hook.SCREENSHOT_FILE : Hook.SCREENSHOT_SAVED, true);
            }
        }
        return changed;
    }

    /** Before each return of a pack list's getList(): the entries go through Bridge.packList with the list. */
    private boolean packList(MethodNode method) {
        String descriptor = "(Ljava/util/List;Ljava/lang/Object;)Ljava/util/List;";
        if (!bridged("packList", descriptor)) return false;
        boolean any = false;
        for (AbstractInsnNode i = method.instructions.getFirst(); i != null; i = i.getNext()) {
            if (i.getOpcode() != Opcodes.ARETURN) continue;
            method.instructions.insertBefore(i, new VarInsnNode(Opcodes.ALOAD, 0));
            method.instructions.insertBefore(i, new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE, "packList",
                    descriptor, false));
            any = true;
        }
        return took(Hook.PACK_LIST, any);
    }

    /** Before each return of getNormalizedVolume(sound, ...): the gain goes through Bridge.soundVolume. */
    private boolean soundVolume(MethodNode method) {
        if (!bridged("soundVolume", "(FLjava/lang/Object;)F")) return false;
        boolean any = false;
        for (AbstractInsnNode i = method.instructions.getFirst(); i != null; i = i.getNext()) {
            if (i.getOpcode() != Opcodes.FRETURN) continue;
            method.instructions.insertBefore(i, new VarInsnNode(Opcodes.ALOAD, 1));
            method.instructions.insertBefore(i, new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE, "soundVolume",
                    "(FLjava/lang/Object;)F", false));
            any = true;
        }
        return took(Hook.SOUND_VOLUME, any);
    }

    /** Before the item renderer draws a map (true) or a held model (false): Bridge.handPose. */
    private boolean handPose(MethodNode method) {
        if (!bridged("handPose", "(Z)V")) return false;
        String map = Member.RENDER_ITEM_MAP.in(mappings), held = Member.RENDER_HELD_ITEM.in(mappings);
        String mapDesc = "(L" + name(GameClass.ABSTRACT_CLIENT_PLAYER) + ";FFF)V";
        String heldDesc = "(L" + name(GameClass.ENTITY_LIVING_BASE) + ";L" + name(GameClass.ITEMSTACK) + ";";
        boolean any = false;
        for (AbstractInsnNode i = method.instructions.getFirst(); i != null; i = i.getNext()) {
            if (!(i instanceof MethodInsnNode) || !((MethodInsnNode) i).owner.equals(name(GameClass.ITEM_RENDERER))) continue;
            MethodInsnNode called = (MethodInsnNode) i;
            boolean isMap = called.name.equals(map) && called.desc.equals(mapDesc);
            if (!isMap && !(called.name.equals(held) && called.desc.startsWith(heldDesc))) continue;
            InsnList call = new InsnList();
            call.add(new InsnNode(isMap ? Opcodes.ICONST_1 : Opcodes.ICONST_0));
            call.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE, "handPose", "(Z)V", false));
            method.instructions.insertBefore(i, call);
            any = true;
        }
        return took(Hook.HAND_POSE, any);
    }

    private static InsnList stage(int stage, String descriptor) {
        InsnList call = new InsnList();
        call.add(new InsnNode(Opcodes.ICONST_0 + stage));
        call.add(new VarInsnNode(Opcodes.ALOAD, 0));
        call.add(new VarInsnNode(Opcodes.FLOAD, 1));
        call.add(new VarInsnNode(Opcodes.ILOAD, 2));
        call.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE, "handCapture", descriptor, false));
        return call;
    }
}
