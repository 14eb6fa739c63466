/*
 * Builds vanilla client networking state over an already framed replay transport using reflective
 * bindings. First, `loginProfile` decodes the recorded login-success packet and returns its
 * GameProfile. `install` then builds a telemetry manager and, depending on protocol, either binds
 * a play listener directly or prepares a configuration-phase listener. Protocol 763 uses the older
 * ConnectionProtocol path and switches the connection straight to PLAY. Later protocols build a
 * CommonListenerCookie and register the clientbound and serverbound configuration protocols.
 * `offlineJoin` is static and independent of instance state.
 */
package neutron.adapter.common.replay.play;

import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Creates vanilla client state for an already framed Neutron replay connection. */
final class VanillaBootstrap {
   static final String MC = "net/minecraft/client/Minecraft";
   static final String MP = "net/minecraft/client/multiplayer/";
   static final String SCREEN = "net/minecraft/client/gui/screens/Screen";
   static final String TELE = "net/minecraft/client/telemetry/";
   static final String PROFILE = "com/mojang/authlib/GameProfile";
   static final String PACKET = "net/minecraft/network/protocol/Packet";
   static final String INFO = "net/minecraft/network/ProtocolInfo";
   static final String PROTOCOL = "net/minecraft/network/ConnectionProtocol";
   static final String CONFIG =
      "net/minecraft/network/protocol/configuration/ConfigurationProtocols";

   final EmbeddedTransport transport;
   final ReplayBindings bindings;
   final int protocol;
   final Object mc;
   final Object menu;

   VanillaBootstrap(final EmbeddedTransport transport, final int protocol, final Object mc, final Object menu) {
      this.transport = transport;
      // Reuses the transport's own bindings, so decoding and listener setup resolve members
      // through the same lookup.
      this.bindings = transport.b;
      this.protocol = protocol;
      this.mc = mc;
      this.menu = menu;
   }

   /** Consumes one encoded login success and returns its GameProfile. */
   Object loginProfile(final byte[] bytes) throws Exception {
      // The wrapped buffer is owned here and released in the finally block on every path,
      // including decode failures.
      final Object raw = transport.wrap(bytes);
      try {
         final Object packet;
         // On protocol 763 the packet id is read as a VarInt first, and the LOGIN protocol creates
         // the packet for the transport's flow from the remaining bytes.
         if (protocol == 763) {
            final String buf = "net/minecraft/network/FriendlyByteBuf";
            final Object friendly = bindings.construct(buf, "(Lio/netty/buffer/ByteBuf;)V", raw);
            final Object id = bindings.call(buf + "#readVarInt()I", friendly);
            final String create = PROTOCOL + "#createPacket"
               + "(Lnet/minecraft/network/protocol/PacketFlow;IL" + buf + ";)L" + PACKET + ";";
            packet = bindings.call(create, bindings.field(PROTOCOL + "#LOGIN", null), transport.flow, id, friendly);
         } else {
            final String protocol = "net/minecraft/network/protocol/login/LoginProtocols#CLIENTBOUND";
            final Object info = bindings.field(protocol, null);
            // Later protocols decode the id and body together with the clientbound login codec,
            // reading straight from the raw buffer.
            final Object codec = bindings.call(INFO + "#codec()Lnet/minecraft/network/codec/StreamCodec;", info);
            packet = bindings.call("net/minecraft/network/codec/StreamDecoder#decode"
               + "(Ljava/lang/Object;)Ljava/lang/Object;", codec, raw);
         }
         final String success =
            "net/minecraft/network/protocol/login/Clientbound"
               + (protocol == 763 ? "GameProfilePacket" : "LoginFinishedPacket");
         // Two checks must both pass: the decoded packet must be the login-success type, and the
         // buffer must have zero readable bytes left, so any trailing byte rejects the recording.
         if (!bindings.type(success).isInstance(packet)
               || (int)bindings.type("io/netty/buffer/ByteBuf").getMethod("readableBytes").invoke(raw) != 0) {
            throw new IOException("Expected a complete recorded login success");
         }
         // The accessor is `getGameProfile` on protocol 763 and `gameProfile` otherwise.
         return bindings.call(success + (protocol == 763 ? "#getGameProfile" : "#gameProfile")
            + "()Lcom/mojang/authlib/GameProfile;", packet);
      } finally {
         transport.release(raw);
      }
   }

   /** Forces offline mode without mutating the recorded packet. */
   static Object offlineJoin(final ReplayBindings bindings, final int protocol, final Object packet) throws ReflectiveOperationException {
      final String join = "net/minecraft/network/protocol/game/ClientboundLoginPacket";
      // Below protocol 776, or when `onlineMode` is already false, the recorded packet is returned
      // as it is.
      if (protocol < 776 || !(boolean)bindings.field(join + "#onlineMode", packet)) {
         return packet;
      }
      // Builds a new packet that carries every other read field over and passes false for the two
      // trailing boolean parameters, leaving the original packet untouched.
      return bindings.construct(join,
         "(IZLjava/util/Set;IIIZZZLnet/minecraft/network/protocol/game/CommonPlayerSpawnInfo;ZZ)V",
         bindings.field(join + "#playerId", packet),
         bindings.field(join + "#hardcore", packet),
         bindings.field(join + "#levels", packet),
         bindings.field(join + "#maxPlayers", packet),
         bindings.field(join + "#chunkRadius", packet),
         bindings.field(join + "#simulationDistance", packet),
         bindings.field(join + "#reducedDebugInfo", packet),
         bindings.field(join + "#showDeathScreen", packet),
         bindings.field(join + "#doLimitedCrafting", packet),
         bindings.field(join + "#commonPlayerSpawnInfo", packet),
         false, false);
   }

