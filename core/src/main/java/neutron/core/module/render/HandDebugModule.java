/*
 * Debug module that captures one first-person hand render as a text report and passes it to the
 * log consumer. Enabling it arms a capture. Render hooks call capture at entry (stage 0), before
 * the item (stage 1) and at exit (stage 2), and pose and fov add lines in between. Each stage
 * appends GL state through HandGlSnapshot. If no entry is seen within 100 in-world ticks, a
 * timeout report is logged instead. Its suspend settings switch named modules off while it is
 * enabled.
 */
package neutron.core.module.render;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import neutron.bridge.Bridge;
import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.ModuleManager;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.Setting;

/** Session-only capture of one first-person hand pass, with optional suspension of other modules. */
public final class HandDebugModule extends Module {
    /**
     * Only Old Animations, Fullbright and Zoom are pushed to other modules. The world and HUD
     * flags are read by callers through suspendWorld and suspendHud.
     */
    private final BoolSetting animations = suspend("Old Animations");
    private final BoolSetting world = suspend("World render modules");
    private final BoolSetting brightness = suspend("Fullbright");
    private final BoolSetting zoom = suspend("Zoom");
    private final BoolSetting hud = suspend("HUD");
    private final Consumer<String> log;
    /**
     * Must be set by bind before the module is enabled or a suspend setting changes, since apply
     * dereferences it.
     */
    private ModuleManager modules;
    /**
     * True while waiting for the next stage-0 capture; cleared once a capture starts or the
     * timeout fires.
     */
    private boolean armed;
    private int ticksWaiting;
    private boolean reachedItem;
    /**
     * The report being built; null when no capture is in progress, which makes pose, fov and later
     * stages no-ops.
     */
    private StringBuilder block;

    HandDebugModule(GameAccess game, Consumer<String> log) {
        super(game, "Held Item Debug", "Capture one first-person hand pass after closing the menu.", Category.RENDER);
        this.log = log;
    }

    private BoolSetting suspend(String name) {
        BoolSetting setting = register(new BoolSetting("Suspend: " + name, false));
        // Toggling a setting while enabled reruns onEnable, which re-applies suspensions and also
        // re-arms a new capture.
        setting.onChange(() -> {
            if (isEnabled()) onEnable();
        });
        return setting;
    }

    /** 1.8.9: registers where renderHand is patched, its report going to the log, and binds the capture. */
    public static void register(ModuleManager modules, GameAccess game, boolean patched) {
        if (!patched) {
            modules.reject("Held Item Debug", "renderHand is not patched");
            return;
        }
        HandDebugModule module = new HandDebugModule(game, report -> System.out.println("[Neutron] " + report));
        module.bind(modules);
        modules.register(module);
        Bridge.bindHand(new Bridge.HandCapture() {
            @Override public void capture(int stage, Object renderer, float partialTicks, int pass) {
                module.capture(stage, renderer, partialTicks, pass);
            }

            @Override public void pose(boolean map) { module.pose(map); }

            @Override public void fov(float degrees) { module.fov(degrees); }
        });
    }

    void bind(ModuleManager manager) { modules = manager; }
    @Override public boolean isSessionOnly() { return true; }

    boolean suspendWorld() { return isEnabled() && world.isOn(); }
    boolean suspendHud() { return isEnabled() && hud.isOn(); }

    private void apply(BoolSetting setting, String name) {
        Module target = modules.definition(name);
        // Suspension is on only while this module is enabled and the setting is on, so onDisable's
        // call releases every target. Unknown module names are skipped.
        if (target != null) target.setSuspended(isEnabled() && setting.isOn());
    }

    private void applySuspensions() {
        apply(animations, "Old Animations");
        apply(brightness, "Fullbright");
        apply(zoom, "Zoom");
    }

    @Override protected void onEnable() {
        applySuspensions(); armed = true; ticksWaiting = 0; block = null;
    }

    @Override protected void onDisable() {
        applySuspensions(); armed = false; block = null;
    }

    @Override public void onTick() {
        // Short-circuiting means ticks are counted only while in a world with no screen open, so
        // time spent in menus does not count toward the 100.
        if (!armed || !game.isInWorld() || game.isScreenOpen() || ++ticksWaiting < 100) return;
        armed = false;
        log.accept(header() + "\nrenderHand entry was not observed in 100 in-world ticks.\nEND HELD ITEM");
    }

    private String header() {
        List<String> enabled = new ArrayList<>();
        for (Module m : modules.getModules()) if (m.isConfiguredEnabled()) enabled.add(m.getName());
        List<String> groups = new ArrayList<>();
        // Lists every setting of this module whose value is Boolean.TRUE.
        for (Setting<?> setting : getSettings()) if (Boolean.TRUE.equals(setting.get())) groups.add(setting.getName());
        return "BEGIN HELD ITEM\nenabled=" + enabled + "\nsuspended=" + groups;
    }

    void capture(int stage, Object renderer, float ticks, int pass) {
        // A capture starts only at stage 0 while armed, in a world and with no screen open. Stage
        // 1 or 2 calls without a started block are ignored.
        if (stage == 0 && armed && game.isInWorld() && !game.isScreenOpen()) {
            armed = false; reachedItem = false; block = new StringBuilder(header());
        }
        if (block == null) return;
        if (stage == 1) reachedItem = true;
        String site = stage == 0 ? "entry" : stage == 1 ? "before item" : "exit";
        block.append("\n[").append(site).append("] partialTicks=").append(ticks).append(" pass=").append(pass);
        // Any failure in the snapshot is written into the report instead of escaping into the
        // render call.
        try {
            HandGlSnapshot.append(block, renderer, ticks);
        } catch (Throwable failure) {
            block.append("\nsnapshot error=").append(failure);
        }
        // Stage 2 finishes the report and clears block before logging, so later render passes add
        // nothing until the module is armed again.
        if (stage == 2) {
            block.append("\nitem call reached=").append(reachedItem).append("\nEND HELD ITEM");
            String report = block.toString();
            block = null;
            log.accept(report);
        }
    }

    void pose(boolean map) {
        if (block != null) HandGlSnapshot.appendPose(block, map);
    }

    void fov(float degrees) {
        if (block != null) block.append("\nhand FOV degrees=").append(degrees);
    }
}
