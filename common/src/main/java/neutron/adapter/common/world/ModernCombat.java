/*
 * Watches the local player's melee attacks and gives read-only views of living entities, reaching
 * every game member through method handles bound in the constructor. bind registers an entry hook
 * on the game mode's attack method that passes attacker and target to attack. attack keeps only
 * the local player's hits on loaded entities and hands them to one combo consumer and any number
 * of MeleeObservation listeners. resolve later turns a target UUID back into a TargetView whose
 * methods query the live entity on every call. The level and player suppliers are read on each
 * use, so results follow whatever world is current.
 */
package neutron.adapter.common.world;

import java.lang.invoke.MethodHandle;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

import neutron.adapter.common.binding.MemberBindings;
import neutron.adapter.common.events.HookSpec;
import neutron.spi.Host;
import neutron.spi.UnresolvedSymbolException;
import neutron.spi.port.CombatFeed;
import neutron.spi.port.MeleeObservation;

public final class ModernCombat implements CombatFeed, MeleeObservation {
   /**
    * The same string the hook spec is registered under in bind.
    */
   public static final String EVENT = "local-melee-attack";
   private final Supplier<Object> level;
   private final Supplier<Object> player;
   private final Object client;
   private final Class<?> living;
   private final Class<?> livingRenderer;
   private final Class<?> armorLayer;
   /**
    * Copy-on-write, so attack iterates a snapshot and a listener may add or remove listeners
    * during a callback without a ConcurrentModificationException.
    */
   private final List<MeleeObservation.Listener> listeners = new CopyOnWriteArrayList<>();
   /**
    * A single consumer that setAttackListener replaces rather than adds to; null means no combo
    * handling.
    */
   private Consumer<Object> combo;
   /**
    * Index-aligned with FEET, LEGS, CHEST and HEAD, which is the slot numbering armorName accepts.
    */
   private final MethodHandle[] slots = new MethodHandle[4];
   /**
    * Ordered minX, minY, minZ, maxX, maxY, maxZ, the same order attack passes to listeners.
    */
   private final MethodHandle[] bounds = new MethodHandle[6];
   private final MethodHandle uuid;
   private final MethodHandle id;
   private final MethodHandle x;
   private final MethodHandle y;
   private final MethodHandle z;
   private final MethodHandle eye;
   private final MethodHandle box;
   private final MethodHandle invisible;
   private final MethodHandle spectator;
   private final MethodHandle distance;
   private final MethodHandle name;
   private final MethodHandle range;
   private final MethodHandle entities;
   private final MethodHandle byUuid;
   private final MethodHandle byId;
   private final MethodHandle hurt;
   private final MethodHandle sight;
   private final MethodHandle health;
   private final MethodHandle maxHealth;
   private final MethodHandle item;
   private final MethodHandle camera;
   private final MethodHandle dispatcher;
   private final MethodHandle renderer;
   private final MethodHandle layers;
   private final MethodHandle empty;
   private final MethodHandle itemName;
   private final MethodHandle plain;

   /**
    * A null result means no hook was registered: the constructor throws before hooks.add runs, and
    * the failure is logged.
    */
   public static ModernCombat bind(Host host, MemberBindings bindings, Object client, Supplier<Object> level, Supplier<Object> player, List<HookSpec> hooks) {
      try {
         ModernCombat combat = new ModernCombat(bindings, client, level, player);
         // Fires at method entry; the lambda receives the attacking player and the target entity
         // as args[0] and args[1].
         hooks.add(
            new HookSpec(
               "local-melee-attack",
               "net/minecraft/client/multiplayer/MultiPlayerGameMode#attack(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/entity/Entity;)V",
               HookSpec.Site.ENTRY,
               1,
               List.of(0, 1),
               false,
               (events, args) -> combat.attack(args[0], args[1])
            )
         );
         return combat;
      } catch (UnresolvedSymbolException missing) {
         host.log("Local melee observations unavailable", missing);
         return null;
      }
   }

