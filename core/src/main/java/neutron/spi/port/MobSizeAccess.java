/*
 * Scales how large entities are drawn, per group; 1 leaves a group at vanilla size.
 */
package neutron.spi.port;

public interface MobSizeAccess {
    void scales(float self, float player, float hostile, float passive, float npc);
}
