/*
 * The 1.8.9 world pass. The patched game reaches it through Bridge while it renders the world:
 * world runs before the hand section with the world's matrices loaded and draws the markers,
 * waypoints, TNT countdown labels, team view markers, the replay viewer's camera path and the
 * hitboxes, then runs the Color Saturation and Motion Blur passes over the world; hand
 * draws the first-person cosmetics, layers the cosmetics on a player model and hideCape answers
 * whether the vanilla cape is replaced; pose adds an emote to a biped; fog hands the fog the game
 * just set up to the fog module; selection has Block Overlay draw the crosshair block's outline
 * in place of the game's. The pass answers the TNT countdown and the team view with the
 * world's primed TNT and players, relative to the render origin of the frame. What it reads from
 * the game comes from a Scene; GameScene reads it by reflection through the mapped names.
 */
package neutron.adapter.legacy189;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Consumer;

import neutron.bridge.Bridge;
import neutron.core.cosmetics.CosmeticsRuntime;
import neutron.core.game.GameAccessImpl;
import neutron.core.game.RenderAccess;
import neutron.core.mapping.Mappings;
import neutron.core.mapping.Mappings.GameClass;
import neutron.core.mapping.Mappings.Member;
import neutron.core.module.mods.blockoverlay.BlockOverlayModule;
import neutron.core.module.mods.colorsaturation.ColorSaturationModule;
import neutron.core.module.mods.emotes.EmotesModule;
import neutron.core.module.mods.fog.FogModule;
import neutron.core.module.mods.hitboxes.HitboxesModule;
import neutron.core.module.mods.markers.MarkersModule;
import neutron.core.module.mods.motionblur.MotionBlurModule;
import neutron.core.module.mods.replayview.ReplayViewerModule;
import neutron.core.module.mods.teamview.TeamViewModule;
import neutron.core.module.mods.tntcountdown.TntCountdownModule;
import neutron.core.module.mods.waypoints.WaypointsModule;
import neutron.spi.port.TeamViewAccess;
import neutron.spi.port.WorldMarkers;

import org.lwjgl.opengl.GL11;

final class LegacyWorldPass implements Bridge.WorldPass, RenderAccess.TntCountdown, TeamViewAccess {
    /** What the pass reads from the game. */
    interface Scene {
        /** The interpolated position of the entity the camera views, or null. */
        RenderAccess.Vec origin(float partialTicks);

        /** The interpolated position of the local player, or null. */
        RenderAccess.Vec player(float partialTicks);

        /** The point the crosshair hits, or null. */
        WorldMarkers.Point aim();

        /** Primed TNT, relative to origin. */
        void tnt(float partialTicks, RenderAccess.Vec origin, Fuse visitor);

        /** The other players, their marker points relative to origin. */
        void players(float partialTicks, RenderAccess.Vec origin, Visitor visitor);

        /** The GL fog mode, density, start and end the game set up. */
        float[] fog();

        /** The selection box of the block the crosshair hits, relative to origin, or null. */
        RenderAccess.Box selection(RenderAccess.Vec origin);
    }

    /** Null where the game's world could not be bound; the world and fog parts then rest. */
    private final Scene scene;
    /** The render origin of the frame being drawn. */
    private RenderAccess.Vec origin;

    MarkersModule markers;
    WaypointsModule waypoints;
    TntCountdownModule tnt;
    TeamViewModule team;
    FogModule fog;
    FogModule.Access fogAccess;
    EmotesModule emotes;
    CosmeticsRuntime cosmetics;
    ReplayViewerModule replay;
    HitboxesModule hitboxes;
    Consumer<RenderAccess.EntityBoxConsumer> boxes;
    ColorSaturationModule colorSaturation;
    MotionBlurModule motionBlur;
    BlockOverlayModule blockOverlay;

    LegacyWorldPass(Scene scene) {
        this.scene = scene;
    }

    /** The point the markers' place key marks. */
    WorldMarkers.Point aim() {
        return scene == null ? null : scene.aim();
    }

    @Override
    public void world(float partialTicks) {
        origin = scene == null ? null : scene.origin(partialTicks);
        if (origin == null) return;
        RenderAccess.Vec player = scene.player(partialTicks);
        if (player == null) player = origin;
        if (markers != null) markers.renderWorld(origin, player);
        if (waypoints != null) waypoints.renderWorld(origin, player);
        if (tnt != null) tnt.renderWorld(this, partialTicks);
        if (team != null) team.renderWorld(this, partialTicks);
        if (replay != null) replay.renderWorld(origin.x, origin.y, origin.z);
        if (hitboxes != null && boxes != null) hitboxes.drawHitboxes(boxes);
        if (colorSaturation != null) colorSaturation.afterWorld();
        if (motionBlur != null) motionBlur.afterWorld();
    }

    @Override
    public void hand(float partialTicks) {
        if (cosmetics != null) cosmetics.hand(partialTicks);
    }

