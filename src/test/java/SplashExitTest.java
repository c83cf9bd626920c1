/*
 * Launches without waiting for the menu, presses BACK while introStage is 1 on screen 0, and
 * expects the midlet destroyed with GameCanvas's private state at 3.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The back soft key during the splash exits the game. */
public class SplashExitTest
{
    @Test
    public void backDuringTheSplashExits() throws Exception
    {
        Phone.launch();
        Phone.waitFor(() -> PuzzleGame.introStage == 1 && PuzzleGame.currentScreen == 0);
        Phone.press(Phone.BACK);
        Phone.waitFor(() -> (Boolean) Phone.get(javax.microedition.midlet.MIDlet.class, PuzzleGame.midlet, "destroyed"));
        assertEquals(3, Phone.get(GameCanvas.class, Phone.game, "state"));
    }
}
