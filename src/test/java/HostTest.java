/*
 * Checks three pieces of host glue against the booted game: what happens to the map and a running
 * battle while another displayable covers the canvas, how sounds are played into the players
 * array, and how the private mapKey turns raw handset codes into game codes. hideAndShow is the
 * shared step: it puts a Form on the display, waits for canvas.pendingRestore to rise, runs the
 * callback, then shows the canvas and waits for the flag to fall. The first test resets the map
 * and calls toTitle itself so its battle half starts from the same title state as a fresh test.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

/** Jobs 24 and 25, and the handset's key table. */
public class HostTest extends GameHarness {

    static void hideAndShow(Runnable whileHidden) {
        // Both waits make the swap synchronous: the callback only runs once the canvas knows it is
        // hidden, and the caller only goes on once it is restored.
        Display display = Display.getDisplay(GameAppBase.instance);
        display.setCurrent(new Form("call"));
        waitFor("the canvas to be hidden", () -> canvas.pendingRestore);
        whileHidden.run();
        display.setCurrent(canvas);
        waitFor("the canvas to be shown", () -> !canvas.pendingRestore);
    }

    @Test
    public void hidingKeepsTheMapAndPausesTheBattleUntilShownAgain() {
        newGame(0);
        press(LEFT_SOFT);
        // The pause menu reached with the left soft key must survive the hide, while flagWon is up
        // only during it.
        hideAndShow(() -> assertTrue(map.flagWon));
        assertFalse(map.flagWon);
        assertSame(map, canvas.currentScreen);
        assertEquals("the pause menu is kept", 4, map.screenState);
        map.resetGame();

        toTitle();
        final BattleScreen b = startWar(0);
        hideAndShow(() -> {
            assertTrue(b.paused);
            long now = b.nowTime;
            // A busy loop of about 300 ms; any change to nowTime in that time would mean the
            // battle clock kept running while hidden.
            long until = System.currentTimeMillis() + 300;
            while (System.currentTimeMillis() < until) {
                assertEquals("the battle clock stands", now, b.nowTime);
            }
        });
        assertFalse(b.paused);
        final long now = b.nowTime;
        // Once shown again the clock must move on, so unpausing restarted it.
        waitFor("the battle clock to go on", () -> b.nowTime > now);
    }

    @Test
    public void soundPlaysThroughPlayersOfTheMappedFileAndType() {
        GameCanvas.soundEnabled = true;
        // Emptying slot 7 and letting the cover countdown run out makes the cover start its music
        // anew, so the slot is filled by a fresh player.
        GameCanvas.players[7] = null;
        GameMenuPage.coverCountdown = 2;
        waitFor("the cover's music", () -> GameMenuPage.coverCountdown <= 0);
        assertTrue(GameCanvas.players[7].getClass().getName().endsWith("MidiAudioPlayer"));
        // The started track is closed before it is played again.
        Player first = GameCanvas.players[7];
        // Replaying bgmSoundId must close the player it started first.
        GameCanvas.playSound(GameCanvas.bgmSoundId);
        assertEquals(Player.CLOSED, first.getState());
        GameCanvas.playSound(WarMapScreen.SFX_ALERT);
        assertTrue(GameCanvas.players[6].getClass().getName().endsWith("MidiAudioPlayer"));
        GameCanvas.playSound(WarMapScreen.SFX_VICTORY);
        assertTrue(GameCanvas.players[5].getClass().getName().endsWith("MidiAudioPlayer"));
        GameCanvas.soundEnabled = false;
        // With sound off, playSound must leave the emptied slot null.
        GameCanvas.players[6] = null;
        GameCanvas.playSound(WarMapScreen.SFX_ALERT);
        assertNull("no sound while option 1 is off", GameCanvas.players[6]);
    }

    @Test
    public void keyTableIsTheMotorolaStyleHandsets() throws Exception {
        // Rows are {raw, mapped}: for example raw -6 gives -2 and raw 50 gives -1, the same as raw
        // -1, while -7 and 48 come back unchanged.
        Method mapKey = GameCanvas.class.getDeclaredMethod("mapKey", int.class);
        mapKey.setAccessible(true);
        int[][] table = {{-1, -1}, {-6, -2}, {-2, -3}, {-5, -4}, {-20, -5}, {-22, -6}, {-21, -7},
                {50, -1}, {56, -2}, {52, -3}, {54, -4}, {53, -5}, {49, 1}, {51, 3}, {-7, -7}, {48, 48}};
        for (int[] row : table) {
            assertEquals("raw " + row[0], row[1], mapKey.invoke(canvas, row[0]));
        }
    }
}
