package neutron.core.adapter.session;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import neutron.core.module.ModuleManager;
import neutron.core.module.config.Config;
import neutron.core.ui.NeutronUi;
import neutron.spi.Canvas;
import neutron.spi.ClientThread;
import neutron.spi.GameAccess;
import neutron.spi.HookInstaller;
import neutron.spi.InputBackend;
import neutron.spi.RenderBackend;
import neutron.spi.ScreenFactory;
import neutron.spi.ScreenKind;
import neutron.spi.VersionAdapter;

/**
 * A modern session over a VersionAdapter made for the test, which serves the ports put in ports,
 * with the UI and the modern modules joined as NeutronAgent joins them. The adapter's own parts are
 * those put in parts, else stand-ins that record their calls and answer from answers or with empty
 * values.
 */
public final class PortSession {
    public final Map<Class<?>, Object> ports = new HashMap<>();
    public final Map<Class<?>, Object> parts = new HashMap<>();
    /** What a stand-in answers, by method name. */
    public final Map<String, Object> answers = new HashMap<>();
    /** Each call on a stand-in as "method[args]", and the adapter's prepareClose and close. */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    public ModernSession session;
    public NeutronUi ui;
    /** What the adapter's prepareClose gives. */
    public CompletableFuture<?> pending = CompletableFuture.completedFuture(null);

    /** The part put in parts, else a stand-in. */
    <T> T part(Class<T> type) {
        if (parts.containsKey(type)) return type.cast(parts.get(type));
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            calls.add(method.getName() + (args == null ? "" : Arrays.asList(args)));
            if (answers.containsKey(method.getName())) return answers.get(method.getName());
            Class<?> result = method.getReturnType();
            if (result == boolean.class) return false;
            if (result == int.class) return 0;
            if (result == float.class) return 0f;
            if (result == double.class) return 0.0;
            if (result == Canvas.class) return part(Canvas.class);
            if (result == Optional.class) return Optional.empty();
            if (result == List.class) return List.of();
            if (result == CompletableFuture.class) return CompletableFuture.completedFuture(null);
            if (result.isArray()) return Array.newInstance(result.getComponentType(), 0);
            if (result == AutoCloseable.class) return (AutoCloseable) () -> { };
            return null;
        }));
    }

    private ScreenKind shown;
    /** Screens that show the kind opened last until it closes, for a test to put in parts. */
    public final ScreenFactory screens = new ScreenFactory() {
        @Override public boolean supports(ScreenKind kind) { return true; }
        @Override public void open(ScreenKind kind) { shown = kind; }
        @Override public boolean isCurrent(ScreenKind kind) { return shown == kind; }
        @Override public void closeIfCurrent(ScreenKind kind) { if (shown == kind) shown = null; }
    };

    final VersionAdapter adapter = new VersionAdapter() {
        @Override public GameAccess game() { return part(GameAccess.class); }
        @Override public ClientThread clientThread() { return part(ClientThread.class); }
        @Override public InputBackend input() { return part(InputBackend.class); }
        @Override public ScreenFactory screens() { return part(ScreenFactory.class); }
        @Override public RenderBackend render() { return part(RenderBackend.class); }
        @Override public HookInstaller hooks() { return part(HookInstaller.class); }
        @Override public <T> Optional<T> feature(Class<T> type) { return Optional.ofNullable(type.cast(ports.get(type))); }
        @Override public CompletableFuture<?> prepareClose() { calls.add("prepareClose"); return pending; }
        @Override public void close() { calls.add("close"); }
    };

    /** Builds the session and its UI with the config in directory. */
    public ModuleManager open(Path directory) {
        session = new ModernSession(adapter, access -> ui = new NeutronUi(access, new Config(directory.resolve("config.json")),
                modules -> ModernModules.register(modules, access)));
        return ui.getModuleManager();
    }
}
