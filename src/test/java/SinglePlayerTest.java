import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class SinglePlayerTest
{
    @Before
    public void start() throws Exception
    {
        MidletHost.start();
    }

    private void startGame(int type, int level)
    {
        GameController.showMenu(GameController.mainMenu);
        MidletHost.choose(type);
        MidletHost.choose(level);
        MidletHost.untilPhase(0, 100);
        assertEquals(GameController.STATE_GAME, GameController.state);
    }

    private void winRound()
    {
        MidletHost.guessAll(GameController.game.wordText);
        assertEquals(4, GameController.game.phase);
        MidletHost.key(-6);
        assertEquals(7, GameController.game.phase);
    }

    private void loseRound()
    {
        String wrong = MidletHost.wrongLetters();
        for (int i = 0; GameController.game.phase == 0; i++)
        {
            MidletHost.guess(wrong.charAt(i));
        }
        assertEquals(1, GameController.game.phase);
        MidletHost.key(-6);
    }

    @Test
    public void practiceRoundIsWonAndLeadsToTheMainMenu()
    {
        startGame(12, 25);
        assertEquals(0, TrigTables.gameType);
        winRound();
        MidletHost.key(-6);
        assertSame(GameController.mainMenu, GameController.currentMenu);
    }

    @Test
    public void classicGameScoresRoundsAndTakesAHighscoreName()
    {
        startGame(13, 26);
        assertEquals(1, TrigTables.levelTier);
        assertEquals(3, TrigTables.misses);
        winRound();
        // misses left 7, times 100, times 2 for the medium tier
        assertEquals(1000 + 1400, TrigTables.scores[0]);
        MidletHost.key(-6);
        MidletHost.key(-6);
        MidletHost.key(-6);
        assertEquals(2, TrigTables.attempts);
        assertEquals(GameController.STATE_GAME, GameController.state);
        MidletHost.untilPhase(0, 100);
        loseRound();
        assertFalse(TrigTables.keepPlaying);
        assertSame(GameController.nameMenu, GameController.currentMenu);
        MidletHost.key(-5);
        MidletHost.key(-5);
        assertEquals(GameController.STATE_TEXT, GameController.state);
        MidletHost.key(53);
        MidletHost.key(53);
        MidletHost.key(48);
        MidletHost.key(56);
        MidletHost.key(-6);
        assertSame(GameController.scoresMenu, GameController.currentMenu);
        int slot = GameController.findHighscoreSlot(0, 2400) - 1;
        assertEquals("K T", GameController.highscoreNames[0][slot]);
        GameController.highscoreNames[0][slot] = "";
        GameController.loadSettings();
        assertEquals("K T", GameController.highscoreNames[0][slot]);
        assertEquals(2400, GameController.highscoreValues[0][slot]);
    }

    @Test
    public void timedRoundIsLostWhenTheClockRunsOut()
    {
        startGame(14, 25);
        assertEquals(90, TrigTables.timeLeft);
        TrigTables.timeLeft = 1;
        for (int i = 0; i < 2; i++)
        {
            TrigTables.nextTickTime = 0;
            MidletHost.frames(1);
        }
        assertEquals(0, TrigTables.timeLeft);
        assertEquals(1, GameController.game.phase);
    }

    @Test
    public void gameLeftFromThePauseMenuContinuesAfterARestart()
    {
        startGame(13, 25);
        winRound();
        MidletHost.key(-6);
        MidletHost.key(-6);
        MidletHost.key(-6);
        MidletHost.untilPhase(0, 100);
        String word = GameController.game.wordText;
        MidletHost.key(-7);
        assertSame(GameController.pauseMenu, GameController.currentMenu);
        MidletHost.choose(4);
        assertSame(GameController.mainMenu, GameController.currentMenu);
        // a restart: the statics start over and the settings are read again
        TrigTables.keepPlaying = false;
        TrigTables.scores = new int[3];
        TrigTables.attempts = 0;
        GameController.loadSettings();
        assertTrue(TrigTables.keepPlaying);
        MidletHost.choose(11);
        assertEquals(2, TrigTables.attempts);
        assertEquals(2000, TrigTables.scores[0]);
        assertEquals(word, GameController.game.wordText);
    }

    @Test
    public void pausedRoundResumesWithItsClockHeld()
    {
        startGame(14, 25);
        MidletHost.key(-7);
        int left = TrigTables.timeLeft;
        TrigTables.nextTickTime = 0;
        MidletHost.choose(3);
        assertEquals(GameController.STATE_GAME, GameController.state);
        MidletHost.frames(3);
        assertEquals(left, TrigTables.timeLeft);
    }
}
