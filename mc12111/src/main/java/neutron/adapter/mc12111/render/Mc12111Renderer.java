/*
 * Implements RenderBackend on top of ModernRenderBackend, feeding it a GuiDraw for the GuiGraphics
 * passed to withFrame. withFrame is the only source of a Frame: it checks the thread and
 * reentrancy, creates a GuiDraw and a Metrics frame, runs the consumer, then ends any canvas still
 * open. begin and end accept only the current frame and canvas, and end always calls
 * GuiDraw.finish to clear the scissor. Textures uploads images as registered dynamic textures and
 * releases them through fenced tasks.
 */
package neutron.adapter.mc12111.render;

import java.awt.image.BufferedImage;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import neutron.adapter.common.binding.MemberBindings;
import neutron.adapter.common.cosmetics.WearableRuntime;
import neutron.adapter.common.draw.DeferredShapes;
import neutron.adapter.common.draw.ModernGameText;
import neutron.adapter.common.draw.ModernRenderBackend;
import neutron.adapter.mc12111.game.Mc12111Game;
import neutron.core.render.TextureStore;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.Host;
import neutron.spi.NameResolver;
import neutron.spi.RenderBackend;

/** Render backend drawing through GuiGraphics frames lent by withFrame. */
public final class Mc12111Renderer implements RenderBackend {
    /**
     * A fresh Metrics is made for each withFrame call; begin compares by identity, so a Frame kept
     * from an earlier call is rejected.
     */
    private record Metrics(int pixelWidth, int pixelHeight, int guiWidth,
            int guiHeight, float partialTicks) implements Frame {}
    private final GuiBindings api;
    private final DeferredShapes shapes;
    private final ModernRenderBackend backend;
    private final TextureStore textures;
    /**
     * Captured at construction; withFrame and begin reject any other thread.
     */
    private final Thread owner=Thread.currentThread();
    private boolean closed; private Frame lent; private GuiDraw draw;
    private Canvas canvas;

    public Mc12111Renderer(Host host,NameResolver names,Object minecraft)
            throws ReflectiveOperationException {
        this(host,names,minecraft,Mc12111Renderer.class.getClassLoader());
    }
    public Mc12111Renderer(Host host,NameResolver names,Object minecraft,
            ClassLoader assets) throws ReflectiveOperationException {
        api = new GuiBindings(host,names);
        shapes = new DeferredShapes(host.clientClass().getClassLoader(),
                task -> api.call(GuiMember.FENCE, task),
                task -> api.call(GuiMember.FENCE, task), false, true, names);
        textures = new Textures(api, api.call(GuiMember.MANAGER,minecraft));
        // frame -> draw hands the backend whatever GuiDraw is current, which is null outside
        // withFrame; game text is bound only when the supplier is invoked.
        backend = new ModernRenderBackend(assets, textures, frame -> draw,
                () -> ModernGameText.bind(new MemberBindings(host,names),
                        minecraft, host.releaseId()));
    }
    /**
     * Lends a frame for the given graphics instance to the consumer on the
     * owner thread; an open canvas is ended when the consumer returns.
     */
    public void withFrame(Object graphics,float partialTicks,
            Mc12111Game.Size size,double scale,Consumer<Frame> consumer) {
        // lent being non-null means a withFrame call is already running, so nested calls fail.
        if(closed||Thread.currentThread()!=owner||lent!=null)
            throw new IllegalStateException("Cannot borrow GUI frame");
        // Nothing to draw on an empty surface.
        if(size.width()<=0||size.height()<=0) return;
        // The GuiDraw reads the pose stack's matrix once here, and every draw in this frame
        // composes with that value.
        draw=new GuiDraw(api,Objects.requireNonNull(graphics),size.width(),
                size.height(),scale,shapes);
        lent=new Metrics(size.width(),size.height(),size.guiWidth(),
                size.guiHeight(),partialTicks);
        try{consumer.accept(lent);}
        finally{try{if(canvas!=null)end(canvas);}finally{lent=null;draw=null;}}
    }
    public Canvas begin(Frame frame){
        if(lent==null||frame!=lent||Thread.currentThread()!=owner)
            throw new IllegalStateException("GUI frame expired");
        return canvas=backend.begin(frame);
    }
    public void end(Canvas canvas){
        if(this.canvas==null||canvas!=this.canvas)
            throw new IllegalArgumentException("Expected current canvas");
        // The canvas is cleared and the scissor dropped even when backend.end fails.
        try{backend.end(canvas);}finally{this.canvas=null;draw.finish();}
    }
    public TextureStore textures(){return textures;}
    public void bindWearables(WearableRuntime runtime){backend.bindWearables(runtime);}
    public void invalidateResources(){backend.invalidateResources();}
    public void textFamily(String family){backend.textFamily(family);}
    public void close(){closed=true;backend.close();shapes.close();}
    static final class Textures implements TextureStore {
        private final GuiBindings api; private final Object manager;
        /**
         * The random segment keeps ids from separate stores apart, and next numbers the uploads,
         * so ids run gui/<random>/0, gui/<random>/1 and so on under the neutron namespace.
         */
        private final String prefix="gui/"+UUID.randomUUID()+"/";
        private long next;
        Textures(GuiBindings api,Object manager){this.api=api;this.manager=manager;}
        public Object upload(BufferedImage pixels){
            Object id=api.call(GuiMember.ID,"neutron",
                    prefix+next++);int w=pixels.getWidth(),h=pixels.getHeight();
            Object image=api.call(GuiMember.IMAGE,w,h,false);Object texture=null;
            try{
                int[] row=new int[w];
                // Each row is read as default-model ARGB ints into one reused buffer and written
                // pixel by pixel.
                for(int y=0;y<h;y++){pixels.getRGB(0,y,w,1,row,0,w);
                for(int x=0;x<w;x++)api.pixel(image,x,y,row[x]);}
                texture=api.call(GuiMember.TEXTURE,(Supplier<String>)()->
                        "Neutron GUI atlas",image);
                api.call(GuiMember.REGISTER,manager,id,texture);return id;
            }catch(RuntimeException|Error e){
                // Until TEXTURE succeeds only the image needs closing; afterwards the texture is
                // closed instead, and the original failure is rethrown.
                if(texture==null)api.call(GuiMember.CLOSE_IMAGE,image);
                else api.call(GuiMember.CLOSE_TEXTURE,texture);
                throw e;
            }
        }
        public void retire(Object id){
            // Release runs from a fenced task queued by another fenced task.
            Runnable release=()->api.call(GuiMember.RELEASE,manager,id);
            api.call(GuiMember.FENCE,(Runnable)()->api.call(GuiMember.FENCE,
                    release));
        }
    }
}
