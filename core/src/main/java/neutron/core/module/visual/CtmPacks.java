/*
 * Holds the active set of connected-texture rules and answers lookups from render code. atlas
 * clears the previous state and calls load. load gets the pack list from CtmPackAtlas and uses
 * CtmPackFiles to find rule files in each file-backed pack. It then parses those files into
 * CtmPackRule objects, registers their sprites and indexes the rules that are accepted. The index
 * is published as one volatile reference only after install succeeds, so readers see either the
 * empty index or a complete one, and any failure in atlas leaves the empty index. On the modern
 * releases load reads the rules through the adapter's atlas resources instead and returns the
 * tiles for the adapter to add to the block atlas.
 */
package neutron.core.module.visual;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import neutron.core.mapping.Mappings;
import neutron.core.portable.features.render.CtmPackRule;
import neutron.spi.port.CtmAtlasAccess;

final class CtmPacks {
   private final Mappings mappings;
   private static final CtmPacks.Index EMPTY = new CtmPacks.Index();
   /**
    * Replaced whole and never changed after it is published, so hasRules, matches and tile read it
    * without locking.
    */
   private volatile CtmPacks.Index active;
   /**
    * The CtmPackAtlas of the current load; clear undoes its registrations.
    */
   private CtmPackAtlas bindings;

   CtmPacks(Object minecraft, Mappings mappings) {
      this.active = EMPTY;
      this.mappings = mappings;
   }

   /**
    * A null atlas, manager or mappings leaves the state cleared.
    */
   synchronized void atlas(Object atlas, Object manager) {
      this.clear();
      if (atlas != null && manager != null && this.mappings != null) {
         try {
            this.load(new CtmPackAtlas(atlas, manager, this.mappings));
         } catch (IOException | RuntimeException | ReflectiveOperationException | LinkageError ignored) {
            // Clearing again removes any sprites and namespace entry a partial load added.
            this.clear();
         }

      }
   }

   void load(CtmPackAtlas loader) throws ReflectiveOperationException, IOException {
      this.bindings = loader;
      CtmPackFiles discovery = new CtmPackFiles();
      List packs = loader.packs("minecraft");
      CtmPacks.Index index = new CtmPacks.Index();

      // Packs are walked from last to first, and i is stored as the entry's priority, so later
      // packs rank higher and register their sprites first.
      for(int i = packs.size() - 1; i >= 0; --i) {
         Object pack = packs.get(i);
         File file = loader.file(pack);
         if (file != null) {
            List<CtmPackRule> rules = new ArrayList<>();
            Iterator paths = discovery.list(file).iterator();

            while(paths.hasNext()) {
               String path = (String)paths.next();

               try {
                  Properties properties = loader.properties(pack, path);
                  // properties returns null when a later pack covers the same file; unreadable or
                  // invalid rule files are skipped.
                  if (properties != null) {
                     rules.add(new CtmPackRule(path, properties, loader::blockName));
                  }
               } catch (IOException | IllegalArgumentException ignored) {
               }
            }

            // Sorts by higher weight first within a pack; List.sort is stable, so equal weights
            // keep their sorted path order.
            rules.sort((first, second) -> Integer.compare(second.weight, first.weight));
            Iterator<CtmPackRule> ordered = rules.iterator();

            while(ordered.hasNext()) {
               CtmPackRule rule = ordered.next();
               String[] sprites = loader.register(rule);
               // A null from register drops only this rule.
               if (sprites != null) {
                  index.add(new CtmPacks.Entry(rule, sprites, i));
               }
            }
         }
      }

      // An empty index leads to clear instead of install, and the empty index stays active.
      if (!index.empty()) {
         loader.install();
         this.active = index;
      } else {
         this.clear();
      }
   }

   /**
    * The modern load: every pack's ctm rules through the adapter's resources, later packs first and
    * by weight within a pack, indexed as load does. A tile under textures/ is a sprite the atlas
    * already has; any other tile is returned, under its alias sprite name, for the atlas to add.
    */
   synchronized Map<String, String> load(CtmAtlasAccess.Resources resources) {
      this.clear();
      List<Object[]> found = new ArrayList<>();
      for (String folder : new String[] {"optifine/ctm", "mcpatcher/ctm"}) {
         List<String> paths = new ArrayList<>(resources.list(folder));
         paths.sort(null);
         for (String path : paths) {
            Properties properties = new Properties();
            try (InputStream input = resources.open(path)) {
               if (input == null) continue;
               properties.load(input);
               // Rule paths are relative to the minecraft domain, as in the packs' own folders.
               found.add(new Object[] {new CtmPackRule(CtmPackRule.path(path), properties, id -> null),
                     resources.priority(path)});
            } catch (IOException | IllegalArgumentException ignored) {
            }
         }
      }
      found.sort((first, second) -> {
         int byPack = Integer.compare((Integer) second[1], (Integer) first[1]);
         return byPack != 0 ? byPack : Integer.compare(((CtmPackRule) second[0]).weight, ((CtmPackRule) first[0]).weight);
      });
      CtmPacks.Index index = new CtmPacks.Index();
      Map<String, String> additions = new LinkedHashMap<>();
      for (Object[] entry : found) {
         CtmPackRule rule = (CtmPackRule) entry[0];
         String[] sprites = new String[rule.resources.length];
         for (int i = 0; i < sprites.length; ++i) {
            String file = rule.resources[i];
            String path = CtmPackRule.path(file);
            String domain = CtmPackRule.domain(file);
            if (path.startsWith("textures/")) {
               sprites[i] = domain + ":" + CtmPackRule.withoutPng(path.substring(9));
            } else {
               sprites[i] = "neutron_ctm:" + domain + "/" + CtmPackRule.withoutPng(path);
               additions.put(sprites[i], file);
            }
         }
         index.add(new CtmPacks.Entry(rule, sprites, (Integer) entry[1]));
      }
      this.active = index.empty() ? EMPTY : index;
      return additions;
   }

