/*
 * Base type for a feature that can be switched on and off, holding its settings, keybind and an
 * enable state kept in a ModuleLifecycle. Every change of the wanted state, the suspension flag or
 * package installation goes through the lifecycle. Each such call also passes whether the module
 * may run, which is true only when it is not suspended and its package is installed. Subclasses
 * register settings during construction and override the enable, disable, tick, key and HUD hooks.
 */
package neutron.core.module;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import neutron.core.features.ModuleLifecycle;
import neutron.core.game.GameAccess;
import neutron.core.module.settings.Setting;
import neutron.core.ui.render.Renderer;

public abstract class Module {
    protected final GameAccess game;
    private final String name;
    private final String description;
    private final Category category;
    private final List<Setting<?>> settings = new ArrayList<>();
    private int keybind;

    private final ModuleLifecycle lifecycle;
    private boolean suspended;
    private volatile boolean packageInstalled = true;

    protected Module(GameAccess game, String name, String description, Category category) {
        this(game, name, description, category, false);
    }

    protected Module(GameAccess game, String name, String description, Category category, boolean defaultEnabled) {
        this.lifecycle = new ModuleLifecycle(defaultEnabled, defaultEnabled, this::onEnable, this::onDisable);
        this.game = game;
        this.name = name;
        this.description = description;
        this.category = category;
    }

    public String getName() { return name; }
    public String getDescription() { return description; }
    public Category getCategory() { return category; }

    public List<Setting<?>> getSettings() {
        return Collections.unmodifiableList(settings);
    }

    /**
     * Searches linearly by exact name and returns the first match, or null if there is none. The
     * cast is unchecked, so asking for the wrong setting type fails only where the result is
     * assigned.
     */
    @SuppressWarnings("unchecked")
    public <T extends Setting<?>> T getSetting(String name) {
        for (Setting<?> s : settings) {
            if (s.getName().equals(name)) return (T) s;
        }
        return null;
    }

    /**
     * Returns its argument so a subclass can register and keep a setting in one field initializer;
     * getSettings lists them in registration order.
     */
    protected final <T extends Setting<?>> T register(T setting) {
        settings.add(setting);
        return setting;
    }

    public boolean isEnabled() {
        return lifecycle.active();
    }

    public boolean isConfiguredEnabled() {
        return lifecycle.requested();
    }

    public boolean isSessionOnly() {
        return false;
    }

    public final boolean isPackageInstalled() {
        return packageInstalled;
    }

    /**
     * Called by ModuleManager. An unchanged value is ignored; otherwise the wanted state is
     * re-applied under the new allowance before the removal hook runs.
     */
    final void setPackageInstalled(boolean installed) {
        if (packageInstalled == installed) {
            return;
        }
        packageInstalled = installed;
        synchronize(lifecycle.requested());
        if (!installed) {
            onPackageRemoved();
        }
    }

    protected void onPackageRemoved() {}

    public final void setSuspended(boolean value) {
        if (suspended == value) {
            return;
        }
        suspended = value;
        synchronize(lifecycle.requested());
    }

    public int getKeybind() { return keybind; }

    public void setKeybind(int keybind) { this.keybind = keybind; }

    /**
     * Flips the wanted state read from the lifecycle, not the active one reported by isEnabled.
     */
    public void toggle() {
        setEnabled(!lifecycle.requested());
    }

    public void setEnabled(boolean enabled) {
        synchronize(enabled);
    }

    /**
     * Unlike setEnabled, lifecycle errors are not caught here, so profile loading sees both thrown
     * failures and declined settings.
     */
    public final void applyEnabledPreference(boolean requested) {
        lifecycle.synchronize(requested, !suspended && packageInstalled);
        if (lifecycle.requested() != requested) {
            // The lifecycle declined the requested state; profile loading must not accept a
            // silently different configuration.
            throw new IllegalStateException(name + " declined the profile setting");
        }
    }

    /**
     * Logs and swallows any failure, so toggles, suspension changes and package changes never
     * throw to their callers.
     */
    private void synchronize(boolean requested) {
        try {
            lifecycle.synchronize(requested, !suspended && packageInstalled);
        } catch (Throwable t) {
            System.err.println("[Neutron] module " + name + " lifecycle error: " + t);
        }
    }

    protected void onEnable() {}
    protected void onDisable() {}

    public void onKeyPressed(int keyCode) {}
    public void onTick() {}
    public void onRenderHud(Renderer r, int width, int height, float partialTicks) {}
}
