/*
 * Drives render-detail settings (clouds, shadows, selected-item name, block seed, view bobbing) in
 * a running client. The constructor binds the Minecraft members it needs, finds or defines the
 * relay class in the client loader, and builds a VisualInstallation from patches chosen by release
 * and loader. install and restore add and remove those patches, while details publishes each new
 * setting to the relay's static bind method together with a random token. When the alternate
 * setting moves into or out of zero while a level is loaded, it calls allChanged on the level
 * renderer or extractor so section geometry is rebuilt.
 */
package neutron.adapter.common.visual;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.UnmodifiableClassException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.Host;
import neutron.spi.NameResolver;
import neutron.spi.port.RenderDetailsAccess;

final class RenderDetailsHooks implements RenderDetailsAccess {
    static final String RELAY = "neutron/bridge/RenderDetailsRelay";
    private static final String MC = "net/minecraft/client/Minecraft";
    private static final String OPTIONS = "net/minecraft/client/Options";
    static final String CLOUDS = "net/minecraft/client/CloudStatus";
    private static final String STATE = "net/minecraft/world/level/block/state/BlockState";
    private static final String POSITION = "Lnet/minecraft/core/BlockPos;";
    /**
     * Member spec in owner#name(descriptor)return form, used as the operand of the DETAIL_SEED
     * patch.
     */
    static final String SEED = "net/minecraft/world/level/block/state/BlockBehaviour$BlockStateBase#getSeed(" + POSITION + ")J";
    private static final String OPTION = "()Lnet/minecraft/client/OptionInstance;";

    /**
     * One random value per instance; the same number goes to every patch through
     * VisualInstallation and to every bind call.
     */
    private final long token = ThreadLocalRandom.current().nextLong();
    private final VisualInstallation installation;
    private final Method publish;
    private final Object minecraft;
    /**
     * Indexed by the clouds argument of details: 0 is OFF, 1 FAST, 2 FANCY.
     */
    private final Object[] cloudModes;
    private final MethodHandle level;
    private final MethodHandle renderer;
    private final MethodHandle rebuild;
    /**
     * Whether the last published alternate was 0; starts false, so the first details call with
     * alternate 0 triggers a rebuild when a level is loaded.
     */
    private boolean constantSeed;

    RenderDetailsHooks(Host host, NameResolver names) throws ReflectiveOperationException, IOException {
        String release = host.releaseId();
        // On these releases the client field and rebuild owner move from LevelRenderer to
        // extract/LevelExtractor.
        boolean latest = release.equals("26.2") || release.equals("26.3");
        MemberBindings bindings = new MemberBindings(host, names);
        // The client instance is fetched once here and reused by every later level and renderer
        // lookup.
        minecraft = MemberBindings.call(bindings.bind(MC + "#getInstance()L" + MC + ';', MemberBindings.Kind.STATIC));
        level = bindings.bind(MC + "#level", MemberBindings.Kind.GET);
        renderer = bindings.bind(MC + (latest ? "#levelExtractor" : "#levelRenderer"), MemberBindings.Kind.GET);
        rebuild = bindings.bind(
                "net/minecraft/client/renderer/" + (latest ? "extract/LevelExtractor" : "LevelRenderer") + "#allChanged()V",
                MemberBindings.Kind.VIRTUAL
        );
        cloudModes = new Object[]{
                MemberBindings.call(bindings.bind(CLOUDS + "#OFF", MemberBindings.Kind.GET_STATIC)),
                MemberBindings.call(bindings.bind(CLOUDS + "#FAST", MemberBindings.Kind.GET_STATIC)),
                MemberBindings.call(bindings.bind(CLOUDS + "#FANCY", MemberBindings.Kind.GET_STATIC))
        };
        // Reached by reflection because the relay lives in the client loader, not this class's
        // loader.
        publish = relay(host).getMethod("bind", long.class, int[].class, Object.class);
        installation = new VisualInstallation(
                host.instrumentation(),
                bindings,
                names,
                token,
                patches(release, host.loader())
        );
    }

