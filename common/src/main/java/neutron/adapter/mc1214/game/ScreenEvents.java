/*
 * Forwards screen draw, key, character, mouse button and scroll callbacks to the attached
 * SessionEvents. Input is reported as consumed only when a sink is attached and the key or button
 * has a binding. Held keys are tracked to flag repeats, and that state is reset when the screen
 * closes or the release signals an input reset.
 */
package neutron.adapter.mc1214.game;

import java.util.HashSet;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.IntFunction;

import neutron.adapter.common.input.ScreenInput;
import neutron.adapter.common.screen.ScreenCallbacks;
import neutron.spi.ScreenKeyEvents;
import neutron.spi.ScreenKind;
import neutron.spi.SessionEvents;

final class ScreenEvents implements ScreenCallbacks {
    private final ScreenInput text = new ScreenInput(); private final Set<Integer> held = new HashSet<>(); private final Mc1214Game game; private final IntFunction<OptionalInt> keyboardBinding; private final IntFunction<OptionalInt> mouseBinding; private final ReleaseBackends release;
    /**
     * Volatile, and each callback copies it to a local once, so a detach during a call cannot null
     * the sink between the check and its use.
     */
    private volatile SessionEvents events;
    ScreenEvents(Mc1214Game game,IntFunction<OptionalInt> keyboardBinding,IntFunction<OptionalInt> mouseBinding,ReleaseBackends release){this.game=game;this.keyboardBinding=keyboardBinding;this.mouseBinding=mouseBinding;this.release=release;release.onInputReset(this::resetInput);}
    void attach(SessionEvents events){this.events=events;}
    void detach(){events=null;}

    boolean provides(String id){return events!=null&&("screen".equals(id)||"pointer".equals(id)||"scroll".equals(id)||"text".equals(id));}
    /**
     * Maps GUI coordinates to pixels on each axis. With guiWidth 480 and pixelWidth 960, x 100
     * becomes 200. Frames with a zero GUI size are skipped, which avoids dividing by zero.
     */
    @Override public void draw(ScreenKind kind,Object graphics,int x,int y,float partialTick){var sink=events; if(sink==null)return; release.withFrame(graphics,partialTick,frame->{if(frame.guiWidth()>0&&frame.guiHeight()>0)sink.screen(kind,frame,(float)(x*(double)frame.pixelWidth()/frame.guiWidth()),(float)(y*(double)frame.pixelHeight()/frame.guiHeight()));});}
    /**
     * A release drops the key from held even when no sink is attached. For a press, held.add
     * returns false if the key is already down, so a second press with no release between is
     * dispatched as a repeat.
     */
    @Override public boolean key(ScreenKind kind,int key,int scan,int mods,boolean pressed){var sink=events; if(!pressed)held.remove(key); var binding=keyboardBinding.apply(key); if(sink!=null&&!binding.isEmpty()){boolean repeat=pressed&&!held.add(key); ScreenKeyEvents.dispatch(sink,binding.getAsInt(),pressed,repeat,mods); return true;} return false;}
    @Override public boolean character(ScreenKind kind,int value,int mods){
        var sink=events; return sink!=null&&text.character((char)value,sink::text);
    }
    /**
     * The binding is offset by 100 before dispatch, so binding 0 reaches pointer as 100.
     */
    @Override public boolean button(ScreenKind kind,double x,double y,int button,int mods,boolean pressed,boolean doubleClick){var sink=events; var binding=mouseBinding.apply(button); if(sink!=null&&!binding.isEmpty()){var size=game.size(); sink.pointer(size.pixelX(x),size.pixelY(y),binding.getAsInt()- -100,pressed); return true;} return false;}
    @Override public boolean scroll(ScreenKind kind,double x,double y,double horizontal,double vertical){var sink=events; if(sink!=null&&vertical!=0){var size=game.size(); ScreenInput.scroll(sink,x,y,vertical,size.guiWidth(),size.guiHeight(),size.width(),size.height()); return true;} return false;}
    private void resetInput(){held.clear(); text.reset();}
    @Override public void closed(ScreenKind kind){resetInput(); var sink=events; if(sink!=null)sink.closed(kind);}
}
