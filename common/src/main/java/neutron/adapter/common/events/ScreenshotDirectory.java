/*
 * Moves new screenshots into the policy's folder and reports each written one. hook observes the
 * file Screenshot._grab gets from getFile and, while the policy names a folder, replaces it with a
 * free name of the same form there. successHook observes the link component the save task builds
 * only after the image was written, together with the task's file parameter, and hands the file to
 * the policy on the client thread along with whether the HUD is hidden. Both hooks are the same on
 * 1.20.1 and 1.21.4, the releases that build this object.
 */
package neutron.adapter.common.events;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import neutron.shaded.asm.Type;
import neutron.shaded.asm.commons.InstructionAdapter;
import neutron.shaded.asm.tree.InsnList;
import neutron.shaded.asm.tree.MethodNode;
import neutron.spi.port.ScreenshotAccess;

/** Screenshot folder and saved-screenshot reports for the modern releases. */
public final class ScreenshotDirectory implements ScreenshotAccess {
    private static final String SCREENSHOT = "net/minecraft/client/Screenshot";
    private static final String FILE = "Ljava/io/File;";
    private volatile Policy policy;
    private volatile boolean saved;
    private volatile boolean hud;
    /** The client, which runs submitted work on its own thread. */
    private volatile Executor client;
    private volatile BooleanSupplier hudHidden = () -> true;

    /**
     * The observer of a site whose anchor call leaves a value: replaced is the internal name the
     * observed slot 0 is cast back to, or null to leave the value as it was; subject is the local
     * sent in slot 1, or -1 for none.
     */
    record Result(String anchor, String replaced, int subject, HookSpec.Observer observer)
            implements HookPatch.ModernObserver {
        @Override public void accept(neutron.spi.SessionEvents events, Object[] values) {
            observer.accept(events, values);
        }

        @Override public InsnList emit(String session, String id) {
            MethodNode code = new MethodNode();
            InstructionAdapter out = new InstructionAdapter(code);
            if (replaced == null) out.dup();
            out.aconst(session);
            out.aconst(id);
            out.dup2X1();
            out.pop2();
            NamePresentationPatch.observeValue(out, subject);
            if (replaced == null) out.pop(); else out.checkcast(Type.getObjectType(replaced));
            return code.instructions;
        }
    }

    public HookSpec hook(String release) {
        return new HookSpec("screenshot-directory", SCREENSHOT + "#_grab(" + FILE + "Ljava/lang/String;"
                + "Lcom/mojang/blaze3d/pipeline/RenderTarget;Ljava/util/function/Consumer;)V",
                HookSpec.Site.SCREENSHOT_DIRECTORY, 1, List.of(), false,
                new Result(SCREENSHOT + "#getFile(" + FILE + ")" + FILE, "java/io/File", -1,
                        (events, values) -> values[0] = redirect((File) values[0])));
    }

    /** The save task; its file is the second parameter, local 1 of the static lambda. */
    public HookSpec successHook(String release) {
        return new HookSpec("screenshot-success", SCREENSHOT + "#lambda$_grab$2("
                + "Lcom/mojang/blaze3d/platform/NativeImage;" + FILE + "Ljava/util/function/Consumer;)V",
                HookSpec.Site.SCREENSHOT_SUCCESS, 1, List.of(), false,
                new Result("net/minecraft/network/chat/Component#literal(Ljava/lang/String;)"
                        + "Lnet/minecraft/network/chat/MutableComponent;", null, 1,
                        (events, values) -> written((File) values[1])));
    }

    /** client is the game's Minecraft instance, an Executor for its own thread. */
    public void bind(Object client, BooleanSupplier hudHidden) {
        this.client = (Executor) client;
        this.hudHidden = hudHidden;
    }

    /** Which optional hooks this installation has, as feature finds them. */
    public void capabilities(boolean saved, boolean hud) {
        this.saved = saved;
        this.hud = hud;
    }

    @Override public void policy(Policy policy) { this.policy = policy; }
    @Override public boolean savedReported() { return saved; }
    @Override public boolean hudAware() { return hud; }

    /**
     * Keeps the game's date-time name and, like the game, adds _2, _3 and so on while a file of
     * that name exists in the policy's folder.
     */
    private File redirect(File vanilla) {
        Policy current = policy;
        File folder = current == null ? null : current.directory();
        if (folder == null) return vanilla;
        folder.mkdirs();
        String name = vanilla.getName();
        String base = name.endsWith(".png") ? name.substring(0, name.length() - 4) : name;
        File target = new File(folder, base + ".png");
        for (int i = 2; target.exists(); i++) target = new File(folder, base + "_" + i + ".png");
        return target;
    }

    /** Runs on the game's IO thread, so the report moves to the client thread. */
    private void written(File file) {
        Policy current = policy;
        Executor thread = client;
        if (current == null || thread == null) return;
        thread.execute(() -> current.saved(file, hudHidden.getAsBoolean()));
    }
}
