/*
 * Where an imported mesh sits on the player model: an offset in model pixels from the anchor part
 * and a turn about y. The offsets are the ones WorldAttachments applies in the world (capes and
 * wings 2.5 behind the body, pets 6 to the side, shields on the back), so the wardrobe preview
 * shows an import where it will be worn.
 */
package neutron.core.portable.cosmetics;

import neutron.core.cosmetics.Slot;

/** A mesh's placement relative to its slot's anchor. */
public final class Attachment {
    public final float x, y, z, yaw;

    private Attachment(float x, float y, float z, float yaw) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
    }

    /** The placement a mesh imported for slot takes. */
    static Attachment forSlot(Slot slot) {
        switch (slot) {
            case CAPE:
            case WINGS: return new Attachment(0f, 0f, 2.5f, 0f);
            case PET: return new Attachment(6f, 0f, 0f, 0f);
            case SHIELD: return new Attachment(0f, 6f, 3.5f, 0f);
            default: return new Attachment(0f, 0f, 0f, 0f);
        }
    }
}
