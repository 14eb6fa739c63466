/*
 * Installs session hooks for Forge by splitting the specs. The one with id "hud" is driven from
 * Forge render events, and all others go to a ModernHookInstaller. install needs a restore between
 * calls, because the live bus is kept in a field.
 */
package neutron.adapter.mc1201;

import java.util.List;

import neutron.adapter.common.events.HookSpec;
import neutron.adapter.common.events.ModernHookInstaller;
import neutron.adapter.common.loader.forge1201.ForgeRenderEvents;
import neutron.spi.HookInstaller;
import neutron.spi.Host;
import neutron.spi.NameResolver;
import neutron.spi.SessionEvents;

/** Routes the "hud" hook through Forge's render events and the rest through the shared installer. */
final class ForgeHudHooks implements HookInstaller {
	private final Host host;
	private final ModernHookInstaller delegate;
	private final HookSpec.Observer hud;
	private ForgeRenderEvents bus;
	private volatile boolean installed;
	private boolean reportedHudFailure;

	ForgeHudHooks(Host host, NameResolver names, List<HookSpec> specs) {
		this.host = host;
		// Exactly one spec must have id "hud"; with none, orElseThrow fails the constructor, and
		// only the first match is used.
		hud = specs.stream().filter(spec -> "hud".equals(spec.id())).findFirst()
				.orElseThrow().observer();
		delegate = new ModernHookInstaller(host, names, specs.stream()
				.filter(spec -> !"hud".equals(spec.id())).toList());
	}

	@Override
	public void install(SessionEvents events) throws Exception {
		if (bus != null) {
			throw new IllegalStateException("Restore previous Forge hooks first");
		}
		// HUD callback failures are logged once per install, so a callback that throws every frame
		// does not flood the log.
		reportedHudFailure = false;
		bus = new ForgeRenderEvents(host.clientClass().getClassLoader(),
				(graphics, partial) -> {
					try {
						hud.accept(events, new Object[]{graphics, partial});
					} catch (RuntimeException | LinkageError hudFailure) {
						if (!reportedHudFailure) {
							reportedHudFailure = true;
							host.log("Forge HUD callback failed", hudFailure);
						}
					}
				}, null);
		try {
			delegate.install(events);
			bus.install();
			installed = true;
		} catch (Exception | Error failure) {
			try {
				restore();
			} catch (Exception | Error cleanup) {
				// restore may rethrow the very error that failed install, and addSuppressed
				// rejects adding a throwable to itself.
				if (cleanup != failure) failure.addSuppressed(cleanup);
			}
			throw failure;
		}
	}

	@Override
	public boolean active(String id) {
		return installed && ("hud".equals(id) || delegate.active(id));
	}

	@Override
	public String unavailableReason(String id) {
		return active(id) ? null : delegate.unavailableReason(id);
	}

	@Override
	public void restore() throws Exception {
		installed = false;
		if (bus != null) bus.close();
		delegate.restore();
		bus = null;
	}
}
