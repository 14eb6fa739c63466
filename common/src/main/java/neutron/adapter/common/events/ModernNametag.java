/*
 * Name tags as the core's policy wants them. bind adds the NametagHooks specs; each observer gets
 * the value the game's name tag code is about to use and, while a policy is set, replaces it with
 * the policy's answer: shown or not (own for the local player), the name's colour, the ±0.025 size
 * constants, the background opacity, the text shadow flag and, where hooked, the score line.
 * The visibility observer also tells the label listener (the health labels) about every entity
 * whose tag was decided, with the render state, the partial tick and the name size relative to
 * vanilla. 1.20.1 has no render state, so the entity stands in for it there.
 */
package neutron.adapter.common.events;

import java.lang.invoke.MethodHandle;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.HookInstaller;
import neutron.spi.Host;
import neutron.spi.UnresolvedSymbolException;
import neutron.spi.port.NametagAccess;

/** Name tag policy and the label listener the health labels use. */
public final class ModernNametag implements NametagAccess {
    /** The game's name tag scale, negated on one axis. */
    private static final float SCALE = 0.025F;
    /** Colour of a name without a colour of its own. */
    private static final int WHITE = 0xFFFFFF;
    private final Supplier<?> player;
    private final List<String> ids = new ArrayList<>();
    private final MethodHandle style, color, rgb, copy, restyle, recolor;
    private volatile Policy policy;
    private volatile LabelListener labels;

    /** Told of each entity whose tag visibility was decided. */
    @FunctionalInterface
    public interface LabelListener {
        void label(Object entity, Object state, boolean named, float partial, float nameScale);
    }

    private ModernNametag(MemberBindings bindings, Supplier<?> player) {
        this.player = player;
        String chat = "net/minecraft/network/chat/";
        style = bindings.bind(chat + "Component#getStyle()L" + chat + "Style;", MemberBindings.Kind.VIRTUAL);
        color = bindings.bind(chat + "Style#getColor()L" + chat + "TextColor;", MemberBindings.Kind.VIRTUAL);
        rgb = bindings.bind(chat + "TextColor#getValue()I", MemberBindings.Kind.VIRTUAL);
        copy = bindings.bind(chat + "Component#copy()L" + chat + "MutableComponent;", MemberBindings.Kind.VIRTUAL);
        restyle = bindings.bind(chat + "MutableComponent#setStyle(L" + chat + "Style;)L" + chat
                + "MutableComponent;", MemberBindings.Kind.VIRTUAL);
        recolor = bindings.bind(chat + "Style#withColor(I)L" + chat + "Style;", MemberBindings.Kind.VIRTUAL);
    }

    /** client is not read: every value the tags need arrives through the hooks. */
    public static ModernNametag bind(Host host, MemberBindings bindings, Object client, Supplier<?> player,
            List<HookSpec> hooks) {
        try {
            ModernNametag tags = new ModernNametag(bindings, player);
            for (HookSpec spec : NametagHooks.specs(host.releaseId(), tags::visible, tags::color,
                    tags::scale, tags::alpha, tags::shadow, tags::score)) {
                hooks.add(spec);
                tags.ids.add(spec.id());
            }
            return tags;
        } catch (UnresolvedSymbolException unavailable) {
            host.log("Nametags unavailable", unavailable);
            return null;
        }
    }

    /** Available once every name tag hook of the release is installed. */
    public boolean available(HookInstaller installer) {
        return ids.stream().allMatch(installer::active);
    }

    @Override public void policy(Policy policy) { this.policy = policy; }

    /** Null stops the reports. */
    public void onLabel(LabelListener listener) { labels = listener; }

    /** values: 0 shown, 1 the entity, 2 the partial tick, 3 the render state where there is one. */
    private void visible(neutron.spi.SessionEvents events, Object[] values) {
        Policy current = policy;
        Object entity = values[1];
        boolean shown = (Boolean) values[0];
        if (current != null) {
            shown = current.visible(entity == player.get(), shown);
            values[0] = shown;
        }
        LabelListener listener = labels;
        if (listener != null) {
            // The label sits above the name at the policy's size, 1 meaning the game's own.
            float nameScale = current == null ? 1F : current.scale(SCALE) / SCALE;
            listener.label(entity, values.length > 3 ? values[3] : entity, shown, (Float) values[2], nameScale);
        }
    }

    /** values: 0 the name component, 1 the entity. */
    private void color(neutron.spi.SessionEvents events, Object[] values) {
        Policy current = policy;
        if (current == null || values[0] == null) return;
        Object own = MemberBindings.call(style, values[0]);
        Object text = MemberBindings.call(color, own);
        int vanilla = text == null ? WHITE : (int) MemberBindings.call(rgb, text);
        int wanted = current.color(vanilla) & WHITE;
        if (wanted != vanilla) {
            values[0] = MemberBindings.call(restyle, MemberBindings.call(copy, values[0]),
                    MemberBindings.call(recolor, own, wanted));
        }
    }

    private void scale(neutron.spi.SessionEvents events, Object[] values) {
        Policy current = policy;
        if (current != null) values[0] = current.scale((Float) values[0]);
    }

    private void alpha(neutron.spi.SessionEvents events, Object[] values) {
        Policy current = policy;
        if (current != null) values[0] = current.background((Float) values[0]);
    }

    private void shadow(neutron.spi.SessionEvents events, Object[] values) {
        Policy current = policy;
        if (current != null) values[0] = current.shadow((Boolean) values[0]);
    }

    /** values: 0 the score line below the name, null when there is none. */
    private void score(neutron.spi.SessionEvents events, Object[] values) {
        Policy current = policy;
        if (current != null && values[0] != null && !current.score(true)) values[0] = null;
    }
}
