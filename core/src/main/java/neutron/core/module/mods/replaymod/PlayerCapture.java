/*
 * Looks up a player class's entity-id, sneaking, swinging and equipment accessors by reflection
 * once, using the first mapping namespace whose entity-id method returns `int`. `record` reads one
 * player of that class and queues a player-state record with up to five encoded item stacks.
 * Callers use `matches` to reuse an instance only for players of exactly the same class.
 */
package neutron.core.module.mods.replaymod;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import neutron.core.mapping.Mappings;
import neutron.core.replay.format.PoseSample;
import neutron.core.replay.spi.GameBridge;

final class PlayerCapture {
    private final Class<?> type;
    private final Method entityId;
    private final Method sneaking;
    private final Method equipment;
    private final Field swinging;
    private final GameBridge bridge;

    PlayerCapture(Object player, GameBridge bridge) throws ReflectiveOperationException {
        this.type = player.getClass();
        this.bridge = bridge;
        Mappings names = namespace(type);
        // All members are resolved from the same namespace, so any one missing name makes
        // construction fail.
        this.entityId = type.getMethod(Mappings.Member.ENTITY_ID.in(names));
        this.sneaking = type.getMethod(Mappings.Member.IS_SNEAKING.in(names));
        this.swinging = type.getField(Mappings.Member.VIEW_SWINGING.in(names));
        this.equipment = type.getMethod(names == Mappings.NOTCH
            ? "p"
            : names == Mappings.SRG ? "func_71124_b" : "getEquipmentInSlot", int.class);
    }

    private static Mappings namespace(Class<?> type) throws NoSuchMethodException {
        // Namespaces are tried in the order MCP, SRG, NOTCH. A method that exists but does not
        // return `int` is skipped just like a missing one.
        for (Mappings names : new Mappings[] {Mappings.MCP, Mappings.SRG, Mappings.NOTCH}) {
            try {
                if (type.getMethod(Mappings.Member.ENTITY_ID.in(names)).getReturnType() == int.class)
                    return names;
            } catch (NoSuchMethodException ignored) {}
        }
        throw new NoSuchMethodException("Player entity ID");
    }

    boolean matches(Object player) { return player.getClass() == type; }

    Object item(Object player, int slot) throws ReflectiveOperationException {
        return equipment.invoke(player, slot);
    }

    void record(
        ReplayRecorder recorder, long now, Object player, PoseSample pose
    ) throws ReflectiveOperationException {
        byte[][] slots = new byte[5][];
        for (int i = 0; i < slots.length; i++) {
            // Index 0 reads equipment slot 0, and indexes 1 to 4 read slots 4 down to 1. For
            // example, i = 1 reads slot 4.
            Object stack = item(player, i == 0 ? 0 : 5 - i);
            // An empty slot leaves a null entry, which is passed on as is.
            if (stack == null) continue;
            slots[i] = bridge.encodeItemStack(stack);
            // A single unusable encoding drops the whole record and counts one drop in the
            // recorder.
            if (slots[i] == null || slots[i].length == 0 || slots[i].length > 0x200000) {
                recorder.drop();
                return;
            }
        }
        recorder.playerState(
            now,
            (Integer) entityId.invoke(player),
            pose,
            (Boolean) sneaking.invoke(player),
            swinging.getBoolean(player),
            slots
        );
    }
}