    @Override
    public void fog(Object renderer, float partialTicks) {
        if (scene == null || fog == null || fogAccess == null || !fog.isEnabled()) return;
        float[] state = scene.fog();
        fog.fog(fogAccess, renderer, partialTicks, (int) state[0], state[1], state[2], state[3]);
    }

    @Override
    public void layers(Object renderer, Object entity, float partialTicks) {
        if (cosmetics != null) cosmetics.layers(renderer, entity, partialTicks);
    }

    @Override
    public boolean hideCape(Object entity) {
        return cosmetics != null && cosmetics.hideCape(entity);
    }

    @Override
    public void pose(Object model, Object entity) {
        if (emotes != null) emotes.pose(model, entity);
    }

    @Override
    public boolean selection(float partialTicks) {
        if (scene == null || blockOverlay == null || !blockOverlay.isEnabled()) return false;
        RenderAccess.Vec from = scene.origin(partialTicks);
        return from != null && blockOverlay.drawSelection(scene.selection(from));
    }

    @Override
    public void forEach(float partialTicks, Fuse visitor) {
        if (origin != null) scene.tnt(partialTicks, origin, visitor);
    }

    @Override
    public void visible(float partial, Visitor visitor) {
        if (origin != null) scene.players(partial, origin, visitor);
    }

    /** The 1.8.9 client's members, resolved once; throws if one is missing. */
    static final class GameScene implements Scene {
        private final Object minecraft;
        private final Class<?> primed;
        private final Method viewEntity, name, invisible, sameTeam, hitPos, stateAt, stateBlock, bounds, selected;
        private final Field player, world, entities, players, x, y, z, lastX, lastY, lastZ, height,
                fuse, mouseOver, hitVec, vecX, vecY, vecZ, hitType;
        private final Field[] corners;

        GameScene(GameAccessImpl game) throws ReflectiveOperationException {
            minecraft = game.visualMinecraft();
            Mappings names = game.visualMappings();
            ClassLoader loader = minecraft.getClass().getClassLoader();
            Class<?> client = minecraft.getClass();
            Class<?> entity = GameClass.ENTITY.resolve(names, loader);
            Class<?> level = GameClass.WORLD.resolve(names, loader);
            Class<?> living = GameClass.ENTITY_LIVING_BASE.resolve(names, loader);
            primed = GameClass.TNT_PRIMED.resolve(names, loader);
            viewEntity = client.getMethod(Member.VIEW_ENTITY.in(names));
            name = entity.getMethod(Member.PLAYER_NAME.in(names));
            invisible = entity.getMethod(Member.IS_INVISIBLE.in(names));
            sameTeam = living.getMethod(Member.IS_ON_SAME_TEAM.in(names), living);
            player = field(client, Member.PLAYER, names);
            world = field(client, Member.WORLD, names);
            mouseOver = field(client, Member.OBJECT_MOUSE_OVER, names);
            entities = field(level, Member.VIEW_LOADED_ENTITY_LIST, names);
            players = field(level, Member.WORLD_PLAYERS, names);
            x = field(entity, Member.POS_X, names);
            y = field(entity, Member.POS_Y, names);
            z = field(entity, Member.POS_Z, names);
            lastX = field(entity, Member.LAST_X, names);
            lastY = field(entity, Member.LAST_Y, names);
            lastZ = field(entity, Member.LAST_Z, names);
            height = field(entity, Member.ENTITY_HEIGHT, names);
            fuse = field(primed, Member.TNT_FUSE, names);
            hitVec = field(GameClass.MOVING_OBJECT_POSITION.resolve(names, loader), Member.HIT_VEC, names);
            Class<?> vector = GameClass.VECTOR.resolve(names, loader);
            vecX = field(vector, Member.VECTOR_X, names);
            vecY = field(vector, Member.VECTOR_Y, names);
            vecZ = field(vector, Member.VECTOR_Z, names);
            Class<?> hit = GameClass.MOVING_OBJECT_POSITION.resolve(names, loader);
            Class<?> pos = GameClass.BLOCK_POS.resolve(names, loader);
            Class<?> access = GameClass.BLOCK_ACCESS.resolve(names, loader);
            Class<?> block = GameClass.BLOCK.resolve(names, loader);
            hitType = field(hit, Member.HIT_TYPE, names);
            hitPos = hit.getMethod(Member.HIT_BLOCK_POS.in(names));
            stateAt = access.getMethod(Member.BLOCK_STATE_AT.in(names), pos);
            stateBlock = GameClass.BLOCK_STATE.resolve(names, loader).getMethod(Member.STATE_BLOCK.in(names));
            bounds = block.getMethod(Member.BLOCK_BOUNDS_FOR_STATE.in(names), access, pos);
            selected = block.getMethod(Member.SELECTED_BOUNDING_BOX.in(names), level, pos);
            Class<?> box = selected.getReturnType();
            corners = new Field[] {field(box, Member.BOX_MIN_X, names), field(box, Member.BOX_MIN_Y, names),
                    field(box, Member.BOX_MIN_Z, names), field(box, Member.BOX_MAX_X, names),
                    field(box, Member.BOX_MAX_Y, names), field(box, Member.BOX_MAX_Z, names)};
        }

