/*
 * Writes the world the client has already joined as the frames a recording starts with, in the
 * order playback accepts them: the login success, on releases with a configuration phase the full
 * registry data and the configuration finish, the join, then the tab list, the loaded chunks, the
 * entities with the data the server sends when it pairs them, and the local player's position.
 * Every packet is built from the client's own state and encoded with the protocol of the live
 * channel; each buffer goes to the sink only for the length of the call. movement later turns the
 * local player's moves into position packets.
 */
package neutron.adapter.common.replay.record;

import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import neutron.spi.port.ReplayPacketTap;
import neutron.spi.port.ReplayWorldSnapshot;

/**
 * Snapshot of the joined world and movement sampling for the local player.
 */
final class WorldSnapshot {
    private static final String MC = "net/minecraft/client/Minecraft#", MP = "net/minecraft/client/multiplayer/";
    private static final String LISTENER = MP + "ClientPacketListener", LEVEL = MP + "ClientLevel";
    private static final String CACHE = MP + "ClientChunkCache", WORLD = "net/minecraft/world/level/Level";
    private static final String ENTITY = "net/minecraft/world/entity/Entity";
    private static final String GAME = TapBindings.NETWORK + "protocol/game/Clientbound";
    private static final String PLAYER_INFO = GAME + "PlayerInfoUpdatePacket";
    private static final String PROFILE = "Lcom/mojang/authlib/GameProfile;";
    private static final String MODE = "Lnet/minecraft/world/level/GameType;";

    /** The local player's position and rotation as last written. */
    record Pose(double x, double y, double z, float yaw, float pitch) {}

    private final TapBindings b;
    private final RegistryPackets registries;
    private final String release;
    private final Object minecraft;
    /** Protocol 776 and later add the online-mode flag to the join. */
    private final boolean onlineModeJoin;
    /** Login and configuration protocol infos and the finish packet; null on legacy bindings. */
    private final Object loginInfo, configInfo, finish;
    /** The tab list packet's stream codec; null on legacy bindings, which read it with infoRead. */
    private final Object infoCodec;
    private final Class<?> livingType, actionType, attachedType, hangingType, fallingType, projectileType;
    private final Object[] slots;
    private final MethodHandle connection, manager, channel, player, level, gameMode, levels, registryAccess,
            chunkRadius, simulationDistance, infoMap, listed, profile, success;
    private final MethodHandle levelData, hardcore, flat, dimension, dimensionType, biomes, zoomSeed, debug, seaLevel,
            playerMode, previousMode, reducedDebug, deathScreen, limitedCrafting, deathLocation, portalCooldown,
            spawnInfo, join;
    private final MethodHandle entry, writer, write, writeSet, writeCount, writeId, infoBuffer, infoRead,
            infoDecode, infoProfile, latency, infoMode, displayName, showHat, listOrder;
    private final MethodHandle chunkSource, storage, chunks, centerX, centerZ, light, center, chunk;
    private final MethodHandle entities, addPacket, add, id, uuid, x, y, z, xRot, yRot, type, motion, headRot,
            attachedPos, posX, posY, posZ, direction, directionData, blockState, blockId, owner;
    private final MethodHandle entityData, nonDefault, dataPacket, itemBySlot, emptyItem, pair, equipment,
            passengers, passengersPacket;
    private final MethodHandle vector, moveRotation, position;