   /**
    * Resolves every type and handle up front, so an UnresolvedSymbolException from any of them
    * reaches bind before anything is registered.
    */
   ModernCombat(MemberBindings bindings, Object client, Supplier<Object> level, Supplier<Object> player) {
      this.client = client;
      this.level = level;
      this.player = player;
      this.living = bindings.type("net/minecraft/world/entity/LivingEntity");
      this.livingRenderer = bindings.type("net/minecraft/client/renderer/entity/LivingEntityRenderer");
      this.armorLayer = bindings.type("net/minecraft/client/renderer/entity/layers/HumanoidArmorLayer");
      this.uuid = bindings.bind("net/minecraft/world/entity/Entity#getUUID()Ljava/util/UUID;", MemberBindings.Kind.VIRTUAL);
      this.id = bindings.bind("net/minecraft/world/entity/Entity#getId()I", MemberBindings.Kind.VIRTUAL);
      this.x = bindings.bind("net/minecraft/world/entity/Entity#getX()D", MemberBindings.Kind.VIRTUAL);
      this.y = bindings.bind("net/minecraft/world/entity/Entity#getY()D", MemberBindings.Kind.VIRTUAL);
      this.z = bindings.bind("net/minecraft/world/entity/Entity#getZ()D", MemberBindings.Kind.VIRTUAL);
      this.eye = bindings.bind("net/minecraft/world/entity/Entity#getEyeY()D", MemberBindings.Kind.VIRTUAL);
      this.box = bindings.bind("net/minecraft/world/entity/Entity#getBoundingBox()Lnet/minecraft/world/phys/AABB;", MemberBindings.Kind.VIRTUAL);
      this.invisible = bindings.bind(
         "net/minecraft/world/entity/Entity#isInvisibleTo(Lnet/minecraft/world/entity/player/Player;)Z", MemberBindings.Kind.VIRTUAL
      );
      this.spectator = bindings.bind("net/minecraft/world/entity/Entity#isSpectator()Z", MemberBindings.Kind.VIRTUAL);
      this.distance = bindings.bind("net/minecraft/world/entity/Entity#distanceTo(Lnet/minecraft/world/entity/Entity;)F", MemberBindings.Kind.VIRTUAL);
      this.name = bindings.bind("net/minecraft/world/entity/Entity#getName()Lnet/minecraft/network/chat/Component;", MemberBindings.Kind.VIRTUAL);
      this.range = bindings.bind("net/minecraft/world/entity/Entity#shouldRender(DDD)Z", MemberBindings.Kind.VIRTUAL);
      this.entities = bindings.bind(
         "net/minecraft/client/multiplayer/ClientLevel#getEntities()Lnet/minecraft/world/level/entity/LevelEntityGetter;", MemberBindings.Kind.VIRTUAL
      );
      this.byUuid = bindings.bind(
         "net/minecraft/world/level/entity/LevelEntityGetter#get(Ljava/util/UUID;)Lnet/minecraft/world/level/entity/EntityAccess;", MemberBindings.Kind.VIRTUAL
      );
      this.byId = bindings.bind("net/minecraft/client/multiplayer/ClientLevel#getEntity(I)Lnet/minecraft/world/entity/Entity;", MemberBindings.Kind.VIRTUAL);
      this.hurt = bindings.bind("net/minecraft/world/entity/LivingEntity#hurtTime", MemberBindings.Kind.GET);
      this.sight = bindings.bind(
         "net/minecraft/world/entity/LivingEntity#hasLineOfSight(Lnet/minecraft/world/entity/Entity;)Z", MemberBindings.Kind.VIRTUAL
      );
      this.health = bindings.bind("net/minecraft/world/entity/LivingEntity#getHealth()F", MemberBindings.Kind.VIRTUAL);
      this.maxHealth = bindings.bind("net/minecraft/world/entity/LivingEntity#getMaxHealth()F", MemberBindings.Kind.VIRTUAL);
      this.item = bindings.bind(
         "net/minecraft/world/entity/LivingEntity#getItemBySlot(Lnet/minecraft/world/entity/EquipmentSlot;)Lnet/minecraft/world/item/ItemStack;",
         MemberBindings.Kind.VIRTUAL
      );
      this.camera = bindings.bind("net/minecraft/client/Minecraft#getCameraEntity()Lnet/minecraft/world/entity/Entity;", MemberBindings.Kind.VIRTUAL);
      this.dispatcher = bindings.bind(
         "net/minecraft/client/Minecraft#getEntityRenderDispatcher()Lnet/minecraft/client/renderer/entity/EntityRenderDispatcher;",
         MemberBindings.Kind.VIRTUAL
      );
      this.renderer = bindings.bind(
         "net/minecraft/client/renderer/entity/EntityRenderDispatcher#getRenderer(Lnet/minecraft/world/entity/Entity;)Lnet/minecraft/client/renderer/entity/EntityRenderer;",
         MemberBindings.Kind.VIRTUAL
      );
      this.layers = bindings.bind("net/minecraft/client/renderer/entity/LivingEntityRenderer#layers", MemberBindings.Kind.GET);
      this.empty = bindings.bind("net/minecraft/world/item/ItemStack#isEmpty()Z", MemberBindings.Kind.VIRTUAL);
      this.itemName = bindings.bind("net/minecraft/world/item/ItemStack#getHoverName()Lnet/minecraft/network/chat/Component;", MemberBindings.Kind.VIRTUAL);
      this.plain = bindings.bind("net/minecraft/network/chat/Component#getString()Ljava/lang/String;", MemberBindings.Kind.VIRTUAL);
      // Field names index-aligned with bounds.
      String[] coordinates = new String[]{"minX", "minY", "minZ", "maxX", "maxY", "maxZ"};

      for (int i = 0; i < this.bounds.length; i++) {
         this.bounds[i] = bindings.bind("net/minecraft/world/phys/AABB#" + coordinates[i], MemberBindings.Kind.GET);
      }

      String[] equipment = new String[]{"FEET", "LEGS", "CHEST", "HEAD"};

      for (int i = 0; i < this.slots.length; i++) {
         // Enum constants bound as static getters; invoking a slot handle with no arguments yields
         // that EquipmentSlot.
         this.slots[i] = bindings.bind("net/minecraft/world/entity/EquipmentSlot#" + equipment[i], MemberBindings.Kind.GET_STATIC);
      }
   }

