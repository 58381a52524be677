/*
 * Loads a named MP3 resource into a realized, prefetched Player at construction, then plays it on
 * a new background thread for each start call so the caller is not blocked.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundBlaster implements Runnable {

    public Player player;
    public Thread thrd = new Thread(this);

    public SoundBlaster(String filename) {
        InputStream is = getClass().getResourceAsStream("/" + filename + ".mp3");
        try {
            player = Manager.createPlayer(is, "audio/mpeg");
            player.realize();
            player.prefetch();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try { is.close(); } catch (Exception e) { e.printStackTrace(); }
        }
        is = null;
    }

    public void start() {
        thrd = null;
        // A Java Thread cannot be started twice, so each call creates a new one.
        thrd = new Thread(this);
        thrd.start();
    }

    public void run() {
        try {
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
