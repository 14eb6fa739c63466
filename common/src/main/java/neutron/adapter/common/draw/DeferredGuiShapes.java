/*
 * Builds a custom GUI render pipeline by reflection against the game's classes, and queues rounded
 * fills and blurred shadows as deferred GUI elements that draw with that pipeline. The constructor
 * resolves every class, method and field once. It chooses between the pearl and blaze3d GPU paths
 * and between a classic and an attribute-based vertex format, then builds the pipeline descriptor
 * and a proxy shader source that serves bundled sources. Each submission first compiles and
 * registers the pipeline in the active device cache if it is not there yet. It then transforms the
 * quad corners by the pose, clips them against the scissor stack and adds a proxy element whose
 * buildVertices call writes the vertices. close removes the pipeline again from every cache it was
 * registered in, through the scheduled and fenced callback.
 */
package neutron.adapter.common.draw;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import neutron.core.render.UiFill;
import neutron.core.render.UiShaders;
import neutron.core.render.UiShadow;
import neutron.core.render.UiSubmission;
import neutron.spi.NameResolver;

/**
 * The constructor reads the current device from RenderSystem once, so a device must exist when an
 * instance is created; all other state is reflective handles plus the set of caches touched.
 */
final class DeferredGuiShapes implements ExtractorDraw.ShapeSubmission {
    private static final String ID = "neutron:gui_fill", PEARL = "com.mojang.renderpearl.api.",
            BLAZE = "com.mojang.blaze3d.";
    /**
     * Device caches that register added the pipeline to, held weakly so a discarded cache is not
     * kept alive; close drains this set and removes the descriptor from each cache.
     */
    private final Set<Object> caches=Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Supplied by the caller; close passes its cleanup to schedule, and that scheduled task runs
     * it through fence.
     */
    private final Consumer<Runnable> fence, schedule;
    private final boolean pearl;
    private final Object descriptor, device, source, noTexture, deviceCache;
    private final Class<?> element;
    private final Method buildVertices, pipeline, textureSetupMethod, scissorArea, boundsMethod;
    private final Field currentCache, fallbackCache, entries, state, scissors;
    private final Method compile, finish, insert, add, peek, intersect, close, program;
    private final Method vertex, color, uv, uv1, uv2, uv3, lineWidth;
    private final Constructor<?> rectangle;

