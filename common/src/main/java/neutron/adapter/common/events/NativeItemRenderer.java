/*
 * Resolves the game's held-item and dropped-item rendering members by name through MemberBindings,
 * then registers hooks that let transforms set from outside reposition those items. Held items
 * pass through the offset, model and map hooks. Each hook hands a Pose wrapping the current
 * PoseStack to the HeldTransform given to setTransform. Dropped items use a Sample of the entity
 * (ground state, age, bob phase), taken when the render state is extracted or inline on the legacy
 * path. The drop hook then tilts the model by the Pitch, or replaces it with a flat sprite of the
 * set width that faces the camera. Each callback reads the volatile settings once into locals, so
 * a concurrent setter can't mix two values within one render.
 */
package neutron.adapter.common.events;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import neutron.adapter.common.binding.MemberBindings;
import neutron.core.features.twoditems.ItemSprite;
import neutron.spi.HookInstaller;
import neutron.spi.UnresolvedSymbolException;
import neutron.spi.port.ItemRenderAccess;

/**
 * Built only through bind, which yields null when any symbol fails to resolve; callers then ask
 * supports for each port against the hooks that actually installed.
 */
public final class NativeItemRenderer implements ItemRenderAccess.Held, ItemRenderAccess.Physics, ItemRenderAccess.Sprite {
    private static final String OFFSET = "held-item-offset";
    private static final String MODEL = "held-item-model";
    private static final String MAP = "held-item-map";
    static final String RENDERER_PACKAGE = "net/minecraft/client/renderer/";
    static final String POSE_STACK = "com/mojang/blaze3d/vertex/PoseStack";
    static final String POSE_STACK_DESC = "L" + POSE_STACK + ";";
    static final String AXIS = "com/mojang/math/Axis";
    static final String ITEM_STACK_DESC = "Lnet/minecraft/world/item/ItemStack;";
    private static final String STATE = "Lnet/minecraft/client/renderer/state/level/FirstPersonHandsAndItemsRenderState;";
    private static final String DROP = "dropped-item-pose";
    private static final String EXTRACT = "dropped-item-extract";
    static final String ENTITY = "net/minecraft/world/entity/item/ItemEntity";
    private static final String DROP_STATE = "Lnet/minecraft/client/renderer/entity/state/ItemEntityRenderState;";
    private final MethodHandle translate;
    private final MethodHandle scale;
    private final MethodHandle rotate;
    private final MethodHandle quaternion;
    private final MethodHandle empty;
    private final MethodHandle ground;
    private final MethodHandle age;
    private final MethodHandle bob;
    private final MethodHandle pop;
    private final MethodHandle push;
    private final MethodHandle item;
    private final MethodHandle bounds;
    private final MethodHandle maxZ;
    private final MethodHandle depth;
    private final MethodHandle count;
    /**
     * Entity values captured for one render: age includes the partial tick, and phase is the bob
     * offset, later used as a Y rotation in radians.
     */
    private record Sample(boolean grounded, float age, float phase) {}
    /**
     * Keyed by render state objects, so the weak keys let entries vanish with their states; the
     * synchronized wrapper covers puts from the extract hook alongside clears from the setters.
     */
    private final Map<Object, Sample> samples = Collections.synchronizedMap(new WeakHashMap<>());
    private final BufferedModel bufferedModel;
    private static final String COPIES = "dropped-item-copies";
    private final MethodHandle dispatcher;
    private final MethodHandle camera;
    private final MethodHandle faceCamera;
    private final Class<?> dropState;
    /**
     * A width above zero makes dropped items render as flat sprites and takes precedence over
     * pitch in drop; zero turns sprites off.
     */
    private volatile float spriteWidth;
    private volatile ItemRenderAccess.Pitch pitch;
    private final Object axisX;
    private final Object axisY;
    private final Object axisZ;
    private final MethodHandle stackItem;
    private final MethodHandle shield;
    private final MethodHandle totem;
    private volatile ItemRenderAccess.HeldTransform transform;

