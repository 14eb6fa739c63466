/*
 * Resolves symbol strings to runtime class and member names for Fabric or Quilt. A symbol table
 * for a source namespace supplies the names, the loader's MappingResolver translates them to the
 * runtime namespace, and reflection confirms the result exists in the game's loader. open uses
 * Quilt when its loader class is visible and Fabric otherwise, then checks that the mapped
 * Minecraft class is the given client class. Symbols containing '#' are members with an owner,
 * name and descriptor; all others are classes. Successful resolutions are cached per symbol in
 * verified, so each symbol is translated and checked once.
 */
package neutron.adapter.common.loader.fabric;

import java.io.IOException;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import neutron.spi.NameResolver;
import neutron.spi.UnresolvedSymbolException;

public final class FabricNames implements NameResolver {
    /** Loads the symbol table for a source namespace. */
    @FunctionalInterface
    public interface Tables { NameResolver load(String namespace) throws IOException; }

    /**
     * Matches each object type in a descriptor and captures the internal class name between L and
     * the semicolon.
     */
    private static final Pattern OBJECT = Pattern.compile("L([^;]+);");
    private final String release;
    private final String runtime;
    private final String namespace;
    private final ClassLoader game;
    private final NameResolver table;
    private final Object resolver;
    private final Method classes;
    private final Method fields;
    private final Method methods;
    /** Table names are used as they are, without runtime translation. */
    private final boolean direct;
    /**
     * owner is an internal slash-separated name; name and descriptor are null for class symbols.
     */
    private record Binding(String owner, String name, String descriptor) {}
    private final Map<String, Binding> verified = new ConcurrentHashMap<>();

    /**
     * Calls TableNameResolver.load reflectively from the resources loader. An IOException thrown
     * inside it is rethrown as it is, so a missing table still reaches the constructor's fallback;
     * any other cause is wrapped in IllegalStateException.
     */
    public static FabricNames open(String release, Class<?> client, ClassLoader resources)
            throws ReflectiveOperationException, IOException {
        Class<?> reader = Class.forName("neutron.adapter.symbols.TableNameResolver", false, resources);
        Method load = reader.getMethod("load", ClassLoader.class, String.class, String.class);
        return open(release, client, namespace -> {
            try { return (NameResolver) load.invoke(null, resources, release, namespace); }
            catch (InvocationTargetException failure) {
                Throwable cause = failure.getCause();
                if (cause instanceof IOException missing) throw missing;
                throw new IllegalStateException("Loading " + release + " " + namespace, failure.getCause());
            } catch (IllegalAccessException inaccessible) { throw new IllegalStateException(inaccessible); }
        });
    }

    public static FabricNames open(String release, Class<?> client, Tables tables)
            throws ReflectiveOperationException, IOException {
        ClassLoader game = client.getClassLoader();
        Class<?> loader;
        // Quilt is checked first. Its getMappingResolver is called statically with a null
        // receiver, while Fabric's needs the FabricLoader.getInstance object.
        try { loader = Class.forName("org.quiltmc.loader.api.QuiltLoader", false, game); }
        catch (ClassNotFoundException absent) { loader = null; }
        String api;
        Object instance;
        if (loader != null) {
            api = "org.quiltmc.loader.api.MappingResolver";
            instance = null;
        } else {
            loader = Class.forName("net.fabricmc.loader.api.FabricLoader", false, game);
            api = "net.fabricmc.loader.api.MappingResolver";
            instance = loader.getMethod("getInstance").invoke(null);
        }
        FabricNames names = new FabricNames(release, game, tables,
                Class.forName(api, false, game), loader.getMethod("getMappingResolver").invoke(instance));
        // Resolving Minecraft through the new resolver and comparing the result with the supplied
        // class confirms that the tables, the resolver and the loader agree before the object is
        // returned.
        String anchor = names.className("net/minecraft/client/Minecraft").replace('/', '.');
        if (Class.forName(anchor, false, game) != client) {
            throw new IOException("Loader mapped Minecraft to " + anchor + " for selected "
                    + client);
        }
        return names;
    }

    FabricNames(String release, ClassLoader game, Tables tables, Class<?> api,
                Object resolver) throws ReflectiveOperationException, IOException {
        this.release = release;
        this.game = game;
        this.resolver = api.cast(resolver);
        runtime = (String) api.getMethod("getCurrentRuntimeNamespace").invoke(resolver);
        @SuppressWarnings("unchecked") Collection<String> sources =
                (Collection<String>) api.getMethod("getNamespaces").invoke(resolver);
        String source;
        // For 26.x the runtime must be official or named; the official table is read and namespace
        // reports named. Names stay untranslated when the runtime is official or the loader offers
        // no official namespace. For example, 26.1 with runtime named and sources named and
        // official gives direct false.
        if (Set.of("26.1", "26.1.1", "26.1.2", "26.2", "26.3").contains(release)
                && Set.of("official", "named").contains(runtime)) {
            source = "official";
            direct = runtime.equals("official") || !sources.contains("official");
            namespace = "named";
        } else if (Set.of("1.20.1", "1.21.4", "1.21.11").contains(release)
                && Set.of("official", "intermediary", "named", "hashed").contains(runtime)
                && (sources.contains("intermediary") || sources.contains("official"))) {
            // Prefer intermediary tables when the loader offers them.
            source = sources.contains("intermediary") ? "intermediary" : "official";
            // Older releases always translate, and namespace reports the runtime namespace itself.
            direct = false;
            namespace = runtime;
        } else {
            // Every other combination of release, runtime and sources is refused here.
            throw new IOException("Unsupported " + release + " mapping namespace " + runtime
                    + " with sources " + sources);
        }
        NameResolver selected;
        // Example: intermediary is chosen, but its table is missing and official is offered, so
        // the official table is loaded instead. If that load also fails, its IOException carries
        // the first failure as suppressed. Any other missing table propagates unchanged.
        try { selected = tables.load(source); }
        catch (IOException missing) {
            if (!source.equals("intermediary") || !sources.contains("official")) throw missing;
            source = "official";
            IOException primary = missing;
            try { selected = tables.load(source); }
            catch (IOException failed) {
                failed.addSuppressed(primary);
                throw failed;
            }
        }
        // The table must declare the namespace that was requested, so a table loaded for the wrong
        // namespace is rejected.
        if (!source.equals(selected.namespace())) {
            throw new IOException("Expected symbol table for " + source);
        }
        table = selected;
        // The loader's mapping resolver translates table names to the runtime namespace.
        classes = api.getMethod("mapClassName", String.class, String.class);
        // Member mappers take the namespace, owner, name and descriptor, all in the table's
        // namespace.
        fields = memberMapper(api, "mapFieldName");
        methods = memberMapper(api, "mapMethodName");
    }

