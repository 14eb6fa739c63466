/*
 * Tints the foil glint by patching two game methods and binding callbacks on a relay class defined
 * in the game's class loader. The constructor resolves the client instance, its reload method,
 * three glint texture transforms and the matrix setters, then builds the installation. install
 * applies the patches and binds a shader-source rewriter and a matrix callback under a random
 * token. The setters store volatile values that matrix reads on every call and start a resource
 * reload so the rewritten shaders get loaded; restore clears them, unbinds and reverts.
 */
package neutron.adapter.common.visual;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.UnmodifiableClassException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiFunction;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.Host;
import neutron.spi.NameResolver;
import neutron.spi.port.FoilColorAccess;
import neutron.spi.port.FoilTintAccess;

final class FoilColorHooks implements FoilColorAccess, FoilTintAccess {
    static final String RELAY="neutron/bridge/FoilColorRelay";
    private static final String TRANSFORM="net/minecraft/client/renderer/rendertype/TextureTransform";
    private static final String CLIENT="net/minecraft/client/Minecraft";
    private static final String MATRIX="Lorg/joml/Matrix4f;";

    private final Host host;
    /**
     * The same random value is given to the installation and to the relay's bind, linking the
     * patched code with these callbacks.
     */
    private final long token=ThreadLocalRandom.current().nextLong();
    private final Method publish;
    private final VisualInstallation installation;
    /**
     * The three transform constants that matrix compares by identity to decide whether a draw is a
     * glint draw.
     */
    private final Object item;
    private final Object entity;
    private final Object armor;
    private final Object minecraft;
    private final MethodHandle reload;
    /**
     * Setters for the matrix's m20 to m23 entries; each takes a float and returns the matrix.
     */
    private final MethodHandle x,y,z,tag;
    private CompletableFuture<?> shaderReload;
    private volatile FoilColorAccess.Color color;
    private volatile FoilTintAccess.Tint tint;

    FoilColorHooks(Host host,NameResolver names)throws ReflectiveOperationException,IOException{
        this.host=host;
        MemberBindings bindings=new MemberBindings(host,names);
        minecraft=MemberBindings.call(bindings.bind(
            CLIENT+"#getInstance()L"+CLIENT+";",
            MemberBindings.Kind.STATIC
        ));
        reload=bindings.bind(
            CLIENT+"#reloadResourcePacks()Ljava/util/concurrent/CompletableFuture;",
            MemberBindings.Kind.VIRTUAL
        );
        item=MemberBindings.call(bindings.bind(TRANSFORM+"#GLINT_TEXTURING",MemberBindings.Kind.GET_STATIC));
        entity=MemberBindings.call(bindings.bind(TRANSFORM+"#ENTITY_GLINT_TEXTURING",MemberBindings.Kind.GET_STATIC));
        armor=MemberBindings.call(bindings.bind(TRANSFORM+"#ARMOR_ENTITY_GLINT_TEXTURING",MemberBindings.Kind.GET_STATIC));
        Class<?> matrix=Class.forName(
            "org.joml.Matrix4f",
            false,
            host.clientClass().getClassLoader()
        );
        MethodHandles.Lookup lookup=MethodHandles.publicLookup();
        MethodType setter=MethodType.methodType(matrix,float.class);
        x=lookup.findVirtual(matrix,"m20",setter);
        y=lookup.findVirtual(matrix,"m21",setter);
        z=lookup.findVirtual(matrix,"m22",setter);
        tag=lookup.findVirtual(matrix,"m23",setter);
        publish=relay(host).getMethod(
            "bind",
            long.class,
            BiFunction.class,
            BiFunction.class
        );
        installation=new VisualInstallation(
            host.instrumentation(),
            bindings,
            names,
            token,
            patches()
        );
    }

    static List<VisualPatch> patches(){
        VisualSession.Feature feature=VisualSession.Feature.FOIL_COLOR;
        return List.of(
            new VisualPatch(
                feature,
                TRANSFORM+"#createMatrix()"+MATRIX,
                VisualPatch.Kind.FOIL_MATRIX,
                null,
                null,
                0,
                1
            ),
            new VisualPatch(
                feature,
                "net/minecraft/client/renderer/ShaderManager$Configs#getShader(Lnet/minecraft/resources/Identifier;Lcom/mojang/renderpearl/api/pipeline/ShaderType;)Ljava/lang/String;",
                VisualPatch.Kind.FOIL_SHADER,
                null,
                null,
                0,
                1
            )
        );
    }

