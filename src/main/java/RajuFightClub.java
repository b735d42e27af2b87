/*
 * MIDlet entry point that creates the game screen, loads its assets during construction, shows it
 * on start, and forwards vibration requests to the device.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class RajuFightClub extends MIDlet {
   private GameScreen gameScreen = new GameScreen(this);
   private Display display = Display.getDisplay(this);

   public RajuFightClub() {
      this.gameScreen.loadAssets();
   }

   public void startApp() {
      this.display.setCurrent(this.gameScreen);
   }

   public void destroyApp(boolean unconditional) {
   }

   public void pauseApp() {
   }

   /**
    * Duration is in milliseconds, as MIDP's Display.vibrate expects.
    */
   public void vibrate(int duration) {
      this.display.vibrate(duration);
   }
}
