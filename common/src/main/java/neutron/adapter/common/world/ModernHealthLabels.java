/*
 * Tracks the health the server reports for living entities, draws a health label above them, and
 * picks the nearest player for a target HUD. Health arrives through a hook on entity-data
 * assignment, where metadata() stores each value in a ReportedHealth keyed by level and tracker.
 * During nametag layout capture() samples health, asks the policy for a label and parks an Anchor
 * under the render state. The billboard hook then runs draw(), which takes that anchor out and
 * paints it. Game members are bound by name once in the constructor, with names switched on
 * whether the release is 1.20.1.
 */
package neutron.adapter.common.world;

import java.lang.invoke.MethodHandle;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import neutron.adapter.common.binding.MemberBindings;
import neutron.adapter.common.events.HookSpec;
import neutron.adapter.common.events.ModernNametag;
import neutron.core.render.TextureStore;
import neutron.core.render.UiCanvas;
import neutron.core.render.health.HealthDisplay;
import neutron.spi.Canvas;
import neutron.spi.HookInstaller;
import neutron.spi.Host;
import neutron.spi.UnresolvedSymbolException;
import neutron.spi.port.HealthIndicatorAccess;
import neutron.spi.port.TargetHudAccess;
import neutron.spi.state.ReportedHealth;

/**
 * Health Indicator. Health arrives as synchronized metadata on the client
 * tracker; labels draw only while the metadata, nametag and billboard hooks
 * are active.
 */
public final class ModernHealthLabels implements HealthIndicatorAccess, TargetHudAccess
{
    private static final String EVENT = "health-metadata";
    private static final String ENTITY = "net/minecraft/world/entity/";
    private static final String DATA = "net/minecraft/network/syncher/";
    private static final String SCORES = "net/minecraft/world/scores/";
    private static final String OBJECTIVE = "L" + SCORES + "Objective;";

    /**
     * Latest health values seen in metadata, read back in sample() for every entity except the
     * local player.
     */
    private final ReportedHealth reported = new ReportedHealth();
    /**
     * Anchors captured during nametag layout, keyed by render state and consumed by draw(); weak
     * keys let entries for discarded states vanish without explicit removal.
     */
    private final Map<Object, Anchor> pending = new WeakHashMap<>();
    private final Supplier<?> level;
    private final Supplier<?> player;
    private final ModernNametag tags;
    private final HealthTextures textures;
    private final HealthBillboard painter;
    private final HealthDisplay.Animations animations = new HealthDisplay.Animations();
    private final MethodHandle worldPlayers;
    private final MethodHandle team, spectator, invisible;
    private final Class<?> players, mobs;
    private final MethodHandle data, fieldId, value;
    private final MethodHandle health, maximum, absorption, position, height;
    private final MethodHandle x, y, z, board, objective, owner, scores, points;
    private final MethodHandle renderType, objectiveId, title, plain;
    /**
     * Numeric id of the health data field, read once from the static accessor and compared against
     * each incoming metadata entry id.
     */
    private final int healthId;
    /**
     * Scoreboard display slots checked in score(): plain ints on 1.20.1, where getDisplayObjective
     * takes an int, otherwise the DisplaySlot constants.
     */
    private final Object below, tab;
    /**
     * True only for release 1.20.1; selects the older member names, signatures and scoreboard
     * lookups throughout.
     */
    private final boolean numeric;
    private HealthIndicatorAccess.Policy policy;
    /**
     * Level that the current pending anchors and animations belong to; when capture() sees a
     * different level it drops both, so nothing carries over between levels.
     */
    private WeakReference<Object> pendingLevel = new WeakReference<>(null);

    /**
     * Returns null without binding anything when no nametag adapter is given, and null after
     * logging when the constructor throws UnresolvedSymbolException. On success both the metadata
     * hook and the billboard hook have been appended to hooks, so the caller must install them for
     * labels to appear.
     */
    public static ModernHealthLabels bind(
        Host host, MemberBindings b, Object client, Supplier<?> level,
        Supplier<?> player, ModernNametag tags, TextureStore store,
        List<HookSpec> hooks
    )
    {
        if (tags == null) return null;
        try
        {
            ModernHealthLabels labels = new ModernHealthLabels(
                host.releaseId(), b, client, level, player, tags, store
            );
            hooks.add(metadataHook(
                (events, args) -> labels.metadata(args[0], (List<?>) args[1])
            ));
            // The billboard hook variant depends on the loader: true for any forge host, and for
            // neoforge only on 1.20.1.
            boolean forge = "forge".equals(host.loader()) || (
                "1.20.1".equals(host.releaseId()) && "neoforge".equals(host.loader())
            );
            hooks.add(HealthBillboard.hook(
                host.releaseId(), forge, (events, args) -> labels.draw(args)
            ));
            return labels;
        }
        catch (UnresolvedSymbolException missing)
        {
            host.log("Health Indicator unavailable", missing);
            return null;
        }
    }