    private static Class<?> relay(Host host)throws ReflectiveOperationException,IOException{
        ClassLoader loader=host.clientClass().getClassLoader();
        Class<?> anchor=Class.forName("neutron.bridge.Bridge",false,loader);
        // Locking on the anchor class keeps concurrent callers from both missing the lookup and
        // defining the relay twice. The bytes are read from this module and defined in the
        // anchor's package through a private lookup.
        synchronized(anchor){
            try{
                return Class.forName(RELAY.replace('/','.'),false,loader);
            }catch(ClassNotFoundException missing){
                try(InputStream input=FoilColorHooks.class.getResourceAsStream("/"+RELAY+".class")){
                    if(input==null)throw new IOException("Missing foil colour relay",missing);
                    return MethodHandles.privateLookupIn(anchor,MethodHandles.lookup())
                        .defineClass(input.readAllBytes());
                }
            }
        }
    }

    void install()throws ReflectiveOperationException,UnmodifiableClassException{
        // Patches are installed before the callbacks are bound, and restore undoes these steps in
        // the reverse order.
        installation.install();
        publish.invoke(
            null,
            token,
            (BiFunction<String,Object,String>)FoilColorHooks::shader,
            (BiFunction<Object,Object,Object>)this::matrix
        );
    }

    private static String shader(String source,Object id){
        // Item and entity shaders get the rewrite around the combined glint addition. The glint
        // shader gets the branch added after its sample line, and any other id is returned
        // untouched.
        String s=switch(id.toString()){
            case"minecraft:core/item","minecraft:core/entity"->FoilShader.apply(source,false);
            case"minecraft:core/glint"->FoilShader.apply(source,true);
            default->source;
        };
        return s;
    }

    @Override public void setFoilColor(Color source){
        color=source;
        if(source!=null)ensureShader();
    }

    @Override public void setFoilTint(Tint source){
        tint=source;
        if(source!=null)ensureShader();
    }

    private void ensureShader(){
        // A reload starts only when none has been started or the last one failed; one still
        // running or already finished is reused, so repeated setter calls queue no extra reloads.
        if(shaderReload==null||shaderReload.isCompletedExceptionally()){
            shaderReload=(CompletableFuture<?>)MemberBindings.call(reload,minecraft);
            shaderReload.whenComplete((ignored,failure)->{
                if(failure!=null)host.log("Foil shader reload failed",failure);
            });
        }
    }

    // Stores the colour in the matrix's third column and tags its w component for the patched shaders
    private Object matrix(Object matrix,Object transform){
        // Any draw other than the three glint transforms returns the matrix untouched.
        if(transform!=item&&transform!=entity&&transform!=armor)return matrix;
        // Each volatile field is read once, so the checks and the writes below use the same
        // values.
        Tint hue=tint;
        Color multiplier=color;
        if(hue==null&&multiplier==null)return matrix;
        long now=System.nanoTime();
        boolean armorDraw=transform==armor;
        // A tint takes priority and sets mode -2. If it yields -1, the colour is used with mode
        // -1, and -1 from both leaves the matrix as it was.
        int rgb=hue==null?-1:hue.rgb(armorDraw,now);
        float mode=-2f;
        if(rgb==-1){
            if(multiplier==null)return matrix;
            rgb=multiplier.rgb(armorDraw,now);
            if(rgb==-1)return matrix;
            mode=-1f;
        }
        // Each channel is scaled to 0..1. For rgb 0xFF8000 this writes m20 = 1.0, m21 = 128/255 ≈
        // 0.502 and m22 = 0, and m23 carries the mode that FoilShader's branches test.
        MemberBindings.call(x,matrix,((rgb>>16)&255)/255f);
        MemberBindings.call(y,matrix,((rgb>>8)&255)/255f);
        MemberBindings.call(z,matrix,(rgb&255)/255f);
        return MemberBindings.call(tag,matrix,mode);
    }

    void restore()throws ReflectiveOperationException,UnmodifiableClassException{
        color=null;
        tint=null;
        // Binding null callbacks under the same token detaches this instance before the patches
        // are reverted.
        publish.invoke(null,token,null,null);
        installation.restore();
    }
}
