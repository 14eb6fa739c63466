/*
 * Maps integer bindings to keyboard and mouse state and keeps a label-keyed table of registered
 * controls, each backed by a vanilla Controls entry. register adds a Binding, and tick syncs each
 * live binding and runs its pressed callback once per consumed press. Closing a Binding or the
 * whole backend removes entries from the table. The Devices interface isolates the LWJGL queries
 * so the package constructor can take another implementation.
 */
package neutron.adapter.legacy189.ports;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import neutron.core.game.ControlKey;
import neutron.core.game.GameAccess;
import neutron.spi.InputBackend;
import neutron.spi.Keys;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/** Small mutable input table. Press callbacks run only from tick(). */
public final class LegacyInput implements InputBackend, AutoCloseable {
    interface Devices {
        boolean keyDown(int key);
        boolean mouseDown(int button);
        String keyName(int key);
    }

    private final GameAccess game;
    private final Devices devices;
    private final Map<String, Binding> bindings = new LinkedHashMap<>();
    private boolean closed;

    public LegacyInput(GameAccess game) {
        // Each query returns false until LWJGL has created the device, and mouse buttons past the
        // device's button count read as not pressed.
        this(game, new Devices() {
            @Override public boolean keyDown(int key) {
                return Keyboard.isCreated() && Keyboard.isKeyDown(key);
            }
            @Override public boolean mouseDown(int button) {
                return Mouse.isCreated() && button < Mouse.getButtonCount() && Mouse.isButtonDown(button);
            }
            @Override public String keyName(int key) {
                return Keyboard.getKeyName(key);
            }
        });
    }

    LegacyInput(GameAccess game, Devices devices) {
        this.game = game;
        this.devices = devices;
    }

    @Override
    public boolean down(int binding) {
        // Bindings -100 to -1 are mouse buttons and 1 to 255 are keyboard codes; 0 and every other
        // value are never down.
        if (binding >= -100 && binding < 0) return devices.mouseDown(Keys.mouseButton(binding));
        return binding > 0 && binding < 256 && devices.keyDown(binding);
    }

    @Override
    public String displayName(int binding) {
        if (binding == 0) return "None";
        // LWJGL key codes for the shift keys
        if (binding == 54) return "Right Shift";
        if (binding == 42) return "Left Shift";
        // The button number shown is one more than the value Keys.mouseButton returns.
        if (binding >= -100 && binding < 0) return "Button " + (Keys.mouseButton(binding) + 1);
        String name = binding > 0 && binding < 256 ? devices.keyName(binding) : null;
        return name != null ? name : "Key " + binding;
    }

    @Override
    public AutoCloseable register(String label, int defaultBinding, IntSupplier configured,
            IntConsumer changed, Runnable pressed) {
        Objects.requireNonNull(label);
        Objects.requireNonNull(pressed);
        // These checks run before the Controls entry is created, so a rejected label leaves
        // nothing registered in the game.
        if (closed) throw new IllegalStateException("Legacy input has closed");
        if (bindings.containsKey(label)) throw new IllegalArgumentException("Duplicate Controls label: " + label);
        ControlKey key = new ControlKey(label, defaultBinding, configured, Objects.requireNonNull(changed));
        GameAccess.Controls controls = game.registerControls(key);
        if (controls == null) throw new UnsupportedOperationException("Vanilla Controls unavailable");
        Binding binding = new Binding(label, key, controls, pressed);
        // The insertion-ordered map makes tick visit bindings in registration order.
        bindings.put(label, binding);
        return binding;
    }

    @Override
    public void tick() {
        if (closed || bindings.isEmpty()) return;
        // Iterating a copy lets a pressed callback close its own or another binding, which removes
        // it from the map, without breaking the loop; the removed check then stops further
        // presses. Every queued press is drained within one tick.
        for (Binding binding : new ArrayList<>(bindings.values())) {
            if (binding.removed) continue;
            binding.controls.sync();
            while (!binding.removed && binding.controls.consumePress(binding.key)) binding.pressed.run();
        }
    }

    @Override
    public void close() {
        // Set first so register rejects new labels while the existing bindings are being removed.
        closed = true;
        for (Binding binding : new ArrayList<>(bindings.values())) binding.close();
    }

    private final class Binding implements AutoCloseable {
        final String label;
        final ControlKey key;
        final GameAccess.Controls controls;
        final Runnable pressed;
        boolean removed;
        boolean closing;

        Binding(String label, ControlKey key, GameAccess.Controls controls, Runnable pressed) {
            this.label = label;
            this.key = key;
            this.controls = controls;
            this.pressed = pressed;
        }

        @Override
        public void close() {
            // The closing flag stops a re-entrant close, for instance a callback from sync or
            // remove, from running twice. removed and the map entry change only after remove
            // returns, so a throwing remove leaves the binding registered and closable again.
            if (removed || closing) return;
            closing = true;
            try {
                controls.sync();
                controls.remove();
                removed = true;
                bindings.remove(label);
            } finally {
                closing = false;
            }
        }
    }
}