    WorldSnapshot(TapBindings bindings, RegistryPackets registries, String releaseId, Object minecraft)
            throws IOException, ReflectiveOperationException {
        b = bindings;
        this.registries = registries;
        release = releaseId;
        this.minecraft = minecraft;
        boolean legacy = b.legacy;
        onlineModeJoin = !legacy && (Integer) TapBindings.call(
                b.staticMethod("net/minecraft/SharedConstants#getProtocolVersion()I")) >= 776;
        String configuration = TapBindings.NETWORK + "protocol/configuration/";
        loginInfo = legacy ? null : b.constant(TapBindings.NETWORK + "protocol/login/LoginProtocols#CLIENTBOUND");
        configInfo = legacy ? null : b.constant(configuration + "ConfigurationProtocols#CLIENTBOUND");
        finish = legacy ? null : b.constant(configuration + "ClientboundFinishConfigurationPacket#INSTANCE");

        // The joined world: client, connection and its channel, player, level and game mode.
        connection = b.method(MC + "getConnection()L" + LISTENER + ";");
        manager = b.method(LISTENER + "#getConnection()L" + TapBindings.CONNECTION + ";");
        channel = b.connectionChannel != null ? b.connectionChannel : b.getter(TapBindings.CONNECTION + "#channel");
        player = b.getter(MC + "player");
        level = b.getter(MC + "level");
        gameMode = b.getter(MC + "gameMode");
        levels = b.method(LISTENER + "#levels()Ljava/util/Set;");
        registryAccess = b.listenerRegistries != null ? b.listenerRegistries
                : b.method(LISTENER + "#registryAccess()Lnet/minecraft/core/RegistryAccess$Frozen;");
        chunkRadius = b.getter(LISTENER + "#serverChunkRadius");
        simulationDistance = b.getter(LISTENER + "#serverSimulationDistance");
        infoMap = b.getter(LISTENER + "#playerInfoMap");
        listed = b.method(LISTENER + "#getListedOnlinePlayers()Ljava/util/Collection;");
        profile = b.method("net/minecraft/world/entity/player/Player#getGameProfile()" + PROFILE);
        success = b.constructor(TapBindings.NETWORK + (legacy ? "protocol/login/ClientboundGameProfilePacket"
                : "protocol/login/ClientboundLoginFinishedPacket") + "#<init>(" + PROFILE + ")V");

        // The join, rebuilt from what the client kept of the one it received.
        levelData = b.getter(LEVEL + "#clientLevelData");
        hardcore = b.method(LEVEL + "$ClientLevelData#isHardcore()Z");
        flat = b.getter(LEVEL + "$ClientLevelData#isFlat");
        dimension = b.method(WORLD + "#dimension()Lnet/minecraft/resources/ResourceKey;");
        dimensionType = legacy ? b.method(WORLD + "#dimensionTypeId()Lnet/minecraft/resources/ResourceKey;")
                : b.method(WORLD + "#dimensionTypeRegistration()Lnet/minecraft/core/Holder;");
        biomes = b.method(WORLD + "#getBiomeManager()Lnet/minecraft/world/level/biome/BiomeManager;");
        zoomSeed = b.getter("net/minecraft/world/level/biome/BiomeManager#biomeZoomSeed");
        debug = b.method(WORLD + "#isDebug()Z");
        seaLevel = legacy ? null : b.method(LEVEL + "#getSeaLevel()I");
        playerMode = b.method(MP + "MultiPlayerGameMode#getPlayerMode()" + MODE);
        previousMode = b.method(MP + "MultiPlayerGameMode#getPreviousPlayerMode()" + MODE);
        reducedDebug = b.method("net/minecraft/world/entity/player/Player#isReducedDebugInfo()Z");
        deathScreen = b.method("net/minecraft/client/player/LocalPlayer#shouldShowDeathScreen()Z");
        limitedCrafting = legacy ? null : b.method("net/minecraft/client/player/LocalPlayer#getDoLimitedCrafting()Z");
        deathLocation = b.method("net/minecraft/world/entity/player/Player#getLastDeathLocation()Ljava/util/Optional;");
        portalCooldown = b.method(ENTITY + "#getPortalCooldown()I");
        String spawn = TapBindings.NETWORK + "protocol/game/CommonPlayerSpawnInfo";
        spawnInfo = legacy ? null : b.constructor(spawn + "#<init>(Lnet/minecraft/core/Holder;"
                + "Lnet/minecraft/resources/ResourceKey;J" + MODE + MODE + "ZZLjava/util/Optional;II)V");
        join = b.constructor(GAME + "LoginPacket#<init>" + (legacy
                ? "(IZ" + MODE + MODE + "Ljava/util/Set;Lnet/minecraft/core/RegistryAccess$Frozen;"
                        + "Lnet/minecraft/resources/ResourceKey;Lnet/minecraft/resources/ResourceKey;JIIIZZZZ"
                        + "Ljava/util/Optional;I)V"
                : "(IZLjava/util/Set;IIIZZZL" + spawn + ";Z" + (onlineModeJoin ? "Z" : "") + ")V"));

        // The tab list: entries written with each action's own writer, then read back as a packet.
        String buffer = legacy ? TapBindings.BUF : TapBindings.NETWORK + "RegistryFriendlyByteBuf";
        actionType = b.type(PLAYER_INFO + "$Action");
        entry = b.constructor(PLAYER_INFO + "$Entry#<init>(Ljava/util/UUID;" + PROFILE + "ZI" + MODE
                + "Lnet/minecraft/network/chat/Component;" + (legacy ? "" : "ZI")
                + "Lnet/minecraft/network/chat/RemoteChatSession$Data;)V");
        writer = b.getter(PLAYER_INFO + "$Action#writer");
        write = b.method(PLAYER_INFO + "$Action$Writer#write(L" + buffer + ";L" + PLAYER_INFO + "$Entry;)V");
        writeSet = b.method(TapBindings.BUF + "#writeEnumSet(Ljava/util/EnumSet;Ljava/lang/Class;)V");
        writeCount = b.method(TapBindings.BUF + "#writeVarInt(I)L" + TapBindings.BUF + ";");
        writeId = b.method(TapBindings.BUF + "#writeUUID(Ljava/util/UUID;)L" + TapBindings.BUF + ";");
        infoBuffer = legacy ? null
                : b.constructor(buffer + "#<init>(Lio/netty/buffer/ByteBuf;Lnet/minecraft/core/RegistryAccess;)V");
        infoRead = legacy ? b.constructor(PLAYER_INFO + "#<init>(L" + buffer + ";)V") : null;
        infoCodec = legacy ? null : b.constant(PLAYER_INFO + "#STREAM_CODEC");
        infoDecode = legacy ? null
                : b.method("net/minecraft/network/codec/StreamDecoder#decode(Ljava/lang/Object;)Ljava/lang/Object;");
        String info = MP + "PlayerInfo#";
        infoProfile = b.method(info + "getProfile()" + PROFILE);
        latency = b.method(info + "getLatency()I");
        infoMode = b.method(info + "getGameMode()" + MODE);
        displayName = b.method(info + "getTabListDisplayName()Lnet/minecraft/network/chat/Component;");
        showHat = legacy ? null : b.method(info + "showHat()Z");
        listOrder = legacy ? null : b.method(info + "getTabListOrder()I");

        // Chunks: the client's chunk storage, its view center and light engine.
        chunkSource = b.method(LEVEL + "#getChunkSource()L" + CACHE + ";");
        storage = b.getter(CACHE + "#storage");
        chunks = b.getter(CACHE + "$Storage#chunks");
        centerX = b.getter(CACHE + "$Storage#viewCenterX");
        centerZ = b.getter(CACHE + "$Storage#viewCenterZ");
        light = b.method(CACHE + "#getLightEngine()Lnet/minecraft/world/level/lighting/LevelLightEngine;");
        center = b.constructor(GAME + "SetChunkCacheCenterPacket#<init>(II)V");
        chunk = b.constructor(GAME + "LevelChunkWithLightPacket#<init>(Lnet/minecraft/world/level/chunk/LevelChunk;"
                + "Lnet/minecraft/world/level/lighting/LevelLightEngine;Ljava/util/BitSet;Ljava/util/BitSet;)V");

        // Entities. Legacy entities make their own spawn packet; later releases need the server's
        // tracker for that, so the packet is built from the entity as the game's own would be.
        entities = b.method(LEVEL + "#entitiesForRendering()Ljava/lang/Iterable;");
        addPacket = legacy ? b.method(ENTITY + "#getAddEntityPacket()L" + TapBindings.PACKET + ";") : null;
        add = legacy ? null : b.constructor(GAME + "AddEntityPacket#<init>(ILjava/util/UUID;DDDFF"
                + "Lnet/minecraft/world/entity/EntityType;ILnet/minecraft/world/phys/Vec3;D)V");
        id = b.method(ENTITY + "#getId()I");
        uuid = b.method(ENTITY + "#getUUID()Ljava/util/UUID;");
        x = b.method(ENTITY + "#getX()D");
        y = b.method(ENTITY + "#getY()D");
        z = b.method(ENTITY + "#getZ()D");
        xRot = b.method(ENTITY + "#getXRot()F");
        yRot = b.method(ENTITY + "#getYRot()F");
        type = b.method(ENTITY + "#getType()Lnet/minecraft/world/entity/EntityType;");
        motion = b.method(ENTITY + "#getDeltaMovement()Lnet/minecraft/world/phys/Vec3;");
        headRot = b.method(ENTITY + "#getYHeadRot()F");
        attachedType = legacy ? null : b.type("net/minecraft/world/entity/decoration/BlockAttachedEntity");
        hangingType = legacy ? null : b.type("net/minecraft/world/entity/decoration/HangingEntity");
        fallingType = legacy ? null : b.type("net/minecraft/world/entity/item/FallingBlockEntity");
        projectileType = legacy ? null : b.type("net/minecraft/world/entity/projectile/Projectile");
        attachedPos = legacy ? null : b.method("net/minecraft/world/entity/decoration/BlockAttachedEntity#getPos()"
                + "Lnet/minecraft/core/BlockPos;");
        posX = legacy ? null : b.method("net/minecraft/core/Vec3i#getX()I");
        posY = legacy ? null : b.method("net/minecraft/core/Vec3i#getY()I");
        posZ = legacy ? null : b.method("net/minecraft/core/Vec3i#getZ()I");
        direction = legacy ? null : b.method(ENTITY + "#getDirection()Lnet/minecraft/core/Direction;");
        directionData = legacy ? null : b.method("net/minecraft/core/Direction#get3DDataValue()I");
        blockState = legacy ? null : b.method("net/minecraft/world/entity/item/FallingBlockEntity#getBlockState()"
                + "Lnet/minecraft/world/level/block/state/BlockState;");
        blockId = legacy ? null : b.staticMethod("net/minecraft/world/level/block/Block#getId("
                + "Lnet/minecraft/world/level/block/state/BlockState;)I");
        owner = legacy ? null : b.method("net/minecraft/world/entity/projectile/Projectile#getOwner()L" + ENTITY + ";");
        entityData = b.method(ENTITY + "#getEntityData()Lnet/minecraft/network/syncher/SynchedEntityData;");
        nonDefault = b.method("net/minecraft/network/syncher/SynchedEntityData#getNonDefaultValues()Ljava/util/List;");
        dataPacket = b.constructor(GAME + "SetEntityDataPacket#<init>(ILjava/util/List;)V");
        livingType = b.type("net/minecraft/world/entity/LivingEntity");
        slots = b.type("net/minecraft/world/entity/EquipmentSlot").getEnumConstants();
        itemBySlot = b.method("net/minecraft/world/entity/LivingEntity#getItemBySlot("
                + "Lnet/minecraft/world/entity/EquipmentSlot;)Lnet/minecraft/world/item/ItemStack;");
        emptyItem = b.method("net/minecraft/world/item/ItemStack#isEmpty()Z");
        pair = MethodHandles.publicLookup().findStatic(b.load("com.mojang.datafixers.util.Pair"), "of",
                b.signature("(Ljava/lang/Object;Ljava/lang/Object;)Lcom/mojang/datafixers/util/Pair;"));
        equipment = b.constructor(GAME + "SetEquipmentPacket#<init>(ILjava/util/List;)V");
        passengers = b.method(ENTITY + "#getPassengers()Ljava/util/List;");
        passengersPacket = b.constructor(GAME + "SetPassengersPacket#<init>(L" + ENTITY + ";)V");

        // The local player's position: absolute coordinates with no relative flags.
        vector = legacy ? null : b.constructor("net/minecraft/world/phys/Vec3#<init>(DDD)V");
        moveRotation = legacy ? null : b.constructor("net/minecraft/world/entity/PositionMoveRotation#<init>("
                + "Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;FF)V");
        position = b.constructor(GAME + "PlayerPositionPacket#<init>" + (legacy
                ? "(DDDFFLjava/util/Set;I)V"
                : "(ILnet/minecraft/world/entity/PositionMoveRotation;Ljava/util/Set;)V"));
    }