    /**
     * Throws ReflectiveOperationException when any expected class or member is missing;
     * DeferredShapes treats that as the pipeline being unavailable and stops trying.
     */
    DeferredGuiShapes(ClassLoader loader, Consumer<Runnable> fence, Consumer<Runnable> schedule,
                      boolean pearl, boolean classicVertexFormat, NameResolver names) throws ReflectiveOperationException { this.pearl=pearl; this.fence=fence; this.schedule=schedule;
        Class<?> system=loader.loadClass(BLAZE+"systems.RenderSystem");
        // With no resolver, names are used as written, with GuiGraphicsExtractor and the
        // renderer.state.gui package; with one, GuiGraphics and gui.render.state names are
        // translated by it. rectT and vertexD are JVM type descriptors used to build the member
        // keys passed to the resolver.
        String gui="net.minecraft.client.gui.", rect=gui+"navigation.ScreenRectangle",
                rectT="L"+rect.replace('.','/')+";",
                defaultGuiState=names==null?"net.minecraft.client.renderer.state.gui.":gui+"render.state.",
                graphicsT=gui+(names==null?"GuiGraphicsExtractor":"GuiGraphics"),
                stateT=defaultGuiState+"GuiRenderState", elementT=defaultGuiState+"GuiElementRenderState",
                texture=gui+"render.TextureSetup",
                vertexT="com.mojang.blaze3d.vertex.VertexConsumer", vertexD="L"+vertexT.replace('.','/')+";";
        Class<?> graphicsClass=type(loader, names, graphicsT);
        Class<?> stateClass=type(loader, names, stateT); element=type(loader, names, elementT);
        Class<?> screenRect=type(loader, names, rect);
        rectangle=screenRect.getConstructor(int.class,int.class,int.class,int.class);
        Class<?> textureClass=type(loader, names, texture);
        // The static noTexture value is fetched once and handed back by every element proxy's
        // textureSetup.
        noTexture=textureClass.getMethod(name(names,texture,"noTexture","()Lnet/minecraft/client/gui/render/TextureSetup;")).invoke(null);
        String currentState = name(names,graphicsT,"guiRenderState","");
        state=field(graphicsClass, currentState);
        String stack = name(names,graphicsT,"scissorStack","");
        scissors=field(graphicsClass, stack);
        // peek is looked up on the declared type of the scissor stack field and made accessible,
        // because the graphics object is read through that field on each submission.
        peek=scissors.getType().getDeclaredMethod(name(names,graphicsT+"$ScissorStack","peek","()"+rectT));
        peek.setAccessible(true);
        // The method that adds an element to the render state is named differently depending on
        // whether a resolver is given.
        String addName = names == null ? "addGuiElement" : "submitGuiElement";
        add=stateClass.getMethod(name(names,stateT,addName,"(L"+elementT.replace('.','/')+";)V"),element);
        intersect=screenRect.getMethod(name(names,rect,"intersection","("+rectT+")"+rectT),screenRect);
        Class<?> vertexClass=type(loader, names, vertexT);
        vertex=vertexClass.getMethod(name(names,vertexT,"addVertex","(FFF)"+vertexD),float.class,float.class,float.class);
        color=vertexClass.getMethod(name(names,vertexT,"setColor","(I)"+vertexD),int.class);
        uv=vertexClass.getMethod(name(names,vertexT,"setUv","(FF)"+vertexD),float.class,float.class);
        uv1=vertexClass.getMethod(name(names,vertexT,"setUv1","(II)"+vertexD),int.class,int.class);
        uv2=vertexClass.getMethod(name(names,vertexT,"setUv2","(II)"+vertexD),int.class,int.class);
        // On the pearl path uv3 is setUv3 taking two floats; otherwise it is setNormal taking
        // three, and emit passes arguments to match each form.
        uv3=pearl ? vertexClass.getMethod("setUv3",float.class,float.class)
                : vertexClass.getMethod(name(names,vertexT,"setNormal","(FFF)"+vertexD),float.class,float.class,float.class);
        lineWidth=vertexClass.getMethod(name(names,vertexT,"setLineWidth","(F)"+vertexD),float.class);
        buildVertices=element.getMethod(name(names,elementT,"buildVertices","("+vertexD+")V"),vertexClass);
        pipeline = element.getMethod(name(names,elementT,"pipeline","()Lcom/mojang/blaze3d/pipeline/RenderPipeline;"));
        textureSetupMethod = element.getMethod(name(names,elementT,"textureSetup","()Lnet/minecraft/client/gui/render/TextureSetup;"));
        scissorArea = element.getMethod(name(names,elementT,"scissorArea","()"+rectT));
        // bounds is named under the ScreenArea owner for the resolver, but it is looked up on the
        // element type.
        boundsMethod = element.getMethod(name(names,gui+"render.state.ScreenArea","bounds","()"+rectT));

        String gpu=pearl?PEARL:BLAZE;
        Class<?> pipelineClass=loader.loadClass(gpu+"pipeline.RenderPipeline");
        Class<?> compiledClass=loader.loadClass(gpu+"pipeline.CompiledRenderPipeline");
        Class<?> deviceClass=loader.loadClass(gpu+(pearl?"device.":"systems.")+"GpuDevice");
        Class<?> sourceClass=type(loader, names, gpu+(pearl?"pipeline.":"shaders.")+"ShaderSource");
        device=system.getMethod("getDevice").invoke(null);
        Class<?> deviceCacheClass;
        // On the pearl path the cache is not fixed: register reads currentPipelineCache and falls
        // back to fallbackPipelineCache on every call, and compiled pipelines are put into it
        // through insert.
        if(pearl){ currentCache=field(system,"currentPipelineCache"); fallbackCache=field(system,"fallbackPipelineCache");
            deviceCacheClass=currentCache.getType(); entries=field(deviceCacheClass,"cache");
            insert=deviceCacheClass.getMethod("insert",pipelineClass,compiledClass);
            finish=loader.loadClass(PEARL+"pipeline.CompiledRenderPipeline$Pending").getMethod("finishCompile");
            compile=deviceClass.getMethod("compilePipeline",pipelineClass,sourceClass,Executor.class);
            close=loader.loadClass("com.mojang.renderpearl.util.UncheckedAutoCloseable").getMethod("close"); program=null; deviceCache=null;
        }else{ fallbackCache=null; currentCache=null; Object resolvedDevice=names==null?field(deviceClass,"backend").get(device):device;
            // Without a resolver the cache owner is the value of the device's backend field; with
            // one it is the device itself. register checks its pipelineCache map and removes the
            // descriptor from it when compilation fails.
            deviceCache=resolvedDevice; deviceCacheClass=resolvedDevice.getClass();
            entries=field(deviceCacheClass,name(names,"com.mojang.blaze3d.opengl.GlDevice","pipelineCache","")); insert=null;
            finish=compiledClass.getMethod("isValid"); compile=deviceClass.getMethod("precompilePipeline",pipelineClass,sourceClass);
            // Without a resolver, a cache owner other than GlDevice selects the Vulkan path, where
            // close destroys the cached pipeline object itself; otherwise close calls program on
            // the cached pipeline and closes the program it returns.
            if(names==null && !deviceCacheClass.getName().equals("com.mojang.blaze3d.opengl.GlDevice")){
                program=null; close=loader.loadClass("com.mojang.blaze3d.vulkan.VulkanRenderPipeline").getMethod("destroy");
            }else{
                String glPipeline = "com.mojang.blaze3d.opengl.GlRenderPipeline";
                program=type(loader, names, glPipeline).getMethod(name(names,glPipeline,"program","()Lcom/mojang/blaze3d/opengl/GlProgram;")); close=program.getReturnType().getMethod("close");
            }
        }

        // The pipeline is built on top of the game's GUI snippet.
        Class<?> snippetClass=loader.loadClass(gpu+"pipeline.RenderPipeline$Snippet");
        // The builder takes a Snippet varargs parameter, so the GUI snippet is passed in a
        // one-element array of that exact type.
        Object snippets=Array.newInstance(snippetClass,1);
        String renderPipelines = "net.minecraft.client.renderer.RenderPipelines";
        Class<?> pipelinesClass=type(loader, names, renderPipelines);
        Array.set(snippets,0,field(pipelinesClass,name(names,renderPipelines,"GUI_SNIPPET","")).get(null));
        Object builder=pipelineClass.getMethod("builder",snippets.getClass()).invoke(null,snippets);
        Class<?> builderClass=builder.getClass();
        String identifier = "net.minecraft.resources.Identifier";
        Class<?> idClass=type(loader, names, identifier);
        // The same neutron:gui_fill identifier serves as the pipeline location and as both shader
        // names; the proxy source answers the shader lookups.
        Object itemId=idClass.getMethod(name(names,identifier,"fromNamespaceAndPath","(Ljava/lang/String;Ljava/lang/String;)Lnet/minecraft/resources/Identifier;"),String.class,String.class).invoke(null,"neutron","gui_fill");
        builderClass.getMethod("withLocation",idClass).invoke(builder,itemId);
        builderClass.getMethod("withVertexShader",idClass).invoke(builder,itemId);
        builderClass.getMethod("withFragmentShader",idClass).invoke(builder,itemId);
        Class<?> formatClass=loader.loadClass(gpu+"vertex.VertexFormat");
        Object vertexFormat;
        Object modeValue=null;
        // Seven attributes in a fixed order, which emit writes for each vertex in the same order;
        // the arrays below pair with this one by index.
        String[] vertexNames={"Position","Color","UV0","UV1","UV2",pearl?"UV3":"Normal","LineWidth"};
        Class<?> stateElementClass;
        if(classicVertexFormat){
            Object formatBuilder=formatClass.getMethod("builder").invoke(null);
            stateElementClass=loader.loadClass(gpu+"vertex.VertexFormatElement");
            Method add=formatBuilder.getClass().getMethod("add",String.class,stateElementClass);
            // Paired by index with vertexNames, so on the pearl path the UV3 attribute name still
            // gets the NORMAL element type here.
            String[] elements={"POSITION","COLOR","UV0","UV1","UV2","NORMAL","LINE_WIDTH"};
            for(int i=0;i<vertexNames.length;i++){add.invoke(formatBuilder,vertexNames[i],stateElementClass.getField(elements[i]).get(null));
                if(elements[i].equals("NORMAL")) formatBuilder.getClass().getMethod("padding",int.class).invoke(formatBuilder,1);}
            vertexFormat=formatBuilder.getClass().getMethod("build").invoke(formatBuilder);
            String mode = gpu + "vertex.VertexFormat$Mode";
            Class<?> modeClass=type(loader, names, mode);
            modeValue=modeClass.getField(name(names,mode,"QUADS","")).get(null);
            builderClass.getMethod("withVertexFormat",formatClass,modeClass).invoke(builder,vertexFormat,modeValue);
        }else{
            // The attribute-based format starts from builder(0) and is bound at binding 0 of the
            // pipeline.
            Object rawFormat=formatClass.getMethod("builder",int.class).invoke(null,0);
            stateElementClass=loader.loadClass(gpu+"GpuFormat");
            Method add=rawFormat.getClass().getMethod("addAttribute",String.class,stateElementClass);
            // UV1 and UV2 are two-component 16-bit integer attributes, which carry the float
            // halves that emit splits apart.
            String[] formats={"RGB32_FLOAT","RGBA8_UNORM","RG32_FLOAT","RG16_SINT","RG16_SINT",pearl?"RG32_FLOAT":"RGBA8_SNORM","R32_FLOAT"};
            for(int i=0;i<vertexNames.length;i++) add.invoke(rawFormat,vertexNames[i],stateElementClass.getField(formats[i]).get(null));
            builderClass.getMethod("withVertexBinding",int.class,formatClass).invoke(builder,0,rawFormat.getClass().getMethod("build").invoke(rawFormat));
        }
        // The built descriptor is the key in the device cache maps and the value returned by each
        // element's pipeline method.
        descriptor=builderClass.getMethod("build").invoke(builder);

        // Serves the bundled shader sources instead of loading them from resources.
        String vert=UiShaders.source(pearl?"pearl-fill.vert":"blaze-fill.vert"), frag=UiShaders.deferredShapes(pearl);
        // get or getShader returns the vertex source when the enum in args[1] is named VERTEX and
        // the fragment source otherwise; getInclude and close return null, toString returns the
        // ID, and any other call throws.
        source=Proxy.newProxyInstance(loader,new Class<?>[]{sourceClass}, (proxy,method,args)->switch(method.getName()){
            case "get","getShader"->"VERTEX".equals(((Enum<?>)args[1]).name())?vert:frag;
            case "getInclude","close"->null; case "toString"->ID; default->throw new UnsupportedOperationException(method.getName());});
    }
    /**
     * The resolver works on slash-separated names, so the owner is converted to that form and the
     * result converted back before loading.
     */
    private static Class<?> type(ClassLoader loader, NameResolver names, String owner)
            throws ClassNotFoundException { return loader.loadClass(names==null ? owner : names.className(owner.replace('.', '/')).replace('/', '.')); }
    /**
     * Without a resolver the member name is used as is; otherwise the key is owner#member followed
     * by its descriptor, which may be empty for fields.
     */
    private static String name(NameResolver names,String owner,String member,String desc){ return names==null?member:names.memberName(owner.replace('.','/')+"#"+member+desc); }
    private static Field field(Class<?> owner,String name) throws ReflectiveOperationException { Field f=owner.getDeclaredField(name); f.setAccessible(true); return f; }

