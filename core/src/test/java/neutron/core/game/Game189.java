/*
 * A stand-in for the 1.8.9 client that the tests make: plain classes holding the members the core
 * reaches, under the names the test table neutron/mappings/1.8.9.tsv gives them.
 */
package neutron.core.game;

import java.io.File;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public final class Game189 {
    private Game189() {}

    public static class Entity {
        public double posX, posY, posZ, lastTickPosX, lastTickPosY, lastTickPosZ;
        public float rotationYaw, rotationPitch, height = 1.8f;
        public String name;

        public String getName() { return name; }
        public Bounds getEntityBoundingBox() { return new Bounds(posX - 0.3, posY, posZ - 0.3, posX + 0.3, posY + height, posZ + 0.3); }
        public float getEyeHeight() { return 1.62f; }
        public Vec3 getLook(float partial) { return new Vec3(0, 0, 1); }
    }

    public static class Bounds {
        public final double minX, minY, minZ, maxX, maxY, maxZ;

        public Bounds(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
            this.minX = minX; this.minY = minY; this.minZ = minZ;
            this.maxX = maxX; this.maxY = maxY; this.maxZ = maxZ;
        }
    }

    public static class Vec3 {
        public final double xCoord, yCoord, zCoord;

        public Vec3(double x, double y, double z) { xCoord = x; yCoord = y; zCoord = z; }
    }

    public static class TntPrimed extends Entity {
        public int fuse = 80;
    }

    public static class Timer {
        public float renderPartialTicks;
    }

    /** A chat text: its own text and its siblings'. */
    public interface Component {
        String getUnformattedText();
        Component appendSibling(Component sibling);
    }

    public static class ChatText implements Component {
        final StringBuilder text;

        public ChatText(String text) { this.text = new StringBuilder(text); }

        public String getUnformattedText() { return text.toString(); }
        public Component appendSibling(Component sibling) { text.append(sibling.getUnformattedText()); return this; }
    }

    public static class ChatLine {
        final int counter, id;
        final Component component;

        public ChatLine(int counter, Component component, int id) {
            this.counter = counter;
            this.component = component;
            this.id = id;
        }

        public Component getChatComponent() { return component; }
        public int getChatLineID() { return id; }
        public int getUpdatedCounter() { return counter; }
    }

    public static class NewChat {
        public final List<ChatLine> chatLines = new ArrayList<>(), drawnChatLines = new ArrayList<>();
        public int scrollPos;
        public boolean isScrolled;
        public int width = 40;
        public float scale = 1;

        public NewChat(Minecraft minecraft) {}

        public int getChatWidth() { return width; }
        public float getChatScale() { return scale; }
    }

    public static class RenderComponents {
        /** Splits into pieces of width characters, as the game splits by font width. */
        public static List<Component> splitText(Component text, int width, FontRenderer font, boolean a, boolean b) {
            String all = text.getUnformattedText();
            List<Component> parts = new ArrayList<>();
            for (int i = 0; i < all.length(); i += width) parts.add(new ChatText(all.substring(i, Math.min(all.length(), i + width))));
            return parts;
        }
    }

    public static class Living extends Entity {
        public Collection<Object> getActivePotionEffects() { return new ArrayList<>(); }
    }

    public static class Capabilities {
        public boolean isFlying;
        public float flySpeed = 0.05f;
    }

    public static class Inventory {
        public Stack[] mainInventory = new Stack[36];
        public Stack[] armorInventory = new Stack[4];
        public Stack cursor;

        public Stack getItemStack() { return cursor; }
    }

    public static class Food {
        public float saturation;

        public float getSaturationLevel() { return saturation; }
    }

    public static class Player extends Living {
        public Capabilities capabilities = new Capabilities();
        public Inventory inventory = new Inventory();
        public Food food = new Food();
        public Stack held;
        public final List<String> said = new ArrayList<>();

        public Food getFoodStats() { return food; }
        public Stack getHeldItem() { return held; }
        public void sendChatMessage(String message) { said.add(message); }
    }

    public static class Registry {
        final Map<Object, String> names = new HashMap<>();

        public Object getNameForObject(Object item) { return names.get(item); }
    }

    public static class Item {
        public static final Registry itemRegistry = new Registry();
        static final Map<Integer, Item> BY_ID = new HashMap<>();
        final int id;

        public Item(int id, String key) {
            this.id = id;
            BY_ID.put(id, this);
            itemRegistry.names.put(this, key);
        }

        public static int getIdFromItem(Item item) { return item.id; }
        public static Item getItemById(int id) { return BY_ID.get(id); }
    }

    public static class ItemFood extends Item {
        final int heal;
        final float modifier;

        public ItemFood(int id, String key, int heal, float modifier) {
            super(id, key);
            this.heal = heal;
            this.modifier = modifier;
        }

        public int getHealAmount(Stack stack) { return heal; }
        public float getSaturationModifier(Stack stack) { return modifier; }
    }

    public static class ItemBlock extends Item {
        public ItemBlock(int id, String key) { super(id, key); }
    }

    public static class ItemPotion extends Item {
        public ItemPotion(int id, String key) { super(id, key); }

        public static boolean isSplash(int metadata) { return (metadata & 16384) != 0; }
        public List<Object> getEffects(Stack stack) { return null; }
    }

    public static class PotionHelper {
        /** Metadata ending in 5 is healing, as in the game. */
        public static List<Object> getPotionEffects(int metadata, boolean ignored) {
            return (metadata & 15) == 5 ? List.of(new PotionEffect(6)) : null;
        }
    }

    public static class PotionEffect {
        final int id;

        public PotionEffect(int id) { this.id = id; }

        public int getPotionID() { return id; }
    }

    public static class Nbt {
        public boolean hasKey(String key, int type) { return false; }
    }

    public static class Stack {
        public int stackSize;
        final Item item;
        final int metadata;

        public Stack(Item item, int size, int metadata) {
            this.item = item;
            this.stackSize = size;
            this.metadata = metadata;
        }

        public Item getItem() { return item; }
        public int getMetadata() { return metadata; }
        public Nbt getTagCompound() { return null; }
        public String getDisplayName() { return "Item " + item.id; }
        public int getItemDamage() { return 0; }
        public int getMaxDamage() { return 0; }
    }

    public static class BlockPos {
        public BlockPos(double x, double y, double z) {}
    }

    public static class Biome {
        public String biomeName = "Plains";
    }

    public static class World {
        public List<Object> playerEntities = new ArrayList<>(), loadedEntityList = new ArrayList<>();
        public long time;

        public long getWorldTime() { return time; }
        public Biome getBiomeGenForCoords(BlockPos pos) { return new Biome(); }
    }

    public static class KeyBinding {
        public boolean pressed;
    }

    public static class Settings {
        public float gammaSetting;
        public KeyBinding keyBindSprint = new KeyBinding(), keyBindSneak = new KeyBinding();
    }

    public static class Screen {}

    public static class MainMenu extends Screen {}

    public static class ConnectingScreen extends Screen {}

    public static class Profile {
        final UUID id;
        final String name;

        public Profile(UUID id, String name) {
            this.id = id;
            this.name = name;
        }

        public UUID getId() { return id; }
        public String getName() { return name; }
    }

    public static class Session {
        final Profile profile;
        final String token, type;

        public Session(Profile profile, String token, String type) {
            this.profile = profile;
            this.token = token;
            this.type = type;
        }

        /** The game's own: name, id as 32 hex digits, token, type. */
        public Session(String name, String id, String token, String type) {
            this(new Profile(new UUID(Long.parseUnsignedLong(id.substring(0, 16), 16),
                    Long.parseUnsignedLong(id.substring(16), 16)), name), token, type);
        }

        public Profile getProfile() { return profile; }
        public String getToken() { return token; }
        public String getSessionType() { return type; }
    }

    public static class Network {
        public SocketAddress address;

        public SocketAddress getRemoteAddress() { return address; }
    }

    public static class PlayerInfo {
        public int getResponseTime() { return 0; }
    }

    public static class NetHandler {
        public PlayerInfo getPlayerInfo(UUID id) { return null; }
    }

    public static class ServerData {
        public String serverIP;
    }

    public static class FontRenderer {
        public final List<String> drawn = new ArrayList<>();

        public int getStringWidth(String text) { return 6 * text.length(); }
        public int drawString(String text, int x, int y, int color) { drawn.add(text); return 0; }
        public int drawStringWithShadow(String text, float x, float y, int color) { drawn.add("shadow " + text); return 0; }
    }

    public static class Minecraft {
        public static int debugFPS;
        public World theWorld;
        public Player thePlayer;
        public Screen currentScreen;
        public Settings gameSettings = new Settings();
        public int displayWidth = 854, displayHeight = 480;
        public File mcDataDir;
        public Network myNetworkManager;
        public Session session;
        public FontRenderer fontRendererObj = new FontRenderer();
        public boolean integrated;
        public Entity renderViewEntity;
        public Timer timer = new Timer();

        public void displayGuiScreen(Screen screen) { currentScreen = screen; }
        public Session getSession() { return session; }
        public boolean isSingleplayer() { return integrated; }
        public NetHandler getNetHandler() { return null; }
        public ServerData getCurrentServerData() { return null; }

        public boolean clientThread;
        public final List<Runnable> scheduled = new ArrayList<>();

        public boolean isCallingFromMinecraftThread() { return clientThread; }

        public Future<?> addScheduledTask(Runnable work) {
            scheduled.add(work);
            return new CompletableFuture<Void>();
        }
    }

    public static class ScaledResolution {
        public ScaledResolution(Minecraft minecraft) {}

        public int getScaleFactor() { return 2; }
        public int getScaledWidth() { return 427; }
        public int getScaledHeight() { return 240; }
    }
}
