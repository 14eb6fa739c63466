/*
 * Builds a starting snapshot of the current client world as a sequence of encoded game packets and
 * hands each one to a SnapshotTransfer. capture drives the pass: join and world-state packets,
 * every loaded chunk with its tile entities, then tab-list entries, other entities, scoreboard,
 * abilities, health and equipment. Game members are reached by reflection through name, which
 * picks one of three spellings from the Mappings value, and each packet flows packet, bridge
 * construction, emit, transfer.add. Most steps run inside optional, so a failing step calls
 * recorder.drop and the pass goes on, while interruption and cancellation always escape.
 */
package neutron.core.module.mods.replaymod;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;

import neutron.core.mapping.Mappings;
import neutron.core.replay.spi.GameBridge;

final class SnapshotSynthesizer {

    private final GameBridge bridge;
    private final Object world;
    private final Object player;
    private final Mappings names;
    private final SnapshotTransfer transfer;
    private final ReplayRecorder recorder;
    /**
     * Profiles already announced in a player-list packet; tabList fills it and entities checks it,
     * so a player seen in both is added once. Membership depends on the profile objects' equals
     * and hashCode.
     */
    private final Set<Object> tabProfiles = new HashSet<>();

    SnapshotSynthesizer(GameBridge bridge, Object player, SnapshotTransfer transfer, ReplayRecorder recorder, Mappings names) {
        this.bridge = bridge;
        this.player = player;
        this.world = bridge.world();
        this.transfer = transfer;
        this.recorder = recorder;
        this.names = names;
    }

    /**
     * Frames already handed to the transfer stay there if this throws. Steps outside optional
     * (world info, handler, join packet, world border, chunk data) end the whole capture on
     * failure.
     */
    void capture() throws Exception {
        Object worldInfo = call(world, "getWorldInfo", "func_72912_H", "P");
        Object handler = bridge.invoke(bridge.minecraft(), "getNetHandler");
        Object mode = call(worldInfo, "getGameType", "func_76077_q", "r");
        int modeOrdinal = bridge.playerGameMode(player);
        // Only ordinals 0 to 3 replace the world's game type, and the constant is taken one index
        // further: ordinal 0 selects constant 1, ordinal 3 selects constant 4. Any other ordinal
        // keeps the world info's type.
        if (modeOrdinal >= 0 && modeOrdinal <= 3) {
            mode = mode.getClass().getEnumConstants()[modeOrdinal + 1];
        }
        // getField only finds public fields, and this read is outside optional, so a failure here
        // aborts the capture.
        Object maxPlayers = handler.getClass().getField(name("currentServerMaxPlayers", "field_147304_c", "a")).get(handler);
        packet("S01PacketJoinGame", bridge.entityId(player), mode,
                call(worldInfo, "isHardcoreModeEnabled", "func_76093_s", "t"),
                bridge.worldDimension(world), call(world, "getDifficulty", "func_175659_aa", "aa"), maxPlayers,
                call(worldInfo, "getTerrainType", "func_76067_t", "u"), call(player, "hasReducedDebug", "func_175140_cp", "cq"));
        packet("S44PacketWorldBorder", bridge.invoke(world, Mappings.Member.GET_WORLD_BORDER.in(names)),
                enumValue(bridge.gameClass("S44_PACKET_WORLD_BORDER_ACTION"), "INITIALIZE"));
        optional(() -> packet("S05PacketSpawnPosition", call(world, "getSpawnPoint", "func_175694_M", "M")));
        optional(() -> {
            Object rules = call(world, "getGameRules", "func_82736_K", "Q");
            // call passes no arguments, so one-argument methods such as this one are looked up
            // directly with getMethod.
            Object daylight = rules.getClass().getMethod(name("getBoolean", "func_82766_b", "b"), String.class)
                    .invoke(rules, "doDaylightCycle");
            packet("S03PacketTimeUpdate", call(world, "getTotalWorldTime", "func_82737_E", "K"),
                    call(world, "getWorldTime", "func_72820_D", "L"), daylight);
        });
        optional(() -> {
            // All three state-change packets share one optional block, so a failure in the first
            // skips the strength packets as well.
            boolean raining = (Boolean) call(world, "isRaining", "func_72896_J", "S");
            packet("S2BPacketChangeGameState", raining ? 1 : 2, 0.0f);
            packet("S2BPacketChangeGameState", 7, bridge.worldRainStrength(world));
            packet("S2BPacketChangeGameState", 8, world.getClass().getMethod(name("getThunderStrength", "func_72819_i", "h"), float.class).invoke(world, 1.0f));
        });

        List<Object> chunks = bridge.loadedChunks(world);
        // An empty chunk list is fatal rather than optional: the snapshot is rejected before any
        // chunk or entity packet is queued.
        if (chunks.isEmpty()) {
            throw new IllegalStateException("No loaded terrain available for snapshot");
        }
        for (Object chunk : chunks) {
            packet("S21PacketChunkData", chunk, true, 65535);
            // The chunk packet is already emitted here; a failing map lookup skips only this
            // chunk's tiles, and the inner optional lets one failing tile skip just itself.
            optional(() -> {
                Map<?, ?> tiles = (Map<?, ?>) call(chunk, "getTileEntityMap", "func_177434_r", "r");
                for (Object tile : tiles.values()) {
                    optional(() -> {
                        Object update = call(tile, "getDescriptionPacket", "func_145844_m", "y_");
                        // A tile without a description packet yields null and is skipped without
                        // counting as a drop.
                        if (update != null) emit(update);
                    });
                }
            });
        }
        // mode is reassigned above, so an effectively final copy is needed for the lambdas.
        Object localMode = mode;
        optional(() -> tabList(handler, localMode));
        optional(() -> entities(localMode));
        optional(this::scoreboard);
        optional(() -> packet("S39PacketPlayerAbilities", player.getClass().getField(name("capabilities", "field_71075_bZ", "bA")).get(player)));
        optional(() -> {
            Object food = call(player, "getFoodStats", "func_71024_bL", "cl");
            packet("S06PacketUpdateHealth", call(player, "getHealth", "func_110143_aJ", "bn"),
                    call(food, "getFoodLevel", "func_75116_a", "a"),
                    call(food, "getSaturationLevel", "func_75115_e", "e"));
        });
        optional(this::equipment);
    }

