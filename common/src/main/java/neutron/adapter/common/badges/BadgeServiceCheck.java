/*
 * Builds a predicate that accepts a session service only when it is exactly the stock authlib
 * implementation for the running release and its join endpoint equals MOJANG_JOIN. All classes,
 * fields and methods are resolved once when vanilla runs, so a missing member fails there; the
 * returned check only reads live values from the given service. The 26.3 branch inspects the
 * discovery-based service and the others the yggdrasil service, with 1.20.1 also requiring debug
 * logging to be off.
 */
package neutron.adapter.common.badges;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Optional;

/** Accepts only an exact, unproxied default Mojang session service. */
@FunctionalInterface
interface BadgeServiceCheck {
    String MOJANG_JOIN = "https://sessionserver.mojang.com/session/minecraft/join";

    boolean accepts(Object service) throws ReflectiveOperationException;

    static BadgeServiceCheck vanilla(String releaseId, ClassLoader loader)
            throws ReflectiveOperationException {
        if (releaseId.equals("26.3")) {
            String authlib = "com.mojang.authlib.services.";
            Class<?> clientService = loader.loadClass(authlib
                    + "MinecraftServicesSessionService");
            Field discoveryField = accessible(clientService, "discoveryService");
            Class<?> sessionKind = loader.loadClass(authlib
                    + "response.discovery.Service");
            Object session = sessionKind.getField("SESSION").get(null);
            Method endpoint = discoveryField.getType()
                    .getMethod("getUrl", sessionKind, String.class);
            Method overrides = loader.loadClass("com.mojang.authlib.EnvironmentParser")
                    .getMethod("getEnvironmentFromProperties");
            Class<?> environments = loader.loadClass(authlib
                    + "MinecraftServicesEnvironment");
            Object productionValue = environments.getMethod("getEnvironment")
                    .invoke(environments.getField("PROD").get(null));
            // Class equality rejects subclasses. An empty environment override passes allMatch,
            // while a present one must equal the production environment.
            return service -> service.getClass() == clientService
                    && ((Optional<?>) overrides.invoke(null)).stream()
                            .allMatch(productionValue::equals)
                    && MOJANG_JOIN.equals(endpoint.invoke(discoveryField.get(service),
                            session, "join"));
        }
        Class<?> yggdrasil = loader.loadClass(
                "com.mojang.authlib.yggdrasil.YggdrasilMinecraftSessionService");
        Field join = accessible(yggdrasil, "joinUrl");
        // Comparing joinUrl's external form with the constant rejects a service configured with
        // any other join endpoint.
        BadgeServiceCheck endpoint = service -> service.getClass() == yggdrasil
                && MOJANG_JOIN.equals(((URL) join.get(service)).toExternalForm());
        if (releaseId.equals("1.20.1")) {
            Field logger = accessible(loader.loadClass(
                    "com.mojang.authlib.HttpAuthenticationService"), "LOGGER");
            Method debug = logger.getType().getMethod("isDebugEnabled");
            // On 1.20.1 the check also fails while the shared HTTP authentication logger reports
            // debug as enabled.
            return service -> endpoint.accepts(service)
                    && Boolean.FALSE.equals(debug.invoke(logger.get(null)));
        }
        return endpoint;
    }

    private static Field accessible(Class<?> owner, String name)
            throws ReflectiveOperationException {
        // getDeclaredField finds only fields declared on owner itself, not inherited ones.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
