package neutron.core.adapter.session;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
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
 * with the UI and the modern modules joined as NeutronAgent joins them. Its screens show the kind
 * opened last until it closes, and its render backend lends an empty canvas. Other calls answer
 * with empty values.
 */
public final class PortSession {
    public final Map<Class<?>, Object> ports = new HashMap<>();
    public ModernSession session;
    public NeutronUi ui;

    private static <T> T empty(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            Class<?> result = method.getReturnType();
            if (result == boolean.class) return false;
            if (result == int.class) return 0;
            if (result == double.class) return 0.0;
            if (result == float.class) return 0f;
            if (result == Canvas.class) return empty(Canvas.class);
            if (result == Optional.class) return Optional.empty();
            if (result == List.class) return List.of();
            if (result == CompletableFuture.class) return CompletableFuture.completedFuture(null);
            return null;
        }));
    }

    private ScreenKind shown;
    private final ScreenFactory screens = new ScreenFactory() {
        @Override public boolean supports(ScreenKind kind) { return true; }
        @Override public void open(ScreenKind kind) { shown = kind; }
        @Override public boolean isCurrent(ScreenKind kind) { return shown == kind; }
        @Override public void closeIfCurrent(ScreenKind kind) { if (shown == kind) shown = null; }
    };

    private final VersionAdapter adapter = new VersionAdapter() {
        @Override public GameAccess game() { return empty(GameAccess.class); }
        @Override public ClientThread clientThread() { return empty(ClientThread.class); }
        @Override public InputBackend input() { return empty(InputBackend.class); }
        @Override public ScreenFactory screens() { return screens; }
        @Override public RenderBackend render() { return empty(RenderBackend.class); }
        @Override public HookInstaller hooks() { return empty(HookInstaller.class); }
        @Override public <T> Optional<T> feature(Class<T> type) { return Optional.ofNullable(type.cast(ports.get(type))); }
        @Override public CompletableFuture<?> prepareClose() { return CompletableFuture.completedFuture(null); }
        @Override public void close() {}
    };

    /** Builds the session and its UI with the config in directory. */
    public ModuleManager open(Path directory) {
        session = new ModernSession(adapter, access -> ui = new NeutronUi(access, new Config(directory.resolve("config.json")),
                modules -> ModernModules.register(modules, access)));
        return ui.getModuleManager();
    }
}
