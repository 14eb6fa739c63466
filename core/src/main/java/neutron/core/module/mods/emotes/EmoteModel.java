/*
 * Applies an emote pose to a biped model by adding angle offsets to its head, hat and limb parts,
 * through reflected fields resolved once in the constructor.
 */
package neutron.core.module.mods.emotes;

import java.lang.reflect.Field;

import neutron.core.mapping.Mappings;
import neutron.core.portable.emotes.Emote;

/** Resolved fields of a client biped model. */
final class EmoteModel {

	private final Field head, hat;
	private final Field leftArm, rightArm, leftLeg, rightLeg;
	private final Field pitch, roll;

	EmoteModel(ClassLoader loader, Mappings ns) throws ReflectiveOperationException {
		Class<?> biped = Mappings.GameClass.MODEL_BIPED.resolve(ns, loader);
		head     = biped.getField(Mappings.Member.EMOTE_HEAD.in(ns));
		hat      = biped.getField(Mappings.Member.MODEL_HAT.in(ns));
		leftArm  = biped.getField(Mappings.Member.EMOTE_LEFT_ARM.in(ns));
		rightArm = biped.getField(Mappings.Member.EMOTE_RIGHT_ARM.in(ns));
		leftLeg  = biped.getField(Mappings.Member.EMOTE_LEFT_LEG.in(ns));
		rightLeg = biped.getField(Mappings.Member.EMOTE_RIGHT_LEG.in(ns));

		Class<?> part = Mappings.GameClass.MODEL_RENDERER.resolve(ns, loader);
		pitch = part.getField(Mappings.Member.MODEL_ROTATION_X.in(ns));
		roll  = part.getField(Mappings.Member.MODEL_ROTATION_Z.in(ns));
	}

	/**
	 * Offsets are added to the current angles rather than set, so the model's own angles still
	 * count and two calls on the same state double the offset. Head and hat share the nod so they
	 * move together, and legs are left alone when seated.
	 */
	void pose(Object model, boolean seated, Emote.Pose pose) throws IllegalAccessException {
		add(head.get(model), pitch, pose.nod);
		add(hat.get(model), pitch, pose.nod);
		add(leftArm.get(model), pitch, pose.leftPitch);
		add(rightArm.get(model), pitch, pose.rightPitch);
		add(leftArm.get(model), roll, pose.leftRoll);
		add(rightArm.get(model), roll, pose.rightRoll);
		if (!seated) {
			add(leftLeg.get(model), pitch, pose.leftStep);
			add(rightLeg.get(model), pitch, pose.rightStep);
		}
	}

	/**
	 * pitch is the part's X rotation field and roll its Z rotation field.
	 */
	private static void add(Object part, Field angle, float delta) throws IllegalAccessException {
		angle.setFloat(part, angle.getFloat(part) + delta);
	}
}
