/*
 * The start. A Java agent whose argument is the config path: once the game's client class has
 * loaded, it tells the release (the client jar's version.json; 1.8.9 has none), the loader (the
 * loader classes the game can see) and the namespace of the game's names, builds the Host, and
 * hands it to the release's factory. The 1.8.9 factory starts the legacy core itself; a modern
 * factory opens a VersionAdapter, whose hooks then report into the core's ModernSession until the
 * game stops. A failure is written to the log and never thrown into the game.
 */
package neutron.agent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import neutron.adapter.symbols.TableNameResolver;
import neutron.core.adapter.session.ModernModules;
import neutron.core.adapter.session.ModernSession;
import neutron.core.mapping.ClientFlavor;
import neutron.core.mapping.Mappings;
import neutron.core.module.config.Config;
import neutron.core.portable.cosmetics.LocalCosmeticStore;
import neutron.core.ui.NeutronUi;
import neutron.spi.AdapterFactory;
import neutron.spi.Host;
import neutron.spi.LegacyLifecycle;
import neutron.spi.NameResolver;
import neutron.spi.UnresolvedSymbolException;
import neutron.spi.VersionAdapter;

public final class NeutronAgent {
    /**
     * The client class under Mojang names (Forge, NeoForge, 26.x, 1.8.9 Forge) and Fabric's
     * intermediary name, then the 1.8.9 client under the names Mappings knows for it (vanilla 1.8.9
     * runs on the obfuscated ones), which count only where the game is 1.8.9.
     */
    static final String[] CLIENT_CLASSES = clientClasses("net.minecraft.client.Minecraft", "net.minecraft.class_310");
    private static final Pattern VERSION_ID = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]+)\"");

    private NeutronAgent() {}

    public static void premain(String args, Instrumentation instrumentation) {
        String configPath = args == null || args.isEmpty() ? "neutron/config.json" : args;
        // Opens java.lang to the agent so that defineGameClass can reach ClassLoader.defineClass.
        instrumentation.redefineModule(Object.class.getModule(), Set.of(), Map.of(),
                Map.of("java.lang", Set.of(NeutronAgent.class.getModule())), Set.of(), Map.of());
        Thread starter = new Thread(() -> {
            Class<?> client = awaitClient(instrumentation);
            if (client != null) start(configPath, instrumentation, client, instrumentation.getAllLoadedClasses());
        }, "neutron-start");
        starter.setDaemon(true);
        starter.start();
    }

    private static Class<?> awaitClient(Instrumentation instrumentation) {
        try {
            for (;;) {
                for (Class<?> type : instrumentation.getAllLoadedClasses()) {
                    if (isClient(type)) return type;
                }
                Thread.sleep(50);
            }
        } catch (InterruptedException stopped) {
            return null;
        }
    }

    private static String[] clientClasses(String... names) {
        Set<String> all = new LinkedHashSet<>(Arrays.asList(names));
        for (Mappings namespace : Mappings.values()) {
            try {
                all.add(Mappings.GameClass.MINECRAFT.internalName(namespace).replace('/', '.'));
            } catch (UnresolvedSymbolException absent) {
                // The name table is the host's; without it only the names above are known.
            }
        }
        return all.toArray(new String[0]);
    }

    /** Whether the class is the client; the mapped 1.8.9 names count only where the game is 1.8.9. */
    static boolean isClient(Class<?> type) {
        for (int i = 0; i < CLIENT_CLASSES.length; i++) {
            if (type.getName().equals(CLIENT_CLASSES[i])) {
                return i < 2 || type.getClassLoader() != null && release(type.getClassLoader()).equals("1.8.9");
            }
        }
        return false;
    }

    /** Builds the Host and starts the release's factory. */
    static void start(String configPath, Instrumentation instrumentation, Class<?> client, Class<?>[] loaded) {
        Path config = Paths.get(configPath).toAbsolutePath();
        ClassLoader game = client.getClassLoader();
        String release = release(game);
        String loader = loader(release, client, loaded);
        AgentHost host = new AgentHost(release, loader, namespace(release, loader), client,
                instrumentation, config.getParent().toFile());
        String factoryName = factory(release);
        host.log("Minecraft " + release + ", loader " + loader + ", names " + host.namespace()
                + ", client " + client.getName() + ", factory " + factoryName);
        if (factoryName == null) {
            host.log("No adapter serves Minecraft " + release);
            return;
        }
        Class<?> type;
        try {
            type = Class.forName(factoryName, true, NeutronAgent.class.getClassLoader());
        } catch (ClassNotFoundException absent) {
            host.log("The factory " + factoryName + " is not in this build");
            return;
        }
        try {
            AdapterFactory factory = (AdapterFactory) type.getDeclaredConstructor().newInstance();
            if (factory instanceof LegacyLifecycle legacy) {
                legacy.start(host, configPath);
                onExit(host, legacy::stop);
            } else {
                VersionAdapter adapter = open(factory, host, names(host));
                try {
                    ModernSession session = ModernSession.install(adapter, access -> {
                        NeutronUi ui = new NeutronUi(access, new Config(config), modules -> ModernModules.register(modules, access));
                        ui.getClickGui().localCosmetics(new LocalCosmeticStore(config.resolveSibling("capes")));
                        return ui;
                    });
                    onExit(host, session::close);
                } catch (Throwable failure) {
                    try { adapter.close(); } catch (Exception cleanup) { failure.addSuppressed(cleanup); }
                    throw failure;
                }
            }
            host.log("Started " + factoryName);
        } catch (Throwable failure) {
            host.log("Could not start " + factoryName, failure instanceof InvocationTargetException wrapped
                    ? wrapped.getCause() : failure);
        }
    }

    /**
     * Opens a modern factory once the game's client instance exists, as LegacyCore waits for it on
     * 1.8.9: the client class loads before its constructor has run, and until then the release's
     * Game finds the singleton null and fails on it, so the start asks again.
     */
    static VersionAdapter open(AdapterFactory factory, Host host, NameResolver names) throws Exception {
        for (;;) {
            try {
                return factory.open(host, names);
            } catch (NullPointerException absent) {
                if (!"Minecraft singleton".equals(absent.getMessage())) throw absent;
                Thread.sleep(50);
            }
        }
    }

    /** The id in the client jar's version.json; releases without one are 1.8.9. */
    static String release(ClassLoader game) {
        try (InputStream in = game.getResourceAsStream("version.json")) {
            if (in == null) return "1.8.9";
            Matcher id = VERSION_ID.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return id.find() ? id.group(1) : "1.8.9";
        } catch (IOException unreadable) {
            return "1.8.9";
        }
    }

    /** Quilt, Fabric, NeoForge or Forge by the loader classes the game sees; 1.8.9 Forge by ClientFlavor. */
    static String loader(String release, Class<?> client, Class<?>[] loaded) {
        if (release.equals("1.8.9")) {
            ClientFlavor flavor = ClientFlavor.detect(client, loaded);
            return flavor == ClientFlavor.FORGE || flavor == ClientFlavor.FORGE_OPTIFINE ? "forge" : "vanilla";
        }
        ClassLoader game = client.getClassLoader();
        if (visible(game, "org.quiltmc.loader.api.QuiltLoader")) return "quilt";
        if (visible(game, "net.fabricmc.loader.api.FabricLoader")) return "fabric";
        if (visible(game, "net.neoforged.fml.loading.FMLLoader")) return "neoforge";
        if (visible(game, "net.minecraftforge.fml.loading.FMLLoader")) return "forge";
        return "vanilla";
    }

    /**
     * Forge runs on SRG names and Fabric on intermediary ones; NeoForge and the unobfuscated 26.x
     * releases run on Mojang's names; other vanilla releases on the official obfuscated names.
     */
    static String namespace(String release, String loader) {
        boolean mojangNames = release.startsWith("26.");
        return switch (loader) {
            case "forge" -> "srg";
            case "fabric", "quilt" -> mojangNames ? "named" : "intermediary";
            case "neoforge" -> "named";
            default -> mojangNames ? "named" : "official";
        };
    }

    /** The factory class for a release, or null when none serves it. */
    static String factory(String release) {
        return switch (release) {
            case "1.8.9" -> "neutron.adapter.legacy189.LegacyFactory";
            case "1.20.1" -> "neutron.adapter.mc1201.Mc1201Factory";
            case "1.21.4" -> "neutron.adapter.mc1214.Mc1214Factory";
            case "1.21.11" -> "neutron.adapter.mc12111.Mc12111Factory";
            case "26.1", "26.1.1", "26.1.2" -> "neutron.adapter.mc261.Mc261Factory";
            case "26.2", "26.3" -> "neutron.adapter.mc262.Mc262Factory";
            default -> null;
        };
    }

    /**
     * The name table for the release and namespace. The game's tables are the host's and do not
     * ship; without one every symbol is unresolved, which the factory reports as it binds.
     */
    private static NameResolver names(Host host) {
        try {
            return TableNameResolver.load(NeutronAgent.class.getClassLoader(), host.releaseId(), host.namespace());
        } catch (IOException missing) {
            host.log(missing.getMessage());
            return new TableNameResolver(host.releaseId(), host.namespace(), Map.of());
        }
    }

    private static boolean visible(ClassLoader game, String name) {
        try {
            Class.forName(name, false, game);
            return true;
        } catch (ClassNotFoundException absent) {
            return false;
        }
    }

    private interface Stop { void run() throws Exception; }

    private static void onExit(Host host, Stop stop) {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try { stop.run(); } catch (Exception failure) { host.log("Stopping failed", failure); }
        }, "neutron-stop"));
    }

    /** The Host the adapters receive. */
    record AgentHost(String releaseId, String loader, String namespace, Class<?> clientClass,
                     Instrumentation instrumentation, File configDir) implements Host {
        @Override public Class<?> defineGameClass(String name, byte[] bytes) {
            try {
                Method define = ClassLoader.class.getDeclaredMethod("defineClass",
                        String.class, byte[].class, int.class, int.class);
                define.setAccessible(true);
                return (Class<?>) define.invoke(clientClass.getClassLoader(), name, bytes, 0, bytes.length);
            } catch (InvocationTargetException failure) {
                throw new IllegalStateException("Defining " + name, failure.getCause());
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Defining " + name, failure);
            }
        }

        @Override public void log(String message, Throwable error) {
            System.out.println("[Neutron] " + message + (error == null ? "" : ": " + error));
            if (error != null) error.printStackTrace(System.out);
        }
    }
}
