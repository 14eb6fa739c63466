/*
 * One HUD package: a single-line HUD element defined by a JSON file instead of code. id names the
 * module it becomes, label is the text before the value, and text is the value template, whose
 * {x}, {y}, {z} and {fps} fields take the player's position and the frame rate.
 */
package neutron.core.packages;

import java.util.Map;

public final class HudPackage {
    public final String id;
    public final String label;
    public final String text;

    public HudPackage(String id, String label, String text) {
        this.id = id;
        this.label = label;
        this.text = text;
    }

    /** Null when the object has no non-blank string id or no string text. */
    static HudPackage fromJson(Map<?, ?> json) {
        Object id = json.get("id"), label = json.get("label"), text = json.get("text");
        if (!(id instanceof String) || ((String) id).trim().isEmpty() || !(text instanceof String)) return null;
        return new HudPackage((String) id, label instanceof String ? (String) label : "", (String) text);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof HudPackage && id.equals(((HudPackage) other).id)
                && label.equals(((HudPackage) other).label) && text.equals(((HudPackage) other).text);
    }

    @Override
    public int hashCode() {
        return (id.hashCode() * 31 + label.hashCode()) * 31 + text.hashCode();
    }
}
