/*
 * The 1.8.9 game's names for the classes and members the core reaches, in three namespaces: NOTCH
 * (the obfuscated names the game ships with), SRG (the names Forge runs with) and MCP (readable
 * development names). The names are the host's and are not held in code: they are read once from
 * the resource /neutron/mappings/1.8.9.tsv, which does not ship. Each line of that table is five
 * tab-separated columns,
 *     class   KEY  notch  srg  mcp     (internal class names, slash-separated)
 *     member  KEY  notch  srg  mcp     (bare field or method names)
 * where KEY is a GameClass or Member constant and '-' marks a name one namespace does not have;
 * blank lines and lines starting with '#' are skipped. A class without a name fails resolve with
 * ClassNotFoundException and internalName with UnresolvedSymbolException; a member a namespace
 * lacks reads as null, and a member with no line throws UnresolvedSymbolException, so without the
 * table every lookup fails. detect tells which namespace a running client uses from its main
 * class.
 */
package neutron.core.mapping;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import neutron.spi.UnresolvedSymbolException;

public enum Mappings {
    NOTCH,
    SRG,
    MCP;

    private static final String RELEASE = "1.8.9";
    private static final String TABLE = "/neutron/mappings/" + RELEASE + ".tsv";

    /**
     * The namespace whose main-class name matches the given client class and whose name for the
     * player field exists on it; SRG and MCP share class names, so the field tells them apart.
     */
    public static Mappings detect(Class<?> minecraft) {
        for (Mappings names : values()) {
            String client = Table.name(Table.CLASSES, GameClass.MINECRAFT.name(), names);
            String player = Member.PLAYER.in(names);
            if (client != null && player != null
                    && client.replace('/', '.').equals(minecraft.getName())
                    && hasField(minecraft, player)) {
                return names;
            }
        }
        throw new UnresolvedSymbolException(GameClass.MINECRAFT.name(), RELEASE,
                minecraft.getName());
    }

    private static boolean hasField(Class<?> owner, String name) {
        try {
            owner.getField(name);
            return true;
        } catch (NoSuchFieldException absent) {
            return false;
        }
    }

    /** Game classes the core names. */
    public enum GameClass {
        ABSTRACT_CLIENT_PLAYER, ACTIVE_RENDER_INFO, BAKED_QUAD, BIOME, BLOCK, BLOCKS, BLOCK_ACCESS,
        BLOCK_POS, BLOCK_STATE, BUTTON, CHAT_COMPONENT, CHAT_TEXT, CHUNK, CHUNK_PROVIDER_CLIENT,
        CLIENT_CUSTOM_PAYLOAD, CONNECTING_SCREEN, CONNECTION_STATE, DEFAULT_VERTEX_FORMATS,
        EFFECT_RENDERER, ENTITY, ENTITY_LIVING_BASE, ENTITY_PLAYER, ENTITY_RENDERER, FACING,
        FONT_RENDERER, FOOD_STATS, FRAMEBUFFER, GL_STATE_MANAGER, GUI_BASE, GUI_CHAT, GUI_CONTAINER,
        HUD, ITEM, ITEMSTACK, ITEM_BLOCK, ITEM_ENTITY, ITEM_FOOD, ITEM_POTION, KEY_BINDING,
        LIVING_ENTITY, MAIN_MENU, MATERIAL, MINECRAFT, MINECRAFT_SERVER, MODEL_BIPED,
        MODEL_RENDERER, MUTABLE_BLOCK_POS, NBT_COMPOUND, NETWORK_MANAGER, NET_HANDLER,
        NET_HANDLER_INTERFACE, OTHER_PLAYER, PACKET, PACKET_BUFFER, PACKET_DIRECTION,
        PLAYER_CONTROLLER, PLAYER_INFO, PLAYER_INVENTORY, PLAYER_TAB_OVERLAY, POTION, POTION_EFFECT,
        POTION_HELPER, RENDER_GLOBAL, RENDER_PLAYER, RESOURCE_LOCATION, RESOURCE_MANAGER,
        S01_PACKET_JOIN_GAME, S07_PACKET_RESPAWN, S08_PACKET_PLAYER_POS_LOOK,
        S38_PACKET_PLAYER_LIST_ITEM, S38_PACKET_PLAYER_LIST_ITEM_ACTION,
        S38_PACKET_PLAYER_LIST_ITEM_ADD_PLAYER_DATA, S40_PACKET_DISCONNECT, S43_PACKET_CAMERA,
        S44_PACKET_WORLD_BORDER_ACTION, S46_PACKET_SET_COMPRESSION_LEVEL,
        S48_PACKET_RESOURCE_PACK_SEND, SCOREBOARD, SCORE_OBJECTIVE, SCORE_PLAYER_TEAM, SCREEN,
        SERVER_CUSTOM_PAYLOAD, SESSION, SETTINGS, TEAM, TESSELLATOR, TEXTURE_ATLAS_SPRITE, VECTOR,
        VERTEX_FORMAT, WORLD, WORLD_CLIENT, WORLD_PROVIDER, WORLD_RENDERER,
        WORLD_SETTINGS_GAME_TYPE, WORLD_TYPE,
        SCALED_RESOLUTION,
        NEW_CHAT, CHAT_LINE, RENDER_COMPONENTS, TNT_PRIMED,
        CHUNK_CACHE, WORLD_PROVIDER_HELL, WORLD_PROVIDER_END, BLOCK_MODEL_RENDERER, TEXTURE_MAP,
        RENDERER_LIVING_ENTITY, LAYER_CAPE, MOVING_OBJECT_POSITION,
        SCORE, SOUND, SOUND_MANAGER, PACK_LIST, PACK_AVAILABLE, PACK_FOUND, MOUSE_HELPER, SCREENSHOT_HELPER,
        ITEM_RENDERER;

