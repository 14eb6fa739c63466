/*
 * Maps role names to symbol references read from an inventory stream, and turns them into names,
 * types or method handles through NameResolver and MemberBindings. The inventory is a series of
 * line pairs: a "# role" line followed by the reference line for that role.
 */
package neutron.adapter.common.skins;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandle;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.Host;
import neutron.spi.NameResolver;

final class SkinSymbols {
    private final Map<String, String> roles = new HashMap<>();
    private final MemberBindings bindings;
    private final NameResolver names;

    SkinSymbols(Host host, NameResolver names, InputStream inventory) throws IOException {
        this.names = names;
        bindings = new MemberBindings(host, names);
        try (var input = new BufferedReader(new InputStreamReader(
            Objects.requireNonNull(inventory), StandardCharsets.UTF_8))) {
            String ref;
            while ((ref = input.readLine()) != null) {
                // A line without the prefix raises IOException, a role line with no line after it
                // fails requireNonNull, and a repeated role keeps its last reference.
                if (!ref.startsWith("# ")) throw new IOException("Missing skin symbol role");
                roles.put(ref.substring(2), Objects.requireNonNull(input.readLine()));
            }
        }
    }

    /**
     * Callers check has before reading optional roles, because the other accessors pass a null
     * reference for an absent role.
     */
    boolean has(String role) { return roles.containsKey(role); }
    String className(String role) { return names.className(roles.get(role)); }
    Class<?> type(String role) { return bindings.type(roles.get(role)); }
    String owner(String role) { return names.owner(roles.get(role)); }
    String name(String role) { return names.memberName(roles.get(role)); }
    String desc(String role) { return names.descriptor(roles.get(role)); }
    /**
     * NativeSkinLayers uses get for the part and arm fields, method for instance calls and factory
     * for the translucent render type.
     */
    MethodHandle get(String role) { return bindings.bind(roles.get(role), MemberBindings.Kind.GET); }
    MethodHandle method(String role) { return bindings.bind(roles.get(role), MemberBindings.Kind.VIRTUAL); }
    MethodHandle factory(String role) { return bindings.bind(roles.get(role), MemberBindings.Kind.STATIC); }
    /**
     * True only when both the resolved member name and the descriptor equal the given ones.
     */
    boolean matches(String role, String name, String desc) { return name(role).equals(name) && desc(role).equals(desc); }
}
