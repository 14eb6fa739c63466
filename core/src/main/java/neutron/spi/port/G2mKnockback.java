/*
 * Reports when the local player is hurt and the velocity change knockback gives it.
 */
package neutron.spi.port;

import neutron.spi.HookInstaller;

public interface G2mKnockback {
    boolean available(HookInstaller hooks);

    void listen(Listener listener);

    interface Listener {
        void hurt();

        void motion(double x, double y, double z);
    }
}
