/*
 * Adds an emote pose's angle offsets to the 1.20.1 humanoid model parts and takes them off again.
 * apply adds the nod to the head and hat, the arm pitch and roll to the arms, and with standing the
 * step to the legs; on a player model the sleeves and trouser layers, which setupAnim has already
 * copied from the arms and legs, get the same offsets. Models the posed one is copied to are
 * remembered, and finish subtracts the offsets from every posed model so no pose outlives the draw.
 */
package neutron.adapter.mc1201.hooks;

import java.lang.invoke.MethodHandle;
import java.util.ArrayList;
import java.util.List;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.port.LocalEmotes;

final class Mc1201ModelPose {
    private static final String MODEL = "net/minecraft/client/model/HumanoidModel#";
    private static final String PLAYER = "net/minecraft/client/model/PlayerModel#";
    private static final String PART = "net/minecraft/client/model/geom/ModelPart#";

    private final Class<?> playerModel;
    private final MethodHandle head, hat, leftArm, rightArm, leftLeg, rightLeg;
    private final MethodHandle leftSleeve, rightSleeve, leftPants, rightPants;
    private final MethodHandle pitch, setPitch, roll, setRoll;
    /** The posed model first, then each model it was copied to. */
    private final List<Object> posed = new ArrayList<>();
    private LocalEmotes.Pose pose;
    private boolean standing;

    Mc1201ModelPose(MemberBindings b) {
        playerModel = b.type("net/minecraft/client/model/PlayerModel");
        head = b.bind(MODEL + "head", MemberBindings.Kind.GET);
        hat = b.bind(MODEL + "hat", MemberBindings.Kind.GET);
        leftArm = b.bind(MODEL + "leftArm", MemberBindings.Kind.GET);
        rightArm = b.bind(MODEL + "rightArm", MemberBindings.Kind.GET);
        leftLeg = b.bind(MODEL + "leftLeg", MemberBindings.Kind.GET);
        rightLeg = b.bind(MODEL + "rightLeg", MemberBindings.Kind.GET);
        leftSleeve = b.bind(PLAYER + "leftSleeve", MemberBindings.Kind.GET);
        rightSleeve = b.bind(PLAYER + "rightSleeve", MemberBindings.Kind.GET);
        leftPants = b.bind(PLAYER + "leftPants", MemberBindings.Kind.GET);
        rightPants = b.bind(PLAYER + "rightPants", MemberBindings.Kind.GET);
        pitch = b.bind(PART + "xRot", MemberBindings.Kind.GET);
        setPitch = b.bind(PART + "xRot", MemberBindings.Kind.SET);
        roll = b.bind(PART + "zRot", MemberBindings.Kind.GET);
        setRoll = b.bind(PART + "zRot", MemberBindings.Kind.SET);
    }

    /** Poses the model; standing says whether the legs follow the pose. */
    void apply(Object model, LocalEmotes.Pose pose, boolean standing) throws Throwable {
        shift(model, pose, standing, 1f);
        this.pose = pose;
        this.standing = standing;
        posed.add(model);
    }

    /** The copy carries the posed angles, so finish takes them off it too. */
    void rememberCopy(Object copy) {
        if (pose != null) posed.add(copy);
    }

    void finish() {
        try {
            if (pose != null) {
                for (Object model : posed) shift(model, pose, standing, -1f);
            }
        } catch (Throwable failure) {
            if (failure instanceof Error error) throw error;
            if (failure instanceof RuntimeException runtime) throw runtime;
            throw new IllegalStateException(failure);
        } finally {
            posed.clear();
            pose = null;
        }
    }

    private void shift(Object model, LocalEmotes.Pose p, boolean legs, float sign) throws Throwable {
        boolean player = playerModel.isInstance(model);
        add(head.invoke(model), pitch, setPitch, sign * p.nod);
        add(hat.invoke(model), pitch, setPitch, sign * p.nod);
        for (Object left : player ? List.of(leftArm.invoke(model), leftSleeve.invoke(model))
                : List.of(leftArm.invoke(model))) {
            add(left, pitch, setPitch, sign * p.leftPitch);
            add(left, roll, setRoll, sign * p.leftRoll);
        }
        for (Object right : player ? List.of(rightArm.invoke(model), rightSleeve.invoke(model))
                : List.of(rightArm.invoke(model))) {
            add(right, pitch, setPitch, sign * p.rightPitch);
            add(right, roll, setRoll, sign * p.rightRoll);
        }
        if (legs) {
            add(leftLeg.invoke(model), pitch, setPitch, sign * p.leftStep);
            add(rightLeg.invoke(model), pitch, setPitch, sign * p.rightStep);
            if (player) {
                add(leftPants.invoke(model), pitch, setPitch, sign * p.leftStep);
                add(rightPants.invoke(model), pitch, setPitch, sign * p.rightStep);
            }
        }
    }

    private static void add(Object part, MethodHandle read, MethodHandle write, float delta)
            throws Throwable {
        write.invoke(part, (float) read.invoke(part) + delta);
    }
}