   @Override
   public Object world() {
      return this.level.get();
   }

   @Override
   public Object player() {
      return this.player.get();
   }

   @Override
   public void setAttackListener(Consumer<Object> listener) {
      this.combo = listener;
   }

   @Override
   public void addListener(MeleeObservation.Listener listener) {
      this.listeners.add(listener);
   }

   @Override
   public void removeListener(MeleeObservation.Listener listener) {
      this.listeners.remove(listener);
   }

   // true when the entity is still the one the current level holds under its id
   private boolean loaded(Object target) {
      Object world = this.world();
      // Compares by identity, so an entity object from an earlier level, or one whose id now maps
      // to another entity or to nothing, fails; a null world or target gives false.
      return world != null && target != null && MemberBindings.call(this.byId, world, MemberBindings.call(this.id, target)) == target;
   }

   @Override
   public int hurtTicks(Object entity) {
      // -1 for non-living or unloaded entities; otherwise the raw hurtTime field.
      return this.living.isInstance(entity) && this.loaded(entity) ? (Integer)MemberBindings.call(this.hurt, entity) : -1;
   }

   private void attack(Object attacker, Object target) {
      // Returns at once unless a combo consumer or at least one listener is registered, so none of
      // the handle calls below run when nobody is listening.
      if (this.combo != null || !this.listeners.isEmpty()) {
         // Only the local player's own attacks on a loaded entity other than itself count; attacks
         // by others, stale targets and self-hits are dropped.
         if (attacker == this.player() && attacker != null && this.loaded(target) && target != attacker) {
            // The combo consumer sees only living targets, while listeners receive any loaded
            // entity.
            if (this.combo != null && this.living.isInstance(target)) {
               this.combo.accept(target);
            }

            if (!this.listeners.isEmpty()) {
               // The origin uses the attacker's eye height rather than its feet, paired with the
               // target's full bounding box.
               Object aabb = MemberBindings.call(this.box, target);
               UUID targetId = (UUID)MemberBindings.call(this.uuid, target);
               double px = (Double)MemberBindings.call(this.x, attacker);
               double py = (Double)MemberBindings.call(this.eye, attacker);
               double pz = (Double)MemberBindings.call(this.z, attacker);
               double[] coordinates = new double[6];

               for (int i = 0; i < coordinates.length; i++) {
                  coordinates[i] = (Double)MemberBindings.call(this.bounds[i], aabb);
               }

               // Listeners get the target's UUID, not the entity, and can turn it back into a view
               // later through resolve.
               for (MeleeObservation.Listener listener : this.listeners) {
                  listener.attacked(targetId, px, py, pz, coordinates[0], coordinates[1], coordinates[2], coordinates[3], coordinates[4], coordinates[5]);
               }
            }
         }
      }
   }