    /**
     * Reads model transforms on the buffered versions, where the drop hook must compute from the
     * model itself how far to raise the item.
     */
    private static final class BufferedModel {
        private final MethodHandle gui3d;
        private final MethodHandle transform;
        private final MethodHandle groundTransform;
        private final MethodHandle translation;
        private final MethodHandle scale;
        private final MethodHandle y;
        private final MethodHandle z;

        BufferedModel(MemberBindings b, boolean legacy)
                throws ReflectiveOperationException {
            var transform = "net/minecraft/client/renderer/block/model/ItemTransform";
            var model = legacy ? "net/minecraft/client/resources/model/BakedModel"
                    : "net/minecraft/client/renderer/item/ItemStackRenderState";
            gui3d = b.bind(model + "#isGui3d()Z", MemberBindings.Kind.VIRTUAL);
            this.transform = b.bind(model + (legacy ? "#getTransforms()L" + transform + "s;"
                    : "#transform()L" + transform + ";"), MemberBindings.Kind.VIRTUAL);
            // Only the legacy model returns a set of transforms, from which the ground entry is
            // picked; otherwise transform() already yields a single one.
            groundTransform = legacy ? b.bind(transform + "s#ground", MemberBindings.Kind.GET) : null;
            translation = b.bind(transform + "#translation", MemberBindings.Kind.GET);
            scale = b.bind(transform + "#scale", MemberBindings.Kind.GET);
            var type = scale.type().returnType();
            // y and z are looked up on whatever type the scale getter returns, so that vector type
            // never has to be bound by name.
            y = MethodHandles.publicLookup().findVirtual(type, "y", MethodType.methodType(float.class));
            z = MethodHandles.publicLookup().findVirtual(type, "z", MethodType.methodType(float.class));
        }

        // Height the dropped model must be raised by to rest on its lowest face
        float lift(Object state, int amount, boolean grounded) {
            var pose = MemberBindings.call(transform, state);
            if (groundTransform != null) pose = MemberBindings.call(groundTransform, pose);
            var scaled = MemberBindings.call(scale, pose);
            // In the air the lift is a quarter of the vertical scale, e.g. a scale y of 0.5 gives
            // 0.125.
            if (!grounded) return 0.25F * Math.abs((float) MemberBindings.call(y, scaled));
            var depth = Math.abs((float) MemberBindings.call(z, scaled));
            var offset = (float) MemberBindings.call(z, MemberBindings.call(translation, pose));
            // On the ground, 3D models rise by half their depth plus the z translation; flat ones
            // by 1/32 of the depth plus 3/64 per extra copy, e.g. depth 1, amount 3 and
            // translation 0 give 0.03125 + 0.09375 = 0.125.
            return offset + ((boolean) MemberBindings.call(gui3d, state) ? 0.5F * depth
                    : depth * (0.03125F + 0.046875F * (amount - 1)));
        }
    }

