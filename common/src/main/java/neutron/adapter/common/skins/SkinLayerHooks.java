/*
 * Retransforms the game classes that own the feature, partCompile, renderHand and optional
 * partFeature roles, so that MappedSkinPatch can insert calls to the bridge class. install
 * registers this transformer, retransforms the targets and fails unless every target was patched.
 * restore removes the transformer and retransforms again, so the classes go back to their
 * unpatched bytes.
 */
package neutron.adapter.common.skins;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;

import neutron.spi.Host;

final class SkinLayerHooks implements ClassFileTransformer {
    static final String BRIDGE = "neutron/bridge/SkinLayerScope", OBJ = "Ljava/lang/Object;";
    private final Host host;
    private final SkinSymbols symbols;
    private final Set<Class<?>> targets = new HashSet<>();
    /**
     * Internal names of classes patched during retransformation; install compares its size with
     * that of targets.
     */
    private final Set<String> verified = new HashSet<>();
    private boolean registered;

    SkinLayerHooks(Host host, SkinSymbols symbols) {
        this.host = host;
        this.symbols = symbols;
    }

    public void install() throws Exception {
        Instrumentation inst = host.instrumentation();
        var owners = new HashSet<String>();
        for (var role : new String[]{"feature", "partCompile", "renderHand"}) owners.add(symbols.owner(role));
        if (symbols.has("partFeature")) owners.add(symbols.owner("partFeature"));
        for (String owner : owners)
            targets.add(Class.forName(owner.replace('/', '.'), false, host.clientClass().getClassLoader()));
        inst.addTransformer(this, true);
        // Set before retransforming so restore can still remove the transformer if
        // retransformation throws.
        registered = true;
        inst.retransformClasses(targets.toArray(Class[]::new));
        if (verified.size() != targets.size()) throw new IllegalStateException("Incomplete player skin hooks");
    }

    public void restore() throws Exception {
        if (registered) {
            if (!host.instrumentation().removeTransformer(this))
                throw new IllegalStateException("Skin transformer removal failed");
            registered = false;
        }
        // verified is non-empty only after patching; retransforming once the transformer is gone
        // reloads the classes without the patch.
        if (!verified.isEmpty()) {
            host.instrumentation().retransformClasses(targets.toArray(Class[]::new));
            verified.clear();
        }
    }

    @Override
    public synchronized byte[] transform(ClassLoader loader, String internalName, Class<?> redefined,
                                         ProtectionDomain protectionDomain, byte[] classBytes) {
        if (!targets.contains(redefined)) return null;
        byte[] result = MappedSkinPatch.patch(internalName, classBytes, symbols, host.releaseId(), loader);
        if (result != null) verified.add(internalName);
        return result;
    }
}
