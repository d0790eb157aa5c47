/*
 * Moves from one screen to another by loading the target's entries into the canvas's sprite slots,
 * then calling the target's loadData and making it currentScreen. In immediate mode each paint
 * draws a progress bar and loads one entry; otherwise a single paint loads everything. Entries go
 * into slots after any already filled, because this code never calls resetSprites.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class LoadingScreen extends ScreenBase {

    int canvasWidth;
    int canvasHeight;
    ScreenBase fromState;
    ScreenBase toState;
    int itemCount;
    boolean immediate = true;

    public void loadData(GameCanvas canvas) {
        gameUtil = canvas;
        canvasWidth = GameCanvas.screenWidth;
        canvasHeight = GameCanvas.screenHeight;
    }

    /**
     * Always uses the progress-bar mode.
     */
    public boolean enter(ScreenBase from, ScreenBase to) {
        return enterState(from, to, true);
    }

    public void reset2() {
    }


    /**
     * Returns false only for a null target. The source is updated before leaving it, and a target
     * with no entries is finished at once without this screen ever being shown.
     */
    public boolean enterState(ScreenBase from, ScreenBase to, boolean immediate) {

        if (to == null) {
            return false;
        }
        fromState = from;
        toState = to;
        this.immediate = immediate;

        if (fromState != null)
            fromState.update();
        itemCount = toState.entries.size();
        if (itemCount <= 0) {
            finish();
        } else {
            gameUtil.currentScreen = this;
            frameCount = 0;
        }
        return true;
    }

    private boolean loadNextItem() {
        if (frameCount < itemCount) {
            String spriteName = (String) toState.entries.elementAt(frameCount);
            gameUtil.addSprite(spriteName);
            frameCount++;
            return true;
        }
        return false;
    }

    /** Loads one entry per frame behind a progress bar, or all entries at once when not immediate. */
    public void paint(Graphics g) {

        // Loads every entry in one paint and hands over before anything is drawn.
        if (!immediate) {
            for (int i = 0; i < itemCount; i++) {
                loadNextItem();
            }
            finish();
            return;
        }
        // With 3 entries, paints show 0/3, 1/3 and 2/3 while loading, and the fourth paint shows
        // 3/3 and finishes.
        drawProgress(frameCount, itemCount);
        if (!loadNextItem()) {
            finish();
        }

    }

    public void update() {
    }

    public void keyPressed(int keys) {
    }

    public void keyReleased(int cmdId) {

    }

    /**
     * On 176x204 the frame is 105 by 15 at (35, 112), and the fill is 102*idx/total wide: 2 of 4
     * gives 51.
     */
    private void drawProgress(int idx, int total) {
        gameUtil.graphics.setColor(0);
        gameUtil.graphics.fillRect(0, 0, canvasWidth, canvasHeight);
        gameUtil.graphics.setColor(16777215);
        gameUtil.graphics.setFont(Font.getDefaultFont());
        gameUtil.graphics.drawString("读取...", canvasWidth / 5, canvasHeight / 2 - 4, 36);
        gameUtil.graphics.drawRect(canvasWidth / 5, (canvasHeight / 2) + 10, (canvasWidth * 3) / 5, 15);
        gameUtil.graphics.fillRect((canvasWidth / 5) + 2, canvasHeight / 2 + 10 + 2, ((((canvasWidth * 3) / 5) - 3) * idx) / total, 12);
    }

    /**
     * loadData runs before the switch, so the target is ready for its first tick and paint.
     */
    private void finish() {
        if (toState != null) {
            toState.loadData(gameUtil);
            gameUtil.currentScreen = toState;
        }
    }
}
