/*
 * A stand-in for the game's main class: it creates the stand-in client and runs it for the number
 * of seconds given (3 by default). The release it claims is in this jar's version.json.
 */
package net.minecraft.client.main;

import net.minecraft.client.Minecraft;

public class Main {
    public static void main(String[] args) throws InterruptedException {
        new Minecraft().run(1000L * (args.length > 0 ? Long.parseLong(args[0]) : 3));
        System.out.println("Stand-in game stopped");
    }
}
