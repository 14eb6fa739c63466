/*
 * Buffers the packets of one configuration pass, then dispatches them in recorded order. stage
 * records each packet and checks size limits. Recorded registry packets are kept in order, while
 * supplement packets, which carry full entries, are kept by registry key. restore rebuilds each
 * recorded registry packet from the next slice of its key's supplement, after checking that ids
 * and data agree. It then dispatches any unused supplements and clears all state for the next
 * pass.
 */
package neutron.adapter.common.replay.play;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

final class RegistryEpoch {
  interface Dispatch { void handle(Object packet) throws Exception; }
  /**
   * Non-registry packets are stored with a null key and no entries.
   */
  private record Part(Object packet, Object key, List<?> entries) {}

  private final List<Part> ordered = new ArrayList<>();
  private final Map<Object, Part> full = new LinkedHashMap<>();
  private final ReplayBindings b;
  private final String id;
  private static final String ENTRY =
      "net/minecraft/core/RegistrySynchronization$PackedRegistryEntry";
  /**
   * Running byte total of staged packets; restore resets it to zero.
   */
  private int bytes;

  RegistryEpoch(ReplayBindings b, int protocol) {
    this.b = b;
    // The accessor for an entry id returns a different type for protocols below 774.
    id = ENTRY + "#id()Lnet/minecraft/resources/"
        + (protocol < 774 ? "ResourceLocation;" : "Identifier;");
  }

  void stage(Object packet, boolean registry, boolean supplement, int length) throws Exception {
    // Caps staging at 134,217,728 bytes and 16,384 packets. Writing the test as length > limit −
    // bytes prevents the int sum from overflowing.
    if (length > 134_217_728 - bytes || ordered.size() + full.size() >= 16_384)
      throw new IOException("Replay configuration exceeds staging limit");
    bytes += length;
    if (!registry) {
      ordered.add(new Part(packet, null, List.of()));
      return;
    }

    Object key = b.call(
        "net/minecraft/network/protocol/configuration/ClientboundRegistryDataPacket#registry()Lnet/minecraft/resources/ResourceKey;",
        packet);
    List<?> entries = (List<?>) b.call(
        "net/minecraft/network/protocol/configuration/ClientboundRegistryDataPacket#entries()Ljava/util/List;",
        packet);
    Part part = new Part(packet, key, entries);
    // A key may have only one supplement, and every supplement entry must carry materialized data.
    if (supplement) {
      if (full.putIfAbsent(key, part) != null)
        throw new IOException("Duplicate registry supplement for " + key);
      for (Object entry : entries) requireData(entry);
    } else ordered.add(part);
  }

  /**
   * Example: key K was recorded as two packets of 3 and 2 entries and has a 5-entry supplement.
   * The first packet gets slice 0..3 and the second gets 3..5, and consumed[K] = 5 matches. A
   * 4-entry supplement fails as truncated, and a 6-entry one fails as having extra entries.
   */
  void restore(Dispatch dispatch) throws Exception {
    Map<Object, Integer> consumed = new LinkedHashMap<>();
    for (Part part : ordered) {
      Part replacement = full.get(part.key);
      if (replacement == null) {
        // Without a supplement, the recorded entries must carry their own data.
        for (Object entry : part.entries) requireData(entry);
        dispatch.handle(part.packet);
        continue;
      }
      int start = consumed.getOrDefault(part.key, 0);
      int end = start + part.entries.size();
      if (end > replacement.entries.size())
        throw new IOException("Truncated registry supplement for " + part.key);
      List<?> slice = replacement.entries.subList(start, end);
      for (int i = 0; i < slice.size(); i++) {
        Object original = part.entries.get(i), restored = slice.get(i);
        // Ids must match pair by pair, and a recorded entry that has data must also equal the
        // supplement entry as a whole.
        if (!b.call(id, original).equals(b.call(id, restored))
            || data(original).isPresent() && !original.equals(restored))
          throw new IOException(
              "Registry supplement disagrees with recorded entries for " + part.key);
      }
      consumed.put(part.key, end);
      dispatch.handle(b.construct(
          "net/minecraft/network/protocol/configuration/ClientboundRegistryDataPacket",
          "(Lnet/minecraft/resources/ResourceKey;Ljava/util/List;)V", part.key, slice));
    }
    // Supplements with no recorded packet are dispatched after all recorded packets, in the order
    // they were staged.
    for (Part part : full.values()) {
      Integer count = consumed.get(part.key);
      if (count == null) dispatch.handle(part.packet);
      else if (count != part.entries.size())
        throw new IOException("Unexpected extra registry entries for " + part.key);
    }
    // State is cleared only when every packet was dispatched; an exception leaves the staged
    // packets in place.
    ordered.clear();
    full.clear();
    bytes = 0;
  }

  private Optional<?> data(Object entry) throws Exception {
    return (Optional<?>) b.call(ENTRY + "#data()Ljava/util/Optional;", entry);
  }

  private void requireData(Object entry) throws Exception {
    if (data(entry).isEmpty())
      throw new IOException("Missing materialized registry entry " + b.call(id, entry));
  }
}