    private NativeItemRenderer(MemberBindings bindings, String version, boolean buffered, boolean latest)
            throws ReflectiveOperationException {
        // The legacy model path applies only to 1.20.1; non-buffered versions skip BufferedModel
        // entirely and use bounding boxes in drop.
        bufferedModel = buffered ? new BufferedModel(bindings, version.equals("1.20.1")) : null;
        dispatcher = buffered ? bindings.bind("net/minecraft/client/renderer/entity/EntityRenderer#entityRenderDispatcher", MemberBindings.Kind.GET) : null;
        // Buffered versions read the orientation from the dispatcher reached through the entity
        // renderer; newer ones read a field of the camera render state, whose path lacks the level
        // segment only for 1.21.11.
        camera = buffered ? bindings.bind("net/minecraft/client/renderer/entity/EntityRenderDispatcher#cameraOrientation()Lorg/joml/Quaternionf;", MemberBindings.Kind.VIRTUAL)
                : bindings.bind("net/minecraft/client/renderer/state/" + (version.equals("1.21.11") ? "" : "level/") + "CameraRenderState#orientation", MemberBindings.Kind.GET);
        faceCamera = bindings.bind(POSE_STACK + (latest ? "#rotate" : "#mulPose") + "(Lorg/joml/"
                + (buffered ? "Quaternionf" : "Quaternionfc") + ";)V", MemberBindings.Kind.VIRTUAL);
        // A null dropState marks the legacy version, where drop samples the entity directly and
        // the cluster getters below stay unbound.
        dropState = version.equals("1.20.1") ? null : bindings.type("net/minecraft/client/renderer/entity/state/ItemEntityRenderState");
        ground = bindings.bind("net/minecraft/world/entity/Entity#onGround()Z", MemberBindings.Kind.VIRTUAL);
        age = bindings.bind(ENTITY + "#getAge()I", MemberBindings.Kind.VIRTUAL);
        bob = bindings.bind(ENTITY + "#bobOffs", MemberBindings.Kind.GET);
        pop = bindings.bind(POSE_STACK + "#popPose()V", MemberBindings.Kind.VIRTUAL);
        push = bindings.bind(POSE_STACK + "#pushPose()V", MemberBindings.Kind.VIRTUAL);
        item = dropState == null ? null : bindings.bind("net/minecraft/client/renderer/entity/state/ItemClusterRenderState#item", MemberBindings.Kind.GET);
        bounds = buffered ? null : bindings.bind("net/minecraft/client/renderer/item/ItemStackRenderState#getModelBoundingBox()Lnet/minecraft/world/phys/AABB;", MemberBindings.Kind.VIRTUAL);
        maxZ = buffered ? null : bindings.bind("net/minecraft/world/phys/AABB#maxZ", MemberBindings.Kind.GET);
        depth = buffered ? null : bindings.bind("net/minecraft/world/phys/AABB#getZsize()D", MemberBindings.Kind.VIRTUAL);
        count = dropState == null ? null : bindings.bind("net/minecraft/client/renderer/entity/state/ItemClusterRenderState#count", MemberBindings.Kind.GET);
        translate = bindings.bind(POSE_STACK + "#translate(FFF)V", MemberBindings.Kind.VIRTUAL);
        scale = bindings.bind(POSE_STACK + "#scale(FFF)V", MemberBindings.Kind.VIRTUAL);
        // The latest version rotates by axis and degrees directly; earlier ones multiply by a
        // quaternion built from the axis, see Pose.rotate.
        rotate = bindings.bind(latest ? POSE_STACK + "#rotateDegrees(Lcom/mojang/math/Axis;F)V"
                : POSE_STACK + "#mulPose(Lorg/joml/" + (buffered ? "Quaternionf" : "Quaternionfc") + ";)V", MemberBindings.Kind.VIRTUAL);
        quaternion = latest ? null : bindings.bind(AXIS + "#rotationDegrees(F)Lorg/joml/Quaternionf;", MemberBindings.Kind.VIRTUAL);
        // The axis constants are read once here and shared by every Pose.
        axisX = MemberBindings.call(bindings.bind(AXIS + "#XP", MemberBindings.Kind.GET_STATIC));
        axisY = MemberBindings.call(bindings.bind(AXIS + "#YP", MemberBindings.Kind.GET_STATIC));
        axisZ = MemberBindings.call(bindings.bind(AXIS + "#ZP", MemberBindings.Kind.GET_STATIC));
        stackItem = bindings.bind("net/minecraft/world/item/ItemStack#getItem()Lnet/minecraft/world/item/Item;", MemberBindings.Kind.VIRTUAL);
        shield = bindings.bind("net/minecraft/world/item/Items#SHIELD", MemberBindings.Kind.GET_STATIC);
        totem = bindings.bind("net/minecraft/world/item/Items#TOTEM_OF_UNDYING", MemberBindings.Kind.GET_STATIC);
        empty = bindings.bind("net/minecraft/world/item/ItemStack#isEmpty()Z", MemberBindings.Kind.VIRTUAL);
    }

