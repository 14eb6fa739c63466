/*
 * Wraps DeferredGuiShapes so that its reflective setup runs only on the first fill or shadow
 * submission. Both submit methods go through one helper that builds the submitter when needed and
 * returns false once the feature is off, so callers can draw another way. close forwards only when
 * a submitter was built.
 */
package neutron.adapter.common.draw;

import java.util.function.Consumer;
import java.util.function.Predicate;

import neutron.core.render.UiFill;
import neutron.core.render.UiShadow;
import neutron.core.render.UiSubmission;
import neutron.spi.NameResolver;

/** Creates its reflective submitter on first use and stops submitting after the first failure. */
public final class DeferredShapes implements ExtractorDraw.ShapeSubmission {
    private static final System.Logger LOG=System.getLogger(DeferredShapes.class.getName());
    private final NameResolver names; private final ClassLoader loader; private final Consumer<Runnable> fence, schedule;
    /**
     * unavailable is set once and never reset, so a single failure turns off all later
     * submissions.
     */
    private final boolean pearl, classicVertexFormat; private DeferredGuiShapes shapes; private boolean unavailable;

    public DeferredShapes(ClassLoader loader, Consumer<Runnable> fence, Consumer<Runnable> schedule,
                          boolean pearl, boolean classicVertexFormat) { this(loader, fence, schedule, pearl, classicVertexFormat, null); }

    public DeferredShapes(ClassLoader loader, Consumer<Runnable> fence, Consumer<Runnable> schedule,
                          boolean pearl, boolean classicVertexFormat, NameResolver names) {
        this.names=names; this.loader=loader; this.fence=fence;
        this.schedule=schedule; this.pearl=pearl; this.classicVertexFormat=classicVertexFormat;
    }
    @Override public boolean submit(Object graphics,double scale,UiSubmission.Pose pose,UiFill fill){
        return submit(shapes->shapes.submit(graphics,scale,pose,fill));}
    @Override public boolean submitShadow(Object graphics,double scale,UiSubmission.Pose pose,UiShadow shadow){
        return submit(shapes->shapes.submitShadow(graphics,scale,pose,shadow));}
    /**
     * LinkageError is caught too, so missing or mismatched game classes also turn the feature off.
     * When the constructor throws, shapes stays null, and the latch prevents any further attempt.
     */
    private boolean submit(Predicate<DeferredGuiShapes> draw){
        if(unavailable) return false;
        try{ if(shapes==null) shapes=new DeferredGuiShapes(loader, fence, schedule, pearl, classicVertexFormat, names);
            return draw.test(shapes);
        }catch(ReflectiveOperationException|RuntimeException|LinkageError e){ unavailable=true;
            LOG.log(System.Logger.Level.WARNING,"Analytic GUI pipeline unavailable",e); return false; }
    }
    public void close(){ if(shapes!=null) shapes.close(); }
}
