/*
 * Base for game screens. The constructor copies the canvas size from GameCanvas.instance into
 * static fields and halves it. Each subclass supplies loading, per-frame update, key handling and
 * painting. The class also holds a shared fixed-point sine table: buildSinTable must run before
 * sin or cos, because both read sinTable and cos depends on centerY, which the build sets to 90.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

abstract class ScreenBase {

    public static byte NO_VALUE = -1;
    public static final byte STATE_IDLE = 0;
    public static final byte STATE_MOVING = 1;
    public static final byte STATE_ATTACKING = 2;
    public static final byte STATE_WAITING = 3;
    public static final byte STATE_DONE = 4;
    public static final byte STATE_LOCKED = 5;
    public static final byte STATE_DEAD = 6;
    public static final byte STATE_HIDDEN = 7;
    static GameCanvas gameUtil;
    Graphics canvasGraphics;
    byte layer;
    int frameCount;
    Vector entries;
    public static int screenWidth;
    public static int screenHeight;
    public static int halfWidth;
    public static int halfHeight;

    public ScreenBase() {
        screenWidth = GameCanvas.instance.screenWidth;
        screenHeight = GameCanvas.instance.screenHeight;
        halfWidth = screenWidth >> 1;
        halfHeight = screenHeight >> 1;
    }

    public abstract void loadData(GameCanvas gameutil);

    public abstract void update();

    public abstract void keyPressed(int i);

    public abstract void keyReleased(int i);

    public void tick() {
    }
    static byte lineHeight = 20;
    static byte rowHeight = 20;
    public static String[] labels;

    /**
     * Returns the pending count and resets it to zero, so each pending value is handed out only
     * once.
     */
    public int takePending() {
        int state = this.pendingCount;
        this.pendingCount = 0;
        return state;
    }
    int pendingCount = 0;

    public abstract void paint(Graphics g);
    public static short[] sinTable = null;
    public static int angleCount = 360;
    public static int centerX = 0;

    // Builds a fixed-point sine table (scale 1024) by stepping a discrete oscillator.
    public static final void buildSinTable() {
        int i = 0;
        centerX = angleCount >> 1;
        centerY = centerX >> 1;
        sinTable = new short[angleCount];
        // With 360 angles, period is 1800000 / 31415 = 57 in integer math. Velocity starts at 1024
        // * 57, so the first step lifts position to 1024, and angle 1 gets 1024 / 57 = 17.
        int period = angleCount * 10000 / 2 / 31415;
        int velocity = 1024 * period;
        int position = 0;
        for (int angle = 0; angle < angleCount; angle++) {
            int value;
            sinTable[angle] = (short) (value = position / period);
            velocity -= value;
            position += velocity / period;
        }

        // These two entries are overwritten with exact values instead of the stepped results.
        sinTable[180] = 0;
        sinTable[270] = -1024;
    }

    public static final short sin(int i) {
        int j = i % 360;
        return sinTable[j];
    }

    public static final short cos(int i) {
        // Shifts the angle by a quarter turn, so cos(0) reads sinTable[90].
        int j = (i + centerY) % 360;
        return sinTable[j];
    }
    public static int centerY = 0;

}
