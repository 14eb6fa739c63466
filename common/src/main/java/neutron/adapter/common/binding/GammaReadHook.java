/*
 * Rewrites the lightmap renderer class at runtime so that the value it reads from the gamma option
 * passes through RenderGamma.read before the renderer uses it. install resolves the renderer class
 * for the host release and checks that the renderer's loader sees this same RenderGamma class. It
 * then registers this transformer and retransforms the renderer. transform hands the renderer's
 * bytes to patch, and transformRenderer records in matched whether the single gamma read was
 * found. uninstall removes the transformer and retransforms again, so the renderer is rebuilt
 * without the relay call.
 */
package neutron.adapter.common.binding;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.security.ProtectionDomain;

import neutron.bridge.RenderGamma;
import neutron.shaded.asm.ClassReader;
import neutron.shaded.asm.ClassWriter;
import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.tree.AbstractInsnNode;
import neutron.shaded.asm.tree.ClassNode;
import neutron.shaded.asm.tree.InsnNode;
import neutron.shaded.asm.tree.MethodInsnNode;
import neutron.shaded.asm.tree.MethodNode;
import neutron.spi.Host;
import neutron.spi.NameResolver;

final class GammaReadHook implements ClassFileTransformer {
  /**
   * GAMMA and GET_VALUE are resolver symbols; calls maps each one to the runtime owner, name and
   * descriptor before comparing.
   */
  static final String GAMMA =
      "net/minecraft/client/Options#gamma()Lnet/minecraft/client/OptionInstance;";

  static final String GET_VALUE =
      "net/minecraft/client/OptionInstance#get()Ljava/lang/Object;";

  private static final String RELAY = "neutron/bridge/RenderGamma";

  /**
   * The descriptor of RenderGamma.read as called from patched code: it takes the option instance
   * and the value just read from it, and returns the value the renderer uses in its place.
   */
  private static final String READ =
      "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;";

  private final Host host;
  private final NameResolver names;
  private final MemberBindings bindings;
  private Class<?> renderer;
  private Instrumentation instrumentation;
  /**
   * Written by transformRenderer on whatever thread runs the retransform and read by install
   * afterwards, hence volatile. It is true when the last transform found the gamma read, including
   * when that read was already routed through the relay.
   */
  private volatile boolean matched;
  /**
   * Written only inside the synchronized transformRenderer, so the missing-read warning is logged
   * at most once per hook.
   */
  private boolean warnedMissing;
  /**
   * Checked by transform on every class it sees. Once uninstall clears it, the renderer is left
   * unpatched even if a callback still arrives.
   */
  private volatile boolean registered;

  GammaReadHook(Host host, NameResolver names, MemberBindings bindings) {
    this.host = host;
    this.names = names;
    this.bindings = bindings;
  }

  /**
   * Release ids beginning with 26., for example 26.1, select LightmapRenderStateExtractor; every
   * other id selects LightTexture.
   */
  static String rendererSymbol(String release) {
    return release.startsWith("26.")
        ? "net/minecraft/client/renderer/LightmapRenderStateExtractor"
        : "net/minecraft/client/renderer/LightTexture";
  }

  void install() {
    // A repeated install does nothing while the patch holds, but it fails if a later transform
    // found the gamma read gone.
    if (registered) {
      if (!matched) throw new IllegalStateException("Lightmap gamma override is unavailable");
      return;
    }
    renderer = bindings.type(rendererSymbol(host.releaseId()));
    // The injected INVOKESTATIC is linked through the renderer's own loader. That loader must
    // therefore resolve RenderGamma to this very class, or the patched code would call a separate
    // copy with its own static state.
    try {
      if (Class.forName(RenderGamma.class.getName(), false, renderer.getClassLoader())
          != RenderGamma.class) {
        throw new IllegalStateException("Renderer cannot see the shared gamma bridge");
      }
    } catch (ClassNotFoundException failure) {
      throw new IllegalStateException("Missing render gamma bridge", failure);
    }
    Instrumentation inst = host.instrumentation();
    instrumentation = inst;
    // Set before addTransformer so the retransform below is accepted by transform, and so
    // uninstall can remove the transformer if anything after this point fails.
    registered = true;
    try {
      inst.addTransformer(this, true);
      // Cleared right before the retransform, so only the callback from this retransform can set
      // it.
      matched = false;
      inst.retransformClasses(renderer);
      if (!matched) throw new IllegalStateException("Missing lightmap gamma read");
    } catch (UnmodifiableClassException | RuntimeException | Error failure) {
      // Any failure, including a missing gamma read, removes the transformer and restores the
      // class. A failure during cleanup is attached as suppressed so it does not hide the cause.
      try {
        uninstall();
      } catch (RuntimeException | Error cleanup) {
        failure.addSuppressed(cleanup);
      }
      throw new IllegalStateException("Cannot install lightmap gamma override", failure);
    }
  }

