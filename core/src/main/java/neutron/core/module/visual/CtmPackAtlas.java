/*
 * Connects connected-texture rules in resource packs to the game's block texture atlas through
 * reflection. It finds which pack owns a resource by asking each pack, from last to first, whether
 * the resource exists. It reads rule properties only from the pack that owns them, and it measures
 * candidate PNGs from their header before registering their sprites. Sprites whose files lie
 * outside textures/ are registered under the neutron_ctm namespace and mapped back to the real
 * resource. install then places a proxy resource manager for that namespace in the manager's
 * domain map. The expected order is register for each rule, then install; clear undoes the
 * namespace entry and every sprite this instance added.
 */
package neutron.core.module.visual;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import neutron.core.mapping.Mappings;
import neutron.core.portable.features.render.CtmPackRule;

final class CtmPackAtlas {
   private static final String ALIAS = "neutron_ctm";
   private final Mappings mappings;
   private final Object atlas;
   private final Object manager;
   private final Class<?> managers;
   /**
    * The atlas's own map of registered sprites, read by reflection; clear removes entries from it
    * directly.
    */
   private final Map<?, ?> atlasEntries;
   private final Method exists;
   private final Method open;
   private final Method register;
   private final Constructor<?> location;
   /**
    * The manager's own map from resource domain to resource manager; install and clear change the
    * game's state through it.
    */
   private final Map<String, Object> domains;
   /**
    * Maps an alias resource name under neutron_ctm:textures/ to the real resource location the
    * proxy forwards to.
    */
   private final Map<String, Object> aliasTargets = new HashMap();
   /**
    * Caches the pixel area for each resource, with 0 for unreadable or rejected images; the cache
    * stops growing at 4096 entries.
    */
   private final Map<String, Integer> pixels = new HashMap();
   private final Set<String> registered = new HashSet();
   private final Map<String, Object> addedSprites = new HashMap();
   /**
    * Total pixel area of all sprites accepted so far, checked against 4194304 across every
    * register call.
    */
   private int registeredPixels;
   /**
    * The proxy installed for the alias namespace, or null before install and after clear; register
    * compares the domain map's entry against it.
    */
   private Object resolver;

   CtmPackAtlas(Object atlas, Object manager, Mappings mappings) throws ReflectiveOperationException {
      // Resolves the location, manager and pack types from the atlas's class loader; the pack
      // type's name is chosen here by mappings rather than through GameClass.
      this(
         atlas,
         manager,
         mappings,
         Mappings.GameClass.RESOURCE_LOCATION.resolve(mappings, atlas.getClass().getClassLoader()),
         Mappings.GameClass.RESOURCE_MANAGER.resolve(mappings, atlas.getClass().getClassLoader()),
         Class.forName(mappings == Mappings.NOTCH ? "bnk" : "net.minecraft.client.resources.IResourcePack", false, atlas.getClass().getClassLoader())
      );
   }

   /**
    * All handles are looked up here, so a missing member makes construction fail rather than a
    * later call.
    */
   CtmPackAtlas(Object atlas, Object manager, Mappings mappings, Class<?> locations, Class<?> managers, Class<?> packType) throws ReflectiveOperationException {
      this.atlas = atlas;
      this.manager = manager;
      this.mappings = mappings;
      this.managers = managers;
      this.location = locations.getConstructor(String.class);
      this.register = atlas.getClass().getMethod(this.name("a", "func_174942_a", "registerSprite"), locations);
      this.exists = packType.getMethod(this.name("b", "func_110589_b", "resourceExists"), locations);
      this.open = packType.getMethod(this.name("a", "func_110590_a", "getInputStream"), locations);
      // Private fields read through the class hierarchy; the maps returned are the objects the
      // game holds, so changes made through them change the game's state.
      this.atlasEntries = (Map)field(atlas, this.name("j", "field_110574_e", "mapRegisteredSprites"), Map.class);
      this.domains = (Map)field(manager, this.name("c", "field_110548_a", "domainResourceManagers"), Map.class);
   }

   private String name(String notch, String srg, String mcp) {
      return this.mappings == Mappings.NOTCH ? notch : (this.mappings == Mappings.SRG ? srg : mcp);
   }

   /**
    * Walks from owner's class up through its superclasses, looking for a declared field with this
    * name whose type is assignable to expected. A field with the same name but the wrong type is
    * skipped and the search continues upward. Throws NoSuchFieldException when nothing matches.
    */
   private static Object field(Object owner, String name, Class<?> expected) throws ReflectiveOperationException {
      for(Class type = owner.getClass(); type != null; type = type.getSuperclass()) {
         try {
            Field field = type.getDeclaredField(name);
            if (!expected.isAssignableFrom(field.getType())) {
               continue;
            }

            field.setAccessible(true);
            return field.get(owner);
         } catch (NoSuchFieldException ignored) {
         }
      }

      throw new NoSuchFieldException(name);
   }