        private static Field field(Class<?> owner, Member member, Mappings names) throws NoSuchFieldException {
            for (Class<?> type = owner; type != null; type = type.getSuperclass()) {
                try {
                    Field found = type.getDeclaredField(member.in(names));
                    found.setAccessible(true);
                    return found;
                } catch (NoSuchFieldException absent) {
                    // Declared higher up.
                }
            }
            throw new NoSuchFieldException(member + " on " + owner.getName());
        }

        private double value(Field field, Object target) {
            return (Double) GameAccessImpl.get(field, target);
        }

        private RenderAccess.Vec position(Object entity, float partialTicks) {
            double fromX = value(lastX, entity), fromY = value(lastY, entity), fromZ = value(lastZ, entity);
            return new RenderAccess.Vec(fromX + (value(x, entity) - fromX) * partialTicks,
                    fromY + (value(y, entity) - fromY) * partialTicks,
                    fromZ + (value(z, entity) - fromZ) * partialTicks);
        }

        @Override
        public RenderAccess.Vec origin(float partialTicks) {
            Object camera = GameAccessImpl.invoke(viewEntity, minecraft);
            return camera == null ? null : position(camera, partialTicks);
        }

        @Override
        public RenderAccess.Vec player(float partialTicks) {
            Object local = GameAccessImpl.get(player, minecraft);
            return local == null ? null : position(local, partialTicks);
        }

        @Override
        public WorldMarkers.Point aim() {
            Object hit = GameAccessImpl.get(mouseOver, minecraft);
            Object at = hit == null ? null : GameAccessImpl.get(hitVec, hit);
            return at == null ? null : new WorldMarkers.Point(value(vecX, at), value(vecY, at), value(vecZ, at));
        }

        @Override
        public void tnt(float partialTicks, RenderAccess.Vec origin, Fuse visitor) {
            Object level = GameAccessImpl.get(world, minecraft);
            if (level == null) return;
            for (Object entity : (List<?>) GameAccessImpl.get(entities, level)) {
                if (!primed.isInstance(entity)) continue;
                RenderAccess.Vec at = position(entity, partialTicks);
                visitor.accept(new RenderAccess.Vec(at.x - origin.x, at.y - origin.y, at.z - origin.z),
                        (Float) GameAccessImpl.get(height, entity), (Integer) GameAccessImpl.get(fuse, entity));
            }
        }

        @Override
        public void players(float partialTicks, RenderAccess.Vec origin, Visitor visitor) {
            Object level = GameAccessImpl.get(world, minecraft);
            Object local = GameAccessImpl.get(player, minecraft);
            if (level == null || local == null) return;
            Object camera = GameAccessImpl.invoke(viewEntity, minecraft);
            RenderAccess.Vec self = position(local, partialTicks);
            for (Object other : (List<?>) GameAccessImpl.get(players, level)) {
                if (other == local || other == camera || (Boolean) GameAccessImpl.invoke(invisible, other)) continue;
                RenderAccess.Vec at = position(other, partialTicks);
                double dx = at.x - self.x, dy = at.y - self.y, dz = at.z - self.z;
                // The marker point sits 0.65 above the player's box.
                visitor.player((String) GameAccessImpl.invoke(name, other),
                        (Boolean) GameAccessImpl.invoke(sameTeam, local, other),
                        Math.sqrt(dx * dx + dy * dy + dz * dz), at.x - origin.x,
                        at.y + (Float) GameAccessImpl.get(height, other) + 0.65 - origin.y, at.z - origin.z);
            }
        }

        /** As the game draws it: the block's bounds for its state, grown by 0.002 against z-fighting. */
        @Override
        public RenderAccess.Box selection(RenderAccess.Vec origin) {
            Object hit = GameAccessImpl.get(mouseOver, minecraft);
            Object level = GameAccessImpl.get(world, minecraft);
            // The hit type's constants keep their names in every namespace.
            if (hit == null || level == null
                    || !"BLOCK".equals(((Enum<?>) GameAccessImpl.get(hitType, hit)).name())) return null;
            Object pos = GameAccessImpl.invoke(hitPos, hit);
            Object block = GameAccessImpl.invoke(stateBlock, GameAccessImpl.invoke(stateAt, level, pos));
            GameAccessImpl.invoke(bounds, block, level, pos);
            Object box = GameAccessImpl.invoke(selected, block, level, pos);
            double e = 0.002;
            return new RenderAccess.Box(value(corners[0], box) - e - origin.x, value(corners[1], box) - e - origin.y,
                    value(corners[2], box) - e - origin.z, value(corners[3], box) + e - origin.x,
                    value(corners[4], box) + e - origin.y, value(corners[5], box) + e - origin.z);
        }

        @Override
        public float[] fog() {
            return new float[] {GL11.glGetInteger(GL11.GL_FOG_MODE), GL11.glGetFloat(GL11.GL_FOG_DENSITY),
                    GL11.glGetFloat(GL11.GL_FOG_START), GL11.glGetFloat(GL11.GL_FOG_END)};
        }
    }
}
