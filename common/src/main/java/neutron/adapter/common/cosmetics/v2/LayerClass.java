/*
 * Builds at runtime a final subclass of the game's render layer whose draw method passes its
 * arguments to a MethodHandle stored in each instance, and returns a handle to its constructor.
 * Each call defines the class in a new LayerClass loader whose parent is the game loader. This
 * lets the fixed name be defined again and lets the superclass resolve.
 */
package neutron.adapter.common.cosmetics.v2;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import neutron.shaded.asm.ClassWriter;
import neutron.shaded.asm.MethodVisitor;
import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.Type;

final class LayerClass extends ClassLoader {
  private static final String NAME = "neutron/generated/WearableLayer1214";
  private static final String HANDLE = "Ljava/lang/invoke/MethodHandle;";
  /**
   * The stored handle must have exactly this type, because the generated code uses invokeExact.
   * The arguments are the layer, pose stack, buffers, packed light and render state, with every
   * reference passed as Object.
   */
  static final MethodType CALLBACK = MethodType.methodType(void.class, Object.class,
    Object.class, Object.class, int.class, Object.class);

  private LayerClass(ClassLoader parent) {
    super(parent);
  }

  // Generates a RenderLayer subclass whose render method forwards to the MethodHandle passed to its constructor.
  static MethodHandle constructor(Symbols symbols) throws ReflectiveOperationException {
    String superName = symbols.names.className(Symbols.LAYER);
    String superConstructor = symbols.names.descriptor(Symbols.CTOR);
    Type renderer = Type.getArgumentTypes(superConstructor)[0];
    // The constructor takes the super constructor's parent argument plus the handle.
    String constructor = "(" + renderer.getDescriptor() + HANDLE + ")V";
    // COMPUTE_MAXS fills in the zero sizes given below. Both bodies are straight-line code, so no
    // stack map frames are needed.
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
    MethodVisitor render = cw.visitMethod(Opcodes.ACC_PUBLIC, symbols.names.memberName(Symbols.DRAW),
      symbols.names.descriptor(Symbols.DRAW), null, null);
    render.visitCode();
    render.visitVarInsn(Opcodes.ALOAD, 0);
    render.visitFieldInsn(Opcodes.GETFIELD, NAME, "draw", HANDLE);
    render.visitVarInsn(Opcodes.ALOAD, 0);
    render.visitVarInsn(Opcodes.ALOAD, 1);
    render.visitVarInsn(Opcodes.ALOAD, 2);
    // Only slots 0 to 4 are forwarded, so the two trailing floats are dropped.
    render.visitVarInsn(Opcodes.ILOAD, 3);
    render.visitVarInsn(Opcodes.ALOAD, 4);
    render.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/invoke/MethodHandle", "invokeExact", CALLBACK.descriptorString(), false);
    render.visitInsn(Opcodes.RETURN);
    render.visitMaxs(0, 0);
    render.visitEnd();
    cw.visitEnd();
    byte[] bytes = cw.toByteArray();
    Class<?> generated = new LayerClass(symbols.loader).defineClass(NAME.replace('/', '.'), bytes, 0, bytes.length);
    return MethodHandles.publicLookup().findConstructor(generated,
      MethodType.fromMethodDescriptorString(constructor, symbols.loader));
  }
}