    /**
     * The channel of the world the client has joined, or null while it has no connection, level
     * or player.
     */
    Object channel() {
        var listener = TapBindings.call(connection, minecraft);
        if (listener == null || TapBindings.call(level, minecraft) == null
                || TapBindings.call(player, minecraft) == null) {
            return null;
        }
        return TapBindings.call(channel, TapBindings.call(manager, listener));
    }

    /**
     * Runs on the client thread. Writes the snapshot frames of channel's world to sink and returns
     * the pose the player's position frame carried.
     */
    Pose capture(Object channel, ReplayWorldSnapshot.Sink sink) {
        if (channel != channel()) {
            throw new IllegalStateException("Replay world changed before snapshot");
        }
        Object listener = TapBindings.call(connection, minecraft);
        Object player = TapBindings.call(this.player, minecraft), level = TapBindings.call(this.level, minecraft);
        Object lookup = TapBindings.call(registryAccess, listener);
        Object play = protocol(channel);

        encode(b.legacy ? b.login : loginInfo, TapBindings.call(success, TapBindings.call(profile, player)),
                frame -> sink.login(channel, sink.borrowDecoderInput(frame)));
        if (!b.legacy) {
            // No registry was recorded, so every synchronized registry is written in full, then the
            // finish that moves playback into PLAY.
            registries.emit(lookup, registries.dispatch(configInfo), new HashSet<>(), true,
                    frame -> sink.registry(channel, sink.borrowDecoderInput(frame)));
            encode(configInfo, finish, frame -> sink.frame(channel, ReplayPacketTap.Phase.CONFIGURATION,
                    sink.borrowDecoderInput(frame), false));
        }
        Map<?, ?> infos = (Map<?, ?>) TapBindings.call(infoMap, listener);
        encode(play, join(listener, player, level, lookup, infos.size()), frame -> sink.frame(channel,
                ReplayPacketTap.Phase.PLAY, sink.borrowDecoderInput(frame), true));

        // Player entries come before the entities, since a player entity is only added for a
        // known entry.
        frame(channel, sink, play, playerInfo(listener, lookup, infos));
        Object source = TapBindings.call(chunkSource, level), storage = TapBindings.call(this.storage, source);
        frame(channel, sink, play,
                TapBindings.call(center, TapBindings.call(centerX, storage), TapBindings.call(centerZ, storage)));
        Object engine = TapBindings.call(light, source);
        var loaded = (AtomicReferenceArray<?>) TapBindings.call(chunks, storage);
        for (int i = 0; i < loaded.length(); i++) {
            Object levelChunk = loaded.get(i);
            if (levelChunk != null) {
                // Null filters send every light section.
                frame(channel, sink, play, TapBindings.call(chunk, levelChunk, engine, null, null));
            }
        }

        // As the server pairs an entity: spawn, non-default data and worn items; riders follow
        // once every entity exists.
        List<Object> vehicles = new ArrayList<>();
        for (Object entity : (Iterable<?>) TapBindings.call(entities, level)) {
            if (entity != player) {
                frame(channel, sink, play, b.legacy ? TapBindings.call(addPacket, entity) : spawn(entity));
            }
            int entityId = (Integer) TapBindings.call(id, entity);
            Object values = TapBindings.call(nonDefault, TapBindings.call(entityData, entity));
            if (values != null) {
                frame(channel, sink, play, TapBindings.call(dataPacket, entityId, values));
            }
            if (livingType.isInstance(entity)) {
                List<Object> worn = new ArrayList<>();
                for (Object slot : slots) {
                    Object item = TapBindings.call(itemBySlot, entity, slot);
                    if (!(Boolean) TapBindings.call(emptyItem, item)) worn.add(TapBindings.call(pair, slot, item));
                }
                if (!worn.isEmpty()) frame(channel, sink, play, TapBindings.call(equipment, entityId, worn));
            }
            if (!((List<?>) TapBindings.call(passengers, entity)).isEmpty()) vehicles.add(entity);
        }
        for (Object vehicle : vehicles) frame(channel, sink, play, TapBindings.call(passengersPacket, vehicle));
        return movement(channel, sink, null);
    }

