/*
 * A stand-in for the game's client class, not the game: Minecraft is the host and is not rebuilt
 * here. It only lets the agent find a client class under the game's name and lets the start run
 * as far as the release's factory, which then reports what it could not bind.
 */
package net.minecraft.client;

public class Minecraft {
    /** Ticks twenty times a second until the given time has passed. */
    public void run(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
    }
}