    /**
     * Builds descriptors per release. For example, release 1.20.1 with loader fabric gives first
     * true and forge and neo false, so the cloud edit gets count 2 and the hand descriptor uses
     * PoseStack, Camera and float.
     */
    static List<VisualPatch> patches(String release, String loader) {
        boolean first = release.equals("1.20.1");
        boolean second = release.equals("1.21.4");
        boolean newHud = release.startsWith("26.");
        boolean latest = release.equals("26.2") || release.equals("26.3");
        // && binds tighter than ||, so forge covers Forge on 1.20.1 or 1.21.4, and NeoForge only
        // on 1.20.1, which is also excluded from neo.
        boolean forge = (first || second) && "forge".equals(loader) || first && "neoforge".equals(loader);
        boolean forge12111 = release.equals("1.21.11") && "forge".equals(loader);
        boolean neo = "neoforge".equals(loader) && !first;

        String game = "net/minecraft/client/renderer/GameRenderer";
        String entity = "net/minecraft/client/renderer/entity/";
        String camera = "Lnet/minecraft/client/Camera;";
        String pose = "Lcom/mojang/blaze3d/vertex/PoseStack;";
        String delta = "Lnet/minecraft/client/DeltaTracker;";
        String matrix = "Lorg/joml/Matrix4f;";
        // Example: 1.21.4 yields renderItemInHand(Camera, float, Matrix4f)V, while releases after
        // it use (float, boolean, Matrix4f)V.
        String hand = game + "#renderItemInHand("
                + (first ? pose + camera + 'F' : second ? camera + 'F' + matrix : "FZ" + matrix) + ")V";
        String levelRender = game + (newHud
                ? "#extractOptions()V"
                : "#renderLevel(" + (first ? "FJ" + pose : delta) + ")V");
        String shade = first || second
                ? entity + "EntityRenderDispatcher#render(Lnet/minecraft/world/entity/Entity;DDD"
                + (first ? "FF" : "F") + pose + "Lnet/minecraft/client/renderer/MultiBufferSource;I"
                + (second ? 'L' + entity + "EntityRenderer;" : "") + ")V"
                : entity + "EntityRenderer#extractShadow(L" + entity + "state/EntityRenderState;"
                + "Lnet/minecraft/client/Minecraft;Lnet/minecraft/world/level/Level;)V";
        String selectedName = "net/minecraft/client/gui/" + (latest ? "Hud" : "Gui") + (newHud
                ? "#extractSelectedItemName(Lnet/minecraft/client/gui/GuiGraphicsExtractor;)V"
                : "#renderSelectedItemName(Lnet/minecraft/client/gui/GuiGraphics;)V");
        String cloud = OPTIONS + (newHud ? "#getCloudStatus" : "#getCloudsType") + "()L" + CLOUDS + ';';
        String compile = "net/minecraft/client/renderer/chunk/SectionCompiler";
        String geometry = first || second
                ? "net/minecraft/client/renderer/block/BlockRenderDispatcher#renderBatched(L" + STATE + ';'
                + POSITION + "Lnet/minecraft/world/level/BlockAndTintGetter;" + pose
                + "Lcom/mojang/blaze3d/vertex/VertexConsumer;ZLnet/minecraft/util/RandomSource;)V"
                : compile + "#compile(Lnet/minecraft/core/SectionPos;"
                + "Lnet/minecraft/client/renderer/chunk/RenderSectionRegion;"
                + "Lcom/mojang/blaze3d/vertex/VertexSorting;"
                + "Lnet/minecraft/client/renderer/SectionBufferBuilderPack;)L" + compile + "$Results;";
        // Trailing descriptor fragment for the seed patch: Forge ModelData and RenderType,
        // NeoForge ModelData and RenderType on 1.21.4, a List on later NeoForge, and nothing
        // otherwise.
        String geometryParameters = forge
                ? "Lnet/minecraftforge/client/model/data/ModelData;Lnet/minecraft/client/renderer/RenderType;"
                : neo && second ? "Lnet/neoforged/neoforge/client/model/data/ModelData;Lnet/minecraft/client/renderer/RenderType;"
                : neo ? "Ljava/util/List;" : "";

        ArrayList<VisualPatch> shallow = new ArrayList<>();
        // Count is 2 only on 1.20.1 or 1.21.4 with neither Forge nor NeoForge; every other
        // combination uses 1.
        shallow.add(edit(
                cloud,
                VisualPatch.Kind.DETAIL_CLOUD,
                null,
                CLOUDS,
                0,
                first || second ? forge || neo ? 1 : 2 : 1
        ));
        shallow.add(new VisualPatch(
                VisualSession.Feature.RENDER_DETAILS,
                selectedName,
                VisualPatch.Kind.DETAIL_TOOLTIP,
                null,
                null,
                1,
                1,
                forge || forge12111 || neo ? "I" : ""
        ));
        // Forge on 1.21.11 is the only case that expects two seed sites.
        shallow.add(new VisualPatch(
                VisualSession.Feature.RENDER_DETAILS,
                geometry,
                VisualPatch.Kind.DETAIL_SEED,
                SEED,
                STATE,
                2,
                forge12111 ? 2 : 1,
                geometryParameters
        ));
        shallow.add(edit(shade, VisualPatch.Kind.DETAIL_FLAG, OPTIONS + "#entityShadows()" + OPTION, null, 0, 1));
        shallow.add(edit(levelRender, VisualPatch.Kind.DETAIL_FLAG, OPTIONS + "#bobView()" + OPTION, null, 3, 1));
        // From the 26 releases on, the hand-render bobbing edit is not added; only the
        // level-render one is.
        if (!newHud) {
            shallow.add(edit(hand, VisualPatch.Kind.DETAIL_FLAG, OPTIONS + "#bobView()" + OPTION, null, 3, first ? 2 : 1));
        }
        return shallow;
    }

