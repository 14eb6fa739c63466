/*
 * Finds the entity the client's current hit result points at. When that entity is one of five
 * horse types, is in the supplied level and is not invisible to the player, it reports the
 * entity's maximum health, movement speed and jump strength. Every game member is bound once in
 * the constructor, so a missing symbol fails construction with the binding's exception, and target
 * only invokes the stored handles.
 */
package neutron.adapter.common.binding;

import java.lang.invoke.MethodHandle;
import java.util.List;
import java.util.function.Supplier;

import neutron.spi.port.G2mHorse;

/** Reads the stats of the horse-like entity under the crosshair. */
public final class HorseStatsPort implements G2mHorse {
  private static final String ENTITY = "net/minecraft/world/entity/";
  private static final String HIT = "net/minecraft/world/phys/EntityHitResult";

  private final Supplier<Object> level;
  private final Supplier<Object> player;
  private final Class<?> entityHit;
  private final List<Class<?>> horses;
  private final MethodHandle hit;
  private final MethodHandle hitEntity;
  private final MethodHandle entityLevel;
  private final MethodHandle invisible;
  private final MethodHandle maxHealth;
  private final MethodHandle attributeValue;
  /**
   * Attribute keys read once from static fields of the attributes class and passed to
   * attributeValue on every lookup.
   */
  private final Object movementSpeed;
  private final Object jumpStrength;

  public HorseStatsPort(
      MemberBindings bindings,
      Object client,
      Supplier<Object> level,
      Supplier<Object> player,
      String horsePackage,
      String attributeType) {
    this.level = level;
    this.player = player;
    entityHit = bindings.type(HIT);
    // horsePackage names the subpackage under animal that holds the horse classes. attributeType
    // is the internal name used as the parameter type in the getAttributeValue descriptor.
    String family = ENTITY + "animal/" + horsePackage + "/";
    horses = List.of(
        bindings.type(family + "Horse"),
        bindings.type(family + "Donkey"),
        bindings.type(family + "Mule"),
        bindings.type(family + "SkeletonHorse"),
        bindings.type(family + "ZombieHorse"));
    // Bound to the client instance, so calling it with no arguments reads that client's hitResult
    // field.
    hit = bindings.bind(
        "net/minecraft/client/Minecraft#hitResult",
        MemberBindings.Kind.GET).bindTo(client);
    hitEntity = bindings.bind(HIT + "#getEntity()Lnet/minecraft/world/entity/Entity;",
        MemberBindings.Kind.VIRTUAL);
    entityLevel = bindings.bind(ENTITY + "Entity#level()Lnet/minecraft/world/level/Level;",
        MemberBindings.Kind.VIRTUAL);
    invisible = bindings.bind(ENTITY + "Entity#isInvisibleTo(Lnet/minecraft/world/entity/player/Player;)Z",
        MemberBindings.Kind.VIRTUAL);
    maxHealth = bindings.bind(ENTITY + "LivingEntity#getMaxHealth()F", MemberBindings.Kind.VIRTUAL);
    attributeValue = bindings.bind(
        ENTITY + "LivingEntity#getAttributeValue(L" + attributeType + ";)D",
        MemberBindings.Kind.VIRTUAL);
    String attributes = ENTITY + "ai/attributes/Attributes#";
    movementSpeed = MemberBindings.call(
        bindings.bind(attributes + "MOVEMENT_SPEED", MemberBindings.Kind.GET_STATIC));
    jumpStrength = MemberBindings.call(
        bindings.bind(attributes + "JUMP_STRENGTH", MemberBindings.Kind.GET_STATIC));
  }

  private boolean supportedHorse(Object target) {
    // isInstance also accepts subclasses of the listed types, and it returns false for null.
    for (Class<?> horse : horses) if (horse.isInstance(target)) return true;
    return false;
  }

  @Override public Stats target() {
    Object world = level.get();
    Object viewer = player.get();
    // Without both a level and a player there is nothing to compare against, so there is no
    // target.
    if (world == null || viewer == null) return null;
    Object result = MemberBindings.call(hit);
    // False both for null and for any hit result that is not an entity hit.
    if (!entityHit.isInstance(result)) return null;
    Object target = MemberBindings.call(hitEntity, result);
    if (!supportedHorse(target)
        || MemberBindings.call(entityLevel, target) != world
        || (boolean) MemberBindings.call(invisible, target, viewer)) return null;
    // The handles return boxed values, so these casts unbox a Float and two Doubles.
    return new Stats(
        (float) MemberBindings.call(maxHealth, target),
        (double) MemberBindings.call(attributeValue, target, movementSpeed),
        (double) MemberBindings.call(attributeValue, target, jumpStrength));
  }
}
