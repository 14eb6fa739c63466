/*
 * Maps a game release to one of five class layouts and builds the internal names and descriptors
 * of the HUD, graphics, overlay-message and text-drawing members for that layout, which the
 * action-bar patch then looks for. forRelease returns null for any release it does not list.
 */
package neutron.adapter.common.events;

/** Fixed Minecraft hierarchy for one explicitly versioned action-bar patch. */
enum ActionBarLayout {
  LEGACY,
  BUFFERED,
  GUI_STATE,
  EXTRACTOR,
  HUD_EXTRACTOR;

  static ActionBarLayout forRelease(String release) {
    return switch (release) {
      case "1.20.1" -> LEGACY;
      case "1.21.4" -> BUFFERED;
      case "1.21.11" -> GUI_STATE;
      case "26.1", "26.1.1", "26.1.2" -> EXTRACTOR;
      case "26.2", "26.3" -> HUD_EXTRACTOR;
      default -> null;
    };
  }

  /**
   * Only the three newest layouts use the JOML matrix stack, and their draw methods return void
   * rather than int.
   */
  boolean matrix() {
    return this != LEGACY && this != BUFFERED;
  }

  boolean extractor() {
    return this == EXTRACTOR || this == HUD_EXTRACTOR;
  }

  /**
   * Only HUD_EXTRACTOR moves the owner to Hud; every other layout keeps Gui.
   */
  String hud() {
    return "net/minecraft/client/gui/" + (this == HUD_EXTRACTOR ? "Hud" : "Gui");
  }

  String graphics() {
    return "net/minecraft/client/gui/GuiGraphics" + (extractor() ? "Extractor" : "");
  }

  String message() {
    return hud() + "#overlayMessageString";
  }

  String pose() {
    String stack = matrix() ? "org/joml/Matrix3x2fStack" : "com/mojang/blaze3d/vertex/PoseStack";
    return graphics() + "#pose()L" + stack + ";";
  }

  String drawText() {
    return graphics()
        + (extractor() ? "#text(" : "#drawString(")
        + "Lnet/minecraft/client/gui/Font;"
        + "Lnet/minecraft/network/chat/Component;IIIZ)"
        + (matrix() ? "V" : "I");
  }

  /**
   * LEGACY has no backdrop variant and passes three ints. The others take a fourth int, and the
   * extractor layouts rename the method to textWithBackdrop.
   */
  String vanillaDraw() {
    if (this == LEGACY) {
      return "net/minecraft/client/gui/GuiGraphics#drawString(Lnet/minecraft/client/gui/Font;"
          + "Lnet/minecraft/network/chat/Component;III)I";
    }
    return graphics()
        + (extractor() ? "#textWithBackdrop(" : "#drawStringWithBackdrop(")
        + "Lnet/minecraft/client/gui/Font;Lnet/minecraft/network/chat/Component;IIII)"
        + (matrix() ? "V" : "I");
  }

  /**
   * LEGACY has no separate title method, so it reuses the whole render method.
   */
  String titlesMethod() {
    if (this == LEGACY) {
      return method();
    }
    return hud()
        + (extractor() ? "#extractTitle(L" : "#renderTitle(L")
        + graphics()
        + ";Lnet/minecraft/client/DeltaTracker;)V";
  }

  /**
   * For example, EXTRACTOR gives
   * net/minecraft/client/gui/Gui#extractOverlayMessage(Lnet/minecraft/client/gui/GuiGraphicsExtractor;Lnet/minecraft/client/DeltaTracker;)V.
   */
  String method() {
    if (this == LEGACY) {
      return hud() + "#render(Lnet/minecraft/client/gui/GuiGraphics;F)V";
    }
    return hud()
        + (extractor() ? "#extractOverlayMessage(L" : "#renderOverlayMessage(L")
        + graphics()
        + ";Lnet/minecraft/client/DeltaTracker;)V";
  }
}
