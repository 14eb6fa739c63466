/*
 * Adapts mapped-name entity iteration to a function over a level object, which Mc262Session
 * installs on playback for releases 26.2 and 26.3.
 */
package neutron.adapter.mc262.game;

import java.util.Optional;
import java.util.function.Function;

import neutron.adapter.common.replay.play.EntityIteration;
import neutron.spi.NameResolver;

/** Resolves the entity iteration of a level through mapped names. */
final class ReplayEntityOperation implements Function<Object, Optional<EntityIteration>> {
    private final NameResolver names;
    private final ClassLoader loader;

    ReplayEntityOperation(NameResolver names, ClassLoader loader) {
        this.names = names;
        this.loader = loader;
    }

    @Override
    public Optional<EntityIteration> apply(Object level) {
        // Resolution is delegated whole, using the game client's class loader given at
        // construction.
        return EntityIteration.resolveMapped(level, names, loader);
    }
}
