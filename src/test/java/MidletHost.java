import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Test helper: starts the MIDlet once in MicroEmulator's headless host (in-memory record store),
 * waits for the main menu, then stops the game loop so that tests step frames themselves.
 */
public final class MidletHost
{
    private static boolean started;
    public static Image screen;

    public static synchronized void start() throws Exception
    {
        if (!started)
        {
            System.setProperty("java.awt.headless", "true");
            // the photo folder that PhotoLoader lists, under the JSR-75 file system's root
            java.io.File pictures = new java.io.File(System.getProperty("user.home"), ".microemulator/filesystem/c:/pictures");
            pictures.mkdirs();
            java.nio.file.Files.copy(new java.io.File("stubs/photos/portrait.jpg").toPath(),
                new java.io.File(pictures, "portrait.jpg").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", "src/main/jad/WordGuess.jad", "--impl", "org.microemu.cldc.file.FileSystem", "Main" });
            started = true;
            screen = Image.createImage(240, 320);
            for (int i = 0; i < 600 && GameController.state != GameController.STATE_MENU; i++)
            {
                Thread.sleep(50);
            }
            GameController.running = false;
            Thread.sleep(200);
        }
        GameController.paused = false;
        GameController.hidden = false;
        GameController.showMenu(GameController.mainMenu);
    }

    /** Runs n frames of the game loop: update, then paint into an off-screen image. */
    public static void frames(int n)
    {
        Graphics g = screen.getGraphics();
        for (int i = 0; i < n; i++)
        {
            GameController.update();
            GameController.canvas.paint(g);
        }
    }

    /** A key press and release, then one frame. */
    public static void key(int keyCode)
    {
        GameController.canvas.keyPressed(keyCode);
        GameController.canvas.keyReleased(keyCode);
        frames(1);
    }

    /** Moves the keypad cursor to letter c with the digit keys, then guesses it with fire. */
    public static void guess(char c)
    {
        int k = 0;
        while (GameController.strings[108 + k].indexOf(c) == -1)
        {
            k++;
        }
        for (int i = 0; i < 5 && GameController.game.currentChar != c; i++)
        {
            key(50 + k);
        }
        key(-5);
    }

    /** Guesses every letter of s. */
    public static void guessAll(String s)
    {
        for (int i = 0; i < s.length(); i++)
        {
            if (s.charAt(i) != ' ')
            {
                guess(s.charAt(i));
            }
        }
    }

    /** Types text with the keypad's multi-tap entry (the tap timeout passed between letters) and ends it. */
    public static void type(String text)
    {
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            GameController.tapTime = 0;
            if (c == ' ')
            {
                key(48);
                continue;
            }
            int k = 0;
            while (GameController.strings[108 + k].indexOf(c) == -1)
            {
                k++;
            }
            for (int p = GameController.strings[108 + k].indexOf(c); p >= 0; p--)
            {
                key(50 + k);
            }
        }
        key(-6);
    }

    /** Letters of the alphabet that are not in the current word. */
    public static String wrongLetters()
    {
        String all = GameController.strings[116];
        String wrong = "";
        for (int i = 0; i < all.length(); i++)
        {
            if (GameController.game.wordText.indexOf(all.charAt(i)) == -1)
            {
                wrong += all.charAt(i);
            }
        }
        return wrong;
    }

    /** Runs frames until the round reaches phase p, at most n frames; the intro's beats come at once. */
    public static void untilPhase(int p, int n)
    {
        for (int i = 0; i < n && GameController.game.phase != p; i++)
        {
            GameController.game.lastBeatMs = 0;
            frames(1);
        }
    }

    /** Picks the entry with string id in the current menu. */
    public static void choose(int id)
    {
        int[] items = (int[]) GameController.currentMenu[2];
        int k = 0;
        while (items[k] != id)
        {
            k++;
        }
        if (GameController.currentMenu == GameController.mainMenu && !TrigTables.keepPlaying)
        {
            k--;
        }
        ((int[]) GameController.currentMenu[4])[1] = k;
        key(-5);
    }
}
