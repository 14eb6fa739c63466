/*
 * Adds a generated render layer to each player renderer when it first renders, and forwards that
 * layer's draw calls to a Wearables callback. The constructor resolves game members through the
 * NameResolver into method handles. The HookSpec from hook() then calls ensureInstalled with the
 * renderer at render entry. The wearables field is the on/off switch: once it is null, nothing is
 * installed or drawn, which happens after close or after the first reported failure.
 */
package neutron.adapter.common.cosmetics.v1;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import neutron.adapter.common.events.HookSpec;
import neutron.spi.NameResolver;

public final class PlayerLayers implements AutoCloseable {
  /**
   * Collects every symbol that this class and each BufferedWearables.Binding need resolved, and
   * returns them as an unmodifiable list.
   */
  public static List<String> symbols() {
    var ids = new ArrayList<>(List.of(
      Symbols.PLAYER, Symbols.LAYER,
      Symbols.ENTRY, Symbols.ADD, Symbols.LAYERS, Symbols.CTOR, Symbols.MODEL, Symbols.DRAW, Symbols.INVISIBLE
    ));
    for (var binding : BufferedWearables.Binding.values()) ids.add(binding.id);
    return List.copyOf(ids);
  }

  public HookSpec hook() {
    return new HookSpec("player-wearables", Symbols.ENTRY, HookSpec.Site.ENTRY, 1, List.of(-1), false, (events, args) -> {
      try {
        ensureInstalled(args[0]);
      } catch (Throwable e) {
        // Errors other than LinkageError propagate unchanged. Any other failure, such as a missing
        // or mismatched game member, turns the feature off for good and is reported once.
        if (e instanceof Error error && !(error instanceof LinkageError)) throw error;
        wearables = null;
        report.accept(e);
      }
    });
  }

  @FunctionalInterface
  public interface Wearables {
    void draw(Object model, Object stack, Object buffers, int packedLight, Object entity,
              float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
              float netHeadYaw, float headPitch);
  }

  /**
   * Both references are weak, so a remembered pair never keeps a renderer or layer alive.
   */
  private record Installed(WeakReference<Object> owner, WeakReference<Object> layer) {}

  private final List<Installed> installed = new ArrayList<>();
  private final Class<?> playerRenderer;
  private final MethodHandle construct, add, layers, invisible, callback;
  private final Consumer<Throwable> report;
  private Wearables wearables;

  public PlayerLayers(NameResolver names, ClassLoader loader, Wearables wearables, Consumer<Throwable> report)
      throws ReflectiveOperationException {
    this.wearables = Objects.requireNonNull(wearables);
    this.report = Objects.requireNonNull(report);
    playerRenderer = Class.forName(names.className(Symbols.PLAYER).replace('/', '.'), false, loader);
    Class<?> owner = Class.forName(names.owner(Symbols.ADD).replace('/', '.'), false, loader);
    // privateLookupIn lets addLayer and the layers field be reached even when they are not public.
    var lookup = MethodHandles.privateLookupIn(owner, MethodHandles.lookup());
    add = lookup.findVirtual(owner, names.memberName(Symbols.ADD),
      MethodType.fromMethodDescriptorString(names.descriptor(Symbols.ADD), loader));
    // The field descriptor is wrapped as a no-argument method descriptor only to reuse that
    // parser. For example "Ljava/util/List;" becomes "()Ljava/util/List;", whose return type is
    // List.
    layers = lookup.findGetter(owner, names.memberName(Symbols.LAYERS),
      MethodType.fromMethodDescriptorString("()" + names.descriptor(Symbols.LAYERS), loader).returnType());
    Class<?> entity = Class.forName(names.owner(Symbols.INVISIBLE).replace('/', '.'), false, loader);
    invisible = MethodHandles.publicLookup().findVirtual(entity, names.memberName(Symbols.INVISIBLE),
      MethodType.fromMethodDescriptorString(names.descriptor(Symbols.INVISIBLE), loader));
    construct = new GeneratedLayer(loader).constructor(names);
    // Binds the private draw to this instance, so every generated layer sees this object's current
    // wearables field.
    callback = MethodHandles.lookup().findVirtual(PlayerLayers.class, "draw", GeneratedLayer.CALLBACK).bindTo(this);
  }

  public void ensureInstalled(Object renderer) throws Throwable {
    if (wearables == null || !playerRenderer.isInstance(renderer)) return;
    // Drops records whose renderer or layer has been collected. A record for this renderer returns
    // early only if that exact layer is still in the renderer's list. Otherwise the stale record
    // is dropped and a new layer is installed below.
    for (var it = installed.iterator(); it.hasNext(); ) {
      var record = it.next();
      var owner = record.owner.get();
      var layer = record.layer.get();
      if (owner == null || layer == null) it.remove();
      else if (owner == renderer) {
        for (Object current : (List<?>) layers.invoke(renderer))
          if (current == layer) return;
        it.remove();
      }
    }
    Object layer = construct.invoke(renderer, callback);
    // A layer is remembered only when addLayer returns true, so a refused add is tried again on
    // the next render.
    if ((boolean) add.invoke(renderer, layer))
      installed.add(new Installed(new WeakReference<>(renderer), new WeakReference<>(layer)));
  }

  private void draw(Object source, Object stack, Object buffers, int light, Object entity,
                    float swing, float swingAmount, float partial, float age, float yaw, float pitch)
      throws Throwable {
    if (wearables == null) return;
    try {
      // Nothing is drawn for invisible entities.
      if ((boolean) invisible.invoke(entity)) return;
      wearables.draw(source, stack, buffers, light, entity, swing, swingAmount, partial, age, yaw, pitch);
    } catch (RuntimeException | LinkageError error) {
      wearables = null;
      report.accept(error);
    }
  }

  @Override public void close() {
    // Cleared first, so a layer that cannot be removed still stops drawing.
    wearables = null;
    for (var it = installed.iterator(); it.hasNext(); ) {
      var record = it.next();
      var owner = record.owner.get();
      var layer = record.layer.get();
      // Removes each live layer from its renderer's list by identity. If the list cannot be read,
      // the loop stops and leaves the current and later records in place. Checked failures are
      // wrapped in IllegalStateException.
      if (owner != null && layer != null) {
        try {
          ((List<?>) layers.invoke(owner)).removeIf(current -> current == layer);
        } catch (RuntimeException | Error error) {
          throw error;
        } catch (Throwable error) {
          throw new IllegalStateException("Cannot read player renderer layers", error);
        }
      }
      it.remove();
    }
  }
}
