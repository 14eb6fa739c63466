/*
 * Holds overlay-hiding flags and fire settings that the setters write and that the hook handlers
 * registered by addHooks read on render calls. A hiding handler writes Boolean.TRUE into args[0]
 * to suppress its overlay, while the fire handlers replace args[0] with a computed height or
 * opacity. available rebuilds the set of usable options from whatever hooks.active reports at the
 * time, and supports reads that set. The flags and fire values are volatile so render-thread
 * handlers see the latest setter values.
 */
package neutron.adapter.common.events;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import neutron.core.features.overlaymod.FireOverlay;
import neutron.spi.HookInstaller;
import neutron.spi.port.ScreenOverlayAccess;

/** Modern screen-overlay toggles plus shared hook descriptors. */
public final class ModernScreenOverlays implements ScreenOverlayAccess {
  /**
   * Filled only by available; supports answers false for every option until available has run.
   */
  private final EnumSet<Option> available = EnumSet.noneOf(Option.class);
  private volatile boolean pumpkin;
  private volatile boolean powderSnow;
  private volatile boolean portal;
  private volatile boolean water;
  /**
   * Both fire values start at 1F until fire is called.
   */
  private volatile float height = 1F;
  private volatile float opacity = 1F;

  @Override
  public void fire(final float height, final float opacity) {
    this.height = height;
    this.opacity = opacity;
  }

  @Override
  public void hide(final boolean pumpkin, final boolean portal, final boolean water) {
    this.pumpkin = pumpkin;
    this.portal = portal;
    this.water = water;
  }

  @Override
  public void hidePowderSnow(final boolean hide) {
    powderSnow = hide;
  }

  @Override
  public boolean available(final HookInstaller hooks) {
    available.clear();
    for (final var option : Option.values()) {
      // Hook ids come from the lowercased enum name, so PUMPKIN is looked up as "overlay.pumpkin".
      if (hooks.active("overlay." + option.name().toLowerCase(Locale.ROOT))) {
        available.add(option);
      }
    }
    // Powder snow is handled by the same texture-overlay hook as the pumpkin, so it becomes
    // available whenever the pumpkin hook is.
    if (available.contains(Option.PUMPKIN)) {
      available.add(Option.POWDER_SNOW);
    }
    return !available.isEmpty();
  }

  @Override
  public boolean supports(final Option option) {
    return available.contains(option);
  }

  /** Adds screen-overlay hooks for this Minecraft release family. */
  public void addHooks(final String release, final List<HookSpec> hooks) {
    // extract uses a prefix test, but submit matches exactly; for "26.3", gui is Hud#extract and
    // graphics ends in GuiGraphicsExtractor;, while for "1.21.4" they are Gui#render and
    // GuiGraphics;.
    final var extract = release.startsWith("26.");
    final var submit = release.equals("26.2") || release.equals("26.3");
    final var gui = "net/minecraft/client/gui/" + (submit ? "Hud" : "Gui") + "#" + (extract ? "extract" : "render");
    final var graphics = "(Lnet/minecraft/client/gui/GuiGraphics" + (extract ? "Extractor;" : ";");
    // Only these two releases name the texture parameter type ResourceLocation; every other
    // release uses Identifier.
    final var id = release.equals("1.20.1") || release.equals("1.21.4")
        ? "ResourceLocation" : "Identifier";
    hooks.add(new HookSpec("overlay.portal", gui + "PortalOverlay" + graphics + "F)V",
        HookSpec.Site.OVERLAY_ENTRY, 1, List.of(), false,
        (events, args) -> {
          if (portal) {
            args[0] = Boolean.TRUE;
          }
        }));
    hooks.add(new HookSpec("overlay.pumpkin", gui + "TextureOverlay" + graphics
        + "Lnet/minecraft/resources/" + id + ";F)V",
        HookSpec.Site.OVERLAY_ENTRY, 1, List.of(1), false,
        (events, args) -> {
          // Exits before reading the texture argument when neither texture would be hidden.
          if (!pumpkin && !powderSnow) {
            return;
          }
          // String.valueOf turns a null texture into "null", which matches neither path, so the
          // overlay is left alone.
          final var texture = String.valueOf(args[1]);
          if (pumpkin && "minecraft:textures/misc/pumpkinblur.png".equals(texture)
              || powderSnow && "minecraft:textures/misc/powder_snow_outline.png".equals(
                  texture)) {
            args[0] = Boolean.TRUE;
          }
        }));
    final var renderer = "net/minecraft/client/renderer/";
    // On "26.3" the water overlay method takes a render-state object in place of the client
    // instance.
    final var actor = release.equals("26.3")
        ? renderer + "state/level/PlayerRenderState$WaterOverlay"
        : "net/minecraft/client/Minecraft";
    // Empty on "1.20.1"; the fire descriptor below reuses this value.
    final var buffers = release.equals("1.20.1") ? ""
        : "L" + renderer + (submit ? "SubmitNodeCollector;" : "MultiBufferSource;");
    hooks.add(new HookSpec("overlay.water", renderer + "ScreenEffectRenderer#"
        + (submit ? "submitWater" : "renderWater") + "(L" + actor
        + ";Lcom/mojang/blaze3d/vertex/PoseStack;" + buffers + ")V",
        HookSpec.Site.OVERLAY_ENTRY, 1, List.of(), false,
        (events, args) -> {
          if (water) {
            args[0] = Boolean.TRUE;
          }
        }));
    final var effect = renderer + "ScreenEffectRenderer#";
    final var pose = "Lcom/mojang/blaze3d/vertex/PoseStack;";
    final var sprite = "L" + renderer + "texture/TextureAtlasSprite;";
    final var consumer = "Lcom/mojang/blaze3d/vertex/VertexConsumer;";
    // On "1.20.1" this yields renderFire(Minecraft;PoseStack;)V, and from "1.21.4" on the buffer
    // parameter is added, with the sprite parameter added on later releases.
    final var draw = effect + "renderFire(" + (release.equals("1.20.1")
        ? "Lnet/minecraft/client/Minecraft;" : "") + pose + buffers
        + (release.equals("1.20.1") || release.equals("1.21.4") ? "" : sprite) + ")V";
    // Submit releases split fire drawing, so height and opacity hook separate methods there; on
    // other releases both hook renderFire.
    final var transform = submit ? effect + "lambda$submitFire$0(" + sprite
        + "Lcom/mojang/blaze3d/vertex/PoseStack$Pose;" + consumer + ")V" : draw;
    final var quad = submit ? effect + "buildFireQuad(" + sprite + consumer
        + "Lorg/joml/Matrix4f;)V" : draw;
    hooks.add(new HookSpec("overlay.height", transform, HookSpec.Site.FIRE_HEIGHT,
        submit ? 2 : 1, List.of(), false,
        (events, args) -> args[0] = FireOverlay.height(-0.3F, height)));
    hooks.add(new HookSpec("overlay.opacity", quad, submit
        ? HookSpec.Site.FIRE_COLOR : HookSpec.Site.FIRE_ALPHA, submit ? 1 : 4, List.of(), false,
        (events, args) -> {
          if (submit) {
            // Packs the alpha into the top byte over white RGB: if FireOverlay.opacity returns
            // 229F, the result is 229 << 24 | 0x00FFFFFF, which is 0xE5FFFFFF.
            args[0] = Math.round(FireOverlay.opacity(229F, opacity)) << 24 | 0x00FF_FFFF;
          } else {
            // Older releases take the alpha as a float, so the base value is 0.9F here instead of
            // 229F.
            args[0] = FireOverlay.opacity(0.9F, opacity);
          }
        }));
  }
}
