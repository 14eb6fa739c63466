/*
 * Returns the module only when the entity is the same non-null object as the local player and the
 * module exists and is enabled; otherwise it returns null.
 */
package neutron.core.cosmetics;

/**
 * Supplies the module's cosmetics for the local player only, and only while the module is
 * enabled.
 */
public final class LocalProvider implements CosmeticsProvider {

    private final CosmeticsModule module;

    public LocalProvider(CosmeticsModule module)
    {
        this.module = module;
    }

    @Override
    public CosmeticsModule equipment(Object entity, Object localPlayer)
    {
        return entity == localPlayer && entity != null && this.module != null && this.module.isEnabled()
                ? this.module
                : null;
    }
}
