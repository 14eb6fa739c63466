/*
 * Turns a HudPackage into the HUD's line: the label piece, then the value piece filled from the
 * package's template. The module's Show Label and Label settings, read through settings, hide or
 * replace the package's own label.
 */
package neutron.core.packages;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import neutron.core.ui.hud.HudLayout;

public final class PackageHudFeature {
    public static final HudLayout.Anchor ANCHOR = HudLayout.Anchor.TOP_LEFT;

    private final Function<String, Object> settings;
    private volatile HudPackage spec;

    public PackageHudFeature(HudPackage spec, Function<String, Object> settings) {
        this.spec = spec;
        this.settings = settings;
    }

    public void update(HudPackage next) {
        spec = next;
    }

    public List<String> line(double x, double y, double z, int fps) {
        HudPackage current = spec;
        String edited = (String) settings.apply("Label");
        String label = !Boolean.TRUE.equals(settings.apply("Show Label")) ? ""
                : edited == null || edited.isEmpty() ? current.label : edited;
        String value = current.text
                .replace("{x}", String.format(Locale.ROOT, "%.1f", x))
                .replace("{y}", String.format(Locale.ROOT, "%.1f", y))
                .replace("{z}", String.format(Locale.ROOT, "%.1f", z))
                .replace("{fps}", Integer.toString(fps));
        return Arrays.asList(label, value);
    }
}
