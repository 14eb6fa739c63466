/*
 * Builds the text rows shown by utility HUDs and draws them piece by piece. The constructor
 * registers the label, show-label, flip, template, separate-value toggle and value colour settings
 * on the owning module. The row builders read those settings on each call and pass the chosen
 * template, label and value to HudText.format, whose ordered list of pieces is wrapped in a Line.
 * Drawing walks the pieces left to right, giving odd-indexed pieces the value colour and even ones
 * the caller's colour, so the order of pieces decides which text is coloured as a value.
 */
package neutron.core.module.hud;

import java.util.Collections;
import java.util.List;
import java.util.function.ToDoubleFunction;

import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.Setting;
import neutron.core.module.settings.SettingDescriptor;
import neutron.core.module.settings.StringSetting;
import neutron.core.ui.hud.HudText;
import neutron.core.ui.render.Renderer;
import neutron.core.ui.theme.Theme;

/**
 * The common shape shared by utility HUDs: an editable prefix, one template and, optionally, a separate value
 * colour. Modules provide the domain text; this helper supplies the standard settings and formatted drawing.
 */
public final class HudFormat implements HudText.RowFormat<HudFormat.Line> {

    /**
     * A formatted row as an ordered list of pieces; odd pieces are values.
     */
    public static final class Line {
        /**
         * Read-only view of the pieces; even indices are label text and odd indices are values,
         * which partColor relies on.
         */
        final List<String> parts;

        Line(List<String> parts) { this.parts = Collections.unmodifiableList(parts); }

        public List<String> parts() { return parts; }

        /** The concatenated pieces. */
        public String text() { return String.join("", parts); }

        /** This line and {@code other} side by side within {@code width}. */
        Line beside(Line other, ToDoubleFunction<String> measure, float width) {
            return new Line(HudText.sideBySide(parts, other.parts, measure, width));
        }

        /**
         * Sum of the scaled piece widths, matching how far draw advances x.
         */
        public float width(HudFont f) {
            float w = 0f;
            for (String p : parts) w += f.width(p);
            return w;
        }

        public Line ellipsis(HudFont f, float maxWidth) { return ellipsis(f::width, maxWidth); }

        Line ellipsis(ToDoubleFunction<String> measure, float maxWidth) {
            List<String> kept = HudText.ellipsis(parts, measure, maxWidth);
            // A reference check: when HudText returns the same list, nothing was cut, so this Line
            // is reused rather than wrapped again.
            return kept == parts ? this : new Line(kept);
        }
    }
    /**
     * Shared empty array of custom fields for line(String).
     */
    private static final String[] NO_FIELDS = new String[0];

    private final HudStyle style;
    private final StringSetting template, label;
    private final String defaultTemplate, defaultLabel;

    private final BoolSetting showLabel, separateValue, flip;
    private final boolean defaultSeparateValue;
    private final ColorSetting valueColor;

    /** Uses the owner's style and {@code "{label}: {value}"} as placeholder hint; a null label registers no Label setting. */
    public HudFormat(HudElement owner, String label, String format) {
        // readableLabel follows whether a label was given. A null label leaves the label field
        // null, so label() always uses each row's own label.
        this(owner, owner.style, label, format, "{label}: {value}", label != null);
    }

    /** {@code placeholders} is shown as hint for the template; {@code {label}} and {@code {value}} are always added. */
    public HudFormat(HudOverlayModule owner, HudStyle style,
                     String label, String format, String placeholders) {
        this(owner, style, label, format, placeholders, true);
    }

    private HudFormat(HudOverlayModule owner, HudStyle style, String label, String format,
                      String placeholders, boolean readableLabel) {
        this.style = style;
        this.defaultLabel = label == null ? "" : label;
        this.defaultTemplate = format;
        this.label = readableLabel
                ? owner.styleSetting(new StringSetting("Label", defaultLabel, 48)) : null;
        this.showLabel = owner.styleSetting(new BoolSetting("Show Label", true));
        this.flip = owner.styleSetting(new BoolSetting("Flip Label and Value", false));
        // Builds the hint text: placeholders "{unit}" become "{unit} {label} {value}", and null
        // becomes "{label} {value}".
        String help = placeholders == null ? "" : placeholders.trim();
        for (String required : new String[] {"{label}", "{value}"}) {
            if (!help.contains(required)) help = help.isEmpty() ? required : help + " " + required;
        }
        this.template = owner.styleSetting(new StringSetting("Text Format", format, 96, false, help, null));
        template.describe(new SettingDescriptor.Presentation("", "Arrange the text shown in each HUD row using placeholders.",
                "Text", Collections.singletonList("template"), null));

        // Reuse a value colour the module already registered.
        ColorSetting existing = (ColorSetting) owner.getSetting("Value Color");
        // Looked up before this class registers its own Value Color, so only a setting the module
        // added earlier is found. Finding one also makes the separate toggle default to on.
        this.defaultSeparateValue = existing != null;
        this.separateValue = owner.styleSetting(new BoolSetting("Separate Value Color", defaultSeparateValue));
        // A new colour starts at the style's current colour; only a colour created here gets a
        // presentation tied to the Separate Value Color toggle.
        this.valueColor = existing != null ? existing : owner.styleSetting(
                new ColorSetting("Value Color", ((Integer) style.color.get()).intValue()));
        if (existing == null) valueColor.describe(new SettingDescriptor.Presentation("",
                "Color of the value in each HUD row.", "Appearance", Collections.<String>emptyList(),
                new SettingDescriptor.Visibility(separateValue.getName(), true)));
    }

