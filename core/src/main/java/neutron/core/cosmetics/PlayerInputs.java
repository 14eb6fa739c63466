/*
 * Looks up, once at construction, the reflected game classes, fields and methods needed to read
 * player state, using the mapping whose HUD class matches the running game. The public methods
 * then read through those handles. local and dataDir return raw values, visible and capeAllowed
 * answer display checks, and sample fills a Frame with turn, movement lag, lift and stride for the
 * animation. If binding failed, every method falls back to null, false or the still pose, and a
 * reflective failure during a read does the same.
 */
package neutron.core.cosmetics;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import neutron.core.game.GameAccessImpl;
import neutron.core.mapping.Mappings;

/**
 * Reads the player state the cosmetics animate from, through reflected handles resolved for
 * whichever mapping the game runs under. Anything that cannot be read leaves the still pose.
 */
public final class PlayerInputs {

    /** Reflected handles, or null when the game could not be bound. */
    private final Bindings bindings;

    /**
     * Tries each mapping in declaration order and keeps the first whose HUD class is assignable
     * from the running one. A mapping with absent classes is skipped; any other failure, including
     * a missing member in Bindings, ends the search and leaves bindings null.
     */
    public PlayerInputs(final GameAccessImpl game)
    {
        Bindings resolved = null;
        if (game != null)
        {
            try
            {
                final Class<?> hud = game.hudRenderer();
                final ClassLoader loader = hud.getClassLoader();
                // Find the mapping whose HUD class matches the running one.
                for (Mappings ns : Mappings.values())
                {
                    try
                    {
                        if (Mappings.GameClass.HUD.resolve(ns, loader).isAssignableFrom(hud))
                        {
                            final Class<?> minecraft = Mappings.GameClass.MINECRAFT.resolve(ns, loader);
                            resolved = new Bindings(minecraft, Mappings.detect(minecraft));
                            break;
                        }
                    }
                    catch (ClassNotFoundException ignored)
                    {
                    }
                }
            }
            catch (ReflectiveOperationException | RuntimeException | LinkageError ignored)
            {
                resolved = null;
            }
        }
        this.bindings = resolved;
    }

    /** The local player iff reflection is bound, else null. */
    public Object local()
    {
        try
        {
            // The player field is read from the stored game instance on each call, so it tracks
            // the player the game currently holds; an access failure returns null.
            return this.bindings == null ? null : this.bindings.local.get(this.bindings.minecraft);
        }
        catch (IllegalAccessException ignored)
        {
            return null;
        }
    }

    public File dataDir()
    {
        return this.bindings == null ? null : this.bindings.directory;
    }

    public boolean visible(Object player)
    {
        // isInstance is false for null and for objects of other types, so those count as not
        // visible without any invocation.
        if (this.bindings == null || !this.bindings.clientPlayer.isInstance(player))
        {
            return false;
        }
        try
        {
            // A null Boolean from either call fails to unbox; that RuntimeException is caught and
            // reported as not visible.
            return !(Boolean) this.bindings.invisible.invoke(player)
                    && !(Boolean) this.bindings.spectator.invoke(player);
        }
        catch (ReflectiveOperationException | RuntimeException | LinkageError ignored)
        {
            return false;
        }
    }

    public boolean capeAllowed(final Object player, final boolean hasProvider)
    {
        if (!visible(player))
        {
            return false;
        }
        try
        {
            // visible has passed, so bindings is non-null here. A missing global switch counts as
            // capes shown. Without a provider, the player's own cape location must be null, and
            // short-circuiting skips that lookup when hasProvider is true.
            return (Boolean) this.bindings.wearing.invoke(player, this.bindings.cape)
                    && (this.bindings.showCapes == null || (Boolean) this.bindings.showCapes.invoke(null))
                    && (hasProvider || this.bindings.locationCape.invoke(player) == null);
        }
        catch (ReflectiveOperationException | RuntimeException | LinkageError ignored)
        {
            return false;
        }
    }

