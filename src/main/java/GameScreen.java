import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas
{
    public static final int[] palette = new int[] {
            0xf65423, 1,
            0xf7e846, 2,
            0xffffff, 2,
            0xf7e846, 0x1c,
            0xf65423, 2
    };
    public static String photoSubfolder = "100MSDCF/";
    public static boolean soundOff = false;
    public static boolean bitmapFontsEnabled = false;
    public static int[] fontKinds = new int[] {
        0,
        0,
        1
    };
    public static final Font[] fonts = new Font[] {
        Font.getFont(0, 0, 8),
        Font.getFont(0, 1, 0),
        Font.getFont(0, 1, 0)
    };
    public static final int[] fontMetrics = new int[] {
        9,
        3,
        2,
        0,
        12,
        3,
        2,
        0,
        12,
        3,
        2,
        0
    };
    public static final int[] fontStyles = new int[] {
        1,
        16777215,
        1,
        -1,
        1,
        -1
    };
    public static final int[] fontData = new int[] {
        0x100a1,
        0x100a2,
        0x1009f,
        0x100a0,
        0x1009f,
        0x100a0
    };
    public static final int[] fontAlpha = new int[] {
        0,
        -1,
        0,
        -1,
        0,
        -1
    };
    /**
     * Layout values pass through GameController.scale; the 320 and 240 terms assume a 320x240
     * screen.
     */
    public static final int bottomY = GameController.scale(70);
    public static final int waterY = GameController.scale(102);
    public static final int[] iconArrowLeftName = new int[] {
        0xf65423,
        0xf7e846,
        0xffffff,
        0xf7e846,
        0xf7e846,
        0xf7e846,
        0xf7e846
    };
    public static final int[] tiledMenu_music = new int[] {
        0xf65423,
        0xf7e846,
        0xf7e846,
        0xf7e846,
        0xf7e846,
        0xf7e846,
        0xf7e846
    };
    /**
     * Scene 0's player stands a scaled 35 and an 8-pixel margin above the screen's bottom.
     */
    public static final int scene0PlayerY = 320 - GameController.scale(35) - 8;
    public static final int[] arcTable = new int[] {
        -9,
        -118,
        20,
        -110,
        31,
        -92,
        26,
        -71,
        -24,
        -54,
        -42,
        -71,
        -43,
        -93,
        -33,
        -110,
        6,
        -53,
        3,
        -87
    };
    public static final int[] enemyTargetOffsets = new int[] {
        7,
        8,
        8,
        -15,
        8,
        -15,
        8,
        -15,
        -4,
        -10,
        -4,
        -10,
        -4,
        -10,
        -4,
        -10,
        8,
        -15,
        8,
        -15
    };
    public static final int scene2PlayerY = 320 - GameController.scale(76);
    public static final int[] helperSequences = new int[] {
        0,
        5,
        2,
        7,
        6,
        6,
        3,
        4,
        7,
        5
    };
    public static final int scene4PlayerY = 320 - GameController.scale(47);
    public static final int rotate_listShiftX = 320 - GameController.scale(70) + 10;
    public static final int clipWords_rotateShiftX = rotate_listShiftX - GameController.scale(4);
    public static final int sparkleTopY = 320 - GameController.scale(65);
    public static final int iconT_shiftX = 320 - GameController.scale(40);
    public static final int iconTop_shiftY = GameController.scale(58);
    public static final int scene3PlayerY = 240 - GameController.scale(45);
    public static final int[] slotOffsets = new int[] {
        GameController.scale(-13),
        GameController.scale(-147),
        GameController.scale(10),
        GameController.scale(-143),
        GameController.scale(22),
        GameController.scale(-132),
        GameController.scale(21),
        GameController.scale(-114),
        GameController.scale(12),
        GameController.scale(-97),
        GameController.scale(-4),
        GameController.scale(-91),
        GameController.scale(-25),
        GameController.scale(-89),
        GameController.scale(-41),
        GameController.scale(-100),
        GameController.scale(-45),
        GameController.scale(-119),
        GameController.scale(-33),
        GameController.scale(-136)
    };
    public static final int[] returnOffsets = new int[] {
        GameController.scale(20),
        GameController.scale(-9),
        GameController.scale(38),
        GameController.scale(-7),
        GameController.scale(51),
        GameController.scale(6),
        GameController.scale(46),
        GameController.scale(21),
        GameController.scale(29),
        GameController.scale(34),
        GameController.scale(9),
        GameController.scale(37),
        GameController.scale(-6),
        GameController.scale(32),
        GameController.scale(-12),
        GameController.scale(20),
        GameController.scale(-6),
        GameController.scale(4),
        GameController.scale(6),
        GameController.scale(-4)
    };
    public static final int[] splashOffsets = new int[] {
        GameController.scale(0),
        GameController.scale(10),
        GameController.scale(0),
        GameController.scale(5),
        GameController.scale(-5),
        GameController.scale(0),
        GameController.scale(-5),
        GameController.scale(0),
        GameController.scale(0),
        GameController.scale(-5),
        GameController.scale(0),
        GameController.scale(-10),
        GameController.scale(0),
        GameController.scale(-10),
        GameController.scale(5),
        GameController.scale(-5),
        GameController.scale(5),
        GameController.scale(0),
        GameController.scale(5),
        GameController.scale(5),
        GameController.scale(5),
        GameController.scale(5)
    };
    public static final int sinkTicks = GameController.scale(24);
    public static final int puzzleTimerX = GameController.scale(126);
    public static final int scrollSpeed = GameController.scale(2);
    public static final int bagBaseY = GameController.scale(22);
    public static final int panelValueX = GameController.scale(70);
    public static final int wordRowsY = 320 - GameController.scale(50);
    public static final int rideRange = GameController.scale(36);
    public static final int guide_width = 320 - GameController.scale(55) + 6;
    public static final int timerX = 320 - GameController.scale(80);
    public static final int slotY = GameController.scale(134);
    public static final int slotX = GameController.scale(14);
    public static final int bagBaseX = GameController.scale(-4);
    public static final int scene5HelperOffsetY = GameController.scale(-28) + 4;
    public static final int letterOffsetX = GameController.scale(5);
    public static final int horizonY = GameController.scale(154);
    public static final int stripeY = horizonY + GameController.scale(8);
    public static final int stripeHeight = GameController.scale(3);
    public static final int shiftX = GameController.scale(-50);
    public static final int shiftY = GameController.scale(-40);
    public static final int scene1PlayerY = 240 - GameController.scale(40);
    /**
     * 160 is half the 320 height, so this sits a scaled 80 below centre.
     */
    public static final int landingY = 160 + GameController.scale(80);
    public static final int puzzleHudY = GameController.scale(20);
    public static final int[] bagOffsets = new int[] {
        GameController.scale(-3),
        GameController.scale(-2),
        GameController.scale(-3),
        GameController.scale(-5),
        GameController.scale(-5),
        GameController.scale(-6),
        GameController.scale(-1),
        GameController.scale(1),
        GameController.scale(1),
        GameController.scale(0)
    };
    /**
     * Offsets of the sliding puzzle's four arrows, as x, y pairs.
     */
    public static final int[] arrowOffsets = new int[] {
        0,
        0,
        0,
        -1 ,
        -1 ,
        0,
        -1 ,
        -3
    };
    public static final int scene5PlayerY = 240 - GameController.scale(50);
    public static final int hudY = GameController.scale(-4);
    public static final int letterOffsetY = GameController.scale(9);
    public static int carOffsetX = -11;
    public static int carOffsetY = -8;
    public static final int bagSpacing = GameController.scale(4);
    public static boolean active = true;

    public GameScreen()
    {
        // false keeps key events delivered to key handlers rather than suppressing them.
        super(false);
        // Create the sound player.
        new SoundPlayer();
        //Make the game canvas appear over the entire screen.
        setFullScreenMode(true);
    }

    public static final int music(int cmd)
    {
        return musicCommand(cmd, 0);
    }

    /**
     * Command multiplexer for sound; only case 2 returns a meaningful value, everything else
     * returns 0.
     */
    public static final int musicCommand(int cmd, int arg)
    {
        switch (cmd)
        {
            case 0:     // Preload all music.
                SoundPlayer.initPlayers();
                break;
            case 1:           // Stop current piece of music.
                SoundPlayer.stopCurrent();
                break;
            case 2:               // Is the music still playing?
                return SoundPlayer.ensurePlaying() ? 1 : 0;
            case 3:
                // arg selects the track; it is ignored by the other commands.
                SoundPlayer.playTrack(arg);
                break;
        }

        return 0;
    }

    /**
     * Platform and camera hooks; 22 opens the camera, 23 closes it, 24 takes the picture.
     */
    public static final int platformCommand(int cmd, String arg) throws Exception
    {
        switch (cmd)
        {
            case 0:     // Open a URL in the device's web browser.
                GameController.midlet.platformRequest(arg);
                break;
            case 1:
                // Any value other than "1" disables the flag; a null arg throws.
                bitmapFontsEnabled = arg.equals("1");
                break;
            case 22:
                CameraCapture.dispatchStep(22);
                break;
            case 23:
                CameraCapture.dispatchStep(23);
                break;
            case 24:
                CameraCapture.dispatchStep(24);
                break;
        }

        return 0;
    }

    public static final void vibrate(int duration)
    {
        if (GameController.vibrationEnabled)
        {
            // Vibration is skipped entirely when the setting is off.
            Display.getDisplay(Main.instance).vibrate(duration);
        }
    }

    public final void hideNotify()
    {
        // Losing visibility also pauses; showNotify does not unpause, so resuming is left to the
        // game.
        GameController.paused = true;
        GameController.hidden = true;
    }

    public final void showNotify()
    {
        GameController.hidden = false;
    }


    public void paint(Graphics g)
    {
    }

    /**
     * Converts device key codes into the game's bit flags: 1 up, 2 down, 4 left, 8 right, 16 fire.
     */
    public final int mapKey(int keyCode)
    {
        if (keyCode == -6)
        {
            // -6 and -7 are the usual left and right soft keys; swapping exchanges their flags.
            return GameController.softKeysSwapped ? 128 : 64;
        }
        else if (keyCode == -7)
        {
            return GameController.softKeysSwapped ? 64 : 128;
        }
        else if (keyCode == 50)
        {
            // Digits 2, 8, 4, 6 (codes 50, 56, 52, 54) act as a keypad direction pad.
            return 1;
        }
        else if (keyCode == 56)
        {
            return 2;
        }
        else if (keyCode == 52)
        {
            return 4;
        }
        else if (keyCode == 54)
        {
            return 8;
        }
        else if (keyCode == 42)
        {
            // 42 is the star key.
            return 4096;
        }
        else if (keyCode == 49)
        {
            return 16;
        }
        else
        {
            switch (getGameAction(keyCode))
            {
                case 1:
                    return 1;
                case 2:
                    return 4;
                case 3:
                case 4:
                case 7:
                default:
                    // Unmapped actions return 8192, meaning no game key.
                    return 8192;
                case 5:
                    return 8;
                case 6:
                    return 2;
                case 8:
                    // The 5 key reports the fire action but maps to 8192, not fire.
                    return keyCode == 53 ? 8192 : 16;
            }
        }
    }

    public final byte[] readResource(String name)
    {
        try
        {
            // Load failures return null rather than throwing, so callers must check for null.
            return PhotoLoader.loadThumbnail(name);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public final String[] readIndex()
    {
        try
        {
            return PhotoLoader.listPhotos();
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
