/*
 * Maps module names and categories to glyph strings for drawing icons. Both maps are filled once
 * by the static block when the class is first used, and only read afterwards. glyph looks up the
 * exact module name first and falls back to the category's glyph. repertoire collects every glyph
 * in one string.
 */
package neutron.core.ui.render;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import neutron.core.module.Category;

public final class ModuleIcons {
   /**
    * Keys are matched case-sensitively and must equal the module's name exactly. Several modules
    * share a glyph, for example "Keystrokes" and "Auto Text Hotkey".
    */
   private static final Map<String, String> modules = new HashMap<>();
   /**
    * Every category listed in the static block has an entry. A category without an entry yields
    * null from glyph when the name is also unmapped.
    */
   private static final Map<Category, String> categories = new EnumMap<>(Category.class);

   private ModuleIcons() {
   }

   /**
    * The category fallback is read on every call, even when the name is found. A null or unknown
    * name with a null category returns null, because EnumMap.get(null) returns null.
    */
   public static String glyph(String name, Category category) {
      return modules.getOrDefault(name, categories.get(category));
   }

   /**
    * Values are joined in map iteration order, which for the HashMap is unspecified, and shared
    * glyphs appear more than once. The trailing literal adds one more glyph that neither map
    * holds.
    */
   static String repertoire() {
      return String.join("", modules.values()) + String.join("", categories.values()) + "\uf005";
   }

