/*
 * Shows the result of a maths expression typed into a text field as ghost text after it.
 */
package neutron.spi.port;

public interface TextFieldCalculator {
    void setEnabled(boolean enabled);
}
