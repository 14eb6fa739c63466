/*
 * The surface the menu's window shell is drawn on: plain and rounded fills, ring outlines and a
 * soft shadow, in menu units. The core's Renderer is the one that implements it.
 */
package neutron.core.portable.menu;

public interface PanelCanvas {
    void rect(float x, float y, float w, float h, int argb);

    void rounded(float x, float y, float w, float h, float radius, int argb);

    void ring(float x, float y, float w, float h, float radius, float thick, int argb);

    void shadow(float x, float y, float w, float h, float spread, float alpha);
}
