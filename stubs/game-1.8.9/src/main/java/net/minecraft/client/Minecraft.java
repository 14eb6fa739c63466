/*
 * A stand-in for the 1.8.9 game's client class, not the game: Minecraft is the host and is not
 * rebuilt here. It holds only what the 1.8.9 start reads, under the names of this jar's
 * /neutron/mappings/1.8.9.tsv: the client singleton's getter, the tick that the RUN_TICK patch
 * hooks, the scheduler and thread check that the core is built through, and the members the core's
 * game access and controls bind before the UI is built, with plain types for them. Nothing is in a
 * world: the fields stay empty and the methods answer nothing. The loop runs the scheduled work
 * (a failed task is logged, as the game logs it) and ticks every millisecond, so that the UI's
 * checkpoint (every 600 ticks) comes within a second.
 */
package net.minecraft.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class Minecraft {
    private static Minecraft theMinecraft;
    public static int debugFPS;
    public World theWorld;
    public Object thePlayer;
    public Screen currentScreen;
    public Settings gameSettings = new Settings();
    public int displayWidth, displayHeight;
    private final Queue<FutureTask<?>> scheduledTasks = new ConcurrentLinkedQueue<>();
    private Thread thread;

    public Minecraft() {
        theMinecraft = this;
    }

    public static Minecraft getMinecraft() {
        return theMinecraft;
    }

    /** Runs the scheduled work and ticks until the given time has passed. */
    public void run(long millis) throws InterruptedException {
        thread = Thread.currentThread();
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            for (FutureTask<?> task; (task = scheduledTasks.poll()) != null; ) {
                task.run();
                try {
                    task.get();
                } catch (ExecutionException failure) {
                    System.out.println("Error executing task");
                    failure.getCause().printStackTrace(System.out);
                }
            }
            runTick();
            Thread.sleep(1);
        }
    }

    public void runTick() {
    }

    public Future<?> addScheduledTask(Runnable work) {
        FutureTask<?> task = new FutureTask<>(work, null);
        scheduledTasks.add(task);
        return task;
    }

    public boolean isCallingFromMinecraftThread() {
        return Thread.currentThread() == thread;
    }

    public void displayGuiScreen(Screen screen) {
    }

    public Session getSession() {
        return null;
    }

    public boolean isSingleplayer() {
        return false;
    }

    public NetHandler getNetHandler() {
        return null;
    }

    public Object getCurrentServerData() {
        return null;
    }

    public static class Settings {
        public float gammaSetting;
        public KeyBinding keyBindSprint, keyBindSneak;
        public KeyBinding[] keyBindings = new KeyBinding[0];
    }

    public static class KeyBinding {
        public static List<KeyBinding> keybindArray = new ArrayList<>();
        public static Set<String> keybindSet = new HashSet<>();
        public String keyDescription, keyCategory;
        public int keyCode;
        public boolean pressed;

        public KeyBinding(String description, int code, String category) {
            keyDescription = description;
            keyCode = code;
            keyCategory = category;
        }

        public static void resetKeyBindingArrayAndHash() {
        }

        public boolean isPressed() {
            return false;
        }
    }

    public static class Entity {
        public double posX, posY, posZ;
        public float rotationYaw, rotationPitch;
    }

    public static class Living extends Entity {
        public Collection<Object> getActivePotionEffects() {
            return null;
        }
    }

    public static class Player extends Living {
        public Capabilities capabilities;
        public Inventory inventory;
    }

    public static class Capabilities {
        public boolean isFlying;
        public float flySpeed;
    }

    public static class Inventory {
        public Object[] armorInventory;
    }

    public static class Screen {
    }

    public static class Session {
        public Object getProfile() {
            return null;
        }
    }

    public static class NetHandler {
        public PlayerInfo getPlayerInfo(UUID id) {
            return null;
        }
    }

    public static class PlayerInfo {
        public int getResponseTime() {
            return 0;
        }
    }

    public static class BlockPos {
        public BlockPos(double x, double y, double z) {
        }
    }

    public static class World {
        public Biome getBiomeGenForCoords(BlockPos pos) {
            return null;
        }
    }

    public static class Biome {
        public String biomeName;
    }

    public static class ScaledResolution {
        public ScaledResolution(Minecraft minecraft) {
        }

        public int getScaleFactor() {
            return 0;
        }

        public int getScaledWidth() {
            return 0;
        }

        public int getScaledHeight() {
            return 0;
        }
    }
}
