/*
 * Runs the Startup MIDlet in headless MicroEmulator and checks FlashlightCanvas by feeding key
 * codes straight into keyPressed and reading back pixels, the light level in DeviceControl and the
 * fields menuState, mode and exitRequested. start launches the emulator and waits for a current
 * Displayable, and exit ends the MIDlet before the next test begins. frames paints on the event
 * thread into an offscreen Image, and the helpers cut fixed regions out of each frame to compare
 * them.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

import com.nokia.mid.ui.DeviceControl;

// Each test starts the MIDlet Startup in headless MicroEmulator, presses keys on the canvas it
// shows and checks the frames that paint draws.
public class FlashlightCanvasTest
{
  /**
   * Raw key codes passed to keyPressed unchanged. The digit keys come from FlashlightCanvas's own
   * constants.
   */
  static final int UP = -1, DOWN = -2, SELECT = -6, MENU = -7;
  static final int WHITE = 0xffffff, BLACK = 0x000000;

  Startup midlet;
  Display display;
  FlashlightCanvas canvas;

  @Before
  public void start() throws Exception
  {
    // The system class loader lets the cast below to Startup and the reads of
    // DeviceControl.lightLevel use the same classes as the test.
    Headless.main(new String[] {"--usesystemclassloader", "Startup"});
    midlet = (Startup) MIDletBridge.getCurrentMIDlet();
    display = Display.getDisplay(midlet);
    // The first Displayable appears only after start-up, so without this wait canvas could be
    // null.
    waitFor(() -> display.getCurrent() != null);
    canvas = (FlashlightCanvas) display.getCurrent();
  }

  @After
  public void exit() throws Exception
  {
    // The render thread only stops on Exit.
    canvas.exitRequested = true;
    // Waiting until the context is gone keeps the next test from starting while this MIDlet still
    // runs.
    waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null);
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException
  {
    // Gives up quietly after 10 seconds. A caller that depends on the condition has to assert it
    // afterwards.
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(10);
  }

  void press(int... keys)
  {
    for (int k : keys) canvas.keyPressed(k);
  }

  // Paints n frames in a row on the event thread, where the platform paints too.
  int[][] frames(final int n) throws Exception
  {
    final int w = canvas.getWidth(), h = canvas.getHeight();
    // Each frame holds one ARGB int per pixel, row by row, with width w.
    final int[][] frames = new int[n][w * h];
    // countDown sits in finally, so an exception in paint still releases the await. An await that
    // times out returns false and fails the test.
    final CountDownLatch done = new CountDownLatch(1);
    display.callSerially(new Runnable()
    {
      public void run()
      {
        try
        {
          Image image = Image.createImage(w, h);
          for (int i = 0; i < n; i++)
          {
            canvas.paint(image.getGraphics());
            image.getRGB(frames[i], 0, w, 0, 0, w, h);
          }
        }
        finally { done.countDown(); }
      }
    });
    assertTrue(done.await(10, TimeUnit.SECONDS));
    return frames;
  }

  int[] frame() throws Exception
  {
    return frames(1)[0];
  }

  int[] area(int[] frame, int x, int y, int w, int h)
  {
    int[] area = new int[w * h];
    for (int i = 0; i < h; i++)
    for (int j = 0; j < w; j++)
    area[i * w + j] = frame[(y + i) * canvas.getWidth() + x + j] & 0xffffff;
    return area;
  }

  // The left edge at half height holds no text.
  int fill(int[] frame)
  {
    return area(frame, 2, canvas.getHeight() / 2, 1, 1)[0];
  }

  int[] label(int[] frame)
  {
    // The bottom-right 50x20 corner, which the tests expect to change when the menu opens.
    return area(frame, canvas.getWidth() - 50, canvas.getHeight() - 20, 50, 20);
  }

  int[] centre(int[] frame)
  {
    return area(frame, canvas.getWidth() / 2 - 30, canvas.getHeight() / 2 - 10, 60, 20);
  }

  void assertFill(int colour, int light) throws Exception
  {
    assertEquals(colour, fill(frame()));
    assertEquals(light, DeviceControl.lightLevel);
  }

  static boolean drawn(int[] area, int background)
  {
    for (int p : area) if (p != background) return true;
    return false;
  }

  @Test
  public void startShowsFlashlightFullScreen() throws Exception
  {
    // Equal heights show the canvas covers the whole screen.
    assertEquals(DeviceFactory.getDevice().getDeviceDisplay().getFullHeight(), canvas.getHeight());
    assertFill(WHITE, 100);
    assertTrue(drawn(label(frame()), WHITE));
  }

  @Test
  public void menuOpensMovesAndHides() throws Exception
  {
    int[] hidden = label(frame());
    press(MENU);
    assertEquals(1, canvas.menuState);
    assertFalse(Arrays.equals(hidden, label(frame())));
    press(DOWN);
    assertEquals(2, canvas.menuState);
    press(UP);
    assertEquals(1, canvas.menuState);
    press(MENU);
    assertEquals(0, canvas.menuState);
    assertArrayEquals(hidden, label(frame()));
  }

  @Test
  public void flashlightFromMenuAndKey() throws Exception
  {
    press(FlashlightCanvas.KEY_NUM3, MENU, SELECT);
    assertFill(WHITE, 100);
    press(FlashlightCanvas.KEY_NUM3, FlashlightCanvas.KEY_NUM1);
    assertFill(WHITE, 100);
  }

  @Test
  public void discoChangesColourEveryFifthFrame() throws Exception
  {
    press(MENU, DOWN, SELECT);
    // Eleven frames give ten neighbouring pairs. With a change every fifth frame that is exactly
    // two changes at any phase, for example at i=3 and i=8.
    int[][] frames = frames(11);
    int changes = 0, last = 0;
    for (int i = 1; i < frames.length; i++)
    if (fill(frames[i]) != fill(frames[i - 1]))
    {
      // The first change only records its position, and only the gap to the second is checked.
      if (changes++ > 0) assertEquals(5, i - last);
      last = i;
    }
    assertEquals(2, changes);
    assertEquals(100, DeviceControl.lightLevel);
    press(FlashlightCanvas.KEY_NUM1, FlashlightCanvas.KEY_NUM2);
    assertNotEquals(WHITE, fill(frame()));
  }

  @Test
  public void mirrorFromMenuAndKey() throws Exception
  {
    press(MENU, DOWN, DOWN, SELECT);
    assertFill(BLACK, 0);
    press(FlashlightCanvas.KEY_NUM1, FlashlightCanvas.KEY_NUM3);
    assertFill(BLACK, 0);
  }

  @Test
  public void helpOpensAndGoesBackToItsItem() throws Exception
  {
    // UP from item 1 wraps to 5 and then to 4. Selecting item 4 is expected to show help as state
    // 6, and SELECT goes back to 4.
    press(MENU, UP, UP, SELECT);
    assertEquals(6, canvas.menuState);
    assertEquals(BLACK, fill(frame()));
    press(SELECT);
    assertEquals(4, canvas.menuState);
    assertEquals(WHITE, fill(frame()));
    press(FlashlightCanvas.KEY_NUM4);
    assertEquals(BLACK, fill(frame()));
  }

  @Test
  public void exitEndsTheMidlet() throws Exception
  {
    press(FlashlightCanvas.KEY_NUM5);
    assertEquals(5, canvas.menuState);
    assertFalse(canvas.exitRequested);
    press(SELECT);
    waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null);
    assertNull(MIDletBridge.getMIDletContext(midlet));
  }

  @Test
  public void pauseWhenHiddenUntilMenu() throws Exception
  {
    press(FlashlightCanvas.KEY_NUM3);
    display.setCurrent(new Form("other"));
    // Hiding the canvas is expected to set menuState to -1 and draw something non-black in the
    // centre. SELECT does not leave that state, but MENU does.
    waitFor(() -> canvas.menuState == -1);
    assertTrue(drawn(centre(frame()), BLACK));
    press(SELECT);
    assertEquals(-1, canvas.menuState);
    assertEquals(3, canvas.mode);
    press(MENU);
    assertFalse(drawn(centre(frame()), BLACK));
  }

  @Test
  public void keyEdges() throws Exception
  {
    // With the menu closed, DOWN does nothing and SELECT keeps mode 1. UP opens the menu at its
    // last item, and DOWN wraps from 5 to 1.
    press(DOWN);
    assertEquals(0, canvas.menuState);
    press(SELECT);
    assertEquals(1, canvas.mode);
    press(UP);
    assertEquals(5, canvas.menuState);
    press(DOWN);
    assertEquals(1, canvas.menuState);
    press(UP);
    assertEquals(5, canvas.menuState);
  }
}
