import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class PartyTest
{
    @Before
    public void start() throws Exception
    {
        MidletHost.start();
    }

    private void typeTurn(String clue, String word)
    {
        assertEquals(5, GameController.game.phase);
        MidletHost.type(clue);
        MidletHost.type(word);
        assertEquals(clue, TrigTables.playerLabel);
        assertEquals(word, GameController.game.wordText);
        MidletHost.untilPhase(0, 100);
    }

    @Test
    public void threePlayersTypeNamesAndWordsPlayTurnsAndEndOnTheRanking()
    {
        GameController.showMenu(GameController.mainMenu);
        MidletHost.choose(15);
        MidletHost.choose(52);
        assertEquals(3, TrigTables.playerCount);
        MidletHost.type("ANN");
        MidletHost.type("BOB");
        MidletHost.type("CY");
        assertEquals("BOB", TrigTables.scoreNames[1]);

        // turn 1: Ann wins
        assertEquals(1, TrigTables.playerSlot);
        typeTurn("PET", "CAT");
        assertEquals(120, TrigTables.timeLeft);
        MidletHost.guessAll("CAT");
        MidletHost.key(-6);
        assertSame(GameController.turnInfoMenu, GameController.currentMenu);
        int annScore = TrigTables.scoreValues[0];
        assertEquals(1000 + 120 * 10 + 1000, annScore);
        MidletHost.key(-5);

        // turn 2: Bob loses every miss
        assertEquals(2, TrigTables.playerSlot);
        typeTurn("FRUIT", "FIG");
        MidletHost.guessAll("ABCDEHJKLM");
        assertEquals(1, GameController.game.phase);
        MidletHost.key(-6);

        // turn 3: Cy wins with two misses after some seconds
        assertEquals(3, TrigTables.playerSlot);
        typeTurn("SKY", "SUN");
        TrigTables.timeLeft = 100;
        MidletHost.guessAll("ABSUN");
        MidletHost.key(-6);
        int cyScore = TrigTables.scoreValues[2];
        assertEquals(1000 + 100 * 10 + 800, cyScore);
        MidletHost.key(-5);

        assertSame(GameController.scoresMenu, GameController.currentMenu);
        assertEquals("ANN", TrigTables.scoreNames[0]);
        assertEquals("CY", TrigTables.scoreNames[1]);
        assertEquals("BOB", TrigTables.scoreNames[2]);
        assertEquals(0, TrigTables.scoreValues[2]);
        MidletHost.key(-5);
        assertSame(GameController.mainMenu, GameController.currentMenu);
    }
}
