/*
 * The groups a module is filed under in the menu. byName accepts either the constant's name, as
 * the menu stores it, or its display label, as the filter entries pass it.
 */
package neutron.core.module;

public enum Category {
    COMBAT("Combat"), MOVEMENT("Movement"), PLAYER("Player"), RENDER("Render"), WORLD("World"),
    MISC("Misc"), HUD("HUD");

    private final String display;

    Category(String display) {
        this.display = display;
    }

    public String display() {
        return display;
    }

    /** Null, empty or unknown names give null, which the menu reads as all categories. */
    public static Category byName(String name) {
        if (name == null) return null;
        for (Category category : values()) {
            if (category.name().equalsIgnoreCase(name) || category.display.equalsIgnoreCase(name)) return category;
        }
        return null;
    }
}
