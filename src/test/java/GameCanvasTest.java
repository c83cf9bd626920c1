/*
 * Checks the engine rules that PuzzleGame relies on by calling a PuzzleGame directly, with its
 * game thread never started, so each test drives frames, records, animations and level reading
 * itself. One headless phone with an in-memory record store is started for the whole class, and
 * one game is shared, so PuzzleGame and ObjectTable statics carry over from test to test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/** The engine rules the jobs rest on, on a PuzzleGame whose game thread is not started. */
public class GameCanvasTest
{
    static PuzzleGame game;

    @BeforeClass
    public static void phone() throws Exception
    {
        // The memory record store lets saveRecord and loadRecord work without files.
        Headless.main(new String[] {"--quiet", "--rms", "memory"});
        Thread.sleep(500);
        game = new PuzzleGame(new AfterworldMIDlet());
    }

    @Test
    public void keysBecomeTheCodesPuzzleGameReads() throws Exception
    {
        // The key codes below are checked with PuzzleGame on screen 7.
        PuzzleGame.currentScreen = 7;
        int[][] keyAndCode = {
            {game.getKeyCode(Canvas.UP), 4}, {game.getKeyCode(Canvas.DOWN), 8}, {game.getKeyCode(Canvas.LEFT), 10},
            {game.getKeyCode(Canvas.RIGHT), 6}, {game.getKeyCode(Canvas.FIRE), 3}, {Canvas.KEY_NUM2, 4},
            {Canvas.KEY_NUM8, 8}, {Canvas.KEY_NUM4, 10}, {Canvas.KEY_NUM6, 6}, {Canvas.KEY_NUM5, 3},
            {Phone.BACK, 1}, {Phone.OTHER_SOFT_KEY, 2}};
        // Each key must show its code as pressed for exactly one frame, since pollInput clears the
        // pressed bits; it must show as held until released. The two soft-key codes, 1 and 2, are
        // checked only as presses.
        for (int[] k : keyAndCode)
        {
            game.keyPressed(k[0]);
            game.updateFrame();
            assertEquals("pressed " + k[0], k[1], PuzzleGame.keysPressed);
            if (k[1] != 1 && k[1] != 2)
                assertEquals("held " + k[0], k[1], PuzzleGame.keysDown);
            game.updateFrame();
            assertEquals("pressed once " + k[0], 0, PuzzleGame.keysPressed);
            game.keyReleased(k[0]);
            game.updateFrame();
            assertEquals("released " + k[0], 0, PuzzleGame.keysDown);
        }
        // KEY_NUM7 is KEY_NUM0 + 7, so keyBit gives 1 << (16 + 7), which is 0x800000.
        game.keyPressed(Canvas.KEY_NUM7);
        game.pollInput();
        assertEquals(0x800000, game.getKeysPressed());
        // clearInput drops held bits too, though key 7 was never released.
        game.clearInput();
        assertEquals(0, game.getKeysHeld());
    }

    @Test
    public void aRecordIsSavedAndReadBack()
    {
        // Four bytes hold the two shorts, high byte first: -2 is written as 0xFF 0xFE and 19999 as
        // 0x4E 0x1F.
        GameCanvas.writeBuffer = new byte[4];
        GameCanvas.writePos = 0;
        GameCanvas.writeShort((short) -2);
        GameCanvas.writeShort((short) 19999);
        // The first save adds record 1 to an empty store; the second takes the setRecord branch,
        // so the store still has one record.
        assertTrue(GameCanvas.saveRecord(131, GameCanvas.writeBuffer));
        assertTrue(GameCanvas.saveRecord(131, GameCanvas.writeBuffer));
        GameCanvas.readBuffer = GameCanvas.loadRecord(131);
        GameCanvas.readPos = 0;
        // readShort masks only the low byte, so the sign of 0xFF carries through and -2 comes
        // back.
        assertEquals(-2, GameCanvas.readShort());
        assertEquals(19999, GameCanvas.readShort());
        // Store 132 was never created; opening it without create fails, and loadRecord returns
        // null.
        assertNull(GameCanvas.loadRecord(132));
    }

