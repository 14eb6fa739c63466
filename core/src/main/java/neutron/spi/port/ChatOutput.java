/*
 * Sends a line through the current connection: lines starting with "/" go out as commands.
 */
package neutron.spi.port;

public interface ChatOutput {
    /** False, and nothing sent, without a connection. */
    boolean send(String line);
}
