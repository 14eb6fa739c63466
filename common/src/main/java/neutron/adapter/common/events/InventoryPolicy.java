/*
 * Changes inventory screens through injected hooks. When dark backgrounds are off it zeroes the
 * observed background gradient constant. It scales tooltips by wrapping the positioner and scaling
 * the pose stack. bind resolves reflective handles for the running release and adds hook specs
 * whose handlers call back into this instance. It then tries to add scrollable tooltips. apply and
 * clear swap one immutable Settings snapshot, and availability depends on which named hooks the
 * installer reports active.
 */
package neutron.adapter.common.events;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Proxy;
import java.util.List;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.HookInstaller;
import neutron.spi.Host;
import neutron.spi.UnresolvedSymbolException;
import neutron.spi.port.InventoryPresentation;
import neutron.spi.port.ScrollableTooltipAccess;

public final class InventoryPolicy implements InventoryPresentation {
	static final String GUI = "net/minecraft/client/gui/";
	static final String SCREEN = "net/minecraft/client/gui/screens/Screen";
	static final String POSITION = "net/minecraft/client/gui/screens/inventory/tooltip/ClientTooltipPositioner";
	static final String POSE = "com/mojang/blaze3d/vertex/PoseStack";
	static final String MATRIX = "org/joml/Matrix3x2fStack";
	private static final String BACKGROUND = "inventory-background";
	private static final String PLACEMENT = "inventory-tooltip-placement";
	private static final String DRAW = "inventory-tooltip-draw";
	/**
	 * Replaced whole by apply and clear; handlers copy it into a local first, so a single call
	 * sees one consistent snapshot.
	 */
	private volatile Settings settings;
	final Object minecraft;
	private ContainerTooltips tooltips;
	private final Class<?> container;
	private final MethodHandle screen;
	private final MethodHandle level;
	private final MethodHandle position;
	private final MethodHandle pose;
	private final MethodHandle scale;
	private final boolean pose3d;

	private record Settings(boolean dark, float scale) {
	}

	/**
	 * Releases starting with "26." name the graphics class GuiGraphicsExtractor; all others use
	 * GuiGraphics.
	 */
	static String graphics(String releaseId) {
		return GUI + (releaseId.startsWith("26.") ? "GuiGraphicsExtractor" : "GuiGraphics");
	}

	private InventoryPolicy(
		MemberBindings members,
		Object minecraft,
		String type,
		boolean legacyPose,
		boolean methodScreen
	) throws ReflectiveOperationException {
		this.minecraft = minecraft;
		this.pose3d = legacyPose;
		container = members.type("net/minecraft/client/gui/screens/inventory/AbstractContainerScreen");
		// With methodScreen, the screen is read through Minecraft.gui and then Gui.screen().
		// filterArguments composes the two so the handle still takes the Minecraft instance.
		screen = methodScreen
			? MethodHandles.filterArguments(
				members.bind("net/minecraft/client/gui/Gui#screen()Lnet/minecraft/client/gui/screens/Screen;", MemberBindings.Kind.VIRTUAL),
				0,
				members.bind(
					"net/minecraft/client/Minecraft#gui",
					MemberBindings.Kind.GET
				)
			)
			: members.bind("net/minecraft/client/Minecraft#screen", MemberBindings.Kind.GET);
		level = members.bind(
			"net/minecraft/client/Minecraft#level", MemberBindings.Kind.GET
		);
		position = members.bind(POSITION + "#positionTooltip(IIIIII)Lorg/joml/Vector2ic;", MemberBindings.Kind.VIRTUAL);
		pose = members.bind(
			type + "#pose()L" + (legacyPose ? POSE : MATRIX) + ";", MemberBindings.Kind.VIRTUAL
		);
		// PoseStack scales with three floats; for the newer stack, the two-float scale is looked
		// up on the type that pose returns.
		scale = legacyPose
			? members.bind(POSE + "#scale(FFF)V", MemberBindings.Kind.VIRTUAL)
			: MethodHandles.publicLookup().unreflect(
				pose.type().returnType().getMethod("scale", float.class, float.class)
			);
	}

