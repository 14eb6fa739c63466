/*
 * Adapts one 1.21.4 client session to the VersionAdapter contract: it builds playback, badge,
 * screen, skin and particle services around a game handle and a ReleaseBackends instance, then
 * exposes them through accessors and a feature lookup keyed by class. Hook install, hook restore
 * and close all take one non-blocking lifecycle lock, so overlapping lifecycle changes fail at
 * once instead of queueing. Work that touches game state goes to the client thread through
 * onClient, which runs it inline when the caller is already on that thread. Once close has begun,
 * the session refuses new hook installs.
 */
package neutron.adapter.mc1214.game;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import neutron.adapter.common.badges.ProviderBadges;
import neutron.adapter.common.cosmetics.WearableRuntime;
import neutron.adapter.common.input.ModernInput;
import neutron.adapter.common.loader.fabric.FabricHooks;
import neutron.adapter.common.replay.play.ModernPlayback;
import neutron.adapter.common.screen.ModernScreenFactory;
import neutron.adapter.common.skins.SkinLayerSession;
import neutron.adapter.common.visual.ParticleHooks;
import neutron.spi.ClientThread;
import neutron.spi.GameAccess;
import neutron.spi.HookInstaller;
import neutron.spi.Host;
import neutron.spi.InputBackend;
import neutron.spi.NameResolver;
import neutron.spi.RenderBackend;
import neutron.spi.ScreenFactory;
import neutron.spi.SessionEvents;
import neutron.spi.VersionAdapter;
import neutron.spi.port.AtlasAnimationAccess;
import neutron.spi.port.CtmAtlasAccess;
import neutron.spi.port.DynamicLightAccess;
import neutron.spi.port.FogControl;
import neutron.spi.port.G2mGlint;
import neutron.spi.port.G2mHitColor;
import neutron.spi.port.InventoryPresentation;
import neutron.spi.port.ItemAnimationAccess;
import neutron.spi.port.MobSizeAccess;
import neutron.spi.port.ParticleAdmission;
import neutron.spi.port.ParticleChangerAccess;
import neutron.spi.port.PotionFoilAccess;
import neutron.spi.port.RenderDetailsAccess;
import neutron.spi.port.ReplayPlayback;
import neutron.spi.port.ScrollableTooltipAccess;
import neutron.spi.port.SkinLayers;
import neutron.spi.port.SkyTimeAccess;
import neutron.spi.port.TabStyleAccess;
import neutron.spi.port.TerrainQuadAccess;
import neutron.spi.port.WeatherStyleAccess;
import neutron.spi.port.WorldColorAccess;

public final class Mc1214Session implements VersionAdapter {
    private final Mc1214Game game;
    private final ModernPlayback playback;
    private final ProviderBadges badges;
    /**
     * The lock is reentrant, so close can call hooks.restore while holding it, because tryLock
     * succeeds again for the thread that already owns it.
     */
    private final ModernInput input; private final ModernScreenFactory screens; private final ScreenEvents screenEvents; private final InputBackend controls; private final ReleaseBackends release; private final RenderBackend render; private final HookInstaller hooks; private final ParticleHooks particles; private final SkinLayerSession skins; private final ReentrantLock lifecycle=new ReentrantLock();
    /**
     * closing is set at the start of close so later installs are rejected. closed is set only
     * after every teardown step returns, so a close that throws part way can be run again.
     */
    private boolean closing,closed;

    /**
     * Order matters here. Playback and badges are bound into the release before its render and
     * hook backends are read, and both backends must be non-null. Fabric hooks also get
     * owned-screen drawing wired through the screen factory. The hook installer installs particle
     * hooks and attaches screen events on the client thread. The controls backend enables vanilla
     * controls on the first register call only, and it marks the attempt before trying. A failure
     * is therefore logged and thrown as UnsupportedOperationException once and is never retried.
     */
    public Mc1214Session(Host host, NameResolver names, Mc1214Game game, ModernInput input, ReleaseBackends release) throws ReflectiveOperationException { this.game=game; playback=new ModernPlayback(host,game.minecraft(),game.clientThread(),names); release.bindPlayback(playback); badges=new ProviderBadges(host,names,game.minecraft(),game.clientThread()); this.input=input; this.release=release; release.bindBadges(badges); render=Objects.requireNonNull(release.render()); screenEvents=new ScreenEvents(game,input::keyboardBinding,input::mouseBinding,release); screens=new ModernScreenFactory(host.releaseId(),names,game.minecraft(),screenEvents); var nativeHooks=Objects.requireNonNull(release.hooks()); if(nativeHooks instanceof FabricHooks fabric) screens.bindFabricDraw(fabric::ownedScreenEvents,()->fabric.active("screen")); skins=new SkinLayerSession(nativeHooks,host,names,game.minecraft(),Mc1214Session.class); particles=new ParticleHooks(host,names,skins); particles.tabPingFont(render,release::withFrame); hooks=new HookInstaller(){public void install(SessionEvents events)throws Exception{ enterLifecycle(); try{ if(closing)throw new IllegalStateException("Session closing"); onClient(game.clientThread(),()->{particles.install(game.pingEvents(events)); screenEvents.attach(events); return null;}); }finally{lifecycle.unlock();}}public boolean active(String id){return screenEvents.provides(id)||nativeHooks.active(id);}public String unavailableReason(String id){return active(id)?null:nativeHooks.unavailableReason(id);}public void restore()throws Exception{ enterLifecycle(); try{ onClient(game.clientThread(),()->{release.feature(ScrollableTooltipAccess.class).ifPresent(port->port.policy(null)); release.feature(InventoryPresentation.class).ifPresent(InventoryPresentation::clear); screenEvents.detach(); particles.restore(); return null;}); }finally{lifecycle.unlock();}}}; controls=new InputBackend(){private boolean attempted;public boolean down(int binding){return input.down(binding);}public String displayName(int binding){return input.displayName(binding);}public AutoCloseable register(String label,int binding,IntSupplier configured,IntConsumer changed,Runnable pressed)throws Exception{if(!attempted){attempted=true;try{input.enableControls(host,names,game.controlsInvalidator());}catch(Exception|LinkageError failure){host.log("1.21.4 vanilla Controls unavailable",failure);throw new UnsupportedOperationException("Vanilla Controls unavailable",failure);}}return input.register(label,binding,configured,changed,pressed);}};
    }

