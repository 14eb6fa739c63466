/*
 * Turns resolver symbols, such as an owner and member name joined by # with an optional
 * descriptor, into classes and method handles from the game's class loader. type and bind ask the
 * resolver for runtime names, load the owner without initializing it, and find the member by kind.
 * Every lookup failure becomes an UnresolvedSymbolException that carries the symbol, the release
 * and the resolver namespace. call and invocationFailure run bound handles and rethrow their
 * failures unchecked.
 */
package neutron.adapter.common.binding;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Objects;

import neutron.spi.Host;
import neutron.spi.NameResolver;
import neutron.spi.UnresolvedSymbolException;

/** Resolves game symbols through a name resolver and binds them as method handles. */
public final class MemberBindings {
  /**
   * Field kinds need a field descriptor and the other kinds need a method descriptor; find rejects
   * any mismatch.
   */
  public enum Kind {
    VIRTUAL, STATIC, CONSTRUCTOR, GET, SET, GET_STATIC, SET_STATIC
  }

  private static final MethodHandles.Lookup LOOKUP = MethodHandles.lookup();

  private final NameResolver names;
  private final String release;
  private final ClassLoader loader;

  public MemberBindings(Host host, NameResolver names) {
    // Uses the loader of the host's client class, so game types resolve as the game itself sees
    // them.
    this(host.releaseId(), host.clientClass().getClassLoader(), names);
  }

  public MemberBindings(String release, ClassLoader loader, NameResolver names) {
    this.release = Objects.requireNonNull(release);
    this.loader = loader;
    this.names = Objects.requireNonNull(names);
  }

  public Class<?> type(String symbol) {
    try {
      return load(names.className(symbol));
    } catch (ClassNotFoundException | LinkageError cause) {
      throw unresolved(symbol, cause);
    }
  }

  public MethodHandle bind(String symbol, Kind kind) {
    Objects.requireNonNull(kind);
    try {
      Class<?> owner = load(names.owner(symbol));
      String name = names.memberName(symbol);
      String descriptor = names.descriptor(symbol);
      try {
        // Public members resolve with this class's lookup. An IllegalAccessException triggers a
        // retry with a private lookup in the owner, and if that also fails the symbol is reported
        // as unresolved.
        return find(LOOKUP, owner, name, descriptor, kind);
      } catch (IllegalAccessException inaccessible) {
        return find(
            MethodHandles.privateLookupIn(owner, LOOKUP),
            owner,
            name,
            descriptor,
            kind);
      }
    } catch (ReflectiveOperationException
        | LinkageError
        | TypeNotPresentException
        | IllegalArgumentException cause) {
      throw unresolved(symbol, cause);
    }
  }

  private Class<?> load(String internalName) throws ClassNotFoundException {
    // Passing false defers the owner's static initializers until a bound member is first used.
    return Class.forName(internalName.replace('/', '.'), false, loader);
  }

  private MethodHandle find(
      MethodHandles.Lookup lookup,
      Class<?> owner,
      String name,
      String descriptor,
      Kind kind)
      throws ReflectiveOperationException {
    boolean field = !descriptor.startsWith("(");
    MethodType type = MethodType.fromMethodDescriptorString(
        field ? "()" + descriptor : descriptor, loader);
    boolean fieldKind = switch (kind) {
      case GET, SET, GET_STATIC, SET_STATIC -> true;
      default -> false;
    };
    if (field != fieldKind) throw new IllegalArgumentException("Unexpected descriptor " + descriptor);
    return switch (kind) {
      case VIRTUAL -> lookup.findVirtual(owner, name, type);
      case STATIC -> lookup.findStatic(owner, name, type);
      case CONSTRUCTOR -> {
        // Constructors must be named <init>, and findConstructor also requires the descriptor to
        // return void.
        if (!name.equals("<init>")) throw new NoSuchMethodException(name);
        yield lookup.findConstructor(owner, type);
      }
      case GET -> lookup.findGetter(owner, name, type.returnType());
      case SET -> lookup.findSetter(owner, name, type.returnType());
      case GET_STATIC -> lookup.findStaticGetter(owner, name, type.returnType());
      case SET_STATIC -> lookup.findStaticSetter(owner, name, type.returnType());
    };
  }

  private UnresolvedSymbolException unresolved(String symbol, Throwable cause) {
    UnresolvedSymbolException failure = new UnresolvedSymbolException(
        symbol, release, names.namespace());
    failure.initCause(cause);
    return failure;
  }

  /**
   * Spreads the arguments onto the handle, boxing and unboxing as needed. A handle already bound
   * to its receiver takes no arguments.
   */
  public static Object call(MethodHandle method, Object... arguments) {
    try {
      return method.invokeWithArguments(arguments);
    } catch (Throwable failure) {
      throw invocationFailure(failure);
    }
  }

  /**
   * Returns a RuntimeException for the caller to throw, passing runtime exceptions through
   * unchanged. An Error is thrown from here directly, and checked exceptions are wrapped.
   */
  static RuntimeException invocationFailure(Throwable cause) {
    if (cause instanceof RuntimeException error) return error;
    if (cause instanceof Error fatal) throw fatal;
    return new IllegalStateException("Game member invocation failed", cause);
  }
}
