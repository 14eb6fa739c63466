/*
 * Changes the client's gamma option in two separate ways. setGamma writes the option directly and
 * remembers the earlier value so it can be restored. overrideGamma hands out scopes, each holding
 * a RenderGamma override, and keeps a read hook installed while any scope is open. The state is
 * per instance and unlocked: the owners list, plus the last written option, its original value and
 * the value last applied. restoreGamma closes every open scope, removes the hook, then undoes the
 * direct write.
 */
package neutron.adapter.common.binding;

import java.lang.invoke.MethodHandle;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import neutron.bridge.RenderGamma;
import neutron.spi.Host;
import neutron.spi.NameResolver;
import neutron.spi.port.OwnedGammaAccess;
import neutron.spi.port.ScopedGammaAccess;

/** Sets and restores the gamma option and tracks scoped render-gamma overrides. */
public final class GammaPort implements OwnedGammaAccess, ScopedGammaAccess {

    private final MethodHandle options;
    private final MethodHandle gamma;
    private final MethodHandle get;
    private final MethodHandle set;
    private final List<Owner> owners = new ArrayList<>();
    private final boolean clamp;
    private final double maxRenderGamma;
    private Object modifiedOption;
    private double original;
    private double applied;
    private final GammaReadHook hook;

    public GammaPort(MemberBindings bindings, Object minecraft, boolean boundsCheck,
                     Host host, NameResolver names) {
        this.hook = new GammaReadHook(host, names, bindings);
        this.clamp = boundsCheck;
        // The listed release ids allow a render gamma of up to 100 and all others up to 1; direct
        // writes through setGamma are always capped at 1.
        this.maxRenderGamma = switch (host.releaseId()) {
            case "1.20.1", "1.21.4", "1.21.11", "26.1", "26.1.1", "26.1.2", "26.2", "26.3" -> 100.0;
            default -> 1.0;
        };
        this.options = bindings.bind("net/minecraft/client/Minecraft#options", MemberBindings.Kind.GET)
                .bindTo(Objects.requireNonNull(minecraft));
        this.gamma = bindings.bind("net/minecraft/client/Options#gamma()Lnet/minecraft/client/OptionInstance;",
                MemberBindings.Kind.VIRTUAL);
        this.get = bindings.bind("net/minecraft/client/OptionInstance#get()Ljava/lang/Object;",
                MemberBindings.Kind.VIRTUAL);
        this.set = bindings.bind("net/minecraft/client/OptionInstance#set(Ljava/lang/Object;)V",
                MemberBindings.Kind.VIRTUAL);
    }

    @Override public double maxRenderGamma() { return maxRenderGamma; }

    private double validated(double gamma, double max) {
        // With clamping on, a finite value is pulled into range, so 1.5 becomes 1 when the maximum
        // is 1; NaN and infinities are not finite and still fail the check below.
        if (clamp && Double.isFinite(gamma)) gamma = Math.max(0, Math.min(max, gamma));
        // The negated form also rejects NaN, because NaN fails every comparison.
        if (!(gamma >= 0 && gamma <= max)) throw new IllegalArgumentException("Gamma must be in [0, " + max + "]");
        return gamma;
    }

    @Override public double setGamma(double requested) {
        double value = validated(requested, 1);
        try {
            Object option = gamma.invoke(options.invoke());
            // A different option object from the one last written first has that earlier write
            // undone, so only one option is tracked at a time.
            if (option != modifiedOption) restoreDirectGamma();
            double old = (double) get.invoke(option);
            if (old != value) set.invoke(option, Double.valueOf(value));
            // The first original survives repeated writes as long as the option still holds the
            // value last applied. For example, starting at 0.5, setting 1.0 and then 0.2 keeps 0.5
            // as the original; if something else had changed it to 0.7 in between, 0.7 would
            // become the original.
            if (option != modifiedOption || old != applied) original = old;
            modifiedOption = option;
            applied = value;
            return old;
        } catch (Throwable throwable) { throw MemberBindings.invocationFailure(throwable); }
    }

    private Object option() {
        try { return gamma.invoke(options.invoke()); }
        catch (Throwable throwable) { throw MemberBindings.invocationFailure(throwable); }
    }

    private final class Owner implements OwnedGammaAccess.Scope {
        final RenderGamma override;
        boolean cleanupPending;

        Owner(Object option, double gamma) {
            this.override = RenderGamma.acquire(option, gamma);
        }

        public void update(double gamma) {
            // Updates from a scope that has already been closed are ignored.
            if (owners.contains(this)) {
                override.update(option(), validated(gamma, maxRenderGamma));
            }
        }

        @Override public void run() {
            // A second run on the same scope does nothing, because remove then returns false and
            // cleanupPending is already false.
            if (owners.remove(this)) {
                override.release();
                // Only the scope whose closing leaves no owners marks cleanup, so the hook stays
                // installed while any other scope is open.
                cleanupPending = owners.isEmpty();
            }
            if (cleanupPending) {
                if (owners.isEmpty()) hook.uninstall();
                cleanupPending = false;
            }
        }
    }

    @Override public OwnedGammaAccess.Scope overrideGamma(double gammaValue) {
        double gamma = validated(gammaValue, maxRenderGamma);
        Object option = option();
        hook.install();
        var scope = new Owner(option, gamma);
        owners.add(scope);
        return scope;
    }

    @Override public void restoreGamma() {
        // The loop walks a copy because run removes each owner from the live list.
        for (Owner owner : List.copyOf(owners)) owner.run();
        hook.uninstall();
        restoreDirectGamma();
    }

    private void restoreDirectGamma() {
        try {
            // The original is written back only while the option still holds the value this port
            // applied and that value differs from the original; a value changed by something else
            // is left alone.
            if (modifiedOption != null && (double) get.invoke(modifiedOption) == applied && applied != original) {
                set.invoke(modifiedOption, Double.valueOf(original));
            }
            // Clearing the option makes a second restore do nothing.
            modifiedOption = null;
        } catch (Throwable throwable) { throw MemberBindings.invocationFailure(throwable); }
    }
}