        /** Slash-separated class name in the given namespace. */
        public String internalName(Mappings mappings) {
            String name = Table.name(Table.CLASSES, name(), mappings);
            if (name == null) {
                throw new UnresolvedSymbolException(name(), RELEASE, mappings.name());
            }
            return name;
        }

        /** Loads the class through the game's loader without initialising it. */
        public Class<?> resolve(Mappings mappings, ClassLoader loader)
                throws ClassNotFoundException {
            String[] names = Table.CLASSES.get(name());
            String name = names == null ? null : Table.pick(names, mappings);
            if (name == null) {
                throw new ClassNotFoundException(name() + " has no " + mappings + " name");
            }
            return Class.forName(name.replace('/', '.'), false, loader);
        }
    }

    /** Fields and methods the core names; owners and descriptors are given at each use. */
    public enum Member {
        ALL_KEY_BINDINGS, ARMOR_INVENTORY, BLINDNESS_POTION, BLOCK_MATERIAL, BLOCK_POS_X,
        BLOCK_POS_Y, BLOCK_POS_Z, BLOCK_REGISTRY, BLOCK_STATE_AT, BUTTON_ENABLED, BUTTON_LABEL,
        BUTTON_LIST, CHUNK_AT, CLEAR_COLOR, CLIENTBOUND_DIRECTION, CLOUD_FOG, CONSUME_KEY_PRESS,
        CURRENT_SCREEN, DATA_DIRECTORY, DEPTH_MASK, DISPLAY_HEIGHT, DISPLAY_NAME,
        DISPLAY_SLOT_OBJECTIVE, DISPLAY_WIDTH, DRAW_RECT, DRAW_SCREEN, DRAW_STRING,
        DRAW_STRING_WITH_SHADOW, EMOTE_BACK, EMOTE_FORWARD, EMOTE_HEAD, EMOTE_JUMP, EMOTE_LEFT,
        EMOTE_LEFT_ARM, EMOTE_LEFT_LEG, EMOTE_RIGHT, EMOTE_RIGHT_ARM, EMOTE_RIGHT_LEG, ENABLE_DEPTH,
        ENTITY_BY_ID, ENTITY_DEAD, ENTITY_HEALTH, ENTITY_HEIGHT, ENTITY_ID, ENTITY_WORLD,
        FOOD_HEAL_AMOUNT, FOOD_SATURATION_MODIFIER, FORMATTED_TEXT, FORMAT_PLAYER_NAME, FOV_SETTING,
        GET_BIOME, GET_ENTITY_ITEM, GET_FOOD_STATS, GET_HELD_ITEM, GET_INTEGRATED_SERVER, GET_ITEM,
        GET_MINECRAFT, GET_NET_HANDLER, GET_PLAYER_INFO, GET_RAIN_STRENGTH, GET_SATURATION_LEVEL,
        GET_SESSION, GET_SESSION_SERVICE, GET_UNIQUE_ID, GET_WORLD_BORDER, GUI_CLOSED,
        HANDLE_MOUSE_INPUT, HIDE_GUI, INVENTORY_CURSOR_STACK, IS_CHANNEL_OPEN, IS_INVISIBLE,
        IS_INVISIBLE_TO, IS_POTION_ACTIVE, IS_SINGLEPLAYER, IS_SLEEPING, IS_SNEAKING, IS_SPECTATOR,
        IS_SPLASH_POTION, ITEM_BY_ID, ITEM_DISPLAY_NAME, ITEM_ID, ITEM_IN_USE, ITEM_REGISTRY,
        KEY_CATEGORIES, KEY_CATEGORY, KEY_CODE, KEY_DESCRIPTION, KEY_PRESSED, KEY_TYPED, LAST_X,
        LAST_Y, LAST_Z, LAVA_MATERIAL, LOADED_ENTITIES, MAIN_INVENTORY, MARK_TERRAIN_DIRTY,
        MENU_BEGIN, MENU_BOTTOM, MENU_CENTER_LABEL, MENU_DIRT_TEXTURE, MENU_FLUSH, MENU_FOCUS,
        MENU_FORGE_LIST_BACKGROUND, MENU_GRADIENT, MENU_HOVER, MENU_LEFT, MENU_LIST_FORMAT,
        MENU_RIGHT, MENU_TEXTURE_RECT, MENU_TOP, METADATA_POTION_EFFECTS, MODEL_HAT,
        MODEL_PART_HIDDEN, MODEL_PART_VISIBLE, MODEL_ROTATION_X, MODEL_ROTATION_Z, MOUSE_CLICKED,
        MOUSE_RELEASED, MUTABLE_POS_SET, NBT_HAS_TYPED_KEY, OBJECTIVE_DISPLAY_NAME,
        ON_CLIENT_THREAD, PAUSES_GAME, PAYLOAD_DATA, PLAYER, PLAYER_INFO_GAME_TYPE,
        PLAYER_INFO_PROFILE, PLAYER_INVENTORY_FIELD, PLAYER_NAME, PLAYER_TEAM, PLAY_STATE, POS_X,
        POS_Y, POS_Z, POTION_ID, PROCESS_PACKET, PROVIDER_DIMENSION, QUAD_FACE, QUAD_TINT_INDEX,
        QUAD_VERTEX_DATA, REGISTRY_NAME, RENDER_GLOBAL, RESET_KEY_HASH, RIDING, ROTATION_PITCH,
        ROTATION_YAW, SCREEN_HEIGHT, SCREEN_WIDTH, SERVER_THREAD, SESSION_PROFILE, SESSION_TOKEN,
        SESSION_TYPE, SETTINGS, SETTINGS_KEY_BINDINGS, SET_FOG_DENSITY, SET_FOG_END, SET_FOG_MODE,
        SET_FOG_START, SHOW_DIMENSION_FOG, SHOW_SCREEN, SPECTATOR_GAME_TYPE, SPRITE_MAX_U,
        SPRITE_MAX_V, SPRITE_MIN_U, SPRITE_MIN_V, STACK_METADATA, STACK_POTION_EFFECTS, STACK_SIZE,
        STACK_TAG, STATE_BLOCK, STRING_WIDTH, TAB_PLAYER_NAME, UPDATE_CAMERA, VECTOR_X, VECTOR_Y,
        VECTOR_Z, VIEWPOINT_BLOCK, VIEW_ADD_ENTITY, VIEW_BIND_FRAMEBUFFER, VIEW_BODY_YAW,
        VIEW_BUTTON_HEIGHT, VIEW_BUTTON_WIDTH, VIEW_BUTTON_X, VIEW_BUTTON_Y, VIEW_CHUNK_LISTING,
        VIEW_CLEAR_EFFECTS, VIEW_CLIENT_CHUNK_PROVIDER, VIEW_CLIENT_PAYLOAD_BUFFER,
        VIEW_CLOSE_CHANNEL, VIEW_CURRENT_ITEM, VIEW_DEFAULT, VIEW_DELETE_FRAMEBUFFER,
        VIEW_DIFFICULTY, VIEW_EFFECT_RENDERER, VIEW_ENTITY, VIEW_ENTITY_RENDERER,
        VIEW_FRAMEBUFFER_MC, VIEW_GAME_MODE_ID, VIEW_GET_CURRENT_GAME_TYPE, VIEW_GET_DIFFICULTY,
        VIEW_GET_GAME_PROFILE, VIEW_GET_PROFILE, VIEW_GET_SEED, VIEW_HEAD_YAW,
        VIEW_LOADED_ENTITY_LIST, VIEW_LOAD_WORLD, VIEW_MC_SESSION, VIEW_MY_NETWORK_MANAGER,
        VIEW_NO_CLIP, VIEW_PLAYER_CONTROLLER, VIEW_PREV_BODY_YAW, VIEW_PREV_HEAD_YAW,
        VIEW_READ_ITEM_STACK_FROM_BUFFER, VIEW_REMOVE_ENTITY, VIEW_RENDER_VIEW_ENTITY,
        VIEW_SET_CONNECTION_STATE, VIEW_SET_CURRENT_ITEM_OR_ARMOR, VIEW_SET_ENTITY_ID,
        VIEW_SET_INVISIBLE, VIEW_SET_NET_HANDLER, VIEW_SET_POSITION_AND_ROTATION,
        VIEW_SET_RENDER_ENTITY, VIEW_SET_SNEAKING, VIEW_SET_WORLD_AND_LOAD_RENDERERS, VIEW_SURVIVAL,
        VIEW_SWINGING, VIEW_SWING_ITEM, VIEW_SWING_TICKS, VIEW_UPDATE_ENTITIES, VIEW_WORLD_TICK,
        VIEW_WRITE_ITEM_STACK_TO_BUFFER, VIEW_X_POSITION, VIEW_Z_POSITION, WATER_MATERIAL, WORLD,
        WORLD_PLAYERS, WORLD_PLAYER_BY_UUID, WORLD_PROVIDER, WORLD_PROVIDER_FIELD, WORLD_SCOREBOARD,
        WORLD_TIME,
        DEBUG_FPS, GUI_SCALE_SETTING, GAMMA_SETTING, KEY_BIND_SPRINT, KEY_BIND_SNEAK,
        PLAYER_CAPABILITIES, IS_FLYING, FLY_SPEED, ACTIVE_POTION_EFFECTS, RESPONSE_TIME,
        CURRENT_SERVER_DATA, SERVER_IP, ADD_SCHEDULED_TASK, BIOME_NAME, SCALE_FACTOR,
        SCALED_WIDTH, SCALED_HEIGHT, ITEM_DAMAGE, MAX_DAMAGE, POTION_AMPLIFIER,
        POTION_DURATION, PACKET_BY_ID, PACKET_ID, READ_PACKET_DATA, WRITE_PACKET_DATA,
        RUN_TICK, DISPATCH_KEYPRESSES, RENDER_GAME_OVERLAY, SKIN_LOCATION, SKIN_TYPE,
        TEXTURE_MANAGER, GET_TEXTURE, GL_TEXTURE_ID,
        REMOTE_ADDRESS, SEND_CHAT_MESSAGE, FONT_RENDERER_OBJ, CHAT_LINES, DRAWN_CHAT_LINES,
        CHAT_SCROLL_POS, CHAT_IS_SCROLLED, CHAT_LINE_COMPONENT, CHAT_LINE_ID, CHAT_LINE_COUNTER,
        UNFORMATTED_TEXT, APPEND_SIBLING, SPLIT_TEXT, TNT_FUSE, TIMER, RENDER_PARTIAL_TICKS,
        BOUNDING_BOX, BOX_MIN_X, BOX_MIN_Y, BOX_MIN_Z, BOX_MAX_X, BOX_MAX_Y, BOX_MAX_Z, EYE_HEIGHT,
        GET_LOOK,
        COMBINED_LIGHT, SKY_COLOR, FOG_COLOR, RENDER_MODEL_AO, RENDER_MODEL_STANDARD, FACE_QUADS,
        GENERAL_QUADS, LOAD_ATLAS, UPDATE_ANIMATION, ICON_NAME, MARK_BLOCK_RANGE,
        CHUNK_HEIGHT, CHUNK_STATE, BLOCK_MAP_COLOR, MAP_COLOR_VALUE, SAVE_OPTIONS,
        KEY_BINDING_ON_TICK, INIT_GUI, ACTION_PERFORMED,
        RENDER_WORLD_PASS, RENDER_HAND, RENDER_ITEM_IN_FIRST_PERSON, SETUP_FOG, RENDER_LAYERS,
        DO_RENDER_LAYER, SET_ROTATION_ANGLES, IS_ON_SAME_TEAM, OBJECT_MOUSE_OVER, HIT_VEC,
        DRAW_SELECTION_BOX, HIT_TYPE, HIT_BLOCK_POS, BLOCK_BOUNDS_FOR_STATE, SELECTED_BOUNDING_BOX,
        DRAW_CHAT, SCROLL_CHAT, RESET_CHAT_SCROLL, CHAT_COMPONENT_AT, PRINT_CHAT_MESSAGE, DELETE_CHAT_LINE,
        CLEAR_CHAT_MESSAGES, CHAT_WIDTH, CHAT_SCALE,
        RENDER_SCOREBOARD, OBJECTIVE_SCOREBOARD, SORTED_SCORES, SCORE_HOLDER, SCORE_POINTS, PLAYERS_TEAM,
        NORMALIZED_VOLUME, SOUND_LOCATION, PACK_LIST_ENTRIES, PACK_FOUND_ENTRY, PACK_NAME, PACK_FILE, PACK_FORMAT,
        MOUSE_XY_CHANGE, MOUSE_DELTA_X, MOUSE_DELTA_Y, SAVE_SCREENSHOT, SCREENSHOT_FILE,
        FOV_MODIFIER, RENDER_ITEM_MAP, RENDER_HELD_ITEM,
        NETWORK_READ;

