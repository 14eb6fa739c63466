/*
 * Turns the symbols adapters use (Mojang names: "a/b/C" for a class, "a/b/C#name(desc)" or
 * "a/b/C#field" for a member) into the names of the running game's namespace. Every lookup
 * throws UnresolvedSymbolException when the symbol cannot be resolved; has asks without throwing.
 */
package neutron.spi;

public interface NameResolver {
    /** Namespace the resolved names belong to. */
    String namespace();

    /** True when the symbol resolves. */
    boolean has(String symbol);

    /** Internal (slash-separated) name of a class symbol. */
    String className(String symbol);

    /** Internal name of a member symbol's owner class. */
    String owner(String symbol);

    /** Runtime name of a member symbol. */
    String memberName(String symbol);

    /** Runtime descriptor of a member symbol. */
    String descriptor(String symbol);
}