   /**
    * The empty index is published before the registrations are undone.
    */
   synchronized void clear() {
      this.active = EMPTY;
      if (this.bindings != null) {
         this.bindings.clear();
      }

      this.bindings = null;
   }

   boolean hasRules() {
      return !this.active.empty();
   }

   boolean matches(String block, String sprite, int face) {
      return this.active.find(block, sprite, face, false, 0) != null;
   }

   String tile(String block, String sprite, int face, int mask, int x, int y, int z) {
      CtmPacks.Entry entry = this.active.find(block, sprite, face, true, y);
      // The tile is the entry's sprite at the position rule.index returns for this face, mask and
      // position.
      return entry == null ? null : entry.sprites[entry.rule.index(face, mask, x, y, z)];
   }

   /**
    * packPriority is the pack's index in the list; a higher index means a later pack.
    */
   private static final class Entry {
      final CtmPackRule rule;
      final String[] sprites;
      final int packPriority;

      Entry(CtmPackRule rule, String[] sprites, int packPriority) {
         this.packPriority = packPriority;
         this.rule = rule;
         this.sprites = sprites;
      }
   }

   private static final class Index {
      final Map<String, List<CtmPacks.Entry>> bySprite;
      final Map<String, List<CtmPacks.Entry>> byBlock;

      private Index() {
         this.bySprite = new HashMap();
         this.byBlock = new HashMap();
      }

      boolean empty() {
         return this.bySprite.isEmpty() && this.byBlock.isEmpty();
      }

      void add(CtmPacks.Entry entry) {
         Iterator iterator;
         String key;
         // Rules without tile names are indexed by block id
         if (entry.rule.sprites.isEmpty()) {
            iterator = entry.rule.blocks.iterator();

            while(iterator.hasNext()) {
               key = (String)iterator.next();
               ((List)this.byBlock.computeIfAbsent(key, (unused) -> {
                  return new ArrayList();
               })).add(entry);
            }
         } else {
            iterator = entry.rule.sprites.iterator();

            while(iterator.hasNext()) {
               key = (String)iterator.next();
               ((List)this.bySprite.computeIfAbsent(key, (unused) -> {
                  return new ArrayList();
               })).add(entry);
            }
         }

      }

      /**
       * Faces outside 0 to 5 match nothing. A block-id rule replaces a tile rule only when it
       * comes from a strictly higher pack index. For example, a tile rule from pack 2 and a block
       * rule from pack 3 gives the block rule, while both from pack 2 gives the tile rule.
       */
      CtmPacks.Entry find(String block, String sprite, int face, boolean useHeight, int y) {
         if (face >= 0 && face < 6) {
            CtmPacks.Entry tile = this.first((List)this.bySprite.get(sprite), block, face, useHeight, y);
            CtmPacks.Entry byId = this.first((List)this.byBlock.get(block), block, face, useHeight, y);
            if (tile == null) {
               return byId;
            } else {
               return byId != null && byId.packPriority > tile.packPriority ? byId : tile;
            }
         } else {
            return null;
         }
      }

      /**
       * Returns the first entry whose face bit is set, whose Y range holds y when useHeight is
       * set, and whose block list is empty or contains block. Entries were added by descending
       * pack index and then by weight, so the highest-priority match comes first.
       */
      private CtmPacks.Entry first(List<CtmPacks.Entry> list, String block, int face, boolean useHeight, int y) {
         if (list == null) {
            return null;
         } else {
            for(int i = 0; i < list.size(); ++i) {
               CtmPacks.Entry entry = (CtmPacks.Entry)list.get(i);
               CtmPackRule rule = entry.rule;
               if ((rule.faces & 1 << face) != 0 && (!useHeight || y >= rule.minY && y <= rule.maxY) && (rule.blocks.isEmpty() || rule.blocks.contains(block))) {
                  return entry;
               }
            }

            return null;
         }
      }
   }
}