    /**
     * Writes a position frame when the local player moved or turned since last, and returns the
     * pose now written; without a player, last is kept.
     */
    Pose movement(Object channel, ReplayPacketTap.Sink sink, Pose last) {
        Object local = TapBindings.call(player, minecraft);
        if (local == null) {
            return last;
        }
        var pose = new Pose((Double) TapBindings.call(x, local), (Double) TapBindings.call(y, local),
                (Double) TapBindings.call(z, local), (Float) TapBindings.call(yRot, local),
                (Float) TapBindings.call(xRot, local));
        if (pose.equals(last)) {
            return last;
        }
        // Teleport id 0: playback drops the client's acknowledgement.
        Object packet = b.legacy
                ? TapBindings.call(position, pose.x, pose.y, pose.z, pose.yaw, pose.pitch, Set.of(), 0)
                : TapBindings.call(position, 0, TapBindings.call(moveRotation, TapBindings.call(vector,
                        pose.x, pose.y, pose.z), TapBindings.call(motion, local), pose.yaw, pose.pitch), Set.of());
        frame(channel, sink, protocol(channel), packet);
        return pose;
    }

    /**
     * Legacy bindings encode play packets through the PLAY connection protocol. Later releases use
     * the inbound PLAY protocol info of the channel's decoder, which carries the live registries.
     */
    private Object protocol(Object channel) {
        if (b.legacy) {
            return b.play;
        }
        Object decoder = TapBindings.call(b.handler, TapBindings.call(b.pipeline, channel), b.decoder);
        Object info = decoder == null ? null : TapBindings.call(b.info, decoder);
        if (info == null || TapBindings.call(b.phase, info) != b.play) {
            throw new IllegalStateException("No inbound PLAY protocol for a replay snapshot on " + release);
        }
        return info;
    }

