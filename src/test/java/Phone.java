import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * A headless MicroEmulator phone for the tests: it installs the game from a JAD, as a phone
 * does, and presses the game's keys.
 */
final class Phone
{
    /**
     * Raw key codes, sent as they are rather than through getKeyCode.
     */
    static final int BACK = -6;
    static final int OTHER_SOFT_KEY = -7;
    static PuzzleGame game;

    interface Condition
    {
        boolean holds() throws Exception;
    }

    /** Starts AfterworldMIDlet from a JAD with these extra lines and waits for its main menu. */
    static PuzzleGame start(String... jadLines) throws Exception
    {
        launch(jadLines);
        waitForMenu(1);
        return game;
    }

    /** Starts AfterworldMIDlet from a JAD with these extra lines. */
    static void launch(String... jadLines) throws Exception
    {
        // jadLines follow the defaults; GAME_VERSION and the address are what MenusTest checks.
        File jad = File.createTempFile("afterworld", ".jad");
        jad.deleteOnExit();
        PrintWriter w = new PrintWriter(jad);
        w.println("MIDlet-1: Afterworld, , AfterworldMIDlet");
        w.println("MIDlet-Name: Afterworld");
        w.println("MIDlet-Vendor: Afterworld project");
        w.println("MIDlet-Version: 1.0.0");
        w.println("GAME_VERSION: 9.8.7");
        w.println("GET_MORE_GAMES_ADDRESS: http://localhost/more");
        for (String line : jadLines)
            w.println(line);
        w.close();
        // --usesystemclassloader loads the game in this class loader, so statics read here are the
        // game's; --rms memory keeps records off disk.
        Headless.main(new String[] {"--quiet", "--usesystemclassloader", "--rms", "memory", "--propertiesjad", jad.getPath(), "AfterworldMIDlet"});
        waitFor(() -> PuzzleGame.midlet != null && Display.getDisplay(PuzzleGame.midlet).getCurrent() != null);
        game = (PuzzleGame) Display.getDisplay(PuzzleGame.midlet).getCurrent();
    }

    interface Setup
    {
        void run() throws Exception;
    }

    /**
     * Starts the game as the phone's AMS does, after setup has written to the phone's record
     * store, with no JAD properties; returns once the game is shown.
     */
    static PuzzleGame startAfter(Setup setup) throws Exception
    {
        // No MIDlet is named, so only the emulator starts; the game starts below, after setup.
        Headless.main(new String[] {"--quiet", "--rms", "memory"});
        Thread.sleep(500);
        setup.run();
        AfterworldMIDlet midlet = new AfterworldMIDlet();
        midlet.startApp();
        waitFor(() -> Display.getDisplay(midlet).getCurrent() != null);
        game = (PuzzleGame) Display.getDisplay(midlet).getCurrent();
        return game;
    }

    /** Progress record 130 with these best times, in seconds, for levels 1, 2, ... */
    static byte[] progress(int... seconds)
    {
        // Bytes 0 and 1 stay 0; level i+1's time is big-endian at 2+2i, 300 s giving 1 and 44.
        // Levels past those given get 19999.
        byte[] data = new byte[62];
        for (int i = 0; i < 30; i++)
        {
            int t = i < seconds.length ? seconds[i] : 19999;
            data[2 + 2 * i] = (byte) (t >> 8);
            data[3 + 2 * i] = (byte) t;
        }
        return data;
    }

    static void waitFor(Condition c) throws Exception
    {
        // Gives up after 20 s, polling every 20 ms, so a stuck game fails the test instead of
        // hanging it.
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the game did not get there in time");
            Thread.sleep(20);
        }
    }

    /** A private field of class c, of owner or static. */
    static Object get(Class<?> c, Object owner, String name) throws Exception
    {
        // getDeclaredField sees only c's own fields, so c must be the declaring class; owner is
        // null for a static field.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static TextDialog dialog() throws Exception
    {
        return (TextDialog) get(PuzzleGame.class, null, "hud");
    }

    /** Waits until the dialog stands at entry cursor and takes keys. */
    static void waitForMenu(int cursor) throws Exception
    {
        waitFor(() -> PuzzleGame.currentScreen == 1 && TextDialog.cursor == cursor && dialog() != null
                && (Boolean) get(TextDialog.class, dialog(), "inMenu") && (Boolean) get(TextDialog.class, dialog(), "resourcesLoading")
                && (Boolean) get(TextDialog.class, dialog(), "navigationEnabled") && (Boolean) get(TextDialog.class, null, "waitingForInput"));
        Thread.sleep(100);
    }

    static void press(int code) throws Exception
    {
        hold(code, 100);
    }

    static void hold(int code, int ms) throws Exception
    {
        game.keyPressed(code);
        Thread.sleep(ms);
        game.keyReleased(code);
        // Each key ends with a 100 ms gap before the next one.
        Thread.sleep(100);
    }

    /** Presses the key in a menu and waits for the cursor to reach the entry. */
    static void step(int code, int cursor) throws Exception
    {
        press(code);
        waitForMenu(cursor);
    }

    /** Moves the menu cursor down from entry from to entry to, over selectable entries between. */
    static void down(int from, int to) throws Exception
    {
        // Each DOWN must land on the next entry number, or waitForMenu times out.
        for (int entry = from + 1; entry <= to; entry++)
            step(key(Canvas.DOWN), entry);
    }

    /** From a level's intro text into play. */
    static void enterLevel() throws Exception
    {
        waitFor(() -> PuzzleGame.currentScreen == 3);
        Thread.sleep(300);
        // FIRE is pressed until play begins, however many intro pages there are.
        while (!(PuzzleGame.currentScreen == 2 && PuzzleGame.levelStarted))
            press(key(Canvas.FIRE));
        Thread.sleep(200);
    }

    /** One tile in the direction of the game action, waiting until the player stands again. */
    static void walk(int gameAction) throws Exception
    {
        press(key(gameAction));
        Thread.sleep(100);
        waitFor(() -> !PuzzleGame.blocked && game.getAnimation(PuzzleGame.playerSlot) <= 3);
    }

    static int tileX()
    {
        // Cursor positions count half tiles: cursorX 5 is tile 2.
        return PuzzleGame.cursorX >> 1;
    }

    static int tileY()
    {
        return PuzzleGame.cursorY >> 1;
    }

    /** The first piece of this type, or 0. */
    static int piece(int type)
    {
        // Pieces with slot 0 are skipped; 0 returned also means none found.
        for (int i = 0; i < ObjectTable.pieceCount; i++)
            if (ObjectTable.typeOf(ObjectTable.pieces[i]) == type && ObjectTable.slotOf(ObjectTable.pieces[i]) != 0)
                return ObjectTable.pieces[i];
        return 0;
    }

    /** Whether a piece of this type is in this state. */
    static boolean has(int type, int state)
    {
        for (int i = 0; i < ObjectTable.pieceCount; i++)
            if (ObjectTable.typeOf(ObjectTable.pieces[i]) == type && ObjectTable.stateOf(ObjectTable.pieces[i]) == state)
                return true;
        return false;
    }

    static int key(int gameAction)
    {
        return game.getKeyCode(gameAction);
    }

    static void select() throws Exception
    {
        press(key(Canvas.FIRE));
    }
}