    /**
     * Uses the seven-argument VisualPatch constructor, without the trailing descriptor fragment
     * the tooltip and seed patches pass.
     */
    private static VisualPatch edit(String method, VisualPatch.Kind kind, String operand, String receiver,
                                    int channel, int count) {
        return new VisualPatch(VisualSession.Feature.RENDER_DETAILS, method, kind, operand, receiver, channel, count);
    }

    /**
     * Synchronizing on the Bridge class keeps two threads from both missing the relay and defining
     * it twice, which defineClass would reject.
     */
    private static Class<?> relay(Host host) throws ReflectiveOperationException, IOException {
        ClassLoader loader = host.clientClass().getClassLoader();
        Class<?> anchor = Class.forName("neutron.bridge.Bridge", false, loader);
        synchronized (anchor) {
            try {
                return Class.forName(RELAY.replace('/', '.'), false, loader);
            } catch (ClassNotFoundException absent) {
                // Define the relay next to the bridge class when the client loader does not have it yet.
                try (InputStream input = RenderDetailsHooks.class.getResourceAsStream("/" + RELAY + ".class")) {
                    if (input == null) {
                        throw new IOException("Missing render detail relay", absent);
                    }
                    // privateLookupIn on Bridge defines the class in Bridge's loader and package,
                    // which Lookup.defineClass requires to match the relay's package.
                    return MethodHandles.privateLookupIn(anchor, MethodHandles.lookup())
                            .defineClass(input.readAllBytes());
                }
            }
        }
    }

    void install() throws UnmodifiableClassException {
        installation.install();
    }

    void restore() throws UnmodifiableClassException {
        // Publishing all -1 first sends null modes and a null cloud, and resets constantSeed
        // before the patches are removed.
        details(-1, -1, -1, -1, -1);
        installation.restore();
    }

    @Override
    public void details(int clouds, int shadows, int tooltip, int alternate, int bobbing) {
        // clouds must be -1 for no override or an index 0 to 2 into cloudModes.
        Object cloud = clouds >= 0 ? cloudModes[clouds] : null;
        // Example: details(-1, -1, -1, -1, -1) publishes null modes, so the relay receives no
        // settings at all rather than an array of -1s.
        int[] modes = cloud == null && shadows < 0 && tooltip < 0 && alternate < 0 && bobbing < 0
                ? null : new int[]{shadows, tooltip, alternate, bobbing};
        boolean next;
        try {
            publish.invoke(null, token, modes, cloud);
            // Computed only after a successful publish, so a failed bind leaves constantSeed
            // unchanged.
            next = alternate == 0;
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Render detail relay", failure);
        }
        // Example: constantSeed false and alternate 0 gives next true, and with a level loaded
        // allChanged runs on the current renderer or extractor.
        if (next != constantSeed && MemberBindings.call(level, minecraft) != null) {
            MemberBindings.call(rebuild, MemberBindings.call(renderer, minecraft));
        }
        // Updated even without a level, so a later call compares against the last published value,
        // not the last rebuilt one.
        constantSeed = next;
    }
}
