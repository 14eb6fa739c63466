/*
 * Holds at most one implementation per port type. A factory that throws UnresolvedSymbolException
 * passes it to the missing callback and leaves the port absent.
 */
package neutron.adapter.common.binding;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import neutron.spi.UnresolvedSymbolException;

/** Missing optional-feature symbols disable only that feature. */
public final class OptionalPorts {
  private final Map<Class<?>, Object> ports = new HashMap<>();

  public <T> void bind(
      Class<T> type,
      Supplier<? extends T> factory,
      Consumer<UnresolvedSymbolException> missing) {
    Objects.requireNonNull(missing);
    // A type whose earlier factory failed was never stored, so binding it again is allowed.
    if (ports.containsKey(type)) {
      throw new IllegalStateException("Duplicate port " + type.getName());
    }
    try {
      // A null from the factory throws NullPointerException, and an object of the wrong type
      // throws ClassCastException; only unresolved symbols are caught.
      ports.put(type, type.cast(Objects.requireNonNull(factory.get())));
    } catch (UnresolvedSymbolException unavailable) {
      missing.accept(unavailable);
    }
  }

  public <T> Optional<T> feature(Class<T> type) {
    // Empty when the port was never bound or its factory failed.
    return Optional.ofNullable(type.cast(ports.get(type)));
  }
}
