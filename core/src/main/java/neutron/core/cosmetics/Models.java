/*
 * Routes a cosmetic to its renderer by slot. Capes are chosen by frame.wavy, pets by id after they
 * are moved to the follow point, and head items by a fixed precedence. Every id other than "none"
 * first resets the current colour to opaque white and enables texturing, and the renderers draw on
 * top of that state.
 */
package neutron.core.cosmetics;

import org.lwjgl.opengl.GL11;

/**
 * Dispatches a ({@link Slot}, id) pair to the model that draws it.
 */
public final class Models {

    private Models() {}

    /**
     * Draws one model into the current render context; the id "none" draws nothing.
     */
    public static void draw(final Slot slot, final String id, final Frame frame)
    {
        // Returns before touching any GL state, so "none" leaves colour and texture state as the
        // caller had them.
        if ("none".equals(id))
        {
            return;
        }
        Immediate.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        Immediate.glEnable(GL11.GL_TEXTURE_2D);

        switch (slot)
        {
            case CAPE:
                if (frame.wavy)
                {
                    WavyCape.draw(id, frame);
                }
                else
                {
                    RigidCape.draw(id, frame);
                }
                break;

            case SHIELD:
                Shield.draw(id, frame);
                break;

            case FACE:
                Facewear.draw(id, frame);
                break;

            case WINGS:
                Wings.draw(id, frame);
                break;

            case PET:
                // Move the pet to its follow position and scale it to its size.
                frame.follow.update(frame);
                // follow.update runs before its coordinates are read. The translate and scale go
                // onto the current matrix with no push here. An unknown pet id still gets the
                // transform but draws nothing.
                Immediate.glTranslatef(frame.follow.x, frame.follow.y, frame.follow.z);
                Immediate.glScalef(frame.petSize, frame.petSize, frame.petSize);
                switch (id)
                {
                    case "wisp": Wisp.draw(id, frame); break;
                    case "vulpin": Vulpin.draw(id, frame); break;
                    case "jelly": Jelly.draw(id, frame); break;
                    case "pipit": Pipit.draw(id, frame); break;
                }
                break;

            case HEAD:
                // Animated items first, then the bandana family; anything else is a hat.
                if (AnimatedItem.ITEMS.containsKey(id))
                {
                    // This check comes before the bandana names, so an id in AnimatedItem.ITEMS
                    // goes to HostedBandanas even if it matches one of them.
                    HostedBandanas.drawBandana(id, frame);
                    break;
                }
                if ("bandana".equals(id) || "chevron".equals(id)
                        || "nomad".equals(id) || "drift".equals(id))
                {
                    Bandanas.draw(id, frame);
                }
                else
                {
                    Hats.draw(id, frame);
                }
                break;
        }
    }
}
