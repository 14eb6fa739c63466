/*
 * Maps each decoded clientbound packet to a PlaybackOrder event, so replay code can check the
 * recorded packet order without depending on concrete packet classes. The constructor resolves
 * every packet class it knows through ReplayBindings and picks class names by protocol: protocol
 * 763 uses the game package for the tag and disconnect packets and has no configuration-phase
 * packets, while other protocols use the common and configuration packages. classify then looks up
 * each packet by its exact runtime class. The tag packet is the exception: it is matched by
 * instance, and its event depends on the current phase.
 */
package neutron.adapter.common.replay.play;

import java.util.HashMap;
import java.util.Map;

/** Maps clientbound packet classes to playback order events. */
final class PacketPolicy {
  static final String GAME = "net/minecraft/network/protocol/game/Clientbound";
  static final String CONFIG =
      "net/minecraft/network/protocol/configuration/Clientbound";
  static final String REGISTRY_PACKET =
      "net/minecraft/network/protocol/configuration/ClientboundRegistryDataPacket";
  static final String COMMON = "net/minecraft/network/protocol/common/Clientbound";
  static final String BUNDLE = "net/minecraft/network/protocol/BundlePacket";
  /**
   * Keyed by exact class, so a subclass of a mapped packet is not found here and falls through to
   * SKIP in classify.
   */
  private final Map<Class<?>, PlaybackOrder.Event> events = new HashMap<>();
  final Class<?> bundle, tags;

  /**
   * Throws ClassNotFoundException as soon as any listed name fails to resolve, so no partial
   * policy is ever built.
   */
  PacketPolicy(ReplayBindings b, int protocol) throws ClassNotFoundException {
    bundle = b.type(BUNDLE);
    tags = b.type((protocol == 763 ? GAME : COMMON) + "UpdateTagsPacket");
    events.put(
        b.type("net/minecraft/network/protocol/game/ClientboundLoginPacket"),
        PlaybackOrder.Event.JOIN);
    events.put(
        b.type((protocol == 763 ? GAME : COMMON) + "DisconnectPacket"),
        PlaybackOrder.Event.DISCONNECT);
    // Protocol 763 starts directly in PLAY (see PlaybackOrder), so the configuration events are
    // registered only for other protocols.
    if (protocol != 763) {
      events.put(
          b.type(REGISTRY_PACKET),
          PlaybackOrder.Event.REGISTRY);
      events.put(
          b.type("net/minecraft/network/protocol/configuration/ClientboundUpdateEnabledFeaturesPacket"),
          PlaybackOrder.Event.CONFIG_DATA);
      events.put(
          b.type("net/minecraft/network/protocol/configuration/ClientboundFinishConfigurationPacket"),
          PlaybackOrder.Event.FINISH);
      events.put(
          b.type("net/minecraft/network/protocol/game/ClientboundStartConfigurationPacket"),
          PlaybackOrder.Event.RECONFIGURE);
    }
    // Each suffix is appended to GAME; names such as MoveEntityPacket$Pos keep the '$' so they
    // resolve to nested classes.
    for (String suffix : WORLD_PACKETS.split(" ")) {
      events.put(
          b.type(GAME + suffix),
          PlaybackOrder.Event.WORLD);
    }
    // The held-slot packet has a different class name under protocol 763; both names map to WORLD.
    events.put(
        b.type(GAME + (protocol == 763 ? "SetCarriedItemPacket" : "SetHeldSlotPacket")),
        PlaybackOrder.Event.WORLD);
    if (protocol != 763) {
      events.put(
          b.type("net/minecraft/network/protocol/game/ClientboundResetScorePacket"),
          PlaybackOrder.Event.WORLD);
    }
    events.put(
        b.type(GAME + (protocol == 763 ? "AddPlayerPacket" : "EntityPositionSyncPacket")),
        PlaybackOrder.Event.WORLD);
  }

  /**
   * The tag check runs before the map lookup, so a tag packet yields CONFIG_DATA while configuring
   * and WORLD in play; any other unmapped packet yields SKIP.
   */
  PlaybackOrder.Event classify(Object packet, boolean configuration) {
    if (tags.isInstance(packet))
      return configuration ? PlaybackOrder.Event.CONFIG_DATA : PlaybackOrder.Event.WORLD;
    return events.getOrDefault(packet.getClass(), PlaybackOrder.Event.SKIP);
  }

  /**
   * Space-separated suffixes for GAME, split with a single space as the separator, so names must
   * be separated by exactly one space.
   */
  static final String WORLD_PACKETS =
      "LevelChunkWithLightPacket LightUpdatePacket ForgetLevelChunkPacket"
          + " SectionBlocksUpdatePacket BlockUpdatePacket BlockEntityDataPacket"
          + " SetChunkCacheCenterPacket SetChunkCacheRadiusPacket SetDefaultSpawnPositionPacket"
          + " AddEntityPacket RemoveEntitiesPacket MoveEntityPacket$Pos MoveEntityPacket$Rot MoveEntityPacket$PosRot"
          + " SetEntityDataPacket SetEntityMotionPacket TeleportEntityPacket PlayerPositionPacket"
          + " RespawnPacket RotateHeadPacket ChunksBiomesPacket SetHealthPacket SetExperiencePacket UpdateAttributesPacket"
          + " SetPassengersPacket PlayerInfoUpdatePacket PlayerInfoRemovePacket"
          + " SetTimePacket GameEventPacket SetEquipmentPacket InitializeBorderPacket PlayerAbilitiesPacket"
          + " SetObjectivePacket SetDisplayObjectivePacket SetScorePacket SetPlayerTeamPacket"
          + " ContainerSetContentPacket ContainerSetSlotPacket";
}
