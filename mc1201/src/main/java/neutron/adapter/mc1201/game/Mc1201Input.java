/*
 * Routes key bindings to the shared modern input layer and hooks the game's controls screen into
 * it the first time a binding is registered. down, displayName and close pass straight through.
 * register performs the one-time enabling and then delegates.
 */
package neutron.adapter.mc1201.game;

import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import neutron.adapter.common.input.ModernInput;
import neutron.spi.Host;
import neutron.spi.InputBackend;
import neutron.spi.NameResolver;

/// Obfuscated Minecraft 1.20.1 input facade.
public final class Mc1201Input implements InputBackend, AutoCloseable {
  private final Host host;
  private final NameResolver names;
  private final Mc1201Game game;
  private final ModernInput input;
  /**
   * Set only after enableControls succeeds, so a failed attempt is retried on the next register
   * call.
   */
  private boolean controlsEnabled;

  /// Creates the input router; vanilla controls are enabled on first registration.
  public Mc1201Input(
      Host host,
      NameResolver names,
      Mc1201Game game
  ) throws ReflectiveOperationException {
    this.host = host;
    this.names = names;
    this.game = game;
    input = new ModernInput(host, names);
  }

  /// Exposes the shared modern event router.
  public ModernInput events() {
    return input;
  }

  public boolean down(int binding) {
    return input.down(binding);
  }

  public String displayName(int binding) {
    return input.displayName(binding);
  }

  public AutoCloseable register(
      String label,
      int defaultBinding,
      IntSupplier configured,
      IntConsumer changed,
      Runnable pressed
  ) throws Exception {
    if (!controlsEnabled) {
      try {
        input.enableControls(
            host,
            names,
            game.controlsInvalidator(host, names)
        );
      } catch (final Exception | LinkageError missing) {
        // Exceptions and linkage errors both become UnsupportedOperationException with the cause
        // kept, so callers handle a single type.
        throw new UnsupportedOperationException(
            "Vanilla Controls unavailable on 1.20.1",
            missing
        );
      }
      controlsEnabled = true;
    }
    return input.register(
        label,
        defaultBinding,
        configured,
        changed,
        pressed
    );
  }

  @Override
  public void close() throws Exception {
    input.close();
  }
}