    private void encode(Object protocol, Object packet, Consumer<Object> frames) {
        if (b.legacy) b.objects.encode(protocol, packet, frames);
        else registries.encode(protocol, packet, frames);
    }

    private void frame(Object channel, ReplayPacketTap.Sink sink, Object protocol, Object packet) {
        encode(protocol, packet, buffer -> sink.frame(channel, ReplayPacketTap.Phase.PLAY,
                sink.borrowDecoderInput(buffer), false));
    }

    private Object join(Object listener, Object player, Object level, Object lookup, int online) {
        Object data = TapBindings.call(levelData, level), mode = TapBindings.call(gameMode, minecraft);
        Object id = TapBindings.call(this.id, player), hard = TapBindings.call(hardcore, data);
        Object current = TapBindings.call(playerMode, mode), previous = TapBindings.call(previousMode, mode);
        Object worlds = TapBindings.call(levels, listener), key = TapBindings.call(dimension, level);
        Object kind = TapBindings.call(dimensionType, level);
        Object seed = TapBindings.call(zoomSeed, TapBindings.call(biomes, level));
        Object radius = TapBindings.call(chunkRadius, listener);
        Object simulation = TapBindings.call(simulationDistance, listener);
        Object reduced = TapBindings.call(reducedDebug, player), death = TapBindings.call(deathScreen, player);
        Object isDebug = TapBindings.call(debug, level), isFlat = TapBindings.call(flat, data);
        Object lastDeath = TapBindings.call(deathLocation, player);
        Object cooldown = TapBindings.call(portalCooldown, player);
        // The client keeps no player limit, so the online count stands in for it.
        if (b.legacy) {
            return TapBindings.call(join, id, hard, current, previous, worlds, lookup, kind, key, seed, online,
                    radius, simulation, reduced, death, isDebug, isFlat, lastDeath, cooldown);
        }
        Object spawn = TapBindings.call(spawnInfo, kind, key, seed, current, previous, isDebug, isFlat, lastDeath,
                cooldown, TapBindings.call(seaLevel, level));
        List<Object> arguments = new ArrayList<>(List.of(id, hard, worlds, online, radius, simulation, reduced, death,
                TapBindings.call(limitedCrafting, player), spawn, false));
        // A replay is offline: secure chat is not enforced and, where the join says so, online mode
        // is off.
        if (onlineModeJoin) arguments.add(false);
        return TapBindings.call(join, arguments.toArray());
    }