    /**
     * Slots 0 to 4 are each sent in their own optional call, so one unreadable slot drops only its
     * packet; unlike in entities, a null item is still passed to the packet constructor.
     */
    private void equipment() throws Exception {
        PlayerCapture equipment = new PlayerCapture(player, bridge);
        for (int slot = 0; slot < 5; slot++) {
            int packetSlot = slot;
            optional(() -> packet("S04PacketEntityEquipment", bridge.entityId(player), packetSlot, equipment.item(player, packetSlot)));
        }
    }

    /**
     * Returns the integrated server's world name, or an empty string when the bridge is null,
     * there is no integrated server, or any reflective or runtime failure occurs. It detects its
     * own Mappings from the client class, so it needs no synthesizer instance.
     */
    static String localWorldName(GameBridge bridge) {
        if (bridge == null) return "";
        try {
            Object client = bridge.minecraft();
            Mappings names = Mappings.detect(client.getClass());
            Object server = client.getClass().getMethod(Mappings.Member.GET_INTEGRATED_SERVER.in(names)).invoke(client);
            if (server == null) return "";
            // Chosen inline because name needs an instance's mappings.
            String method = names == Mappings.NOTCH ? "V" : names == Mappings.SRG ? "func_71221_J" : "getWorldName";
            return (String) server.getClass().getMethod(method).invoke(server);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return "";
        }
    }

