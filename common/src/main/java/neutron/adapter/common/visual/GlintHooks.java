/*
 * Controls glint speed, scale, visibility and colour by patching the game's glint texturing and
 * alpha sites and publishing values and callbacks to a relay class defined in the game's loader.
 * The constructor finds or defines the relay and, on 1.21.4, maps four core glint programs to an
 * armour flag. It then builds the installation from the patches for the running release. setStyle
 * publishes a style, or null to unbind, under the token, and restore closes the session, unbinds
 * and reverts.
 */
package neutron.adapter.common.visual;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.UnmodifiableClassException;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiConsumer;
import java.util.function.IntBinaryOperator;
import java.util.function.ToIntFunction;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.Host;
import neutron.spi.NameResolver;
import neutron.spi.port.G2mGlint;

final class GlintHooks implements G2mGlint {
    static final String RELAY="neutron/bridge/GlintRelay";
    private final long token=ThreadLocalRandom.current().nextLong();
    private final VisualInstallation installation;
    private final Method publish;
    /**
     * Keys are compared by identity; the value is true for the armour program.
     */
    private final Map<Object,Boolean> programs=new IdentityHashMap<>();
    /**
     * Filled by the link callback with compiled shaders and their armour flag; weak keys let
     * discarded shaders be collected.
     */
    private final Map<Object,Boolean> compiled=new WeakHashMap<>();
    private boolean closed;

    GlintHooks(Host host, NameResolver names)
        throws ReflectiveOperationException, IOException {
        ClassLoader loader=host.clientClass().getClassLoader();
        Class<?> anchor=Class.forName("neutron.bridge.Bridge",false,loader);
        Class<?> relay;
        // Locking on the anchor class keeps two callers from both defining the relay.
        synchronized(anchor){
            try{
                relay=Class.forName(RELAY.replace('/','.'),false,loader);
            }catch(ClassNotFoundException absent){
                try(InputStream input=GlintHooks.class
                    .getResourceAsStream("/"+RELAY+".class")){
                    if(input==null)throw new IOException("Missing glint relay",absent);
                    relay=MethodHandles.privateLookupIn(anchor,MethodHandles.lookup())
                        .defineClass(input.readAllBytes());
                }
            }
        }
        publish=relay.getMethod(
            "bind",
            long.class,
            double[].class,
            IntBinaryOperator.class,
            BiConsumer.class,
            ToIntFunction.class
        );
        // Programs are recorded only on 1.21.4; elsewhere the map stays empty and setStyle
        // publishes no link or classify callbacks.
        if(host.releaseId().equals("1.21.4")){
            MemberBindings bindings=new MemberBindings(host,names);
            for(String name:
                java.util.List.of(
                    "ARMOR_ENTITY_GLINT",
                    "GLINT_TRANSLUCENT",
                    "GLINT",
                    "ENTITY_GLINT"
                )
            ){
                Object program=MemberBindings.call(bindings.bind(
                    "net/minecraft/client/renderer/CoreShaders#RENDERTYPE_"+name,
                    MemberBindings.Kind.GET_STATIC
                ));
                programs.put(program,name.startsWith("ARMOR"));
            }
        }
        installation=new VisualInstallation(
            host.instrumentation(),
            new MemberBindings(host,names),
            names,
            token,
            patches(host.releaseId())
        );
    }

    static java.util.List<VisualPatch> patches(String release){
        boolean immediate=release.equals("1.20.1")||release.equals("1.21.4");
        String matrix="net/minecraft/client/renderer/"+(immediate
            ?"RenderStateShard#setupGlintTexturing(F)V"
            :"rendertype/TextureTransform#setupGlintTexturing(F)Lorg/joml/Matrix4f;");
        // Releases other than 1.20.1 and 1.21.4 patch GlobalSettingsUniform.update, whose
        // descriptor varies. For 26.3 it is (IIDJFILnet/minecraft/world/phys/Vec3;Z)V, and for
        // 1.21.11 it is (IIDJLnet/minecraft/client/DeltaTracker;ILnet/minecraft/client/Camera;Z)V.
        String alpha=immediate
            ?"com/mojang/blaze3d/systems/RenderSystem#getShaderGlintAlpha()F"
            :"net/minecraft/client/renderer/GlobalSettingsUniform#update(IIDJ"
                +(release.equals("26.3")?"F":"Lnet/minecraft/client/DeltaTracker;")+"IL"
                +(release.equals("1.21.11")?"net/minecraft/client/Camera":"net/minecraft/world/phys/Vec3")+
                ";Z)V";
        ArrayList<VisualPatch> edits=new ArrayList<>(java.util.List.of(
            patch(matrix,VisualPatch.Kind.GLINT_UV),
            patch(alpha,VisualPatch.Kind.GLINT_ALPHA)
        ));
        // The list is mutable so GlintTintPatch.add can extend it for the release.
        GlintTintPatch.add(edits,release);
        return edits;
    }

    private static VisualPatch patch(String method,VisualPatch.Kind kind){
        return new VisualPatch(VisualSession.Feature.GLINT,method,kind,null,null,0,1);
    }

    void install()throws UnmodifiableClassException{
        installation.install();
    }

    @Override public void setStyle(Style style){
        // A closed session still accepts null, which restore relies on to unbind.
        if(closed&&style!=null)throw new IllegalStateException("Glint session closed");
        // Published as speed, scale, then 1 or 0 for visible.
        double[] values=style==null
            ?null
            :new double[]{
                style.speed(),
                style.scale(),
                style.visible()?1D:0D
            };
        try{
            // The relay passes armour as an int, and only 1 counts as armour.
            var color=style==null
                ?null
                :(IntBinaryOperator)(armor,vanilla)->
                    style.color(armor==1,vanilla,System.nanoTime());
            // Remembers which compiled shaders belong to the armour glint programs
            var link=style==null||programs.isEmpty()
                ?null
                :(BiConsumer<Object,Object>)(program,shader)->{
                    Boolean armor=programs.get(program);
                    if(armor!=null&&shader!=null)compiled.put(shader,armor);
                };
            var classify=link==null
                ?null
                :(java.util.function.ToIntFunction<Object>)shader->{
                    Boolean armor=compiled.get(shader);
                    return armor==null?-1:armor?1:0;
                };
            // InvocationTargetException is a ReflectiveOperationException, so a failure thrown
            // inside bind is wrapped the same way.
            publish.invoke(null,token,values,color,link,classify);
            if(style==null)compiled.clear();
        }catch(ReflectiveOperationException failure){
            throw new IllegalStateException("Glint relay",failure);
        }
    }

    void restore()throws UnmodifiableClassException{
        // closed is set first so any later non-null style throws. setStyle(null) then unbinds and
        // clears the compiled map before the patches are reverted.
        closed=true;
        setStyle(null);
        installation.restore();
    }
}