    /**
     * Writes every known entry with every action, as the packet itself would, then reads the bytes
     * back as the packet. No chat session is carried.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object playerInfo(Object listener, Object lookup, Map<?, ?> infos) {
        Collection<?> shown = (Collection<?>) TapBindings.call(listed, listener);
        EnumSet<?> actions = EnumSet.allOf((Class) actionType);
        Object[] packet = new Object[1];
        Consumer<Object> body = buf -> {
            TapBindings.call(writeSet, buf, actions, actionType);
            TapBindings.call(writeCount, buf, infos.size());
            for (var known : infos.entrySet()) {
                Object info = known.getValue();
                Object gameProfile = TapBindings.call(infoProfile, info);
                Object row = b.legacy
                        ? TapBindings.call(entry, known.getKey(), gameProfile, shown.contains(info),
                                TapBindings.call(latency, info), TapBindings.call(infoMode, info),
                                TapBindings.call(displayName, info), null)
                        : TapBindings.call(entry, known.getKey(), gameProfile, shown.contains(info),
                                TapBindings.call(latency, info), TapBindings.call(infoMode, info),
                                TapBindings.call(displayName, info), TapBindings.call(showHat, info),
                                TapBindings.call(listOrder, info), null);
                TapBindings.call(writeId, buf, known.getKey());
                for (Object action : actions) TapBindings.call(write, TapBindings.call(writer, action), buf, row);
            }
            packet[0] = b.legacy ? TapBindings.call(infoRead, buf) : TapBindings.call(infoDecode, infoCodec, buf);
        };
        if (b.legacy) {
            b.objects.packetBuffer(body);
        } else {
            registries.buffer(raw -> body.accept(TapBindings.call(infoBuffer, raw, lookup)));
        }
        return packet[0];
    }

    /**
     * The spawn packet as the game builds it for this entity: a block-attached entity is placed at
     * its block and a hanging one carries its facing, a falling block its state id and a
     * projectile its owner's id.
     */
    private Object spawn(Object entity) {
        boolean attached = attachedType.isInstance(entity);
        Object block = attached ? TapBindings.call(attachedPos, entity) : null;
        int data = 0;
        if (hangingType.isInstance(entity)) {
            data = (Integer) TapBindings.call(directionData, TapBindings.call(direction, entity));
        } else if (fallingType.isInstance(entity)) {
            data = (Integer) TapBindings.call(blockId, TapBindings.call(blockState, entity));
        } else if (projectileType.isInstance(entity)) {
            Object shooter = TapBindings.call(owner, entity);
            data = shooter == null ? 0 : (Integer) TapBindings.call(id, shooter);
        }
        return TapBindings.call(add, TapBindings.call(id, entity), TapBindings.call(uuid, entity),
                attached ? (double) (Integer) TapBindings.call(posX, block) : (Double) TapBindings.call(x, entity),
                attached ? (double) (Integer) TapBindings.call(posY, block) : (Double) TapBindings.call(y, entity),
                attached ? (double) (Integer) TapBindings.call(posZ, block) : (Double) TapBindings.call(z, entity),
                TapBindings.call(xRot, entity), TapBindings.call(yRot, entity), TapBindings.call(type, entity), data,
                TapBindings.call(motion, entity), (double) (Float) TapBindings.call(headRot, entity));
    }
}
