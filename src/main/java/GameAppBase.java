/*
 * Acts as the MIDlet entry point. The constructor records whether the "sanguo" record store exists
 * and publishes the instance that GameCanvas resource helpers read. startApp builds the GameCanvas
 * and starts its loop thread on the first start, and on later starts only shows it again.
 * destroyApp drops the static references, and saveExists caches the store check.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class GameAppBase extends MIDlet implements CommandListener {

    public GameCanvas gameCanvas;
    static GameAppBase instance = null;
    static boolean saveExists;


    /**
     * Clears saveExists whether or not deletion succeeds, including when no store exists.
     */
    public static void deleteSave() {
        try {
            RecordStore.deleteRecordStore("sanguo");
            saveExists = false;
        } catch (Exception e) {
            saveExists = false;
        }
    }

    /**
     * Opening with create set to false makes a missing store throw, which leaves saveExists false;
     * an existing store is closed at once.
     */
    public static void checkSave() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("sanguo", false);
            rs.closeRecordStore();
            saveExists = true;
        } catch (Exception e) {
            saveExists = false;
        }
    }

    public GameAppBase() {
        super();


        checkSave();
        instance = this;

    }


    protected void pauseApp() {


    }


    protected void startApp()
            throws MIDletStateChangeException {

        // A null canvas means first start; resuming must not create a second canvas or loop
        // thread.
        if (gameCanvas == null) {
            gameCanvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(gameCanvas);
            gameCanvas.startThread();
        } else
            Display.getDisplay(this).setCurrent(gameCanvas);

    }

    /**
     * Every command exits, whichever one was chosen.
     */
    public void commandAction(Command c, Displayable s) {
        notifyDestroyed();

    }

    protected void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
        // Clearing both statics lets a later construction start from a clean state.
        instance = null;
        GameCanvas.instance = null;
        gameCanvas = null;
    }
}