    public GameAccess game(){return game;} public ClientThread clientThread(){return game.clientThread();} public InputBackend input(){return controls;} public ScreenFactory screens(){return screens;} public RenderBackend render(){return render;} public HookInstaller hooks(){return hooks;}
    /**
     * Ports owned by the session are matched first by exact class identity, and ReplayPlayback is
     * always present. Any other type is looked up in badges, then the game, then the release, and
     * the first non-empty result wins. A WearableRuntime found this way is rebound to this
     * session's badges on every lookup.
     */
    public <T> Optional<T> feature(Class<T> type){ if(type==SkinLayers.class) return skins.port().map(type::cast); if(type==ParticleAdmission.class) return particles.port().map(type::cast); if(type==ParticleChangerAccess.class) return particles.changer().map(type::cast); if(type==AtlasAnimationAccess.class) return particles.animations().map(type::cast); if(type==G2mHitColor.class) return particles.hitColor().map(type::cast); if(type==ItemAnimationAccess.class) return particles.itemAnimations().map(type::cast); if(type==PotionFoilAccess.class) return particles.potionFoil().map(type::cast); if(type==MobSizeAccess.class) return particles.mobSize().map(type::cast); if(type==G2mGlint.class) return particles.glint().map(type::cast); if(type==DynamicLightAccess.class) return particles.dynamicLights().map(type::cast); if(type==TerrainQuadAccess.class) return particles.terrainQuads().map(type::cast); if(type==CtmAtlasAccess.class) return particles.connectedAtlas().map(type::cast); if(type==WorldColorAccess.class) return particles.worldColors().map(type::cast); if(type==RenderDetailsAccess.class) return particles.renderDetails().map(type::cast); if(type==FogControl.class) return particles.fog().map(type::cast); if(type==SkyTimeAccess.class) return particles.skyTime().map(type::cast); if(type==WeatherStyleAccess.class) return particles.weatherStyle().map(type::cast); if(type==TabStyleAccess.class) return particles.tab().map(type::cast); if(type==ReplayPlayback.class) return Optional.of(type.cast(playback)); var found=badges.feature(type).or(()->game.feature(type)).or(()->release.feature(type)); if(found.orElse(null) instanceof WearableRuntime wardrobe) wardrobe.bindBadges(badges); return found; }
    /**
     * Uses tryLock rather than lock. A second thread that enters install, restore or close while
     * the lock is held gets IllegalStateException instead of waiting.
     */
    private void enterLifecycle(){if(!lifecycle.tryLock())throw new IllegalStateException("Session lifecycle change in progress");}
    /**
     * prepareClose only starts the badge shutdown and returns its future. close stops pings and
     * restores hooks on the calling thread. It then tears down, on the client thread and in this
     * order, the player context, playback, badges, screens, input, gamma and render. A second
     * close after a successful one returns at once.
     */
    public CompletableFuture<?> prepareClose()throws Exception{return badges.close();} public void close()throws Exception{enterLifecycle(); try{if(closed)return;closing=true; game.closePing(); hooks.restore(); onClient(clientThread(),()->{ game.closePlayerContext(); playback.close(); badges.finishClose(); screens.close(); input.close(); game.restoreGamma(); render.close(); return null;}); closed=true;}finally{lifecycle.unlock();}}

    /**
     * Waits for scheduled work without giving up on interrupts: an interrupt is remembered,
     * waiting continues, and the flag is set again before returning. The scheduler's own future is
     * awaited before the task's result is read. An ExecutionException from either is unwrapped, so
     * checked exceptions and errors surface as themselves, and any other cause is wrapped in
     * IllegalStateException.
     */
    public static <T> T onClient(ClientThread scheduler, Callable<T> work)throws Exception{if(scheduler.isCurrent())return work.call(); var result=new FutureTask<>(work); var scheduled=scheduler.submit(result); boolean interrupted=false; try{while(true){try{scheduled.get(); return result.get();}catch(InterruptedException e){interrupted=true;}catch(ExecutionException e){if(e.getCause() instanceof Exception cause)throw cause; if(e.getCause() instanceof Error cause)throw cause; throw new IllegalStateException(e.getCause());}}}finally{if(interrupted)Thread.currentThread().interrupt();}}
}
