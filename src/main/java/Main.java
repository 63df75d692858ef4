import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point; the constructor publishes itself in the static instance so other classes can
 * reach the display and the game.
 */
public class Main extends MIDlet
{
    public GameController game;
    public static Main instance;
    
    public Main()
    { 
        instance = this;
        game = new GameController(this); 
    }

    public final void startApp() {}
    
    public final void pauseApp() 
    {     
        if(game != null)
        {
            // Pausing only raises the shared flag.
            GameController.paused = true;
        }
    }

    public final void destroyApp(boolean unconditional)
    {               
        // Shutdown is requested before the running flag is cleared.
        GameController.shutdown(0);
        GameController.running = false;    
    }
}