    /**
     * Observes SynchedEntityData.assignValues at method entry; the observer receives the data
     * tracker as args[0] and the list of incoming values as args[1].
     */
    public static HookSpec metadataHook(HookSpec.Observer observer)
    {
        String descriptor = DATA + "SynchedEntityData#assignValues(Ljava/util/List;)V";
        return new HookSpec(
            EVENT, descriptor, HookSpec.Site.ENTRY, 1, List.of(-1, 0), false,
            observer
        );
    }

    /**
     * What to draw for one render state and where; top is the height above the entity position,
     * computed in capture().
     */
    private record Anchor(double top, HealthIndicatorAccess.Label label, HealthDisplay.Animation animation) {}

    private ModernHealthLabels(
        String release, MemberBindings b, Object client, Supplier<?> level,
        Supplier<?> player, ModernNametag tags, TextureStore store
    )
    {
        this.level = level; this.player = player; this.tags = tags;
        numeric = release.equals("1.20.1");
        textures = new HealthTextures(release, b, client);
        painter = new HealthBillboard(release, b, client, textures, store);
        worldPlayers = b.bind(
            "net/minecraft/client/multiplayer/ClientLevel#players()Ljava/util/List;",
            MemberBindings.Kind.VIRTUAL
        );
        team = b.bind(ENTITY + "Entity#getTeam()L" + SCORES + (numeric ? "Team;" : "PlayerTeam;"), MemberBindings.Kind.VIRTUAL);
        spectator = b.bind(ENTITY + "Entity#isSpectator()Z", MemberBindings.Kind.VIRTUAL);
        invisible = b.bind(ENTITY + "Entity#isInvisible()Z", MemberBindings.Kind.VIRTUAL);
        players = b.type("net/minecraft/world/entity/player/Player");
        mobs = b.type("net/minecraft/world/entity/Mob");
        // The health accessor is a static field; its numeric id comes from getId on 1.20.1 and
        // from id otherwise, and is kept as healthId.
        Object key = MemberBindings.call(b.bind(
            "net/minecraft/world/entity/LivingEntity#DATA_HEALTH_ID",
            MemberBindings.Kind.GET_STATIC
        ));
        healthId = (Integer) MemberBindings.call(b.bind(
            DATA + "EntityDataAccessor#" + (numeric ? "getId" : "id") + "()I",
            MemberBindings.Kind.VIRTUAL
        ), key);
        fieldId = b.bind(DATA + "SynchedEntityData$DataValue#id()I", MemberBindings.Kind.VIRTUAL);
        value = b.bind(DATA + "SynchedEntityData$DataValue#value()Ljava/lang/Object;", MemberBindings.Kind.VIRTUAL);
        data = b.bind(ENTITY + "Entity#getEntityData()L" + DATA + "SynchedEntityData;", MemberBindings.Kind.VIRTUAL);
        health = b.bind("net/minecraft/world/entity/LivingEntity#getHealth()F", MemberBindings.Kind.VIRTUAL);
        maximum = b.bind("net/minecraft/world/entity/LivingEntity#getMaxHealth()F", MemberBindings.Kind.VIRTUAL);
        absorption = b.bind("net/minecraft/world/entity/LivingEntity#getAbsorptionAmount()F", MemberBindings.Kind.VIRTUAL);
        position = b.bind(ENTITY + "Entity#getPosition(F)Lnet/minecraft/world/phys/Vec3;", MemberBindings.Kind.VIRTUAL);
        height = b.bind(ENTITY + "Entity#getBbHeight()F", MemberBindings.Kind.VIRTUAL);
        x = b.bind("net/minecraft/world/phys/Vec3#x", MemberBindings.Kind.GET);
        y = b.bind("net/minecraft/world/phys/Vec3#y", MemberBindings.Kind.GET);
        z = b.bind("net/minecraft/world/phys/Vec3#z", MemberBindings.Kind.GET);
        owner = b.bind(ENTITY + "Entity#getScoreboardName()Ljava/lang/String;", MemberBindings.Kind.VIRTUAL);
        board = b.bind(
            "net/minecraft/client/multiplayer/ClientLevel#getScoreboard()L" + SCORES + "Scoreboard;",
            MemberBindings.Kind.VIRTUAL
        );
        objective = b.bind(
            SCORES + "Scoreboard#getDisplayObjective(" + (
                numeric ? "I)" : "Lnet/minecraft/world/scores/DisplaySlot;)"
            ) + OBJECTIVE, MemberBindings.Kind.VIRTUAL
        );
        below = numeric ? 2 : MemberBindings.call(b.bind(
            SCORES + "DisplaySlot#BELOW_NAME", MemberBindings.Kind.GET_STATIC
        ));
        tab = numeric ? 0 : MemberBindings.call(b.bind(
            SCORES + "DisplaySlot#LIST", MemberBindings.Kind.GET_STATIC
        ));
        objectiveId = b.bind(SCORES + "Objective#getName()Ljava/lang/String;", MemberBindings.Kind.VIRTUAL);
        renderType = b.bind(
            SCORES + "Objective#getRenderType()L" + SCORES + "criteria/ObjectiveCriteria$RenderType;",
            MemberBindings.Kind.VIRTUAL
        );
        title = b.bind(SCORES + "Objective#getDisplayName()Lnet/minecraft/network/chat/Component;", MemberBindings.Kind.VIRTUAL);
        plain = b.bind("net/minecraft/network/chat/Component#getString()Ljava/lang/String;", MemberBindings.Kind.VIRTUAL);
        // On 1.20.1 this returns a map from objective to score for a scoreboard name; on newer
        // releases it looks up one score by holder and objective. score() branches the same way.
        scores = b.bind(numeric
            ? SCORES + "Scoreboard#getPlayerScores(Ljava/lang/String;)Ljava/util/Map;"
            : SCORES + "Scoreboard#getPlayerScoreInfo(Lnet/minecraft/world/scores/ScoreHolder;L"
                + SCORES + "Objective;)Lnet/minecraft/world/scores/ReadOnlyScoreInfo;",
            MemberBindings.Kind.VIRTUAL);
        points = b.bind(SCORES + (numeric ? "Score#getScore()I" : "ReadOnlyScoreInfo#value()I"),
            MemberBindings.Kind.VIRTUAL);
    }

