/*
 * Runs one session whose JAD carries an extra CHEAT_CODE line, with the tests in name order so
 * that each starts where the last left the menu. a_ leaves the cursor on entry 2, which b_ opens
 * to reach entry 16. c_ runs after b_ and so starts with every level unlocked.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The host's pause and resume, and the cheat keys of a JAD that has CHEAT_CODE. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseAndCheatTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start("CHEAT_CODE: deadbeef");
    }

    @Test
    public void a_pauseShowsScreen7AndResumeReturnsThroughTheDialog() throws Exception
    {
        AfterworldMIDlet midlet = (AfterworldMIDlet) PuzzleGame.midlet;
        midlet.pauseApp();
        assertEquals(7, PuzzleGame.currentScreen);
        // Checking again after 300 ms shows that screen 7 does not time out on its own.
        Thread.sleep(300);
        assertEquals(7, PuzzleGame.currentScreen);
        // Resuming goes back to the main menu at entry 1, not straight into a screen.
        midlet.startApp();
        Phone.waitForMenu(1);
        Phone.down(1, 2);
    }

    @Test
    public void b_key7AtEntry16UnlocksEveryLevel() throws Exception
    {
        Phone.step(Phone.key(Canvas.FIRE), 16);
        Phone.press(Canvas.KEY_NUM7);
        assertEquals(31, PuzzleGame.unlockedLevels);
        // The cheat also writes 9999 into slot 28 of bestTimes.
        assertEquals(9999, Phone.game.bestTimes[28]);
        Phone.step(Phone.BACK, 1);
    }

    @Test
    public void c_key7AtEntry18SelectsLevel16() throws Exception
    {
        Phone.down(1, 5);
        Phone.step(Phone.key(Canvas.FIRE), 50);
        Phone.down(50, 54);
        Phone.step(Phone.key(Canvas.FIRE), 18);
        Phone.press(Canvas.KEY_NUM7);
        assertEquals(16, PuzzleGame.levelNumber);
        // b_ had raised unlockedLevels to 31, so keypad 7 here lowers it to 16 along with
        // levelNumber.
        assertEquals(16, PuzzleGame.unlockedLevels);
    }
}
