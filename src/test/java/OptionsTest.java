import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class OptionsTest
{
    @Before
    public void start() throws Exception
    {
        MidletHost.start();
    }

    private static Player currentTrack() throws Exception
    {
        java.lang.reflect.Field f = SoundPlayer.class.getDeclaredField("currentPlayer");
        f.setAccessible(true);
        return (Player) f.get(null);
    }

    @Test
    public void musicSwitchStopsAndStartsTheTrackAndIsKeptAfterARestart() throws Exception
    {
        GameController.musicEnabled = true;
        GameController.showMenu(GameController.mainMenu);
        MidletHost.frames(1);
        java.lang.reflect.Field f = SoundPlayer.class.getDeclaredField("players");
        f.setAccessible(true);
        Player[] players = (Player[]) f.get(null);
        for (int i = 0; i < 7; i++)
        {
            assertNotNull(players[i]);
        }
        assertEquals(Player.STARTED, currentTrack().getState());
        MidletHost.choose(17);
        MidletHost.choose(43);
        assertFalse(GameController.musicEnabled);
        assertNull(currentTrack());
        MidletHost.frames(5);
        assertNull(currentTrack());
        GameController.musicEnabled = true;
        GameController.loadSettings();
        assertFalse(GameController.musicEnabled);
        MidletHost.choose(43);
        assertEquals(Player.STARTED, currentTrack().getState());
        assertEquals(0, GameController.pendingTrack);
    }

    @Test
    public void hidingTheScreenInARoundStopsTheMusicAndOpensThePauseMenu() throws Exception
    {
        GameController.musicEnabled = true;
        GameController.showMenu(GameController.mainMenu);
        MidletHost.choose(12);
        MidletHost.choose(25);
        MidletHost.frames(2);
        assertEquals(Player.STARTED, currentTrack().getState());
        GameController.canvas.hideNotify();
        GameController.hidden = false;
        GameController.handleNotify();
        assertNull(currentTrack());
        assertSame(GameController.pauseMenu, GameController.currentMenu);
        MidletHost.frames(3);
        assertNull(currentTrack());
        MidletHost.choose(3);
        MidletHost.frames(1);
        assertEquals(Player.STARTED, currentTrack().getState());
    }

    @Test
    public void vibrationAndSoftKeySwapAreSavedAndTheSwapExchangesTheSoftKeys()
    {
        GameController.showMenu(GameController.optionsMenu);
        boolean vibration = GameController.vibrationEnabled;
        MidletHost.choose(44);
        MidletHost.choose(45);
        GameController.vibrationEnabled = vibration;
        GameController.softKeysSwapped = false;
        GameController.loadSettings();
        assertEquals(!vibration, GameController.vibrationEnabled);
        assertTrue(GameController.softKeysSwapped);
        assertEquals(128, GameController.canvas.mapKey(-6));
        MidletHost.choose(45);
        MidletHost.choose(44);
        assertEquals(64, GameController.canvas.mapKey(-6));
    }

    @Test
    public void bitmapFontsFollowTheMidletProperty()
    {
        assertTrue(GameScreen.bitmapFontsEnabled);
        assertTrue(BitmapFont.stringWidth(0, "WORD") > 0);
    }
}