    /**
     * After the player-info entries, the local profile is added with latency 0, the snapshot's
     * game mode and no display name if no entry already matched it.
     */
    private void tabList(Object handler, Object mode) throws Exception {
        Object localProfile = bridge.invoke(player, "getGameProfile");
        for (Object info : collection(handler, "getPlayerInfoMap", "func_175106_d", "d")) {
            try {
                Object profile = call(info, "getGameProfile", "func_178845_a", "a");
                addProfile(profile, call(info, "getResponseTime", "func_178853_c", "c"),
                        call(info, "getGameType", "func_178848_b", "b"), call(info, "getDisplayName", "func_178854_k", "k"));
            } catch (InterruptedException | CancellationException cancelled) {
                throw cancelled;
            } catch (Exception | LinkageError ignored) {
                recorder.drop();
            }
        }
        if (localProfile != null && !tabProfiles.contains(localProfile)) {
            addProfile(localProfile, 0, mode, null);
        }
    }

    @SuppressWarnings("unchecked")
    private void addProfile(Object profile, Object latency, Object mode, Object displayName) throws Exception {
        Class<?> packetClass = bridge.gameClass("S38_PACKET_PLAYER_LIST_ITEM");
        Object action = enumValue(bridge.gameClass("S38_PACKET_PLAYER_LIST_ITEM_ACTION"), "ADD_PLAYER");
        Object packet = bridge.newInstance(packetClass, action, Collections.emptyList());
        Object data = bridge.newInstance(bridge.gameClass("S38_PACKET_PLAYER_LIST_ITEM_ADD_PLAYER_DATA"),
                packet, profile, latency, mode, displayName);
        ((Collection<Object>) call(packet, "getEntries", "func_179767_a", "a")).add(data);
        emit(packet);
        tabProfiles.add(profile);
    }

    /**
     * Every world entity except the local player gets a spawn packet, a metadata packet and, for
     * players, their non-empty equipment slots. Each entity runs in its own optional, so an
     * unsupported one is dropped without stopping the loop; players also get a list entry first
     * when tabList did not add them.
     */
    private void entities(Object mode) throws Exception {
        Class<?> playerClass = bridge.gameClass("ENTITY_PLAYER");
        Class<?> trackerClass = bridge.gameClassMcp("EntityTrackerEntry");
        for (Object entity : bridge.worldEntitiesOf(world)) {
            if (entity == player) continue;
            optional(() -> {
                if (playerClass.isInstance(entity)) {
                    Object profile = bridge.invoke(entity, "getGameProfile");
                    if (!tabProfiles.contains(profile)) addProfile(profile, 0, mode, null);
                    packet("S0CPacketSpawnPlayer", entity);
                } else if (trackerClass != null) {
                    // For non-players the spawn packet comes from a temporary tracker entry's
                    // non-public createSpawnPacket, made accessible before invoking.
                    Object tracker = bridge.newInstance(trackerClass, entity, 64, 1, false);
                    Method create = trackerClass.getDeclaredMethod(name("createSpawnPacket", "func_151260_c", "c"));
                    create.setAccessible(true);
                    emit(create.invoke(tracker));
                } else {
                    // Without a tracker entry class, pick the first spawn packet whose constructor accepts this entity.
                    for (String type : new String[] { "S10PacketSpawnPainting", "S11PacketSpawnExperienceOrb", "S0FPacketSpawnMob" }) {
                        Class<?> packetClass = bridge.gameClassMcp(type);
                        if (packetClass == null) continue;
                        for (Constructor<?> constructor : packetClass.getConstructors()) {
                            Class<?>[] parameters = constructor.getParameterTypes();
                            // A constructor matches only with exactly one parameter whose type
                            // accepts this entity. The return then ends this entity's block right
                            // after the spawn packet.
                            if (parameters.length == 1 && parameters[0].isInstance(entity)) {
                                packet(type, entity);
                                return;
                            }
                        }
                    }
                    // Reached when none of the three types exists or accepts the entity; optional
                    // turns it into a drop.
                    throw new IllegalArgumentException("Unsupported spawn");
                }
                int entityId = bridge.entityId(entity);
                packet("S1CPacketEntityMetadata", entityId, call(entity, "getDataWatcher", "func_70096_w", "H"), true);
                if (playerClass.isInstance(entity)) {
                    PlayerCapture equipment = new PlayerCapture(entity, bridge);
                    for (int slot = 0; slot < 5; slot++) {
                        Object item = equipment.item(entity, slot);
                        // Empty slots are skipped here, unlike the local player's equipment.
                        if (item != null) packet("S04PacketEntityEquipment", entityId, slot, item);
                    }
                }
            });
        }
    }

