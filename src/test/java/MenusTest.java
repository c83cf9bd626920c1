/*
 * Drives one emulator session, started once in start(), through the main menu, its text screens
 * and exit. Tests run in name order because each starts where the last left the cursor, mostly
 * entry 1, and f_ destroys the midlet, so it must come last. Phone.step and Phone.down press a
 * key, then wait up to 20 s for the dialog to settle on the given entry and take keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, the main menu, the text screens and exit, on the game as the phone installs it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest
{
    /**
     * Time from launch until the menu took keys at entry 1, so the splash is included.
     */
    static long startMillis;

    @BeforeClass
    public static void start() throws Exception
    {
        long t = System.currentTimeMillis();
        Phone.start();
        startMillis = System.currentTimeMillis() - t;
    }

    @Test
    public void a_startShowsTheSplashThenTheMainMenuAndSavesProgress()
    {
        // A lower bound only, so a slow emulator still passes.
        assertTrue("the splash stays about 3 s", startMillis >= 3000);
        // 62 bytes is the progress record's length, the same as Phone.progress builds, so start
        // must have written record 130.
        assertEquals(62, GameCanvas.loadRecord(130).length);
    }

    @Test
    public void b_upAndDownMoveOverSelectableEntriesOnly() throws Exception
    {
        // UP on entry 1 must leave the cursor there, or waitForMenu(1) times out.
        Phone.press(Phone.key(Canvas.UP));
        Phone.waitForMenu(1);
        Phone.down(1, 6);
        // DOWN on entry 6 stays on 6.
        Phone.step(Phone.key(Canvas.DOWN), 6);
        // Keypad 2 moves up one entry per press, from 6 back to 1.
        for (int entry = 5; entry >= 1; entry--)
            Phone.step(Canvas.KEY_NUM2, entry);
    }

    @Test
    public void c_helpScrollsByTapAndHoldAndBackReturns() throws Exception
    {
        Phone.down(1, 2);
        // FIRE on entry 2 opens entry 16 and turns the slider on.
        Phone.step(Phone.key(Canvas.FIRE), 16);
        assertTrue(Phone.game.sliderActive);
        Phone.press(Phone.key(Canvas.DOWN));
        int tapped = Phone.game.sliderValue;
        assertTrue(tapped > 0);
        Phone.hold(Phone.key(Canvas.DOWN), 700);
        assertTrue(Phone.game.sliderValue > tapped);
        Phone.press(Phone.key(Canvas.UP));
        // UP must pull the value back to below tapped + 30, so it cannot keep scrolling down.
        assertTrue(Phone.game.sliderValue < tapped + 30);
        Phone.step(Phone.BACK, 1);
    }

    @Test
    public void d_aboutShowsTheVersionFromTheJad() throws Exception
    {
        Phone.down(1, 4);
        Phone.step(Phone.key(Canvas.FIRE), 11);
        // pendingText is private and read by reflection, and "9.8.7" is the GAME_VERSION line that
        // Phone.launch writes into the JAD.
        assertTrue(((String) Phone.get(TextDialog.class, Phone.dialog(), "pendingText")).contains("9.8.7"));
        Phone.step(Phone.BACK, 1);
    }

    @Test
    public void e_moreGamesShowsTheAddressFromTheJad() throws Exception
    {
        Phone.down(1, 5);
        Phone.step(Phone.key(Canvas.FIRE), 50);
        Phone.down(50, 55);
        Phone.step(Phone.key(Canvas.FIRE), 85);
        assertEquals("HTTP://LOCALHOST/MORE", PuzzleGame.moreGamesUrl);
        // FIRE on entry 85 goes back to entry 50, and entry 56 then leads back to the main menu.
        Phone.step(Phone.key(Canvas.FIRE), 50);
        Phone.down(50, 56);
        Phone.step(Phone.key(Canvas.FIRE), 1);
    }

    @Test
    public void f_exitConfirmsThenDestroysTheMidlet() throws Exception
    {
        Phone.down(1, 6);
        Phone.step(Phone.key(Canvas.FIRE), 28);
        // The first pass cancels the question with BACK; the second confirms it with FIRE.
        Phone.step(Phone.BACK, 1);
        Phone.down(1, 6);
        Phone.step(Phone.key(Canvas.FIRE), 28);
        Phone.select();
        Phone.waitFor(() -> (Boolean) Phone.get(javax.microedition.midlet.MIDlet.class, PuzzleGame.midlet, "destroyed"));
        // GameCanvas's private state must read 3 once the midlet is destroyed.
        assertEquals(3, Phone.get(GameCanvas.class, Phone.game, "state"));
    }
}
