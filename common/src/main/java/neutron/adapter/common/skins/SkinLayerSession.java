/*
 * Wraps another HookInstaller and adds the skin layer port on top of it. install always runs the
 * delegate first. It then builds and installs NativeSkinLayers once, from the provider's
 * symbols-needed.txt resource. Any failure is logged and torn down, leaving port empty. restore
 * closes the layers first and runs the delegate's restore even if that fails.
 */
package neutron.adapter.common.skins;

import java.util.Optional;

import neutron.spi.HookInstaller;
import neutron.spi.Host;
import neutron.spi.NameResolver;
import neutron.spi.SessionEvents;
import neutron.spi.port.SkinLayers;

public final class SkinLayerSession implements HookInstaller {
    private final HookInstaller delegate;
    private final Host host;
    private final NameResolver names;
    private final Object minecraft;
    private final Class<?> provider;
    private NativeSkinLayers layers;

    public SkinLayerSession(HookInstaller delegate, Host host, NameResolver names, Object minecraft,
                            Class<?> provider) {
        this.delegate = delegate;
        this.host = host;
        this.names = names;
        this.minecraft = minecraft;
        this.provider = provider;
    }

    @Override public void install(SessionEvents events) throws Exception {
        delegate.install(events);
        // Later install calls keep the existing layers.
        if (layers != null) return;
        try {
            layers = new NativeSkinLayers(host, minecraft, names,
                provider.getResourceAsStream("/neutron/skin-layers/symbols-needed.txt"));
            layers.install();
        } catch (Exception | LinkageError unavailable) {
            try { closeLayers(); }
            catch (Exception | LinkageError teardown) { unavailable.addSuppressed(teardown); }
            host.log("3D Skins unavailable", unavailable);
        }
    }

    public Optional<SkinLayers> port() { return Optional.ofNullable(layers); }
    @Override public boolean active(String feature) { return delegate.active(feature); }
    @Override public String unavailableReason(String feature) { return delegate.unavailableReason(feature); }
    private void closeLayers() throws Exception {
        if (layers != null) {
            layers.restore();
            layers = null;
        }
    }
    @Override public void restore() throws Exception {
        try { closeLayers(); }
        finally { delegate.restore(); }
    }
}
