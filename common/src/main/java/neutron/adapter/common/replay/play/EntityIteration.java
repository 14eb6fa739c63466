/*
 * Ticks the entities of one client level by calling the level's per-entity tick lambda for each
 * member of its ticking list. Factories resolve the list field, the list's forEach method and the
 * lambda, either through mapped names or by their declared names. They return empty rather than
 * throwing when anything is missing, static, of the wrong type or unset. A resolved instance stays
 * bound to its level, and run reads the list afresh each time.
 */
package neutron.adapter.common.replay.play;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Optional;
import java.util.function.Consumer;

import neutron.spi.NameResolver;
import neutron.spi.UnresolvedSymbolException;

/** Drives the iteration of a `ClientLevel` entity tick list, ticking each entity. */
public final class EntityIteration {
    private final Object level;
    private final Field entities;
    private final Method forEach;
    private final Method tickEntity;

    /**
     * Only the factories construct instances, and only after every check has passed.
     */
    private EntityIteration(Object level, Field entities, Method forEach, Method tickEntity) {
        this.level = level;
        this.entities = entities;
        this.forEach = forEach;
        this.tickEntity = tickEntity;
    }

    /// Resolves through mapped names the chain field `ClientLevel.tickingEntities`, method
    /// `EntityTickList.forEach` and the per-entity tick lambda of `ClientLevel.tickEntities`.
    public static Optional<EntityIteration> resolveMapped(Object level, NameResolver names, ClassLoader loader) {
        try {
            ReplayBindings bindings = new ReplayBindings(names, loader);
            String owner = "net/minecraft/client/multiplayer/ClientLevel";
            String list = "net/minecraft/world/level/entity/EntityTickList";
            Class<?> levelType = bindings.type(owner);
            Class<?> listType = bindings.type(list);
            // A null or foreign level yields empty before any member lookup is tried.
            if (level == null || !levelType.isInstance(level)) return Optional.empty();
            Field entities = bindings.memberField(owner + "#tickingEntities");
            Method forEach = bindings.method(list + "#forEach(Ljava/util/function/Consumer;)V");
            Method tickEntity = bindings.method(owner + "#lambda$tickEntities$0(Lnet/minecraft/world/entity/Entity;)V");
            // All three must be instance members, the field's declared type must be exactly the
            // list type, and the list must already be set on this level.
            if (entities.getType() != listType || Modifier.isStatic(entities.getModifiers())
                    || Modifier.isStatic(forEach.getModifiers()) || Modifier.isStatic(tickEntity.getModifiers())
                    || entities.get(level) == null) return Optional.empty();
            return Optional.of(new EntityIteration(level, entities, forEach, tickEntity));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            return Optional.empty();
        }
    }

    static Optional<EntityIteration> resolve(Object level, ReplayBindings bindings) {
        try {
            // Resolves the three classes through the bindings and hands them to the class-based
            // overload, and unresolved symbols become empty.
            return resolve(level, bindings.type("net/minecraft/client/multiplayer/ClientLevel"),
                    bindings.type("net/minecraft/world/entity/Entity"), bindings.type("net/minecraft/world/level/entity/EntityTickList"));
        } catch (ReflectiveOperationException | UnresolvedSymbolException | LinkageError failure) {
            return Optional.empty();
        }
    }

    static Optional<EntityIteration> resolve(Object level, Class<?> levelType, Class<?> entityType, Class<?> listType) {
        if (level == null || levelType == null || entityType == null || listType == null
                || !levelType.isInstance(level)) return Optional.empty();
        try {
            Field entities = levelType.getDeclaredField("tickingEntities");
            Method forEach = listType.getDeclaredMethod("forEach", Consumer.class);
            Method tickEntity = levelType.getDeclaredMethod("lambda$tickEntities$0", entityType);
            // Beyond the mapped checks, both methods must return void and all three members must
            // be made accessible; trySetAccessible returning false gives empty rather than an
            // exception.
            if (entities.getType() != listType || Modifier.isStatic(entities.getModifiers()) || Modifier.isStatic(forEach.getModifiers())
                    || Modifier.isStatic(tickEntity.getModifiers()) || forEach.getReturnType() != void.class
                    || tickEntity.getReturnType() != void.class || !entities.trySetAccessible()
                    || !forEach.trySetAccessible() || !tickEntity.trySetAccessible() || entities.get(level) == null) return Optional.empty();
            return Optional.of(new EntityIteration(level, entities, forEach, tickEntity));
        } catch (ReflectiveOperationException | SecurityException | LinkageError e) {
            return Optional.empty();
        }
    }

    /**
     * Compares by identity, so an equal but distinct level object is not owned.
     */
    boolean owns(Object candidate) { return level == candidate; }

    void run() throws ReflectiveOperationException {
        // Consumer cannot throw checked exceptions, so reflective failures are rethrown unchecked,
        // and an InvocationTargetException is unwrapped to the tick's own exception.
        Consumer<Object> consumer = entity -> {
            try {
                tickEntity.invoke(level, entity);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("entity tick failed", e.getCause());
            }
        };
        // The list is read from the field on every run, so a list that replaces it on the level
        // after resolution is the one iterated.
        forEach.invoke(entities.get(level), consumer);
    }
}
