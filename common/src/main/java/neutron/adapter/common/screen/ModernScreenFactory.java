/*
 * Opens the core's screens in a modern game. The constructor generates, in a loader of its own
 * whose parent is the game's loader, neutron.generated.ModernScreen: a final subclass of the
 * game's Screen that overrides every method ScreenProfile lists for the release. Each override
 * packs its arguments into an Object array and hands them, with its event key, to a MethodHandle
 * bound to this factory and the screen's kind; a null answer runs the game's own method instead.
 * Record-style input events are read through the profile's accessors before they reach the
 * ScreenCallbacks. open and closeIfCurrent go through the release's setScreen, and isCurrent
 * compares the screen opened for a kind with the one the game shows.
 */
package neutron.adapter.common.screen;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import neutron.adapter.common.binding.MemberBindings;
import neutron.adapter.common.loader.fabric.FabricClientEvents;
import neutron.shaded.asm.ClassWriter;
import neutron.shaded.asm.Label;
import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.Type;
import neutron.shaded.asm.commons.GeneratorAdapter;
import neutron.shaded.asm.commons.Method;
import neutron.spi.NameResolver;
import neutron.spi.ScreenFactory;
import neutron.spi.ScreenKind;

/** The modern releases' screen factory over one generated screen class. */
public final class ModernScreenFactory implements ScreenFactory {
    private static final String NAME = "neutron/generated/ModernScreen";
    private static final Type HANDLE = Type.getType(MethodHandle.class);
    /**
     * The exact type invokeExact needs: the screen, the event key and the packed arguments.
     */
    private static final MethodType DISPATCH =
            MethodType.methodType(Object.class, Object.class, String.class, Object[].class);

    private final Object minecraft;
    private final ScreenCallbacks callbacks;
    private final MethodHandle gui, screen, setScreen, title, constructor, dispatch;
    /** Accessors of the record-style events, by event key; empty before records. */
    private final Map<String, List<MethodHandle>> getters = new HashMap<>();
    private final Map<ScreenKind, Object> opened = new EnumMap<>(ScreenKind.class);
    /** True while the Fabric screen API draws the owned screens instead of their render method. */
    private BooleanSupplier fabricDraws = () -> false;
    private boolean closed;

    public ModernScreenFactory(String release, NameResolver names, Object minecraft,
            ScreenCallbacks callbacks) throws ReflectiveOperationException {
        this.minecraft = minecraft;
        this.callbacks = callbacks;
        ScreenProfile profile = new ScreenProfile(release);
        ClassLoader game = minecraft.getClass().getClassLoader();
        MemberBindings b = new MemberBindings(release, game, names);
        // Where the Gui owns the screen, it is read and set through the Gui held by the client.
        gui = profile.guiOwner ? b.bind(ScreenProfile.MC + "#gui", MemberBindings.Kind.GET) : null;
        screen = b.bind(profile.current(),
                profile.guiOwner ? MemberBindings.Kind.VIRTUAL : MemberBindings.Kind.GET);
        setScreen = b.bind(profile.setter(), MemberBindings.Kind.VIRTUAL);
        title = b.bind(ScreenProfile.TITLE, MemberBindings.Kind.STATIC);
        for (ScreenProfile.OverrideSpec spec : profile.overrides) {
            List<MethodHandle> read = profile.getters(spec.event()).stream()
                    .map(symbol -> b.bind(symbol, MemberBindings.Kind.VIRTUAL)).toList();
            getters.put(spec.event(), read);
        }
        Class<?> generated = new Definer(game).define(generate(names, profile));
        Class<?> component = b.type(ScreenProfile.COMPONENT);
        constructor = MethodHandles.publicLookup().findConstructor(generated,
                MethodType.methodType(void.class, component, MethodHandle.class));
        dispatch = MethodHandles.lookup().findVirtual(ModernScreenFactory.class, "dispatch",
                MethodType.methodType(Object.class, ScreenKind.class, Object.class, String.class,
                        Object[].class)).bindTo(this);
    }

