/*
 * Builds and owns every visual hook module for a session, and exposes each one as an Optional that
 * is empty while the module is absent. install tries the modules one at a time, each in its own
 * try. On failure the matching close method restores whatever was patched and nulls the field, so
 * one broken module never stops the rest. Several modules depend on the host release, on shader or
 * terrain ownership reported by VisualOwners, or on the wrapped installer's "tick" hook being
 * active. A tick observer calls refreshPresentation to switch sky and weather on or off, and
 * restore undoes every module and then the wrapped installer, rethrowing the last failure.
 */
package neutron.adapter.common.visual;

import java.lang.instrument.UnmodifiableClassException;
import java.util.Optional;
import java.util.function.Consumer;

import neutron.adapter.common.events.SessionTicks;
import neutron.spi.Frame;
import neutron.spi.HookInstaller;
import neutron.spi.Host;
import neutron.spi.NameResolver;
import neutron.spi.RenderBackend;
import neutron.spi.SessionEvents;
import neutron.spi.port.AtlasAnimationAccess;
import neutron.spi.port.CtmAtlasAccess;
import neutron.spi.port.DynamicLightAccess;
import neutron.spi.port.FogControl;
import neutron.spi.port.FoilColorAccess;
import neutron.spi.port.FoilTintAccess;
import neutron.spi.port.G2mGlint;
import neutron.spi.port.G2mHitColor;
import neutron.spi.port.ItemAnimationAccess;
import neutron.spi.port.MobSizeAccess;
import neutron.spi.port.ParticleAdmission;
import neutron.spi.port.ParticleChangerAccess;
import neutron.spi.port.PotionFoilAccess;
import neutron.spi.port.RenderDetailsAccess;
import neutron.spi.port.SkyTimeAccess;
import neutron.spi.port.TabStyleAccess;
import neutron.spi.port.TerrainQuadAccess;
import neutron.spi.port.WeatherStyleAccess;
import neutron.spi.port.WorldColorAccess;

/**
 * Installs the visual hook modules; a module that fails to install is logged,
 * rolled back and left unavailable.
 */
public final class ParticleHooks implements HookInstaller {
    /**
     * Callback handed to TabPingFont; draw receives a target, a partial-tick value and a sink that
     * accepts Frame objects.
     */
    @FunctionalInterface
    public interface GuiFrames { void draw(Object target, float ticks, Consumer<Frame> sink); }
    private final Host host;
    private final NameResolver names;
    /**
     * Wrapped installer that receives the tick observer, answers active and unavailableReason
     * queries, and is restored last.
     */
    private final HookInstaller hooks;
    /**
     * Each module field is null until its install succeeds and is nulled again by its close
     * method, so a null field both empties the accessor and lets a later install call retry that
     * module.
     */
    private HitColorHooks hitColor;
    private VisualSession visual;
    private MobSizeHooks mobs;
    private ParticleChangerHooks changer;
    private AtlasAnimationHooks animations;
    private ItemAnimationHooks items;
    private PotionFoilHooks potions;
    private GlintHooks glint;
    private DynamicLightHooks lights;
    private FoilColorHooks foil;
    private TerrainQuadHooks terrain;
    private CtmAtlasHooks ctm;
    private WorldColorHooks colors;
    private RenderDetailsHooks details;
    private FogControlHooks fog;
    private SkyWeatherHooks sky;
    /**
     * sky and weather are both SkyWeatherHooks, told apart only by the boolean given to
     * installPresentation.
     */
    private SkyWeatherHooks weather;
    /**
     * Ownership snapshot taken once sky or weather exists; refreshPresentation does nothing while
     * it is null.
     */
    private VisualOwners owners;
    private TabHooks tab;
    private TabPingFont tabPingFont;

    /**
     * Call this before install for the font to reach tab styling: TabHooks is given the current
     * field value when it is constructed, and a later call only replaces the field.
     */
    public void tabPingFont(RenderBackend renderer, GuiFrames frames) {
        tabPingFont = new TabPingFont(host, renderer, frames);
    }

    public ParticleHooks(Host host, NameResolver names, HookInstaller hooks) {
        this.host = host; this.names = names; this.hooks = hooks;
    }

