import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 1 to 6: start, title menu, settings, help, about, exit. */
public class TitleTest extends GameHarness {

    GameMenuPage title() {
        return canvas.titleScreen;
    }

    byte item() {
        return (Byte) get(title(), "menuItem");
    }

    @Test
    public void startLoadsAssetsOnTheGameThreadAndEndsOnTheTitleMenu() {
        // The logo slide-in ran to its end: it released its images and loaded the box tile.
        assertNull(title().footerLines);
        assertNotNull(GameMenuPage.backImage);
        assertEquals(6, GameCanvas.fonts[0].anchorX);
        assertNotNull(GameMenuPage.statusIcons.animCounts);
        assertEquals(43, canvas.battleScreen.tileProps.length);
        assertEquals(9, canvas.battleScreen.tileProps[39]);
        assertEquals("Ver 1.0", GameCanvas.version);

        // The canvas's first showing has no hidden screen to bring back and keeps the title.
        GameCanvas.savedScreen = null;
        canvas.showNotify();
        assertSame(title(), canvas.currentScreen);

        // Sprite slots handed out in turn come round to the first loaded one.
        canvas.resetSprites();
        try {
            canvas.addSprite("/cover.png");
            canvas.addSprite("/cover.png");
            canvas.nextSprite();
            canvas.nextSprite();
            assertSame(canvas.getSprite(0), canvas.nextSprite());
        } finally {
            canvas.resetSprites();
        }
    }

    @Test
    public void titleMenuSkipsContinueWhileNoSaveExists() {
        press(DOWN);
        assertEquals(2, item());
        press(UP);
        assertEquals(0, item());
        press(UP);
        assertEquals(5, item());
        GameAppBase.saveExists = true;
        set(title(), "menuItem", (byte) 0);
        press(DOWN);
        assertEquals(1, item());
    }

    @Test
    public void settingsApplyOptionOneOnConfirmAndAreStored() throws Exception {
        set(title(), "menuItem", (byte) 2);
        press(CENTRE);
        assertEquals(1, title().pageState);
        press(RIGHT);
        assertTrue(title().optionValues[1]);
        press(LEFT_SOFT);
        assertEquals(0, title().pageState);
        assertFalse(GameCanvas.soundEnabled);

        press(CENTRE);
        assertFalse("reopened from the flags", title().optionValues[1]);
        press(LEFT);
        press(RIGHT_SOFT);
        assertEquals(0, title().pageState);
        assertTrue(GameCanvas.soundEnabled);
        assertTrue(BattleScreen.duelScene);

        // The loading screen saves them when it leaves the title.
        canvas.loadingScreen.enterState(title(), title(), false);
        RecordStore store = RecordStore.openRecordStore("GoGoGoOptions", false);
        assertArrayEquals(new byte[] {0, 1}, store.getRecord(1));
        store.closeRecordStore();
        title().optionValues[1] = false;
        title().loadSettings();
        assertTrue(title().optionValues[1]);
    }

    @Test
    public void helpHasFivePagesThatWrap() {
        set(title(), "menuItem", (byte) 3);
        press(CENTRE);
        assertEquals(4, title().pageState);
        press(CENTRE, 4);
        assertEquals((byte) 4, get(title(), "helpPage"));
        press(CENTRE);
        assertEquals((byte) 0, get(title(), "helpPage"));
        press(LEFT_SOFT);
        assertEquals(0, title().pageState);

        // Wrapped text: 176 px rows of 8 characters, a short line on one row.
        final Vector rows = new Vector();
        Graphics g = new Graphics() {
            public void setColor(int rgb) {
            }

            public void drawString(String s, int x, int y, int anchor) {
                rows.addElement(s);
            }
        };
        GameMenuPage.drawWrappedText(g, 0, "abc", 0, 0, 176, 60);
        assertEquals("[abc]", rows.toString());
        rows.removeAllElements();
        GameMenuPage.drawWrappedText(g, 0, "abcdefghijklmnopqrstuvwxyz1234", 0, 0, 176, 60);
        assertEquals("[abcdefgh, ijklmnop, qrstuvwx, yz1234]", rows.toString());
    }

    @Test
    public void aboutShowsThePublisherLogoUntilBack() {
        set(title(), "menuItem", (byte) 4);
        press(CENTRE);
        assertEquals(5, title().pageState);
        assertNotNull(title().departLogo);
        press(LEFT_SOFT);
        assertEquals(0, title().pageState);
        assertNull(title().departLogo);
    }

    @Test
    public void exitSavesSettingsAndAsksTheCanvasToEnd() throws Exception {
        // Stop the game thread so the exit is not carried out: MicroEmulator would end the JVM.
        Thread thread = canvas.gameThread;
        canvas.stopThread();
        thread.join();
        try {
            RecordStore.deleteRecordStore("GoGoGoOptions");
            set(title(), "menuItem", (byte) 5);
            press(CENTRE);
            assertEquals(-1, title().frameCount);
            RecordStore.openRecordStore("GoGoGoOptions", false).closeRecordStore();
            canvas.paint(Image.createImage(176, 204).getGraphics());
            assertTrue(canvas.exitRequested);
        } finally {
            canvas.exitRequested = false;
            title().frameCount = 0;
            // The new thread starts as the MIDlet does: loadAssets runs again, and its last line
            // puts the title back. The test ends only once it has, so no later test loses a screen.
            canvas.currentScreen = null;
            canvas.startThread();
            waitFor("the restarted start-up", () -> battle().battlePhaseMode == 0 && canvas.currentScreen == title());
        }
    }
}