   /** Installs vanilla's post-login listener for the current protocol phase. */
   void install(final Object profile, final boolean needsReplayServer) throws Exception {
      final Object disabled = bindings.field(TELE + "TelemetryEventSender#DISABLED", null);
      final String telemetry = "net/minecraft/client/telemetry/WorldSessionTelemetryManager";
      final String telemetryArgs = "(Lnet/minecraft/client/telemetry/TelemetryEventSender;ZLjava/time/Duration;Ljava/lang/String;";
      // Telemetry uses the DISABLED sender; from protocol 776 the constructor takes an extra UUID,
      // and a fresh random one is made on each call.
      final Object manager = protocol >= 776
         ? bindings.construct(telemetry, telemetryArgs + "Ljava/util/UUID;)V",
            disabled, false, Duration.ZERO, null, UUID.randomUUID())
         : bindings.construct(telemetry, telemetryArgs + ")V",
            disabled, false, Duration.ZERO, null);
      final Object conn = transport.connection;

      // Protocol 763 has no configuration phase. The play listener is built directly, the
      // connection is switched to PLAY, and only then is the listener attached.
      if (protocol == 763) {
         final String data = MP + "ServerData";
         final Object server = bindings.construct(data, "(Ljava/lang/String;Ljava/lang/String;Z)V", "Replay", "", false);
         final Object listener = bindings.construct(MP + "ClientPacketListener",
               "(Lnet/minecraft/client/Minecraft;Lnet/minecraft/client/gui/screens/Screen;Lnet/minecraft/network/Connection;L" + data + ";Lcom/mojang/authlib/GameProfile;L" + telemetry
               + ";)V", mc, menu, conn, server, profile, manager);
         final String state = "net/minecraft/network/Connection#setProtocol(Lnet/minecraft/network/ConnectionProtocol;)V";
         bindings.call(state, conn, bindings.field(PROTOCOL + "#PLAY", null));
         final String packetListener = "net/minecraft/network/Connection#setListener"
            + "(Lnet/minecraft/network/PacketListener;)V";
         bindings.call(packetListener, conn, listener);
         return;
      }

      // Builds a fresh client registry layer stack and passes its frozen composite view to the
      // cookie.
      final Object layers = bindings.call(MP + "ClientRegistryLayer#createRegistryAccess()L"
         + "net/minecraft/core/LayeredRegistryAccess;", null);
      final Object registries = bindings.call("net/minecraft/core/LayeredRegistryAccess#compositeAccess()L"
         + "net/minecraft/core/RegistryAccess$Frozen;", layers);
      final Object flags = bindings.field("net/minecraft/world/flag/FeatureFlags#DEFAULT_FLAGS", null);
      final String links = "net/minecraft/server/ServerLinks";
      final Object emptyLinks = bindings.field(links + "#EMPTY", null);
      final String cookieType = MP + "CommonListenerCookie";
      final String frozen = "net/minecraft/core/RegistryAccess$Frozen";
      final String common = "Lcom/mojang/authlib/GameProfile;L" + telemetry + ";L" + frozen
         + ";Lnet/minecraft/world/flag/FeatureFlagSet;Ljava/lang/String;L" + MP
         + "ServerData;L" + SCREEN
         + ";Ljava/util/Map;Lnet/minecraft/client/gui/components/ChatComponent$State;Ljava/util/Map;L"
         + links + ";";
      final Object cookie;
      // On protocol 769 the cookie takes only the shared arguments, with null for the String, the
      // ServerData and the chat state, and the menu as the screen.
      if (protocol == 769) {
         cookie = bindings.construct(cookieType, "(" + common + ")V",
            profile, manager, registries, flags, null, null, menu,
            new HashMap<>(), null, Map.of(), emptyLinks);
      } else {
         final String dataType = MP + "ServerData";
         // A ServerData of type OTHER is created only when the caller asks for it; otherwise the
         // cookie receives null.
         final Object server = needsReplayServer
            ? bindings.construct(dataType, "(Ljava/lang/String;Ljava/lang/String;L" + dataType + "$Type;)V", "Neutron Replay",
               "neutron-replay.invalid", bindings.field(dataType + "$Type#OTHER", null))
            : null;
         final String tracker = MP + "LevelLoadTracker";
         // Newer cookies also take a fresh LevelLoadTracker up front, plus a trailing mutable map
         // and the flag true after the shared arguments.
         cookie = bindings.construct(cookieType, "(L" + tracker + ";" + common
            + "Ljava/util/Map;Z)V", bindings.construct(tracker, "()V"), profile, manager,
            registries, flags, null, server, menu,
            new HashMap<>(), null, Map.of(), emptyLinks, new HashMap<>(), true);
      }
      final Object listener = bindings.construct(MP + "ClientConfigurationPacketListenerImpl",
            "(Lnet/minecraft/client/Minecraft;Lnet/minecraft/network/Connection;L" + cookieType + ";)V", mc, conn, cookie);
      final String protocolInfo = "net/minecraft/network/ProtocolInfo";
      final String listenerType = "net/minecraft/network/PacketListener";
      // The inbound side is set to clientbound configuration together with the new listener, then
      // the outbound side to serverbound configuration, so both directions end in the
      // configuration phase.
      bindings.call("net/minecraft/network/Connection#setupInboundProtocol"
            + "(L" + protocolInfo + ";L" + listenerType + ";)V", conn,
         bindings.field(CONFIG + "#CLIENTBOUND", null), listener);
      bindings.call("net/minecraft/network/Connection#setupOutboundProtocol(L" + protocolInfo + ";)V",
         conn, bindings.field(CONFIG + "#SERVERBOUND", null));
   }
}
