/*
 * Entry point that creates the flashlight canvas, links it back to this MIDlet so it can exit, and
 * shows it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Startup extends MIDlet {
  protected void startApp() throws MIDletStateChangeException {
    Display display = Display.getDisplay(this);
    FlashlightCanvas canvas = new FlashlightCanvas();
    // The canvas thread is already running here; this link must be set before the user can choose
    // Exit.
    canvas.midlet = this;
    display.setCurrent(canvas);
  }
  
  protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
  }
  
  protected void pauseApp() {
  }
}
