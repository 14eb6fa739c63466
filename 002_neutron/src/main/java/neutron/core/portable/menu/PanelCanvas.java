/*
 * The surface the menu's panels are drawn on. The core's Renderer is the one that implements it;
 * no caller in the tree draws through this type yet, so it declares no members of its own.
 */
package neutron.core.portable.menu;

public interface PanelCanvas {
}
