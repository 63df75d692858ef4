import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * Camera screen; its state is static so one capture session exists at a time.
 */
public final class CameraCapture implements CommandListener, Runnable
{
    public static VideoControl videoControl;
    public static Player player;
    public static CameraCapture instance;
    public static boolean captured;
    public static Form form;
    public static Item item;
    public static Command command;

    public CameraCapture()
    {
        captured = false;
        // Title and command labels come from text table entries 270 and 271.
        form = new Form(GameController.strings[270]);
        
        try
        {
            instance = this;
            command = new Command(GameController.strings[271], 1, 0);
            form.addCommand(command);
            form.setCommandListener(instance);
            startPreview();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public static final void dispatchStep(int step)
    {
        switch (step)
        {
            case 22:
                // Opening again while a session exists does nothing.
                if (instance == null)
                {
                    new CameraCapture();
                    GameController.resetKeys();
                }

                break;
            case 23:
                GameController.resetKeys();
                // Requires an open session; instance is null otherwise and this throws.
                instance.dispose();
                GameController.display.setCurrent(GameController.canvas);
                GameController.refresh();
                break;
            case 24:
                instance.finishCapture();
                GameController.resetKeys();
                break;
        }
    }

    public final void startPreview()
    {
        try
        {
            // Closes any previous player before a new one takes the camera.
            if (player != null)
            {
                videoControl = null;
                player.close();
            }

            player = Manager.createPlayer("capture://video");
            player.realize();
            videoControl = (VideoControl)player.getControl("VideoControl");
            item = (Item)videoControl.initDisplayMode(0, null);
            form.append(item);
            videoControl.setDisplayLocation(0, 0);
            // The preview is fixed at 180x180 from the form's top-left.
            videoControl.setDisplaySize(180, 180);
            player.start();
            videoControl.setVisible(true);

            try
            {
                // A short delay before collecting garbage after the preview starts.
                Thread.sleep(300);
                System.gc();
            }
            catch (Exception ex) {}
        }
        catch (Exception ex) {}

        // The form is shown even if the camera failed to start.
        GameController.display.setCurrent(form);
    }

    public final Sprite captureSnapshot()
    {
        try
        {
            // Only one snapshot per session; later calls return null.
            if (captured)
            {
                return null;
            }

            GameController.display.setCurrent(GameController.canvas);
            GameController.refresh();
            captured = true;
            byte[] raw = videoControl.getSnapshot(null);

            if (raw == null)
            {
                return null;
            }

            // The snapshot is scaled to 240x320, portrait against the 320x240 layout.
            return new Sprite(raw, 240, 320);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            GameController.display.setCurrent(GameController.canvas);
            GameController.resetKeys();
            // On failure, message 10 is set and the previous state is restored.
            GameController.messageId = 10;
            GameController.setState(GameController.previousState);
            return null;
        }
    }

    public final void releaseForm()
    {
        try
        {
            try
            {
                player.stop();
            }
            catch (Exception ex) {}

            form.deleteAll();
            form = null;
        }
        catch (Exception ex) {}
    }

    public final void dispose()
    {
        try
        {
            instance = null;
            releaseForm();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public final void finishCapture()
    {
        TrigTables.capturedPhoto = captureSnapshot();
        TrigTables.lastPhoto = TrigTables.capturedPhoto;
        GameController.display.setCurrent(GameController.canvas);
        GameController.hidden = false;
        GameController.refresh();

        // captureSecond decides whether the photo fills the first or second slot.
        if (GameController.captureSecond)
        {
            if (TrigTables.capturedPhoto == null)
            {
                GameController.setState(GameController.previousState);
                return;
            }

            TrigTables.menuBackdrop = TrigTables.lastPhoto;
            Main.instance.game.onSecondPhoto();
        }
        else
        {
            if (TrigTables.capturedPhoto == null)
            {
                GameController.setState(GameController.previousState);
                return;
            }

            TrigTables.bigHeadImage = TrigTables.lastPhoto;
            GameController.canvas.showScreen(100);
        }
    }

    public final void commandAction(Command c, Displayable d)
    {
        if (!captured)
        {
            // Capture runs on its own thread, since blocking calls should not be made in the
            // command callback.
            new Thread(this).start();
            GameController.hidden = false;
        }
    }

    public final void run()
    {
        if (!captured)
        {
            try
            {
                // Takes the picture before closing the session; 23 nulls instance, so the order
                // matters.
                GameScreen.platformCommand(24, null);
                GameScreen.platformCommand(23, null);
            }
            catch (Exception ex)
            {
                GameController.resetKeys();
                GameController.messageId = 10;
                GameController.setState(GameController.previousState);
            }

            return;
        }
        else
        {
            return;
        }
    }
}
