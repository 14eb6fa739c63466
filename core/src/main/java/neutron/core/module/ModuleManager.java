/*
 * Owns every registered module and decides which of them the rest of the client can see and drive.
 * modules holds all definitions in registration order, and visible holds the subset whose official
 * package is installed. The tick, key and HUD dispatchers walk only visible modules, in that
 * order, and contain each module's failures. Recorded rejection reasons, together with package
 * state, tell RuntimeManifest why a module is missing. reconcileOfficialPackages recomputes
 * installation whenever the set of installed package names changes.
 */
package neutron.core.module;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import neutron.core.game.GameAccess;
import neutron.core.module.config.ConfigDiagnostics;
import neutron.core.module.hud.PackageHud;
import neutron.core.ui.render.Renderer;

public final class ModuleManager {
    private final GameAccess game;
    private final List<Module> modules = new ArrayList<>();
    private final List<Module> visible = new ArrayList<>();
    /**
     * Read-only live views, so holders see later registrations and reconciliations without asking
     * again.
     */
    private final List<Module> availableModules = Collections.unmodifiableList(visible);
    private final List<Module> definitions = Collections.unmodifiableList(modules);
    /**
     * Stays null until the first reconciliation, and while it is null every module counts as
     * installed.
     */
    private Set<String> installedPackages;
    private Runnable availabilityListener;
    private final Map<String, String> rejectionReasons = new HashMap<>();
    private final List<Module> unavailableSessionModules = new ArrayList<>();

    public void rejectSessionModule(Module definition, String reason) {
        unavailableSessionModules.add(definition);
        reject(definition.getName(), reason);
    }

    List<Module> unavailableSessionModules() {
        return Collections.unmodifiableList(unavailableSessionModules);
    }

    public void reject(String name, String reason) {
        rejectionReasons.put(name, reason);
    }

    /**
     * An explicit reason wins. Otherwise a registered module hidden by its package gets a fixed
     * message, and anything else returns null. Explicit reasons are keyed by exact name, while the
     * definition lookup ignores case.
     */
    String rejectionReason(String name) {
        String rejected = rejectionReasons.get(name);
        if (rejected != null) {
            return rejected;
        }
        Module definition = definition(name);
        return definition != null && !definition.isPackageInstalled()
                ? "Official package is not installed" : null;
    }

    public ModuleManager(GameAccess game) {
        this.game = game;
    }

    public GameAccess game() {
        return game;
    }

    public void register(Module module) {
        modules.add(module);
        module.setPackageInstalled(installed(module));
        if (module.isPackageInstalled()) {
            visible.add(module);
        }
    }

    public void unregister(Module module) {
        module.setEnabled(false);
        modules.remove(module);
        visible.remove(module);
    }

    public List<Module> getModules() {
        return availableModules;
    }

    public List<Module> definitions() {
        return definitions;
    }

    /**
     * The package HUD and session-only modules are never hidden by package state.
     */
    private boolean installed(Module module) {
        return installedPackages == null || module instanceof PackageHud
                || module.isSessionOnly() || installedPackages.contains(module.getName());
    }

    public void setAvailabilityListener(Runnable listener) {
        availabilityListener = listener;
    }

    public boolean officialPackagesChanged(Set<String> installed) {
        return !Objects.equals(installedPackages, installed);
    }

    /**
     * Every module gets its new state before visible is rebuilt from all definitions in
     * registration order. The listener runs last, so it sees the finished list.
     */
    public void reconcileOfficialPackages(Set<String> installed) {
        if (!officialPackagesChanged(installed)) {
            return;
        }
        installedPackages = installed;
        for (Module module : modules) {
            module.setPackageInstalled(installed(module));
        }
        visible.clear();
        for (Module module : modules) {
            if (module.isPackageInstalled()) {
                visible.add(module);
            }
        }
        if (availabilityListener != null) {
            availabilityListener.run();
        }
    }

    public Module get(String name) {
        for (Module m : visible) if (m.getName().equalsIgnoreCase(name)) return m;
        return null;
    }

    public Module definition(String name) {
        for (Module module : modules) {
            if (module.getName().equalsIgnoreCase(name)) return module;
        }
        return null;
    }

    public List<Module> getByCategory(Category category) {
        List<Module> out = new ArrayList<>();
        for (Module m : visible) if (m.getCategory() == category) out.add(m);
        return out;
    }

    public List<Module> enabledModules() {
        List<Module> out = new ArrayList<>();
        for (Module m : visible) if (m.isEnabled()) out.add(m);
        return out;
    }

    /**
     * A throwing module is recorded and logged, and the remaining modules still tick; key and HUD
     * dispatch below follow the same rule.
     */
    public void onTick() {
        for (Module m : visible) if (m.isEnabled()) {
            try {
                m.onTick();
            } catch (Throwable t) {
                ConfigDiagnostics.recordError(m.getName() + " tick failed", t);
                System.err.println("[Neutron] module " + m.getName() + " tick error: " + t);
            }
        }
    }

    public void onKeyPressed(int keyCode) {
        dispatchKeyPressed(keyCode);
    }

    /**
     * Key code 0 is ignored, matching the default keybind. Every visible module bound to the key
     * is toggled and skips onKeyPressed for that press, while other enabled modules receive the
     * key. If two modules share a binding, both flip and true is returned.
     */
    public boolean dispatchKeyPressed(int keyCode) {
        if (keyCode == 0) {
            return false;
        }
        boolean toggled = false;
        for (Module m : visible) {
            if (m.getKeybind() == keyCode) {
                m.toggle();
                toggled = true;
                continue;
            }
            if (m.isEnabled()) {
                try {
                    m.onKeyPressed(keyCode);
                } catch (Throwable t) {
                    ConfigDiagnostics.recordError(m.getName() + " key handling failed", t);
                    System.err.println("[Neutron] " + m.getName() + " key handling failed: " + t);
                }
            }
        }
        return toggled;
    }

    public void onRenderHud(Renderer r, int width, int height, float partialTicks) {
        for (Module m : visible) if (m.isEnabled()) {
            try {
                m.onRenderHud(r, width, height, partialTicks);
            } catch (Throwable t) {
                ConfigDiagnostics.recordError(m.getName() + " HUD rendering failed", t);
                System.err.println("[Neutron] module " + m.getName() + " hud error: " + t);
            }
        }
    }

    /**
     * Walks all definitions, hidden ones included, and touches only those whose wanted state is
     * on.
     */
    public void disableAll() {
        for (Module m : modules) if (m.isConfiguredEnabled()) m.setEnabled(false);
    }
}
