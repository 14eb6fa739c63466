/*
 * Loads a bundled tab-separated table once, at class initialization, into two maps: group id to
 * name, and namespaced item key to group id.
 */
package neutron.adapter.common.binding;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/** Item group ids and names loaded from a bundled tab-separated table. */
final class LegacyItemGroups {
  private static final Map<String, Integer> IDS = new HashMap<>();
  private static final Map<Integer, String> NAMES = new HashMap<>();

  static {
    // Each line holds an id, a name and an optional space-separated key list; for example,
    // 4<TAB>Tools<TAB>a b maps 4 to Tools and both minecraft:a and minecraft:b to 4. A missing
    // resource, a malformed line or a repeated key fails class initialization.
    InputStream stream = LegacyItemGroups.class.getResourceAsStream(
        "/neutron/inventory/legacy-groups.tsv");
    try (BufferedReader lines = new BufferedReader(new InputStreamReader(
        Objects.requireNonNull(stream), StandardCharsets.UTF_8))) {
      String line;
      while ((line = lines.readLine()) != null) {
        String[] columns = line.split("\t");
        int id = Integer.parseInt(columns[0]);
        NAMES.put(id, columns[1]);
        if (columns.length == 2) continue;
        for (String key : columns[2].split(" ")) {
          if (IDS.put("minecraft:" + key, id) != null) {
            throw new IllegalStateException("Duplicate item " + key);
          }
        }
      }
    } catch (IOException failure) {
      throw new ExceptionInInitializerError(failure);
    }
  }

  static int id(String key) {
    // Unknown keys give 0, and keys must include the minecraft: prefix to match.
    return IDS.getOrDefault(key, 0);
  }

  static String name(int id) {
    // Null for an id that is not in the table.
    return NAMES.get(id);
  }

  private LegacyItemGroups() {}
}
