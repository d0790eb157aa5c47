/*
 * Runs the title flow: a splash, fade and sliding-logo intro, then a cover menu with settings,
 * help and about pages, all chosen by the one pageState byte that keyPressed and paint switch on.
 * Two boolean options are kept as a single record in a record store: the constructor loads them,
 * and update and the exit item save them by rewriting the whole store. The static helpers draw
 * framed boxes, tiled fills and wrapped text, and rely on backImage and frameTheme holding values
 * before they run. loadData has to run before paint, because it binds the shared canvas graphics
 * that every paint path draws with.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameMenuPage extends ScreenBase
{

    /**
     * Tile image that drawFrame repeats for fill colour -1. It is static and is loaded when the
     * logo state finishes, so framed boxes with fill type 2 need the intro to have completed
     * first.
     */
    static Image backImage;
    Image monternetLogo;
    Image boxImage;
    Image logoImage;
    /**
     * Static, so other screens share it. The settings page draws its frames 7 and 8 on either side
     * of the selected value box.
     */
    public static AnimatedSprite arrowSprite;
    public static AnimatedSprite statusIcons;
    public Image departLogo;
    static Image coverImage;
    AnimatedSprite coverSprite;
    /**
     * True only while settings were opened through openSettings. Leaving settings then switches
     * the current screen back to mapScreen and clears the flag.
     */
    boolean settingsFromGame;
    /**
     * Set to false by cover item 0 and to true by item 1, just before exitToMenu hands control to
     * the map screen.
     */
    static boolean continueGame = false;
    public static final Font smallFont;
    static int cjkCharWidth;
    static int fontHeight;
    static final int sideMargin = 20;
    static final int tickSize = 8;
    /**
     * Intro states are numbered 20 to 22, apart from the page states 0 to 5, so a single pageState
     * byte can hold either kind.
     */
    static final byte splashState = 20;
    static final byte fadeState = 21;
    static final byte logoState = 22;
    public byte pageState;
    static final int textRevealFrames = 30;
    static final int textBaseY = 70;
    static final int footerLineHeight;
    static final byte pageSpacing = 16;
    static final byte alignLeft = 0;
    static final byte alignTop = 0;
    static final byte alignRight = 3;
    static final byte boxUnit = 11;
    static final byte boxGap = 2;
    int marginX;
    int marginY;
    static final byte stateCover = 0;
    static final byte stateSettings = 1;
    static final byte stateSettingsAlt = 2;
    static final byte stateHelp = 4;
    static final byte stateAbout = 5;
    static final byte stateBlank = 3;
    static final byte dirNone = 0;
    static final byte dirUp = 1;
    static final byte dirDown = 2;
    static final byte dirLeft = 3;
    /**
     * Cover cursor over six rows, 0 to 5. Row 5 is exit, and it is the index both handleMenuKey
     * and paintCover use.
     */
    private byte menuItem;
    /**
     * Index into optionValues of the highlighted settings row. It starts at 1, and left and right
     * toggle that entry.
     */
    private byte selectedOption;
    /**
     * Zero-based help page, kept in 0 to helpTexts.length / 7 - 1, which is 0 to 4 for 35 lines.
     */
    private byte helpPage;
    private byte[] recordBuffer;
    private SpriteFrame touchLeft;
    private SpriteFrame touchRight;
    private SpriteFrame touchCenter;
    private SpriteFrame touchUp;
    private SpriteFrame touchDown;
    private SpriteFrame touchFire;
    String slogan;
    String footerLines[];
    String helpTexts[];
    String aboutTexts[];
    String optionLabels[];
    String onOffLabels[];
    int sloganWidth;
    boolean inIntro;
    public static BattleScreen frameTheme;
    /**
     * Entry 0 is the battle-animation toggle and entry 1 the sound toggle. loadSettings and
     * saveSettings read and write one boolean per element, in index order.
     */
    public boolean optionValues[];
    final int menuItemCount;
    /**
     * Decremented on every cover paint, and music starts only while the result is still positive.
     * Starting from 2, the first frame takes it to 1 and plays, and every later frame returns
     * early.
     */
    static int coverCountdown;
    String recordStoreName;

    /**
     * Fills the text tables and defaults, then loads the stored options last, so stored values
     * replace the defaults set here.
     */
    public GameMenuPage()
    {
        marginX = 0;
        marginY = 0;
        selectedOption = 1;
        touchLeft = null;
        touchRight = null;
        touchCenter = null;
        touchUp = null;
        touchDown = null;
        touchFire = null;
        slogan = "\u79FB \u52A8 \u4E92 \u8FDE  \u65E0 \u9650 \u53EF \u80FD";
        footerLines = new String[4];
        footerLines[0] = "\u793A\u4F8B\u6E38\u620F\u5DE5\u4F5C\u5BA4";
        footerLines[1] = "\u7248 \u6743 \u6240 \u6709";
        footerLines[2] = "\u963F\u660E\u4FEE\u6539";
        footerLines[3] = "wap.portal.example";
        // 35 lines make exactly five pages of seven, which matches the fixed "/5" that paintHelp
        // prints.
        helpTexts = new String[35];
        helpTexts[0] = "";
        helpTexts[1] = "\u6E38\u620F\u63CF\u8FF0\uFF1A";
        helpTexts[2] = "\u672C\u6E38\u620F\u662F\u4E00\u6B3E\u4EE5\u4E09\u56FD\u4E3A";
        helpTexts[3] = "\u9898\u6750\u7684\u7B56\u7565\u7C7B\u6E38\u620F\u3002";
        helpTexts[4] = "\u6E38\u620F\u4E2D\u73A9\u5BB6\u53EF\u4EE5\u4ECE\u9B4F\u8700";
        helpTexts[5] = "\u5434\u4E2D\u6311\u9009\u4E00\u65B9\u52BF\u529B\u8FDB\u884C";
        helpTexts[6] = "\u6E38\u620F\uFF0C\u5B8C\u6210\u9738\u4E1A\u3002";
        helpTexts[7] = "";
        helpTexts[8] = "\u6E38\u620F\u89C4\u5219\uFF1A";
        helpTexts[9] = "\u6E38\u620F\u4EE5\u51FB\u8D25\u5176\u4ED6\u52BF\u529B\uFF0C";
        helpTexts[10] = "\u4E00\u7EDF\u5929\u4E0B\u4E3A\u76EE\u7684\u3002\u6E38\u620F";
        helpTexts[11] = "\u4E3A\u56DE\u5408\u5236\u7B56\u7565\u6E38\u620F\uFF0C\u5206";
        helpTexts[12] = "\u4E3A\u7B56\u7565\u548C\u6218\u4E89\u4E24\u5927\u90E8\u5206";
        helpTexts[13] = "\u3002";
        helpTexts[14] = "";
        helpTexts[15] = "\u64CD\u4F5C\u8BF4\u660E\uFF1A";
        helpTexts[16] = "\u65B9\u5411\u952E/2/4/6/8\u952E\uFF1A ";
        helpTexts[17] = "\u79FB\u52A8\u5149\u6807";
        helpTexts[18] = "\u53F3\u529F\u80FD\u952E/\u6570\u5B575\u952E/";
        helpTexts[19] = "\u4E2D\u5FC3\u952E\uFF1A \u786E\u5B9A";
        helpTexts[20] = "\u5DE6\u529F\u80FD\u952E\uFF1A\u53D6\u6D88";
        helpTexts[21] = "";
        helpTexts[22] = "\u64CD\u4F5C\u8BF4\u660E\uFF1A";
        helpTexts[23] = "\u5728\u57CE\u5E02\u9009\u62E9\u754C\u9762\u4E2D\uFF0C\u5DE6";
        helpTexts[24] = "\u529F\u80FD\u952E\u6682\u505C\u6E38\u620F\uFF0C\u547C\u51FA";
        helpTexts[25] = "\u6E38\u620F\u529F\u80FD\u83DC\u5355\u3002";
        helpTexts[26] = "";
        helpTexts[27] = "";
        helpTexts[28] = "";
        helpTexts[29] = "\u5BA2\u670D\u7535\u8BDD:";
        helpTexts[30] = "010- 55501234";
        helpTexts[31] = "";
        helpTexts[32] = "\u5BA2\u670DEMAIL:";
        helpTexts[33] = "help@support.example";
        helpTexts[34] = "";
        aboutTexts = (new String[] {
            "\u5173\u4E8E", "\u793A\u4F8B\u6E38\u620F\u5DE5\u4F5C\u5BA4\u7CBE", "\u54C1\u53D1\u884C", "", "\u66F4\u591A\u5A31\u4E50\uFF1A", "http://www.games.example", "\u6E38\u620F\u7248\u672C\uFF1A1.0"
        });
        optionLabels = (new String[] {
            "\u6218\u6597\u52A8\u753B", "\u97F3\u4E50&\u52A8\u753B"
        });
        onOffLabels = (new String[] {
            "\u6253\u5F00", "\u5173\u95ED"
        });
        sloganWidth = 0;
        inIntro = true;
        optionValues = (new boolean[] {
            false, false
        });
        menuItemCount = 5;
        recordStoreName = "GoGoGoOptions";
        entries = new Vector();
        // If the store is missing, empty or unreadable, the defaults are written back at this
        // point.
        loadSettings();
    }

    /**
     * Binds the shared ScreenBase statics to the canvas and sets margins to 1/16 of the screen, so
     * a 240-pixel-wide screen gives marginX 15. Which sprite frames are taken depends on inIntro:
     * the menu takes left, right and center, and the intro takes fire, plus up and down on a first
     * run.
     */
    public void loadData(GameCanvas gameCanvas)
    {
        ScreenBase.gameUtil = gameCanvas;
        canvasGraphics = ScreenBase.gameUtil.graphics;
        ScreenBase.halfWidth = GameCanvas.screenWidth / 2;
        ScreenBase.halfHeight = GameCanvas.screenHeight / 2;
        marginX = ScreenBase.screenWidth / 16;
        marginY = ScreenBase.screenHeight / 16;
        if(!inIntro)
        {
            touchLeft = ScreenBase.gameUtil.nextSprite();
            touchRight = ScreenBase.gameUtil.nextSprite();
            touchCenter = ScreenBase.gameUtil.nextSprite();
        } else
        {
            touchFire = ScreenBase.gameUtil.nextSprite();
            if(GameCanvas.firstRun)
            {
                touchUp = ScreenBase.gameUtil.nextSprite();
                touchDown = ScreenBase.gameUtil.nextSprite();
            }
        }
    }

    public void update()
    {
        // Runs when the page is left, so option changes are saved even without using the exit
        // item. The null check covers a call made before loadData bound gameUtil.
        saveSettings();
        if(ScreenBase.gameUtil != null)
            ScreenBase.gameUtil.resetSprites();
    }

    public void onShow()
    {
    }

    /**
     * Only page states are handled here, so key presses during the splash, fade and logo states do
     * nothing.
     */
    public void keyPressed(int keyCode)
    {
        switch(pageState)
        {
        case stateCover:
            handleMenuKey(keyCode);
            return;

        case stateSettings:
        case stateSettingsAlt:
            handleSettingsKey(keyCode);
            return;

        case stateBlank:
            pageState = stateCover;
            return;

        case stateHelp:
            handleHelpKey(keyCode);
            return;

        case stateAbout:
            handleCoverKey(keyCode);
            return;
        }
    }

    public void keyReleased(int command)
    {
    }

    private void handleSettingsKey(int keyCode)
    {
        if(keyCode == GameCanvas.KEY_SPECIAL || keyCode == GameCanvas.KEY_LEFT_SOFT)
        {
            // Set by openSettings, which shows this page through titleScreen. Leaving returns to
            // mapScreen, and the music is not restarted on that path.
            if(settingsFromGame)
            {
                GameCanvas.instance.currentScreen = GameCanvas.instance.mapScreen;
                settingsFromGame = false;
            }
            pageState = stateCover;
            return;
        }
        // 53 is the MIDP key code for the 5 digit key, which the help text lists as a confirm key.
        if(keyCode == GameCanvas.KEY_RIGHT_SOFT || keyCode == GameCanvas.KEY_FIRE || keyCode == 53)
        {
            // Both globals take optionValues[1], the value keyPressed toggled for the selected
            // row.
            BattleScreen.duelScene = optionValues[1];
            GameCanvas.soundEnabled = optionValues[1];
            // When settings were opened from the menu, the music is stopped and then played again,
            // so it restarts from the beginning instead of being layered.
            if(!settingsFromGame && optionValues[1])
            {
                GameCanvas.stopSound(GameCanvas.bgmSoundId);
                GameCanvas.playSound(GameCanvas.bgmSoundId);
            }
            // soundEnabled was just set from optionValues[1], so this holds only when sound is off
            // and settings were not opened from the game.
            if(!GameCanvas.soundEnabled && !settingsFromGame && !optionValues[1])
                GameCanvas.stopSound(GameCanvas.bgmSoundId);
            if(settingsFromGame)
            {
                GameCanvas.instance.currentScreen = GameCanvas.instance.mapScreen;
                settingsFromGame = false;
            }
            pageState = stateCover;
            return;
        }
        if(keyCode == GameCanvas.KEY_RIGHT || keyCode == GameCanvas.KEY_LEFT)
        {
            // Left and right both flip the selected entry. The change is applied to the globals
            // only on confirm, and is dropped when the page is left with a back key.
            optionValues[selectedOption] = !optionValues[selectedOption];
            return;
        } else
        {
            return;
        }
    }

    private void handleMenuKey(int keyCode)
    {
        // Logs the cursor index on every key, including keys the switch below ignores.
        System.out.println((new StringBuffer()).append("m_i_MenuItemIdx").append(menuItem).toString());
        switch(keyCode)
        {
        default:
            return;

        case GameCanvas.KEY_RIGHT_SOFT:
        case GameCanvas.KEY_FIRE:
            switch(menuItem)
            {
            case 0:
                continueGame = false;
                exitToMenu();
                return;

            case 1:
                continueGame = true;
                exitToMenu();
                return;

            case 2:
                pageState = stateSettings;
                // Loads the live globals rather than the stored record, so the page opens showing
                // the current state.
                optionValues[0] = BattleScreen.duelScene;
                optionValues[1] = GameCanvas.soundEnabled;
                return;

            case 3:
                System.out.println("set");
                pageState = stateHelp;
                helpPage = 0;
                return;

            case 4:
                // Loaded on demand; handleCoverKey sets it to null again when the about page
                // closes.
                departLogo = GameCanvas.loadImage("departlogo");
                pageState = stateAbout;
                return;

            case 5:
                System.out.println("exit");
                if(GameCanvas.soundEnabled)
                    GameCanvas.stopSound(GameCanvas.bgmSoundId);
                saveSettings();
                // -1 acts as a flag: the cover branch of paint sees it on the next frame and sets
                // exitRequested.
                frameCount = -1;
                return;
            }
            return;

        case GameCanvas.KEY_DOWN:
            // With no save, the continue entry (item 1) is passed over. The cursor is moved onto
            // it before moveCursor takes its step over the six items.
            if(!GameAppBase.saveExists && menuItem == 0)
                menuItem++;
            menuItem = (byte)WarMapScreen.moveCursor(keyCode, menuItem, 6, false, true, false, 1);
            return;

        case GameCanvas.KEY_UP:
            // The same skip in the upward direction, starting from item 2.
            if(!GameAppBase.saveExists && menuItem == 2)
                menuItem--;
            menuItem = (byte)WarMapScreen.moveCursor(keyCode, menuItem, 6, false, true, false, 1);
            return;
        }
    }

    /**
     * Handles keys on the about page. Back keys drop the about logo so its memory can be
     * reclaimed.
     */
    public void handleCoverKey(int keyCode)
    {
        switch(keyCode)
        {
        default:
            return;

        case GameCanvas.KEY_SPECIAL:
        case GameCanvas.KEY_LEFT_SOFT:
            departLogo = null;
            pageState = stateCover;
            return;
        }
    }

    /**
     * Forward keys advance the page and wrap at helpTexts.length / 7. With 35 lines, page 4 goes
     * to 5, which resets to 0. Every key then also goes through moveCursor over the same five-page
     * range.
     */
    public void handleHelpKey(int keyCode)
    {
        switch(keyCode)
        {
        case GameCanvas.KEY_SPECIAL:
        case GameCanvas.KEY_RIGHT_SOFT:
        case GameCanvas.KEY_FIRE:
            helpPage++;
            if(helpPage == helpTexts.length / 7)
                helpPage = 0;
            break;

        case GameCanvas.KEY_LEFT_SOFT:
            pageState = stateCover;
            break;
        }
        helpPage = (byte)WarMapScreen.moveCursor(keyCode, helpPage, helpTexts.length / 7, false, true, false, 1);
    }

    /**
     * Releases the cover resources before handing control to the map screen in state 0. coverImage
     * is static, so the next paintCover has to load it again.
     */
    public void exitToMenu()
    {
        if(GameCanvas.soundEnabled)
            GameCanvas.stopSound(GameCanvas.bgmSoundId);
        coverImage = null;
        coverSprite = null;
        System.gc();
        ScreenBase.gameUtil.mapScreen.screenState = 0;
        ScreenBase.gameUtil.currentScreen = ScreenBase.gameUtil.mapScreen;
    }

    /**
     * The splash and box images are loaded only on a first run, and the splash and fade states
     * draw them. Every state except logoState starts the splash at frame 0.
     */
    public void startIntro(byte state)
    {
        inIntro = true;
        logoImage = GameCanvas.loadImage("LOGO_S40");
        if(GameCanvas.firstRun)
        {
            monternetLogo = GameCanvas.loadImage("monternet");
            boxImage = GameCanvas.loadImage("bbox50");
        }
        switch(state)
        {
        default:
            frameCount = 0;
            pageState = splashState;
            return;

        case logoState:
            // Starting at -8 gives eight frames of sliding before the logo stands still at frame
            // 0.
            frameCount = -8;
            pageState = logoState;
            break;
        }
    }

    /**
     * Resets the cursor and frame counter so the cover starts on item 0 with no exit pending.
     */
    public void enterMenu()
    {
        inIntro = false;
        frameCount = 0;
        menuItem = 0;
        pageState = stateCover;
    }

    /**
     * Flags that settings came from the game, so both confirm and back send the player to
     * mapScreen rather than to the cover.
     */
    public void openSettings()
    {
        settingsFromGame = true;
        pageState = stateSettings;
        GameCanvas.instance.currentScreen = GameCanvas.instance.titleScreen;
    }

    public void paint(Graphics graphics)
    {
        int i = 0;
        switch(pageState)
        {
        case stateSettings:
            paintSettings();
            return;

        case stateHelp:
            paintHelp();
            return;

        case stateBlank:
            paintBackground();
            return;

        case stateAbout:
            paintAbout();
            return;

        case stateCover:
            paintCover();
            if(frameCount == -1)
            {
                ScreenBase.gameUtil.exitRequested = true;
                return;
            }
            break;

        // The slogan is shown through a clip that widens by sloganWidth / 20 each frame. With a
        // width of 120, frame 10 shows 60 pixels. The text is complete by frame 20 and stays until
        // frame 30.
        case splashState:
            canvasGraphics.setColor(0xffffff);
            canvasGraphics.fillRect(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
            ScreenBase.gameUtil.drawImageClipped(ScreenBase.halfWidth - monternetLogo.getWidth() / 2, ScreenBase.halfHeight - monternetLogo.getHeight() / 2 - 10, monternetLogo.getWidth(), monternetLogo.getHeight(), 0, 0, monternetLogo);
            canvasGraphics.setColor(0xff0000);
            // Font.getFont(0, 0, 8) is the system face, plain style, small size; anchor 17 centers
            // the text horizontally at its top.
            canvasGraphics.setFont(Font.getFont(0, 0, 8));
            sloganWidth = canvasGraphics.getFont().stringWidth(slogan);
            canvasGraphics.setClip(ScreenBase.halfWidth - sloganWidth / 2, 0, (frameCount * sloganWidth) / 20, ScreenBase.screenHeight);
            canvasGraphics.drawString(slogan, ScreenBase.halfWidth, (ScreenBase.halfHeight + monternetLogo.getHeight() / 2 + 8) - 10, 17);
            canvasGraphics.setClip(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
            frameCount++;
            if(frameCount == 30)
            {
                // The fade counts from 10 up to 20, which makes ten frames.
                frameCount = 10;
                pageState = fadeState;
                return;
            }
            break;

        case fadeState:
            canvasGraphics.setColor(0xffffff);
            canvasGraphics.fillRect(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
            ScreenBase.gameUtil.drawImageClipped(0, 0, boxImage.getWidth(), boxImage.getHeight(), 0, 0, boxImage);
            // The gray level rises with the frame number: frame 10 gives 100 and frame 19 gives
            // 190. The cap at 255 is never reached inside this range.
            int gray = Math.min(255, Math.abs(frameCount) * 10);
            canvasGraphics.setColor(gray, gray, gray);
            canvasGraphics.setFont(Font.getFont(0, 0, 8));
            frameCount++;
            if(frameCount == 20)
            {
                startIntro(logoState);
                return;
            }
            break;

        case logoState:
            canvasGraphics.setColor(0);
            canvasGraphics.fillRect(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
            // Each row slides by frameCount * halfWidth / 8. At -8, even rows begin a half screen
            // to the left and odd rows a half screen to the right, and at -1 they are only
            // halfWidth / 8 away from center.
            if(frameCount < 0)
            {
                // even and odd lines slide in from opposite sides
                for(int j = logoImage.getHeight() - 1; j >= 0; j--)
                    if(j % 2 == 0)
                        ScreenBase.gameUtil.drawImageClipped((ScreenBase.halfWidth - logoImage.getWidth() / 2) + (frameCount * ScreenBase.halfWidth) / 8, 30 + j, logoImage.getWidth(), 1, 0, j, logoImage);
                    else
                        ScreenBase.gameUtil.drawImageClipped((ScreenBase.halfWidth - logoImage.getWidth() / 2) - (frameCount * ScreenBase.halfWidth) / 8, 30 + j, logoImage.getWidth(), 1, 0, j, logoImage);

            } else
            {
                ScreenBase.gameUtil.drawImageClipped(ScreenBase.halfWidth - logoImage.getWidth() / 2, 30, logoImage.getWidth(), logoImage.getHeight(), 0, 0, logoImage);
                ScreenBase.gameUtil.graphics.setColor(0xffffff);
                ScreenBase.gameUtil.graphics.setFont(Font.getFont(0, 0, 8));
                // Footer lines start at y 70 and are spaced by footerLineHeight, which is the font
                // height plus 2.
                for(int k = footerLines.length - 1; k >= 0; k--)
                    ScreenBase.gameUtil.graphics.drawString(footerLines[k], ScreenBase.halfWidth, 70 + k * footerLineHeight, 17);

            }
            frameCount++;
            // At frame 10 the intro images are released and the back tile is loaded. Control then
            // moves to the title menu through the loading screen.
            if(frameCount == 10)
            {
                footerLines = null;
                boxImage = null;
                logoImage = null;
                monternetLogo = null;
                backImage = GameCanvas.loadImage("back");
                ScreenBase.gameUtil.titleScreen.enterMenu();
                ScreenBase.gameUtil.loadingScreen.enterState(this, ScreenBase.gameUtil.titleScreen, false);
                return;
            }
            break;
        }
    }

    /**
     * Lines are spaced by the font height plus 2, starting at y 10. The logo is placed 10 pixels
     * in from the bottom-right corner.
     */
    private void paintAbout()
    {
        paintBackground();
        drawFramedBox(canvasGraphics, 0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight, (byte)2, (byte)2);
        canvasGraphics.setColor(0xffffff);
        canvasGraphics.setFont(smallFont);
        for(int i = 0; i < aboutTexts.length; i++)
            canvasGraphics.drawString(aboutTexts[i], 6, 10 + i * (fontHeight + 2), 0);

        canvasGraphics.drawImage(departLogo, (GameCanvas.screenWidth - departLogo.getWidth()) - 10, (GameCanvas.screenHeight - departLogo.getHeight()) - 10, 0);
        WarMapScreen.drawConfirmBar(canvasGraphics, WarMapScreen.confirmButtons[1], null);
    }

    private void paintSettings()
    {
        paintBackground();
        // The box is eight CJK glyphs wide, half the screen tall, centered horizontally and
        // starting a quarter of the way down. With 12-pixel glyphs on a 240x320 screen that gives
        // width 96, x 72, y 80 and height 160.
        int boxWidth = cjkCharWidth * 8;
        int boxHeight = ScreenBase.screenHeight / 2;
        int boxX = (ScreenBase.screenWidth - boxWidth) / 2;
        int boxY = ScreenBase.screenHeight / 4;
        drawFramedBox(canvasGraphics, 0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight, (byte)2, (byte)2);
        WarMapScreen.drawBox(canvasGraphics, boxX, boxY, boxWidth, boxHeight, false);
        canvasGraphics.setColor(0xffffff);
        canvasGraphics.drawString("\u6E38\u620F\u8BBE\u7F6E", GameCanvas.screenWidth / 2, boxY + 25, 33);
        canvasGraphics.setFont(smallFont);
        // Rows are 25 pixels apart, starting 25 pixels below the box top. Each value box sits four
        // glyphs plus 13 pixels to the right of the box's left edge.
        for(int option = 0; option < 2; option++)
        {
            if(option == selectedOption)
            {
                arrowSprite.drawRegions(canvasGraphics, boxX + cjkCharWidth * 4 + 2 + 5, (boxY + 25 + 25 * option) - 1 + 4, 7);
                arrowSprite.drawRegions(canvasGraphics, boxX + cjkCharWidth * 4 + 2 + 6 + cjkCharWidth * 2 + 4 + 2 + 5, (boxY + 25 + 25 * option) - 1 + 4, 8);
            }
            WarMapScreen.drawBox(canvasGraphics, boxX + cjkCharWidth * 4 + 2 + 6 + 5, boxY + 25 + 25 * option, cjkCharWidth * 2 + 4, fontHeight + 4, option == selectedOption);
            canvasGraphics.setColor(0xfffffff);
            canvasGraphics.drawString(optionLabels[option], boxX + 5, boxY + 25 + 25 * option + 2, 0);
            canvasGraphics.drawString(optionValues[option] ? onOffLabels[0] : onOffLabels[1], boxX + cjkCharWidth * 4 + 2 + 6 + 2 + 5, boxY + 25 + 25 * option + 2, 0);
        }

        WarMapScreen.drawConfirmBar(canvasGraphics, WarMapScreen.confirmButtons[1], WarMapScreen.confirmButtons[0]);
    }

    public void paintHelp()
    {
        paintBackground();
        int linesPerPage = 7;
        drawFramedBox(canvasGraphics, 0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight, (byte)2, (byte)2);
        canvasGraphics.setColor(0xffffff);
        canvasGraphics.setFont(smallFont);
        for(int j = 0; j < linesPerPage; j++)
        {
            if(helpTexts.length < j + linesPerPage * helpPage + 1)
                continue;
            canvasGraphics.drawString(helpTexts[j + linesPerPage * helpPage], 10, 10 + j * (fontHeight + 2), 0);
        }

        WarMapScreen.drawConfirmBar(canvasGraphics, WarMapScreen.confirmButtons[1], WarMapScreen.confirmButtons[3]);
        ScreenBase.gameUtil.graphics.drawString((new StringBuffer()).append(helpPage + 1).append("/5").toString(), ScreenBase.screenWidth / 2, ScreenBase.screenHeight - 6, 33);
    }

    public static void drawWrappedText(Graphics g, int color, String s, int x, int y, int width, int height)
    {
        // Text is cut into rows of charWidth characters: count full rows plus the remainder. Both
        // values are cast to byte.
        byte charWidth = (byte)(width / lineHeight);
        // Worked example: width 120 and lineHeight 12 give charWidth 10, so a 25-character string
        // gives count 2. It draws rows 0 to 9 and 10 to 19, then the remainder 20 to 24 on a third
        // row.
        byte count = charWidth > 0 ? (byte)(s.length() / charWidth) : 0;

        g.setColor(color);
        // Strings shorter than one row, or a charWidth of 0, are drawn whole on a single line.
        if(count == 0)
        {
            g.drawString(s, x, y, Graphics.LEFT | Graphics.TOP);
        } else
        {
            for(int j = 0; j < count; j++)
                g.drawString(s.substring(j * charWidth, charWidth * (j + 1)), x, y + rowHeight * j, Graphics.LEFT | Graphics.TOP);

            g.drawString(s.substring(count * charWidth, s.length()), x, y + rowHeight * count, Graphics.LEFT | Graphics.TOP);
        }
    }

    private void paintCover()
    {
        try
        {
            // The collector runs first because the cover image may need to be loaded again after
            // exitToMenu released it.
            System.gc();
            if(coverImage == null)
                coverImage = GameCanvas.loadImage("cover");
            canvasGraphics.drawImage(coverImage, 0, 0, 0);
            if(coverSprite == null)
                coverSprite = new AnimatedSprite("slcover", false, 1);
            // Without a save, frame 1 of the cover sprite is drawn over the menu area as well.
            if(!GameAppBase.saveExists)
                coverSprite.drawAtFrame(canvasGraphics, 63, 93, (byte)1);
            // The selected row gets markers at x 42 and x 120, with row i at y 78 + 20 * i.
            for(int i = 0; i < 6; i++)
                if(menuItem == i)
                {
                    coverSprite.drawAtFrame(canvasGraphics, 42, 75 + 20 * i + 3, (byte)0);
                    coverSprite.drawAtFrame(canvasGraphics, 120, 75 + 20 * i + 3, (byte)0);
                }

            canvasGraphics.setColor(0xffffff);
            canvasGraphics.drawString(GameCanvas.version, (ScreenBase.screenWidth - cjkCharWidth * 3) + 10, ScreenBase.screenHeight - fontHeight - 4, 0);
            coverCountdown--;
            if(coverCountdown <= 0)
                return;
            GameCanvas.playSound(GameCanvas.bgmSoundId);
        }
        catch(Exception exception)
        {
            // Exceptions are not rethrown. Their text goes into errorText, tagged with the page
            // name.
            WarMapScreen.errorText = (new StringBuffer()).append(exception.toString()).append(" GamePage ").toString();
        }
    }

    /**
     * Clears the whole screen to dark gray before the framed pages draw on top.
     */
    private void paintBackground()
    {
        canvasGraphics.setColor(62, 62, 62);
        canvasGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        canvasGraphics.setColor(255, 235, 0);
        canvasGraphics.fillRect(0, 0, GameCanvas.screenWidth, 0);
        canvasGraphics.fillRect(0, 0, 0, GameCanvas.screenHeight);
        canvasGraphics.fillRect(GameCanvas.screenWidth - 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        canvasGraphics.fillRect(0, GameCanvas.screenHeight - 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public void loadSettings()
    {
        RecordStore recordstore = null;
        try
        {
            // The store is opened without creating it, so a missing store raises
            // RecordStoreException and takes the defaults path.
            recordstore = RecordStore.openRecordStore(recordStoreName, false);
            if(recordstore.getNumRecords() == 0)
            {
                recordstore.closeRecordStore();
                resetOptions();
                saveSettings();
                return;
            }
            // Only record 1 is read; saveSettings recreates the store each time, so its single
            // record gets that id.
            recordBuffer = recordstore.getRecord(1);
            recordstore.closeRecordStore();
            recordstore = null;
            ByteArrayInputStream bytearrayinputstream = null;
            DataInputStream datainputstream = null;
            bytearrayinputstream = new ByteArrayInputStream(recordBuffer);
            datainputstream = new DataInputStream(bytearrayinputstream);
            try
            {
                // A record holding fewer bytes than there are options raises an EOFException, an
                // IOException, and the defaults are restored and saved.
                for(int i = 0; i < optionValues.length; i++)
                    optionValues[i] = datainputstream.readBoolean();

            }
            catch(IOException ioexception)
            {
                resetOptions();
                saveSettings();
                return;
            }
            // Both globals take the sound option, in the same way as the settings confirm path.
            GameCanvas.soundEnabled = optionValues[1];
            BattleScreen.duelScene = optionValues[1];
            bytearrayinputstream = null;
            datainputstream = null;
            recordBuffer = null;
            recordstore = null;
        }
        catch(RecordStoreException recordstoreexception)
        {
            // Also reached when the store does not exist yet, since it is opened without create,
            // so a first run writes defaults. A store left open is closed first.
            try { if(recordstore != null) recordstore.closeRecordStore(); } catch(RecordStoreException e) { }
            resetOptions();
            saveSettings();
        }
    }

    /**
     * Replaces the array with a new two-element array of false values, instead of clearing the old
     * one in place.
     */
    public void resetOptions()
    {
        optionValues = new boolean[2];
        for(int i = 0; i < optionValues.length; i++)
            optionValues[i] = false;

    }

    /**
     * Writes each option as one byte with writeBoolean, then deletes and recreates the store, so
     * it ends up holding just this one record. Failures are silent, and the stored state is then
     * whatever the last successful save left.
     */
    public void saveSettings()
    {
        ByteArrayOutputStream bytearrayoutputstream = null;
        DataOutputStream dataoutputstream = null;
        bytearrayoutputstream = new ByteArrayOutputStream();
        dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try
        {
            for(int i = 0; i < optionValues.length; i++)
                dataoutputstream.writeBoolean(optionValues[i]);

        }
        catch(IOException ioexception)
        {
            return;
        }
        byte data[] = bytearrayoutputstream.toByteArray();
        try
        {
            // Deleting a store that does not exist throws, and that is ignored, which covers the
            // first save.
            RecordStore.deleteRecordStore(recordStoreName);
        }
        catch(RecordStoreException e)
        {
        }
        RecordStore recordstore = null;
        try
        {
            recordstore = RecordStore.openRecordStore(recordStoreName, true);
            recordstore.addRecord(data, 0, data.length);
            recordstore.closeRecordStore();
            recordstore = null;
        }
        catch(RecordStoreException recordstoreexception)
        {
            try { if(recordstore != null) recordstore.closeRecordStore(); } catch(RecordStoreException e) { }
            return;
        }
        data = null;
        bytearrayoutputstream = null;
        dataoutputstream = null;
    }

    /**
     * Two overlapping rectangles leave the four corner pixels empty, which gives a one-pixel
     * rounding. For a 10x6 box, one covers rows y+1 to y+4 at full width and the other covers
     * columns x+1 to x+8 at full height. Boxes two pixels tall or less are filled plain.
     */
    public static final void fillRoundedRect(Graphics g, int x, int y, int width, int height)
    {
        if(height <= 2)
        {
            g.fillRect(x, y, width, height);
            return;
        } else
        {
            g.fillRect(x, y + 1, width, height - 2);
            g.fillRect(x + 1, y, width - 2, height);
            return;
        }
    }

    public static final void drawFramedBox(Graphics gc, int x, int y, int width, int height, byte borderStyle, 
            byte fillType)
    {
        AnimatedSprite border = null;
        int xOffset = 0;

        // Border styles above 1 take their frames from frameTheme, which has to be assigned before
        // such a call. Styles 0 and 1 use menuFont.
        border = borderStyle > 1 ? frameTheme.menuSprite : GameCanvas.menuFont;

        // Styles 1 and 3 read their corner frames 8 positions further into the sprite.
        if(borderStyle == 1 || borderStyle == 3) 
            xOffset = 8;
      
        // Fill type 1 is the lighter brown; types 0 and 2 and above start from the darker one
        // before the overrides below.
        int color = fillType == 1 ? 0x94773F : 0x664C1A;
        // 0xFFFFFFFF is -1, which drawFrame takes as "tile backImage", and 0xFFFFFFFE is
        // -2, which skips the fill and leaves only the outline and corners. Fill type 2 therefore
        // needs the "back" image, which is loaded at the end of the logo state.
        if(fillType == 2)
            color = 0xFFFFFFFF;
        else if(fillType == 3)
            color = 0xFFFFFFFE;


        // sides is 0, so all four corners are drawn. The clip is reset afterwards because
        // drawFrame leaves it set to the box.
        drawFrame(gc, x, y, width, height, 0, color, xOffset, border);
        gc.setClip(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);

      
    }

    /**
     * Clips to the box, fills it, draws two brown outlines one pixel apart, and then, unless sides
     * is 15, draws corner frames from the sprite. The corner frames are 0, 2, 5 and 7, each plus
     * frameOffset.
     */
    public static final void drawFrame(Graphics graphics, int x, int y, int width, int height, int sides, int fillColor, int frameOffset, 
            AnimatedSprite animatedsprite)
    {
        graphics.setClip(x, y, width, height);
        if(fillColor != -2)
        {
            // -1 tiles the button background image, other values fill with that color
            if(fillColor == -1)
            {
                int tileHeight = backImage.getHeight();
                int tileWidth = backImage.getWidth();
                int row = 0;
                // The loop counter moves by the tile size plus one per pass, while the draw
                // position uses row * tileHeight, so tiles are placed edge to edge and the clip
                // cuts off any overhang.
                for(int offsetY = 0; offsetY < height; offsetY += tileHeight, offsetY++)
                {
                    int column = 0;
                    for(int offsetX = 0; offsetX < width; offsetX++)
                    {
                        graphics.drawImage(backImage, x + column * tileWidth, y + row * tileHeight, 0);
                        offsetX += tileWidth;
                        column++;
                    }

                    row++;
                }

            } else
            {
                graphics.setColor(fillColor);
                graphics.fillRect(x, y, width + 2, height + 2);
            }
        }
        graphics.setColor(0x5C4A31);
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.setColor(0x8F6F3C);
        graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
        if(sides != 15)
        {
            // a set bit in sides suppresses the corners on that side
            boolean drawLeft = (sides & 4) == 0;
            boolean drawRight = (sides & 8) == 0;
            boolean drawTop = (sides & 1) == 0;
            boolean drawBottom = (sides & 2) == 0;
            // The number of full anchorX cells across the width minus two corner cells, plus one
            // for a partial cell and one for each suppressed side. Width 100 with anchorX 16 gives
            // 4, and the 4-pixel remainder makes it 5.
            int columns = width / animatedsprite.anchorX - 2;
            if(width % animatedsprite.anchorX != 0)
                columns++;
            if(!drawLeft)
                columns++;
            if(!drawRight)
                columns++;
            int rows = height / animatedsprite.anchorY - 2;
            if(height % animatedsprite.anchorY != 0)
                rows++;
            if(!drawTop)
                rows++;
            if(!drawBottom)
                rows++;
            int startX = x;
            if(drawLeft)
                startX += animatedsprite.anchorX;
            // Right and bottom corner origins are one sprite cell in from the far edges.
            int bottomY = y + height - animatedsprite.anchorY;
            int startY = y;
            if(drawTop)
                startY += animatedsprite.anchorY;
            int rightX = x + width - animatedsprite.anchorX;
            if(drawLeft && drawTop)
                animatedsprite.drawAtFrame(graphics, x, y, (byte)(0 + frameOffset));
            if(drawRight && drawTop)
            {
                // The top-right corner gets sequence 2 drawn before its corner frame.
                animatedsprite.drawSequence(graphics, 2, rightX, y, 0);
                animatedsprite.drawAtFrame(graphics, rightX, y, (byte)(2 + frameOffset));
            }
            if(drawLeft && drawBottom)
                animatedsprite.drawAtFrame(graphics, x, bottomY, (byte)(5 + frameOffset));
            if(drawRight && drawBottom)
                animatedsprite.drawAtFrame(graphics, rightX, bottomY, (byte)(7 + frameOffset));
        }
    }

    /**
     * Greedy wrapping by measured character width, with 20 pixels taken off maxWidth as margin.
     * With maxWidth 100 and 12-pixel glyphs, six fit on a line: 72 fits and 84 passes 80. Empty
     * input returns an empty vector.
     */
    public static Vector wrapText(String s, int maxWidth, Font font)
    {
        maxWidth = maxWidth - 20;
        System.out.println((new StringBuffer()).append("text ").append(s).toString());
        Vector vector = new Vector();
        StringBuffer stringbuffer = new StringBuffer();
        int currentWidth = 0;
        int length = s.length();
        for(int i = 0; i < length; i++)
        {
            char ch = s.charAt(i);
            // A newline ends a line only when it holds text, so runs of newlines produce no blank
            // entries.
            if(ch == '\n')
            {
                if(stringbuffer.length() != 0)
                {
                    vector.addElement(stringbuffer.toString());
                    stringbuffer = null;
                    stringbuffer = new StringBuffer();
                    currentWidth = 0;
                }
            } else
            {
                int charWidth = font.charWidth(ch);
                // If the very first character on a line is already wider than the limit, the empty
                // buffer is added as an empty string before that character starts a new line.
                if(currentWidth + charWidth > maxWidth)
                {
                    vector.addElement(stringbuffer.toString());
                    stringbuffer = null;
                    stringbuffer = new StringBuffer();
                    stringbuffer.append(ch);
                    currentWidth = charWidth;
                } else
                {
                    stringbuffer.append(ch);
                    currentWidth += charWidth;
                }
            }
        }

        if(stringbuffer.length() != 0)
            vector.addElement(stringbuffer.toString());
        return vector;
    }

    static 
    {
        // The width of one CJK glyph is the layout unit for boxes. footerLineHeight spaces the intro
        // footer lines.
        smallFont = Font.getFont(0, 0, 8);
        cjkCharWidth = smallFont.charWidth('\u5BBD');
        fontHeight = smallFont.getHeight();
        footerLineHeight = fontHeight + 2;
        // Stays null until another screen assigns it; drawFramedBox needs it for border styles
        // above 1.
        frameTheme = null;
        coverCountdown = 2;
    }
}
