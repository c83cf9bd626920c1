/*
 * Entry point for the app lifecycle. It builds the game canvas and shows it on the first start.
 * Later starts, pauses and destruction are passed on to that same canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AfterworldMIDlet extends MIDlet
{
    private GameCanvas screen;
    
    public void startApp()
    {
        if (screen == null) 
        {
            screen = new PuzzleGame(this);
            Display.getDisplay(this).setCurrent(screen);
        } else
            screen.showNotify();
    }
    
    public void destroyApp(boolean byForce) 
    {
        screen.setState(3);
    }
    
    public void pauseApp() 
    {
        screen.hideNotify();
    }
}