    /**
     * Returns false only when there is no cache to use, which can happen on the pearl path when
     * both cache fields are null. Returns true at once when the descriptor is already cached. The
     * cache is recorded before compiling, so close visits it even if compilation throws.
     */
    private boolean register() throws ReflectiveOperationException{
        Object cache=deviceCache; if(pearl){cache=currentCache.get(null); if(cache==null) cache=fallbackCache.get(null);} if(cache==null) return false;
        if(((Map<?,?>)entries.get(cache)).containsKey(descriptor)) return true; caches.add(cache);
        // Pearl compiles with an executor that runs tasks inline, so join waits for work already
        // done on this thread, and a null result from finishCompile throws. Otherwise
        // precompilePipeline runs, and if isValid is not TRUE the entry is removed before
        // throwing, so a later call compiles again.
        if(pearl){Object pending=((CompletableFuture<?>)compile.invoke(device,descriptor,source,(Executor)Runnable::run)).join();
            Object compiled=finish.invoke(pending); if(compiled==null) throw new IllegalStateException("Analytic GUI pipeline did not compile"); insert.invoke(cache,descriptor,compiled);
        }else{Object compiled=compile.invoke(device,descriptor,source); if(!Boolean.TRUE.equals(finish.invoke(compiled))){((Map<?,?>)entries.get(cache)).remove(descriptor); throw new IllegalStateException("Analytic GUI pipeline did not compile");}}
        return true;
    }
    @Override public boolean submit(Object graphics,double scale,UiSubmission.Pose pose,UiFill fill){
        // Mode bits: hue sets 1 and ring sets 2, so a hued ring gives mode 3; fills use a spread
        // of 1 beyond their bounds.
        int mode=(fill.hue?1:0)|(fill.ring?2:0); return submitQuad(graphics,scale,pose,new Shape(fill.left,fill.top,fill.width,fill.height,1f,fill.radius,fill.ringWidth,fill.argb,mode));}
    @Override public boolean submitShadow(Object graphics,double scale,UiSubmission.Pose pose,UiShadow shadow){
        // Shadows use mode 4 and spread 2*blur, so a blur of 3 enlarges the quad by 6 units on
        // every side; the shadow alpha travels in the detail slot.
        return submitQuad(graphics,scale,pose,new Shape(shadow.x,shadow.y,shadow.width,shadow.height,2f*shadow.blur,shadow.blur,shadow.alpha,0,4));}
    /**
     * spread enlarges the quad around the shape, detail reaches the shader through the line-width
     * attribute, and mode selects the shading variant.
     */
    private record Shape(float left,float top,float width,float height,float spread,float radius,float detail,int color,int mode){}
    /**
     * Returns false only when the pipeline cannot be registered; a shape clipped away entirely
     * still returns true with nothing queued.
     */
    private boolean submitQuad(Object graphics,double scale,UiSubmission.Pose pose,Shape shape){
        // measured holds minX, minY, maxX and maxY of the transformed corners.
        try{if(!register()) return false;Object clip=peek.invoke(scissors.get(graphics));double[] measured={Double.POSITIVE_INFINITY,Double.POSITIVE_INFINITY,Double.NEGATIVE_INFINITY,Double.NEGATIVE_INFINITY};
            // Corner offsets relative to the shape's top-left, in the order top-left, bottom-left,
            // bottom-right, top-right; they are also sent as UV so the shader sees local
            // coordinates.
            float[] vertices=new float[8],tx={-shape.spread,-shape.spread,shape.width+shape.spread,shape.width+shape.spread},
                    ty={-shape.spread,shape.height+shape.spread,shape.height+shape.spread,-shape.spread};
            // Applies the affine pose and then divides by scale; with an identity pose, scale 2,
            // left 10, width 20 and spread 1, x runs from 4.5 to 15.5.
            for(int i=0;i<4;i++){double cx=shape.left+tx[i], cy=shape.top+ty[i], x=(pose.xx()*cx+pose.xy()*cy+pose.dx())/scale,y=(pose.yx()*cx+pose.yy()*cy+pose.dy())/scale;
                vertices[2*i]=(float)x;vertices[2*i+1]=(float)y;measured[0]=Math.min(measured[0],x);measured[1]=Math.min(measured[1],y);measured[2]=Math.max(measured[2],x);measured[3]=Math.max(measured[3],y);}
            // Floor of the minimum and ceiling of the maximum give an integer rectangle that
            // covers the fractional bounds: a min of 4.5 and a max of 15.5 give origin 4 and width
            // 12.
            int originX=(int)Math.floor(measured[0]),originY=(int)Math.floor(measured[1]);Object extent=rectangle.newInstance(originX,originY,(int)Math.ceil(measured[2])-originX,(int)Math.ceil(measured[3])-originY);
            // A null intersection means the quad lies outside the scissor area, so nothing is
            // queued.
            Object bounds=clip==null?extent:intersect.invoke(extent,clip);if(bounds==null) return true;
            // The element proxy answers only the pipeline, texture, scissor, bounds and
            // buildVertices calls, capturing this submission's values; any other call throws.
            Object item=Proxy.newProxyInstance(element.getClassLoader(),new Class<?>[]{element},(proxy,method,args)->{
                if(method.equals(pipeline)) return descriptor; if(method.equals(textureSetupMethod)) return noTexture; if(method.equals(scissorArea)) return clip; if(method.equals(boundsMethod)) return bounds;
                if(method.equals(buildVertices)){emit(args[0],vertices,tx,ty,shape); return null;} throw new UnsupportedOperationException(method.getName());});
            // Only the element is queued here; the vertices are written later, when the renderer
            // calls buildVertices on it.
            add.invoke(state.get(graphics),item); return true;
        }catch(ReflectiveOperationException exception){throw new IllegalStateException("Could not submit analytic GUI shape",exception);}
    }
    /**
     * The set is copied and cleared first, so a second close does nothing; the copy is processed
     * later, through schedule and then fence, removing the descriptor from each cache and closing
     * either the pipeline object or its GL program.
     */
    void close(){if(caches.isEmpty()) return; List<Object> closing=List.copyOf(caches); caches.clear();
        schedule.accept(()->fence.accept(()->{
            try{for(Object cache:closing){Object pipelineObject=((Map<?,?>)entries.get(cache)).remove(descriptor); if(pipelineObject!=null) close.invoke(program==null?pipelineObject:program.invoke(pipelineObject));}}
            catch(ReflectiveOperationException exception){throw new IllegalStateException("Could not retire analytic GUI pipeline",exception);}}));
    }
    private void emit(Object vertexBuffer,float[] vertices,float[] tx,float[] ty,Shape shape) throws ReflectiveOperationException{
        // Float bits are split into 16-bit halves to travel through integer UV attributes.
        int radius=Float.floatToRawIntBits(shape.radius),height=Float.floatToRawIntBits(shape.height);
        // z is 0 on the pearl path but carries the width otherwise, because pearl sends width and
        // height through uv3 instead.
        for(int i=0;i<4;i++){vertex.invoke(vertexBuffer,vertices[2*i],vertices[2*i+1],pearl?0f:shape.width);color.invoke(vertexBuffer,shape.color);
            // Radius bits are split into a low and a high 16-bit half; 4f has bits 0x40800000,
            // which gives low 0 and high 0x4080.
            uv.invoke(vertexBuffer,tx[i],ty[i]);uv1.invoke(vertexBuffer,radius&0xffff,radius>>>16);
            // Pearl sends mode in uv2 and the size in uv3; otherwise uv2 carries the height halves
            // and the normal carries the mode bits as floats, so mode 3 becomes (1, 1, 0) and mode
            // 4 becomes (0, 0, 1).
            if(pearl){uv2.invoke(vertexBuffer,shape.mode,0);uv3.invoke(vertexBuffer,shape.width,shape.height);}
            else{uv2.invoke(vertexBuffer,height&0xffff,height>>>16);uv3.invoke(vertexBuffer,(float)(shape.mode&1),(float)(shape.mode>>1&1),(float)(shape.mode>>2));}
            // detail goes in the last attribute, which is a fill's ring width or a shadow's alpha.
            lineWidth.invoke(vertexBuffer,shape.detail);}}
}