    @Override public void install(SessionEvents events) throws Exception {
        // Registers refreshPresentation as a per-tick callback before any module exists; it
        // returns early until owners is set further down.
        hooks.install(SessionTicks.observe(events, this::refreshPresentation));
        // Same pattern for each module: skip if already present, construct and install, and on
        // failure log, then call the close method, which restores a half-installed module and
        // resets the field; an exception thrown by that rollback leaves install.
        if (mobs == null) try { mobs = new MobSizeHooks(host, names); mobs.install(); } catch (Exception | LinkageError unavailable) { host.log("Mob Size unavailable", unavailable); closeMobs(); }
        if (hitColor == null) try { hitColor = new HitColorHooks(host, names); hitColor.install(); } catch (Exception | LinkageError unavailable) { host.log("Hit Color unavailable", unavailable); closeHitColor(); }
        if (tab == null) try { tab = new TabHooks(host, names, tabPingFont); tab.install(); } catch (Exception | LinkageError unavailable) { host.log("Tab styling unavailable", unavailable); closeTab(); }
        if (animations == null) {
            try {
                animations = new AtlasAnimationHooks(host, names);
                animations.install();
            } catch (Exception | LinkageError unavailable) {
                host.log("Atlas animation control unavailable", unavailable);
                closeAnimations();
            }
        }
        if (glint == null) try { glint = new GlintHooks(host, names); glint.install(); } catch (Exception | LinkageError unavailable) { host.log("Glint styling unavailable", unavailable); closeGlint(); }
        if (items == null) try { items = new ItemAnimationHooks(host, names); items.install(); } catch (Exception | LinkageError unavailable) { host.log("Item animation control unavailable", unavailable); closeItems(); }
        if (potions == null) try { potions = new PotionFoilHooks(host, names); potions.install(); } catch (Exception | LinkageError unavailable) { host.log("Potion foil unavailable", unavailable); closePotions(); }
        // Dynamic lights are built only when VisualOwners reports no terrain conflict for the
        // feature; a non-null conflict string is logged and the field stays null, so a later
        // install checks again.
        if (lights == null) try {
            // This local shadows the owners field and is used only for the conflict check.
            VisualOwners owners = VisualOwners.detect(host);
            String conflict = owners.terrainConflict(VisualSession.Feature.DYNAMIC_LIGHTS,
                    owners.shader(true));
            if (conflict == null) { lights = new DynamicLightHooks(host, names); lights.install(); }
            else host.log("Dynamic lights unavailable: " + conflict);
        } catch (Exception | LinkageError unavailable) { host.log("Dynamic lights unavailable", unavailable); closeLights(); }
        // Attempted only when the host release id is exactly "26.3"; on any other release
        // foilColor and foilTint stay empty.
        if (foil == null && host.releaseId().equals("26.3")) try { foil = new FoilColorHooks(host, names); foil.install(); }
            catch (Exception | LinkageError unavailable) { host.log("Foil colour operand unavailable", unavailable); closeFoil(); }
        if (terrain == null) try { VisualOwners owners = VisualOwners.detect(host);
                String conflict = owners.terrainConflict(VisualSession.Feature.TERRAIN_QUADS, owners.shader(true));
                if (conflict == null) { terrain = new TerrainQuadHooks(host, names); terrain.install(); }
                else host.log("Terrain quad rules unavailable: " + conflict);
            } catch (Exception | LinkageError unavailable) { host.log("Terrain quad rules unavailable", unavailable); closeTerrain(); }
        // Connected textures depend on terrain quads and are skipped whenever the terrain module
        // is absent.
        if (terrain != null && ctm == null) try { VisualOwners owners = VisualOwners.detect(host);
                String conflict = owners.terrainConflict(VisualSession.Feature.CONNECTED_TEXTURES, owners.shader(true));
                if (conflict == null) { ctm = new CtmAtlasHooks(host, names); ctm.install(); }
                else host.log("Connected textures unavailable: " + conflict);
            } catch (Exception | LinkageError unavailable) { host.log("Connected textures unavailable", unavailable); closeCtm(); }
        // World colours, like fog below, install only while shader(true) reports INACTIVE;
        // otherwise nothing is logged and a later install tries again.
        if (colors == null) try { if (VisualOwners.detect(host).shader(true) == VisualOwners.Shader.INACTIVE) { colors = new WorldColorHooks(host, names); colors.install(); } }
            catch (Exception | LinkageError unavailable) { host.log("Custom world colors unavailable", unavailable); closeColors(); }
        if (details == null) try { details = new RenderDetailsHooks(host, names); details.install(); } catch (Exception | LinkageError unavailable) { host.log("Render details unavailable", unavailable); closeDetails(); }
        if (fog == null) try { if (VisualOwners.detect(host).shader(true) == VisualOwners.Shader.INACTIVE) { fog = new FogControlHooks(host, names); fog.install(); } } catch (Exception | LinkageError unavailable) { host.log("Fog controls unavailable", unavailable); closeFog(); }
        // installPresentation writes the field itself before installing, then returns null on
        // failure so this assignment clears it again.
        if (sky == null) sky = installPresentation(true);
        if (weather == null) weather = installPresentation(false);
        // owners is captured only when a presentation module exists, and the immediate refresh
        // applies the starting active state instead of waiting for the next tick.
        if (sky != null || weather != null) { owners = VisualOwners.detect(host); refreshPresentation(); }
        // Particle admission and the changer need the "tick" hook active; once visual exists this
        // returns early, so the changer is only attempted in a call that also attempts particle
        // admission.
        if (visual != null || !hooks.active("tick")) return;
        try { visual = new VisualSession(host, names); visual.installParticles(); }
        catch (Exception | LinkageError unavailable) { host.log("Particle admission unavailable", unavailable); closeVisual(); }
        if (changer == null) try { changer = new ParticleChangerHooks(host, names); changer.install(); }
        catch (Exception | LinkageError unavailable) { host.log("Particle Changer unavailable", unavailable); closeChanger(); }
    }