    private static Method memberMapper(Class<?> api, String name) throws NoSuchMethodException {
        return api.getMethod(name, String.class, String.class, String.class, String.class);
    }

    @Override public String namespace() { return namespace; }

    public String runtimeNamespace() { return runtime; }

    /**
     * Resolution failures become false. A symbol that fails is resolved again on every call,
     * because computeIfAbsent stores nothing when the mapping function throws.
     */
    @Override public boolean has(String symbol) {
        if (symbol == null) return false;
        try { binding(symbol); return true; } catch (UnresolvedSymbolException missing) { return false; }
    }

    @Override public String className(String symbol) { return lookup(symbol, false).owner; }

    @Override public String owner(String symbol) { return lookup(symbol, true).owner; }

    @Override public String memberName(String symbol) { return lookup(symbol, true).name; }

    @Override public String descriptor(String symbol) { return lookup(symbol, true).descriptor; }

    /**
     * Class lookups reject symbols containing '#' and member lookups require it; for example,
     * className("a#b") throws UnresolvedSymbolException.
     */
    private Binding lookup(String symbol, boolean member) {
        if (symbol == null || (symbol.indexOf('#') >= 0) != member) {
            throw new UnresolvedSymbolException(symbol, release, runtime);
        }
        return binding(symbol);
    }

    private Binding binding(String symbol) {
        return verified.computeIfAbsent(symbol, this::resolve);
    }

    /**
     * The resolver works on dotted binary names, so the internal name is converted on the way in
     * and back on the way out.
     */
    private String translateClass(String internal) throws ReflectiveOperationException {
        if (direct) return internal;
        String binary = (String) classes.invoke(resolver, table.namespace(),
                internal.replace('/', '.'));
        return binary.replace('.', '/');
    }

    /**
     * The owner is translated and loaded first, so an unknown class fails before any member work.
     */
    private Binding resolve(String symbol) {
        try {
            boolean member = symbol.indexOf('#') >= 0;
            String originalOwner = member ? table.owner(symbol) : table.className(symbol);
            String owner = translateClass(originalOwner);
            Class<?> type = Class.forName(owner.replace('/', '.'), false, game);
            if (!member) return new Binding(owner, null, null);
            String desc = table.descriptor(symbol);
            boolean method = desc.startsWith("(");
            String name = table.memberName(symbol);
            // Constructors keep the name <init>. Fields and methods are mapped using the table's
            // owner name, member name and original descriptor, before the descriptor itself is
            // translated.
            if (!direct && !name.equals("<init>")) {
                name = (String) (method ? methods : fields)
                        .invoke(resolver, table.namespace(), originalOwner.replace('/', '.'), name, desc);
            }
            Matcher objects = OBJECT.matcher(desc);
            StringBuilder translated = new StringBuilder();
            while (objects.find()) {
                objects.appendReplacement(translated, Matcher.quoteReplacement(
                        "L" + translateClass(objects.group(1)) + ";"));
            }
            desc = objects.appendTail(translated).toString();
            verify(type, name, desc);
            return new Binding(owner, name, desc);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError cause) {
            UnresolvedSymbolException missing = new UnresolvedSymbolException(symbol, release, runtime);
            missing.initCause(cause);
            throw missing;
        }
    }

    /**
     * Only members declared on the owner class are searched, so inherited fields or methods fail
     * verification.
     */
    private void verify(Class<?> type, String name, String desc)
            throws ReflectiveOperationException {
        if (!desc.startsWith("(")) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getName().equals(name)
                        && field.getType().descriptorString().equals(desc)) return;
            }
            throw new NoSuchFieldException(name + " " + desc);
        }
        // Parsing the descriptor loads its parameter and return classes through the game loader. A
        // missing class throws here, and resolve turns that into an unresolved symbol.
        MethodType signature = MethodType.fromMethodDescriptorString(desc, game);
        if (name.equals("<init>") && signature.returnType() == void.class) {
            // Throws NoSuchMethodException when no declared constructor has exactly these
            // parameter types.
            type.getDeclaredConstructor(signature.parameterArray());
            return;
        }
        // A method must match the name, the return type and the exact parameter types.
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getReturnType() == signature.returnType()
                    && Arrays.equals(m.getParameterTypes(), signature.parameterArray())) return;
        }
        throw new NoSuchMethodException(type.getName() + "." + name + desc);
    }
}