    @Override
    public boolean available(HookInstaller hooks)
    {
        return hooks.active(EVENT) && hooks.active("nametag-visible")
            && hooks.active("health-billboard");
    }

    /**
     * Called for each batch of synced values. Only entries whose id equals healthId and whose
     * value is a Float are recorded, under the current level and the tracker object, so other
     * fields in the same batch are ignored.
     */
    private void metadata(Object tracker, List<?> entries)
    {
        for (Object entry : entries)
        {
            if ((Integer) MemberBindings.call(fieldId, entry) == healthId
                && MemberBindings.call(value, entry) instanceof Float hp)
            {
                reported.record(level.get(), tracker, hp);
            }
        }
    }

    /**
     * A non-null policy registers capture() as the nametag callback; null unregisters it and
     * releases the painter. Either way pending anchors, the level marker and animations are
     * dropped, so nothing captured under the old policy is drawn.
     */
    public void policy(HealthIndicatorAccess.Policy policy)
    {
        if (policy == null) painter.release();
        this.policy = policy;
        tags.onLabel(policy == null ? null : this::capture);
        pending.clear(); pendingLevel.clear(); animations.clear();
    }

    /**
     * Returns the holder's score on the objective shown in the given slot. It returns NaN when the
     * slot is empty, when healthObjective rejects the objective (judged by whether it renders as
     * hearts, its name and its plain title), when the holder has no score, or when the score is
     * negative. On 1.20.1 a score of 0 also yields NaN, so 0 counts as missing there; newer
     * releases return 0 as a value.
     */
    private float score(Object scoreboard, Object slot, Object actor)
    {
        Object obj = MemberBindings.call(objective, scoreboard, slot);
        if (obj == null || !HealthIndicatorAccess.healthObjective("HEARTS".equals(
            ((Enum<?>) MemberBindings.call(renderType, obj)).name()),
            (String) MemberBindings.call(objectiveId, obj),
            (String) MemberBindings.call(plain, MemberBindings.call(title, obj))
        )) return Float.NaN;
        Object entry = numeric
            ? ((Map<?, ?>) MemberBindings.call(scores, scoreboard, MemberBindings.call(owner, actor))).get(obj)
            : MemberBindings.call(scores, scoreboard, actor, obj);
        if (entry == null) return Float.NaN;
        int n = (int) MemberBindings.call(points, entry);
        return n < 0 || (numeric && n == 0) ? Float.NaN : n;
    }

    /**
     * The local player's health is its own getHealth value; for other entities it is the reported
     * value, with getHealth passed to read as the fallback. Absorption is read only when that
     * health is finite. A player whose health is not finite falls back to the below-name
     * objective, then the tab-list one; a mob keeps the non-finite value. Maximum health always
     * comes from the entity.
     */
    private TargetHudAccess.Target sample(
        Object actor, Object world, String name, Object skin
    )
    {
        float current = (float) MemberBindings.call(health, actor);
        float hp = actor == player.get()
            ? current : reported.read(world, MemberBindings.call(data, actor), current);
        float extra = 0;
        if (Float.isFinite(hp)) extra = (float) MemberBindings.call(absorption, actor);
        else if (players.isInstance(actor))
        {
            Object scoreboard = MemberBindings.call(board, world);
            hp = score(scoreboard, below, actor);
            if (!Float.isFinite(hp)) hp = score(scoreboard, tab, actor);
        }
        return new TargetHudAccess.Target(actor, skin, name, hp, (float) MemberBindings.call(maximum, actor), extra);
    }