    @Test
    public void anAnimationRunsToItsEndWithItsMotion()
    {
        // Three 70 ms advances keep animation 6 running, and a fourth of 75 ms ends it; the x
        // motion of all completed steps must total 16.
        game.setAnimation(5, 6156, 6);
        int moved = 0;
        for (int step = 0; step < 3; step++)
        {
            assertTrue(game.advanceAnimation(5, 70));
            moved += game.animDeltaX;
        }
        assertFalse(game.advanceAnimation(5, 75));
        moved += game.animDeltaX;
        assertEquals(16, moved);
        assertEquals(0, game.animDeltaY);
        // After a non-looping animation ends, advanceAnimation returns false at once and leaves
        // both deltas at 0.
        assertFalse(game.advanceAnimation(5, 70));
        assertEquals(0, game.animDeltaX);

        game.setAnimation(6, 6156, 20);
        short[] rect = new short[5];
        assertTrue(game.advanceAnimation(6, 100));
        assertEquals(1, game.getFrameRects(rect, 6, 0));
        assertEquals(1, rect[0]);
        // moveSlot copies the step and time, so slot 7 goes on from where slot 6 stopped.
        game.moveSlot(6, 7);
        assertEquals(20, game.getAnimation(7));
        assertTrue(game.advanceAnimation(7, 100));
        assertEquals(0, game.getFrameRects(rect, 7, 0));
        assertArrayEquals(new short[5], rect);

        // A looping animation keeps returning true however large dt is, because the while loop
        // subtracts one step's time per pass.
        game.setAnimation(8, 6156, 0);
        assertTrue(game.advanceAnimation(8, 100000));
    }

    @Test
    public void aLevelIsReadIntoPuzzleGame()
    {
        new ObjectTable();
        game.loadLevel(21504);
        // Closes the level stream that loadLevel opened and leaves none open.
        game.setInputStream(null);
        assertEquals(8, PuzzleGame.mapCols);
        assertEquals(7, PuzzleGame.mapRows);
        assertEquals(6, PuzzleGame.cellTypes[0][0]);
        assertEquals(0, PuzzleGame.cellTypes[1][1]);
        assertEquals(2, PuzzleGame.pickupsLeft);
        int player = ObjectTable.pieces[ObjectTable.indexOfType(16)];
        assertEquals(2, ObjectTable.xOf(player));
        assertEquals(2, ObjectTable.yOf(player));
        int gate = ObjectTable.pieces[ObjectTable.indexOfType(5)];
        assertEquals(10, ObjectTable.xOf(gate));
        assertEquals(10, ObjectTable.yOf(gate));
        assertEquals(6156, ObjectTable.paramOf(player));
    }

    @Test
    public void flushQueueRemovesEachQueuedPieceAndNoOther() throws Exception
    {
        // The private static field is pointed at this game by reflection before the table is
        // filled.
        Field instance = PuzzleGame.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, game);
        ObjectTable table = new ObjectTable();
        game.loadLevel(21504);
        game.setInputStream(null);
        ObjectTable.addPiece(6, 2, 0, 0);
        table.queueUpdate(ObjectTable.pieces[ObjectTable.indexOfType(10)]);
        table.queueUpdate(ObjectTable.pieces[ObjectTable.indexOfType(0)]);
        table.flushQueue();
        int[] types = new int[ObjectTable.pieceCount];
        for (int i = 0; i < types.length; i++)
            types[i] = ObjectTable.typeOf(ObjectTable.pieces[i]);
        Arrays.sort(types);
        // Comparing the sorted types exactly means both a missing and a leftover piece fail the
        // test.
        assertArrayEquals(new int[] {3, 3, 5, 8, 10, 16}, types);
    }

    @Test
    public void progressWithLevel2FinishedOpensLevel3() throws Exception
    {
        // Progress for levels 8 and 9 goes into record 130, and the private loadProgress is called
        // by reflection to read it back.
        GameCanvas.saveRecord(130, Phone.progress(8, 9));
        Method load = PuzzleGame.class.getDeclaredMethod("loadProgress");
        load.setAccessible(true);
        load.invoke(game);
        assertEquals(3, PuzzleGame.unlockedLevels);
    }
}