    /**
     * Sends objectives, scores, display-slot assignments and teams in that order, each packet in
     * its own optional call. The collection lookups and the display-slot method lookup sit outside
     * those calls, so their failure ends the scoreboard step as a whole.
     */
    private void scoreboard() throws Exception {
        Object scoreboard = call(world, "getScoreboard", "func_96441_U", "Z");
        for (Object objective : collection(scoreboard, "getScoreObjectives", "func_96514_c", "c")) {
            optional(() -> packet("S3BPacketScoreboardObjective", objective, 0));
        }
        for (Object score : collection(scoreboard, "getScores", "func_96528_e", "e")) {
            optional(() -> packet("S3CPacketUpdateScore", score));
        }
        Method slot = scoreboard.getClass().getMethod(name("getObjectiveInDisplaySlot", "func_96539_a", "a"), int.class);
        // Slots 0 to 18 are probed; only occupied ones produce a packet.
        for (int index = 0; index < 19; index++) {
            Object objective = slot.invoke(scoreboard, index);
            int displaySlot = index;
            if (objective != null) optional(() -> packet("S3DPacketDisplayScoreboard", displaySlot, objective));
        }
        for (Object team : collection(scoreboard, "getTeams", "func_96525_g", "g")) {
            optional(() -> packet("S3EPacketTeams", team, 0));
        }
    }

    /**
     * Resolves the packet class by its name and leaves constructor selection for args to
     * bridge.newInstance.
     */
    private void packet(String mcp, Object... args) throws Exception {
        Class<?> type = bridge.gameClassMcp(mcp);
        emit(bridge.newInstance(type, args));
    }

    /**
     * Rejects null, empty or over-2097152-byte encodings before queuing. add may then block while
     * the transfer's queue is full and applies its own frame and total limits.
     */
    private void emit(Object packet) throws InterruptedException {
        byte[] encoded = bridge.encodePacket(packet);
        if (encoded == null || encoded.length == 0 || encoded.length > 2097152) {
            throw new IllegalArgumentException("Packet could not be encoded");
        }
        transfer.add(encoded);
    }

    /**
     * Linear search by constant name; an unknown name throws with that name as the message. type
     * must be an enum class, since getEnumConstants returns null otherwise.
     */
    private static Object enumValue(Class<?> type, String name) {
        for (Object value : type.getEnumConstants()) {
            if (((Enum<?>) value).name().equals(name)) return value;
        }
        throw new IllegalArgumentException(name);
    }

    private String name(String mcp, String srg, String notch) {
        // NOTCH selects the third spelling, SRG the second, and any other Mappings value the
        // first.
        return names == Mappings.NOTCH ? notch : names == Mappings.SRG ? srg : mcp;
    }

    private Object call(Object target, String mcp, String srg, String notch) throws Exception {
        return bridge.invoke(target, name(mcp, srg, notch));
    }

    @SuppressWarnings("unchecked")
    private Collection<Object> collection(Object target, String mcp, String srg, String notch) throws Exception {
        return (Collection<Object>) call(target, mcp, srg, notch);
    }

    private interface Operation {
        void run() throws Exception;
    }

    /**
     * A CancellationException from transfer.add, raised on a stalled or closed transfer, passes
     * through here and ends the whole capture; other exceptions and linkage errors are counted via
     * recorder.drop and ignored.
     */
    private void optional(Operation operation) throws InterruptedException {
        try {
            operation.run();
        } catch (InterruptedException | CancellationException e) {
            throw e;
        } catch (Exception | LinkageError ignored) {
            recorder.drop();
        }
    }
}