    /**
     * A member that fails to resolve aborts construction and returns null, so no hooks are ever
     * registered for a partly bound renderer.
     */
    public static NativeItemRenderer bind(String version, MemberBindings bindings, List<HookSpec> hooks) {
        var buffered = version.equals("1.20.1") || version.equals("1.21.4");
        var latest = version.equals("26.3");
        NativeItemRenderer renderer;
        try {
            renderer = new NativeItemRenderer(bindings, version, buffered, latest);
        } catch (UnresolvedSymbolException | ReflectiveOperationException unavailable) {
            return null;
        }
        addHooks(version, renderer, hooks);
        return renderer;
    }

    static void addHooks(String version, NativeItemRenderer renderer, List<HookSpec> hooks) {
        var buffered = version.equals("1.20.1") || version.equals("1.21.4");
        var latest = version.equals("26.3");
        var owner = RENDERER_PACKAGE + (latest ? "FirstPersonHandsAndItemsRenderer#" : "ItemInHandRenderer#");
        var sink = "Lnet/minecraft/client/renderer/" + (buffered ? "MultiBufferSource;" : "SubmitNodeCollector;");
        var player = latest ? "Lnet/minecraft/client/renderer/state/level/PlayerRenderState;Lnet/minecraft/client/renderer/state/level/FirstPersonHandsAndItemsRenderState;"
                : "Lnet/minecraft/client/player/AbstractClientPlayer;";
        var arm = owner + (latest || version.equals("26.2") ? "submitArmWithItem(" : "renderArmWithItem(")
                + player + "FFLnet/minecraft/world/InteractionHand;FLnet/minecraft/world/item/ItemStack;FL"
                + POSE_STACK + ";" + sink + "I)V";
        var map = owner + "renderMap(L" + POSE_STACK + ";" + sink + "ILnet/minecraft/world/item/ItemStack;"
                + (latest ? "ZLnet/minecraft/client/renderer/state/level/FirstPersonHandsAndItemsRenderState;" : "") + ")V";
        // Index of the PoseStack parameter in the arm method: 7, or 8 when the player arrives as
        // two render states; the ItemStack sits two slots earlier, and the lambdas read them as
        // args[0] and args[1].
        int pose = latest ? 8 : 7;
        hooks.add(new HookSpec(OFFSET, arm, HookSpec.Site.ITEM_OFFSET, 1,
                List.of(pose, pose - 2), false, (argsEvents, args) -> {
            var sampled = renderer.transform;
            // Empty hands get no offset; the second flag tells the transform whether the stack's
            // item is the shield.
            if (sampled != null && !(boolean) MemberBindings.call(renderer.empty, args[1])) {
                var vanilla = MemberBindings.call(renderer.stackItem, args[1]) == MemberBindings.call(renderer.shield);
                sampled.offset(renderer.new Pose(args[0]), vanilla);
            }
        }));
        hooks.add(new HookSpec(MODEL, arm, HookSpec.Site.ITEM_MODEL, 2, List.of(pose, pose - 2), false, (argsEvents, args) -> {
            var sampled = renderer.transform;
            if (sampled == null) return;
            // Items are compared by identity with the static registry entries.
            var totem = MemberBindings.call(renderer.stackItem, args[1]) == MemberBindings.call(renderer.totem);
            sampled.model(renderer.new Pose(args[0]), false, totem);
        }));
        // Maps reuse the model callback with the map flag set.
        hooks.add(new HookSpec(MAP, map, HookSpec.Site.ITEM_MAP, 1, List.of(0), false,
                (argsEvents, args) -> renderer.model(args[0], true)));
        var drop = RENDERER_PACKAGE + "entity/ItemEntityRenderer#";
        var legacy = version.equals("1.20.1");
        var camera = "L" + RENDERER_PACKAGE + "state/" + (version.equals("1.21.11") ? "" : "level/") + "CameraRenderState;";
        var submit = buffered ? "render" : "submit";
        var dropArguments = legacy ? "L" + ENTITY + ";FFL" + POSE_STACK + ";" + sink + "I"
                : DROP_STATE + "L" + POSE_STACK + ";" + sink + (buffered ? "I" : camera);
        // Render states are filled before rendering, so the entity sample is taken there
        if (!legacy) hooks.add(new HookSpec(EXTRACT, drop + "extractRenderState(L" + ENTITY + ";"
                + DROP_STATE + "F)V", HookSpec.Site.LAST_NORMAL_RETURN, 1, List.of(0, 1, 2), false,
                (argsEvents, args) -> {
                    // Sampling only while pitch or sprites are on keeps the map empty otherwise,
                    // in step with the clears in setPitch and setWidth.
                    if (renderer.pitch != null || renderer.spriteWidth > 0.0F)
                        renderer.samples.put(args[1], renderer.sample(args[0], (float) args[2]));
                }));
        hooks.add(new HookSpec(DROP, drop + submit + "(" + dropArguments + ")V", HookSpec.Site.ITEM_DROP, 1,
                legacy ? List.of(0, 3, 2, -1) : List.of(0, 1, buffered ? -1 : 3), false,
                (argsEvents, args) -> renderer.drop(args, legacy)));
        var copies = legacy ? "getRenderAmount(" + ITEM_STACK_DESC + ")I"
                : (buffered ? "render" : "submit") + "MultipleFromCount(L" + POSE_STACK + ";" + sink
                        + "ILnet/minecraft/client/renderer/entity/state/ItemClusterRenderState;Lnet/minecraft/util/RandomSource;"
                        + (buffered ? "" : "Lnet/minecraft/world/phys/AABB;") + ")V";
        // Flat sprites draw a single copy instead of a stacked cluster
        hooks.add(new HookSpec(COPIES, drop + copies, legacy ? HookSpec.Site.ITEM_AMOUNT
                : HookSpec.Site.ITEM_COUNT, 1, List.of(), false, (argsEvents, args) -> {
                    // On newer versions the count is cut only for ItemEntityRenderState instances,
                    // so other cluster states keep their copies; e.g. a count of 5 becomes 1.
                    if (renderer.spriteWidth > 0.0F && (int) args[0] > 1 && (legacy || renderer.dropState.isInstance(args[1])))
                        args[0] = 1;
                }));
    }

