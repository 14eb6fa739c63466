/*
 * Defines at runtime a final subclass of the game's RenderLayer whose abstract submit method
 * forwards its arguments to a MethodHandle held in a final field. create checks the submit method
 * and the one-argument super constructor, then emits a constructor taking that argument plus the
 * handle. It defines the class in this loader, whose parent is the game's loader so game types
 * resolve, and returns that public constructor.
 */
package neutron.adapter.common.cosmetics.v3;

import java.lang.invoke.MethodHandle;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;

import neutron.shaded.asm.ClassWriter;
import neutron.shaded.asm.MethodVisitor;
import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.Type;

final class GeneratedLayer extends ClassLoader {
    private static final String NAME = "neutron/generated/AvatarWearableLayer";
    private static final String HANDLE = "Ljava/lang/invoke/MethodHandle;";
    /**
     * Exact type the stored handle must have, since invokeExact throws WrongMethodTypeException
     * otherwise; the layer itself goes in as an Object and the int stays primitive.
     */
    static final String DISPATCH =
            "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;ILjava/lang/Object;)V";

    GeneratedLayer(ClassLoader game) {
        super(game);
    }

    Constructor<?> create(GameSymbols game) throws ReflectiveOperationException {
        var base = game.type("net/minecraft/client/renderer/entity/layers/RenderLayer");
        var submit = game.declaration(GameSymbols.LAYER_SUBMIT);
        if (submit.getDeclaringClass() != base || !Modifier.isAbstract(submit.getModifiers()) ||
                !subclassAccessible(submit.getModifiers()))
            throw new NoSuchMethodException(GameSymbols.LAYER_SUBMIT);

        var ctorType = game.signature(GameSymbols.CTOR);
        // One non-primitive parameter is required because the generated constructor loads it with
        // ALOAD from slot 1 and expects the handle in slot 2.
        if (ctorType.returnType() != void.class || ctorType.parameterCount() != 1 ||
                ctorType.parameterType(0).isPrimitive())
            throw new NoSuchMethodException(GameSymbols.CTOR);

        var superCtor = base.getDeclaredConstructor(ctorType.parameterArray());
        if (!subclassAccessible(superCtor.getModifiers())) throw new IllegalAccessException(superCtor.toString());

        var parent = Type.getInternalName(base);
        var ctor = ctorType.toMethodDescriptorString();
        // Same descriptor with the handle appended, so (LX;)V becomes
        // (LX;Ljava/lang/invoke/MethodHandle;)V.
        var generatedCtor = ctorType.appendParameterTypes(MethodHandle.class).toMethodDescriptorString();
        // COMPUTE_MAXS lets visitMaxs(0, 0) stand, and both bodies are straight-line, so no stack
        // map frames are needed.
        var cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cw.visit(Opcodes.V17, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER, NAME, null, parent, null);
        cw.visitField(Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL, "draw", HANDLE, null, null)
            .visitEnd();

        MethodVisitor init = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", generatedCtor, null, null);
        init.visitCode();
        init.visitVarInsn(Opcodes.ALOAD, 0);
        init.visitVarInsn(Opcodes.ALOAD, 1);
        init.visitMethodInsn(Opcodes.INVOKESPECIAL, parent, "<init>", ctor, false);
        init.visitVarInsn(Opcodes.ALOAD, 0);
        init.visitVarInsn(Opcodes.ALOAD, 2);
        init.visitFieldInsn(Opcodes.PUTFIELD, NAME, "draw", HANDLE);
        init.visitInsn(Opcodes.RETURN);
        init.visitMaxs(0, 0);
        init.visitEnd();

        MethodVisitor overridden = cw.visitMethod(Opcodes.ACC_PUBLIC, submit.getName(), Type.getMethodDescriptor(submit), null, null);
        overridden.visitCode();
        overridden.visitVarInsn(Opcodes.ALOAD, 0);
        overridden.visitFieldInsn(Opcodes.GETFIELD, NAME, "draw", HANDLE);
        // Arguments are the layer itself, then slots 1 and 2 as references, slot 3 as an int and
        // slot 4 as a reference, so submit's parameters must have that shape.
        overridden.visitVarInsn(Opcodes.ALOAD, 0);
        overridden.visitVarInsn(Opcodes.ALOAD, 1);
        overridden.visitVarInsn(Opcodes.ALOAD, 2);
        overridden.visitVarInsn(Opcodes.ILOAD, 3);
        overridden.visitVarInsn(Opcodes.ALOAD, 4);
        overridden.visitMethodInsn(Opcodes.INVOKEVIRTUAL, Type.getInternalName(MethodHandle.class),
            "invokeExact", DISPATCH, false);
        overridden.visitInsn(Opcodes.RETURN);
        overridden.visitMaxs(0, 0);
        overridden.visitEnd();
        cw.visitEnd();

        var bytes = cw.toByteArray();
        // The name is fixed, so a second create on the same loader fails with a LinkageError.
        var generated = defineClass(NAME.replace('/', '.'), bytes, 0, bytes.length);
        return generated.getConstructor(ctorType.parameterType(0), MethodHandle.class);
    }

    /**
     * Public or protected only, because the generated class sits in another package and loader
     * where package-private members are out of reach.
     */
    private static boolean subclassAccessible(int modifiers) {
        return Modifier.isPublic(modifiers) || Modifier.isProtected(modifiers);
    }
}