    /** Samples one player's frame inputs into {@code out}, starting from the still pose. */
    public void sample(final Object player, final float partial, final Frame out)
    {
        // All outputs are reset first; if a read fails partway, values already assigned keep their
        // sampled values and the rest stay at the still pose.
        out.player = player;
        out.blocking = false;
        out.sneaking = false;
        out.turn = out.forward = out.side = out.lift = out.stride = 0.0f;
        if (this.bindings == null || !this.bindings.clientPlayer.isInstance(player))
        {
            return;
        }
        try
        {
            out.sneaking = (Boolean) this.bindings.sneaking.invoke(player);
            if ((Boolean) this.bindings.blocking.invoke(player))
            {
                final Object stack = this.bindings.itemInUse.invoke(player);
                // Blocking counts only when an item is in use and its item is a sword instance.
                out.blocking = stack != null && this.bindings.sword.isInstance(
                        this.bindings.getItem.invoke(stack));
            }

            // partial is clamped to [0, 1], and NaN or infinite values become 0, so 1.5
            // interpolates as 1.
            final double t = Float.isFinite(partial)
                    ? Math.max(0.0f, Math.min(1.0f, partial)) : 0.0d;
            final double dx = this.bindings.chaseX.at(player, t) - this.bindings.posX.at(player, t);
            final double dy = this.bindings.chaseY.at(player, t) - this.bindings.posY.at(player, t);
            final double dz = this.bindings.chaseZ.at(player, t) - this.bindings.posZ.at(player, t);
            // Body yaw change wrapped to [-180, 180], then the cape lag is turned into body space.
            final double previousYaw = this.bindings.yaw.previous.getDouble(player);
            // IEEEremainder subtracts the nearest multiple of 360, so a yaw step from 170 to -170
            // gives -340 + 360 = 20 rather than -340.
            out.turn = (float) Math.IEEEremainder(
                    this.bindings.yaw.current.getDouble(player) - previousYaw, 360.0d);
            final double yaw = Math.toRadians(previousYaw + t * out.turn);
            final double facingX = Math.sin(yaw), facingZ = Math.cos(yaw);
            // The chase-minus-position lag is rotated into body space at the interpolated yaw and
            // scaled by 16; at yaw 0, facingX is 0 and facingZ is 1, so forward is -16·dz and side
            // is -16·dx.
            out.forward = (float) (16.0d * (dx * facingX - dz * facingZ));
            out.side = (float) (16.0d * (-dx * facingZ - dz * facingX));
            out.lift = (float) (16.0d * dy);
            final double walk = this.bindings.walk.at(player, t);
            // Stride oscillates with walked distance at six radians per unit and is weighted by
            // the interpolated bob, so it drops to zero when bob is zero.
            out.stride = (float) (32.0d * Math.sin(walk * 6.0d)
                    * this.bindings.bob.at(player, t));
        }
        catch (ReflectiveOperationException | RuntimeException | LinkageError ignored)
        {
        }
    }

    /** Every reflected handle the samplers need, resolved once. */
    private static final class Bindings {

