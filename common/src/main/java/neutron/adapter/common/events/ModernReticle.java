/*
 * Registers a crosshair hook whose target method descriptor is built from the host release string,
 * and passes drawing to a renderer that setRenderer supplies later. At bind time it resolves the
 * entity velocity getter and the vector x and z accessors; if any of them is missing, the hook is
 * never added and only a log entry records it. When the hook fires, the handler reads the mode
 * from args[1] and writes Boolean.TRUE into args[2] to report the crosshair as handled. The
 * renderer field is volatile, so a renderer swapped on another thread is seen by the next hook
 * call, which reads the field once.
 */
package neutron.adapter.common.events;

import java.lang.invoke.MethodHandle;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.Frame;
import neutron.spi.Host;
import neutron.spi.RenderBackend;
import neutron.spi.UnresolvedSymbolException;
import neutron.spi.port.ReticleAccess;

/** Modern crosshair event plus API selection and motion-tracking bindings. */
public final class ModernReticle implements ReticleAccess {
  /** Logical crosshair event id. */
  public static final String EVENT = "custom-crosshair";

  /**
   * Mode value in args[1] that makes the handler report the crosshair as handled without drawing
   * anything.
   */
  static final int ENABLED = 0;

  /**
   * Only THIRD_PERSON is compared in the handler, so any other nonzero mode is drawn with the
   * third-person flag false.
   */
  static final int FIRST_PERSON = 1;

  static final int THIRD_PERSON = 2;
  /**
   * While this is null the hook returns at once and leaves args untouched.
   */
  private volatile Renderer renderer;

  @Override
  public void setRenderer(final Renderer value) {
    renderer = value;
  }

  /**
   * Prefix tests pick the owner class and the method shape; for example, "26.2.1" gives
   * Hud#extractCrosshair(GuiGraphicsExtractor;DeltaTracker;)V, and "1.20.1" gives
   * Gui#renderCrosshair(GuiGraphics;)V with no DeltaTracker parameter.
   */
  static String method(final String release) {
    final var extraction = release.startsWith("26.");
    final var owner =
        release.startsWith("26.2") || release.startsWith("26.3") ? "Hud" : "Gui";
    return "net/minecraft/client/gui/"
        + owner
        + (extraction ? "#extractCrosshair" : "#renderCrosshair")
        + "(Lnet/minecraft/client/gui/GuiGraphics"
        + (extraction ? "Extractor;" : ";")
        + (release.equals("1.20.1")
            ? ""
            : "Lnet/minecraft/client/DeltaTracker;")
        + ")V";
  }

  @SuppressWarnings("java:S1181")
  public void bind(
      final Host host,
      final MemberBindings bindings,
      final Supplier<?> player,
      final Frames frames,
      final Supplier<RenderBackend> backend,
      final List<HookSpec> hooks) {
    try {
      // All three handles are bound before the hook is added, so a failure on any one of them
      // skips the registration entirely.
      final var motion =
          bindings.bind(
              "net/minecraft/world/entity/Entity"
                  + "#getDeltaMovement()"
                  + "Lnet/minecraft/world/phys/Vec3;",
              MemberBindings.Kind.VIRTUAL);
      final var x = bindings.bind("net/minecraft/world/phys/Vec3#x", MemberBindings.Kind.GET);
      final var z = bindings.bind("net/minecraft/world/phys/Vec3#z", MemberBindings.Kind.GET);
      hooks.add(
          new HookSpec(
              EVENT,
              method(host.releaseId()),
              HookSpec.Site.RETICLE,
              5,
              List.of(),
              false,
              (events, args) -> {
                // One read of the volatile field keeps the null check and the draw call on the
                // same renderer.
                final var current = renderer;
                if (current == null) {
                  return;
                }
                final var mode = (Integer) args[1];
                if (mode == ENABLED) {
                  args[2] = Boolean.TRUE;
                  return;
                }
                // A null player means there is no entity to sample velocity from, so nothing is
                // drawn and args[2] stays as it was.
                final var actor = player.get();
                if (actor == null) {
                  return;
                }
                final var moving = moving(actor, motion, x, z);
                final var render = backend.get();
                // A one-element array lets the frame callback pass its result back out of the
                // lambda.
                final var drawn = new boolean[] {false};
                // args[0] is passed through as the graphics object, with partial ticks fixed at 0.
                frames.withFrame(
                    args[0],
                    0F,
                    frame -> {
                      final var canvas = render.begin(frame);
                      // end runs even when draw throws, so every begun canvas is closed.
                      try {
                        drawn[0] = current.draw(canvas, frame, mode == THIRD_PERSON, moving);
                      } finally {
                        render.end(canvas);
                      }
                    });
                if (drawn[0]) {
                  args[2] = Boolean.TRUE;
                }
              }));
    } catch (final UnresolvedSymbolException missing) {
      host.log("Custom Crosshair unavailable", missing);
    }
  }

  /**
   * Tests only the horizontal speed squared against 0.001: dx 0.03 and dz 0 give 0.0009, which is
   * not moving; dx 0.04 gives 0.0016, which is moving. Vertical motion is ignored.
   */
  private static boolean moving(
      final Object actor, final MethodHandle motion, final MethodHandle x, final MethodHandle z) {
    try {
      final var velocity = motion.invoke(actor);
      final var dx = (double) x.invoke(velocity);
      final var dz = (double) z.invoke(velocity);
      return dx * dx + dz * dz > 0.001;
    } catch (final RuntimeException | Error failure) {
      throw failure;
    } catch (final Throwable failure) {
      throw new IllegalStateException("Cannot read player velocity", failure);
    }
  }

  public interface Frames {
    void withFrame(Object guiGraphics, float partialTicks, Consumer<Frame> action);
  }
}