    /** Whether the template is unchanged and not flipped. */
    public boolean usesDefaultTemplate() {
        // Flip counts as a template change, so the default template shown flipped is not default.
        return defaultTemplate.equals(template.get()) && !flip.isOn();
    }

    /** Whether the value piece has its own colour. */
    public boolean separateValueColor() { return separateValue.isOn(); }

    /** The configured value colour; ignore it when {@link #separateValueColor()} is false. */
    public int valueColor() { return ((Integer) valueColor.get()).intValue(); }

    /** Whether template, label and colour settings all match their defaults. */
    public boolean isDefault() {
        // Only the toggle is compared, not the value colour itself; a null label setting counts as
        // default.
        return usesDefaultTemplate()
                && showLabel.isOn()
                && (label == null || defaultLabel.equals(label.get()))
                && separateValue.isOn() == defaultSeparateValue;
    }

    /** The label to show for a row, or empty when labels are hidden. */
    public String label(String definitionLabel) {
        // Hidden labels give an empty string whatever the Label setting holds.
        if (!showLabel.isOn()) return "";
        // An edited label wins; unchanged, the row's own label is used.
        return label == null || defaultLabel.equals(label.get()) ? definitionLabel : label.get();
    }

    /**
     * A row with the default label and the given value.
     */
    public Line line(String value) { return row(defaultLabel, value, NO_FIELDS); }

    /**
     * A row with a {@code {unit}} field; with the label hidden only the value and, if the template uses it,
     * the unit are shown.
     */
    public Line lineWithUnit(String value, String unit) {
        String source = template.get();
        // With the label hidden, the user template is replaced: a template that uses {unit}
        // becomes {value}{unit}, and any other becomes {value}.
        if (!showLabel.isOn()) source = source.contains("{unit}") ? "{value}{unit}" : "{value}";
        // The unit is passed as the custom field named unit; label() supplies either the edited
        // label or the default one.
        return formatted(source, label(defaultLabel), value, separateValue.isOn(), "unit", unit);
    }

    /** A line with only the value and no label. */
    @Override
    public Line valueOnly(String value) { return resolve("{value}", "", value, separateValue.isOn()); }

    /**
     * Uses the given label as it is, so, unlike row, an edited Label setting does not replace it;
     * showLabel still switches to the value-only template.
     */
    public Line line(String label, String value) {
        return formatted(showLabel.isOn() ? template.get() : "{value}", label, value, separateValue.isOn());
    }

    @Override
    public Line row(String label, String value, String... custom) {
        // Routes the label through label(), so an edited Label setting replaces every row's own
        // label.
        return formatted(showLabel.isOn() ? template.get() : "{value}",
                label(label), value, separateValue.isOn(), custom);
    }

    /** Resolves a caller-given template with an empty label. */
    @Override
    public Line literal(String template, String value, String[] custom) {
        // Never flipped, because resolve passes false for flip.
        return resolve(template, "", value, separateValueColor(), custom);
    }

    /** Resolves a template without flipping label and value. */
    static Line resolve(String template, String label, String value, boolean splitValue, String... custom) {
        // Differs from formatted only in the flip flag, which is always false here.
        return new Line(HudText.format(template, label, value, splitValue, false, custom));
    }

    private Line formatted(String template, String label, String value,
                            boolean splitValue, String... custom) {
        // Reads the Flip setting on every call, so a toggle takes effect on the next row built.
        return new Line(HudText.format(template, label, value, splitValue, flip.isOn(), custom));
    }

    /** The colour for a piece; odd pieces are values and get the value colour. */
    public int partColor(int index, int label) {
        // Odd pieces always get the value colour setting, whatever the toggle says. For pieces
        // ["Speed: ", "12"], index 0 uses the passed colour and index 1 uses the value colour.
        return index % 2 == 1 ? ((Integer) valueColor.get()).intValue() : label;
    }

    /** Draws already-resolved content at alpha 1. */
    public void draw(Renderer r, HudFont f, Line line, float x, float y, int color) {
        draw(r, f, line, x, y, color, 1f);
    }

    /** Draws already-resolved content; alternating pieces stay label then value. */
    public void draw(Renderer r, HudFont f, Line line, float x, float y, int color, float alpha) {
        for (int i = 0; i < line.parts.size(); i++) {
            String s = line.parts.get(i);
            style.label(r, f, s, x, y, partColor(i, color), alpha);
            // Advances by each piece's scaled width, so pieces sit flush and the total equals
            // Line.width.
            x += f.width(s);
        }
    }

    /** Blends each piece separately using actual piece start/end offsets, then delegates to {@link HudStyle}. */
    public void drawGradient(Renderer r, HudFont f, Line line, float x, float y,
                             int fromColor, int toColor) {
        float total = line.width(f);
        // Stops on zero width, which also keeps the offset / total fraction from dividing by zero.
        if (total <= 0f) return;

        float offset = 0f;
        for (int i = 0; i < line.parts.size(); i++) {
            String part = line.parts.get(i);
            float next = offset + f.width(part);
            // Each piece samples the gradient at its own start and end fraction. With a total of
            // 100 and pieces 40 and 60 wide, piece 0 spans 0 to 0.4 and piece 1 spans 0.4 to 1. An
            // odd piece ignores both samples and uses the value colour at both ends.
            int from = partColor(i, Theme.mix(fromColor, toColor, offset / total));
            int to = partColor(i, Theme.mix(fromColor, toColor, next / total));
            style.gradientLabel(r, f, part, x + offset, y, from, to, 1f);
            offset = next;
        }
    }
}