        /**
         * Every handle is resolved eagerly; a missing class, field or method throws out of here,
         * and the outer constructor then treats the whole binding as failed. getField and
         * getMethod only find public members, including inherited ones.
         */
        Bindings(final Class<?> minecraft, final Mappings ns) throws ReflectiveOperationException
        {
            final ClassLoader loader = minecraft.getClassLoader();
            // The game instance comes from invoking the static getter with a null receiver; the
            // data directory is read from it once and never refreshed.
            this.minecraft = minecraft.getMethod(Mappings.Member.GET_MINECRAFT.in(ns)).invoke(null);
            this.local = minecraft.getField(Mappings.Member.PLAYER.in(ns));
            this.directory = (File) minecraft.getField(Mappings.Member.DATA_DIRECTORY.in(ns)).get(this.minecraft);

            final Class<?> entity = Mappings.GameClass.ENTITY.resolve(ns, loader);
            final Class<?> living = Mappings.GameClass.ENTITY_LIVING_BASE.resolve(ns, loader);
            final Class<?> player = Mappings.GameClass.ENTITY_PLAYER.resolve(ns, loader);
            this.clientPlayer = Mappings.GameClass.ABSTRACT_CLIENT_PLAYER.resolve(ns, loader);
            this.sword = Class.forName(ns == Mappings.NOTCH ? "aay" : "net.minecraft.item.ItemSword",
                    false, loader);
            final Class<?> parts = Class.forName(
                    ns == Mappings.NOTCH ? "wo" : "net.minecraft.entity.player.EnumPlayerModelParts",
                    false, loader);
            // The enum constant is read statically and later passed to the wearing check.
            this.cape = parts.getField(ns == Mappings.NOTCH ? "a" : "CAPE").get(null);
            this.invisible = entity.getMethod(Mappings.Member.IS_INVISIBLE.in(ns));
            this.spectator = player.getMethod(Mappings.Member.IS_SPECTATOR.in(ns));
            this.sneaking = entity.getMethod(Mappings.Member.IS_SNEAKING.in(ns));
            this.wearing = player.getMethod(name(ns, "a", "func_175148_a", "isWearing"), parts);
            this.locationCape = clientPlayer.getMethod(name(ns, "k", "func_110303_q", "getLocationCape"));
            this.blocking = player.getMethod(name(ns, "bW", "func_70632_aY", "isBlocking"));
            this.itemInUse = player.getMethod(Mappings.Member.ITEM_IN_USE.in(ns));
            this.getItem = Mappings.GameClass.ITEMSTACK.resolve(ns, loader)
                    .getMethod(Mappings.Member.GET_ITEM.in(ns));
            this.showCapes = globalCapeVisibility(loader);

            this.posX = new Pair(entity, name(ns, "p", "field_70169_q", "prevPosX"), Mappings.Member.POS_X.in(ns));
            this.posY = new Pair(entity, name(ns, "q", "field_70167_r", "prevPosY"), Mappings.Member.POS_Y.in(ns));
            this.posZ = new Pair(entity, name(ns, "r", "field_70166_s", "prevPosZ"), Mappings.Member.POS_Z.in(ns));
            this.chaseX = new Pair(player, name(ns, "bq", "field_71091_bM", "prevChasingPosX"),
                    name(ns, "bt", "field_71094_bP", "chasingPosX"));
            this.chaseY = new Pair(player, name(ns, "br", "field_71096_bN", "prevChasingPosY"),
                    name(ns, "bu", "field_71095_bQ", "chasingPosY"));
            this.chaseZ = new Pair(player, name(ns, "bs", "field_71097_bO", "prevChasingPosZ"),
                    name(ns, "bv", "field_71085_bR", "chasingPosZ"));
            this.yaw = new Pair(living, name(ns, "aJ", "field_70760_ar", "prevRenderYawOffset"),
                    name(ns, "aI", "field_70761_aq", "renderYawOffset"));
            this.walk = new Pair(entity, name(ns, "L", "field_70141_P", "prevDistanceWalkedModified"),
                    name(ns, "M", "field_70140_Q", "distanceWalkedModified"));
            this.bob = new Pair(player, name(ns, "bn", "field_71107_bF", "prevCameraYaw"),
                    name(ns, "bo", "field_71109_bG", "cameraYaw"));
        }

        /** OptiFine's global cape switch, or null when it is absent. */
        private static Method globalCapeVisibility(ClassLoader loader)
        {
            // Any failure, including an absent class, yields null, which capeAllowed treats as
            // capes shown.
            try
            {
                return Class.forName("Config", false, loader).getMethod("isShowCapes");
            }
            catch (ReflectiveOperationException | RuntimeException | LinkageError ignored)
            {
                return null;
            }
        }

        final Object minecraft;
        final Field local;
        final File directory;
        final Class<?> clientPlayer;
        final Class<?> sword;
        final Object cape;
        final Method invisible;
        final Method spectator;
        final Method sneaking;
        final Method wearing;
        final Method locationCape;
        final Method blocking;
        final Method itemInUse;
        final Method getItem;
        final Method showCapes;
        final Pair posX, posY, posZ;
        final Pair chaseX, chaseY, chaseZ;
        final Pair yaw, walk, bob;
    }

    private static String name(Mappings ns, String notch, String srg, String mcp)
    {
        // NOTCH and SRG get their own names; every other mapping gets the third name.
        switch (ns)
        {
            case NOTCH:
                return notch;
            case SRG:
                return srg;
            default:
                return mcp;
        }
    }

    /** A previous/current field pair, interpolated by the partial tick. */
    private static final class Pair {

        Pair(Class<?> owner, String prev, String now) throws NoSuchFieldException
        {
            this.previous = owner.getField(prev);
            this.current = owner.getField(now);
        }

        /**
         * Linear interpolation from previous to current: previous 10, current 12 and partial 0.25
         * give 10 + 2 × 0.25 = 10.5.
         */
        double at(Object target, double partial) throws IllegalAccessException
        {
            final double from = this.previous.getDouble(target);
            return from + (this.current.getDouble(target) - from) * partial;
        }

        final Field previous;
        final Field current;
    }
}
