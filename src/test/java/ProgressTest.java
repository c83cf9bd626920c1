/*
 * Writes a progress record before the midlet starts, then walks the level select. Visibility and
 * selectability are checked through bits of TextDialog.instructionFlags. Three best times of 8, 9
 * and 12 seconds unlock 11 levels, and Phone.progress fills the other 27 slots with 19999.
 * Choosing entry 46 must start level 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Saved progress opens the level select, and choosing a level starts it. */
public class ProgressTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        // startAfter runs this once the emulator is up but before the midlet exists, so the game
        // reads this record at start.
        Phone.startAfter(() -> GameCanvas.saveRecord(130, Phone.progress(8, 9, 12)));
        Phone.waitForMenu(1);
    }

    @Test
    public void levelSelectShowsUnlockedGroupsAndLevelsAndStartsTheChosenOne() throws Exception
    {
        assertEquals(11, PuzzleGame.unlockedLevels);
        assertEquals(12, Phone.game.bestTimes[2]);
        // With saved progress, FIRE on entry 1 opens entry 37 instead of 62.
        Phone.step(Phone.key(Canvas.FIRE), 37);
        assertSelectable(37, true);
        assertSelectable(39, true);
        assertSelectable(41, false);
        Phone.step(Phone.key(Canvas.DOWN), 39);
        Phone.step(Phone.key(Canvas.FIRE), 44);
        assertSelectable(44, true);
        assertSelectable(45, false);
        Phone.step(Phone.BACK, 37);
        // UP on entry 37 leaves the cursor on 37.
        Phone.step(Phone.key(Canvas.UP), 37);
        Phone.step(Phone.key(Canvas.FIRE), 44);
        Phone.down(44, 46);
        assertFalse(visible(47));
        // Entry 47 is hidden, so DOWN on 46 stays on 46.
        Phone.step(Phone.key(Canvas.DOWN), 46);
        Phone.select();
        // Leaving screen 1 is awaited first, then screen 3.
        Phone.waitFor(() -> PuzzleGame.currentScreen != 1);
        Phone.waitFor(() -> PuzzleGame.currentScreen == 3);
        assertEquals(3, PuzzleGame.levelNumber);
    }

    static boolean visible(int entry)
    {
        // Bit 0x01000000 marks an entry as shown.
        return (TextDialog.instructionFlags[entry] & 0x01000000) != 0;
    }

    static void assertSelectable(int entry, boolean selectable)
    {
        // Bit 0x02000000 marks an entry as selectable, and every selectable entry must also be
        // shown.
        assertEquals("entry " + entry, selectable, (TextDialog.instructionFlags[entry] & 0x02000000) != 0);
        if (selectable)
            assertTrue(visible(entry));
    }
}
