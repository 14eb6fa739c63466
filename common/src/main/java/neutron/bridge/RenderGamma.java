/*
 * Render-time gamma overrides for the lightmap. The renderer patched by GammaReadHook passes the
 * gamma option and the value it just read through read, which answers the gamma of the newest open
 * override for that option, or the value read when none applies. acquire opens an override, update
 * points it at a value and option, and release closes it. The state is static, so every caller
 * that sees this class shares it, and it is guarded by the list's lock.
 */
package neutron.bridge;

import java.util.ArrayList;
import java.util.List;

public final class RenderGamma {
    /** Open overrides, oldest first. */
    private static final List<RenderGamma> OPEN = new ArrayList<>();

    private Object option;
    private double gamma;

    private RenderGamma(Object option, double gamma) {
        this.option = option;
        this.gamma = gamma;
    }

    public static RenderGamma acquire(Object option, double gamma) {
        RenderGamma override = new RenderGamma(option, gamma);
        synchronized (OPEN) {
            OPEN.add(override);
        }
        return override;
    }

    public void update(Object option, double gamma) {
        synchronized (OPEN) {
            this.option = option;
            this.gamma = gamma;
        }
    }

    /** A second release does nothing. */
    public void release() {
        synchronized (OPEN) {
            OPEN.remove(this);
        }
    }

    /** Options are matched by identity; the answer replaces what the option's get() returned. */
    public static Object read(Object option, Object value) {
        synchronized (OPEN) {
            for (int i = OPEN.size() - 1; i >= 0; i--) {
                RenderGamma override = OPEN.get(i);
                if (override.option == option) return override.gamma;
            }
        }
        return value;
    }
}
