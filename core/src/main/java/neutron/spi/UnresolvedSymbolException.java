/*
 * Thrown when a symbol cannot be resolved for a release and namespace. The cause is left unset so
 * the thrower can attach the underlying failure with initCause.
 */
package neutron.spi;

public class UnresolvedSymbolException extends RuntimeException {
    public UnresolvedSymbolException(String symbol, String release, String namespace) {
        super("Unresolved symbol " + symbol + " for " + release + "/" + namespace);
    }
}