    /**
     * Runs during nametag layout. The old anchor for this state is removed first, so a state that
     * is now rejected is not drawn with a stale label. Only players and mobs pass, and the policy
     * decides by player and own flags. Other players are also skipped unless their name is shown.
     */
    private void capture(
        Object actor, Object state, boolean named, float partial, float nameScale
    )
    {
        pending.remove(state);
        boolean isPlayer = players.isInstance(actor);
        boolean own = actor == player.get();
        if (!isPlayer && !mobs.isInstance(actor)
            || !policy.accepts(isPlayer, own) || isPlayer && !own && !named) return;
        Object world = level.get();
        if (world == null) return;
        if (pendingLevel.get() != world)
        {
            pending.clear(); animations.clear();
            pendingLevel = new WeakReference<>(world);
        }
        TargetHudAccess.Target reading = sample(actor, world, null, null);
        HealthIndicatorAccess.Label label = policy.label(
            reading.health, reading.maximum, reading.absorption
        );
        // The animation is fetched before the null check, so animations.forLabel also sees actors
        // whose label is null.
        HealthDisplay.Animation animation = animations.forLabel(actor, label);
        if (label != null)
        {
            // Height is the bounding-box height plus .3, plus .55 scaled by nameScale when a name
            // is shown. Example: height 1.8, named, nameScale 1 gives 1.8 + .3 + .55 = 2.65;
            // unnamed it gives 2.1.
            double top = (float) MemberBindings.call(height, actor) + .3
                + (named ? .55 * nameScale : 0);
            pending.put(state, new Anchor(top, label, animation));
        }
    }

    private void draw(Object[] args)
    {
        // Each anchor is drawn at most once, because remove takes it out of pending and a second
        // billboard call for the same state finds nothing. With no policy nothing is drawn.
        if (policy != null && (Object) pending.remove(args[0]) instanceof Anchor row)
        {
            painter.draw(args, row.top, row.label, row.animation);
        }
    }

    @Override
    public TargetHudAccess.Target nearest(double range, boolean teammates)
    {
        // Returns null when there is no level or local player. Otherwise distances are measured
        // from the local player's position at partial tick 1.
        Object world = level.get(), local = player.get();
        if (world == null || local == null) return null;
        Object ownTeam = MemberBindings.call(team, local);
        Object origin = MemberBindings.call(position, local, 1F);
        double ox = (double) MemberBindings.call(x, origin),
            oy = (double) MemberBindings.call(y, origin),
            oz = (double) MemberBindings.call(z, origin);
        TargetHudAccess.Nearest nearest = new TargetHudAccess.Nearest(range, teammates);
        for (Object actor : (List<?>) MemberBindings.call(worldPlayers, world))
        {
            Object pos = MemberBindings.call(position, actor, 1F);
            double dx = (double) MemberBindings.call(x, pos) - ox,
                dy = (double) MemberBindings.call(y, pos) - oy,
                dz = (double) MemberBindings.call(z, pos) - oz;
            // Squared distances are passed, so no square root is taken. A teammate is a player
            // with the same team object as the local player, so a local player without a team has
            // none. Nearest also gets the self, spectator and invisible flags to filter on.
            nearest.consider(
                actor, (String) MemberBindings.call(owner, actor),
                dx * dx + dy * dy + dz * dz, actor == local,
                ownTeam != null && ownTeam == MemberBindings.call(team, actor),
                (boolean) MemberBindings.call(spectator, actor),
                (boolean) MemberBindings.call(invisible, actor)
            );
        }
        // The chosen player goes through sample() with its name and skin, so the HUD uses the same
        // health fallbacks as the labels.
        return nearest.actor == null ? null : sample(
            nearest.actor, world, nearest.name, textures.skin(nearest.actor)
        );
    }

    @Override
    public void face(Canvas canvas, Object skin, float x, float y, float size)
    {
        // Draws two regions of the same skin texture at the same place and size, the second over
        // the first.
        UiCanvas ui = (UiCanvas) canvas;
        ui.gameTexture(skin, 64, 64, 8, 8, 8, 8, x, y, size, size);
        ui.gameTexture(skin, 64, 64, 40, 8, 8, 8, x, y, size, size);
    }

    @Override
    public void heart(Canvas canvas, HealthIndicatorAccess.Heart heart, float x, float y)
    {
        // Heart sprites come from HealthTextures and are drawn at size 9.
        textures.region(heart).hud((UiCanvas) canvas, x, y, 9);
    }
}
