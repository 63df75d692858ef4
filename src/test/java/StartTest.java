import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        MidletHost.start();
    }

    @Test
    public void mainMenuMovesWithArrowsAndOpensEntries()
    {
        assertSame(GameController.mainMenu, GameController.currentMenu);
        MidletHost.key(-2);
        MidletHost.key(-2);
        assertEquals(2, ((int[]) GameController.mainMenu[4])[1]);
        MidletHost.key(-1);
        MidletHost.key(-5);
        assertSame(GameController.levelMenu, GameController.currentMenu);
        MidletHost.key(-7);
        assertSame(GameController.mainMenu, GameController.currentMenu);
    }

    @Test
    public void textTableAndFontsAreLoaded()
    {
        assertEquals("ABCDEFGHIJKLMNOPQRSTUVWXYZ", GameController.getString(116));
        assertTrue(BitmapFont.lineHeight[0] > 0);
        String[] words = TrigTables.loadWordList(133);
        assertTrue(words.length >= 3);
        assertEquals(words[0].trim(), words[0]);
    }
}