    public Optional<ParticleChangerAccess> changer() { return Optional.ofNullable(changer); }

    private void closeChanger() throws UnmodifiableClassException {
        if (changer != null) { changer.restore(); changer = null; }
    }

    public Optional<MobSizeAccess> mobSize() { return Optional.ofNullable(mobs); }

    private void closeMobs() throws UnmodifiableClassException {
        if (mobs != null) { mobs.restore(); mobs = null; }
    }

    /** Re-evaluates shader ownership after every client tick. */
    private void refreshPresentation() {
        // With owners null, before install or after restore, no module is touched; if only sky
        // installed, only sky.active is set.
        if (owners == null) return;
        // Modules are active only while the shader state, queried with the current "tick" hook
        // status, is INACTIVE.
        boolean active = this.owners.shader(hooks.active("tick")) == VisualOwners.Shader.INACTIVE;
        if (sky != null) sky.active(active);
        if (weather != null) weather.active(active);
    }

    private SkyWeatherHooks installPresentation(boolean time) throws UnmodifiableClassException {
        SkyWeatherHooks module = null;
        try { module = new SkyWeatherHooks(host, names, time);
            // Assigned before install so the field holds the module while it installs; the catch
            // restores the local module directly, and the null return lets the caller reset the
            // field.
            if (time) sky = module; else weather = module;
            module.install();
            return module;
        }
        catch (Exception | LinkageError unavailable) { host.log(
                time ? "Sky time unavailable" : "Weather style unavailable", unavailable);
            // module is null only when the constructor threw, in which case nothing was patched.
            if (module != null) module.restore();
            return null;
        }
    }

    public Optional<SkyTimeAccess> skyTime() {
        // Also requires available(); the returned SkyTimeAccess is bound to the sky instance
        // present at this call and keeps referring to it after restore clears the field.
        return sky != null && sky.available()
                ? Optional.of(this.sky::time) : Optional.empty();
    }

    public Optional<WeatherStyleAccess> weatherStyle() {
        return weather != null && weather.available()
                ? Optional.of(this.weather::weather) : Optional.empty();
    }

    public Optional<ParticleAdmission> port() {
        // Empty when particle admission never installed or VisualSession reports the PARTICLES
        // feature unavailable; otherwise admission calls go to visual.setAdmission.
        return visual == null || visual.unavailable(VisualSession.Feature.PARTICLES).isPresent()
                ? Optional.empty() : Optional.of(visual::setAdmission);
    }

    public Optional<AtlasAnimationAccess> animations() {
        return animations != null && animations.available()
                ? Optional.of(animations) : Optional.empty();
    }

    public Optional<ItemAnimationAccess> itemAnimations() {
        return Optional.ofNullable(items);
    }

    public Optional<DynamicLightAccess> dynamicLights() {
        return Optional.ofNullable(lights);
    }

    /**
     * foilColor and foilTint expose the same FoilColorHooks instance through two interfaces.
     */
    public Optional<FoilColorAccess> foilColor() { return Optional.ofNullable(foil); }

    public Optional<FoilTintAccess> foilTint() { return Optional.ofNullable(foil); }

    private void closeFoil() throws ReflectiveOperationException, UnmodifiableClassException {
        if (foil != null) { foil.restore(); foil = null; }
    }

