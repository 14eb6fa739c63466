/*
 * Caches one method handle per Symbol, bound through MemberBindings and reshaped to an all-Object
 * signature so that call can use invokeExact with up to two arguments. A symbol must be bound by
 * require or optional before call uses it; otherwise the handle is null and the invocation throws
 * NullPointerException.
 */
package neutron.adapter.mc1201.game;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;
import java.util.EnumMap;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.Host;
import neutron.spi.UnresolvedSymbolException;

/// Compact lazy accessor cache for the facade.
final class Members {
  private final EnumMap<Symbol, MethodHandle> handles =
      new EnumMap<>(Symbol.class);
  private final Host host;
  private final MemberBindings bindings;

  Members(Host host, MemberBindings bindings) {
    this.host = host;
    this.bindings = bindings;
  }

  void require(Symbol... symbols) {
    for (final var symbol : symbols) {
      if (!handles.containsKey(symbol)) {
        handles.put(symbol, bind(symbol));
      }
    }
  }

  /**
   * require stops at the first failing symbol, but handles bound before it stay cached.
   */
  boolean optional(
      String feature, Symbol... symbols
  ) {
    try {
      require(symbols);
      return true;
    } catch (final UnresolvedSymbolException e) {
      host.log("1.20.1 " + feature + " unavailable", e);
      return false;
    }
  }

  private MethodHandle bind(Symbol symbol) {
    final var handle = bindings.bind(symbol.id, symbol.kind);
    // asFixedArity makes a varargs target take its array as one argument. A receiver counts as a
    // parameter, so an instance getter has a parameter count of one.
    return handle.asFixedArity().asType(MethodType.genericMethodType(handle.type().parameterCount()));
  }

  @SuppressWarnings("unchecked")
  <T> T call(Symbol symbol, Object... args) {
    final var handle = handles.get(symbol);
    try {
      return (T) switch (args.length) {
        case 0 -> handle.invokeExact();
        case 1 -> handle.invokeExact(args[0]);
        case 2 -> handle.invokeExact(args[0], args[1]);
        // Calls with more than two arguments have no case and raise AssertionError.
        default -> throw new AssertionError(symbol);
      };
    } catch (final RuntimeException | Error e) {
      throw e;
    } catch (final Throwable e) {
      // Checked throwables are wrapped with the symbol id as the message; runtime exceptions and
      // errors pass through unchanged.
      throw new IllegalStateException(symbol.id, e);
    }
  }
}
