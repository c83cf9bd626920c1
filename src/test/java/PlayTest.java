/*
 * Plays level 1 to its end and then tries level 2, in one session whose tests run in name order:
 * a_ ends on level 2's intro screen, b_ ends in play on level 2, and c_ goes on from there.
 * Phone.walk presses one direction and waits until the player stands again. Tiles are cursorX and
 * cursorY shifted right by one. Every move and count here holds only for the layouts of levels 1
 * and 2 as the game loads them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 1 from the menu to its end, then failure, retry and pause on level 2. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
    }

    @Test
    public void a_level1IsWalkedPushedCollectedAndFinished() throws Exception
    {
        // With no saved progress, FIRE on entry 1 opens entry 62. select then leads into level 1's
        // intro.
        Phone.step(Phone.key(Canvas.FIRE), 62);
        Phone.select();
        Phone.enterLevel();
        assertEquals(1, PuzzleGame.levelNumber);
        assertEquals(1, Phone.tileX());
        assertEquals(1, Phone.tileY());
        Phone.walk(Canvas.UP);
        // UP from (1,1) leaves tileY at 1, so that move is blocked.
        assertEquals(1, Phone.tileY());
        for (int i = 0; i < 3; i++)
            Phone.walk(Canvas.RIGHT);
        // Three RIGHT moves from x 1 reach x 4, and one pickup is still left at that point.
        assertEquals(4, Phone.tileX());
        assertEquals(1, PuzzleGame.pickupsLeft);
        Phone.walk(Canvas.DOWN);
        Phone.walk(Canvas.LEFT);
        Phone.walk(Canvas.LEFT);
        assertEquals(2, Phone.tileX());
        // piece(3) is the first type-3 piece with a nonzero slot, and its x reads 2 after these
        // moves.
        assertEquals(2, ObjectTable.xOf(Phone.piece(3)));
        Phone.walk(Canvas.RIGHT);
        Phone.walk(Canvas.DOWN);
        Phone.walk(Canvas.DOWN);
        assertFalse(PuzzleGame.allPickedUp);
        Phone.walk(Canvas.LEFT);
        // This LEFT takes pickupsLeft from 1 to 0, sets allPickedUp and moves the type-8 piece to
        // state 4.
        assertEquals(0, PuzzleGame.pickupsLeft);
        assertTrue(PuzzleGame.allPickedUp);
        assertEquals(4, ObjectTable.stateOf(Phone.piece(8)));
        Phone.walk(Canvas.RIGHT);
        Phone.walk(Canvas.RIGHT);
        assertTrue(PuzzleGame.keyTaken);
        Phone.walk(Canvas.RIGHT);
        // A plain press, not walk: the level ends here, and walk would wait for the player to
        // stand instead of for screen 3.
        Phone.press(Phone.key(Canvas.DOWN));
        Phone.waitFor(() -> PuzzleGame.currentScreen == 3);
        assertEquals(2, PuzzleGame.levelNumber);
        assertEquals(2, PuzzleGame.unlockedLevels);
        short best = Phone.game.bestTimes[0];
        // The run takes under 100 seconds, so the best time must lie between 1 and 99.
        assertTrue(best > 0 && best < 100);
        byte[] saved = GameCanvas.loadRecord(130);
        // Bytes 2 and 3 hold the time big-endian, as Phone.progress writes them. Masking with 0xFF
        // keeps the low byte unsigned, so 200 is read as 0x00 then 0xC8.
        assertEquals(best, (short) (saved[2] << 8 | saved[3] & 0xFF));
    }

    @Test
    public void b_level2FailsWhenTheWalkerCatchesThePlayerAndRetryRestartsIt() throws Exception
    {
        Phone.press(Phone.key(Canvas.FIRE));
        Phone.enterLevel();
        assertEquals(2, PuzzleGame.levelNumber);
        Phone.walk(Canvas.RIGHT);
        Phone.walk(Canvas.RIGHT);
        // Two RIGHT moves give 2 bonuses, which the retry must reset to 0.
        assertEquals(2, PuzzleGame.bonusCount);
        Phone.walk(Canvas.DOWN);
        Phone.walk(Canvas.DOWN);
        assertEquals(3, Phone.tileY());
        Phone.waitFor(() -> PuzzleGame.alarmActive);
        // After the alarm, the dialog settles on entry 35, and select there restarts the level.
        Phone.waitForMenu(35);
        Phone.select();
        Phone.enterLevel();
        assertFalse(PuzzleGame.alarmActive);
        assertEquals(1, Phone.tileX());
        assertEquals(1, Phone.tileY());
        assertEquals(0, PuzzleGame.bonusCount);
    }

    @Test
    public void c_backAndTheHostPauseOpenThePauseMenuAndResumeReturnsToPlay() throws Exception
    {
        Phone.press(Phone.BACK);
        // BACK during play opens the dialog on entry 29, and select there returns to screen 2.
        Phone.waitForMenu(29);
        Phone.select();
        Phone.waitFor(() -> PuzzleGame.currentScreen == 2);
        AfterworldMIDlet midlet = (AfterworldMIDlet) PuzzleGame.midlet;
        midlet.pauseApp();
        // The host's pause switches to screen 7 at once. startApp then shows entry 29 again rather
        // than play.
        assertEquals(7, PuzzleGame.currentScreen);
        midlet.startApp();
        Phone.waitForMenu(29);
        Phone.select();
        Phone.waitFor(() -> PuzzleGame.currentScreen == 2);
        Phone.walk(Canvas.RIGHT);
        // One RIGHT from x 1 to 2 shows that play resumed with the position kept.
        assertEquals(2, Phone.tileX());
    }
}
