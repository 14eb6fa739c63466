/*
 * Works out which client distribution the game runs in from the names of classes that are already
 * loaded. marker maps a class name to the flavor it signals. loadedMarkers keeps one marker class
 * per flavor, counting only classes defined by the game's class loader or one of its ancestors.
 * classify then reduces that set to a single flavor by a fixed priority. detect, describe and
 * hasOptiFine each rebuild the marker map from the given class array, so their answers agree for
 * the same inputs.
 */
package neutron.core.mapping;

import java.util.EnumMap;
import java.util.Map;

public enum ClientFlavor {
    VANILLA,
    FORGE,
    OPTIFINE,
    FORGE_OPTIFINE,
    LABYMOD,
    LUNAR,
    BADLION,
    UNKNOWN;

    public static ClientFlavor detect(Class<?> minecraft, Class<?>[] loaded) {
        ClassLoader loader = minecraft.getClassLoader();
        return classify(loadedMarkers(loader, loaded), loader);
    }

    public static String describe(Class<?> minecraft, Class<?>[] loaded) {
        ClassLoader gameLoader = minecraft.getClassLoader();
        Map<ClientFlavor, String> markers = loadedMarkers(gameLoader, loaded);
        ClientFlavor flavor = classify(markers, gameLoader);
        return flavor + ", loaded markers=" + markers.values() + ", game=" + minecraft.getName()
                + ", loader=" + gameLoader;
    }

    /**
     * Whether an OptiFine marker class is among the loaded classes visible from the game's class
     * loader, regardless of which flavor {@link #detect} reports.
     */
    public static boolean hasOptiFine(Class<?> minecraft, Class<?>[] loaded) {
        return loadedMarkers(minecraft.getClassLoader(), loaded).containsKey(OPTIFINE);
    }

    /**
     * Bootstrap-defined classes report a null loader and never match, because the walk stops at
     * null, and a null game loader accepts nothing. A flavor's first accepted class name wins. A
     * marker class from a child or unrelated loader is skipped without blocking later classes of
     * the same flavor.
     */
    private static Map<ClientFlavor, String> loadedMarkers(ClassLoader gameLoader, Class<?>[] loaded) {
        Map<ClientFlavor, String> markers = new EnumMap<>(ClientFlavor.class);
        for (Class<?> type : loaded) {
            String name = type.getName();
            ClientFlavor marker = marker(name);
            if (marker == null || markers.containsKey(marker)) {
                continue;
            }
            // Accept markers loaded by the game loader or by any of its parents.
            for (ClassLoader loader = gameLoader; loader != null; loader = loader.getParent()) {
                if (loader == type.getClassLoader()) {
                    markers.put(marker, name);
                    break;
                }
            }
        }
        return markers;
    }

    /**
     * Brand markers outrank the rest, so {FORGE, OPTIFINE, LUNAR} gives LUNAR while {FORGE,
     * OPTIFINE} gives FORGE_OPTIFINE. With no markers, VANILLA is reported only when the game runs
     * on the system class loader.
     */
    static ClientFlavor classify(Map<ClientFlavor, String> markers, ClassLoader loader) {
        for (ClientFlavor brand : new ClientFlavor[]{BADLION, LUNAR, LABYMOD}) {
            if (markers.containsKey(brand)) {
                return brand;
            }
        }
        if (markers.containsKey(FORGE)) {
            return markers.containsKey(OPTIFINE) ? FORGE_OPTIFINE : FORGE;
        }
        if (markers.containsKey(OPTIFINE)) {
            return OPTIFINE;
        }
        return loader == ClassLoader.getSystemClassLoader() ? VANILLA : UNKNOWN;
    }

    /**
     * Returns null for names that signal no flavor. Some flavors match any class under a package
     * prefix, others only specific class names.
     */
    static ClientFlavor marker(String name) {
        if (name.startsWith("net.badlion.client.")) {
            return BADLION;
        }
        if (name.startsWith("com.moonsworth.lunar.")
                || name.startsWith("com.lunarclient.client.")) {
            return LUNAR;
        }
        if (name.equals("net.labymod.core.asm.LabyModCoreMod")
                || name.equals("net.labymod.vanillaforge.LabyModTweaker")) {
            return LABYMOD;
        }
        if (name.equals("net.minecraftforge.fml.common.Loader")
                || name.equals("net.minecraftforge.fml.common.launcher.FMLTweaker")) {
            return FORGE;
        }
        if (name.equals("optifine.OptiFineClassTransformer") || name.startsWith("net.optifine.")) {
            return OPTIFINE;
        }
        return null;
    }
}