    /** Defines the generated screen beside the game's classes, so its superclass resolves. */
    private static final class Definer extends ClassLoader {
        Definer(ClassLoader game) {
            super(game);
        }

        Class<?> define(byte[] bytes) {
            return defineClass(NAME.replace('/', '.'), bytes, 0, bytes.length);
        }
    }

    private static byte[] generate(NameResolver names, ScreenProfile profile) {
        String parent = names.className(ScreenProfile.SCREEN);
        String superConstructor = names.descriptor(ScreenProfile.CTOR);
        Type component = Type.getArgumentTypes(superConstructor)[0];
        // Frames are computed; the only branch has a single path into its target, so no common
        // superclass is ever looked up.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS);
        writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER, NAME,
                null, parent, null);
        writer.visitField(Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL, "events", HANDLE.getDescriptor(),
                null, null).visitEnd();

        // public ModernScreen(Component title, MethodHandle events)
        Method init = new Method("<init>", Type.VOID_TYPE, new Type[] {component, HANDLE});
        GeneratorAdapter code = new GeneratorAdapter(Opcodes.ACC_PUBLIC, init, null, null, writer);
        code.loadThis();
        code.loadArg(0);
        code.visitMethodInsn(Opcodes.INVOKESPECIAL, parent, "<init>", superConstructor, false);
        code.loadThis();
        code.loadArg(1);
        code.putField(Type.getObjectType(NAME), "events", HANDLE);
        code.returnValue();
        code.endMethod();

