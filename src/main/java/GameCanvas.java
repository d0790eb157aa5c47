/*
 * Runs the game on a MIDP canvas. A loop thread ticks currentScreen, repaints it synchronously and
 * paces frames to about 30 ms, while key events are remapped and sent to the same screen. Screens
 * share the canvas through currentScreen, a Graphics that is set only during paint, and a pool of
 * twelve sprite slots that LoadingScreen fills. Static helpers cover random numbers, bitmap-font
 * text, resource and string-table reading, MMAPI sound and in-place PNG palette recolouring.
 * Resource helpers need GameAppBase.instance set, and the text helpers need loadFonts first.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDletStateChangeException;

class GameCanvas extends Canvas implements Runnable, CommandListener {


    /**
     * While this is false, the constructor switches the canvas to full-screen mode.
     */
    static boolean fullScreen = false;
    static boolean debugMode = false;
    /**
     * Sound index whose player loops in playSound and is created in advance by the constructor;
     * through soundIds it uses file 7.
     */
    public static byte bgmSoundId = 13;

    /**
     * Target frame length in milliseconds; run waits out whatever part of it tick and repaint did
     * not use.
     */
    static final int FRAME_DELAY = 30;
    static GameCanvas instance;
    static boolean soundEnabled;
    final boolean fastMode;
    final boolean lowMemory;
    public long lastKeyTime;
    /**
     * Mapped code of the key currently down, or -99 after release; isKeyHeld compares against it.
     */
    int lastKey;

    /**
     * Index 0 or 1 picks a bitmap font, and the same index picks the row of rangeStart, rangeEnd
     * and glyphIndex.
     */
    public static AnimatedSprite fonts[] = new AnimatedSprite[2];
    public static AnimatedSprite menuFont;
    public static final short rangeStart[] = {(short) '-', (short) '+'};
    public static final short rangeEnd[] = {(short) '9', (short) '9'};
    /**
     * Row idx is indexed by ch - rangeStart[idx]; an entry is the font's frame for that character,
     * and -1 sends the character to the system font.
     */
    public static final byte glyphIndex[][] = {{10, 11, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {12, -1, 11, -1, 10, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9}};

    public static Player players[];
    /**
     * Maps a sound index to resource file "<n>.sound" and to slot n of players; indices can share
     * a file, as 3 and 4 both use file 4.
     */
    public static final byte soundIds[] = {0, 1, 0, 4, 4, 3, 0, 2, 0, 0, 0, 5, 6, 7};
    GameAppBase app;
    boolean useNativeSize = false;
    static boolean firstRun = true;
    static String version = "Ver 1.0";
    boolean redrawPending = false;
    public Image image;

    public Graphics graphics;
    /**
     * Number of sprite slots filled since the last resetSprites; addSprite writes at this slot.
     */
    short nextSlot;
    /**
     * Position cycled by nextSprite, 1-based so that 0 means not yet started.
     */
    short spriteCursor;
    static final byte SPRITE_COUNT = 12;
    SpriteFrame[] sprites;
    public ScreenBase currentScreen;
    Thread gameThread;
    /**
     * Milliseconds of running time accumulated by stopThread and subtracted again by startThread.
     */
    private long pausedTotal;
    private long elapsedMark;
    private long lastTick;
    private long frameCounter;
    private int mouseX;
    private int mouseY;
    /**
     * Logical screen size, fixed at 176x204 unless useNativeSize is set; used for clipping and
     * repaint.
     */
    static int screenHeight;
    static int screenWidth;
    WarMapScreen mapScreen;
    GameMenuPage titleScreen;
    LoadingScreen loadingScreen;
    BattleScreen battleScreen;
    static final String EMPTY = "";
    Command leftCommand;
    Command rightCommand;
    /**
     * Set by hideNotify so that only the next showNotify restores savedScreen.
     */
    boolean pendingRestore;


    /**
     * Returns a value from a to b inclusive: with a=2 and b=5 the span is 4, so a random 10 gives
     * 10 % 4 + 2 = 4.
     */
    public static int randomRange(int a, int b) {
        int value = random.nextInt();
        if (value < 0)
            value = -value;

        return (value % ((b + 1) - a)) + a;
    }

    /**
     * Range is 0 to ceiling inclusive, since randomRange includes its upper bound.
     */
    public static final int randomBelow(int ceiling) {
        return randomRange(0, ceiling);
    }

    /**
     * True with chance 1 in v+1; v=3 draws 0..3 and succeeds only on 3.
     */
    public static boolean randomIs(int v) {
        int r = randomRange(0, v);
        if (v == r) {
            return true;
        }
        return false;
    }

    /**
     * Draws 0..100 and succeeds above threshold: threshold 70 succeeds on 71..100, 30 of 101
     * values.
     */
    public static boolean chanceBelow100(int threshold) {
        int r = randomRange(0, 100);
        if (threshold < r) {
            return true;
        }
        return false;
    }

    public static void clearCache() {
    }


    /**
     * OK acts as the right soft key, any other command as the left.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == Command.OK)
            currentScreen.keyPressed(KEY_RIGHT_SOFT);
        else
            currentScreen.keyPressed(KEY_LEFT_SOFT);

    }

    /**
     * Game key codes that mapKey produces and screens receive; unmapped raw codes reach screens
     * unchanged.
     */
    static final int KEY_NONE = 0;
    static final int KEY_LEFT_SOFT = -7;
    static final int KEY_RIGHT_SOFT = -6;
    static final int KEY_FIRE = -5;
    static final int KEY_UP = -1;
    static final int KEY_DOWN = -2;
    static final int KEY_LEFT = -3;
    static final int KEY_RIGHT = -4;

    static final int KEY_SPECIAL = -11;

    static final int KEY_ONE = 1;
    static final int KEY_THREE = 3;

    public static Random random = new Random();
    static ScreenBase savedScreen = null;
    /**
     * Map screenState saved by hideNotify and given back by showNotify.
     */
    byte savedMenuMode;
    boolean exitRequested;

    public final boolean isTouchEnabled() {
        return false;
    }

    public final boolean isKeyHeld(int key) {
        // True only while the same mapped key stays down and at least 400 ms have passed since
        // lastKeyTime.
        return lastKey == key && System.currentTimeMillis() - lastKeyTime >= 400L;
    }

    /**
     * Copies the whole resource one byte at a time; any failure, including a missing resource,
     * returns null.
     */
    public static final byte[] readResourceBytes(String name) {
        byte[] bytes = null;

        try {
            InputStream in = GameAppBase.instance.getClass().getResourceAsStream("/" + name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            int read;
            while ((read = in.read()) != -1) {
                out.write(read);
            }

            bytes = out.toByteArray();
            out.close();
            in.close();
        } catch (Exception e) {
        }

        return bytes;
    }


    /**
     * Adds the leading slash and the .png suffix, so callers pass a bare name; returns null on
     * IOException.
     */
    public static final Image loadImage(String resourcePath) {
        Image img = null;
        try {
            img = Image.createImage("/" + resourcePath + ".png");
        } catch (IOException ioe) {
        }
        return img;
    }


    /**
     * Plays the sound mapped to the given index; the background track loops.
     */
    public static void playSound(byte soundIndex) {
        if (!soundEnabled) {
            return;
        }

        // Prefetched players are closed first, so a started looping track keeps playing until its
        // own slot is reused.
        closePlayers();
        byte soundFile = soundIds[soundIndex];

        try {
            System.out.println(soundFile + " llklklklklklklkl");
            try {
                // A player still started in this slot, such as the looping track, is closed first.
                if (players[soundFile] != null)
                    players[soundFile].close();
                // Files below 5 are WAV and the rest MIDI: index 3 gives file 4 as WAV, and index
                // 13 gives file 7 as MIDI.
                if (soundFile < 5)
                    players[soundFile] = Manager.createPlayer(openResource(soundFile + ".sound"), "audio/x-wav");
                else
                    players[soundFile] = Manager.createPlayer(openResource(soundFile + ".sound"), "audio/midi");

            } catch (Exception e) {
                return;
            }
            // Only the background index loops forever; every other sound plays once.
            if (soundIndex == bgmSoundId) {
                players[soundFile].setLoopCount(-1);
            }
            players[soundFile].start();
        } catch (MediaException e) {
            e.printStackTrace();
        }

    }

    /**
     * Closes only players in the PREFETCHED state; closed players stay in the array until
     * playSound replaces them.
     */
    public static void closePlayers() {
        try {
            for (int index = 0; index < players.length; index++) {
                if (players[index] != null) {
                    if (players[index].getState() == Player.PREFETCHED) {
                        players[index].close();
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public static void stopSound(byte soundIndex) {
        try {
            byte soundFile = soundIds[soundIndex];
            players[soundFile].stop();
        } catch (MediaException e) {
        }

    }

    /**
     * Returns null when the lookup fails; callers such as Manager.createPlayer get that null.
     */
    public static final InputStream openResource(String name) {
        InputStream stream = null;

        try {
            stream = GameAppBase.instance.getClass().getResourceAsStream("/" + name);
        } catch (Exception e) {
        }

        return stream;
    }

    /**
     * Draws character by character and advances x by the font's anchorX as a fixed glyph width.
     * Characters outside the row's range are skipped without advancing.
     */
    public static final void drawBitmapText(Graphics g, String txt, int x, int y, int idx) {

        int len = txt.length();

        for (int i2 = 0; i2 < len; i2++) {
            char ch;
            if ((ch = txt.charAt(i2)) >= rangeStart[idx] && ch <= rangeEnd[idx]) {
                byte glyph;
                // For font 0, '5' sits at offset 8 of the row, which gives frame 5.
                if ((glyph = glyphIndex[idx][ch - rangeStart[idx]]) != -1) {
                    fonts[idx].setFrame(glyph);
                    fonts[idx].drawEffect(g, x, y);
                    x += ((GameCanvas.fonts[idx]).anchorX);
                } else {
                    // A -1 entry is drawn with the current system font at anchor 20 (TOP|LEFT) and
                    // advances by that font's own width.
                    byte[] bytes = new byte[]{(byte) ch};
                    String text = new String(bytes);
                    g.drawString(text, x, y, 20);
                    x += g.getFont().stringWidth(text);
                }
            } 
        }

    }

    // Anchor bits: 8 right, 1 horizontal centre, 32 bottom, 2 vertical centre
    public static final void drawAlignedText(Graphics g, String txt, int x, int y, int idx, int align) {
        // Widths come from textWidth, so with a 5-pixel font "123" is 15 wide and centring at x=88
        // starts at 81.
        if ((align & 8) != 0) {
            x = x - textWidth((byte) idx, txt);
        } else if ((align & 1) != 0) {
            x = x - (textWidth((byte) idx, txt) / 2);
        }

        if ((align & 32) != 0) {
            y = y - fontHeight((byte) idx);
        } else if ((align & 2) != 0) {
            y = y - (fontHeight((byte) idx) / 2);
        }

        drawBitmapText(g, txt, x, y, idx);
    }

    /**
     * Maps a single-bit mask to a numeric key code (50 to 57, 48 and 49, or 51) and asks the
     * platform for its name; an unmatched mask passes 0.
     */
    public final String keyNameFor(int keyMask) {
        int keyCode = 0;

        switch (keyMask) {
            case 1:
                keyCode = 50;
                break;
            case 2:
                keyCode = 56;
                break;
            case 4:
                keyCode = 52;
                break;
            case 8:
                keyCode = 54;
                break;
            case 16:
                keyCode = 53;
                break;
            case 32:
                keyCode = 48;
                break;
            case 64:
                keyCode = 49;
                break;
            case 128:
                keyCode = 51;
                break;
            case 256:
                keyCode = 55;
                break;
            case 512:
                keyCode = 57;
                break;
        }

        return super.getKeyName(keyCode);
    }


    /**
     * Must run before drawBitmapText, textWidth or fontHeight, because they read fonts[idx]
     * without a null check.
     */
    public static final void loadFonts() {
        fonts[0] = new AnimatedSprite("chars", false, 1);
        fonts[1] = new AnimatedSprite("lchars", false, 1);
    }


    public static final void setGraphicsColor(Graphics g, int c) {
        g.setColor(c);
    }


    public static final int nextRandom() {
        return random.nextInt();
    }

    /**
     * Counts every character at the font's glyph width, including those drawn with the system font
     * or skipped.
     */
    public static final int textWidth(byte idx, String txt) {
        return (fonts[idx].anchorX) * txt.length();
    }

    public static final int fontHeight(byte idx) {
        return fonts[idx].anchorY;
    }

    /**
     * Sets up every shared part before any screen runs: fonts and icon, an 8-slot player array,
     * screen size, the sprite pool and the four screens. The order at the end matters, because
     * loadData gives LoadingScreen the canvas before enterState uses it.
     */
    protected GameCanvas(GameAppBase base) {
        this.fastMode = false;
        this.lowMemory = false;
        this.image = null;
        this.graphics = null;
        this.nextSlot = 0;
        this.spriteCursor = 0;
        this.currentScreen = null;
        this.gameThread = null;
        this.lastTick = -1L;
        this.frameCounter = 0L;
        this.mouseX = 0;
        this.mouseY = 0;
        this.mapScreen = null;
        this.titleScreen = null;
        this.loadingScreen = null;
        this.battleScreen = null;
        this.pendingRestore = false;
        this.savedMenuMode = 100;
        this.exitRequested = false;

        if (!fullScreen)
            this.setFullScreenMode(true);


        this.app = base;
        GameCanvas.instance = this;
        menuFont = new AnimatedSprite("menu1", false, 1);
        GameMenuPage.arrowSprite = new AnimatedSprite("ico", false, 1);
        // Eight slots cover sound files 0 to 7, the highest number in soundIds.
        GameCanvas.players = new Player[8];

        try {
            // Pre-creates the background track, file 7 as MIDI; a failure leaves the slot null.
            GameCanvas.players[GameCanvas.soundIds[GameCanvas.bgmSoundId]] = Manager.createPlayer(GameCanvas.openResource(new StringBuffer().append(GameCanvas.soundIds[GameCanvas.bgmSoundId]).append(".sound").toString()), "audio/midi");
        } catch (MediaException e) {
        } catch (IOException e) {
        }

        try {
            String appVersion = this.app.getAppProperty("MIDlet-Version");
            if (appVersion != null) {
                // Keeps the first three characters, so "1.2.0" becomes "Ver 1.2"; a value shorter
                // than three throws and falls back to "Ver 1.0".
                version = "Ver " + appVersion.substring(0, 3);
            }
        } catch (Exception e) {
            version = "Ver 1.0";
        }

        if (this.useNativeSize) {
            screenHeight = this.getHeight();
            screenWidth = this.getWidth();
        } else {
            screenHeight = 204;
            screenWidth = 176;
        }

        this.sprites = new SpriteFrame[SPRITE_COUNT];

        int i;
        for (i = this.sprites.length - 1; i >= 0; --i) {
            this.sprites[i] = new SpriteFrame();
        }

        this.mapScreen = new WarMapScreen();
        this.titleScreen = new GameMenuPage();
        this.loadingScreen = new LoadingScreen();
        this.battleScreen = new BattleScreen();
        this.loadingScreen.loadData(this);
        this.titleScreen.startIntro(GameMenuPage.logoState);
        // Not immediate, so the title screen's entries load in a single paint without a progress
        // bar.
        this.loadingScreen.enterState((ScreenBase) null, this.titleScreen, false);
    }

    /**
     * Releases all twelve slots and rewinds both counters, so the next addSprite writes slot 0
     * again.
     */
    protected void resetSprites() {
        int i;
        for (i = this.sprites.length - 1; i >= 0; --i) {
            this.sprites[i].release();
        }

        this.spriteCursor = this.nextSlot = 0;
    }

    /**
     * Between resets at most SPRITE_COUNT loads fit; the next one indexes past the array. A failed
     * load still uses up its slot.
     */
    protected SpriteFrame addSprite(String name) {
        this.sprites[this.nextSlot].load(name);
        ++this.nextSlot;
        return this.sprites[this.nextSlot - 1];
    }

    /**
     * Cycles spriteCursor through 1..nextSlot, so with 3 loaded sprites it returns slots 0, 1, 2,
     * then 0 again; with none loaded it returns slot 0.
     */
    protected SpriteFrame nextSprite() {
        ++this.spriteCursor;
        if (this.spriteCursor > this.nextSlot) {
            this.spriteCursor = 1;
        }

        return this.sprites[this.spriteCursor - 1];
    }

    /**
     * Returns null for indices outside 0..11 instead of throwing.
     */
    protected SpriteFrame getSprite(int index) {
        return index >= 0 && index < SPRITE_COUNT ? this.sprites[index] : null;
    }

    protected void showNotify() {

        if (pendingRestore) {
            // Only a screen stored by hideNotify comes back; a first showing keeps its screen.
            this.currentScreen = savedScreen;

            // The title screen at pageState 0 is restored with no further change.
            if (!(this.currentScreen.equals(titleScreen) && titleScreen.pageState == 0))
                if (this.currentScreen.equals(this.mapScreen)) {
                    this.mapScreen.flagWon = false;
                    this.mapScreen.screenState = this.savedMenuMode;
                    // A saved map state 2 resumes as state 4 rather than as 2.
                    if (this.mapScreen.screenState == 2) {
                        this.mapScreen.screenState = 4;
                    }
                } else if (this.currentScreen.equals(battleScreen)) {
                    this.battleScreen.paused = false;
                }

            pendingRestore = false;
        }
    }

    /**
     * Saves the screen and freezes it: the map gets flagWon set and its screenState recorded, and
     * the battle is paused. showNotify reverses this only while pendingRestore is set.
     */
    protected void hideNotify() {
        if (this.currentScreen == null) {
            return;
        }
        savedScreen = this.currentScreen;
        if (!(this.currentScreen.equals(titleScreen) && titleScreen.pageState == 0)) {
            if (this.currentScreen.equals(this.mapScreen)) {
                this.mapScreen.flagWon = true;
                this.savedMenuMode = this.mapScreen.screenState;
            } else if (this.currentScreen.equals(battleScreen)) {
                this.battleScreen.paused = true;
            }
        }
        pendingRestore = true;
    }

    public int getMenuValue() {
        return this.mapScreen.progress;
    }

    /**
     * graphics and canvasGraphics are valid only inside this call, so drawing helpers work only
     * from the screen's paint.
     */
    protected void paint(Graphics g) {
        if (this.currentScreen == null) {
            return;
        }

        this.graphics = g;
        this.currentScreen.canvasGraphics = g;
        this.graphics.setClip(0, 0, screenWidth, screenHeight);
        this.currentScreen.paint(g);


        this.graphics = null;
        this.currentScreen.canvasGraphics = null;
    }

    public void startThread() {
        // Subtracting the accumulated total carries earlier running time over: stopping at 5000
        // after starting at 1000 leaves pausedTotal 4000, and restarting at 9000 sets the mark to
        // 5000.
        this.elapsedMark = System.currentTimeMillis() - this.pausedTotal;
        (this.gameThread = new Thread(this)).start();
    }

    public void stopThread() {
        this.pausedTotal = System.currentTimeMillis() - this.elapsedMark;
        // run's loop checks this reference, so clearing it ends the loop after the current frame.
        this.gameThread = null;
    }

    public void requestExit() {
        this.exitRequested = true;
    }

    /**
     * Called once per frame by run. serviceRepaints makes paint complete before the frame timing
     * is taken, and an exit request is handled only after that paint.
     */
    public void checkExit() {
        if (currentScreen == null) {
            return;
        }
        this.repaint(0, 0, screenWidth, screenHeight);
        this.serviceRepaints();

        if (exitRequested) {
            // Stopping the loop first keeps later frames from touching screens that are then set
            // to null.
            this.stopThread();
            this.app.notifyDestroyed();
            mapScreen = null;
            titleScreen = null;
            currentScreen = null;
            battleScreen = null;
            System.gc();
            try {
                this.app.destroyApp(true);
            } catch (MIDletStateChangeException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Clips to the srcW by srcH window at (srcX, srcY) and offsets img so that its pixel (fullW,
     * fullH) lands at (srcX, srcY); afterwards the full-screen clip is restored.
     */
    public void drawImageClipped(int srcX, int srcY, int srcW, int srcH, int fullW, int fullH, Image img) {
        if (img != null && this.graphics != null) {
            this.graphics.setClip(srcX, srcY, srcW, srcH);
            this.graphics.drawImage(img, srcX - fullW, srcY - fullH, 20);
            this.graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    public void drawSpriteFull(int sx, int sy, int sw, int sh, int tx, int ty, int anchor, Image srcImg, Graphics g, int dx, int dy, int fullW) {
    }

    /**
     * Uses graphics without a null check, so it must be called during paint; anchors 36 and 40 are
     * BOTTOM|LEFT and BOTTOM|RIGHT.
     */
    public void drawTitleBar(String left, String right) {
        this.graphics.setColor(0);
        this.graphics.drawString(left, 0, screenHeight, 36);
        this.graphics.drawString(right, screenWidth, screenHeight, 40);
    }


    protected void keyPressed(int keyCode) {

        // The same mapped code is stored for isKeyHeld and sent to the screen.
        lastKey = mapKey(keyCode);

        currentScreen.keyPressed(mapKey(keyCode));
    }

    protected void keyReleased(int keyCode) {
        currentScreen.keyReleased(mapKey(keyCode));
        lastKey = -99;
    }

    /**
     * The native and fixed-size modes read raw codes differently: natively -6 and -7 swap soft
     * keys, while in fixed mode a raw -6 means down and -5 means right. Digits 2, 4, 5, 6 and 8
     * become directions or fire, and 1 and 3 become KEY_ONE and KEY_THREE.
     */
    private int mapKey(int keyCode) {
        if (this.useNativeSize) {
            switch (keyCode) {
                case -7:
                    keyCode = -6;
                    break;
                case -6:
                    keyCode = -7;
                    break;
                case -5:
                case 53:
                    keyCode = -5;
                    break;
                case -4:
                case 54:
                    keyCode = -4;
                    break;
                case -3:
                case 52:
                    keyCode = -3;
                    break;
                case -2:
                case 56:
                    keyCode = -2;
                    break;
                case -1:
                case 50:
                    keyCode = -1;
                    break;
                case 49:
                    keyCode = 1;
                    break;
                case 51:
                    keyCode = 3;
            }
        } else {
            switch (keyCode) {
                case -22:
                case 22:
                    keyCode = -6;
                    break;
                case -21:
                case 21:
                    keyCode = -7;
                    break;
                case -20:
                case 20:
                case 53:
                    keyCode = -5;
                    break;
                case -6:
                case 6:
                case 56:
                    keyCode = -2;
                    break;
                case -5:
                case 5:
                case 54:
                    keyCode = -4;
                    break;
                case -2:
                case 2:
                case 52:
                    keyCode = -3;
                    break;
                case -1:
                case 1:
                case 50:
                    keyCode = -1;
                    break;
                case 49:
                    keyCode = 1;
                    break;
                case 51:
                    keyCode = 3;
            }
        }

        return keyCode;
    }

    public void run() {
        try {
            // Battle assets load once, before the first frame, and a failure is ignored.
            this.battleScreen.loadAssets();
        } catch (Exception e) {
        }

        Thread current = Thread.currentThread();

        try {
            // The loop exits when stopThread clears gameThread or when a new thread replaces it.
            while (current == this.gameThread) {
                long start = System.currentTimeMillis();
                if (this.currentScreen != null) {
                    this.currentScreen.tick();
                }

                this.checkExit();
                long elapsed = System.currentTimeMillis() - start;
                // A frame that took 12 ms waits 18 ms; one that took 30 ms or more only yields.
                if (elapsed < FRAME_DELAY) {
                    synchronized (this) {
                        this.wait(FRAME_DELAY - elapsed);
                    }
                } else {
                    Thread.yield();
                }
            }
        } catch (InterruptedException e) {
        }

    }


    /**
     * Changes the palette chunk in place and rewrites its CRC. The chunk is found at the first
     * match of three type bytes; it starts four bytes earlier with a big-endian length and falls
     * back to offset 33 when there is no match. Mode 0 greys every entry except 244,244,230, mode
     * 1 keeps the colours, and other modes remap entries found in colorTable[1].
     */
    public static final void recolorPng(byte[] data, int mode) {
        // Locate the color chunk so we can remap palette or grayscale the image.
        int chunkIndex = 33;
        int scanEnd = data.length - 3;
        for (int scan = 0; scan < scanEnd; scan++) {
            if (data[scan] == 0x50 && data[scan + 1] == 0x4C && data[scan + 2] == 0x54) {
                chunkIndex = scan - 4;
                break;
            }
        }

        int chunkPtr = chunkIndex;
        int chunkLength = ((data[chunkPtr] & 0xFF) << 24 | (data[chunkPtr + 1] & 0xFF) << 16 | (data[chunkPtr + 2] & 0xFF) << 8 | (data[chunkPtr + 3] & 0xFF)) & 0xFFFFFFFF;
        chunkPtr += 4;
        int crc = 0xFFFFFFFF;
        // The CRC covers the four type bytes and then the data, starting from all ones.
        for (int t = 0; t < 4; t++) {
            crc = crc32Update(data[chunkPtr + t], crc);
        }

        chunkPtr += 4;
        int blue = 0; // temporary holder for color channels
        int green = 0;
        for (int offset = chunkPtr; offset < chunkPtr + chunkLength; offset += 3) {
            int red = data[offset] & 0xFF;
            green = data[offset + 1] & 0xFF;
            blue = data[offset + 2] & 0xFF;
            if (mode == 0) {
                if (red != 244 || green != 244 || blue != 230) {
                    // Integer average, so 30,60,91 becomes 60,60,60.
                    int gray = (red + green + blue) / 3;
                    red = gray;
                    green = gray;
                    blue = gray;
                    data[offset] = (byte) red;
                    data[offset + 1] = (byte) green;
                    data[offset + 2] = (byte) blue;
                }
            } else if (mode != 1) {
                // Map colours found in palette table 1 to the selected palette table.
                int[][] source = BattleScreen.colorTable[1];
                int[][] target = BattleScreen.colorTable[mode];
                // The first match wins; colours missing from table 1 stay as they are.
                for (int i = 0; i < source.length; i++) {
                    if (source[i][0] == red && source[i][1] == green && source[i][2] == blue) {
                        data[offset] = (byte) target[i][0];
                        data[offset + 1] = (byte) target[i][1];
                        data[offset + 2] = (byte) target[i][2];
                        break;
                    }
                }
            }
            int updated = crc32Update(data[offset], crc);
            updated = crc32Update(data[offset + 1], updated);
            crc = crc32Update(data[offset + 2], updated);
        }
        // The final inversion is written big-endian just after the data.
        crc = crc ^ 0xFFFFFFFF;
        int crcOffset = chunkIndex + 8 + chunkLength;
        data[crcOffset] = (byte) (crc >> 24);
        data[crcOffset + 1] = (byte) (crc >> 16);
        data[crcOffset + 2] = (byte) (crc >> 8);
        data[crcOffset + 3] = (byte) crc;
    }

    /**
     * Processes one byte bit by bit with the reflected CRC-32 polynomial; the caller supplies the
     * starting and final inversion.
     */
    public static final int crc32Update(byte value, int crc) {
        int temp = crc ^ (value & 0xFF);
        for (int bit = 0; bit < 8; bit++) {
            if ((temp & 1) != 0)
                temp = temp >>> 1 ^ 0xEDB88320;
            else
                temp = temp >>> 1;
        }
        return temp;
    }

    /**
     * Reads a table made of an int count, count int offsets, then length-prefixed UTF-8 strings.
     * For count 3 and index 1 it skips 4 bytes, reads offset[1], then skips 4 + offset[1] to reach
     * the string. Any failure returns null.
     */
    public static String readStringResource(String path, int index) {
        String text = null;
        try {
            InputStream res = new Object().getClass().getResourceAsStream(path);
            DataInputStream in = new DataInputStream(res);
            int count = in.readInt();
            in.skipBytes(index << 2);
            in.skipBytes(((count - index - 1) << 2) + in.readInt());
            byte[] bs = new byte[in.readInt()];
            in.readFully(bs, 0, bs.length);
            text = new String(bs, 0, bs.length, "UTF-8");
            res.close();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }


}