    /**
     * Held needs all three held hooks; any other port except Physics and Sprite is unsupported.
     */
    public boolean supports(Class<?> port, HookInstaller hooks) {
        if (port == ItemRenderAccess.Held.class)
            return hooks.active(OFFSET) && hooks.active(MODEL) && hooks.active(MAP);
        if (port != ItemRenderAccess.Physics.class && port != ItemRenderAccess.Sprite.class) return false;
        // Physics and Sprite need the drop hook, plus the extract hook unless dropState is null,
        // where drop samples the entity itself; Sprite also needs the copies hook.
        return hooks.active(DROP) && (dropState == null || hooks.active(EXTRACT))
                && (port != ItemRenderAccess.Sprite.class || hooks.active(COPIES));
    }

    /**
     * Age is the whole tick age plus the partial tick, e.g. 40 and 0.25 give 40.25.
     */
    private Sample sample(Object entity, float partial) {
        return new Sample((boolean) MemberBindings.call(ground, entity),
                (int) MemberBindings.call(age, entity) + partial, (float) MemberBindings.call(bob, entity));
    }

    private void drop(Object[] args, boolean legacy) {
        var sampled = pitch;
        var size = spriteWidth;
        // With both features off, the vanilla pose is left untouched.
        if (sampled == null && size == 0.0F) return;
        var state = legacy ? sample(args[0], (float) args[2]) : samples.get(args[0]);
        // No stored sample means this state wasn't extracted while a feature was on, so nothing is
        // changed.
        if (state == null) return;
        if (size > 0.0F) {
            var view = args[legacy ? 3 : 2];
            var pose = dispatcher == null ? MemberBindings.call(camera, view) : MemberBindings.call(camera, MemberBindings.call(dispatcher, view));
            // Without a camera orientation the sprite can't face the viewer, so the vanilla pose
            // stays.
            if (pose == null) return;
            // E.g. a width of 0.5 lifts by 0.25 + 0.1 plus the bob at the sampled age and phase.
            var lift = size / 2.0F + 0.1F + ItemSprite.bob(state.age(), state.phase());
            var stack = args[1];
            // Popping and pushing gives a fresh copy of the pose below, dropping transforms the
            // renderer applied before the hook.
            MemberBindings.call(pop, stack);
            MemberBindings.call(push, stack);
            MemberBindings.call(translate, stack, 0.0F, lift, 0.0F);
            MemberBindings.call(faceCamera, stack, pose);
            // Stretches x and y to twice the width and flattens z to 0.001, so the model draws as
            // a thin card.
            MemberBindings.call(scale, stack, size * 2.0F, size * 2.0F, 0.001F);
            return;
        }
        var degrees = sampled.degrees(state.grounded(), state.age());
        var lift = 0.25F;
        if (bufferedModel != null) {
            // Legacy reads the model and amount from extra hooked arguments; newer versions read
            // them from the cluster render state.
            var model = legacy ? args[4] : MemberBindings.call(item, args[0]);
            var amount = legacy ? (int) args[5] : (int) MemberBindings.call(count, args[0]);
            lift = bufferedModel.lift(model, amount, state.grounded());
        } else if (state.grounded()) {
            var box = MemberBindings.call(bounds, MemberBindings.call(item, args[0]));
            var width = (float) (double) MemberBindings.call(depth, box);
            // Thin models (depth up to 1/16) stack copies along z, e.g. depth 0.0625 and count 4
            // add 0.75 × 0.0625 × 3 = 0.140625 above maxZ.
            var stacked = width <= 0.0625F ? 0.75F * width * ((int) MemberBindings.call(count, args[0]) - 1) : 0.0F;
            lift = (float) (double) MemberBindings.call(maxZ, box) + stacked;
        }
        var stack = args[1];
        MemberBindings.call(pop, stack);
        MemberBindings.call(push, stack);
        var posed = new Pose(stack);
        posed.translate(0.0F, lift, 0.0F);
        // The phase is in radians and is converted for Pose; the Y spin comes before the pitch
        // tilt, so the tilt follows the spun axis.
        posed.rotateY((float) Math.toDegrees(state.phase()));
        posed.rotateX(degrees);
    }

