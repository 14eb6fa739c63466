/*
 * Resolves the game fields, methods and constructor that a terrain-rendering feature calls,
 * picking each member name by the active Mappings. The constructor does every lookup at once and
 * throws ReflectiveOperationException if any member is missing, so a built instance always has
 * every handle set. Callers use the package-visible handles directly, while plainQuad, bounds and
 * rebuild wrap the private ones. The sprite methods are looked up on the return type of atlas, and
 * loadRenderers on the declared type of the renderGlobal field, rather than on resolved classes.
 */
package neutron.core.module.visual;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import neutron.core.mapping.Mappings;

final class BetterTerrainBindings {
   /**
    * Block objects read from static fields of the blocks class; they are held as Object because
    * their game types are only known at runtime.
    */
   final Object grass;
   final Object snowLayer;
   final Object snow;
   final Method offset;
   final Method down;
   final Method stateAt;
   final Method stateBlock;
   final Method atlas;
   final Method sprite;
   final Method missing;
   final Method vertices;
   final Method tint;
   final Constructor<?> newQuad;
   private final Method faceOf;
   private final Method loadRenderers;
   private final Method minU;
   private final Method maxU;
   private final Method minV;
   private final Method maxV;
   private final Field renderGlobal;
   private final Field world;

   /**
    * Every class is resolved through minecraft's class loader, so minecraft and mappings must
    * belong to the same running game. The block fields are static, so get(null) reads them without
    * an instance.
    */
   BetterTerrainBindings(Object minecraft, Mappings mappings) throws ReflectiveOperationException {
      ClassLoader loader = minecraft.getClass().getClassLoader();
      Class mc = Mappings.GameClass.MINECRAFT.resolve(mappings, loader);
      Class blocks = Mappings.GameClass.BLOCKS.resolve(mappings, loader);
      Class pos = Mappings.GameClass.BLOCK_POS.resolve(mappings, loader);
      Class facing = Mappings.GameClass.FACING.resolve(mappings, loader);
      Class quad = Mappings.GameClass.BAKED_QUAD.resolve(mappings, loader);
      this.grass = blocks.getField(name(mappings, "c", "field_150349_c", "grass")).get(null);
      this.snowLayer = blocks.getField(name(mappings, "aH", "field_150431_aC", "snow_layer")).get(null);
      this.snow = blocks.getField(name(mappings, "aJ", "field_150433_aE", "snow")).get(null);
      this.offset = pos.getMethod(name(mappings, "a", "func_177972_a", "offset"), facing);
      this.down = pos.getMethod(name(mappings, "b", "func_177977_b", "down"));
      this.stateAt = Mappings.GameClass.BLOCK_ACCESS.resolve(mappings, loader).getMethod(Mappings.Member.BLOCK_STATE_AT.in(mappings), pos);
      this.stateBlock = Mappings.GameClass.BLOCK_STATE.resolve(mappings, loader).getMethod(Mappings.Member.STATE_BLOCK.in(mappings));
      this.vertices = quad.getMethod(Mappings.Member.QUAD_VERTEX_DATA.in(mappings));
      this.tint = quad.getMethod(Mappings.Member.QUAD_TINT_INDEX.in(mappings));
      this.faceOf = quad.getMethod(Mappings.Member.QUAD_FACE.in(mappings));
      // The quad constructor takes vertex data, tint index and facing, in that order; plainQuad
      // also uses its declaring class.
      this.newQuad = quad.getConstructor(int[].class, Integer.TYPE, facing);
      this.atlas = mc.getMethod(name(mappings, "T", "func_147117_R", "getTextureMapBlocks"));
      Class map = this.atlas.getReturnType();
      this.sprite = map.getMethod(name(mappings, "a", "func_110572_b", "getAtlasSprite"), String.class);
      this.missing = map.getMethod(name(mappings, "f", "func_174944_f", "getMissingSprite"));
      Class icon = Mappings.GameClass.TEXTURE_ATLAS_SPRITE.resolve(mappings, loader);
      this.minU = icon.getMethod(Mappings.Member.SPRITE_MIN_U.in(mappings));
      this.maxU = icon.getMethod(Mappings.Member.SPRITE_MAX_U.in(mappings));
      this.minV = icon.getMethod(Mappings.Member.SPRITE_MIN_V.in(mappings));
      this.maxV = icon.getMethod(Mappings.Member.SPRITE_MAX_V.in(mappings));
      this.renderGlobal = mc.getField(Mappings.Member.RENDER_GLOBAL.in(mappings));
      this.world = mc.getField(Mappings.Member.WORLD.in(mappings));
      this.loadRenderers = this.renderGlobal.getType().getMethod(name(mappings, "a", "func_72712_a", "loadRenderers"));
   }

   /**
    * True only for a non-null quad whose runtime class is exactly the constructor's class, so
    * subclasses fail, and whose face is the same object as face, compared by identity rather than
    * equals.
    */
   boolean plainQuad(Object quad, Object face) throws ReflectiveOperationException {
      return quad != null
         && quad.getClass() == this.newQuad.getDeclaringClass()
         && this.faceOf.invoke(quad) == face;
   }

   /**
    * Returns {minU, maxU, minV, maxV} in that order, unboxing each Float that invoke returns.
    */
   float[] bounds(Object sprite) throws ReflectiveOperationException {
      return new float[]{
         ((Float)this.minU.invoke(sprite)).floatValue(),
         ((Float)this.maxU.invoke(sprite)).floatValue(),
         ((Float)this.minV.invoke(sprite)).floatValue(),
         ((Float)this.maxV.invoke(sprite)).floatValue()
      };
   }

   /**
    * Reloads renderers only when both the render-global field and the world field are non-null;
    * otherwise it does nothing.
    */
   void rebuild(Object minecraft) throws ReflectiveOperationException {
      Object renderer = this.renderGlobal.get(minecraft);
      if (renderer != null) {
         if (this.world.get(minecraft) != null) {
            this.loadRenderers.invoke(renderer);
         }
      }
   }

   /**
    * Returns notch for Mappings.NOTCH, srg for Mappings.SRG, and mcp for any other value,
    * including null.
    */
   private static String name(Mappings mappings, String notch, String srg, String mcp) {
      return mappings == Mappings.NOTCH ? notch : (mappings == Mappings.SRG ? srg : mcp);
   }
}