  void uninstall() {
    if (instrumentation == null) return;
    if (registered) instrumentation.removeTransformer(this);
    registered = false;
    try {
      // Retransforming without this transformer rebuilds the renderer without the relay call.
      // instrumentation is cleared only on success, so after a failed restore a later uninstall
      // call tries again.
      instrumentation.retransformClasses(renderer);
      instrumentation = null;
    } catch (UnmodifiableClassException failure) {
      throw new IllegalStateException("Cannot restore lightmap renderer", failure);
    }
  }

  @Override
  public byte[] transform(
      ClassLoader loader,
      String name,
      Class<?> target,
      ProtectionDomain domain,
      byte[] bytes) {
    // Returning null tells the JVM the class is unchanged; classes other than the renderer are
    // never touched.
    if (registered && target != null && target == renderer) return transformRenderer(bytes);
    return null;
  }

  synchronized byte[] transformRenderer(byte[] bytes) {
    byte[] result = patch(bytes, names);
    // Logs only when the state goes from matched to unmatched, so repeated retransforms without
    // the read do not repeat the warning.
    if (matched && result == null && !warnedMissing) {
      warnedMissing = true;
      host.log("Fullbright override unavailable: renderer no longer contains the lightmap gamma read");
    }
    matched = result != null;
    // patch returns the input array itself for bytes that are already routed. Reporting that as
    // null leaves the class unchanged while matched stays true.
    return result == bytes ? null : result;
  }

  /**
   * Returns null when the class has no gamma read, more than one, or a read not directly followed
   * by get(). Otherwise it returns the rewritten class, or the input array itself if the read is
   * already routed.
   */
  static byte[] patch(byte[] bytes, NameResolver names) {
    ClassReader reader = new ClassReader(bytes);
    ClassNode type = new ClassNode();
    reader.accept(type, 0);
    MethodNode matchedMethod = null;
    AbstractInsnNode gamma = null;
    for (MethodNode method : type.methods) {
      for (AbstractInsnNode insn : method.instructions) {
        if (!calls(insn, names, GAMMA)) continue;
        // A second matching call makes the site ambiguous, so nothing is patched.
        if (gamma != null) return null;
        matchedMethod = method;
        gamma = insn;
      }
    }
    if (gamma == null) return null;
    AbstractInsnNode next = nextOpcode(gamma);
    // Already routed through the relay: keep the class as it is.
    if (next != null
        && next.getOpcode() == Opcodes.DUP
        && calls(nextOpcode(next), names, GET_VALUE)
        && nextOpcode(nextOpcode(next)) instanceof MethodInsnNode call
        && call.owner.equals(RELAY)
        && call.name.equals("read")
        && call.desc.equals(READ)) return bytes;
    if (!calls(next, names, GET_VALUE)) return null;

    // After gamma() the stack holds the option instance. DUP makes two copies, get() turns the top
    // copy into its value, and read(instance, value) leaves one Object where get() left one
    // before. The code that follows therefore sees the same stack shape.
    matchedMethod.instructions.insertBefore(next, new InsnNode(Opcodes.DUP));
    matchedMethod.instructions.insert(
        next,
        new MethodInsnNode(Opcodes.INVOKESTATIC, RELAY, "read", READ, false));
    // Passing the reader lets the writer reuse the original constant pool. COMPUTE_MAXS raises the
    // max stack for the extra slot taken by DUP, while the existing frames are kept as they are.
    ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
    type.accept(writer);
    return writer.toByteArray();
  }

  private static AbstractInsnNode nextOpcode(AbstractInsnNode insn) {
    // Skips labels, line numbers and frames, whose opcode is -1, so debug entries between the two
    // calls do not break the match; returns null at the end of the method.
    do insn = insn.getNext();
    while (insn != null && insn.getOpcode() < 0);
    return insn;
  }

  private static boolean calls(AbstractInsnNode insn, NameResolver names, String symbol) {
    // A null or non-method instruction simply does not match, so callers may pass the result of
    // nextOpcode straight in.
    return insn instanceof MethodInsnNode call
        && call.getOpcode() == Opcodes.INVOKEVIRTUAL
        && call.owner.equals(names.owner(symbol))
        && call.name.equals(names.memberName(symbol))
        && call.desc.equals(names.descriptor(symbol));
  }
}