   /**
    * Returns the pack list held by the domain's manager, or an empty list for an unknown domain;
    * more than 64 packs throws IllegalArgumentException.
    */
   List<?> packs(String domain) throws ReflectiveOperationException {
      Object fallback = this.domains.get(domain);
      if (fallback == null) {
         return Collections.emptyList();
      } else {
         List packs = (List)field(fallback, this.name("a", "field_110540_a", "resourcePacks"), List.class);
         if (packs.size() > 64) {
            throw new IllegalArgumentException("CTM pack limit");
         } else {
            return packs;
         }
      }
   }

   /**
    * Returns null when no File field exists anywhere in the pack's class hierarchy.
    */
   File file(Object pack) throws ReflectiveOperationException {
      try {
         return (File)field(pack, this.name("a", "field_110597_b", "resourcePackFile"), File.class);
      } catch (NoSuchFieldException ignored) {
         return null;
      }
   }

   /**
    * Scans from the end of the list, so the last pack that holds id owns it.
    */
   Object owner(String resource, Object id) throws ReflectiveOperationException {
      List packs = this.packs(CtmPackRule.domain(resource));

      for(int i = packs.size() - 1; i >= 0; --i) {
         Object pack = packs.get(i);
         if (Boolean.TRUE.equals(this.exists.invoke(pack, id))) {
            return pack;
         }
      }

      return null;
   }

   /**
    * Returns null unless pack owns minecraft:path, so a rule file covered by a later pack is never
    * read from an earlier one.
    */
   Properties properties(Object pack, String path) throws ReflectiveOperationException, IOException {
      String source = "minecraft:" + path;
      Object id = this.location.newInstance(source);
      if (this.owner(source, id) != pack) {
         return null;
      } else {
         InputStream stream = (InputStream)this.open.invoke(pack, id);
         return CtmPackFiles.read(stream);
      }
   }

