import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class PuzzleTest
{
    @Before
    public void start() throws Exception
    {
        MidletHost.start();
        TrigTables.pendingAction = -1;
    }

    private void winRoundAndLeavePanel()
    {
        MidletHost.untilPhase(0, 100);
        MidletHost.guessAll(GameController.game.wordText);
        MidletHost.key(-6);
        for (int i = 0; i < 3 && GameController.state == GameController.STATE_GAME; i++)
        {
            MidletHost.key(-6);
        }
    }

    /** A classic game's first three rounds, ending on the puzzle the third one leads to. */
    private void reachPuzzle()
    {
        GameController.showMenu(GameController.mainMenu);
        MidletHost.choose(13);
        MidletHost.choose(25);
        winRoundAndLeavePanel();
        winRoundAndLeavePanel();
        winRoundAndLeavePanel();
    }

    private void startPuzzle(int mode)
    {
        reachPuzzle();
        GameController.game.mode = mode;
        GameController.game.startGame();
        MidletHost.key(-5);
        assertEquals(1, TrigTables.miniState);
    }

    /** Leaves the solved puzzle's result for the next round; returns the misses it starts with. */
    private int nextRoundAfterReward()
    {
        MidletHost.key(-5);
        MidletHost.key(-5);
        MidletHost.untilPhase(0, 100);
        return TrigTables.misses;
    }

    private void runOutOfTime()
    {
        TrigTables.timeLeft = 0;
        TrigTables.nextTickTime = 0;
        MidletHost.frames(1);
    }

    @Test
    public void thirdRoundLeadsToTheActionMenuThenAPuzzleAndLaterStraightToAPuzzle()
    {
        TrigTables.introPending = true;
        reachPuzzle();
        assertSame(GameController.actionMenu, GameController.currentMenu);
        MidletHost.key(-5);
        assertEquals(GameController.STATE_PUZZLE, GameController.state);
        assertEquals(9, GameController.game.phase);
        MidletHost.key(-5);
        runOutOfTime();
        assertSame(GameController.timeUpMenu, GameController.currentMenu);
        MidletHost.key(-5);
        assertEquals(4, TrigTables.attempts);
        winRoundAndLeavePanel();
        winRoundAndLeavePanel();
        assertFalse(TrigTables.introPending);
        winRoundAndLeavePanel();
        assertEquals(GameController.STATE_PUZZLE, GameController.state);
    }

    @Test
    public void fallingLettersScoreTwoHundredFiftyAndShowALetterNextRound()
    {
        startPuzzle(0);
        TrigTables game = GameController.game;
        for (int f = 0; f < 20000 && game.flashScore < 250; f++)
        {
            int[] fl = game.fallingLetters;
            for (int i = 0; i < fl.length; i += 4)
            {
                if (fl[i] == 1 && fl[i + 2] > 0)
                {
                    MidletHost.guess((char) fl[i + 3]);
                    break;
                }
            }
            MidletHost.frames(1);
        }
        assertTrue(game.flashScore >= 250);
        runOutOfTime();
        assertEquals(0, TrigTables.pendingAction);
        assertSame(GameController.pauseMenu, GameController.currentMenu);
        MidletHost.key(-5);
        MidletHost.untilPhase(0, 100);
        MidletHost.frames(20);
        int shown = 0;
        for (int r = 0; r < TrigTables.revealed.length; r++)
        {
            for (int c = 0; c < TrigTables.revealed[r].length; c++)
            {
                shown += TrigTables.revealed[r][c];
            }
        }
        assertTrue(shown > 0);
        assertEquals(-1, TrigTables.pendingAction);
    }

    @Test
    public void slidingBoardIsSolvedByKeysAndItsRewardAbsorbsAMiss()
    {
        startPuzzle(1);
        TrigTables game = GameController.game;
        // breadth-first search over the blank's moves, then the keys that make them
        java.util.Map seen = new java.util.HashMap();
        java.util.LinkedList queue = new java.util.LinkedList();
        String start = new String(game.boardCells);
        String goal = new String(game.targetCells);
        seen.put(start, "");
        queue.add(start);
        while (!seen.containsKey(goal))
        {
            String b = (String) queue.removeFirst();
            int blank = b.indexOf('\0');
            int[] step = { 1, 3, -1, -3 };
            for (int d = 0; d < 4; d++)
            {
                int to = blank + step[d];
                boolean ok = d == 0 ? blank % 3 < 2 : d == 2 ? blank % 3 > 0 : to >= 0 && to < 9;
                if (ok)
                {
                    char[] n = b.toCharArray();
                    n[blank] = n[to];
                    n[to] = '\0';
                    String s = new String(n);
                    if (!seen.containsKey(s))
                    {
                        seen.put(s, seen.get(b) + "" + d);
                        queue.add(s);
                    }
                }
            }
        }
        String moves = (String) seen.get(goal);
        int[] keyFor = { -3, -1, -4, -2 };
        for (int i = 0; i < moves.length(); i++)
        {
            MidletHost.key(keyFor[moves.charAt(i) - '0']);
        }
        assertEquals(2, TrigTables.miniState);
        assertEquals(1, TrigTables.pendingAction);
        int misses = nextRoundAfterReward();
        MidletHost.guess(MidletHost.wrongLetters().charAt(0));
        assertEquals(misses, TrigTables.misses);
        assertEquals(GameController.strings[81], GameController.game.caption);
        assertEquals(-1, TrigTables.pendingAction);
    }

    @Test
    public void unscrambledWordAbsorbsMissesForFiveSeconds()
    {
        startPuzzle(2);
        MidletHost.guessAll(GameController.game.answerWord);
        assertEquals(2, TrigTables.miniState);
        assertEquals(2, TrigTables.pendingAction);
        int misses = nextRoundAfterReward();
        String wrong = MidletHost.wrongLetters();
        MidletHost.guess(wrong.charAt(0));
        MidletHost.guess(wrong.charAt(1));
        assertEquals(misses, TrigTables.misses);
        MidletHost.frames(90);
        MidletHost.guess(wrong.charAt(2));
        assertEquals(misses + 1, TrigTables.misses);
    }

    @Test
    public void puzzleLostByTimeShowsTimeUpAndGoesOnToTheNextRound()
    {
        startPuzzle(1);
        runOutOfTime();
        assertSame(GameController.timeUpMenu, GameController.currentMenu);
        assertEquals(-1, TrigTables.pendingAction);
        MidletHost.key(-5);
        assertEquals(4, TrigTables.attempts);
        assertEquals(GameController.STATE_GAME, GameController.state);
    }
}
