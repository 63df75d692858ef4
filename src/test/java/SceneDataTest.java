import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SceneDataTest
{
    @Before
    public void start() throws Exception
    {
        MidletHost.start();
    }

    @After
    public void end()
    {
        TrigTables.forcedScreen = -1;
        TrigTables.variant = 0;
    }

    private static void assertLoaded(AnimatedActor[] actors)
    {
        for (int i = 0; actors != null && i < actors.length; i++)
        {
            assertNotNull(actors[i].sequences);
        }
    }

    /** Plays a practice round in the given scene to its win, and another to its loss, unskipped. */
    private void playScene(int scene)
    {
        TrigTables.forcedScreen = scene;
        for (int round = 0; round < 2; round++)
        {
            GameController.showMenu(GameController.mainMenu);
            MidletHost.choose(12);
            MidletHost.choose(25);
            TrigTables game = GameController.game;
            assertEquals(scene, game.screenId);
            assertNotNull(game.player.sequences);
            assertLoaded(game.helpers);
            assertLoaded(game.enemies);
            if (round == 0)
            {
                MidletHost.guessAll(game.wordText);
                MidletHost.untilPhase(7, 3000);
                assertEquals(7, game.phase);
            }
            else
            {
                String wrong = MidletHost.wrongLetters();
                for (int i = 0; game.phase == 0; i++)
                {
                    MidletHost.guess(wrong.charAt(i));
                }
                for (int i = 0; i < 3000 && GameController.state == GameController.STATE_GAME; i++)
                {
                    MidletHost.frames(1);
                }
                assertEquals(GameController.STATE_MENU, GameController.state);
            }
        }
    }

    @Test
    public void everySceneLoadsAndPlaysAWinAndALoss()
    {
        for (int scene = 0; scene < 7; scene++)
        {
            playScene(scene);
        }
        // the actors' bob reads the sine table; a negative angle gives its negative sine
        assertEquals(TrigTables.sin(270), TrigTables.sin(-90));
        assertTrue(TrigTables.sin(-30) < 0);
    }

    @Test
    public void everyShownTextComesFromTheTable()
    {
        for (int i = 0; i < 288; i++)
        {
            assertNotNull(GameController.strings[i]);
        }
        int[] used = { 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 49, 50, 68, 69, 70, 74, 75, 76, 77, 81, 82, 95, 96,
            241, 244, 245, 246, 247, 250, 267, 270, 271, 280, 285 };
        for (int i = 0; i < used.length; i++)
        {
            assertTrue("string " + used[i], GameController.strings[used[i]].length() > 0);
        }
        for (int g = 0; g < 6; g++)
        {
            for (int c = 0; c < TrigTables.categoryLengths[g]; c++)
            {
                String[] words = TrigTables.loadWordList(GameController.wordListIndex(g, c));
                boolean shortWord = false;
                for (int w = 0; w < words.length; w++)
                {
                    shortWord |= words[w].length() <= 16;
                    assertEquals(words[w].toUpperCase(), words[w]);
                }
                assertTrue(shortWord);
                assertTrue(GameController.getString(g == 5 ? 223 + c : 123 + 20 * g + c).length() > 0);
            }
        }
    }
}
