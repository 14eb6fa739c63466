/*
 * A stand-in for the 1.8.9 game's main class: it creates the stand-in client and runs its loop for
 * the number of seconds given (3 by default). Its jar has no version.json, as 1.8.9 has none.
 */
package net.minecraft.client.main;

import net.minecraft.client.Minecraft;

public class Main {
    public static void main(String[] args) throws InterruptedException {
        new Minecraft().run(1000L * (args.length > 0 ? Long.parseLong(args[0]) : 3));
        System.out.println("Stand-in game stopped");
    }
}
