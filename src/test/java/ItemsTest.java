/*
 * Plays real levels through the Phone harness, with the game running in the headless phone. Setup
 * starts with the cheat code and returns to the main menu. Each test then enters a level from the
 * menu, uses a slot item, a walk or a wait, checks map cells, pieces and PuzzleGame flags, and
 * goes back to the main menu. The tests run in name order because each one starts from the menu
 * the previous one left; the last one goes through the ending instead of leaving the level. The
 * numbers given to step and waitForMenu are the menu entries expected after each key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Slot items, the bonus shot, hazards and the ending, on levels opened with the cheat key. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemsTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        // After the cheat-code start, KEY_NUM7 is pressed on the screen reached by the fire steps,
        // and BACK returns to menu entry 1.
        Phone.start("CHEAT_CODE: deadbeef");
        Phone.down(1, 2);
        Phone.step(Phone.key(Canvas.FIRE), 16);
        Phone.press(Canvas.KEY_NUM7);
        Phone.step(Phone.BACK, 1);
    }

    /** Group page entry (37, 39, 41 or 42) and slot 0-4, from the main menu into play. */
    static void startLevel(int page, int slot) throws Exception
    {
        Phone.step(Phone.key(Canvas.FIRE), 37);
        int[] pages = {37, 39, 41, 42};
        // Steps down one page entry at a time until the given one is reached. For page 41, DOWN is
        // stepped twice, expecting 39 and then 41; for page 37 there is no step.
        for (int i = 1; pages[i - 1] != page; i++)
            Phone.step(Phone.key(Canvas.DOWN), pages[i]);
        Phone.step(Phone.key(Canvas.FIRE), 44);
        Phone.down(44, 44 + slot);
        // Only slot 0 takes an extra fire step, to entry 62, before the level is selected.
        if (slot == 0)
            Phone.step(Phone.key(Canvas.FIRE), 62);
        Phone.select();
        Phone.enterLevel();
    }

    static void leaveLevel() throws Exception
    {
        // BACK opens menu 29; entry 32 leads through 66 back to entry 1, the main menu that
        // startLevel expects.
        Phone.press(Phone.BACK);
        Phone.waitForMenu(29);
        Phone.down(29, 32);
        Phone.step(Phone.key(Canvas.FIRE), 66);
        Phone.step(Phone.key(Canvas.FIRE), 1);
    }

    static void retry() throws Exception
    {
        // Waits for the alarm of a failed attempt and its menu 35, then enters the same level
        // again.
        Phone.waitFor(() -> PuzzleGame.alarmActive);
        Phone.waitForMenu(35);
        Phone.select();
        Phone.enterLevel();
    }

    @Test
    public void a_item1LaysAPlankOverTheWater() throws Exception
    {
        startLevel(37, 2);
        assertEquals(3, PuzzleGame.levelNumber);
        Phone.walk(Canvas.DOWN);
        assertEquals(3, PuzzleGame.cellTypes[1][3]);
        Phone.select();
        // After the item is used, cell [1][3] must change from 3 to 0 and piece 2 must appear;
        // only then can the player walk two more rows.
        Phone.waitFor(() -> PuzzleGame.cellTypes[1][3] == 0 && Phone.piece(2) != 0);
        Phone.walk(Canvas.DOWN);
        Phone.walk(Canvas.DOWN);
        assertEquals(4, Phone.tileY());
        assertEquals(0, PuzzleGame.pickupsLeft);
        leaveLevel();
    }

    @Test
    public void b_item2LaysABombThatBreaksTheCrackedWallAndFailsAPlayerNearIt() throws Exception
    {
        startLevel(39, 0);
        assertEquals(11, PuzzleGame.levelNumber);
        for (int i = 0; i < 3; i++)
            Phone.walk(Canvas.RIGHT);
        Phone.walk(Canvas.DOWN);
        Phone.select();
        Phone.waitFor(() -> Phone.has(6, 0));
        // The first bomb goes off with the player still beside it, so the level fails and is
        // retried.
        Phone.waitFor(() -> Phone.piece(17) == 0);
        retry();
        for (int i = 0; i < 3; i++)
            Phone.walk(Canvas.RIGHT);
        Phone.walk(Canvas.DOWN);
        Phone.select();
        Phone.waitFor(() -> Phone.has(6, 0));
        Phone.walk(Canvas.LEFT);
        Phone.walk(Canvas.LEFT);
        Phone.waitFor(() -> Phone.piece(17) == 0);
        // Leaves time for an alarm to rise, since the player has walked two cells away before the
        // blast.
        Thread.sleep(300);
        assertFalse(PuzzleGame.alarmActive);
        leaveLevel();
    }

    @Test
    public void c_item3TurnsTheTurnTile() throws Exception
    {
        startLevel(39, 1);
        for (int i = 0; i < 4; i++)
            Phone.walk(Canvas.RIGHT);
        Phone.walk(Canvas.DOWN);
        // Before item 3 is used, walking down leaves the player in row 1; once piece 0 reaches
        // state 2, the same walk reaches row 2.
        assertEquals(1, Phone.tileY());
        Phone.select();
        Phone.waitFor(() -> ObjectTable.stateOf(Phone.piece(0)) == 2);
        Phone.walk(Canvas.DOWN);
        assertEquals(2, Phone.tileY());
        leaveLevel();
    }

    @Test
    public void d_theBonusShotStunsATurretWhoseShotsFailThePlayerInItsRow() throws Exception
    {
        startLevel(39, 3);
        assertEquals(14, PuzzleGame.levelNumber);
        Phone.walk(Canvas.RIGHT);
        assertEquals(2, PuzzleGame.bonusCount);
        Phone.walk(Canvas.LEFT);
        Phone.walk(Canvas.DOWN);
        Phone.select();
        // The bonus shot must put piece 26 into state 12 and use up one of the two bonuses.
        Phone.waitFor(() -> ObjectTable.stateOf(Phone.piece(26)) == 12);
        assertEquals(1, PuzzleGame.bonusCount);
        Phone.walk(Canvas.UP);
        for (int i = 0; i < 3; i++)
            Phone.walk(Canvas.RIGHT);
        assertTrue(PuzzleGame.allPickedUp);
        Phone.walk(Canvas.LEFT);
        Phone.walk(Canvas.LEFT);
        Phone.walk(Canvas.DOWN);
        // Walking down twice from here fails the level, which the retry waits for.
        Phone.walk(Canvas.DOWN);
        retry();
        leaveLevel();
    }

    @Test
    public void e_theLastLevelEndsWithTheEndingThenTheMenu() throws Exception
    {
        startLevel(42, 3);
        assertEquals(29, PuzzleGame.levelNumber);
        int[] path = {Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT, Canvas.DOWN, Canvas.DOWN,
            Canvas.LEFT, Canvas.LEFT, Canvas.LEFT, Canvas.LEFT, Canvas.LEFT, Canvas.DOWN, Canvas.RIGHT, Canvas.RIGHT,
            Canvas.RIGHT};
        for (int step : path)
            Phone.walk(step);
        // The final step into the exit must lead to screen 3, with the level number moved on to
        // 31.
        Phone.press(Phone.key(Canvas.RIGHT));
        Phone.waitFor(() -> PuzzleGame.currentScreen == 3);
        assertEquals(31, PuzzleGame.levelNumber);
        while (PuzzleGame.currentScreen == 3)
            Phone.press(Phone.key(Canvas.FIRE));
        // The ending screen 6 has to have its frame set loaded, and slot 53 has to play animation
        // 0, before its text starts to show.
        Phone.waitFor(() -> PuzzleGame.currentScreen == 6 && Phone.get(PuzzleGame.class, Phone.game, "frameSetEnding") != null);
        assertEquals(0, Phone.game.getAnimation(53));
        Phone.waitFor(() -> (Integer) Phone.get(PuzzleGame.class, null, "textRevealed") > 0);
        while (PuzzleGame.currentScreen == 6)
            Phone.press(Phone.key(Canvas.FIRE));
        // Leaving the ending leads to menu 64, and selecting there must return to the main menu.
        Phone.waitForMenu(64);
        Phone.select();
        Phone.waitForMenu(1);
    }
}
