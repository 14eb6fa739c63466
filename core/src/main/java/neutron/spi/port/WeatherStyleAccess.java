/*
 * Restyles rain and snow: strength, mode and tint. A null policy gives the game's weather back.
 */
package neutron.spi.port;

public interface WeatherStyleAccess {
    void weather(Policy policy);

    interface Policy {
        /** Rain strength, or thunder strength when thunder is true. */
        double strength(boolean thunder);

        /** "Snow" shows snow; anything else rain. */
        String mode();

        /** RGB tint; 0xFFFFFF keeps the game's colours. */
        int tint();
    }
}
