/*
 * Contract for a motion-blur frame history: it reports whether its hooks are in place, drops GPU
 * state on reset, and may offer post effects, which are null by default.
 */
package neutron.adapter.common.motionblur;

import neutron.spi.HookInstaller;
import neutron.spi.port.WorldFrameHistory;
import neutron.spi.port.WorldPostEffects;

public interface FrameHistory extends WorldFrameHistory {
  boolean available(HookInstaller hooks);
  void reset();
  default WorldPostEffects postEffects(HookInstaller hooks) {
    return null;
  }
}
