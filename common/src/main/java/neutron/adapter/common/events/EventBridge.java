/*
 * Makes the relay class exist once in the game's class loader and calls its static bind and unbind
 * methods reflectively. The constructor finds or defines the relay, checks that observe has the
 * descriptor instrumented code calls, and caches bind and unbind, so a relay missing any of them
 * fails construction instead of failing later inside game code.
 */
package neutron.adapter.common.events;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.function.BiConsumer;

/// Defines one game classloader's event relay class and binds sessions to it.
/// Game code calls the relay's static observe directly; bind and unbind go through reflection.
final class EventBridge {
	/// The JVM name at which game classes call the relay.
	static final String NAME = "neutron/bridge/ModernEventBridgeV1";
	/// Descriptor of the relay's static observe method.
	static final String OBSERVE = "(Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;)V";

	private final Method bind;
	private final Method unbind;
	/// The relay class visible to instrumented game classes.
	final Class<?> type;

	EventBridge(ClassLoader gameLoader) throws Exception {
		type = define(gameLoader, NAME);
		var lookup = MethodHandles.publicLookup();
		var observe = MethodType.fromMethodDescriptorString(OBSERVE, null);
		// The handle is discarded; the lookup only throws when no public static observe with
		// exactly OBSERVE's types exists.
		lookup.findStatic(type, "observe", observe);
		bind = type.getMethod("bind", String.class, BiConsumer.class);
		unbind = type.getMethod("unbind", String.class);
	}

	/// Returns the relay class visible next to `neutron.bridge.Bridge` in the game loader,
	/// defining it from this jar's resources when it is absent.
	static Class<?> define(ClassLoader gameLoader, String internalName) throws Exception {
		var anchor = Class.forName("neutron.bridge.Bridge", false, gameLoader);
		var name = internalName.replace('/', '.');
		// Serialized on the anchor class so concurrent callers do not define the relay twice.
		synchronized (anchor) {
			// The relay is defined through a private lookup on the anchor, so internalName must
			// name a class in the anchor's package; the resource is read only when the anchor's
			// loader cannot already find the class.
			try {
				return Class.forName(name, false, anchor.getClassLoader());
			} catch (ClassNotFoundException missing) {
				try (var in = EventBridge.class
						.getResourceAsStream("/" + internalName + ".class")) {
					if (in == null) throw new IOException("missing relay class " + name);
					return MethodHandles.privateLookupIn(anchor, MethodHandles.lookup())
							.defineClass(in.readAllBytes());
				}
			}
		}
	}

	/// Routes one session token to one sink.
	void bind(String session, BiConsumer<String, Object[]> sink) throws Exception {
		// The target is static, so the receiver is null; exceptions thrown by the relay arrive
		// wrapped in InvocationTargetException.
		bind.invoke(null, session, sink);
	}

	/// Removes the session's routing.
	void unbind(String session) throws Exception {
		unbind.invoke(null, session);
	}
}
