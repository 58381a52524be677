/*
 * Ties the MIDlet lifecycle to one Engine, paused by flag and quit on destroy.
 */
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {

    public Engine Eng = null;

    public void startApp() {
        // startApp runs again on resume, so the null check keeps the existing Engine.
        if (Eng == null) {
            Eng = new Engine();
            Eng.Init(this);
        }
    }

    public void pauseApp() {
        Eng.IsPaused = true;
    }

    public void destroyApp(boolean unconditional) {
        if (Eng != null) {
            Eng.Quit();
            Eng = null;
        }
        System.gc();
    }
}
