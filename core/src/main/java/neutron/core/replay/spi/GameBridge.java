/*
 * Abstracts every game-side operation the replay code needs behind opaque Object handles, covering
 * the client, worlds, entities, packets, item stacks, framebuffers and screens. Session handles
 * from createReplaySession are entered with a saved game state and later exited with that same
 * state and session pair. The remaining methods query or mutate the handles they are given.
 */
package neutron.core.replay.spi;

import java.io.File;
import java.util.List;
import java.util.UUID;

public interface GameBridge {
    Object minecraft();

    File dataDirectory();

    boolean isInWorld();

    /**
     * The returned object is passed back to serverShutdownState to poll its progress.
     */
    Object captureServerShutdown();

    ShutdownState serverShutdownState(Object shutdown);

    Object world();

    Object player();

    int[] scaledSize();

    int[] framebufferSize();

    int guiScale();

    void openReplayScreen();

    void closeScreen();

    boolean isReplayScreenOpen();

    void setReplayScreenHost(ReplayScreenHost host);

    /**
     * The returned state is handed to enterReplaySession and exitReplaySession unchanged.
     */
    Object saveGameState();

    Object createReplaySession(int dimension) throws Exception;

    void enterReplaySession(Object state, Object session);

    void exitReplaySession(Object state, Object session);
    void tickReplayWorld(Object session);

    Object sessionNetHandler(Object session);

    Object gameProfile();

    Class<?> gameClass(String srgName);

    Class<?> gameClassMcp(String mcpName);

    Object newInstance(Class<?> type, Object... args) throws Exception;

    Object invoke(Object target, String methodName) throws Exception;

    List<Object> loadedChunks(Object world);

    Object chunkAt(Object world, int x, int z);

    int[] chunkCoords(Object chunk);

    List<Object> worldEntitiesOf(Object chunk);

    Object worldProvider(Object world);

    int worldDimension(Object world);

    long worldSeed(Object world);

    long worldTime(Object world);

    float worldRainStrength(Object world);

    int worldDifficulty(Object world);

    int playerGameMode(Object player);

    /**
     * Converts raw frames to packet objects and back. LocalReplaySession decodes a frame and then
     * passes the result to dispatchPacket.
     */
    Object decodePacket(byte[] packet) throws Exception;

    void dispatchPacket(Object session, Object packet) throws Exception;

    byte[] encodePacket(Object packet);
    Object decodeItemStack(byte[] bytes);

    byte[] encodeItemStack(Object item);
    Object sessionWorld(Object session);

    Object sessionPlayer(Object session);

    Object entityById(Object session, int id);

    List<Object> worldEntities(Object session);

    List<Object> worldPlayers(Object session);
    int entityId(Object entity);

    String entityName(Object entity);

    double[] entityPos(Object entity);

    float entityYaw(Object entity);

    float entityPitch(Object entity);

    void setEntityPose(Object entity, double x, double y, double z, float yaw, float pitch);

    void setNoClip(Object entity, boolean noClip);

    void setInvisible(Object entity, boolean invisible);

    void setSneaking(Object entity, boolean sneaking);

    /**
     * LocalReplaySession uses slots 0 to 4 for held, helmet, chest, legs and boots.
     */
    void setEquipment(Object entity, int slot, Object stack);

    void setRecordedProfile(Object session, UUID uuid, String name);

    /**
     * LocalReplaySession treats a null result, or one equal to the session player, as a missing
     * avatar.
     */
    Object recordedAvatar(Object session, int recordedId);

    void setSwinging(Object entity, boolean swinging);

    float fov();

    void setFov(float deg);

    void setReplayView(Object entity);

    Object framebuffer();

    void setFramebuffer(Object fbo);

    void setDisplaySize(int w, int h);

    Object newFramebuffer(int w, int h);

    void deleteFramebuffer(Object fbo);

    void bindFramebuffer(Object fbo);

    void renderWorldFrame(float partialTicks, long nanoTime);

    /**
     * Result of serverShutdownState for a handle from captureServerShutdown.
     */
    enum ShutdownState { READY, WAITING, UNAVAILABLE }
}
