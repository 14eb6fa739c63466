/*
 * Adds extra key mappings to the game's vanilla Controls list through reflection and keeps each
 * one's bound key in step with a code held by the caller. Members looks up mapped names and checks
 * their descriptors, and KeyReader turns a native key into this module's own code. register, sync
 * and remove edit the shared ALL map, and on some loaders also the single-winner MAP index, which
 * is rebuilt after every key change so that other mappings keep their slots. tick syncs each
 * mapping, drains its clicks and runs its action, and close unregisters every mapping. The
 * invalidate callback runs after each change to the set of mappings.
 */
package neutron.adapter.common.input;

import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;
import java.util.function.IntSupplier;

import neutron.spi.NameResolver;

/** Owns mutable KeyMapping membership in vanilla Controls. */
final class VanillaMappings {

    /**
     * Symbols for the game types involved; Members splits each symbol built from them into an
     * owner, a member name and a descriptor through NameResolver.
     */
    static final String MAPPING = "net/minecraft/client/KeyMapping";
    static final String KEY = "com/mojang/blaze3d/platform/InputConstants$Key";
    static final String TYPE = "com/mojang/blaze3d/platform/InputConstants$Type";
    static final String CATEGORY = "net/minecraft/client/KeyMapping$Category";

    private final Constructor<?> constructor;
    private final Method getOrCreate;
    private final Method setKey, resetMapping, consumeClick;
    private final Object category;
    private final KeyReader keyReader;
    private final Map<String, Object> all;
    /**
     * This is null unless the single-winner mode is chosen in the constructor; when present it
     * maps each key to one mapping, and rebuild repopulates it.
     */
    private final Map<Object, Object> singleWinnerIndex;
    /**
     * Insertion order is kept, so view appends owned mappings in the order they were registered.
     */
    private final Map<String, Entry> owned = new LinkedHashMap<>();
    private final KeyTranslations keys;
    private final Runnable invalidate;
    /**
     * This flag is true only while invalidate runs, and it stays true if invalidate throws; remove
     * and close then call invalidate again.
     */
    private boolean refreshPending;

    private void invalidateControls() {
        refreshPending = true;
        invalidate.run();
        refreshPending = false;
    }

    /**
     * lastCode holds the configured code seen at the last sync, and sync uses it to tell an edit
     * made in Controls from a change to the configuration.
     */
    private static final class Entry {
        final String label; final Object mapping; final IntSupplier configured;
        final IntConsumer changed; final Runnable pressed; int lastCode;
        Entry(String label, Object mapping, IntSupplier configured, IntConsumer changed, Runnable pressed, int code) {
            this.label = label; this.mapping = mapping; this.configured = configured;
            this.changed = changed; this.pressed = pressed; lastCode = code;
        }
    }

    /**
     * Resolves symbols into reflective members and rejects a member whose descriptor differs, so a
     * mismatch fails at bind time and not at first use.
     */
    private record Members(NameResolver names, ClassLoader loader) {
        Class<?> owner(String symbol) throws ClassNotFoundException {
            // Passing false loads the class without running its static initializers.
            return Class.forName(names.owner(symbol).replace('/', '.'), false, loader);
        }

        Field field(String symbol) throws ReflectiveOperationException {
            var field = owner(symbol).getDeclaredField(names.memberName(symbol));
            var descriptor = field.getType().descriptorString();
            if (!descriptor.equals(names.descriptor(symbol))) throw new NoSuchFieldException(symbol);
            field.setAccessible(true);
            return field;
        }

        MethodType signature(String symbol) {
            return MethodType.fromMethodDescriptorString(names.descriptor(symbol), loader);
        }

        Method method(String symbol) throws ReflectiveOperationException {
            var signature = signature(symbol);
            var method = owner(symbol).getDeclaredMethod(names.memberName(symbol), signature.parameterArray());
            // getDeclaredMethod matches only the parameter types, so the return type is checked
            // separately.
            if (method.getReturnType() != signature.returnType()) throw new NoSuchMethodException(symbol);
            return method;
        }
    }

    private record KeyReader(
            Field key, Object keyboard, Object mouse, Method getType, Method getValue, KeyTranslations keys) {
        KeyReader(Members members, KeyTranslations keys) throws ReflectiveOperationException {
            this(
                    members.field(MAPPING + "#key"),
                    members.field(TYPE + (keys.sdl ? "#KEYBOARD" : "#KEYSYM")).get(null),
                    members.field(TYPE + "#MOUSE").get(null),
                    members.method(KEY + "#getType()L" + TYPE + ";"),
                    members.method(KEY + "#getValue()I"), keys);
        }

        /**
         * Returns 0 for an unbound keyboard key, a button code for a mouse key, a translated key
         * code for other keyboard keys, and empty for any other type. Types are compared by
         * identity with the static constants read at construction.
         */
        OptionalInt persisted(Object nativeKey) throws ReflectiveOperationException {
            var type = getType.invoke(nativeKey);
            var value = (int) getValue.invoke(nativeKey);
            if (type == mouse) return keys.fromButton(value);
            if (type != keyboard) return OptionalInt.empty();
            // The unbound key value depends on whether SDL key codes are in use.
            if (value == (keys.sdl ? 0 : -1)) return OptionalInt.of(0);
            return keys.fromKey(value);
        }
    }