        /** The member's name in the given namespace, or null where that namespace has none. */
        public String in(Mappings mappings) {
            return Table.name(Table.MEMBERS, name(), mappings);
        }
    }

    /** The name table, read on first use. */
    private static final class Table {
        static final Map<String, String[]> CLASSES = new HashMap<>();
        static final Map<String, String[]> MEMBERS = new HashMap<>();

        static {
            try (InputStream in = Mappings.class.getResourceAsStream(TABLE)) {
                if (in != null) {
                    read(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
                }
            } catch (IOException failure) {
                throw new UncheckedIOException("Unable to read " + TABLE, failure);
            }
        }

        private static void read(BufferedReader reader) throws IOException {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                String[] columns = line.split("\t");
                (columns[0].equals("class") ? CLASSES : MEMBERS)
                        .put(columns[1], new String[] {columns[2], columns[3], columns[4]});
            }
        }

        /** Null for a name the namespace lacks; a key without a line is unresolved. */
        static String name(Map<String, String[]> kind, String key, Mappings mappings) {
            String[] names = kind.get(key);
            if (names == null) throw new UnresolvedSymbolException(key, RELEASE, mappings.name());
            return pick(names, mappings);
        }

        static String pick(String[] names, Mappings mappings) {
            String name = names[mappings.ordinal()];
            return name.equals("-") ? null : name;
        }
    }
}
