/*
 * The tabs of the video page and the modules each one lists, by module name. available looks the
 * names up and keeps, in tab order, only the groups with at least one module present.
 */
package neutron.core.portable.menu;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public enum VideoGroup {
    DETAILS("Details", "Render Details", "Better Grass and Snow", "Connected Textures", "Natural Textures",
            "Custom Colors"),
    LIGHTING("Lighting", "Dynamic Lights"),
    ANIMATIONS("Animations", "Texture Animations"),
    PERFORMANCE("Performance", "Render Performance");

    public final String label;
    private final String[] modules;

    VideoGroup(String label, String... modules) {
        this.label = label;
        this.modules = modules;
    }

    /** lookup gives the module of a name or null when this session has none. */
    public static <M> Map<VideoGroup, List<M>> available(Function<String, M> lookup) {
        Map<VideoGroup, List<M>> groups = new LinkedHashMap<VideoGroup, List<M>>();
        for (VideoGroup group : values()) {
            List<M> present = new ArrayList<M>();
            for (String name : group.modules) {
                M module = lookup.apply(name);
                if (module != null) present.add(module);
            }
            if (!present.isEmpty()) groups.put(group, present);
        }
        return groups;
    }
}