   /**
    * Accepts only ids 0 to 4095 and checks the round trip from id to block and back to id, so an
    * id that resolves to a block with a different id yields null. Any reflection or runtime
    * failure also yields null.
    */
   String blockName(int id) {
      if (id >= 0 && id <= 4095) {
         try {
            Class block = Mappings.GameClass.BLOCK.resolve(this.mappings, this.atlas.getClass().getClassLoader());
            Object value = block.getMethod(this.name("c", "func_149729_e", "getBlockById"), Integer.TYPE).invoke(null, id);
            if (value == null) {
               return null;
            }

            int found = (Integer)block.getMethod(this.name("a", "func_149682_b", "getIdFromBlock"), block).invoke(null, value);
            if (found != id) {
               return null;
            }

            Object registry = block.getField(Mappings.Member.BLOCK_REGISTRY.in(this.mappings)).get(null);
            Object key = registry.getClass().getMethod(Mappings.Member.REGISTRY_NAME.in(this.mappings), Object.class).invoke(registry, value);
            return key == null ? null : key.toString();
         } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
         }
      } else {
         return null;
      }
   }

   /**
    * Returns width times height for a PNG whose header gives a width of 1 to 1024 and a height
    * that is a whole multiple of the width, up to 4096; otherwise it returns 0. For example, 16x64
    * gives 1024 and 16x24 gives 0. Once 4096 resources are cached, any uncached resource gets 0
    * without being read.
    */
   private int pixels(String resource) throws ReflectiveOperationException, IOException {
      Integer cached = this.pixels.get(resource);
      if (cached != null) {
         return cached;
      } else if (this.pixels.size() >= 4096) {
         return 0;
      } else {
         Object id = this.location.newInstance(resource);
         Object pack = this.owner(resource, id);
         int area = 0;
         if (pack != null) {
            // Reads only the first 24 bytes; a file shorter than that ends in EOFException and
            // counts as area 0.
            try (DataInputStream stream = new DataInputStream((InputStream)this.open.invoke(pack, id))) {
               // PNG signature, IHDR chunk length and IHDR chunk type
               if (stream.readLong() == -8552249625308161526L && stream.readInt() == 13 && stream.readInt() == 1229472850) {
                  int width = stream.readInt();
                  int height = stream.readInt();
                  if (width > 0 && width <= 1024 && height >= width && height <= 4096 && height % width == 0) {
                     area = width * height;
                  }
               }
            } catch (EOFException ignored) {
            }
         }

         this.pixels.put(resource, area);
         return area;
      }
   }

   /**
    * Returns the sprite name for each of the rule's resources in order, or null to reject the
    * whole rule. New sprites collect in fresh and are committed only after every check passes, so
    * a rejected rule changes no registration state.
    */
   String[] register(CtmPackRule rule) throws ReflectiveOperationException, IOException {
      Map fresh = new LinkedHashMap();
      String[] sprites = new String[rule.resources.length];
      // The sum starts from earlier rules' total and is kept in a long, so the 4194304 cap spans
      // all rules.
      long area = (long)this.registeredPixels;

      for(int i = 0; i < sprites.length; ++i) {
         String file = rule.resources[i];
         String path = CtmPackRule.path(file);
         String domain = CtmPackRule.domain(file);
         // Resources that already live in the alias namespace are refused.
         if (domain.equals("neutron_ctm")) {
            return null;
         }

         String sprite;
         // substring(9) strips the nine-character textures/ prefix, so the sprite names the
         // texture directly in its own domain.
         if (path.startsWith("textures/")) {
            sprite = domain + ":" + CtmPackRule.withoutPng(path.substring(9));
         } else {
            // Alias sprites are refused while another manager holds the namespace, because install
            // would then throw.
            if (this.domains.containsKey("neutron_ctm") && this.domains.get("neutron_ctm") != this.resolver) {
               return null;
            }

            sprite = "neutron_ctm:" + domain + "/" + CtmPackRule.withoutPng(path);
         }

         sprites[i] = sprite;
         // A sprite seen in an earlier rule, or earlier in this rule, is counted only once. A zero
         // area means the image is missing or rejected, and it rejects the rule.
         if (!this.registered.contains(sprite) && !fresh.containsKey(sprite)) {
            int size = this.pixels(file);
            area += (long)size;
            if (size == 0 || area > 4194304L) {
               return null;
            }

            fresh.put(sprite, i);
         }
      }

      // At most 1024 distinct sprites are allowed in total.
      if (this.registered.size() + fresh.size() > 1024) {
         return null;
      } else {
         Iterator iterator = fresh.entrySet().iterator();

         while(iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            String key = (String) entry.getKey();
            // Sprites outside textures/ are served through the alias namespace
            if (key.startsWith("neutron_ctm:")) {
               this.aliasTargets.put("neutron_ctm:textures/" + CtmPackRule.path(key) + ".png", this.location.newInstance(rule.resources[(Integer) entry.getValue()]));
            }

            // Sprites the atlas already has are marked as registered but kept out of addedSprites,
            // so clear never removes them.
            if (!this.atlasEntries.containsKey(key)) {
               Object added = this.register.invoke(this.atlas, this.location.newInstance(key));
               this.addedSprites.put(key, added);
            }

            this.registered.add(key);
         }

         // area is at most 4194304 here, so the int cast keeps its value.
         this.registeredPixels = (int)area;
         return sprites;
      }
   }

   /**
    * Does nothing when no alias sprites were registered. Throws IllegalStateException if another
    * manager already owns the namespace, leaving that manager in place.
    */
   void install() {
      if (!this.aliasTargets.isEmpty()) {
         // Resource manager for the alias namespace that forwards lookups to the real pack resources
         this.resolver = Proxy.newProxyInstance(this.managers.getClassLoader(), new Class[]{this.managers}, (proxy, method, args) -> {
            // Object methods are answered by identity, and toString returns the namespace name.
            if (method.getDeclaringClass() == Object.class) {
               if (method.getName().equals("equals")) {
                  return proxy == args[0];
               } else {
                  return method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "neutron_ctm";
               }
            } else if (method.getParameterTypes().length == 0) {
               return Collections.singleton("neutron_ctm");
            } else {
               Object target = this.aliasTargets.get(args[0].toString());
               if (target == null) {
                  throw new FileNotFoundException(args[0].toString());
               } else {
                  try {
                     return method.invoke(this.manager, target);
                  } catch (InvocationTargetException e) {
                     throw e.getCause();
                  }
               }
            }
         });
         if (this.domains.putIfAbsent("neutron_ctm", this.resolver) != null) {
            throw new IllegalStateException("CTM namespace in use");
         }

      }
   }

   /**
    * The two-argument remove drops only entries still mapped to this instance's objects, so a
    * namespace entry or sprite replaced by someone else stays. registered, aliasTargets, pixels
    * and registeredPixels are not reset here.
    */
   void clear() {
      if (this.resolver != null) {
         this.domains.remove("neutron_ctm", this.resolver);
      }

      this.resolver = null;
      Iterator iterator = this.addedSprites.entrySet().iterator();

      while(iterator.hasNext()) {
         Map.Entry sprite = (Map.Entry)iterator.next();
         this.atlasEntries.remove(sprite.getKey(), sprite.getValue());
      }

      this.addedSprites.clear();
   }
}
