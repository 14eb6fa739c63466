/*
 * Defines at runtime a final subclass of the game's RenderLayer whose render method passes all
 * its arguments to a MethodHandle stored in each instance, and returns a handle to its
 * constructor. The constructor takes the super constructor's parent argument plus the handle. The
 * class is defined in this loader, whose parent is the game's loader so the game types resolve;
 * each loader can define the fixed name once.
 */
package neutron.adapter.common.cosmetics.v1;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import neutron.shaded.asm.ClassWriter;
import neutron.shaded.asm.MethodVisitor;
import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.Type;
import neutron.spi.NameResolver;

final class GeneratedLayer extends ClassLoader {
  private static final String NAME = "neutron/generated/PlayerWearableLayer";
  private static final String HANDLE = "Ljava/lang/invoke/MethodHandle;";
  /**
   * The exact type of the stored handle, because the generated code calls invokeExact: the layer,
   * pose stack, buffers, packed light, entity and the six floats, references passed as Object.
   */
  static final MethodType CALLBACK = MethodType.methodType(void.class, Object.class, Object.class,
    Object.class, int.class, Object.class, float.class, float.class, float.class, float.class,
    float.class, float.class);

  GeneratedLayer(ClassLoader game) {
    super(game);
  }

  MethodHandle constructor(NameResolver names) throws ReflectiveOperationException {
    String superName = names.className(Symbols.LAYER);
    String superConstructor = names.descriptor(Symbols.CTOR);
    Type parent = Type.getArgumentTypes(superConstructor)[0];
    String constructor = "(" + parent.getDescriptor() + HANDLE + ")V";
    String render = names.descriptor(Symbols.DRAW);
    // COMPUTE_MAXS fills in the zero sizes below; both bodies are straight-line code, so no stack
    // map frames are needed.
    var cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
    cw.visit(Opcodes.V17, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER, NAME, null, superName, null);
    cw.visitField(Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL, "draw", HANDLE, null, null).visitEnd();
    MethodVisitor init = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", constructor, null, null);
    init.visitCode();
    init.visitVarInsn(Opcodes.ALOAD, 0);
    init.visitVarInsn(Opcodes.ALOAD, 1);
    init.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "<init>", superConstructor, false);
    init.visitVarInsn(Opcodes.ALOAD, 0);
    init.visitVarInsn(Opcodes.ALOAD, 2);
    init.visitFieldInsn(Opcodes.PUTFIELD, NAME, "draw", HANDLE);
    init.visitInsn(Opcodes.RETURN);
    init.visitMaxs(0, 0);
    init.visitEnd();
    // Named through the resolver so it overrides the layer's render method under its runtime name.
    MethodVisitor draw = cw.visitMethod(Opcodes.ACC_PUBLIC, names.memberName(Symbols.DRAW), render, null, null);
    draw.visitCode();
    draw.visitVarInsn(Opcodes.ALOAD, 0);
    draw.visitFieldInsn(Opcodes.GETFIELD, NAME, "draw", HANDLE);
    draw.visitVarInsn(Opcodes.ALOAD, 0);
    draw.visitVarInsn(Opcodes.ALOAD, 1);
    draw.visitVarInsn(Opcodes.ALOAD, 2);
    draw.visitVarInsn(Opcodes.ILOAD, 3);
    draw.visitVarInsn(Opcodes.ALOAD, 4);
    for (int slot = 5; slot <= 10; slot++) draw.visitVarInsn(Opcodes.FLOAD, slot);
    draw.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/invoke/MethodHandle", "invokeExact",
      CALLBACK.descriptorString(), false);
    draw.visitInsn(Opcodes.RETURN);
    draw.visitMaxs(0, 0);
    draw.visitEnd();
    cw.visitEnd();
    byte[] bytes = cw.toByteArray();
    Class<?> generated = defineClass(NAME.replace('/', '.'), bytes, 0, bytes.length);
    return MethodHandles.publicLookup().findConstructor(generated,
      MethodType.fromMethodDescriptorString(constructor, getParent()));
  }
}