	public static InventoryPolicy bind(Host host, MemberBindings members, Object minecraft, List<HookSpec> specs) {
		String releaseId = host.releaseId();
		String loader = host.loader();
		boolean first = releaseId.equals("1.20.1");
		boolean old = first || releaseId.equals("1.21.4");
		boolean extractor = releaseId.equals("26.2") || releaseId.equals("26.3");
		try {
			InventoryPolicy policy = new InventoryPolicy(
				members, minecraft, graphics(releaseId), old, extractor
			);
			specs.addAll(hooks(releaseId, loader, policy));
			// Scrollable tooltips are optional. A binding failure here is only logged and the
			// policy is still returned with tooltips null, while a failure above returns null.
			// specs is appended to, so callers pass a mutable list.
			try {
				policy.tooltips = new ContainerTooltips(
					policy, members, minecraft.getClass().getClassLoader()
				);
				specs.addAll(tooltipHooks(releaseId, loader, policy));
			} catch (UnresolvedSymbolException | ReflectiveOperationException | LinkageError unavailable) {
				host.log("Scrollable Tooltips unavailable", unavailable);
			}
			return policy;
		} catch (UnresolvedSymbolException | ReflectiveOperationException | LinkageError unavailable) {
			host.log("Inventory presentation unavailable", unavailable);
			return null;
		}
	}

	static List<HookSpec> tooltipHooks(String releaseId, InventoryPolicy policy) {
		return tooltipHooks(releaseId, "vanilla", policy);
	}

	/**
	 * The handlers read policy.tooltips when an event fires, so it has to be assigned before these
	 * specs are installed, as bind does.
	 */
	static List<HookSpec> tooltipHooks(String releaseId, String loader, InventoryPolicy policy) {
		boolean patchedInput = patchedLoader(loader);
		return List.of(
			new HookSpec(
				"tooltip-text",
				"net/minecraft/client/gui/screens/inventory/AbstractContainerScreen#"
					+ "getTooltipFromContainerItem(Lnet/minecraft/world/item/ItemStack;)Ljava/util/List;",
				HookSpec.Site.TOOLTIP_TEXT,
				1,
				List.of(-1, 0),
				false,
				(event, values) -> policy.tooltips.text(values)
			),
			new HookSpec(
				"creative-tooltip-text",
				"net/minecraft/client/gui/screens/inventory/CreativeModeInventoryScreen#"
					+ "getTooltipFromContainerItem(Lnet/minecraft/world/item/ItemStack;)Ljava/util/List;",
				HookSpec.Site.TOOLTIP_TEXT,
				releaseId.equals("1.20.1") || releaseId.equals("1.21.4") ? 2 : 3,
				List.of(-1, 0),
				false,
				(event, values) -> policy.tooltips.text(values)
			),
			new HookSpec(
				"tooltip-wheel",
				"net/minecraft/client/MouseHandler#onScroll(JDD)V",
				patchedInput
					? HookSpec.Site.LOADER_TOOLTIP_WHEEL
					: releaseId.startsWith("26.")
						? HookSpec.Site.ZOOM_SCROLL_26
						: HookSpec.Site.ZOOM_SCROLL,
				1,
				List.of(),
				false,
				(event, values) -> {
					if (patchedInput) {
						policy.tooltips.loaderWheel(values);
					} else {
						policy.tooltips.wheel(values);
					}
				}
			)
		);
	}

	private static boolean patchedLoader(String loader) {
		return "forge".equals(loader) || "neoforge".equals(loader);
	}

	static List<HookSpec> hooks(String releaseId, String loader, InventoryPolicy policy) {
		boolean first = releaseId.equals("1.20.1");
		boolean old = first || releaseId.equals("1.21.4");
		boolean legacy = releaseId.startsWith("26.");
		String type = graphics(releaseId);
		String backgroundMethod = first ? "renderBackground"
			: legacy ? "extractTransparentBackground" : "renderTransparentBackground";
		String tooltipMethod = old ? "renderTooltipInternal"
			: legacy ? "tooltip" : "renderTooltip";
		String location = first ? ""
			: "Lnet/minecraft/resources/" + (old ? "ResourceLocation" : "Identifier") + ";";
		boolean forgedTooltip = patchedLoader(loader);
		String itemContext = !old && forgedTooltip ? "Lnet/minecraft/world/item/ItemStack;" : "";
		// For 1.20.1 on vanilla this gives GuiGraphics#renderTooltipInternal(Font, List, I, I,
		// ClientTooltipPositioner)V. For 26.3 on NeoForge it gives GuiGraphicsExtractor#tooltip
		// with Identifier, Z and ItemStack appended. Either way the positioner stays in slot 5,
		// which InventoryPatch expects.
		String tooltip = type + "#" + tooltipMethod
			+ "(Lnet/minecraft/client/gui/Font;Ljava/util/List;IILnet/minecraft/client/gui/screens/inventory/tooltip/ClientTooltipPositioner;"
			+ location + (releaseId.equals("26.3") ? "Z" : "") + itemContext + ")V";
		return List.of(
			new HookSpec(
				BACKGROUND,
				SCREEN + '#' + backgroundMethod + "(L" + type + ";)V",
				HookSpec.Site.INVENTORY_BACKGROUND, 1, List.of(), false,
				(frame, values) -> policy.background(values)
			),
			new HookSpec(
				PLACEMENT, tooltip,
				HookSpec.Site.INVENTORY_PLACEMENT,
				1, List.of(), false, (frame, values) -> policy.placement(values)
			),
			new HookSpec(
				DRAW, tooltip, HookSpec.Site.INVENTORY_DRAW,
				1, List.of(-1), false, (frame, values) -> policy.draw(values[0])
			)
		);
	}