    /** Drains Social Interactions clicks whenever its binding is claimed. */
    static Consumer<IntPredicate> bindSocialClicks(
            NameResolver names, ClassLoader loader, KeyTranslations keys) throws ReflectiveOperationException {
        var members = new Members(names, loader);
        var reader = new KeyReader(members, keys);
        var all = members.field(MAPPING + "#ALL");
        var consume = members.method(MAPPING + "#consumeClick()Z");
        // Each call reads ALL again, so it finds the mapping even if it was created after binding,
        // and does nothing while it is absent.
        return claimed -> {
            try {
                var social = ((Map<?, ?>) all.get(null)).get("key.socialInteractions");
                if (social == null) return;
                var binding = reader.persisted(reader.key.get(social));
                // When the binding's code is claimed, every pending click is consumed until
                // consumeClick returns false, so no queued press of that key is left on the
                // vanilla mapping.
                if (binding.isPresent() && claimed.test(binding.getAsInt()))
                    while ((boolean) consume.invoke(social)) {}
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Cannot read Social Interactions binding", failure);
            }
        };
    }

    /**
     * Every member is resolved up front, so a missing one throws before the object exists.
     * stringCategory chooses between a String category and a Category object for both the MISC
     * constant and the constructor signature.
     */
    VanillaMappings(NameResolver names, ClassLoader loader, KeyTranslations keys,
            boolean stringCategory, String loaderId, Runnable invalidate) throws ReflectiveOperationException {
        this.invalidate = Objects.requireNonNull(invalidate);
        this.keys = keys;
        var members = new Members(names, loader);
        keyReader = new KeyReader(members, keys);
        category = members.field(stringCategory
                ? MAPPING + "#CATEGORY_MISC" : CATEGORY + "#MISC").get(null);
        var categoryType = stringCategory ? "Ljava/lang/String;" : "L" + CATEGORY + ";";
        var ctor = MAPPING + "#<init>(Ljava/lang/String;L" + TYPE + ";I" + categoryType + ")V";
        constructor = members.owner(ctor).getConstructor(members.signature(ctor).parameterArray());
        all = (Map<String, Object>) members.field(MAPPING + "#ALL").get(null);
        // With Forge or NeoForge, or without string categories, the index stays null; winners then
        // returns an empty map, so rebuild never reaches the put on the null index.
        var singleWinner = stringCategory && !"forge".equals(loaderId) && !"neoforge".equals(loaderId);
        singleWinnerIndex = singleWinner
                ? (Map<Object, Object>) members.field(MAPPING + "#MAP").get(null) : null;
        setKey = members.method(MAPPING + "#setKey(L" + KEY + ";)V");
        consumeClick = members.method(MAPPING + "#consumeClick()Z");
        resetMapping = members.method(MAPPING + "#resetMapping()V");
        getOrCreate = members.method(TYPE + "#getOrCreate(I)L" + KEY + ";");
    }

    private record NativeKey(Object type, int value) {}

    /**
     * Codes that map to a mouse button use the mouse type. Other codes use the keyboard type, and
     * a code with no key becomes the unbound value, for example -1 when SDL codes are not in use.
     */
    private NativeKey nativeKey(int code) {
        var button = keys.toButton(code);
        if (button.isPresent()) return new NativeKey(keyReader.mouse, button.getAsInt());
        return new NativeKey(keyReader.keyboard, keys.toKey(code).orElse(keys.sdl ? 0 : -1));
    }

    private Object gameKey(int code) throws ReflectiveOperationException {
        var k = nativeKey(code);
        // sync compares the result with equals against the mapping's current key.
        return getOrCreate.invoke(k.type, k.value);
    }

    /** Snapshot of the single-winner index, or an empty map when there is none. */
    private Map<Object, Object> winners() {
        // The copy keeps the snapshot intact when resetMapping later changes the live index.
        return singleWinnerIndex == null ? Collections.emptyMap() : new HashMap<>(singleWinnerIndex);
    }

    /** Rebuilds vanilla's single-winner lookup for mappings which were not edited directly. */
    private void rebuild(Map<Object, Object> previous) throws ReflectiveOperationException {
        // resetMapping is called statically. Each previous winner is then put back only if it is
        // still in ALL and still bound to the same key, so a removed or rebound mapping loses its
        // old slot and every other key gets its earlier winner again.
        resetMapping.invoke(null);
        for (var e : previous.entrySet()) {
            var winner = e.getValue();
            if (all.containsValue(winner) && keyReader.key.get(winner).equals(e.getKey()))
                singleWinnerIndex.put(e.getKey(), winner);
        }
    }