   static {
      modules.put("2D Items", "\uf5fd");
      modules.put("3D Skins", "\uf553");
      modules.put("Action Bar", "\uf7a4");
      modules.put("Armor Status", "\uf3ed");
      modules.put("Audio Subtitles", "\uf20a");
      modules.put("Auto Text Actions", "\uf4ad");
      modules.put("Auto Text Hotkey", "\uf11c");
      modules.put("Block Overlay", "\uf1b2");
      modules.put("Bossbar", "\uf21e");
      modules.put("CPS", "\uf8cc");
      modules.put("Chat", "\uf086");
      modules.put("Chunk Borders", "\uf84c");
      modules.put("Cosmetics", "\uf6e8");
      modules.put("Clock", "\uf017");
      modules.put("Color Saturation", "\uf043");
      modules.put("Combo", "\uf0c1");
      modules.put("Compass", "\uf14e");
      modules.put("Cooldowns", "\uf251");
      modules.put("Coordinates", "\uf601");
      modules.put("Custom Crosshair", "\uf05b");
      modules.put("Damage Tint", "\uf7a9");
      modules.put("Day Counter", "\uf783");
      modules.put("Emotes", "\uf118");
      modules.put("F3 Display", "\uf120");
      modules.put("Fast Use", "\uf25a");
      modules.put("FOV", "\uf065");
      modules.put("FPS", "\uf625");
      modules.put("Fog", "\uf75f");
      modules.put("Font", "\uf031");
      modules.put("Freelook", "\uf06e");
      modules.put("Fullbright", "\uf185");
      modules.put("GUI Scale", "\uf424");
      modules.put("Glint Colorizer", "\uf53f");
      modules.put("HUD", "\uf0db");
      modules.put("Height Limit", "\ue4c2");
      modules.put("Hit Color", "\uf1fc");
      modules.put("Hitboxes", "\uf5cb");
      modules.put("Horse Stats", "\uf6f0");
      modules.put("Hypixel Bedwars", "\uf236");
      modules.put("Hypixel Mod", "\uf091");
      modules.put("Hypixel Stats", "\ue0e3");
      modules.put("Inventory", "\uf187");
      modules.put("Item Counter", "\uf1b3");
      modules.put("Item Customizer", "\ue2ca");
      modules.put("Item Physics", "\uf5cd");
      modules.put("Item Tracker", "\uf468");
      modules.put("Keystrokes", "\uf11c");
      modules.put("Kill Sounds", "\uf54c");
      modules.put("Knockback Trainer", "\uf6de");
      modules.put("Light Overlay", "\uf0eb");
      modules.put("Locator Bar", "\uf124");
      modules.put("Markers", "\uf024");
      modules.put("Memory", "\uf538");
      modules.put("Menu Blur", "\uf042");
      modules.put("Menu Style", "\uf5aa");
      modules.put("Minimap", "\uf279");
      modules.put("Mob Size", "\uf1b0");
      modules.put("Momentum", "\uf050");
      modules.put("Motion Blur", "\uf72e");
      modules.put("Mumble Link", "\uf130");
      modules.put("Target HUD", "\uf05b");
      modules.put("Health Indicator", "\uf004");
      modules.put("Nametag", "\uf02b");
      modules.put("Neutron Badges", "\uf559");
      modules.put("Nick Hider", "\uf21b");
      modules.put("No Hurt Cam", "\ue0d8");
      modules.put("Old Animations", "\uf008");
      modules.put("Overlay Mod", "\uf5fd");
      modules.put("Pack Display", "\uf49e");
      modules.put("Pack Organizer", "\uf802");
      modules.put("Particle Changer", "\uf72b");
      modules.put("Ping", "\uf012");
      modules.put("Playtime", "\uf252");
      modules.put("Potion Counter", "\uf492");
      modules.put("Potion Effects", "\uf0c3");
      modules.put("PvP Info", "\uf6de");
      modules.put("Quickplay", "\uf04b");
      modules.put("Radio", "\uf8d7");
      modules.put("Raw Input", "\uf8cc");
      modules.put("Reach Display", "\uf545");
      modules.put("Replay Mod", "\ue131");
      modules.put("Replay Viewer", "\uf008");
      modules.put("Rewind", "\uf049");
      modules.put("Saturation", "\uf5d1");
      modules.put("Scoreboard", "\uf0cb");
      modules.put("Screenshot", "\uf030");
      modules.put("Scrollable Tooltips", "\uf70e");
      modules.put("Server Connections", "\uf6ff");
      modules.put("Text Field Calculator", "\uf1ec");
      modules.put("Server Address", "\uf233");
      modules.put("Shiny Pots", "\ue4f3");
      modules.put("Skyblock", "\ue52f");
      modules.put("Snaplook", "\uf21d");
      modules.put("Sound Changer", "\uf1de");
      modules.put("Stopwatch", "\uf2f2");
      modules.put("TNT Countdown", "\uf1e2");
      modules.put("Tab", "\uf03a");
      modules.put("Team View", "\ue533");
      modules.put("Tier Tagger", "\uf02c");
      modules.put("Time Changer", "\uf1da");
      modules.put("Titles", "\uf1dc");
      modules.put("Toggle Sprint", "\uf70c");
      modules.put("View Angles", "\uf546");
      modules.put("WAILA", "\uf05a");
      modules.put("Waypoints", "\uf276");
      modules.put("Weather Changer", "\uf743");
      modules.put("WorldEdit CUI", "\uf5ee");
      modules.put("Zoom", "\uf00e");
      modules.put("Dynamic Lights", "\uf0eb");
      modules.put("Connected Textures", "\uf12e");
      modules.put("Better Grass and Snow", "\uf6fc");
      modules.put("Natural Textures", "\uf06c");
      modules.put("Custom Colors", "\uf53f");
      modules.put("Texture Animations", "\uf87c");
      modules.put("Render Performance", "\uf624");
      modules.put("Render Details", "\uf1de");
      // Category entries are used only when a module name has no entry of its own.
      categories.put(Category.COMBAT, "\uf3ed");
      categories.put(Category.MOVEMENT, "\uf70c");
      categories.put(Category.PLAYER, "\uf007");
      categories.put(Category.RENDER, "\uf06e");
      categories.put(Category.WORLD, "\uf57d");
      categories.put(Category.MISC, "\uf1de");
      categories.put(Category.HUD, "\uf0db");
   }
}
