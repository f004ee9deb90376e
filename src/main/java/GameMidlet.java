import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet
  extends MIDlet
{
  private static GameScreen canvas;
  public static Display display;

  public final void startApp()
  {
    // MicroEmulator answers setCurrent of the canvas that is already current with showNotify and
    // then hideNotify, which would leave the game suspended after a pause.
    if (display.getCurrent() != canvas) {
      display.setCurrent(canvas);
    }
    // Cleared only after the canvas is current, so a resume undoes the flag that pauseApp sets.
    GameScreen.suspended = false;
  }

  public final void pauseApp()
  {
    // Pausing runs the canvas's hide handling before notifying the platform.
    canvas.hideNotify();
    notifyPaused();
    GameScreen.suspended = true;
  }

  public final void destroyApp(boolean unconditional){
    // The null checks let destroyApp run again after an earlier call has already cleared both
    // fields.
    if (canvas != null) {
      GameScreen.stop();
    }
    canvas = null;
    if (display != null) {
      display.setCurrent(null);
    }
    display = null;
    notifyDestroyed();
  }

  public GameMidlet() {
    display = Display.getDisplay(this);
    try {
      // If this throws, the error is printed and passed on, so the host does not start the game
      // with no canvas.
      canvas = new GameScreen(this);
      // The game thread starts here, so the game runs before startApp is first called.
      GameScreen.gameThread.start();
    } catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException(e.toString());
    }
  }
}