    /**
     * Returns a handle whose close removes this exact entry; a label already present in ALL or in
     * owned is rejected.
     */
    AutoCloseable register(String label, int defaultCode, IntSupplier configured,
            IntConsumer changed, Runnable pressed) throws ReflectiveOperationException {
        Objects.requireNonNull(label);
        Objects.requireNonNull(changed);
        Objects.requireNonNull(pressed);
        var current = configured.getAsInt();
        if (all.containsKey(label) || owned.containsKey(label))
            throw new IllegalArgumentException("Duplicate binding " + label);
        var def = nativeKey(defaultCode);
        var assigned = gameKey(current);
        // The snapshot is taken before the mapping is created so that rebuild can restore the
        // earlier winners.
        var previous = winners();
        Object mapping = null;
        try {
            // The mapping is created with the default key as its reset value and then bound to the
            // currently configured key.
            mapping = constructor.newInstance(label, def.type, def.value, category);
            setKey.invoke(mapping, assigned);
            rebuild(previous);
            Entry entry = new Entry(label, mapping, configured, changed, pressed, current);
            owned.put(label, entry);
            invalidateControls();
            return () -> remove(entry);
        } catch (ReflectiveOperationException | RuntimeException | Error failure) {
            // Roll back partial registration before rethrowing.
            owned.remove(label);
            // If construction failed, any entry under the label is dropped, since the label was
            // checked to be absent; otherwise only this mapping is removed.
            if (mapping == null) all.remove(label); else all.remove(label, mapping);
            rebuild(previous);
            try {
                invalidateControls();
            } catch (RuntimeException | Error cleanup) {
                // Throwable.addSuppressed rejects a throwable that suppresses itself, hence the
                // identity check.
                if (cleanup != failure) failure.addSuppressed(cleanup);
            }
            throw failure;
        }
    }

    private void remove(Entry entry) throws ReflectiveOperationException {
        // A stale handle, one whose entry was already removed or replaced, removes nothing and
        // only repeats a refresh left pending by a failed invalidate.
        if (owned.get(entry.label) != entry) {
            if (refreshPending) invalidateControls();
            return;
        }
        var previous = winners();
        all.remove(entry.label, entry.mapping);
        rebuild(previous);
        owned.remove(entry.label);
        invalidateControls();
    }

    Object[] view(Object[] vanilla) {
        if (owned.isEmpty()) return vanilla;
        // For example, 3 vanilla mappings and 2 owned ones give an array of length 5, with the
        // owned mappings at indexes 3 and 4.
        var merged = Arrays.copyOf(vanilla, vanilla.length + owned.size());
        int i = vanilla.length;
        for (Entry entry : owned.values()) merged[i++] = entry.mapping;
        return merged;
    }

    /** Reconciles the configured code with edits made in vanilla Controls. */
    private int sync(Entry e) throws ReflectiveOperationException {
        var desired = e.configured.getAsInt();
        var actual = keyReader.key.get(e.mapping);
        var target = gameKey(desired);
        if (!actual.equals(target)) {
            var edited = keyReader.persisted(actual);
            if (e.lastCode == desired && edited.isPresent()) {
                desired = edited.getAsInt();
                e.changed.accept(desired);
            } else {
                var previous = winners();
                setKey.invoke(e.mapping, target);
                rebuild(previous);
            }
        }
        e.lastCode = desired;
        return desired;
    }

    /** Runs each action at most as often as its key was freshly pressed, and only during gameplay. */
    void tick(Map<Integer, Integer> fresh, BooleanSupplier gameplay) {
        try {
            // The list is copied because actions may register or remove mappings while it is
            // iterated.
            for (Entry e : List.copyOf(owned.values())) {
                // Skips entries that an earlier action removed or replaced.
                if (owned.get(e.label) != e) continue;
                var code = sync(e);
                int clicks = 0;
                while ((boolean) consumeClick.invoke(e.mapping)) clicks++;
                // Only clicks that match fresh presses of the synced code count; for example, 3
                // clicks with 1 fresh press run the action once.
                var presses = Math.min(clicks, fresh.getOrDefault(code, 0));
                // Both checks are repeated before each run, because an action may remove its own
                // mapping or leave gameplay.
                for (int i = 0; i < presses && owned.get(e.label) == e && gameplay.getAsBoolean(); i++)
                    e.pressed.run();
            }
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot synchronize vanilla Controls", failure);
        }
    }

    void close() {
        try {
            // Iterates a copy because remove edits owned; any refresh still pending afterwards is
            // retried.
            for (Entry e : List.copyOf(owned.values())) remove(e);
            if (refreshPending) invalidateControls();
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot remove vanilla Controls", failure);
        }
    }
}
