package neutron.core.hook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import neutron.core.mapping.Mappings;
import neutron.shaded.asm.ClassReader;
import neutron.shaded.asm.ClassWriter;
import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.tree.AbstractInsnNode;
import neutron.shaded.asm.tree.ClassNode;
import neutron.shaded.asm.tree.InsnNode;
import neutron.shaded.asm.tree.MethodInsnNode;
import neutron.shaded.asm.tree.MethodNode;
import org.junit.jupiter.api.Test;

class ReplayPacketPatchTest {
    /** The network manager's packet read hands the manager, channel and packet to Bridge first. */
    @Test
    void networkManagerReadsReachTheBridge() {
        ClassNode manager = new ClassNode();
        manager.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, "test/NetworkManager", null, "java/lang/Object", null);
        MethodNode read = new MethodNode(Opcodes.ACC_PROTECTED, "channelRead0",
                "(Lio/netty/channel/ChannelHandlerContext;Ltest/Packet;)V", null, null);
        read.instructions.add(new InsnNode(Opcodes.RETURN));
        manager.methods.add(read);
        ClassWriter writer = new ClassWriter(0);
        manager.accept(writer);
        ClassLoader game = getClass().getClassLoader();
        GameTransformer transformer = new GameTransformer(Mappings.MCP, game);

        byte[] patched = transformer.transform(game, "test/NetworkManager", null, null, writer.toByteArray());

        assertTrue(transformer.has(GameTransformer.Hook.REPLAY_PACKET));
        ClassNode result = new ClassNode();
        new ClassReader(patched).accept(result, 0);
        List<String> calls = new ArrayList<>();
        for (AbstractInsnNode i = result.methods.get(0).instructions.getFirst(); i != null; i = i.getNext())
            if (i instanceof MethodInsnNode call) calls.add(call.owner + "." + call.name + call.desc);
        assertEquals(List.of("io/netty/channel/ChannelHandlerContext.channel()Lio/netty/channel/Channel;",
                "neutron/bridge/Bridge.replayPacket(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)V"),
                calls);
    }
}
