import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class S
  extends MIDlet
{
  private static a canvas;
  public static Display display;

  public final void startApp()
  {
    display.setCurrent(canvas);
    a.paused = false;
  }

  public final void pauseApp()
  {
    // Pausing runs the canvas's hide handling before notifying the platform.
    canvas.hideNotify();
    notifyPaused();
    a.paused = true;
  }

  public final void destroyApp(boolean unconditional){
    if (canvas != null) {
      a.release();
    }
    canvas = null;
    if (display != null) {
      display.setCurrent(null);
    }
    display = null;
    notifyDestroyed();
  }

  public S() {
    display = Display.getDisplay(this);
    try {
      // If this throws, canvas stays null and the error is only printed, which is why destroyApp
      // checks canvas before release.
      canvas = new a(this);
      a.worker.start();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