    public Optional<TerrainQuadAccess> terrainQuads() { return Optional.ofNullable(terrain); }

    public Optional<CtmAtlasAccess> connectedAtlas() { return Optional.ofNullable(ctm); }

    private void closeCtm() throws UnmodifiableClassException {
        if (ctm != null) { ctm.restore(); ctm = null; }
    }

    private void closeTerrain() throws UnmodifiableClassException {
        if (terrain != null) { terrain.restore(); terrain = null; }
    }

    public Optional<WorldColorAccess> worldColors() { return Optional.ofNullable(colors); }

    private void closeColors() throws UnmodifiableClassException {
        if (colors != null) { colors.restore(); colors = null; }
    }

    public Optional<RenderDetailsAccess> renderDetails() { return Optional.ofNullable(details); }

    public Optional<FogControl> fog() { return Optional.ofNullable(fog); }

    private void closeFog() throws UnmodifiableClassException {
        if (fog != null) { fog.restore(); fog = null; }
    }

    private void closeDetails() throws UnmodifiableClassException {
        if (details != null) { details.restore(); details = null; }
    }

    public Optional<PotionFoilAccess> potionFoil() { return Optional.ofNullable(potions); }

    private void closePotions() throws UnmodifiableClassException {
        if (potions != null) { potions.restore(); potions = null; }
    }

    public Optional<G2mHitColor> hitColor() { return Optional.ofNullable(hitColor); }

    private void closeHitColor() throws UnmodifiableClassException {
        if (hitColor != null) { hitColor.restore(); hitColor = null; }
    }

    private void closeLights() throws UnmodifiableClassException {
        if (lights != null) { lights.restore(); lights = null; }
    }

    public Optional<G2mGlint> glint() { return Optional.ofNullable(glint); }

    private void closeGlint() throws UnmodifiableClassException {
        if (glint != null) { glint.restore(); glint = null; }
    }

    private void closeItems() throws UnmodifiableClassException {
        if (items != null) { items.restore(); items = null; }
    }

    /**
     * Tab styling is exposed only while the module reports available(), as with animations, sky
     * and weather.
     */
    public Optional<TabStyleAccess> tab() {
        return tab != null && tab.available() ? Optional.of(tab) : Optional.empty();
    }

    private void closeTab() throws UnmodifiableClassException {
        if (tab != null) { tab.restore(); tab = null; }
    }

    private void closeAnimations() throws UnmodifiableClassException {
        if (animations != null) { animations.restore(); animations = null; }
    }

    /**
     * Activity and unavailability queries go to the wrapped installer, not to the modules held
     * here.
     */
    @Override public boolean active(String id) { return hooks.active(id); }

    @Override public String unavailableReason(String id) { return hooks.unavailableReason(id); }

    private void closeVisual() throws UnmodifiableClassException {
        // VisualSession is released with close rather than restore.
        if (visual != null) { visual.close(); visual = null; }
    }

    private void closeSky() throws UnmodifiableClassException {
        if (sky != null) { sky.restore(); sky = null; }
    }

    private void closeWeather() throws UnmodifiableClassException {
        if (weather != null) { weather.restore(); weather = null; }
    }

    @Override public void restore() throws Exception {
        // Cleared first so a tick arriving during teardown makes refreshPresentation return early
        // instead of toggling modules being restored.
        owners = null;
        // Every step runs even if an earlier one fails, and hooks::restore runs last, after every
        // module is undone.
        AutoCloseable[] restorations = { this::closeSky, this::closeWeather, this::closeChanger,
                this::closeHitColor, this::closeVisual, this::closeAnimations,
                this::closeItems, this::closeLights, this::closeTerrain, this::closeCtm,
                this::closeColors, this::closeFoil, this::closeDetails,
                this::closePotions, this::closeMobs, this::closeFog,
                this::closeGlint, this::closeTab, hooks::restore };
        Throwable failure = null;
        for (AutoCloseable restoration : restorations) {
            try { restoration.close(); } catch (Exception | Error next) {
                // Each new failure carries the previous one as suppressed: if closeSky throws A
                // and closeTab throws B, B is thrown with A suppressed. The identity check stops a
                // throwable being added to itself, which addSuppressed rejects.
                if (failure != null && failure != next) next.addSuppressed(failure);
                failure = next;
            }
        }
        // Rethrown with its own type, so checked and runtime exceptions leave as Exception and
        // errors as Error.
        if (failure instanceof Exception exception) throw exception;
        if (failure instanceof Error error) throw error;
    }
}