    public void setPitch(ItemRenderAccess.Pitch sampled) {
        pitch = sampled;
        // Clearing only when both features are off drops samples that the extract hook no longer
        // refreshes.
        if (sampled == null && spriteWidth == 0.0F) samples.clear();
    }

    public void setWidth(float width) {
        spriteWidth = width;
        if (width == 0.0F && pitch == null) samples.clear();
    }

    public void setTransform(ItemRenderAccess.HeldTransform sampled) {
        transform = sampled;
    }

    /**
     * Map hook path; with no transform set the map keeps its vanilla pose.
     */
    private void model(Object state, boolean map) {
        var sampled = transform;
        if (sampled != null) sampled.model(new Pose(state), map);
    }

    /**
     * Wraps one PoseStack so transforms can move it through the bound handles without knowing the
     * game's types.
     */
    private final class Pose implements ItemRenderAccess.Pose {
        final Object stack;

        Pose(Object stack) {
            this.stack = stack;
        }

        @Override
        public void translate(float x, float y, float z) {
            MemberBindings.call(NativeItemRenderer.this.translate, stack, x, y, z);
        }

        /**
         * Uniform scale on all three axes.
         */
        public void scale(float value) {
            MemberBindings.call(NativeItemRenderer.this.scale, stack, value, value, value);
        }

        @Override
        public void rotateX(float degrees) {
            rotate(axisX, degrees);
        }

        @Override
        public void rotateY(float degrees) {
            rotate(axisY, degrees);
        }

        @Override
        public void rotateZ(float degrees) {
            rotate(axisZ, degrees);
        }

        private void rotate(Object axis, float degrees) {
            // A null quaternion handle marks the latest version, where rotate takes the axis and
            // degrees directly.
            if (NativeItemRenderer.this.quaternion == null)
                MemberBindings.call(NativeItemRenderer.this.rotate, stack, axis, degrees);
            else MemberBindings.call(NativeItemRenderer.this.rotate, stack,
                    MemberBindings.call(NativeItemRenderer.this.quaternion, axis, degrees));
        }
    }
}
