/*
 * Keeps a module's wanted state apart from its active state. synchronize records the wanted state
 * and runs the enable or disable action when the module should be active (wanted and allowed) but
 * is not, or the other way round. An enable that throws leaves the module inactive and no longer
 * wanted before the failure goes on; an action that changes the state again from inside is
 * honoured, so the wanted state read afterwards may differ from the one passed.
 */
package neutron.core.features;

public final class ModuleLifecycle {
    private final Runnable enable;
    private final Runnable disable;
    private boolean requested;
    private boolean active;

    /** Starts in the given states without running either action. */
    public ModuleLifecycle(boolean requested, boolean active, Runnable enable, Runnable disable) {
        this.requested = requested;
        this.active = active;
        this.enable = enable;
        this.disable = disable;
    }

    public boolean requested() {
        return requested;
    }

    public boolean active() {
        return active;
    }

    public void synchronize(boolean requested, boolean allowed) {
        this.requested = requested;
        boolean target = requested && allowed;
        if (target == active) return;
        // Set before the action, so a nested call sees the new state and can undo it.
        active = target;
        if (!target) {
            disable.run();
            return;
        }
        try {
            enable.run();
        } catch (RuntimeException | Error failure) {
            active = false;
            this.requested = false;
            throw failure;
        }
    }
}
