/*
 * Makes a container item tooltip scrollable by letting a Policy choose which lines show, where the
 * tooltip is placed and how the mouse wheel moves it. text trims the line list when the tooltip is
 * built, and beginPlacement decides whether the next draw belongs to that tooltip. place computes
 * its position, while wheel and loaderWheel spend wheel input on the policy. Game state is read
 * through method handles bound once in the constructor. Scroll state is dropped with policy.reset
 * whenever the hover, its item or the carried stack changes.
 */
package neutron.adapter.common.events;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.List;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.port.ScrollableTooltipAccess;

final class ContainerTooltips
        implements ScrollableTooltipAccess {
  static final String CONTAINER =
          "net/minecraft/client/gui/screens/inventory/AbstractContainerScreen";
  static final String STACK = "net/minecraft/world/item/ItemStack";
  static final String CREATIVE =
          "net/minecraft/client/gui/screens/inventory/CreativeModeInventoryScreen";
  static final String TEXT =
          "#getTooltipFromContainerItem(Lnet/minecraft/world/item/ItemStack;)Ljava/util/List;";

  private final InventoryPolicy inventory;
  private final MethodHandle slot;
  private final MethodHandle item;
  private final MethodHandle count;
  private final MethodHandle height;
  private final MethodHandle window;
  private final MethodHandle vector;
  private final MethodHandle x;
  private final MethodHandle y;
  private final MethodHandle player;
  private final MethodHandle menu;
  private final MethodHandle carried;
  /**
   * Holds a snapshot of the carried stack and its count from the last text call. hovered()
   * compares both by reference and by count, so picking up, dropping or splitting a stack counts
   * as a new hover.
   */
  private Object carriedStack;
  private int carriedCount;
  private Policy policy;
  /**
   * pending means text prepared a tooltip that has not been placed yet; drawing means the current
   * placement is for that tooltip.
   */
  private boolean pending;
  private boolean drawing;

  ContainerTooltips(
          InventoryPolicy inventory, MemberBindings members, ClassLoader loader)
          throws ReflectiveOperationException {
    this.inventory = inventory;
    slot =
            members.bind(
                    CONTAINER + "#hoveredSlot",
                    MemberBindings.Kind.GET);
    item =
            members.bind(
                    "net/minecraft/world/inventory/Slot#getItem()L" + STACK + ";",
                    MemberBindings.Kind.VIRTUAL);
    count =
            members.bind(
                    STACK + "#getCount()I",
                    MemberBindings.Kind.VIRTUAL);
    player =
            members.bind(
                    "net/minecraft/client/Minecraft#player",
                    MemberBindings.Kind.GET);
    menu =
            members.bind(
                    "net/minecraft/world/entity/player/Player#containerMenu",
                    MemberBindings.Kind.GET);
    carried =
            members.bind(
                    "net/minecraft/world/inventory/AbstractContainerMenu#getCarried()L" + STACK + ";",
                    MemberBindings.Kind.VIRTUAL);
    String win = "com/mojang/blaze3d/platform/Window";
    window =
            members.bind(
                    "net/minecraft/client/Minecraft#getWindow()L" + win + ";",
                    MemberBindings.Kind.VIRTUAL);
    height =
            members.bind(win + "#getGuiScaledHeight()I", MemberBindings.Kind.VIRTUAL);
    // The JOML classes are loaded from the given loader without being initialised; Class.forName,
    // findConstructor and findVirtual throw ReflectiveOperationException if a class or member is
    // missing.
    MethodHandles.Lookup lookup = MethodHandles.publicLookup();
    Class<?> result =
            Class.forName("org.joml.Vector2i", false, loader);
    vector = lookup.findConstructor(result, MethodType.methodType(Void.TYPE, Integer.TYPE, Integer.TYPE));
    Class<?> xy =
            Class.forName("org.joml.Vector2ic", false, loader);
    x = lookup.findVirtual(xy, "x", MethodType.methodType(Integer.TYPE));
    y = lookup.findVirtual(xy, "y", MethodType.methodType(Integer.TYPE));
  }

  /**
   * The old policy is reset and the hover state cleared before the swap, so nothing carries over;
   * passing null turns every hook into a no-op.
   */
  @Override
  public void policy(Policy next) {
    if (policy != null) {
      policy.reset();
    }
    clearHover();
    policy = next;
  }

  /**
   * Returns null when there is no player; otherwise returns the stack carried in the player's open
   * container menu.
   */
  private Object carriedItem() {
    Object activePlayer = MemberBindings.call(player, inventory.minecraft);
    return activePlayer == null ? null : MemberBindings.call(carried, MemberBindings.call(menu, activePlayer));
  }

  private int size(Object stack) {
    return stack == null ? 0 : (Integer) MemberBindings.call(count, stack);
  }

  private void clearHover() {
    carriedStack = null;
    carriedCount = 0;
    drawing = false;
    pending = false;
  }

  /**
   * True only when a policy is installed, the container screen's hovered slot holds a stack the
   * policy accepts, and the carried stack is the same object with the same count as the snapshot
   * taken in text.
   */
  private boolean hovered() {
    if (policy == null) {
      return false;
    }
    Object screen = inventory.containerScreen();
    Object hovered = screen == null ? null : MemberBindings.call(slot, screen);
    Object stack = hovered == null ? null : MemberBindings.call(item, hovered);
    if (stack == null
            || !policy.matches(screen, hovered, stack, size(stack))) {
      return false;
    }
    Object current = carriedItem();
    return current == carriedStack && size(current) == carriedCount;
  }

  public void checkHover() {
    if (policy != null && !hovered()) {
      clearHover();
      policy.reset();
    }
  }

  /**
   * args holds the tooltip lines, the screen and the item stack. Lines for any screen other than
   * the current container, or for a stack that is not the hovered slot's item, are left unchanged.
   * pending is cleared first, so such calls never enable drawing.
   */
  void text(Object[] args) {
    pending = false;
    if (policy == null || args[1] != inventory.containerScreen()) {
      return;
    }
    Object hovered = MemberBindings.call(slot, args[1]);
    Object stack = args[2];
    if (hovered == null || MemberBindings.call(item, hovered) != stack) {
      return;
    }
    List<?> lines = (List<?>) args[0];
    // An empty tooltip ends the hover and resets the policy.
    if (lines.isEmpty()) {
      clearHover();
      policy.reset();
      return;
    }
    Object current = carriedItem();
    int currentCount = size(current);
    // A different carried stack or count means a new situation, so scroll state is reset before
    // the tooltip is prepared.
    if (carriedStack != current || carriedCount != currentCount) {
      policy.reset();
    }
    carriedStack = current;
    carriedCount = currentCount;
    int first =
            policy.prepare(
                    args[1],
                    hovered,
                    stack,
                    (Integer) MemberBindings.call(count, stack),
                    lines,
                    lines.size(),
                    (Integer) MemberBindings.call(height, MemberBindings.call(window, inventory.minecraft)));
    if (first > 0) {
      args[0] = lines.subList(first, lines.size());
    }
    pending = true;
  }

  /**
   * args[0] is the wheel delta; setting it to zero when the policy used it keeps the screen from
   * scrolling as well.
   */
  void wheel(Object[] args) {
    if (consumeWheel((Double) args[0], true)) {
      args[0] = 0.0D;
    }
  }

  /**
   * args[0] says whether the wheel event is already handled, and args[1] is the delta; handled
   * events are left alone. The policy may use the delta only while a placed tooltip is drawing and
   * no newer one is pending. Setting args[0] marks the event handled.
   */
  void loaderWheel(Object[] args) {
    if (!((Boolean) args[0]) && consumeWheel((Double) args[1], drawing && !pending)) {
      args[0] = true;
    }
  }

  private boolean consumeWheel(
          double delta, boolean visible) {
    if (policy == null) {
      return false;
    }
    // policy.wheel runs only when visible; losing the hover resets state even when the event is
    // not consumed.
    if (hovered()) {
      return visible && policy.wheel(delta);
    }
    clearHover();
    policy.reset();
    return false;
  }

  /**
   * Consumes pending, so each prepared tooltip enables drawing at most once, and only if its slot
   * is still hovered.
   */
  void beginPlacement() {
    drawing = pending && hovered();
    pending = false;
  }

  boolean drawing() {
    return drawing;
  }

  /**
   * Needs an installed policy. A true drawing() guarantees one, because hovered() fails without a
   * policy and policy() clears drawing.
   */
  float scale() {
    return policy.scale();
  }

  /**
   * Builds a new Vector2i: x comes from policy.x given values[0], values[4] and the preferred x,
   * and y from policy.y given values[1], values[5] and the preferred y.
   */
  Object place(Object preferred, Object[] values) {
    return MemberBindings.call(
            vector,
            policy.x(
                    (Integer) values[0],
                    (Integer) values[4],
                    (Integer) MemberBindings.call(x, preferred)),
            policy.y(
                    (Integer) values[1],
                    (Integer) values[5],
                    (Integer) MemberBindings.call(y, preferred)));
  }
}
