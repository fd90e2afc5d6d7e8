/*
 * Full-screen light source with three modes: steady white, a random colour that changes every
 * fifth frame, or black with the backlight switched off. A background thread started by the
 * constructor calls refresh about every 40 ms, and refresh forces a synchronous repaint. The key
 * handlers only change the shared fields mode, menuState and exitRequested; paint reads them on
 * the next frame to pick the fill colour, backlight level and overlay. When exitRequested is set,
 * the loop thread calls notifyDestroyed on the midlet field, so that field must be assigned before
 * an exit can be selected.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FlashlightCanvas extends FullCanvas implements Runnable
{
  /**
   * Assigned by the creating MIDlet after construction; used only when the run loop ends the
   * application.
   */
  public Startup midlet;
  
  /**
   * 1 fills white, 2 fills with the random colour, 3 fills black and turns the backlight off.
   */
  public int mode = 1;
  /**
   * Current colour for mode 2, packed as 0xRRGGBB.
   */
  public int color = 0xffffff;
  
  Random random;
  
  public void onSizeChanged(int w,int h) { }
  
  /**
   * Set by keyPressed and polled by the run loop, which then destroys the midlet and stops.
   */
  public boolean exitRequested = false;
  public boolean running = false;
  
  Date startTime = new Date();
  
  /**
   * 0 means no overlay, 1 to 5 is the highlighted main-menu item, -1 is paused after the canvas
   * was hidden, and 6 is the shortcuts help page.
   */
  public int menuState; 

  public int randomInt(int v)
  {
    // The absolute value keeps the remainder non-negative, so randomInt(0xff) returns 0 to 254.
    return Math.abs(random.nextInt()) % v;
  }
  
  // translucent dark box with a border
  public void drawBox(int x1,int y1,int x2,int y2,Graphics g)
  {
    // The ARGB colours carry alpha: 0x66 gives a translucent dark fill and 0x88 a half-transparent
    // green border. x2 and y2 go to fillRect and drawRect as width and height, so
    // drawBox(0,0,127,127,g) covers a 127-pixel square from the origin.
    DirectGraphics dg = DirectUtils.getDirectGraphics(g);    
    g.setStrokeStyle(Graphics.DOTTED);
    dg.setARGBColor(0x66000000);
    g.fillRect(x1, y1, x2, y2);
    g.setStrokeStyle(Graphics.DOTTED);
    dg.setARGBColor(0x8800ff00);
    g.drawRect(x1, y1, x2, y2);
    g.setStrokeStyle(Graphics.SOLID);
  }

  public void onExit()
  {
    
  }

  /**
   * Graphics of buffer; paint draws here instead of on the screen when the platform lacks double
   * buffering.
   */
  Graphics offscreen;
  Image spareImage;
  
  public void onInit()
  {
    
  }


  InputStream stream;

  Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);  
  
  public FlashlightCanvas()
  {
    random = new Random(System.currentTimeMillis());

    // The buffer must exist before the thread starts, because the first refresh already triggers
    // paint.
    createBuffer();
    initState();
    new Thread(this).start();    
  }
  
  public void initState() { }
  
  Image buffer;
  
  int keyAction;
  
  int randomIndex(int s)
  {
    // Java's remainder keeps the dividend's sign, so a negative result is shifted into range: -7 %
    // 5 is -2, which becomes 3.
    int r = random.nextInt() % s;
    if (r < 0) r += s;
    return r;
  }

  public void createBuffer()
  {
    try
    {
      // Only devices without built-in double buffering get the offscreen image; elsewhere buffer
      // stays null and paint draws directly.
      if (!isDoubleBuffered())
      {
        buffer = Image.createImage(getWidth(), getHeight());
        offscreen = buffer.getGraphics();
      }
    }
    catch (Exception e) { e.printStackTrace(); }
  }

  public void run()
  {
    while (true)
    {
      // Frame budget in milliseconds. If refresh takes 15 ms, the loop sleeps 25 ms, which keeps
      // the rate near 25 frames per second; a slower frame gets no sleep at all.
      int sleepTime = 40;
      long t1 = System.currentTimeMillis();

      refresh();
      
      long t2 = System.currentTimeMillis();
      int calcTime = (int)(t2 - t1);

      if (exitRequested)
      {
        midlet.notifyDestroyed();  
        break;
      }
      else if (calcTime < sleepTime && !exitRequested)
      try
      {
        Thread.sleep(sleepTime - calcTime);
      } catch (Exception e)
      {
      }
    }
  }

  int frameCounter = 0;
  
  public void refresh()
  {
    // input -------------------
    
    if (menuState == 0)
    switch (keyAction)
    {
    case Canvas.UP: break;
    }

    
    // serviceRepaints blocks until paint has run, so the timing measured in run includes drawing.
    repaint();
    serviceRepaints();
  }
  
  int tick = 0;

  protected void paint(Graphics gr)
  {
    Graphics g = gr;
    if (!isDoubleBuffered()) g = offscreen;
    
    try
    {
      // Backlight level 100 for the lit modes and 0 for mode 3, so the black screen also goes
      // dark.
      if (mode != 3)
      DeviceControl.setLights(0,100);
      if (mode == 3)
      DeviceControl.setLights(0,0);
    }
    catch (Exception e) { }
    
    if (mode == 1)
    g.setColor(0xffffff); 
    if (mode == 2)
    {
      // A new colour is picked only when frameCounter wraps to 0, so the colour holds for five
      // paints, about 200 ms at the loop's 40 ms rate.
      if (frameCounter == 0)
      color = randomInt(0xff) + randomInt(0xff) * 256 + randomInt(0xff) * 65536;
    }
    
    if (mode == 2)
    g.setColor(color);
    if (mode == 3)
    g.setColor(0x000000);
    
    g.fillRect(0,0,getWidth(),getHeight());
    
    frameCounter = (frameCounter + 1) % 5;
    
    // Inverts the fill colour so the overlay text contrasts: a white fill gives black text, and
    // 0x00FF00 gives 0xFF00FF.
    g.setColor(0xffffff - g.getColor());

    if (menuState == 0)
    g.drawString("MENU",getWidth(),getHeight() - 2,Graphics.RIGHT|Graphics.BOTTOM);
    if (menuState != 0)
    g.drawString("BACK",getWidth(),getHeight() - 2,Graphics.RIGHT|Graphics.BOTTOM);
    
    if (menuState == -1)
    {
      // Blinks between two greys with a 100 ms period.
      if ((System.currentTimeMillis() % 100) < 50)
      g.setColor(0xffffff);
      else g.setColor(0xbbbbbb);
      g.setFont(font);
      g.drawString("PAUSED",getWidth() / 2,getHeight() / 2 - 10,Graphics.HCENTER|Graphics.TOP);
    }
    
    // Splits the screen height, less a 10-pixel margin, into five rows: at height 128 each row is
    // 23 pixels, so the items sit at y 5, 28, 51, 74 and 97.
    int MainMenuH = (getHeight() - 10) / 5;
    
    if (menuState == 1)
    {
      g.setFont(font);
      g.setColor(0,0,0);
      // Each item is drawn first in black and then again one pixel up and left in colour, which
      // gives a drop shadow; the highlighted item blinks white and dark red every 150 ms while the
      // others stay red.
      g.drawString("1.Flashlight",getWidth() / 2,5,Graphics.HCENTER|Graphics.TOP);
      g.drawString("2.Disco Mode",getWidth() / 2,5 + MainMenuH,Graphics.HCENTER|Graphics.TOP);
      g.drawString("3.Mirror Mode",getWidth() / 2,5 + 2 * MainMenuH,Graphics.HCENTER|Graphics.TOP);
      g.drawString("4.Help",getWidth() / 2,5 + 3 * MainMenuH,Graphics.HCENTER|Graphics.TOP);
      g.drawString("5.Exit",getWidth() / 2,5 + 4 * MainMenuH,Graphics.HCENTER|Graphics.TOP);
      if ((System.currentTimeMillis() % 300) < 150)
      g.setColor(0xffffff);
      else g.setColor(0xaa0000);
      g.drawString("1.Flashlight",getWidth() / 2 - 1,5 - 1,Graphics.HCENTER|Graphics.TOP);
      g.setColor(0xff0000);
      g.drawString("2.Disco Mode",getWidth() / 2 - 1,5 + MainMenuH - 1,Graphics.HCENTER|Graphics.TOP);
      g.drawString("3.Mirror Mode",getWidth() / 2 - 1,5 + 2 * MainMenuH - 1,Graphics.HCENTER|Graphics.TOP);
      g.drawString("4.Help",getWidth() / 2 - 1,5 + 3 * MainMenuH - 1,Graphics.HCENTER|Graphics.TOP);
      g.drawString("5.Exit",getWidth() / 2 - 1,5 + 4 * MainMenuH - 1,Graphics.HCENTER|Graphics.TOP);
    }
    if (menuState == 2)
    {
      g.setFont(font);
      g.setColor(0,0,0);
      g.drawString("1.Flashlight",getWidth() / 2,5,Graphics.HCENTER|Graphics.TOP);
      g.drawString("2.Disco Mode",getWidth() / 2,5 + MainMenuH,Graphics.HCENTER|Graphics.TOP);
      g.drawString("3.Mirror Mode",getWidth() / 2,5 + 2 * MainMenuH,Graphics.HCENTER|Graphics.TOP);
      g.drawString("4.Help",getWidth() / 2,5 + 3 * MainMenuH,Graphics.HCENTER|Graphics.TOP);
      g.drawString("5.Exit",getWidth() / 2,5 + 4 * MainMenuH,Graphics.HCENTER|Graphics.TOP);
      if ((System.currentTimeMillis() % 300) < 150)
      g.setColor(0xffffff);
      else g.setColor(0xaa0000);
      g.drawString("2.Disco Mode",getWidth() / 2 - 1,5 + MainMenuH - 1,Graphics.HCENTER|Graphics.TOP);
      g.setColor(0xff0000);
      g.drawString("1.Flashlight",getWidth() / 2 - 1,5 - 1,Graphics.HCENTER|Graphics.TOP);
      g.drawString("3.Mirror Mode",getWidth() / 2 - 1,5 + 2 * MainMenuH - 1,Graphics.HCENTER|Graphics.TOP);
      g.drawString("4.Help",getWidth() / 2 - 1,5 + 3 * MainMenuH - 1,Graphics.HCENTER|Graphics.TOP);
      g.drawString("5.Exit",getWidth() / 2 - 1,5 + 4 * MainMenuH - 1,Graphics.HCENTER|Graphics.TOP);
    }
    if (menuState == 3)
    {
      g.setFont(font);
      g.setColor(0,0,0);
      g.drawString("1.Flashlight",getWidth() / 2,5,Graphics.HCENTER|Graphics.TOP);
      g.drawString("2.Disco Mode",getWidth() / 2,5 + MainMenuH,Graphics.HCENTER|Graphics.TOP);
      g.drawString("3.Mirror Mode",getWidth() / 2,5 + 2 * MainMenuH,Graphics.HCENTER|Graphics.TOP);
      g.drawString("4.Help",getWidth() / 2,5 + 3 * MainMenuH,Graphics.HCENTER|Graphics.TOP);
      g.drawString("5.Exit",getWidth() / 2,5 + 4 * MainMenuH,Graphics.HCENTER|Graphics.TOP);
      if ((System.currentTimeMillis() % 300) < 150)
      g.setColor(0xffffff);
      else g.setColor(0xaa0000);
      g.drawString("3.Mirror Mode",getWidth() / 2 - 1,5 + 2 * MainMenuH - 1,Graphics.HCENTER|Graphics.TOP);
      g.setColor(0xff0000);
      g.drawString("1.Flashlight",getWidth() / 2 - 1,5 - 1,Graphics.HCENTER|Graphics.TOP);
      g.drawString("2.Disco Mode",getWidth() / 2 - 1,5 + MainMenuH - 1,Graphics.HCENTER|Graphics.TOP);
      g.drawString("4.Help",getWidth() / 2 - 1,5 + 3 * MainMenuH - 1,Graphics.HCENTER|Graphics.TOP);
      g.drawString("5.Exit",getWidth() / 2 - 1,5 + 4 * MainMenuH - 1,Graphics.HCENTER|Graphics.TOP);
    }
    if (menuState == 4)
    {
      g.setFont(font);
      g.setColor(0,0,0);
      g.drawString("1.Flashlight",getWidth() / 2,5,Graphics.HCENTER|Graphics.TOP);
      g.drawString("2.Disco Mode",getWidth() / 2,5 + MainMenuH,Graphics.HCENTER|Graphics.TOP);
      g.drawString("3.Mirror Mode",getWidth() / 2,5 + 2 * MainMenuH,Graphics.HCENTER|Graphics.TOP);
      g.drawString("4.Help",getWidth() / 2,5 + 3 * MainMenuH,Graphics.HCENTER|Graphics.TOP);
      g.drawString("5.Exit",getWidth() / 2,5 + 4 * MainMenuH,Graphics.HCENTER|Graphics.TOP);
      if ((System.currentTimeMillis() % 300) < 150)
      g.setColor(0xffffff);
      else g.setColor(0xaa0000);
      g.drawString("4.Help",getWidth() / 2 - 1,5 + 3 * MainMenuH - 1,Graphics.HCENTER|Graphics.TOP);
      g.setColor(0xff0000);
      g.drawString("1.Flashlight",getWidth() / 2 - 1,5 - 1,Graphics.HCENTER|Graphics.TOP);
      g.drawString("2.Disco Mode",getWidth() / 2 - 1,5 + MainMenuH - 1,Graphics.HCENTER|Graphics.TOP);
      g.drawString("3.Mirror Mode",getWidth() / 2 - 1,5 + 2 * MainMenuH - 1,Graphics.HCENTER|Graphics.TOP);
      g.drawString("5.Exit",getWidth() / 2 - 1,5 + 4 * MainMenuH - 1,Graphics.HCENTER|Graphics.TOP);
    }
    if (menuState == 5)
    {
      g.setFont(font);
      g.setColor(0,0,0);
      g.drawString("1.Flashlight",getWidth() / 2,5,Graphics.HCENTER|Graphics.TOP);
      g.drawString("2.Disco Mode",getWidth() / 2,5 + MainMenuH,Graphics.HCENTER|Graphics.TOP);
      g.drawString("3.Mirror Mode",getWidth() / 2,5 + 2 * MainMenuH,Graphics.HCENTER|Graphics.TOP);
      g.drawString("4.Help",getWidth() / 2,5 + 3 * MainMenuH,Graphics.HCENTER|Graphics.TOP);
      g.drawString("5.Exit",getWidth() / 2,5 + 4 * MainMenuH,Graphics.HCENTER|Graphics.TOP);
      if ((System.currentTimeMillis() % 300) < 150)
      g.setColor(0xffffff);
      else g.setColor(0xaa0000);
      g.drawString("5.Exit",getWidth() / 2 - 1,5 + 4 * MainMenuH - 1,Graphics.HCENTER|Graphics.TOP);
      g.setColor(0xff0000);
      g.drawString("1.Flashlight",getWidth() / 2 - 1,5 - 1,Graphics.HCENTER|Graphics.TOP);
      g.drawString("2.Disco Mode",getWidth() / 2 - 1,5 + MainMenuH - 1,Graphics.HCENTER|Graphics.TOP);
      g.drawString("3.Mirror Mode",getWidth() / 2 - 1,5 + 2 * MainMenuH - 1,Graphics.HCENTER|Graphics.TOP);
      g.drawString("4.Help",getWidth() / 2 - 1,5 + 3 * MainMenuH - 1,Graphics.HCENTER|Graphics.TOP);
    }
    if (menuState == 6)
    {
      g.setFont(font);
      drawBox(0,0,127,127,g);
      g.setColor(0xdddddd);
      
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      
      // Centres the three 20-pixel lines vertically: at height 128, h is 34, giving rows at 34, 54
      // and 74.
      int h = (getHeight() - 60) / 2;
      
      int x = getWidth() / 2;
      
      g.drawString("Shortcuts:1,2,3,4,5", x, 0 + h, Graphics.HCENTER|Graphics.TOP);
      g.drawString("Left menu key:", x, 20 + h, Graphics.HCENTER|Graphics.TOP);
      g.drawString("Show/Hide menu", x, 40 + h, Graphics.HCENTER|Graphics.TOP);
    }
    
    if (menuState == 7)
    {
      g.setFont(font);
      drawBox(0,0,127,127,g);
      g.setColor(0xdddddd);
      g.drawString("  APOKER", 2, 2, Graphics.LEFT|Graphics.TOP);
      
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      g.drawString("www.studio.example", 2, 18, Graphics.LEFT|Graphics.TOP);

      g.setFont(font);
      g.drawString("Alex Popescu", 2, 36, Graphics.LEFT|Graphics.TOP);
      g.drawString("Radu Ionescu", 2, 50, Graphics.LEFT|Graphics.TOP);
      g.drawString("(c)2004 STUDIO", 2, 100, Graphics.LEFT|Graphics.TOP);
    }
    
    // Copies the finished offscreen frame to the real screen in one step.
    if (!isDoubleBuffered())
    gr.drawImage(buffer,0,0,Graphics.TOP|Graphics.LEFT);
  }

  protected void keyPressed(int k)
  {
    switch (k)
    {
    case -1: //UP
    // UP moves the highlight up and wraps from item 1 to 5; from any state of 1 or less it also
    // lands on 5, which opens the menu.
    if (menuState > 1) menuState--;
    else menuState = 5;
    break;
    case -2: //DOWN
    // DOWN moves the highlight only while a menu state is active, wrapping 5 back to 1; it does
    // nothing when no menu is shown or while paused.
    if ((menuState < 5) && (menuState > 0)) menuState++;
    else if (menuState > 0) menuState = 1;
    break;
    case KEY_NUM5: menuState = 5; break;
    case KEY_NUM4: menuState = 6; break;
    case -7: //MENU
    // Toggles between the hidden menu and item 1; from pause or the help page it hides everything.
    if (menuState == 0) menuState = 1;
    else if (menuState != 0) menuState = 0;
    break;
    case -6: //SELECT
    // All the else branches attach to the inner if, so SELECT does nothing while menuState is 0.
    // Choosing a mode leaves the menu open, Help switches to page 6, and SELECT on page 6 returns
    // to item 4.
    if (menuState != 0)
    if (menuState == 1) mode = 1;
    else if (menuState == 2) mode = 2;
    else if (menuState == 6) menuState = 4;
    else if (menuState == 3) mode = 3;
    else if (menuState == 4) menuState = 6;
    else if (menuState == 5)
    {
      onExit();
      // Only a flag is set here; the run thread notices it after its current frame and ends the
      // midlet.
      exitRequested = true;
    }
    break;
    case KEY_POUND: if (menuState != 0) { } break;
    case KEY_STAR: if (menuState != 0) { } break;
    case KEY_NUM0: if (menuState != 0) { } break;
    case KEY_NUM1: mode = 1; break;
    case KEY_NUM2: mode = 2; break;
    case KEY_NUM3: mode = 3; break;
    }
    
    // Raw key codes were handled above; this maps the same press to a portable game action, which
    // is kept until the key is released.
    switch (getGameAction(k))
    {
    case UP: keyAction = UP; break; 
    case DOWN: keyAction = DOWN; break; 
    case LEFT: keyAction = LEFT; break; 
    case RIGHT: keyAction = RIGHT; break; 
    case FIRE: keyAction = FIRE; break; 
    }
  }

  protected void keyReleased(int k)
  {
    keyAction = 0;
  }
  
  protected void hideNotify()
  {
    // Any interruption, such as an incoming call, switches the display to the blinking pause
    // screen until the menu key is pressed.
    menuState = -1;
  }
}