        for (ScreenProfile.OverrideSpec spec : profile.overrides) {
            String name = names.memberName(spec.symbol());
            String descriptor = names.descriptor(spec.symbol());
            code = new GeneratorAdapter(writer.visitMethod(Opcodes.ACC_PUBLIC, name, descriptor, null,
                    null), Opcodes.ACC_PUBLIC, name, descriptor);
            Type[] arguments = code.getArgumentTypes();
            code.loadThis();
            code.getField(Type.getObjectType(NAME), "events", HANDLE);
            code.loadThis();
            code.push(spec.event());
            // Every argument goes into the array boxed, in declaration order.
            code.push(arguments.length);
            code.newArray(Type.getType(Object.class));
            for (int i = 0; i < arguments.length; i++) {
                code.dup();
                code.push(i);
                code.loadArg(i);
                code.valueOf(arguments[i]);
                code.arrayStore(Type.getType(Object.class));
            }
            code.visitMethodInsn(Opcodes.INVOKEVIRTUAL, HANDLE.getInternalName(), "invokeExact",
                    DISPATCH.toMethodDescriptorString(), false);
            // A null answer leaves the event to the game's own method.
            Label handled = code.newLabel();
            code.dup();
            code.ifNonNull(handled);
            code.pop();
            code.loadThis();
            code.loadArgs();
            code.visitMethodInsn(Opcodes.INVOKESPECIAL, parent, name, descriptor, false);
            code.returnValue();
            code.mark(handled);
            if (code.getReturnType().getSort() == Type.VOID) code.pop();
            else code.unbox(code.getReturnType());
            code.returnValue();
            code.endMethod();
        }
        writer.visitEnd();
        return writer.toByteArray();
    }

    /**
     * Under Fabric the API's after-render event draws the owned screens while active says so; the
     * generated render method then draws nothing itself.
     */
    public void bindFabricDraw(BiConsumer<Supplier<?>, FabricClientEvents.Screen> owned,
            BooleanSupplier active) {
        fabricDraws = active;
        owned.accept(this::current, (shown, graphics, x, y, delta) -> {
            ScreenKind kind = kindOf(shown);
            if (kind != null && !closed && fabricDraws.getAsBoolean())
                callbacks.draw(kind, graphics, x, y, delta);
        });
    }

    private Object owner() {
        return gui == null ? minecraft : MemberBindings.call(gui, minecraft);
    }

    private Object current() {
        return MemberBindings.call(screen, owner());
    }

    private ScreenKind kindOf(Object shown) {
        for (Map.Entry<ScreenKind, Object> entry : opened.entrySet()) {
            if (entry.getValue() == shown) return entry.getKey();
        }
        return null;
    }

    @Override
    public boolean supports(ScreenKind kind) {
        // The one generated class serves the click GUI and the replay screen alike.
        return kind == ScreenKind.CLICK_GUI || kind == ScreenKind.REPLAY;
    }

    @Override
    public void open(ScreenKind kind) {
        // Opening a screen that is already current does nothing.
        if (isCurrent(kind)) return;
        Object created = MemberBindings.call(constructor, MemberBindings.call(title, kind.name()),
                MethodHandles.insertArguments(dispatch, 0, kind));
        opened.put(kind, created);
        MemberBindings.call(setScreen, owner(), created);
    }

    @Override
    public boolean isCurrent(ScreenKind kind) {
        Object own = opened.get(kind);
        return own != null && own == current();
    }

    @Override
    public void closeIfCurrent(ScreenKind kind) {
        if (isCurrent(kind)) MemberBindings.call(setScreen, owner(), null);
    }

    /** Closes an owned screen still shown; screens left behind then act as plain game screens. */
    public void close() {
        if (closed) return;
        for (ScreenKind kind : ScreenKind.values()) closeIfCurrent(kind);
        closed = true;
        opened.clear();
    }

    /**
     * Answers one override of a screen opened for kind. Boolean.TRUE or FALSE is the method's
     * result (void methods ignore it); null runs the game's method.
     */
    private Object dispatch(ScreenKind kind, Object shown, String event, Object[] arguments) {
        if (closed) return null;
        Object[] v = values(event, arguments);
        return switch (event) {
            case "draw" -> {
                if (!fabricDraws.getAsBoolean())
                    callbacks.draw(kind, v[0], (Integer) v[1], (Integer) v[2], (Float) v[3]);
                yield Boolean.TRUE;
            }
            // The core paints its own backdrop, so the game's dimming or blur is skipped.
            case "background" -> Boolean.TRUE;
            case "closed" -> {
                callbacks.closed(kind);
                yield null;
            }
            case "close" -> null;
            case "pause" -> Boolean.FALSE;
            case "capture" -> callbacks.inputCaptured(kind);
            case "press", "release" -> consumed(callbacks.key(kind, (Integer) v[0], (Integer) v[1],
                    (Integer) v[2], event.equals("press")));
            // Before records the character arrives as a UTF-16 unit with its modifiers; from 26.1
            // the record carries only the code point.
            case "character" -> consumed(callbacks.character(kind,
                    v[0] instanceof Character unit ? unit : (Integer) v[0],
                    v.length > 1 ? (Integer) v[1] : 0));
            // Before records a click has no modifiers and no double-click flag.
            case "click", "up" -> consumed(callbacks.button(kind, (Double) v[0], (Double) v[1],
                    (Integer) v[2], v.length > 3 ? (Integer) v[3] : 0, event.equals("click"),
                    v.length > 4 && (Boolean) v[4]));
            // 1.20.1 scrolls only vertically.
            case "scroll" -> consumed(v.length == 3
                    ? callbacks.scroll(kind, (Double) v[0], (Double) v[1], 0D, (Double) v[2])
                    : callbacks.scroll(kind, (Double) v[0], (Double) v[1], (Double) v[2], (Double) v[3]));
            // Dragging, moving and text composition reach the game unless the session captures
            // the screen's input.
            default -> callbacks.inputCaptured(kind) ? Boolean.TRUE : null;
        };
    }

    private static Object consumed(boolean consumed) {
        return consumed ? Boolean.TRUE : null;
    }

    /**
     * A record event is replaced by its accessors' values, in the profile's order, followed by the
     * method's remaining arguments; other events keep their arguments.
     */
    private Object[] values(String event, Object[] arguments) {
        List<MethodHandle> read = getters.get(event);
        if (read == null || read.isEmpty()) return arguments;
        Object[] values = new Object[read.size() + arguments.length - 1];
        for (int i = 0; i < read.size(); i++) values[i] = MemberBindings.call(read.get(i), arguments[0]);
        System.arraycopy(arguments, 1, values, read.size(), arguments.length - 1);
        return values;
    }
}