	public boolean available(HookInstaller hooks) {
		return hooks.active(BACKGROUND)
			&& hooks.active(PLACEMENT) && hooks.active(DRAW);
	}

	/**
	 * Needs all five hooks active; even then the result is null if the tooltip binding failed in
	 * bind.
	 */
	public ScrollableTooltipAccess tooltips(HookInstaller hooks) {
		return hooks.active(PLACEMENT) && hooks.active(DRAW)
			&& hooks.active("tooltip-text") && hooks.active("creative-tooltip-text")
			&& hooks.active("tooltip-wheel")
			? tooltips : null;
	}

	/**
	 * Without settings, background leaves the colour alone and tooltipScale falls back to 1 unless
	 * tooltips are drawing.
	 */
	public void detach() {
		clear();
		if (tooltips != null) tooltips.policy(null);
	}

	Object containerScreen() {
		Object current = MemberBindings.call(screen, minecraft);
		return container.isInstance(current) ? current : null;
	}

	public void apply(boolean darkBackground, boolean centerWithEffects, float tooltipScale) {
		settings = new Settings(darkBackground, tooltipScale);
	}

	@Override
	public void clear() {
		settings = null;
	}

	private void background(Object[] values) {
		Settings current = settings;
		try {
			// The casts to Object fix the call-site return type, and invoke adapts each handle to
			// it. values[1] is local 0 of the hooked Screen method.
			if (
				current != null && !current.dark
					&& container.isInstance(values[1])
					&& (Object) level.invoke(minecraft) != null
			) {
				values[0] = 0;
			}
		} catch (Throwable failure) {
			throw new IllegalStateException(failure);
		}
	}

	private float tooltipScale() throws Throwable {
		Settings current = settings;
		// While scrollable tooltips draw, their scale wins. Otherwise the configured scale applies
		// only on a container screen, and 1 leaves tooltips untouched.
		if (tooltips != null && tooltips.drawing()) return tooltips.scale();
		return current == null || current.scale == 1f
			|| !container.isInstance((Object) screen.invoke(minecraft))
			? 1f : current.scale;
	}

	private void placement(Object[] values) {
		try {
			// beginPlacement runs on every placement call, even when the positioner is then left
			// unchanged.
			if (tooltips != null) tooltips.beginPlacement();
			float factor = tooltipScale();
			boolean scroll = tooltips != null && tooltips.drawing();
			if (factor == 1f && !scroll) return;
			Object delegate = values[0];
			Class<?> type = position.type().parameterType(0);
			// The proxy implements the positioner interface taken from the handle's first
			// parameter. It calls the original with the first four ints divided by factor and the
			// last two kept, and tooltips.place may then adjust the result while scrolling.
			values[0] = Proxy.newProxyInstance(
				type.getClassLoader(),
				new Class<?>[]{type},
				(proxy, method, arguments) -> {
					Object preferred = (Object) position.invoke(
						delegate,
						unscale(arguments[0], factor),
						unscale(arguments[1], factor),
						unscale(arguments[2], factor),
						unscale(arguments[3], factor),
						(int) arguments[4],
						(int) arguments[5]
					);
					return scroll ? tooltips.place(preferred, arguments) : preferred;
				}
			);
		} catch (Throwable failure) {
			throw new IllegalStateException(failure);
		}
	}

	private static int unscale(Object value, float factor) {
		// Floors instead of truncating: 301 at factor 1.5 gives 200, and -1 gives -1 rather than
		// 0.
		return (int) Math.floor((int) value / factor);
	}

	private void draw(Object graphics) {
		try {
			float factor = tooltipScale();
			if (factor == 1f) return;
			Object stack = (Object) pose.invoke(graphics);
			// PoseStack.scale takes a z factor, kept at 1; the matrix stack scales only x and y.
			if (pose3d) {
				scale.invoke(stack, factor, factor, 1f);
			} else {
				scale.invoke(stack, factor, factor);
			}
		} catch (Throwable failure) {
			throw new IllegalStateException(failure);
		}
	}
}