   @Override
   public MeleeObservation.Target resolve(UUID targetId) {
      Object world = this.world();
      Object local = this.player();
      if (targetId != null && world != null && local != null) {
         Object target = MemberBindings.call(this.byUuid, MemberBindings.call(this.entities, world), targetId);
         return target != local && this.living.isInstance(target) ? new ModernCombat.TargetView(local, target) : null;
      } else {
         return null;
      }
   }

   /**
    * Holds the local player and target captured by resolve; every method reads live values through
    * the outer class's handles, so results change as the game updates.
    */
   private final class TargetView implements MeleeObservation.Target {
      private final Object local;
      private final Object target;

      TargetView(Object local, Object target) {
         this.local = local;
         this.target = target;
      }

      @Override
      public boolean visible() {
         // All five checks must hold, tested in order: the camera entity is the local player, that
         // player is not a spectator, the target is not invisible to it, the target passes
         // shouldRender from the player's position, and the player has line of sight to it.
         return MemberBindings.call(ModernCombat.this.camera, ModernCombat.this.client) == this.local
            && !(Boolean)MemberBindings.call(ModernCombat.this.spectator, this.local)
            && !(Boolean)MemberBindings.call(ModernCombat.this.invisible, this.target, this.local)
            && (Boolean)MemberBindings.call(
               ModernCombat.this.range,
               this.target,
               MemberBindings.call(ModernCombat.this.x, this.local),
               MemberBindings.call(ModernCombat.this.y, this.local),
               MemberBindings.call(ModernCombat.this.z, this.local)
            )
            && (Boolean)MemberBindings.call(ModernCombat.this.sight, this.local, this.target);
      }

      @Override
      public String name() {
         // Plain string of the target's name component.
         return (String)MemberBindings.call(ModernCombat.this.plain, MemberBindings.call(ModernCombat.this.name, this.target));
      }

      @Override
      public float health() {
         return (Float)MemberBindings.call(ModernCombat.this.health, this.target);
      }

      @Override
      public float maxHealth() {
         return (Float)MemberBindings.call(ModernCombat.this.maxHealth, this.target);
      }

      @Override
      public float distance() {
         // Entity#distanceTo measured from the local player to the target.
         return (Float)MemberBindings.call(ModernCombat.this.distance, this.local, this.target);
      }

      @Override
      public boolean rendersArmor() {
         // Spectating targets never report armor; otherwise the target's renderer must be a
         // LivingEntityRenderer whose layers list holds a HumanoidArmorLayer.
         if ((Boolean)MemberBindings.call(ModernCombat.this.spectator, this.target)) {
            return false;
         } else {
            Object current = MemberBindings.call(ModernCombat.this.renderer, MemberBindings.call(ModernCombat.this.dispatcher, ModernCombat.this.client), this.target);
            return ModernCombat.this.livingRenderer.isInstance(current)
               && ((List)MemberBindings.call(ModernCombat.this.layers, current))
                  .stream()
                  .anyMatch(ModernCombat.this.armorLayer::isInstance);
         }
      }

      @Override
      public String armorName(int slot) {
         // Slots 0 to 3 map to FEET, LEGS, CHEST and HEAD; any other index, or an empty stack in
         // that slot, gives null, and otherwise the item's hover name comes back as plain text.
         if (slot >= 0 && slot < ModernCombat.this.slots.length) {
            Object stack = MemberBindings.call(ModernCombat.this.item, this.target, MemberBindings.call(ModernCombat.this.slots[slot]));
            return (Boolean)MemberBindings.call(ModernCombat.this.empty, stack)
               ? null
               : (String)MemberBindings.call(ModernCombat.this.plain, MemberBindings.call(ModernCombat.this.itemName, stack));
         } else {
            return null;
         }
      }
   }
}
