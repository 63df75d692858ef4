/*
 * Runs word-guessing rounds and short bonus puzzles. loadWord or beginLevel splits a phrase from
 * string-table lists into display rows. handleInput maps keypad presses to a letter, and
 * guessLetter either reveals that letter or counts a miss. runAction then animates each hit, miss,
 * win or loss in one of seven scenes loaded by startScreen. tick advances a phase machine once per
 * frame and render draws the screen for the same phase. Most scores, options and word state are
 * static, so they carry over between instances. Phase 9 runs three bonus puzzles whose outcome
 * waits in pendingAction for the next round.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The per-frame entry points are tick, render and updateHud, and the constructor must run before
 * any of them because it loads the scene actors they dereference. Instance fields hold one round's
 * scene and puzzle state. Static fields hold scores, records, options and the current word, which
 * later instances keep using.
 */
public final class TrigTables {
	/**
	 * Controller handed to the constructor. It is the only route to handleGameOver, the highscore
	 * checks and nextPlayer, so it must not be null when a round ends.
	 */
	private GameController game;
	/**
	 * Highscore slot found by handleLevelEnd; one is added to it when it is shown in the name
	 * prompt.
	 */
	public static int lastRank 	= 0;
	/**
	 * Running totals per scoring game type, indexed by gameType - 1, so only types 1 to 3 touch
	 * it; the win branch in tick adds roundPoints here.
	 */
	public static int [] scores = new int[3]; 
    /**
     * Points for the round just won: 1000 plus bonus. The result panel counts up to this value.
     */
    public static int roundPoints =  0;
    /**
     * Bonus part of roundPoints. It comes from unused misses in type 1 and from remaining seconds
     * in type 2, times scoreMultiplier.
     */
    public static int bonus =  0;
    /**
     * Letter from gradeFor, 'A' to 'D'. pickOutcome and drawFigure map it to an outline path, a
     * marker frame and a colour triple; any other value leaves index 0 and the previous path.
     */
    public static char grade = 0;
    /**
     * State for tick and render: 0 play, 1 lost, 3 ball settings, 4 won, 5 text entry, 6 round
     * intro, 7 result panel, 8 idle, 9 bonus puzzle. tick changes it and render only reads it.
     */
    public int phase;
    public static boolean[] slotFlags = {true, true, true};
    /**
     * Cleared the first time a third round is finished, so actionMenu is shown once; later third
     * rounds call pickRandomCard instead.
     */
    public static boolean    introPending = true;
    public int mode= 0;
    /**
     * Bonus puzzle sub-state read by updatePlay and drawFrame: 0 waits for a fire key, 1 plays, 2
     * is finished and waits for a key to show the result.
     */
    public static int miniState = 0;
    /**
     * Round rules. 0 is an unscored practice round; 1 scores by misses left; 2 scores by time left
     * and runs the clock; 3 is a multi-player turn that uses playerWord and scoreValues. Its value
     * selects menus, HUD contents and scoring throughout.
     */
    public static int gameType;
    /**
     * Round counter. It is shown in the intro hint and the result panel, and it is the slot
     * saveRecord writes. At 20 rounds play ends, and every third round branches to a menu.
     */
    public static int attempts = 0;
    /**
     * Parallel record arrays of 20 entries. resetRecords fills them with -1 to mark empty slots,
     * and writeRecords and readRecords serialise them as byte, byte, short per entry.
     */
    public static byte [] recordGroups;
    public static byte [] recordCategories;
    public static short [] recordWords;
    public int screenId = 0;
    /**
     * When not -1, startScreen uses this scene instead of the requested one, except in variant 19;
     * demo mode overrides both.
     */
    public static int forcedScreen = -1;
    public Sprite [] frames;
    public Sprite [] sideFrames;
    public AnimatedActor  player;
    public AnimatedActor  [] enemies;
    public AnimatedActor  [] helpers;
    public int  itemPiece  ;
    /**
     * Letters the puzzle knows, taken from string 116. It is the base set for uniqueLetters and
     * for the letters that fall in the first bonus puzzle.
     */
    public static char [] alphabet;
    /**
     * Distinct non-space letters of the word that are still hidden. guessLetter removes each
     * correct letter; the round is won when the last one is guessed.
     */
    public static char [] hiddenLetters;
    /**
     * Alphabet letters absent from the word that have not yet been guessed wrongly; each miss
     * removes one.
     */
    public static char [] unusedLetters;
    public static char [] wordChars;
    public static String categoryTitle;
    public static String hintLabel;
    public static String [] hintLines;
    public int  wordIndex;
    /**
     * Seconds left on the round clock. tickClock decrements it once per real second, and
     * drawPlayfield and drawTimer show it as m:ss.
     */
    public static int timeLeft;
    /**
     * Wall-clock millisecond mark of the next one-second tick. resetIdleTimer moves it to now plus
     * 1000 so that a pause is not counted as elapsed time.
     */
    public static long nextTickTime;
    /**
     * Misses allowed before loseRound. loadWord and beginLevel set it to 10 for every tier, so
     * higher tiers, which start with misses already counted, get fewer lives.
     */
    public int maxMisses;
    /**
     * Wrong guesses so far, counting the starting misses of the tier. It drives scene damage, HUD
     * warnings, grading and scoring.
     */
    public static int misses;
    /**
     * Scene pose counter kept in step with misses. Scene 1 draws pose step - 1, and scene 5
     * launches slotOrder[step - 1].
     */
    public static int step;
    public Sprite [] tileFrames;
    public Sprite [] tileHighlights;
    public Sprite [] letterSprites;
    public Sprite [] effectFrames;
    public Sprite [] followerFrames;
    public Sprite cursorSprite;
    public Sprite [] levelIcons;
    public Sprite background;
    /**
     * Keypad cursor. selRow is the digit key group (0 to 7) and selCol is the letter within
     * strings[108 + selRow]; together they index guessed and give currentChar.
     */
    public int selRow = 0;
    public int selCol = 0;
    /**
     * Letter under the cursor. It is what a fire press guesses, and the bonus puzzles match it
     * against falling letters or the answer.
     */
    public  char currentChar;
    /**
     * One byte array per key group, sized to the group's letter string; a byte is set to 1 once
     * that letter has been guessed. Main-game fire presses on a set letter are ignored.
     */
    public static byte [][] guessed = new byte[8][];
    /**
     * Wrong guesses in ascending character order. guessLetter inserts each new miss at its sorted
     * place, and drawLabel shows the string while the star key is held.
     */
    public static String  wrongLetters = ""; 
    public static int groupIndex;
    public static int subGroupIndex;
    public int wrongOffset = 0;
    public int subState;
    /**
     * Smallest ball radius allowed on the settings screen; the resize code clamps ballRadius back
     * up to it.
     */
    public static final int      ballPadding  = GameController.scale(20);
    public static int ballRadius =  ballPadding;
    /**
     * Top-left corner of the ball's bounding square. Starting at 120 and 160 minus the radius
     * centres the ball on the 240x320 screen; the same square is cut out of bigHeadImage as the
     * head mask.
     */
    public static int ballX =  120 - ballPadding;
    public static int ballY =    160 - ballPadding; 
    public Sprite [] toggleFrames;
    /**
     * Which settings mode is active: 0 moves the ball with held keys, 1 resizes it. Key 16 flips
     * it.
     */
    public int toggleState;
    public Sprite farLayer;
    public Sprite nearLayer;
    public Sprite [] cloudFrames;
    public Sprite [] barFrames;
    public Sprite [] markerFrames;
    public int flashTimer;
    public int flashIndex;
    /**
     * Scroll positions for two layers, each drawn twice side by side: entries 0 and 1 for the far
     * layer, 2 and 3 for the near one. Scene 6 instead keeps 24.8 fixed-point x positions in
     * entries 0 and 1.
     */
    public int [] scrollOffsets = new int[4];
    public int [] scrollBaseY = new int[4];
    public int [] scrollWidths = new int[4];
    public int cloudX;
    public int cloudY;
    public int cloudSpeed;
    public int cloudFrame;
    public int headPiece;
    public int captionTimer = 0;
    public String caption = "";
    /**
     * Pool of 25 letter-reveal effects in parallel arrays. splatState is 0 for free, 1 while
     * splatDelay counts down and 2 while animating. splatRow and splatCol name the word cell
     * revealed when the effect ends, with -1 meaning none.
     */
    public short [] splatX = new short[25];
    public short [] splatY = new short[splatX.length];
    public short [] splatDelay = new short[splatX.length];
    public short [] splatState = new short[splatX.length];
    public short [] splatFrame = new short[splatX.length];
    public short [] splatTick = new short[splatX.length];
    public short [] splatRow = new short[splatX.length];
    public short [] splatCol = new short[splatX.length];
    public Sprite [] layerFrames;
    public static int variant;
    public static Sprite capturedPhoto;
    public static Sprite lastPhoto;
    public static Sprite bigHeadImage = null;
    public static Sprite menuBackdrop = null;
    public static boolean firstVisit = true; 
    /**
     * Launch order of the nine scene-5 pieces. A miss with step n throws enemies[slotOrder[n -
     * 1]], and drawScene walks the same order.
     */
    public static final int      slotOrder [] = { 
            0, 1, 2, 7, 8, 5, 6, 3, 4
    };
    public int stripeX = 0;
    public int spawnTimer = 0;
    public Sprite bigHeadSprite;
    public int textOffset =0;
    public static int bonusTimer;
    public static int levelTier = 0;
    /**
     * Number of players counted by showScores. drawPlayfield treats playerSlot == playerCount as the
     * last turn.
     */
    public static int playerCount = 2;
    /**
     * One-based index of the current multi-player turn. scoreUsed and scoreValues are indexed with
     * playerSlot - 1, so it must be at least 1 in game type 3.
     */
    public static int playerSlot = 0;
    public static String playerLabel = "";
    public static String playerWord = "";
    /**
     * Cleared whenever a round ends by loss, solve or exit; set by the constructor for scored
     * modes.
     */
    public static boolean    keepPlaying =  false;
    /**
     * When set, the next constructor keeps cycleIndex and the clock instead of choosing new ones;
     * the constructor clears it again at the end.
     */
    public static boolean skipIntro = false; 
    /**
     * False while the constructor replays the starting misses of a tier. spawnFollowers and
     * runAction check it so that no jump or throw velocity is applied during that replay.
     */
    public boolean started = false;
    public int tickCounter = 0;
    /**
     * Six drifting sparkles for scene 6. Each holds a position and a frame index into sideFrames.
     */
    private int[] sparkleX = new int[6];
    private int[] sparkleY = new int[sparkleX.length ];
    private int[] sparkleFrame = new int[sparkleX.length];
    /**
     * Scene index used by game types 1 and 2. The constructor steps it between rounds; variant 19
     * pins it to 1.
     */
    public static int cycleIndex;
    /**
     * Name, in-use flag and score for up to eight multi-player slots. showScores sorts the first
     * playerCount entries by score.
     */
    public static String [] scoreNames = {"","","","","","","",""};
    public static boolean [] scoreUsed = {false,false,false,false,false,false,false,false};
    public static int [] scoreValues = {0,0,0,0,0,0,0,0};
    /**
     * Three colours per grade, used by drawFigure at index grade*3, +1 and +2 for its three
     * outline copies.
     */
    public int [] paletteColors = {
            2183186, 4494635, 6936647, 1136232, 1606559, 2144479, 5583627, 10576150, 14649120, 6628638,
            10566449, 14177607
     };

    /**
     * Word split into display rows, with revealed as a same-shaped flag array. A cell is drawn as
     * its letter once its flag is non-zero and as an underscore otherwise; spaces are left blank.
     */
    public static char [][] wordRows;
    public static byte [][] revealed;
    /**
     * Number of subcategories in each of the six groups. loadWord and startGame pick c below this
     * value, and each c selects a title string and a word-list string.
     */
    public static final int [] categoryLengths = {10, 10, 10 , 10, 10, 9 };
    /**
     * Per-group index rows that shuffleTable permutes in place with random swaps.
     */
    public static byte [][] shuffleRows = {
                   {0, 1,2,3,4,5,6,7,8,9}, 
                   {0, 1,2,3,4,5,6,7,8,9}, 
                   {0, 1,2,3,4,5,6,7,8,9}, 
                   {0, 1,2,3,4,5,6,7,8,9}, 
                   {0, 1,2,3,4,5,6,7,8,9}, 
                   {0, 1,2,3,4,5,6,7,8,0}, 
    };
    public static byte[] shuffleCopy = { 0,0,0,0,0,0,0};
    public String wordText = "";
    public int roundCount = 0;
    public int remainingThrows;
    /**
     * Progress through the key sequence cheatCodeA while in phase 0. Completing it wins the round
     * at once, in the same way as solving the word.
     */
    public int cheatProgressA = 	0;
    public int[] cheatCodeA = {
         42, 48, 35, 42, 48, 35
    };
    /**
     * Progress through cheatCodeB. Completing it sets cheatActive, and drawPlayfield then prints
     * the answer at the top.
     */
    public int cheatProgressB = 	0;
    public int[] cheatCodeB = {
         35, 42, 35, 42, 48, 48
    };
    public static boolean        cheatActive  =  false;
    /**
     * Index of the raised character in the scrolling hint. drawHintText moves it one character
     * every two frames.
     */
    public int hintCursor = 1;
    public int hintTick = 0;
    public String hint = "";
    /**
     * Maps a miss number to a slot in scene 2: miss n hides slot missSlotOrder[n - 1] and launches a
     * piece from it. A win replays the mapping backwards to restore the slots.
     */
    public int [] missSlotOrder = { 0,3,4,1,9,6,2,7,5,8 };
    /**
     * 1 while scene 2 still draws the piece for that slot. runAction sets it to 0 on a miss, and
     * the win sequence sets it back to 1.
     */
    public int [] slotLive = { 1,1,1,1,1,1,1,1,1,1 };
    /**
     * Pool of ten short splash animations drawn with followerFrames. dropState is 0 for free and 1
     * for playing.
     */
    public int [] dropX= new int[10];
    public int [] dropY= new int[10];
    public int [] dropState= new int[10];
    public int [] dropFrame= new int[10];
    public int [] dropTick= new int[10];
    /**
     * Caption y position. setCaption resets it to -20, and drawPlayfield moves it by half its
     * distance from zero each frame.
     */
    public int captionY = -20;
    /**
     * Hint x position. setCaption resets it to 240 off screen, and drawPlayfield eases it back in
     * once the caption has expired.
     */
    public int hintX = 240;
    /**
     * Value shown in the multi-player HUD for each turn before the last.
     */
    public int [] roundValues = {2,3,4,5,6,7,1};
    /**
     * Millisecond mark of the last one-second beat in phases 4 and 6. Zero makes the first beat
     * fire at once.
     */
    public int lastBeatMs = 0;
    public int stepCount = 0;
    // outline point lists (x, y pairs) for the hit effects and the grade figures
    public int [] pathShadowA = {-9, -3, -6, -3, -3, 0, 5, -7, 8, -7, 8, -4, -3, 6, -9, 0};
    public int [] pathShadowB = {-7, -8, -4, -8, 0, -4, 4, -8, 7, -8, 7, -5, 3, -1, 7, 4, 7, 7, 4, 7, 0, 2, -4, 7, -7, 7,
            -7, 4, -3, -1, -7, -5};
    public int [] pathA = {-9, -8, -7, -11, -5, -13, -3, -14, 2, -14, 4, -13, 6, -11, 8, -8, 8, 9, 6, 11, 1, 11, 0, 10,
            -2, 11, -7, 11, -9, 9};
    public int [] pathB = {-8, -13, 5, -13, 8, -11, 9, -9, 9, -4, 7, -2, 9, 0, 9, 8, 6, 11, 4, 12, -8, 12};
    public int [] pathC = {-3, -13, 6, -13, 8, -11, 8, -4, 6, -2, 1, -2, 1, 1, 6, 1, 8, 3, 8, 10, 6, 12, -2, 12, -6, 9,
            -9, 4, -9, -7, -7, -10};
    public int [] pathD = {-8, -14, 3, -14, 6, -12, 9, -8, 9, 3, 7, 7, 5, 9, 3, 11, -8, 11};
    /**
     * Scale factor for the outline effects in 24.8 fixed point, where 256 means 1.0. startHit and
     * pickOutcome raise it, and each drawn frame lowers it by 64.
     */
    public int fadeLevel = 256;
    /**
     * Outline chosen by pickOutcome for the current grade, as x, y pairs.
     */
    public int [] activePath;
    /**
     * Height of the result panel frame. It grows from 2 toward 100, and the panel text appears
     * only once it reaches exactly 100.
     */
    public int panelHeight = 2;
    /**
     * How many result panel rows are visible: 1 to 5 reveal rows in turn, 6 shows the grade
     * figure, and 7 stops the count-up.
     */
    public int panelStage = 0;
    public int panelTick = 0;
    /**
     * Which result row is counting up: 0 start, 2 base points, 3 bonus, 4 round total, 5 overall
     * score, 1 done.
     */
    public int panelMode = 0;
    public int panelValue = 0;
    public String [] panelLines = {"", "", "", "", "", "","","","",""}; 
    /**
     * Five falling letters of four ints each: active flag, x, y and character code. Slot i
     * occupies indices i*4 to i*4+3.
     */
    public int [] fallingLetters;
    public int spawnCountdown;
    public int  flashScore = 0;
	public static int usedCount  = 0;
	/**
	 * Answers already used in the unscramble puzzle. startGame rejects any word containsName finds
	 * here; there are eight slots, so resetNames must run before a ninth word is stored.
	 */
	public static String [] usedWords = { "", "","","","","","",""};
    public String categoryLabel = "";
    public String answerWord;
    /**
     * The scrambled answer as a string.
     */
    public String scrambledAnswer;
    public char [] scrambledChars;
    public char [] answerChars;
    public char [] guessChars;
    /**
     * Index of the next answer letter to fill. It skips a single space and stops at the last
     * index.
     */
    public int answerCursor = 0;
    /**
     * Fall speed of bonus letters in pixels per frame. tickClock raises it every 15 seconds up to
     * 8.
     */
    public int fallSpeed = 1;
    public int animFrame = 1;
    public int animTick = 0;
    /**
     * Carried reward: -1 none; 0 reveals one letter when the next level begins; 1 absorbs the next
     * miss; 2 absorbs every miss while bonusTimer runs. showResult also uses it to pick strings[75
     * + pendingAction].
     */
    public static int pendingAction = -1;
    public boolean pendingExit = false;
    /**
     * Scene 2 win sequence: true when the next piece may be thrown back. It is cleared at launch
     * and set again when that piece's animation ends.
     */
    public boolean canThrow = true;
    public int throwTick = 0;
    public static String [] debugLines;
    /**
     * 360-entry table filled by buildSinTable and read by sin.
     */
    public static short[] sinTable;
    /**
     * Sliding puzzle board, row-major 3x3, with '\0' as the blank. targetCells holds the solved
     * layout, and isSolved compares the two.
     */
    public char[] boardCells = new char[9];
    public char[] targetCells = new char[9];
    public char[] puzzleLetters = "ABCDEFGHI".toCharArray();
    /**
     * Row and column of the blank, kept equal to the '\0' position in boardCells by moveBlank.
     */
    public int blankRow;
    public int blankCol;

    /**
     * Allocates fresh arrays, so it must run before saveRecord, hasRecord or readRecords touch
     * them. Every field is set to -1, which marks the slot empty.
     */
    public static final void resetRecords() {
        recordGroups = new byte[20];
        recordCategories = new byte[20];
        recordWords = new short[20];
        for (int i = 0; i < 20; i++) {
            recordGroups[i] = -1;
            recordCategories[i] = -1;
            recordWords[i] = -1;
        }
    }

	/**
	 * Writes into slot attempts, so attempts must be in 0..19. Values are narrowed, so a group or
	 * category outside -128..127, or a word outside the short range, wraps.
	 */
	public static final void saveRecord(int group, int category, int word ) {
	    recordGroups[attempts] = (byte)group; 
	    recordCategories[attempts] = (byte)category; 
	    recordWords[attempts] = (short)word; 
	}

    /**
     * Writes 20 entries of 4 bytes each, 80 bytes in all, in slot order. Any exception ends the
     * loop silently, so a failed stream can hold a partial block.
     */
    public static final void writeRecords(DataOutputStream stream ) {
        try {
            for (int i = 0; i < 20; i++) {
                stream.writeByte(recordGroups[i]);
                stream.writeByte(recordCategories[i]);
                stream.writeShort(recordWords[i]);
            }
        } catch (Exception  e) {
        }
    }

    /**
     * Reads the layout writeRecords produces into the existing arrays. On an exception the
     * remaining slots keep their earlier values.
     */
    public static final void readRecords(DataInputStream stream ) {
        try {
            for (int i = 0; i < 20; i++) {
                recordGroups[i] = stream.readByte();
                recordCategories[i] = stream.readByte();
                recordWords[i] = stream.readShort();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Linear scan for an exact group, category and word triple. An empty slot holds -1 in all
     * three fields, so the query (-1, -1, -1) matches it.
     */
    public static final boolean hasRecord(int group, int category, int word) {
        for (int i = 0; i < 20; i++) {
            if (recordGroups[i] == group) {
                if (recordCategories[i] == category) {
                    if (recordWords[i] == word) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Loads the sprites and animation data for one of seven scenes. Each case fills a frame array,
     * opens a resource stream and has AnimatedActor.load bind the animation to those frames. Any
     * exception is swallowed and leaves the scene partly built, and a screen outside 0..6 leaves
     * every actor null.
     */
    private void startScreen(int screen) {
        // Override order: forcedScreen applies unless the variant is 19, and demo mode then
        // replaces either choice with the scene picked by difficulty.
        if(forcedScreen != -1 && variant != 19)
        {
           screen = forcedScreen;
        }
        if (GameController.isDemoMode()) {
            screen = GameController.difficultyOrder[GameController.difficulty];
        }
        screenId = screen;
        // Clears the previous scene's actors and sprites first, so that drawScene and updateGame
        // never mix two scenes and the old images can be released.
        player = null;
        enemies = null;
        helpers = null;
        layerFrames = null;
        background = null;
        lastBeatMs = 0;
        sideFrames = null;
        frames = null;
        switch(screenId)
        {
           case 0:
               loadSprites();
                try {
                    player = new AnimatedActor (120, GameScreen.scene0PlayerY);
                    DataInputStream  stream;
                    // Scene 0: the player bobs 5 pixels vertically. Ten enemies and ten helpers
                    // are copied from a single loaded template each.
                    stream = new DataInputStream(new ByteArrayInputStream(GameController.loadResourceById(65556)));
                    frames = new Sprite[3];
                    frames[1] = new Sprite(GameController.loadResourceById(65631));
                    frames[0] =  new Sprite(GameController.loadResourceById(65634));
                    frames[2] =  new Sprite(GameController.loadResourceById(65635));
                    player.load(stream, frames);
                    player.bobVertical= true;
                    player.bobRadius= 5;
                    stream.close();
                    stream = new DataInputStream(new ByteArrayInputStream(GameController.loadResourceById(65561)));
                    enemies = new AnimatedActor [10];
                    enemies[0] = new AnimatedActor (10, 10);
                    frames = new Sprite[4];
                    frames[0] =  new Sprite(GameController.loadResourceById(65563));
                    frames[1] =  new Sprite(GameController.loadResourceById(65564));
                    frames[2] =  new Sprite(GameController.loadResourceById(65565));
                    frames[3] =  new Sprite(GameController.loadResourceById(65566));
                    enemies[0].load(stream, frames);
                    for(int i =1; i <enemies.length;i++)
                    {
                        // copyFrom shares the template's animation, and each copy starts at a
                        // random position.
                        enemies[i] = new AnimatedActor(GameController.randomInt(240), GameController.randomInt(320));
                        enemies[i].copyFrom(enemies[0]);
                    }
                    stream.close();
                    stream = new DataInputStream(new ByteArrayInputStream(GameController.loadResourceById(65545)));
                    helpers = new AnimatedActor [10];
                    helpers[0] = new AnimatedActor (10, 10);
                    frames = new Sprite[9];
                    frames[0] =  new Sprite(GameController.loadResourceById(65546));
                    frames[1] =  new Sprite(GameController.loadResourceById(65547));
                    frames[2] =  new Sprite(GameController.loadResourceById(65548));
                    frames[3] =  new Sprite(GameController.loadResourceById(65549));
                    frames[4] =  new Sprite(GameController.loadResourceById(65550));
                    frames[5] =  new Sprite(GameController.loadResourceById(65551));
                    frames[6] =  new Sprite(GameController.loadResourceById(65552));
                    frames[7] =  new Sprite(GameController.loadResourceById(65553));
                    frames[8] =  new Sprite(GameController.loadResourceById(65659));
                    helpers[0].load(stream, frames);
                    for(int i =1; i <helpers.length;i++)
                    {
                        helpers[i] = new AnimatedActor(GameController.randomInt(240), GameController.randomInt(320));
                        helpers[i].copyFrom(helpers[0]);
                        helpers[i].currentSequence =  GameController.randomInt(8);
                    }
                    // Helpers sit on an arc relative to the player, as their parent, and stay
                    // hidden until their enemy arrives. Each starts on a random frame of its
                    // table-given sequence so they do not animate in lockstep.
                    for(int i =0; i <10;i++)
                    {
                        helpers[i].setPosition(GameScreen.arcTable[i*2 ] + 9 ,GameScreen.arcTable[i*2+1] + 24);
                        helpers[i].parent = player ;
                        helpers[i].currentSequence = GameScreen.helperSequences[i];
                        helpers[i].currentFrame =   GameController.randomInt(helpers[i].sequences[helpers[i].currentSequence ].length);
                        helpers[i].enabled = false;
                    }
                    // Each enemy waits at the screen edge on its helper's side. For example, a
                    // helper whose absolute x is 80 gets an enemy at x=0 moving right with
                    // sequence 0, and one at 150 gets an enemy at 240 moving left with sequence 2.
                    // moveState 0 keeps it idle until runAction releases it on a miss.
                    for(int i =0; i <enemies.length;i++)
                    {
                        enemies[i].posX = helpers[i].posX +  helpers[i].parent.posX;
                        enemies[i].posY = helpers[i].posY +  helpers[i].parent.posY + 24;
                        if( enemies[i].posX < 120  )
                        {
                            enemies[i].posX = 0;
                            enemies[i].velX = 2;
                            enemies[i].setSequence(0);
                        }
                        else
                        {
                            enemies[i].posX = 240;
                            enemies[i].velX = -2;
                            enemies[i].setSequence(2);
                        }
                        enemies[i].moveState = 0;
                    }
                    stream.close();
                } catch (Exception e) {
                }
           break;
            case 1:
                try {
                    player = new AnimatedActor (130, GameScreen.scene1PlayerY);
                    layerFrames = new Sprite[3];
                    layerFrames[0] =  new Sprite(GameController.loadResourceById(65567));
                    layerFrames[1] =  new Sprite(GameController.loadResourceById(65568));
                    layerFrames[2] =  new Sprite(GameController.loadResourceById(65569));
                    DataInputStream  stream = null;
                    // Variant 19 uses a different animation stream and one more frame slot, index
                    // 25, so the head part can be replaced by the captured image.
                    if (variant == 19) {
                        stream = new DataInputStream(new ByteArrayInputStream(GameController.loadResourceById(65558)));
                        frames = new Sprite[26];
                    } else {
                        stream = new DataInputStream(new ByteArrayInputStream(GameController.loadResourceById(65557)));
                        frames = new Sprite[25];
                    }
                    frames[15] =  new Sprite(GameController.loadResourceById(65576));
                    frames[16] =  new Sprite(GameController.loadResourceById(65577));
                    frames[1] =  new Sprite(GameController.loadResourceById(65578));
                    frames[2] =  new Sprite(GameController.loadResourceById(65579));
                    frames[3] =  new Sprite(GameController.loadResourceById(65580));
                    frames[0] =  new Sprite(GameController.loadResourceById(65590));
                    frames[12] =  new Sprite(GameController.loadResourceById(65616));
                    frames[13] =  new Sprite(GameController.loadResourceById(65617));
                    frames[14] =  new Sprite(GameController.loadResourceById(65618));
                    frames[17] =  new Sprite(GameController.loadResourceById(65625));
                    frames[19] =  new Sprite(GameController.loadResourceById(65626));
                    frames[18] =  new Sprite(GameController.loadResourceById(65661));
                    frames[20] =  new Sprite(GameController.loadResourceById(65662));
                    frames[10] =  new Sprite(GameController.loadResourceById(65665));
                    frames[11] =  new Sprite(GameController.loadResourceById(65666));
                    frames[4] =  new Sprite(GameController.loadResourceById(65672));
                    frames[5] =  new Sprite(GameController.loadResourceById(65673));
                    frames[6] =  new Sprite(GameController.loadResourceById(65674));
                    frames[21] =  new Sprite(GameController.loadResourceById(65680));
                    frames[22] =  new Sprite(GameController.loadResourceById(65681));
                    frames[23] =  new Sprite(GameController.loadResourceById(65682));
                    frames[24] =  new Sprite(GameController.loadResourceById(65683));
                    frames[7] =  new Sprite(GameController.loadResourceById(65685));
                    frames[8] =  new Sprite(GameController.loadResourceById(65686));
                    frames[9] =  new Sprite(GameController.loadResourceById(65687));
                    if (variant == 19) {
                        frames[25] =  new Sprite(GameController.loadResourceById(65619));
                    }
                    player.load(stream, frames);
                    if (variant == 19) {
                        // Part index of the head, looked up by name. drawScene case 1 draws it at
                        // its position in frame 27.
                        headPiece = player.indexOfPiece("Bighead");
                    }
                    stream.close();
                } catch (Exception e) {
                }
            break;
            case 2:
                background = new Sprite(GameController.loadResourceById(65609));
                try {
                    player = new AnimatedActor (120, GameScreen.scene2PlayerY);
                    DataInputStream  stream;
                    stream = new DataInputStream(new ByteArrayInputStream(GameController.loadResourceById(65610)));
                    frames = new Sprite[5];
                    frames[4] =  new Sprite(GameController.loadResourceById(65605));
                    frames[3] =  new Sprite(GameController.loadResourceById(65633));
                    frames[0] =  new Sprite(GameController.loadResourceById(65677));
                    frames[1] =  new Sprite(GameController.loadResourceById(65678));
                    frames[2] =  new Sprite(GameController.loadResourceById(65679));
                    player.load(stream, frames);
                    stream.close();
                    stream = new DataInputStream(new ByteArrayInputStream(GameController.loadResourceById(65638)));
                    // A single helper holds ten frames, one per slot. drawScene draws frame
                    // missSlotOrder[i] for each slot still live, relative to the head part.
                    helpers = new AnimatedActor [1];
                    helpers[0] = new AnimatedActor (10, 10);
                    frames = new Sprite[10];
                    frames[9] =  new Sprite(GameController.loadResourceById(65640));
                    frames[0] =  new Sprite(GameController.loadResourceById(65639));
                    frames[1] =  new Sprite(GameController.loadResourceById(65641));
                    frames[2] =  new Sprite(GameController.loadResourceById(65642));
                    frames[3] =  new Sprite(GameController.loadResourceById(65643));
                    frames[4] =  new Sprite(GameController.loadResourceById(65644));
                    frames[5] =  new Sprite(GameController.loadResourceById(65645));
                    frames[6] =  new Sprite(GameController.loadResourceById(65646));
                    frames[7] =  new Sprite(GameController.loadResourceById(65647));
                    frames[8] =  new Sprite(GameController.loadResourceById(65648));
                    helpers[0].load(stream, frames);
                    headPiece = player.indexOfPiece("Face_blank");
                    stream.close();
                    stream = new DataInputStream(new ByteArrayInputStream(GameController.loadResourceById(65652)));
                    frames = new Sprite[2];
                    frames[1] =  new Sprite(GameController.loadResourceById(65650));
                    frames[0] =  new Sprite(GameController.loadResourceById(65651));
                    // Pool of 20 pieces that fall on a miss and fly back on a win. moveState 0
                    // marks a free piece.
                    enemies = new AnimatedActor [20];
                    enemies[0] = new AnimatedActor (10, 10);
                    enemies[0].load(stream, frames);
                    enemies[0].moveState =0;
                    for(int i =1; i <enemies.length;i++)
                    {
                        enemies[i] = new AnimatedActor(GameController.randomInt(240), GameController.randomInt(320));
                        enemies[i].copyFrom(enemies[0]);
                        enemies[i].moveState =0;
                    }
                    stream.close();
                } catch (Exception e) {
                }
            break;
            case 3:
                background = new Sprite(GameController.loadResourceById(65691));
                player = new AnimatedActor (120, GameScreen.scene3PlayerY);
                try {
                    DataInputStream  stream;
                    stream = new DataInputStream(new ByteArrayInputStream(GameController.loadResourceById(65690)));
                    frames = new Sprite[5];
                    frames[0] =  new Sprite(GameController.loadResourceById(65554));
                    frames[1] =  new Sprite(GameController.loadResourceById(65574));
                    frames[3] =  new Sprite(GameController.loadResourceById(65615));
                    frames[2] =  new Sprite(GameController.loadResourceById(65632));
                    frames[4] =  new Sprite(GameController.loadResourceById(65636));
                    player.load(stream, frames);
                    // Part whose position anchors the miss counter that helpers[0].drawGroup
                    // draws.
                    itemPiece = player.indexOfPiece("Weight_barshort");
                    stream.close();
                    // The helper reuses two of the player's frames instead of loading its own.
                    sideFrames = new Sprite[2];
                    sideFrames[0] =  frames[2];
                    sideFrames[1] =  frames[4];
                    stream = new DataInputStream(new ByteArrayInputStream(GameController.loadResourceById(65692)));
                    helpers= new AnimatedActor [1];
                    helpers[0] = new AnimatedActor (0, 0);
                    helpers[0].load(stream, sideFrames);
                    stream.close();
                } catch (Exception e) {
                }
            break;
            case 4:
                // Two layers, each drawn twice. Offsets start at 0 and at one layer width, so the
                // two copies sit edge to edge and the wrap in drawScene stays seamless.
                layerFrames = new Sprite[2];
                layerFrames[1] =  new Sprite(GameController.loadResourceById(65559));
                layerFrames[0] =  new Sprite(GameController.loadResourceById(65560));
                scrollOffsets[0] = 0;
                scrollOffsets[1] = layerFrames[0].width;
                scrollWidths[0] = layerFrames[0].width;
                scrollWidths[1] = layerFrames[0].width;
                scrollOffsets[2] =0;
                scrollOffsets[3] = layerFrames[1].width;
                scrollWidths[2] = layerFrames[1].width;
                scrollWidths[3] = layerFrames[1].width;
                player = new AnimatedActor (120, GameScreen.scene4PlayerY);
                player.paused = false;
                try {
                    DataInputStream  stream;
                    stream = new DataInputStream(new ByteArrayInputStream(GameController.loadResourceById(65654)));
                    frames = new Sprite[7];
                    frames[6] =  new Sprite(GameController.loadResourceById(65562));
                    frames[1] =  new Sprite(GameController.loadResourceById(65575));
                    frames[5] =  new Sprite(GameController.loadResourceById(65607));
                    frames[4] =  new Sprite(GameController.loadResourceById(65613));
                    frames[2] =  new Sprite(GameController.loadResourceById(65614));
                    frames[0] =  new Sprite(GameController.loadResourceById(65693));
                    frames[3] =  new Sprite(GameController.loadResourceById(65694));
                    player.load(stream, frames);
                    // In this scene player.angle is the scroll speed: drawScene moves the layers
                    // by angle and the stripe by angle*16 each frame.
                    player.angle = GameScreen.scrollSpeed;
                    itemPiece = player.indexOfPiece("bike");
                    stream.close();
                    // Ten bags start attached (moveState 1). spawnFollowers sets one to 2
                    // (flying), and drawScene sets it to 0 once it leaves the screen.
                    helpers = new  AnimatedActor [10];
                    stream = new DataInputStream(new ByteArrayInputStream(GameController.loadResourceById(65653)));
                    frames = new Sprite[2];
                    frames[0] = new Sprite(GameController.loadResourceById(65656));
                    frames[1] =  new Sprite(GameController.loadResourceById(65657));
                    helpers[0] = new AnimatedActor (0, 0);
                    helpers[0].moveState = 1;
                    helpers[0].load(stream, frames);
                    for(int i =1;i < helpers.length ;i++)
                    {
                       helpers[i]  = new AnimatedActor (0, 0);
                       helpers[i].copyFrom( helpers[0]);
                       helpers[i].moveState = 1;
                    }
                    stream.close();
                    // Ten effect actors, all idle (moveState 0), which drawScene spawns behind the
                    // player.
                    enemies = new AnimatedActor [10];
                    stream = new DataInputStream(new ByteArrayInputStream(GameController.loadResourceById(65655)));
                    frames = new Sprite[1];
                    frames[0] =  new Sprite(GameController.loadResourceById(65675));
                    enemies[0] = new AnimatedActor (0, 0);
                    enemies[0].moveState = 0;
                    enemies[0].load(stream, frames);
                    for(int i =1;i < enemies.length ;i++)
                    {
                       enemies[i]  = new AnimatedActor (0, 0);
                       enemies[i].copyFrom( enemies[0]);
                       enemies[i].moveState = 0;
                    }
                    stream.close();
                } catch (Exception e) {
                }
            break;
            case 5:
                background = new Sprite(GameController.loadResourceById(65592));
                player = new AnimatedActor (120, GameScreen.scene5PlayerY );
                helpers = new  AnimatedActor [1];
                try {
                    DataInputStream  stream;
                    stream = new DataInputStream(new ByteArrayInputStream(GameController.loadResourceById(65593)));
                    frames = new Sprite[9];
                    frames[3] =  new Sprite(GameController.loadResourceById(65584));
                    frames[4] =  new Sprite(GameController.loadResourceById(65588));
                    frames[8] =  new Sprite(GameController.loadResourceById(65595));
                    frames[1] =  new Sprite(GameController.loadResourceById(65596));
                    frames[7] =  new Sprite(GameController.loadResourceById(65597));
                    frames[0] =  new Sprite(GameController.loadResourceById(65598));
                    frames[5] =  new Sprite(GameController.loadResourceById(65599));
                    frames[2] =  new Sprite(GameController.loadResourceById(65600));
                    frames[6] =  new Sprite(GameController.loadResourceById(65601));
                    player.load(stream, frames);
                    itemPiece = player.indexOfPiece("clown_car");
                    stream.close();
                    helpers[0] = new AnimatedActor (120,GameScreen.scene5PlayerY + GameScreen.scene5HelperOffsetY);
                    stream = new DataInputStream(new ByteArrayInputStream(GameController.loadResourceById(65664)));
                    frames = new Sprite[1];
                    frames[0] = new Sprite(GameController.loadResourceById(65663));
                    helpers[0].load(stream, frames);
                    stream.close();
                    stream = new DataInputStream(new ByteArrayInputStream(GameController.loadResourceById(65594)));
                    frames = new Sprite[7];
                    frames[1] =  new Sprite(GameController.loadResourceById(65582));
                    frames[2] =  new Sprite(GameController.loadResourceById(65583));
                    frames[0] =  new Sprite(GameController.loadResourceById(65584));
                    frames[3] =  new Sprite(GameController.loadResourceById(65585));
                    frames[4] =  new Sprite(GameController.loadResourceById(65586));
                    frames[5] =  new Sprite(GameController.loadResourceById(65587));
                    frames[6] =  new Sprite(GameController.loadResourceById(65589));
                    // One piece per slotOrder entry, nine in all. Each starts attached to the car
                    // (moveState 1) until a miss throws it.
                    enemies = new AnimatedActor [slotOrder.length];
                    enemies[0] = new  AnimatedActor (player.posX, player.posY);
                    enemies[0].load(stream, frames);
                    enemies[0].moveState = 1;
                    for(int i =1;i < enemies.length ;i++)
                    {
                       enemies[i]  = new AnimatedActor (player.posX, player.posY);
                       enemies[i].copyFrom( enemies[0]);
                       enemies[i].moveState = 1;
                    }
                    stream.close();
                } catch (Exception e) {
                }
            break;
            case 6:
                // Scene 6 scrolls two layers in fixed point: 248 and 240 pixels as 24.8 values, so
                // both start just past the right edge.
                layerFrames = new Sprite[2];
                frames = new Sprite[9];
                frames[7] =   new Sprite(GameController.loadResourceById(65555));
                layerFrames[0] =  new Sprite(GameController.loadResourceById(65570));
                layerFrames[1] =  new Sprite(GameController.loadResourceById(65571));
                scrollOffsets[0] = toFixed(248);
                scrollOffsets[1] = toFixed(240);
                player = new AnimatedActor (120, GameScreen.bottomY);
                helpers = new  AnimatedActor [1];
                frames[1] = new Sprite(GameController.loadResourceById(65572));
                frames[0] = new Sprite(GameController.loadResourceById(65573));
                frames[6] = new Sprite(GameController.loadResourceById(65604));
                sideFrames = new Sprite(GameController.loadResourceById(65612)).splitByWidth(4);
                frames[2] = new Sprite(GameController.loadResourceById(65622));
                frames[5] = new Sprite(GameController.loadResourceById(65623));
                frames[3] = new Sprite(GameController.loadResourceById(65624));
                frames[8] = new Sprite(GameController.loadResourceById(65676));
                frames[4] = new Sprite(GameController.loadResourceById(65688));
                try {
                    DataInputStream stream;
                    stream = new DataInputStream(new ByteArrayInputStream(GameController.loadResourceById(65667)));
                    player.load(stream, frames);
                    player.bobVertical =true;
                    player.bobRadius = 5;
                    player.setSequence(1);
                    stream.close();
                    stream = new DataInputStream(new ByteArrayInputStream(GameController.loadResourceById(65668)));
                    frames = new Sprite[1];
                    frames[0] =  new Sprite(GameController.loadResourceById(65608));
                    helpers[0] = new AnimatedActor (0, 0);
                    helpers[0].load(stream, frames);
                    helpers[0].parent = player;
                    stream.close();
                    enemies = new AnimatedActor [2];
                    stream = new DataInputStream(new ByteArrayInputStream(GameController.loadResourceById(65669)));
                    frames = new Sprite[1];
                    frames[0] = new Sprite(GameController.loadResourceById(65689));
                    enemies[0] = new AnimatedActor (0, 0);
                    enemies[0].load(stream, frames);
                    for(int i =1; i < enemies.length;i++)
                    {
                        enemies[i] = new AnimatedActor(0 , 0);
                        enemies[i].copyFrom(enemies[0]);
                    }
                    // The two foreground pieces are spaced along x and alternate sequenceOffset 0
                    // and 2, so neighbours play different sequences.
                    boolean flip = false;
                    for(int i =0 ;i < enemies.length; i++)
                    {
                        flip = !flip;
                        enemies[i].setPosition(0 + i*GameController.scale(105), 160 + GameController.scale(30));
                        if(flip)
                        {
                            enemies[i].sequenceOffset = 0;
                        }
                        else
                        {
                          enemies[i].sequenceOffset =  2;
                        }
                    }
                    // Must run after sideFrames is loaded, because sparkle frames are picked from
                    // its length.
                    initDrops();
                    stream.close();
                } catch (Exception e ) {
                }
            break;
        }
    }

    /**
     * Scatters sparkles over the lower screen, below GameScreen.sparkleTopY, each on a random
     * sideFrames frame.
     */
    private void initDrops() {
      for (int i=0;i < sparkleX.length ;i++ ) {
          sparkleX[i] = GameController.randomInt(240);
          sparkleY[i] = GameScreen.sparkleTopY + GameController.randomInt(320-GameScreen.sparkleTopY);
          sparkleFrame[i] = GameController.randomInt(sideFrames.length);
      }
    }

    /**
     * Runs its body on every third call. Each sparkle moves one pixel left and advances a frame;
     * after its last frame it respawns at a random place with a random frame.
     */
    private void updateDrops() {
      if (++tickCounter > 2) {
         tickCounter = 0;
         for (int i=0;i < sparkleX.length ;i++ ) {
           sparkleX[i]--;            
           if (++sparkleFrame[i] > sideFrames.length -1) {
              sparkleX[i] = GameController.randomInt(240);
              sparkleY[i] = GameScreen.sparkleTopY + GameController.randomInt(320-GameScreen.sparkleTopY);
              sparkleFrame[i] = GameController.randomInt(sideFrames.length);
           }
        }
      }
    }

    /**
     * Draws every sparkle with no active check, so initDrops must have run first.
     */
    private void  drawDrops( Graphics g ) {
        for (int i=0;i < sparkleX.length ;i++ ) {
          sideFrames[sparkleFrame[i]].drawClipped(g,sparkleX[i],sparkleY[i]);
        }
    }

	/**
	 * Mode 100 opens the ball settings screen in phase 3 and loads nothing else. Any other mode is
	 * the game type: it loads the shared HUD sprites, picks and loads a scene, sets the clock, and
	 * replays the tier's starting misses so the scene shows matching damage.
	 */
	public TrigTables(GameController engine, int mode) {
		game = engine;
        cheatActive = false;
        cheatProgressA = 0;
        cheatProgressB = 0;
		textOffset = 0;
        if (mode == 100) {
          toggleFrames = new  Sprite ( GameController.loadResourceById( 65603 ) ).splitByWidth(2);
          phase = 3;
          subState =1;
          toggleState =1;
          GameController.state = GameController.STATE_SETTINGS;
        } else {
          keepPlaying = true;
          gameType = mode;
          toggleFrames = new  Sprite ( GameController.loadResourceById( 65603 ) ).splitByWidth(2);
          levelIcons = new  Sprite ( GameController.loadResourceById( 65620 ) ).splitByWidth(6);
          effectFrames = new  Sprite ( GameController.loadResourceById( 65627 ) ).splitByWidth(4);
          cursorSprite = new  Sprite ( GameController.loadResourceById( 65630 ) );
          letterSprites = new  Sprite ( GameController.loadResourceById( 65637 ) ).splitByWidth(2);
          followerFrames = new  Sprite ( GameController.loadResourceById( 65649 ) ).splitByWidth(2);
          tileFrames = new  Sprite ( GameController.loadResourceById( 65670 ) ).splitByWidth(2);
          tileHighlights = new  Sprite ( GameController.loadResourceById( 65671 ) ).splitByWidth(2);
          barFrames = new  Sprite ( GameController.loadResourceById( 65684 ) ).splitByWidth(2);
          markerFrames = new  Sprite ( GameController.loadResourceById( 65660 ) ).splitByWidth(4);
          alphabet = GameController.getString(116).toCharArray();
          switch (gameType) {
            case 1:
            case 2:
            case 3:
              // Scene rotation for scored types unless skipIntro is set. Attempt 1 uses scene 1;
              // attempt 2 redraws at random while the index is still 1; later attempts step 0..6
              // and wrap, so attempt 3 after scene 4 gives scene 5.
              if (skipIntro) {
              } else {
                  if (attempts == 1) {
                      cycleIndex = 1;
                  } else if (attempts == 2) {
                      while (cycleIndex == 1) {
                          cycleIndex = GameController.randomInt(7);
                      }
                  } else {
                      cycleIndex++;
                      if (cycleIndex > 6)
                          cycleIndex = 0;
                  }
              }
            break;
            }
            switch (gameType )
            {
                case 0:
                   startScreen(GameController.randomInt(7));
                   GameScreen.musicCommand(3, 1);
                break;
                case 1:
                      // Variant 19 always uses scene 1. When a captured image exists, the ball
                      // square is cut from it and attached as the mask of the part named in the
                      // data, replacing the drawn head.
                      if (variant == 19) {
                    	  cycleIndex = 1;
                          startScreen(cycleIndex );
                          if (bigHeadImage != null) {
                            bigHeadSprite = new Sprite( bigHeadImage,ballX,ballY, ballRadius << 1, ballRadius << 1  );
                            player.attachMask( bigHeadSprite, "Bighead" );
                            bigHeadSprite.buildMask( ballX, ballY ,  player.maskWidth, player.maskHeight  );
                          } 
                      } else { 
                          startScreen( cycleIndex );
                      } 
                      GameScreen.musicCommand(3, 1);
                break;
                case 2:
                    if (skipIntro) {
                    } else {
                        setTime(90 );
                    }
                    if (variant == 19) {
                    	cycleIndex = 1;
                      startScreen(cycleIndex);
                      if (bigHeadImage != null) {
                        bigHeadSprite = new Sprite( bigHeadImage,ballX,ballY, ballRadius << 1, ballRadius << 1  );
                        player.attachMask( bigHeadSprite, "Bighead" );
                        bigHeadSprite.buildMask( ballX, ballY ,  player.maskWidth, player.maskHeight  );
                      }
                    } else {
                    startScreen( cycleIndex );  
                    }
                    GameScreen.musicCommand(3, 2);
                break;
                case 3:
                  if (variant == 19) {
                    cycleIndex = 1;
                    startScreen(cycleIndex);
                    if (bigHeadImage != null) {
                      bigHeadSprite = new Sprite( bigHeadImage,ballX,ballY, ballRadius << 1, ballRadius << 1  );
                      player.attachMask( bigHeadSprite, "Bighead" );
                      bigHeadSprite.buildMask( ballX, ballY ,  player.maskWidth, player.maskHeight  );
                    }
                  } else { 
                    startScreen( GameController.randomInt( 7  )  );  
                  }
                  setTime(120 );
                  GameScreen.musicCommand(3, 2);
                break;
            }
            // Tier 1 and tier 2 rounds start with 3 and 6 misses. This loop replays miss poses
            // 1..3 or 1..6 through runAction(1) so the scene matches. started is still false, so
            // scene 4 bags drop without an upward throw and the player does not jump.
            switch (levelTier) {
              case 1:
                  misses=1;
                  while (misses < 4) {
                    step = misses;
                    if(screenId == 4 ) {spawnFollowers(); }
                    runAction( 1 );
                    misses++;
                  }
              break;
              case 2:
                  misses=1;
                  while (misses < 7) {
                    step = misses;
                    if(screenId == 4 ) {spawnFollowers(); }
                    runAction( 1 );
                    misses++;
                  }
              break;
              default:
              break;
            }
            // Drops key presses made during loading so they are not taken as a first guess.
            GameController.clearInput();
            skipIntro = false;
        }
        // Starts the one-second clock from now, so loading time is not counted.
        resetIdleTimer();
        started = true;
    }

    /**
     * Empties every multi-player slot and sets playerSlot back to 0.
     */
    public static final void resetScores() {
        playerSlot = 0;
        for (int i = 0; i < scoreNames.length; i++) {
			scoreNames[i] = "";
			scoreUsed[i] = false;
            scoreValues[i] = 0;
        }
    }

    /**
     * Bubble sorts the first playerCount entries by descending score, swapping names with values,
     * then builds the ranked list for scoresMenu. Scores 300, 900 with playerCount 2 become "1. B
     * 900" and "2. A 300".
     */
    public static final void showScores() {
        for(int j=0;j < playerCount;j++ ) {
          for(int i = 0; i < playerCount - 1;i++ ) {
            if (scoreValues[i] < scoreValues[i+1] ) {
                int tempScore = scoreValues[i];
                scoreValues[i] = scoreValues[i+1];
                scoreValues[i+1] = tempScore;
                String tempName = scoreNames[i];
                scoreNames[i] = scoreNames[i+1];
                scoreNames[i+1] = tempName;
            }
          }
        }
        String list = GameController.strings[34] + "\n";
        for (int i =0; i < playerCount;i++) {
          list += ((i+1) + ". " + scoreNames[i] + " " + scoreValues[i] + "\n");
        }
        GameController.scoresMenu = GameController.createMenu(GameController.strings[82] ,list , null, GameController.mainMenu);
        GameController.showMenu(GameController.scoresMenu);
        GameController.clearInput();
    }

    /**
     * Starts the hit or miss flash: 30 frames at scale 3.0 (768 in fixed point). type 0 selects
     * the hit bar and outline, type 1 the miss versions.
     */
    private void startHit(int type ) {
        flashTimer = 30;
        fadeLevel = toFixed(3); 
        flashIndex = type;
    }

    /**
     * Starts the grade outline at scale 5.0 (1280) and picks its path. A grade outside A to D
     * keeps the last path.
     */
    private void pickOutcome( ) {
      fadeLevel = toFixed(5);
      switch ( grade) {
         case 'A':
           activePath = pathA;
         break;
         case 'B':
           activePath = pathB;
         break;
         case 'C':
           activePath = pathC;
         break;
         case 'D':
           activePath = pathD;
         break;
      }
    }

    /**
     * While the scale is above one pixel, each call lowers it by 64 and draws three copies of the
     * grade outline at scale minus 200, minus 128 and the scale itself, in the grade's colour
     * triple. From 1280 this draws on 13 frames down to 448; after that the marker frame shows,
     * centred on x and y.
     */
    public final void drawFigure( Graphics g, int x, int y) {
       int index =0;
       switch (grade) {
        case 'A':
           index = 0;
        break;
        case 'B':
           index = 1;
        break;
        case 'C':
           index = 2;
        break;
        case 'D':
           index = 3;
        break;
       }
       if (toPixel( fadeLevel) <= 1) {
        markerFrames[index].drawClipped(g, x -( markerFrames[index].width >> 1), y - (markerFrames[index].height >> 1));
       } 
       if (toPixel( fadeLevel) > 1) {
         fadeLevel-=64;
         index*=3;
         drawPath( g , activePath,fadeLevel-(200),x,y, paletteColors[index+2]);
         drawPath( g , activePath,fadeLevel-(128),x,y, paletteColors[index+1]);
         drawPath( g , activePath,fadeLevel,x,y,paletteColors[index]);
       }
    }

    /**
     * Runs for flashTimer frames after startHit. From 768 the outline shrinks by 64 per frame and
     * is drawn on 5 frames (at 704 down to 448); after that the bar frame shows for the rest of
     * the 30 frames. The outline centre sits at the right edge of the tile.
     */
    private void  drawEffect( Graphics g, int x, int y) {
        if (flashTimer > 0) {
            flashTimer--;
            if (toPixel( fadeLevel) <= 1) {
              barFrames[flashIndex].drawClipped(g, x + tileFrames[flashIndex].width - (barFrames[flashIndex].width >> 1), y + tileFrames[flashIndex].height -  barFrames[flashIndex].height );
            }
            final int startX = x + tileFrames[flashIndex].width ;
            final int startY = y +  tileFrames[flashIndex].height - (barFrames[flashIndex].height >> 1);
            if (toPixel( fadeLevel) > 1) {
              fadeLevel-= 64;
              if (flashIndex == 0) {
                    drawPath(g, pathShadowA, fadeLevel - 64, startX, startY, 2062855 );
                    drawPath(g, pathShadowA, fadeLevel - 128 , startX, startY, 3260173 );
                    drawPath(g, pathShadowA, fadeLevel, startX, startY, 4190481 );
                    return;
              }
              drawPath(g, pathShadowB, fadeLevel - 64, startX, startY, 10095124 );
              drawPath(g, pathShadowB, fadeLevel - 128, startX, startY, 13898272 );
              drawPath(g, pathShadowB, fadeLevel, startX, startY, 16717093 );
            }
        }
   }

    /**
     * Draws end caps from letterSprites at both ends. The space between them is filled with
     * stacked horizontal bands whose colours and heights come in pairs from GameScreen.palette.
     */
    private void  drawBar(Graphics g, int x, int y, int width) {
        letterSprites[0].drawClipped(g, x, y);
        letterSprites[1].drawClipped(g, x + width -letterSprites[0].width, y);
        drawClip(g);
        x += letterSprites[0].width;
        width -= letterSprites[0].width * 2;
        for (int i = 0 ; i <GameScreen.palette.length;i+=2   ) {
          g.setColor( GameScreen.palette[i]);
          g .fillRect( x, y, width , GameScreen.palette[i+1]);
          y += GameScreen.palette[i+1];
        }
    }

    /**
     * Chooses the HUD feature for the game type. Types 0 and 1 switch to 6 at seven misses; timed
     * types 2 and 3 also switch when 10 seconds or fewer remain, and they restart the second
     * clock.
     */
    public final void updateHud() {
        switch (gameType) {
            case 0:
                if (misses == 7) {
                	GameScreen.musicCommand(3, 6);
                } else {
                	GameScreen.musicCommand(3, 1);
                }
             break;
            case 1:
                if (misses == 7) {
                	GameScreen.musicCommand(3, 6);
                } else {
                	GameScreen.musicCommand(3, 1);
                }
             break;
             case 2:
                resetIdleTimer();
                if (misses == 7 || timeLeft <= 10) {
                	GameScreen.musicCommand(3, 6);
                } else {
                	GameScreen.musicCommand(3, 2);
                }
             break;
             case 3:
                resetIdleTimer();
                if (misses == 7 || timeLeft <= 10) {
                	GameScreen.musicCommand(3, 6);
                } else {
                	GameScreen.musicCommand(3, 2);
                }
                break;
        }
        if (phase == 9) {
            resetIdleTimer();
        }
    }

    /**
     * Sets the next second boundary to one second from now. Without it, time spent in menus would
     * be taken off at the next tickClock.
     */
    public final static void resetIdleTimer() {
        nextTickTime =  (System.currentTimeMillis() + 1000);
    }

    /**
     * Takes at most one second per call and moves the mark by exactly 1000, so lag is caught up
     * over later frames. Each multiple of 15 raises fallSpeed up to 8: with 60 left, 45 gives
     * speed 2, 30 gives 3, 15 gives 4 and 0 gives 5. Below zero the clock is held at 0 and the
     * round is lost, except in phase 9.
     */
    private void tickClock() {
        if (System.currentTimeMillis() > nextTickTime) {
            nextTickTime += 1000;
            timeLeft--;
            if (timeLeft % 15 == 0 && fallSpeed < 8) {
                fallSpeed++;
            }
            if (timeLeft < 0) {
                timeLeft = 0;
                if(phase != 9) {
                    loseRound();
                }
            }
        }
    }

    /**
     * Demo mode with sound off always gets 60 seconds, whatever is asked.
     */
    private void setTime(int amount) {
        if (GameScreen.soundOff &&  GameController.isDemoMode()) {
            timeLeft = 60;
            return;
        }
        timeLeft = amount;
    }

    /**
     * Applies amount rounds of one random swap per row. The do-while guarantees two distinct
     * indices, so every round really swaps. shuffleCopy is replaced by six zeros.
     */
    public final static void shuffleTable(int amount) {
        shuffleCopy = new byte[6];
        for (int i = 0; i < amount; i++) {
            for (int r = 0; r < shuffleRows.length; r++) {
                int a;
                int b;
                do {
                    a = GameController.randomInt(shuffleRows[r].length);
                    b = GameController.randomInt(shuffleRows[r].length);
                } while (a == b);
                if (a != b) {
                    byte t = shuffleRows[r][a];
                    shuffleRows[r][a] = shuffleRows[r][b];
                    shuffleRows[r][b] = t;
                }
            }
        }
    }

    /**
     * Starting misses per tier: 0, 3 or 6. step starts equal to misses, so scene poses line up
     * with the replay in the constructor.
     */
    private void resetPlayState() {
      switch (levelTier) {
         case 0:
           misses = 0;
         break;
         case 1:
           misses = 3;
         break;
         case 2:
           misses = 6;
         break;
      }
      step = misses;
    }

    /**
     * Picks a random group g and subcategory c. Strings are laid out in blocks: the label is
     * 117+g, the title is base+c and the word list is base+10+c. For example, g=2 and c=4 read
     * title 167 and list 177; group 5 lists start at 232. It then builds hidden letters, display
     * rows and fresh guess flags.
     */
    public final void loadWord() {
        resetPlayState();
        maxMisses = 10;
        final int g  = GameController.randomInt(categoryLengths.length);
        int c =0;
        String title = "";
        String label = "";
        String [] temp = null;
        wrongLetters = "";
        label = GameController.getString(117 + g);
        c = GameController.randomInt( categoryLengths[g]  );
        switch ( g ) {
           case 0:
              title = GameController.getString(123 + c);
              temp = loadWordList( 133 + c);      
           break;
           case 1:
              title = GameController.getString(143 + c);
              temp = loadWordList( 153 + c);      
           break;
           case 2:
              title = GameController.getString(163 + c);
              temp = loadWordList( 173 + c);      
           break;
           case 3:
              title = GameController.getString(183 + c);
              temp = loadWordList( 193 + c); 
           break;
           case 4:
              title = GameController.getString(203 + c);
              temp = loadWordList( 213 + c); 
           break;
           case 5:
              title = GameController.getString(223 + c);
              temp = loadWordList(232+c); 
           break;
        }
        groupIndex = g;
        subGroupIndex = c;
        categoryTitle = label;
        hintLabel = title;
        wordIndex = GameController.randomInt(temp.length);
        wordText = new String(temp[wordIndex]);
        hiddenLetters = uniqueNonSpace( temp[wordIndex].toCharArray() );  
        unusedLetters = uniqueLetters(hiddenLetters);
        wordChars = temp[wordIndex].toCharArray();
        // Wraps the word at 182 pixels; each resulting line becomes a display row of 14-pixel
        // cells with its own revealed flags, all starting at 0.
        String [] parts = GameController.wrapText(temp[wordIndex], 182,0 );
        // The hint is wrapped to the screen width minus the digit icon drawn at its left.
        hintLines = GameController.wrapText( hintLabel  , 240 - ( GameController.digitImages[0].width +1  ) , 1 );
        wordRows = new char[parts.length][];
        revealed = new byte[parts.length][];
        for (int i = 0; i < parts.length; i++) {
           wordRows[i] = parts[i].toCharArray();
           revealed[i] = new  byte[ wordRows[i].length ];    
        }
        // The cursor starts on the first letter of the first key group.
        char[] chars = GameController.strings[108].toCharArray();
        selRow = 0;
        selCol = 0;
        currentChar = chars[selCol];
        // Fresh guess flags, one byte per letter in each of the eight key group strings, so every
        // letter can be chosen again.
        for (int i = 0; i < 8; i++) {
            guessed[i] = new byte[GameController.strings[108 + i].length()];
        }
    }

    /**
     * Like loadWord but with given group, subcategory and word indices, and it enters phase 6 for
     * the intro. Type 3 takes its label and word from playerLabel and playerWord and reads no
     * list. Demo mode with sound off uses fixed string 280+g. A pending reward 0 is spent here by
     * revealing one letter.
     */
    public final void beginLevel(int g, int c, int w) {
        resetPlayState();
        maxMisses = 10;
        String title = "";
        wrongLetters = "";
        String[] temp = null;
        // In type 3 the assignment also sets title to playerLabel; the switch below skips every
        // title, so both label and hint show that text.
        final String label = ( gameType != 3)? GameController.getString(117 + g) : (title = playerLabel);
        switch ( g) {
           case 0:
              if (gameType != 3) {
                  title = GameController.getString(123 + c);
                  temp = loadWordList( 133 + c);      
              }
           break;
           case 1:
              if (gameType != 3) {
                  title = GameController.getString(143 + c);
                  temp = loadWordList( 153 + c);      
              }
           break;
           case 2:
              if (gameType != 3) {
                  title = GameController.getString(163 + c);
                  temp = loadWordList( 173 + c);      
              }
           break;
           case 3:
              if (gameType != 3) {
                  title = GameController.getString(183 + c);
                  temp = loadWordList( 193 + c); 
              }
           break;
           case 4:
              if (gameType != 3) {
                  title = GameController.getString(203 + c);
                  temp = loadWordList( 213 + c); 
              }
           break;
           case 5:
              if (gameType != 3) {
                  title = GameController.getString(223 + c);
                  temp = loadWordList(232+c); 
              }
           break;
        }
        groupIndex = g;
        subGroupIndex = c;
        categoryTitle = label;
        hintLabel = title;
        String text=null;
        if (gameType != 3) { 
          if (GameScreen.soundOff &&  GameController.isDemoMode()) {
            wordIndex = 0;
            text = GameController.strings[280 + g];
          } else {
            wordIndex = w;
            text = temp[wordIndex];
          }
        } else {
          text = playerWord;
        }
        wordText = new String(text);
        hiddenLetters = uniqueNonSpace( text.toCharArray() );  
        unusedLetters = uniqueLetters(hiddenLetters);
        wordChars = text.toCharArray();
        final String [] parts = GameController.wrapText(text, 182, 0);
        hintLines = GameController.wrapText( hintLabel, 240 - (GameController.digitImages[0].width + 1)  , 1 );
        wordRows = new char[parts.length][];
        revealed = new byte[parts.length][];
        for (int i = 0; i < parts.length; i++) {
           wordRows[i] = parts[i].toCharArray();
           revealed[i] = new  byte[ wordRows[i].length ];    
        }
        char[] chars = GameController.strings[108].toCharArray();
        selRow = 0;
        selCol = 0;
        currentChar = chars[selCol];
        for (int i = 0; i < 8; i++) {
            guessed[i] = new byte[GameController.strings[108 + i].length()];
        }
        phase = 6;
        lastBeatMs = 0;
        stepCount = 0;
        // Only reward 0 is consumed here. Rewards 1 and 2 stay pending until guessLetter absorbs a
        // miss.
        if (pendingAction != -1) {
           switch( pendingAction) {
              case 0:
              revealConsonant();
              pendingAction = -1;
              setCaption( GameController.strings[81]);
                      break;
           }
        }
     }

    /**
     * Returns a copy one element shorter without c, so c must occur exactly once. A one-element
     * array comes back unchanged; guessLetter relies on this to see that the last hidden letter
     * was just guessed.
     */
    private char[] withoutChar (char[] all , char c) {
         if (all.length == 1) {
            return all;
         }
         char[] reduced = new char[all.length - 1];
         int z = 0;
         for( int i =0; i <  all.length; i++) {
            if (all[i]  != c ) {
               reduced[z ++]  = all[i];
            }
         }
        return reduced;
    }

    /**
     * Advances the current scene's animations for one frame. It is called from phases 0, 1 and 4,
     * so it must cope with both win and loss sequences. It also steps the reveal effects and the
     * bonus timer.
     */
    private void updateGame() {
        updateEffects();
        // The bonus timer counts milliseconds down by 60 per frame: 5000 runs out after 84 frames,
        // and then the reward that absorbs misses ends.
        if (pendingAction == 2 && bonusTimer >0 ) {
            bonusTimer -= 60;
            if (bonusTimer < 0 ){
              bonusTimer = 0;
              pendingAction = -1;
            }
         }

        switch ( screenId ) {
            case 0:
               moveBackground();
               // After a one-shot animation ends, the player goes back to idle sequence 1, except
               // during the loss and win sequences.
               if (player.advanceFrame() && phase != 1 && phase != 4 && player.currentSequence != 1) {
                  player.setSequence(1);
               }
                for(int i =0; i <10;i++)
                {
                    boolean trackDone = false;
                    // Enemy track: state 1 walks horizontally while easing 2 pixels per frame
                    // toward its helper's height, and homes onto the helper once within 10 pixels.
                    // State 2 waits for its animation to end, then turns, shows the helper and
                    // sinks the player 2 pixels. State 3 walks off.
                    if( enemies[i].moveState!= 0 )
                    {
                      trackDone = enemies[i].advanceFrame();
                    }
                    switch(enemies[i].moveState)
                    {
                        case 1:
                            enemies[i].applyMove();
                            final int destY = helpers[i].parent.posY + helpers[i].posY +  GameScreen.enemyTargetOffsets [i*2+1];
                            if (enemies[i].posY < destY) {
                                enemies[i].posY += 2;
                            }
                            if (enemies[i].posY > destY) {
                                enemies[i].posY -= 2;
                            }
                            if (Math.abs( helpers[i].parent.posX  + helpers[i].posX -enemies[i].posX  ) <10  )
                            {
                               enemies[i].moveTowards( helpers[i].posX +  helpers[i].parent.posX +  GameScreen.enemyTargetOffsets [i*2] , helpers[i].posY + helpers[i].parent.posY + GameScreen.enemyTargetOffsets [i*2+1] );
                            }
                        break;
                        case 2:
                           if (Math.abs( helpers[i].parent.posX + helpers[i].posX -enemies[i].posX  ) <10  )
                           {
                              enemies[i].moveTowards(helpers[i].posX +  helpers[i].parent.posX +  GameScreen.enemyTargetOffsets [i*2] , helpers[i].posY + helpers[i].parent.posY + GameScreen.enemyTargetOffsets [i*2+1] );
                           }
                           if (trackDone) {
                              if (enemies[i].currentSequence == 3) {
                                 enemies[i].setSequence(2);
                                 enemies[i].velX = -1;
                              } else {
                                 enemies[i].setSequence(0);
                                 enemies[i].velX = 1;
                              }
                              enemies[i].moveState = 3;
                              helpers[i].enabled = true;
                              player.posY+=2;
                          }
                        break;
                        case 3:
                          enemies[i].applyMove();
                        break;
                    }
                    helpers[i].advanceFrame();
                  }
            break;
            case 1:
                // Scene 1 plays the miss pose through once. When the second-to-last sequence ends
                // it moves to the last one and pauses. In the loss and win phases every completed
                // loop adds to roundCount, which tick uses to end the sequence.
                if (step > 0) {
                    if (!player.paused) {
                        if (!player.isSequenceDone()) {
                            player.advanceFrame();
                        } else if (player.currentSequence == player.sequenceCount - 2) {
                            player.setSequence(player.sequenceCount - 1);
                            player.paused = true;
                        }
                    } else if (player.advanceFrame()) {
                        roundCount++;
                    }
                } else if (phase == 1 || phase == 4) {
                    if (player.advanceFrame()) {
                        roundCount++;
                    }
                }
            break;
            case 2:
              // Each piece falls one pixel per frame until it reaches the y stored in angle (state
              // 1). Thrown-back pieces (state 2) play once, then free their slot, allow the next
              // throw and count down remainingThrows.
              if (player.advanceFrame()) {
                 if (phase !=1 && phase != 4 ) {
                    player.setSequence(3);
                 } else {
                   roundCount++;
                 }
              }
              for (int i = 0; i < enemies.length; i++) {
                 if (enemies[i].moveState != 0) {
                    switch( enemies[i].moveState ) {
                      case 1:
                        if( enemies[i].posY < enemies[i].angle) {
                            enemies[i].posY++;
                            enemies[i].advanceFrame();  
                        }
                       break;
                       case 2:
                        if (enemies[i].advanceFrame()) {
                           canThrow = true;
                           enemies[i].moveState = 0;
                           remainingThrows--;
                        }
                       break;
                    }
                 }  
               }
            break;
            case 3:
               if (player.advanceFrame()) {
                  if (phase == 1) {
                    player.setSequence(6);
                  } else if (phase == 4) {
                    player.setSequence(4);
                  }
                  if (phase == 1 || phase == 4) {
                      roundCount++;
                  }
               }
            break;
            case 4:
               // Sequence 0 drifts the rider back to x=120; sequence 3 pushes it forward up to
               // rideRange. tickCount counts the plays of sequence 3 before the rider returns to
               // 0, except during the win.
               if (player.currentSequence == 0 && player.posX > 120) {
                    player.posX--;
               } 
               if (player.currentSequence == 3 && player.posX < 120 + GameScreen.rideRange) {
                    player.posX++;
               }  
               if  (player.advanceFrame()) {
                  if (player.tickCount > 0) {
                     player.tickCount--;
                  }
                  if (player.currentSequence == 1) {
                    player.setSequence(0);
                  }
                  if (phase != 4 && player.currentSequence == 3 && player.tickCount == 0) {
                    player.setSequence(0);
                  }
               }
               // Bounce: velY grows by 1 per frame; on landing it is halved and reversed.
               // tickLimit goes 2 to 1 on the first landing and releases one bag on the second.
               // The bounce ends once the rebound is -1 or weaker, for example 8, -4, ..., 4, -2,
               // ..., 2, -1.
               if (player.paused) {
                  player.posY += player.velY;
                  player.velY++;
                  if (player.posY >= GameScreen.scene4PlayerY) {
                    if (player.tickLimit == 1) {
                      player.tickLimit = 0;
                      spawnFollowers();        
                    }
                    player.posY = GameScreen.scene4PlayerY;
                    player.velY = - (player.velY >> 1); 
                    if (player.tickLimit == 2) {
                      player.tickLimit = 1;
                    }
                    // stop bouncing once the rebound is too small
                    if ( player.velY == 0 || player.velY >= -1) {
                      player.paused = false;
                    }
                  }
               }
            break;
            case 5:
               // angle counts finished loops of sequences 1, 2 and 4. During play it wraps after 4
               // and returns to sequence 0 at 4. In the win and loss phases it keeps counting, so
               // tick can end them at more than 4 or at 8 or more.
               if (phase != 1) {
                  helpers[0].advanceFrame();
               }
               if (player.advanceFrame()) {
                  if (player.currentSequence == 1 
                  || player.currentSequence == 2  
                  || player.currentSequence ==4) {
                      player.angle++;
                      if (phase !=4 && phase != 1 ) {
                        if (player.angle > 4) {
                           player.angle = 0;
                        }
                        if (player.angle ==  4) {
                           player.setSequence(0);
                        }
                      }
                  }
                  if (player.currentSequence == 3) {
                     player.setSequence(4);
                  } 
               }
            break;
            case 6:
              helpers[0].advanceFrame();
              for (int i =0; i < enemies.length; i++) {
                enemies[i].advanceFrame();
              }
              if (player.advanceFrame()) {
                if (phase !=4 && phase != 1) {
                  player.setSequence(0);
                }
                if (phase == 4) {
                  player.setSequence(3);
                }
              }
              updateDrops();
            break;
        }
    }

    /**
     * Launches the first bag still attached (moveState 1) from its spot on the player's item part,
     * one per call. It flies left at scaled speed -4; once the constructor has finished it also
     * gets an upward start of -8, and during the replay it only falls.
     */
    public final void spawnFollowers() {
        for(int i =0; i <helpers.length;i++)
        {
            if( helpers[i].moveState == 1)
            {
                helpers[i].moveState = 2;
                int [] pos = player.findPartPosition(player.currentFrame, itemPiece  );
                helpers[i].posX =  (pos[0] +  GameScreen.bagBaseX + GameScreen.bagOffsets[i]);
                helpers[i].posY =  (pos[1] +  GameScreen.bagBaseY + (i * GameScreen.bagSpacing));
                helpers[i].velX = GameController.scale(-4);
                if (started) {
                  helpers[i].velY = GameController.scale(-8);
                  return;
                }
                helpers[i].velY = 0;
                return;
            }
        }
    }

    /**
     * Loads the cloud and the two ground layers. Each layer pair starts with one copy at 0 and one
     * at the layer width, so moveBackground can wrap them seamlessly. The cloud x is in 24.8 fixed
     * point, starting 248 pixels in.
     */
    public final void loadSprites() {
        farLayer = new Sprite( GameController.loadResourceById(65591) );
        nearLayer = new Sprite(  GameController.loadResourceById(65611) );
        cloudFrames = new Sprite(  GameController.loadResourceById(65602) ).splitByWidth(3);
        cloudX = toFixed(248 );
        cloudY =  320 - (farLayer.height  + (cloudFrames[cloudFrame].height) ) - GameController.randomInt(80);
        cloudSpeed = -32;
        cloudFrame =  1;
        scrollWidths[0] = farLayer.width;
        scrollWidths[1] = farLayer.width;
        scrollWidths[2] = nearLayer.width;
        scrollWidths[3] = nearLayer.width;
        scrollOffsets[0] = 0;
        scrollBaseY[0] = 320 - (farLayer.height +  GameController.scale(34)) ;
        scrollOffsets[2] = 0;
        scrollBaseY[2] =  320 - nearLayer.height  ;
        scrollOffsets[1] = scrollWidths[0];
        scrollOffsets[3] = scrollWidths[2];
        scrollBaseY[1] = scrollBaseY[0];
        scrollBaseY[3] = scrollBaseY[2];
    }

    /**
     * Sets every cell's flag, showing the whole word at once. It is used on loss and by the
     * instant-win key sequence.
     */
    private void revealAll() {
     for (int i = 0; i < revealed.length; i++) {
         for (int j = 0; j < revealed[i].length; j++) {
            revealed[i][j] = 1;
         }
     }
   }

   /**
    * The cloud moves 32/256 of a pixel left per frame. Once it is fully off the left edge it jumps
    * right by the screen width plus its own width plus 0..119 pixels, with a new height and frame.
    * The far layers move 1 pixel and the near layers 2, and a copy past -width is moved forward by
    * two widths: with width 240, -241 becomes 239.
    */
   public final void moveBackground() {
        cloudX += cloudSpeed;
        if (toPixel( cloudX ) < -cloudFrames[cloudFrame].width) {
            cloudX +=  toFixed( (240 + cloudFrames[cloudFrame].width )) +  toFixed(GameController.randomInt(120));
            cloudY = 320 - (farLayer.height   + ( cloudFrames[cloudFrame].height) ) - GameController.randomInt(80);
            cloudFrame = GameController.randomInt(3);
        }

        for(int i =0 ; i < scrollOffsets.length; i++)
        {
            if(i < 2)
            {
                scrollOffsets[i] --;
            }
            else
            {
                scrollOffsets[i] -= 2;
            }
            if(scrollOffsets[i] < -scrollWidths[i])
            {
                scrollOffsets[i] += (scrollWidths[i] + scrollWidths[i] ); 
            }
        }
    }

    /**
     * 0 draws the cloud while it is left of x=240, 1 the far layer pair, 2 the near pair. Callers
     * draw 0 and 1 behind the actors and 2 in front.
     */
    public final void drawLayer(final Graphics g, final int index) {
        int x;
        switch(index)
        {
            case 0:
                if ((x = toPixel( cloudX )) < 240) {
                    cloudFrames[cloudFrame].drawClipped(g, x , cloudY);
                }
            break;
            case 1:
                farLayer.drawClipped(g, scrollOffsets[0] , scrollBaseY [0]);
                farLayer.drawClipped(g, scrollOffsets[1] , scrollBaseY [1]);
            break;
            case 2:
                nearLayer.drawClipped(g, scrollOffsets[2] , scrollBaseY [2]);
                nearLayer.drawClipped(g, scrollOffsets[3] , scrollBaseY [3]);
            break;
        }
    }

    /**
     * Holding the star key blocks guessing so the wrong-letter list can be viewed. In phase 0
     * every key first feeds both secret sequences; a key that advances either one is consumed.
     * Digit keys then move the cursor, and a fire key commits the letter: type 0 is the main game,
     * type 1 the bonus puzzles.
     */
    private void handleInput( int type  ) {
      if (GameController.starKeyDown) { 
        return;
      }
      if (phase == 0 && GameController.lastKey != 0) {
         boolean reset = false;
         // A wrong key resets progress to 0, and that key is not counted as the first of a new
         // attempt.
         if (GameController.lastKey == cheatCodeB[cheatProgressB] ) {
            reset = true;
            if (cheatProgressB < cheatCodeB.length -1   ) {
             cheatProgressB++;
            } else {
             cheatProgressB = 0;
             cheatActive  = true;
            }
         } else {
          cheatProgressB = 0;
         }
          if (GameController.lastKey ==  cheatCodeA[cheatProgressA] ) {
            reset = true;
            if (cheatProgressA < cheatCodeA.length -1   ) {
             cheatProgressA++;
            } else {
             // Completing sequence A runs the same win path as guessing the last letter, but also
             // reveals every cell. It leaves keepPlaying alone unless 20 rounds are done.
             if (attempts >= 20) {
                keepPlaying = false;
             }
             phase = 4;
             stepCount = 0;
             roundCount = 0;
             setHint( GameController.strings[247]);
             runAction(2);
             revealAll();
             cheatProgressA = 0;
             if (screenId == 5  ) {
              player.angle = 0;
             }
            GameScreen.musicCommand(3, 4);
            } 
          } else {
             cheatProgressA = 0;
          }
         if (reset ==  true) {
          GameController.lastKey = 0;
          return;
         }
      }
      if (GameController.lastKey != 0) {
        // Finds the digit key pressed. Pressing the same key again steps selCol through that
        // group's letters and wraps: a three-letter group cycles 0, 1, 2, 0. A different key jumps
        // to its first letter.
        int k = GameController.digitKeyCodes.length;
        while(k-- != 0) {
           if (GameController.lastKey ==   GameController.digitKeyCodes[k] ) {
              flashTimer = 0;
              captionTimer = 0;
              if (selRow == k) {
                selCol++;
                if(selCol >= GameController.strings[108 + k].length()) {
                  selCol = 0;
                }
              } else {
               selCol = 0; 
               selRow = k;
              }
              selRow = k;
              char[] chars = GameController.strings[108 + k].toCharArray();
              currentChar = (chars[selCol] );
              break;
            }
        }
        GameController.lastKey = 0;
      }

      // In the bonus puzzles (type 1) the used flag is cleared first, so the same letter can be
      // fired repeatedly. In the main game a letter already used is ignored.
      if (GameController.consumeKey(16) || 
         GameController.consumeKey(64) || 
         GameController.consumeKey(32)
      )  {
            if (type != 0) {
               guessed[selRow][selCol] = 0;
            }
          if (guessed[selRow][selCol] == 1) {
              return;
          } else {
              guessed[selRow][selCol] = 1;
          }
           if (type == 0  ) {
              guessLetter();
           } else if (type == 1) {
              switch( mode) {
                  case 0:
                      final int [] fl = fallingLetters;
                      boolean matched = false;
                      // Falling-letter puzzle: every active letter equal to currentChar bursts at
                      // once, with an effect and a splash, and scores 10 points each.
                      for (int i = 0; i < fl.length; i+=4 ) {
                          if (fl[i+0] == 1 && fl[i+3]  == currentChar) {
                              spawnEffect( ( short) ( fl[i+1] + 0 - (effectFrames[0].width >> 1 )),  ( short) ( fl[i+2] + 8 -   (effectFrames[0].height  >> 1) ), ( short) 0, (short) -1, (short) -1);
                              spawnSplat( fl[i+1] + 0 - (followerFrames[0].width >> 1 ),  fl[i+2] + 8 -   (followerFrames[0].height  >> 1) );
                              fl[i+0] = 0;
                              flashScore+=10;
                              matched = true;
                          }
                      }
                      if (matched ==  true) {
                      return;
                      }
                  break;
                  case 1:
                  break;
                  case 2:
                      // Unscramble puzzle: the right letter fills the cursor cell and moves the
                      // cursor, skipping one following space; the cursor stays on the last index
                      // once reached. A wrong letter shows the miss flash.
                      if (currentChar == answerChars[ answerCursor ]) {
                         guessChars[ answerCursor ] = currentChar;
                         if (answerCursor < answerChars.length-1) {
                         answerCursor++;
                          if (answerCursor < answerChars.length-1 && answerChars[answerCursor] == ' ') {
                            answerCursor++;
                          }
                         }
                         startHit( 0 );
                      } else {
                          startHit( 1);
                      }
                  break;
              }
          }
    }
}

    /**
     * Spawns one reveal effect over each occurrence of the letter, staggered so the letters appear
     * in turn. The delay starts at 1 and grows by effectFrames.length + 1, giving 1, 6 and 11 with
     * four frames. Rows are 14-pixel cells centred on x=120 and 30 pixels apart, lifted 30 pixels
     * when there are two rows. The revealed flag is set when each effect finishes.
     */
    private void  revealLetter(char letter) {
        int type = 1;
        int startY = GameScreen.wordRowsY;
        if (wordRows.length > 1) {
            startY -= 30;
        }    
        for (int r = 0; r < wordRows.length; r++) {
            int startX = 120 - ((wordRows[r].length * 14) >> 1);
            for (int i = 0; i < wordRows[r].length; i++) {
                if (wordRows[r][i] == letter) {
                 spawnEffect( ( short) ( startX + i * 14 +(BitmapFont.charWidth(0, letter) >> 1 ) - (effectFrames[0].width >> 1 )),  ( short) startY, (short) type, (short) (r), (short)i );
                 type+=   effectFrames.length + 1;
                } 
            }
           startY += 30;
        }    
    }

    private void revealConsonant() {
        String vowels = "AEIOU";
        char letter = 0;
        // picks the first hidden letter that is not a vowel
        for (int i = 0; i < hiddenLetters.length; i++) {
             letter = hiddenLetters[i];
            if(vowels.indexOf(letter) == -1)  {
              break;
            }
        }
        // Marks the letter as used in every key group containing it, so it cannot be guessed
        // again. If every hidden letter is a vowel, the loop leaves the last one in letter.
        revealLetter(letter);
        hiddenLetters = withoutChar( hiddenLetters, letter );
        for (int l = 0; l < guessed.length; l++) {
            String chars =  GameController.strings[108 + l];
            final int vIndex;
            if ((vIndex = chars.indexOf(letter)) != -1) {
                guessed[l][vIndex] = 1;
            }
        }
    }

    /**
     * On a hit it spawns reveal effects, removes the letter and checks for a win. On a miss it
     * records the letter in sorted order and lets a pending reward absorb it; otherwise it adds a
     * miss, plays the scene's miss action and warns when three or fewer misses remain. Reaching
     * maxMisses loses the round.
     */
    private void guessLetter() {
        GameController.clearInput();
        revealLetter(currentChar );
        boolean letterFound = false;
        for (int i = 0; i < hiddenLetters.length; i++) {
          if (hiddenLetters[i] ==  currentChar ) {
            letterFound= true;
            break;
          }
        }
        if (letterFound) {
            runAction(0);
            startHit(0);
            hiddenLetters = withoutChar(hiddenLetters, currentChar);
            // withoutChar keeps a lone element, so one letter left equal to the guess means that
            // last letter was just found. With two left, removing one leaves the other, which is
            // not equal to the guess.
            if (hiddenLetters.length == 1 && currentChar == hiddenLetters[0]) {
                if (gameType  == 0 ||  gameType  == 3) {
                    keepPlaying   = false;
                }
                phase = 4;
                stepCount = 0;
                roundCount = 0;
                setHint( GameController.strings[247]);
                runAction(2);
                // The win sequence in scene 2 throws back one piece per miss.
                remainingThrows = misses;
                if (screenId == 5  ) {
                    player.angle = 0;
                }
                GameScreen.musicCommand(3, 4);
                return;
            }
        } else {
            startHit(1);
            // Inserts the guess before the first larger letter, keeping the string sorted: "BDM"
            // with 'C' becomes "BCDM", and with 'Z' it becomes "BDMZ".
            if (wrongLetters.length() > 0) {
                char[] chars = wrongLetters.toCharArray();
                boolean found = false;
                String r = "";
                for (int i = 0; i < wrongLetters.length(); i++) {
                    if (currentChar < chars[i] && !found) {
                        found = true;
                        r += currentChar + "";
                        r += chars[i] + "";
                    } else {
                        r += chars[i] + "";
                    }
                }
                if (found == false) {
                    r += currentChar;
                }
                wrongLetters = r;
            } else {
                wrongLetters += ("" + currentChar + "");
            }
            unusedLetters = withoutChar( unusedLetters, currentChar );
            if(misses < maxMisses  )
            {
               // Reward 1 absorbs one miss and is then spent. Reward 2 absorbs every miss until
               // updateGame clears it when bonusTimer reaches zero.
               if (pendingAction == 1) {
                  pendingAction = -1;
                  setCaption( GameController.strings[81]);
                  return;
               }
               if (pendingAction == 2) {
                  setCaption( GameController.strings[81]);
                  return;
               }
               misses++;
               step++;
               if (gameType == 2) {
                   if (misses == 7 || timeLeft <= 10) {
                       GameScreen.musicCommand(3, 6);
                   }
               } else if (misses == 7) {
                   GameScreen.musicCommand(3, 6);
               }
               GameScreen.vibrate(250);
               if(misses > 0) runAction(1);
               // Caption by misses left: 3 left shows strings[244], 2 shows 245, 1 shows 246.
               if ((maxMisses - misses <=3 )) {
                int count = maxMisses - misses;
                setCaption(GameController.strings[244 + (3 - count) ]);
               }
            }
            // Also reached when a reward absorbed this miss, but then misses did not change, so
            // only a count already at the limit ends the round.
            if (misses == maxMisses) {
                loseRound();
            }
        }
    }

    /**
     * Restarts the hint animation from its first character.
     */
    private void setHint(String text) {
      hintCursor = 0;
      hintTick = 0;
      hint = text;
    }

	/**
	 * Draws the hint one 13-pixel character at a time, centred on x=120. The character at
	 * hintCursor uses font 0 and sits 2 pixels higher. The cursor moves on every second frame and
	 * wraps to 0 after the last character.
	 */
	private void drawHintText(Graphics g) {
        drawClip( g );
        g.setColor( 16711680);
        int x = 120 - ((13 * hint.length()) >> 1); 
        int y;
        char [] chars= hint.toCharArray();
        int index =0;
        for (int i = 0; i < chars.length; i++) {
          if (i == hintCursor) {
            index = 0;
            y = -2;
            if (phase == 4) {
            }
          } else {
            index = 1;
            y = 0;
          }
          BitmapFont.drawText( index, g, "" + chars[i], x , 162 + y, 17);
          x += 13;
        }
        hintTick++;
        if (hintTick > 1) {
          hintTick = 0;
          hintCursor++;
          if (hintCursor > chars.length ) {
            if (phase != 1 ) {
              hintCursor = 0;
              return;
            }
            hintCursor = chars.length;
            hintCursor = 0;
          } 
        }
    }

    /**
     * Ends the round as lost: it notifies the controller, shows the whole word, plays the scene's
     * loss action and enters phase 1. Clearing pendingAction means an unused reward does not carry
     * into the next round.
     */
    private void loseRound() {
      keepPlaying = false;
      game.handleGameOver();
      revealAll();
      runAction(3);
      setHint(GameController.strings[241]);
      phase = 1;
      roundCount = 0;
      captionTimer = 0;
      pendingAction = -1;
      if (screenId == 5  ) {
         player.angle = 0;
      }
      GameScreen.musicCommand(3, 5);
      GameScreen.vibrate(250);
    }

    /**
     * Takes the first free slot. If all 25 are busy the request is dropped, and that cell is never
     * revealed by this effect.
     */
    private void spawnEffect(short x, short y, short type, short row , short col ) {
     for (int i = 0; i < splatState.length; i++) {
         if (splatState[i] == 0) {
            splatState[i] = 1;
            splatX[i] = x;
            splatY[i] = y;
            splatFrame[i] = 0;
            splatDelay[i] = type;
            splatTick[i] = 0;
            splatRow[i] = row;
            splatCol[i] = col;
            return;
         }
     }
    }

   /**
    * A waiting effect counts its delay down one frame at a time. It then plays frames 0 to 3 at
    * two ticks each; when done it frees the slot and sets the word cell's revealed flag, so a
    * letter appears about delay + 8 frames after the guess.
    */
   private void updateEffects() {
     for (int i = 0; i < splatState.length; i++) {
         if (splatState[i] == 2) {
           if (++splatTick[i] > 1) {
             splatTick[i] = 0;
             splatFrame[i]++;
             if (splatFrame[i] > 3) {
                splatState[i] = 0;
                if (splatRow[i] != -1) {
                  revealed[ splatRow[i]][splatCol[i] ] = 1;
               }
             }
           }
         } else if (splatState[i] == 1) {
             if (--splatDelay[i] <= 0) {
               splatState[i] = 2;
             }
         }
     }
   }

   /**
    * Draws only effects in the animating state; waiting ones stay invisible.
    */
   private void  drawEffects(Graphics g) {
     for (int i = 0; i < splatState.length; i++) {
         if (splatState[i] == 2) {
            effectFrames[splatFrame[i]].drawClipped(g,  splatX[i], splatY[i]);
         }
     }
    }

    /**
     * Sizes the bar to the text width plus both caps and draws the text just inside the left cap,
     * vertically centred on the cap height.
     */
    private void drawLabel(Graphics g,int startX, int startY, String text) {
        drawBar(g, startX, startY, BitmapFont.stringWidth(0,text) + ( letterSprites[0].width << 1 ));
        startX += letterSprites[0].width;
        startY += (letterSprites[0].height >> 1);
        BitmapFont.drawText(0,g,""+text,startX,startY,6);
    }

	/**
	 * Draws the current scene's background and actors. Some scenes also advance motion here
	 * (scrolling, spawning, flying pieces), so this must run exactly once per frame.
	 */
	private void drawScene(Graphics g) {
       switch(screenId)
       {
        case 0:
            GameController.fillScreen(g, 5027575);
            drawLayer(g, 0);
            drawLayer(g, 1);
            player.drawAnimated(g);
            for(int i =0; i < 10;i++)
            {
                helpers[i].drawAnimated(g);
                if( enemies[i].moveState != 0 )
                {
                    enemies[i].drawAnimated(g);
                }
            }
            drawLayer(g, 2);
         break;
         case 1:
            if (menuBackdrop != null && variant == 19 ) {
               menuBackdrop.drawClipped(g, 0,0);
            } else {
               GameController.fillScreen(g, 2965298);
               layerFrames[0].drawClipped(g , 0 , GameController.scale(35));
               layerFrames[1].drawClipped(g , 240 - layerFrames[1].width , 64);
               layerFrames[2].drawClipped(g , GameController.scale(112) , GameController.scale(152));
            }
            // Scene 1 shows the pose for the current step and is hidden before the first miss.
            // During the loss the pose is left as runAction set it.
            if( step > 0 )
            {
               if( phase != 1)
               {
                  player.setSequence( step - 1 );
               }
               player.drawAnimated(g);
            }
           if (variant == 19 && phase != 1) { 
              final int [] labelBase =   player.findPartPosition(27, headPiece);
              player.drawFrame(g,labelBase[0], labelBase[1], headPiece);
           }
         break;
         case 2:
            if (background != null) {
                background.drawClipped(g, 0 ,0 );
            }
            for(int i =0; i < enemies.length ;i++)
            {
               if (enemies[i].moveState == 2) {
                enemies[i].drawAnimated(g);
               }
            }
            player.drawAnimated(g);
           // Live slot pieces are drawn around the head part's current position plus per-slot
           // offsets.
           int [] pos = player.findPartPosition(player.currentFrame, headPiece);
           pos[0] += GameScreen.slotX;
           pos[1] += GameScreen.slotY;
                for(int i =0; i <  slotLive .length;i++)
                {
                    if(slotLive [i]== 1 )
                    {
                       int slot = missSlotOrder[i]; 
                       helpers[0].drawFrame(g,pos[0]    +  GameScreen.slotOffsets[ (slot <<1)   ] ,pos[1]  +   GameScreen.slotOffsets[((slot <<1 ) +1 )]  , slot  );
                    }
                }
                for(int i =0; i < enemies.length ;i++)
                {
                    if(enemies[i].moveState != 0 && enemies[i].moveState != 2)
                    {
                        enemies[i].drawAnimated(g);
                    }
                }
                drawSplats( g);
         break;

        case 3:
            if (background != null) {
                background.drawClipped(g, 0, 0);
            }
            player.drawAnimated(g);
            final int [] labelBase =   player.findPartPosition(player.currentFrame, itemPiece    );
            if (misses > 0) {
               helpers[0].drawGroup(g, 120,labelBase[1] + GameScreen.hudY, misses - 1);
            } else {
                helpers[0].drawGroup(g, 120,labelBase[1] + GameScreen.hudY, 0);
            }
         break;
         case 4:
            // Scene 4 draws a gradient sky, ground and a stripe moving at angle*16 pixels per
            // frame that wraps from -120 to 240, plus layers moving at angle and angle*2.
            drawPanel(g, GameScreen.horizonY, 2572382, 3300727, 0);
            drawClip(g);
            g.setColor(7232075);
            g.fillRect(0,GameScreen.horizonY, 240,320 - GameScreen.horizonY);
            g.setColor(16247002);
            g.fillRect(stripeX, GameScreen.stripeY, 60,GameScreen.stripeHeight);
            stripeX  -= (player.angle) << 4;
            if(stripeX < -120) {
              stripeX = 240;
            } 
            for(int i =0 ; i < scrollOffsets.length; i++) {
                if(i < 2) {
                    scrollOffsets[i] -= player.angle;
                } else {
                    scrollOffsets[i] -= (  player.angle <<1  );
                }
                if(scrollOffsets[i] < -scrollWidths[i]) {
                    scrollOffsets[i] += (scrollWidths[i] + scrollWidths[i] ); 
                }
            }
            layerFrames[0].drawClipped(g,scrollOffsets[0] , GameScreen.horizonY  - layerFrames[0].height  );
            layerFrames[0].drawClipped(g,scrollOffsets[1] , GameScreen.horizonY  - layerFrames[0].height );
            layerFrames[1].drawClipped(g, scrollOffsets[2] , GameScreen.horizonY -  layerFrames[1].height  );
            layerFrames[1].drawClipped(g, scrollOffsets[3] , GameScreen.horizonY -  layerFrames[1].height  );
            player    .drawAnimated(g);
            final int    [] basePosition = player.findPartPosition(player.currentFrame, itemPiece    );
            for(int i =0; i < helpers.length ;i++) {
                if((helpers[i].moveState > 0))
                {
                    if(helpers[i].moveState == 1)
                    {
                     helpers[i].drawGroup(g, basePosition[0]  + GameScreen.bagBaseX + GameScreen.bagOffsets[i], basePosition[1]  + GameScreen.bagBaseY  + (i * GameScreen.bagSpacing) ,0);
                    }
                    if(helpers[i].moveState == 2)
                    {
                        if(helpers[i].velY < 5)
                        {
                            helpers[i].velY++;
                        }
                        helpers[i].applyMove();
                        helpers[i].drawGroup(g,helpers[i].posX, helpers[i].posY ,helpers[i].angle);
                        if(++helpers[i].angle > 2)
                        {
                            helpers[i].angle = 2;
                        }
                        if(helpers[i].posX < -240)
                        {
                            helpers[i].moveState = 0;
                        }
                    }
                }
            }
            // Every 1 to 3 frames one idle effect is started at a fixed offset from the player.
            // Each effect moves 4 pixels left per frame and advances a frame every tickCount + 1
            // frames; it is freed when its animation ends.
            if( --spawnTimer < 0)
            {
                spawnTimer = 1 + GameController.randomInt(3);
                for(int i =0 ; i < enemies.length; i++){
                    if(enemies[i].moveState == 0)
                    {
                        enemies[i].moveState = 1;
                        enemies[i].restartSequence();
                        enemies[i].setPosition( player.posX + GameScreen.shiftX, player.posY + GameScreen.shiftY );
                        enemies[i].tickCount = 1 + GameController.randomInt(3);
                        enemies[i].angle = 0;
                        break;
                    }
                }
            }
            for(int i =0; i <enemies.length;i++)
            {
                if( enemies[i].moveState!=0 )
                {
                    enemies[i].drawAnimated(g);
                    enemies[i].posX-=4;
                    if(++enemies[i].angle > enemies[i].tickCount  )
                    {
                        enemies[i].angle = 0;
                        if(enemies[i].advanceFrame())
                        {
                            enemies[i].moveState = 0;
                        }
                    }
                }
            }
         break;

        case 5:
        // Scene 5 shakes the background by -1 or 0 pixels each frame, except during the loss.
        int shift = (-1 + GameController.randomInt(2)); 
        if (phase ==1) { 
           shift = 0;
        }
        if (background != null) {
            background.drawClipped(g, 0, shift);
        }
        drawClip(g);
        g.setColor(5987163);
        g.fillRect(0,background.height + shift,240,320 - background.height) ;
        int temp  =  helpers[0].posY;
        helpers[0].posY  += shift;
        helpers[0].drawAnimated(g);
        helpers[0].posY  = temp;
        player.drawAnimated(g);
        final int    [] basePosition2 = player.findPartPosition(player.currentFrame, itemPiece    );
        for(int i =0; i <enemies.length; i++) {
          // Attached pieces ride on the car's item part. Thrown pieces fall with gravity 2, capped
          // at 10, bounce at the middle of the ground strip and are removed past x = ±360.
          int state = enemies[slotOrder[i]].moveState;
          AnimatedActor object  = enemies[slotOrder[i]];
   	      if (state ==1) {
   	          object.drawGroup(g,basePosition2[0]  + GameScreen.carOffsetX, basePosition2[1]  + GameScreen.carOffsetY,slotOrder[i] );
   	      } else if (state  ==2) {
              object.drawGroup(g,object.posX, object.posY, slotOrder[i]);
              object.velY+=2;
              if(object.velY > 10) {
                  object.velY = 10;
              }
              object.posX+=object.velX;
              object.posY+=object.velY;
              if(object.posY >  background.height + ((320 - background.height) >> 1)) {
                 object.posY = background.height + ((320 - background.height) >> 1);
                 object.velY = -object.velY;
               }
               if(object.posX > 360  || object.posX < -360  ) {
                  object.moveState = 0;
               }
            }
        }
        break;
        case 6:
        // Scene 6 fills the water behind the player and again in front of the helper at the
        // foreground pieces' height, so the player appears partly submerged. The two layers scroll
        // 32/256 and 24/256 of a pixel per frame and restart off the right edge.
        drawPanel(g, 320, 2000624, 10866681, 0); 
        final int dx2 = toPixel(scrollOffsets[0]);
        final int dx3 = toPixel(scrollOffsets[1]);
        layerFrames[0].drawClipped(g, dx2, 0);
        layerFrames[1].drawClipped(g, dx3, GameScreen.waterY - layerFrames[1].height );
        scrollOffsets[0] -= 32;
        scrollOffsets[1] -= 24;
        if (dx2 < -240) {
         scrollOffsets[0] = toFixed(360);
        }
        if (dx3 < -240) {
         scrollOffsets[1] = toFixed(240);
        }
        drawClip(g);
        g.setColor(414916);
        g.fillRect(0,GameScreen.waterY,240, enemies[0].posY - GameScreen.waterY);
        player.drawAnimated(g);
        helpers[0].drawAnimated(g);
        drawClip(g);
        g.setColor(414916);
        g.fillRect(0,enemies[0].posY,240, 320  - enemies[0].posY);
  	    for (int i = 0; i < enemies.length; i++) {
  	      enemies[i].drawAnimated(g);
  	    }
        drawDrops(g); 
        break;
       }
    }

    /**
     * Scene reaction to an event: 0 hit, 1 miss, 2 win, 3 loss. Miss reactions index arrays with
     * misses or step, so those must already be incremented.
     */
    private void runAction(int index) {
        switch(screenId) {
            case 0:
                switch(index) {
                    case 0: player.setSequence(0); break;
                    // Releases enemy misses-1 on its walk toward its helper; misses must be 1..10.
                    case 1: 
                    if (misses > 0) {
                      enemies[misses-1] .moveState = 1 ;
                      if ( enemies[misses-1].currentSequence == 2) {
                          player.setSequence(2);
                      } else {
                          player.setSequence(2);
                      }
                    }
                    break;
                    case 2: player.setSequence(3); break;
                    case 3: player.setSequence(4); break;
                }
              break;
              case 1:
                switch(index) {
                  case 3   :player.setSequence( player.sequenceCount  - 2  ); break;
                }
            break;
             case 2:
                    switch(index) {
                        case 0: player.setSequence(0); 
                        break;
                        // Hides slot misses-1 and drops a piece from there, with a random sequence
                        // of 1 or 2 and a landing y of landingY plus 0..3, then adds a splash. If all
                        // 20 pieces are busy only the slot is hidden.
                        case 1: 
                            player.setSequence(1);
                            int index2 = misses-1;
                            int [] pos = player.findPartPosition(player.currentFrame, headPiece);
                            slotLive[index2] = 0;
                            int slot = missSlotOrder[ index2];
                            pos[0] += GameScreen.slotX + GameScreen.slotOffsets[(slot << 1)];
                            pos[1] += GameScreen.slotY + GameScreen.slotOffsets[(slot << 1) + 1];
                            for(int i =0; i < enemies.length;i++) {
                                if(enemies[i].moveState == 0) {
                                    enemies[i].moveState = 1;
                                    enemies[i].setPosition(pos[0], pos[1]);
                                    enemies[i].currentSequence = 1 + GameController.randomInt(2);
                                    enemies[i].angle =  GameScreen.landingY + GameController.randomInt(4);
                                    spawnSplat(pos[0] +  GameScreen.splashOffsets[(slot << 1)]  , pos[1] + GameScreen.splashOffsets[(slot << 1) + 1] );
                                    return;
                                }
                            }
                    return;
                    case 2: player.setSequence(0); 
                    break;
                    case 3: player.setSequence(2); 
                    break;
                }
            break;
            case 3:
            switch( index )
            {
                case 0: player.setSequence(0); break;
                case 1:
                if( misses >= 7) { 
                    player.setSequence(2);
                } else {
                    player.setSequence(1); 
                }
                break;
                case 2: player.setSequence(3); break;
                case 3: player.setSequence(5); break;
            }
            break;
            case 4:
                switch(index)
                {
                    case 0: player.setSequence(3); 
                            player .angle = GameScreen.scrollSpeed * 2; 
                            player.tickCount = 3 ;
                    break;

                    // After the constructor the miss makes the rider jump by adding 7 to its
                    // vertical speed and starting the bounce. Setting tickLimit to 2 means a bag
                    // drops on the second landing.
                    case 1: player.setSequence(1); 
                                player.angle = GameScreen.scrollSpeed ;
                                if(started)
                                {
                                    player.velY -= -7;
                                    player.posY += player.velY;
                                    player.tickLimit =  2;
                                    player.paused = true;
                                }
                            break;

                    case 2: player.setSequence(3); 
                    player.angle = GameScreen.scrollSpeed * 4; 
                    break;

                    case 3: player.setSequence(2); 
                    break;
                }
             break;
             case 5:
                switch(index)
                {
                    case 0: player.setSequence(1); break;
                    case 1: 
                        player.setSequence(2);
                        // Throws piece slotOrder[step-1] from the car's item part for steps 1..9.
                        // Even slots fly right and odd slots left, with an upward speed of
                        // scale(10) plus up to scale(10) more.
                        if (step > 0 && step <= 9) {
                          int c = step -1;
                          enemies[slotOrder[c]].moveState  = 2;
                          int[] pos = player.findPartPosition(player.currentFrame, itemPiece    );
                          enemies[slotOrder[c]].posX = pos[0] +   GameScreen.carOffsetX;
                          enemies[slotOrder[c]].posY = pos[1] +  GameScreen.carOffsetY;
                          int vel = GameController.scale(10);
                          if( (slotOrder[c] % 2) ==0) {
                            enemies[slotOrder[c]].velX = vel ;
                          } else {
                            enemies[slotOrder[c]].velX = - vel ;
                          }
                          enemies[slotOrder[c]].velY = - (GameController.scale(10) + GameController.randomInt( GameController.scale(10)) ) ;
                        }
                    break;
                    case 2: player.setSequence(1); break;
                    case 3: player.setSequence(3); break;
                }
            break;
            case 6:
                switch(index) {
                    case 0: 
                      player.setSequence(2);
                      if (player.posY > GameScreen.bottomY) {
                        player.posY--;
                      } 
                    break;
                    case 1: player.setSequence(1); player.posY++; break;
                    case 2: player.setSequence(2);  break;
                    case 3: player.setSequence( 1  ); break;
                }
             break;
        }
    }

    /**
     * Starts a splash in the first free slot; with all ten busy it is dropped.
     */
    private void spawnSplat(int x, int y) {
        for (int i = 0; i < dropX.length; i++) {
            if (dropState[i] == 0) {
                dropState[i]= 1;
                dropX[i] = x;
                dropY[i] = y;
                dropFrame[i] = 0;
                dropTick[i] = 0;
                return;
            }
        }
    }

    /**
     * Draws each active splash and moves it on a frame every second call, freeing the slot after
     * the last frame.
     */
    private void drawSplats(Graphics g) {
        for (int i = 0; i < dropX.length; i++) {
            if (dropState[i] == 1) {
               followerFrames[dropFrame[i]].drawClipped(g,dropX[i], dropY[i]);
               dropTick[i]++;
               if (dropTick[i] > 1) {
                dropTick[i] = 0;
                dropFrame[i]++;
                if (dropFrame[i] > followerFrames.length -1)  {
                  dropState[i] = 0;
                }
               }
            }
        }
    }

    /**
     * Flag bit 8 picks which of the two tile frames is drawn, with currentChar centred on it.
     */
    private void drawTile(Graphics g, int x, int y) {
        if ((GameController.frameCount & 8) > 0) {
            tileFrames[0].drawClipped(g,x,y);
        } else {
            tileFrames[1].drawClipped(g,x,y);
        }
        BitmapFont.drawText(0,g,""+currentChar, x + (tileFrames[0].width >> 1), y + (tileFrames[0].height >> 1) - 2,3);
    }

    /**
     * Shows a caption for 40 frames, sliding down from -20. hintX is pushed off screen so the hint
     * slides back in once the caption ends.
     */
    private void setCaption(String t) {
        caption = t;
        captionTimer = 40;
        hintX = 240;
        captionY = - 20;
    }

	/**
	 * Draws the main round screen: the scene, then the tier digit, lives, group icon and hint, the
	 * word rows in a frame, the guess tile and cursor, the effects, the timer, the bonus countdown
	 * and the wrong-letter label.
	 */
	private void drawPlayfield(Graphics g) {
		drawScene(g);
        final int group = groupIndex;
        final int startY = 4 + GameController.digitImages[0].height;
        GameController.drawDigit( g, 6  + levelTier, 2, startY);
        drawClip(g);
        // Lives are shown as 10 - misses, so tier 2 rounds start at 4.
        BitmapFont.drawText(1, g, "" + (10 -  misses), 2 + ( GameController.digitImages[0].width >> 1), startY +  (GameController.digitImages[0].height >> 1)   - (BitmapFont.lineHeight[1] >> 1) , 17     );
        if (gameType != 3) {
           GameController.drawDigit( g,  group,  2, 2  );
        } else {
           // In type 3 the HUD shows the turn's value from roundValues, or 1 on the last turn.
           int a = 1;
           if (playerSlot != playerCount) {
              a =  roundValues[playerSlot-1];
           }
           BitmapFont.drawText(1, g, GameController.strings[95] + " " + a,  2 + GameController.digitImages[0].width +1, startY + GameController.digitImages[0].height >> 1, 20); 
        }
		drawClip(g);
        if (captionTimer <= 0) {
            int startX;
            if (gameType != 3) {
               startX = levelIcons[group].width + 4;
            } else {
               startX = 2;
            }
            // Eases the hint in by half the remaining gap each frame: from 240 toward 30 it goes
            // 240, 135, 82, and so on, clamped at the target.
            hintX +=  (startX - hintX  ) >> 1;
            if (hintX < startX) {
               hintX = startX ;
            }
            if (gameType != 3) { 
              for(int i =0;i < hintLines.length ;i++)
              {
                 BitmapFont.drawText(1,g,hintLines[i],  hintX, 2 + i*BitmapFont.lineHeight[1] ,20); 
              }
            } else {
                 BitmapFont.drawText(1, g, GameController.strings[40] + hintLabel , hintX, 2, 20);
            } 
        }
        if (cheatActive ) {
         BitmapFont.drawText(1,g,"CHEAT:" + wordText,4,16,20);
        }
        if (phase == 0 && captionTimer > 0) {
               captionTimer--;
               // Moves the caption by half its distance from 0 each frame: -20, -10, -5, -3, -2,
               // -1, where it stays.
               captionY += ( Math.abs( captionY) >> 1 );
      			drawClip( g);
      			BitmapFont.drawText( 0, g, caption, 120,captionY, 17);
        }
        int rowY; 
        // The row block starts at the label line, 30 pixels higher for two rows. The guess tile
        // sits just above it and the wrong-letter label above the tile. textOffset slides
        // everything down on the result screen.
        if (wordRows.length == 1) {
            rowY = textOffset + GameScreen.wordRowsY;
        } else { 
            rowY = textOffset + GameScreen.wordRowsY - 30; 
        }
        final int tileY = rowY - (tileFrames[0].height + 3 ); 
        int lineHeight =  letterSprites[0].height;
        final int labelY = tileY - (tileFrames[0].height + 2); 
        final boolean selected = (guessed[selRow][selCol] ==1 );
        int frameWidth = 0;
        if (wordRows.length > 1) {
            // The frame fits the longer row: 14 pixels per character plus two border widths. Ten
            // characters with a border of 6 give 152, centred on x=120.
            if (((wordRows[0].length * 14) + (GameController.frameSprites[0].width << 1) ) > ((wordRows[1].length * 14) + (GameController.frameSprites[0].width << 1))) {
                frameWidth = (wordRows[0].length * 14) + (GameController.frameSprites[0].width << 1);
            } else {
                frameWidth = (wordRows[1].length * 14) + (GameController.frameSprites[0].width << 1);
            }
            lineHeight <<= 1;
        } else {
            frameWidth = (wordRows[0].length * 14) + (GameController.frameSprites[0].width << 1);
        }
        final int frameX = 120 -  (frameWidth  >> 1);
        final int tileX = frameX  - GameController.frameSprites[0].width;
        if ((GameController.frameCount & 8) > 0) {
            if (selected == false) {
                tileFrames[0].drawClipped(g,tileX ,tileY);
            } else {
                tileHighlights[0].drawClipped(g,tileX ,tileY);
            }
        } else {
            if (selected == false) {
                tileFrames[1].drawClipped(g,tileX ,tileY);
            } else {
                tileHighlights[1].drawClipped(g,tileX ,tileY);
            }
        }
        BitmapFont.drawText(0,g,""+currentChar, tileX + (tileFrames[0].width >> 1), tileY + (tileFrames[0].height >> 1) - 2,3);
        GameController.drawFrame(g, frameX, rowY + GameController.scale(4), frameWidth, lineHeight  - GameController.scale(8));
        for (int r = 0; r < wordRows.length; r++) {
            final int startRowX = 120 -  ((wordRows[r].length * 14) >> 1 );
            final int textY = rowY + (letterSprites[0].height >> 1);
            for (int i = 0; i < wordRows[r].length; i++) {
                if (revealed[r][i ] != 0) {
                    BitmapFont.drawText(0,g,""+wordRows[r][i], startRowX+ i * 14, textY, 6);
                } else {
                    if (wordRows[r][i]!= ' ') {
                      BitmapFont.drawText(0,g,"_", startRowX+ i * 14, textY, 6);
                    }
                }
            }
           rowY = textY + ( 30 - (letterSprites[0].height >> 1)); 
        }
        if (selected) {
            cursorSprite.drawClipped(g, tileX + (tileFrames[0].width >> 1) - ( cursorSprite.width >> 1), tileY + (tileFrames[0].height >> 1)  -  (cursorSprite.height >> 1));
        }
        drawEffect(g, tileX, tileY);
		drawClip(g);
        drawEffects(g);
        switch(gameType ) {
           case 2:
           case 3:
              boolean clear = false;
              String text = "";
              int sec = 0, min = 0;
              String t = "";
              sec  = timeLeft % 60;
              min = timeLeft / 60;
              text = t + min + ":";
              if (sec < 10) {
                 text += "0" + sec;
              } else {
                text += sec;
              }
              // The timer is hidden while flag bit 8 is set and 9 or fewer seconds remain, except
              // during the loss.
              if (phase != 1 && timeLeft <= 9 && (GameController.frameCount & 8) > 0) {
                  clear = true;
              }
              if (clear  == false) {
                drawClip(g);
                BitmapFont.drawText(0, g, text,  GameScreen.timerX, tileY, 20);
              }
        }
     if (pendingAction == 2 && bonusTimer > 0) {
      BitmapFont.drawText( 0, g,"" +  (bonusTimer / 1000), 2 , startY + GameController.digitImages[0].height + 2  ,20);
     }
     if (wrongLetters.length() >= 1) {
       if (GameController.starKeyDown && phase ==0) {
           // Holding star slides the wrong-letter label in from the left by half its offset each
           // frame. Three letters start at -70 and go -35, -17, -8, -4, -2, -1, 0. Releasing star
           // parks it off screen again.
           wrongOffset +=  Math.abs(   ( wrongOffset >> 1  ) );
          drawLabel(g, wrongOffset, labelY , wrongLetters );
       } else {
          wrongOffset = -((wrongLetters.length() +2) * 14 );
       }
     }
       if (!selected) {
          GameController.paintSoftKeys(g, 2);
       }
	}

	/**
	 * Formats seconds as m:ss with a zero-padded second: 75 gives "1:15" and 5 gives "0:05".
	 */
	private void drawTimer(Graphics g,int startX, int startY, int time ) {
       String text = "";
       int sec = 0, min = 0;
       String t = "";
       sec  = time % 60;
       min = time / 60;
       text = t + min + ":";
       if (sec < 10) {
           text += "0" + sec;
       } else {
               text += sec;
       }
       drawClip(g);
       BitmapFont.drawText(0, g, text,  startX, startY, 20);
   }

	/**
	 * Wraps the list string at 480 pixels, and each wrapped line becomes one entry in the list.
	 */
	public static final String[] loadWordList(int index) {
     return  GameController.wrapText(GameController.getString(index),480,0); 
    }

    /**
     * Returns alphabet letters not in word, in alphabet order; the result is trimmed to the count
     * found.
     */
    private char[] uniqueLetters( char [] word ) {
      char [] unused = new char[ alphabet.length];
      int n =0;
      for (int l = 0; l < alphabet.length; l++) {
         boolean use = true;
         for (int c = 0; c <   word.length; c++) {
            if  (word[c] ==  alphabet[l]) {
               use = false;
               break;
            }
         }
         if (use == true) {
            unused[n] = alphabet[l]; 
            n++;
         }
      }
      char[] list  = new char[n];
      for (int i = 0; i <list.length; i++) {
        list[i] = unused[i];
      }
      return list;
    }

   /**
    * Collects each non-space character once, in first-seen order: "HELLO WORLD" gives H, E, L, O,
    * W, R, D.
    */
   private char [] uniqueNonSpace(char [] word)  {
      char [] list =  new char[word.length];
      int n = 0;
      for (int l = 0; l < word.length; l++) {
         boolean use = true;
         for (int c = 0; c <   list.length; c++) {
            if  (list[c] ==  word[l]) {
               use = false;
               break;
            }
         }
         if (word[l] != ' ' && use == true) {
            list[n] = word[l]; 
            n++;
         }
      }
      char[] result  = new char[n];
      for (int i = 0; i < result.length; i++) {
        result[i] = list[i];
      }
      return result;
    }

	/**
	 * Scales each point by angle/256 in fixed point, offsets it by the start position, joins
	 * consecutive points and closes back to the first. For example (8, -7) at factor 512 becomes
	 * (16, -14).
	 */
	public final void drawPath(Graphics g, int[] pathPoints, int angle, int startX, int startY,
			int color) {
		final int pathLength = pathPoints.length;
		drawClip(g);
		g.setColor(color);
		int i = 0;
		for (i = 0; i < pathLength - 2; i += 2) {
			final int left = toPixel(scaleBy(toFixed(pathPoints[i]), angle));
			final int right = toPixel(scaleBy(toFixed(pathPoints[i + 1]), angle));
			final int top = toPixel(scaleBy(toFixed(pathPoints[i + 2]), angle));
			final int bottom = toPixel(scaleBy(toFixed(pathPoints[i + 3]), angle));
			g.drawLine(left + startX, right + startY, top + startX, bottom + startY);
		}
		// close the outline back to the first point
		final int left = toPixel(scaleBy(toFixed(pathPoints[i]), angle));
		final int right = toPixel(scaleBy(toFixed(pathPoints[i + 1]), angle));
		final int top = toPixel(scaleBy(toFixed(pathPoints[0]), angle));
		final int bottom = toPixel(scaleBy(toFixed(pathPoints[1]), angle));
		g.drawLine(left + startX, right + startY, top + startX, bottom + startY);
	}

    /**
     * Draws the screen for phase and, in any phase, overlays debugLines when set. Phase 8 draws
     * nothing.
     */
    public final void render(Graphics g) {
        switch (phase) {
            case 0:
                drawPlayfield(g);
             break;
             case 1:
                drawPlayfield(g);
                drawHintText  (g);
                GameController.paintSoftKeys(g, 2);
             break;
             case 3:
               switch (subState) {
                 case 1:
                    // The settings screen shows the captured image, a ball outline with a cross at
                    // its centre, and the two mode icons. A rectangle marks the active mode, and
                    // its label is drawn next to it.
                    if (bigHeadImage != null) {
                        bigHeadImage.drawClipped(g,0, 0);
                    }
                    short yPos = 0;
                    drawClip(g);
                    switch(toggleState) {
                      case 0:
                        BitmapFont.drawText( 0, g, GameController.strings[49],  toggleFrames[0].width + 2 , 0, 20);
                      break;
                      case 1:
                        BitmapFont.drawText( 0, g, GameController.strings[50],   toggleFrames[0].width + 2 ,  toggleFrames[0].height, 20);
                        yPos =  (short) toggleFrames[0].height;
                      break;
                    }
                    drawClip(g);
                    if ((GameController.frameCount & 8) > 0) {
                        g.setColor(16711680);
                     } else {
                        g.setColor(16777215);
                    }
                    g.drawArc(ballX, ballY, ballRadius << 1 , ballRadius << 1  , 0, 360);
                    final int xPos =  ballX + ballRadius;
                    final int yPos2 =  ballY + ballRadius;
                    g.drawLine( xPos - 4, yPos2, xPos + 4, yPos2);
                    g.drawLine( xPos, yPos2 - 4, xPos , yPos2 + 4);
                    g.drawRect( 0, yPos, toggleFrames[0].width,  toggleFrames[0].height);
                    toggleFrames[0].drawClipped(g,0,0);
                    toggleFrames[1].drawClipped(g,0,toggleFrames[0].height);
                    GameController.paintSoftKeys(g, 2);
               	break;

               	default: break;
              }
             break;
             case 4:
                    drawPlayfield(g);
                    drawHintText(g);
                    drawEffects(g);
                    GameController.paintSoftKeys(g, 2);
             break;
             case 5:
               // Clears the screen and draws the text entry field, so the message drawn before it
               // never stays visible.
               GameController.fillScreen(g,0);
               g.setColor(16711680);
               BitmapFont.drawText(0,g,GameController.strings[ 96  ],120,160,17);
               GameController.fillScreen(g,0);
               GameController.drawTextInput(g, 2, ( 320 - BitmapFont.lineHeight[1] ) >> 1 );
               GameController.paintSoftKeys(g,  18);
             break;
             case 6:
              drawPlayfield(g);
              drawHintText(g);
             break;
             case 7:
                drawPlayfield(g);
                // Result panel: the word slides down 4 pixels per frame up to 160, and the frame
                // grows by half the gap to 100: 2, 51, 75, 87, 93, 96, 98, then snapped to 100.
                // Only then do rows appear, according to panelStage.
                if (textOffset < 160) {
                 textOffset+=4; 
                }
                final int x = GameController.scale(8);
                int y = 160 - ( panelHeight >> 1) ;
                final int valueX = GameScreen.panelValueX;
                GameController.drawFrame(g, x,y,  240 - (x << 1) , panelHeight );
                if (panelHeight == 100 ) {
                  if (gameType != 3) { 
                     if (panelStage > 0  ) {
                        BitmapFont.drawText(1,g,panelLines[0], 120, y,17);
                     }
                      y+=13;
                  }
                  if (panelStage > 1 && panelStage < 6) {
                    BitmapFont.drawText(1, g, GameController.strings[35], x, y, 20);
                    BitmapFont.drawText(1, g, panelLines[2], valueX, y, 20);
                  }
                  y+=13;
                  if (panelStage > 2 &&    panelStage < 6) {
                    if (gameType == 2) {
                      BitmapFont.drawText(1, g, GameController.strings[37], x, y, 20);
                    } else {
                      BitmapFont.drawText(1, g, GameController.strings[36], x, y, 20);
                    }
                    if (levelTier!= 0 && gameType != 2   ) {
                        // Shows the tier multiplier before the bonus only when the tier is above
                        // 0.
                        BitmapFont.drawText(1, g, "" + scoreMultiplier() +" X ", valueX - ( BitmapFont.stringWidth(1,"" + (levelTier + 1)+" X ") + 2 ), y, 20);
                    } else if (gameType == 2  && levelTier != 0 ) { 
                        BitmapFont.drawText(1, g, "" + scoreMultiplier() +" X ", valueX - ( BitmapFont.stringWidth(1,"" + scoreMultiplier()+" X ") + 2 ), y, 20);
                    }
                    BitmapFont.drawText(1, g, panelLines[3], valueX, y, 20);
                  }
                  y+=13;
                  if (panelStage > 3 && panelStage < 6) {
                    BitmapFont.drawText(1, g, GameController.strings[38], x, y, 20);
                    BitmapFont.drawText(1, g, panelLines[4], valueX, y, 20);
                  }
                  y+=26;
                  if (panelStage > 4 && panelStage < 6) {
                    BitmapFont.drawText(1, g, GameController.strings[39], x, y, 20);
                    BitmapFont.drawText(1, g, panelLines[5], valueX, y, 20);
                  }
                  if (panelStage >= 6)  {
                    y = 160 - (panelHeight >> 1) + 26;
                    BitmapFont.drawText(1, g, GameController.strings[34], 120, y, 17);
                    drawFigure(g, 120, y + 39);
                  }
                } else {
                  panelHeight  +=  ( 100 -  panelHeight  ) >> 1 ;
                  if (panelHeight >= 98 ) {
                    panelHeight = 100;
                  }
                }
                GameController.paintSoftKeys(g, 2);
             break;
             case 9: 
                drawFrame(g);
             break;
        }
        if (debugLines  != null) {
           drawClip(g);
           for (int i = 0; i < debugLines.length; i++) {
            BitmapFont.drawText(0,g,debugLines[i],8,i * 10,20);
           }
        }
    }

    /**
     * Empties the panel text and restarts the count-up at the first row.
     */
    public final void resetCaptions() {
        panelMode = 0;
        panelValue = 0;
        for (int i = 0; i < panelLines.length; i++  ) {
           panelLines[i] = "";
        }
    }

	/**
	 * Allows every unscramble answer again.
	 */
	public final static void resetNames() {
		usedCount = 0;
		for (int i = 0; i < usedWords.length; i++) {
			usedWords[i] = "";
		}
	}

	/**
	 * Substring test against each stored answer, so "CAT" counts as used once "CATS" is stored.
	 * Empty slots never match a non-empty name.
	 */
	public final boolean containsName(String name) {
		for (int i = 0; i < usedWords.length; i++) {
			if (usedWords[i].indexOf(name) != -1)
				return true;
		}
		return false;
	}

	/**
	 * Sets up a bonus puzzle in phase 9 with a fresh 60-second clock. Mode 0 is falling letters,
	 * mode 1 is a sliding 3x3 letter board, and mode 2 unscrambles a word of at most 16 characters
	 * that containsName has not seen.
	 */
	public final void startGame() {
        GameController.renderNow();
        phase = 9;
        GameController.state = GameController.STATE_PUZZLE;
        miniState = 0;
        for (int i = 0; i < 8; i++) {
                guessed[i] = new byte[GameController.strings[108 + i].length()];
        }
        switch (mode) {
            case 0:
            	fallSpeed = 1;
            	fallingLetters = new int[20];
            	spawnCountdown = 10 + GameController.randomInt(10 );
            	loadSprites();
                followerFrames = new  Sprite (  GameController.loadResourceById(65649) ).splitByWidth(2);
                timeLeft = 60;
                helpers = null;
                helpers = new  AnimatedActor [1];
                frames = new Sprite[2];
                frames[0] = new Sprite( GameController.loadResourceById(65606) );
                frames[1] = new Sprite( GameController.loadResourceById(65621) );
                try {
                    DataInputStream stream;
                    stream = new DataInputStream(new ByteArrayInputStream(GameController.loadResourceById(65628)));
                    helpers[0] = new AnimatedActor (0, 0);
                    helpers[0].load(stream, frames);
                    stream.close();
                } catch (Exception e) {
                }
            break;
            case 1:
            	String letters = GameController.strings[116];
            	// Takes nine consecutive letters: with 26 letters the start p is 0..17, so p+8
            	// stays in range.
            	int p = GameController.randomInt(letters.length() - 8); 
            	char [] chars = letters.toCharArray();
            	for (int i = 0; i < puzzleLetters.length; i++) {
            		puzzleLetters[i]  = chars[p + i];
            	}
                setupPuzzle( puzzleLetters);
                loadSprites();
                timeLeft = 60;
            break;
            case 2:
		        loadSprites();
                timeLeft = 60;
				int c = GameController.randomInt( categoryLengths.length  );
				int y = GameController.randomInt( categoryLengths[c] );
				String [] temp = null;
				switch(c) {
                   case 0:
                      categoryLabel = GameController.getString(123 + y );
                      temp = loadWordList( 133 + y);
                  break;
                  case 1:
                      categoryLabel = GameController.getString(143 + y );
                      temp = loadWordList( 153 + y);
                  break;
                  case 2:
                      categoryLabel = GameController.getString(163 + y );
                      temp = loadWordList( 173 + y);
                  break;                  
                  case 3:
                      categoryLabel = GameController.getString(183 + y );
                      temp = loadWordList( 193+ y);
                  break;
                  case 4:
                      categoryLabel = GameController.getString(203 + y );
                      temp = loadWordList( 213+ y);
                  break;
                  case 5:
                      categoryLabel = GameController.getString(223 + y );
                      temp = loadWordList( 232+ y);
                  break;
			  }
				hintLines = GameController.wrapText(categoryLabel, 238, 0);
				answerWord =  temp[GameController.randomInt( temp.length )];
                // Redraws until a short enough new word appears, so the list must hold at least
                // one eligible word.
                while (answerWord.length() > 16 || containsName(answerWord     )) {
                    answerWord = temp[GameController.randomInt( temp.length )];
                }
                usedWords[usedCount] = answerWord;
                usedCount++;
                answerChars  = answerWord.toCharArray();
                guessChars = new char[ answerChars.length ];
                scrambledChars = scrambleWord(answerWord).toCharArray();
                for(int i =0;i < guessChars.length;i++) {
                  if (answerChars[i] !=' ') {
                     guessChars[ i ]  =  '_' ;
                  } else {
                     guessChars[ i ]  = ' ' ;
                  }
                }
                scrambledAnswer = new  String(  scrambledChars );
                answerCursor = 0;
		  	break;
         }
		GameController.clearInput();
		GameScreen.musicCommand(3, 3);
	}

	/**
	 * Bonus puzzle loop. It waits for a fire key, then runs the puzzle and the clock. A solve
	 * stores the reward in pendingAction and waits for a key; time running out shows the time-up
	 * menu, except that a falling-letter score of 250 or more earns reward 0.
	 */
	public final void updatePlay() {
        switch (miniState) {
            case 0:
                    if (GameController.consumeKey(16) || GameController.consumeKey(64) || GameController.consumeKey(32)) {
                    miniState = 1;
                    resetIdleTimer();
                    return;
                    }
            break;
            case 1:
                moveBackground();
                updateEffects();
                switch (mode) {
                case 0:
                	 // Every 20 to 29 frames one letter drops into the first free slot at x
                	 // 10..209 and y -32. With all five active the spawn is skipped.
                	 if (--spawnCountdown < 0 ) {
                		 spawnCountdown = 20 + GameController.randomInt(10);
                     	for (int i = 0; i < fallingLetters.length; i+=4) {
                     	      	if (fallingLetters[i + 0] ==  0) {
                     	      		fallingLetters[i + 0] =  1;
                     	       	    fallingLetters[i + 1] = 10 + GameController.randomInt( (200) );
                                    fallingLetters[i + 2] = -32;
                                    char [] letters =  GameController.strings[116].toCharArray(); 
                                    char letter = letters[GameController.randomInt(letters.length)];
                                    fallingLetters[i + 3] = letter;
                                  break;
                     	      	}
                     	    }
                	 }
                	 for (int i = 0; i < fallingLetters.length; i+=4) {
                  	      	if (fallingLetters[i + 0] ==  1) {
                                // Letters fall fallSpeed pixels per frame and are freed past
                                // y=286; missed letters cost nothing.
                                fallingLetters[i + 2] +=  fallSpeed;
                                if (fallingLetters[i + 2] > 286) {
                                	fallingLetters[i + 0] =  0;
                                }
                  	      	}
                  	    }
                	 handleInput(1);
                break;
                case 1:
                  handleSlideInput();
                  // Solving the board earns reward 1, which absorbs one miss next round.
                  if (isSolved() == true) {
                  	   miniState = 2;
                           pendingAction = 1;
                           GameController.clearInput();
                  }
                break;
                case 2:
                  handleInput( 1 );
                  boolean found = true; 
                  for(int i = 0;i <  guessChars.length;i++) {
                    if (guessChars[i] !=  answerChars[i]) {
                        found = false; 
                        break;
                    }
                  }
                  if (found) {
                  	 miniState = 2;
                           pendingAction = 2;
                           // Finishing the word earns reward 2, which absorbs misses for 5000 ms
                           // of play.
                           bonusTimer = 5000;
                           GameController.clearInput();
                  }
                break;
                }
                tickClock();
                if (timeLeft <= 0) {
                    switch (mode) {
                      case  0:
                          // 250 points means 25 burst letters at 10 each.
                          if (flashScore < 250) {
                            GameController.showMenu(GameController.timeUpMenu);
                          } else {
                            pendingAction = 0;
                            showResult();
                          }
                        break;
                        case 1:
                        case 2:
                           GameController.showMenu(GameController.timeUpMenu);
                        break;
                    }
                    return;
                }
             break;
             case 2:
               moveBackground();
               if  (   GameController.consumeKey(16) || GameController.consumeKey(64) ||
                GameController.consumeKey(32)) {
                showResult();
              }
             break;
        }
    }

    /**
     * The result text is strings[75 + pendingAction], so pendingAction must be 0..2 here.
     */
    public final void showResult() {
      GameController.pauseMenu = GameController.createMenu(GameController.strings[74], GameController.strings[75 + pendingAction],null,GameController.gameMenu);
      GameController.showMenu(GameController.pauseMenu);
    }

    /**
     * Draws the active bonus puzzle over the scrolling backdrop.
     */
    private void drawCurrentPuzzle(Graphics g) {
        switch (mode) {
            case 0:
              drawLayer(g, 0);
              drawLayer(g, 1);
                // Letters equal to the cursor letter alternate frames 2 and 3, changing every
                // third frame; all others show frame 0.
                if (++animTick > 2) {
                    animTick = 0;
                    if (++animFrame > 3) {
                        animFrame = 2;
                    }
                }
                char letter;
                for (int i = 0; i < fallingLetters.length; i+=4) {
                    if (fallingLetters[i + 0] ==  1) {
                    	if ((letter = (char)fallingLetters[i + 3]) == currentChar) {
                    	  helpers[0].drawGroup(g,fallingLetters[i + 1], fallingLetters[i + 2], animFrame);
                        } else {
                          helpers[0].drawGroup(g,fallingLetters[i + 1], fallingLetters[i + 2], 0);
                      	}
              	        drawClip(g);
                    	BitmapFont.drawText(0, g, "" +letter, fallingLetters[i + 1] + GameScreen.letterOffsetX, fallingLetters[i + 2] + GameScreen.letterOffsetY,6);
                    }
                  }
                drawLayer(g, 2);
                drawSplats(g);
                drawEffects(g);
                drawClip(g);
                BitmapFont.drawText(1, g, GameController.strings[35] + " " + flashScore, 2, GameScreen.puzzleHudY, 20);
                drawTile(g,  120 - (tileFrames[0].width >> 1)  , 240);
             break;
             case 1:
                  drawLayer(g, 0);
                  drawLayer(g, 1);
                  drawLayer(g, 2);
                  drawLetterGrid(g);
             break;
             case 2:
              drawLayer(g, 0);
              drawLayer(g, 1);
              drawLayer(g, 2);
              int startX =  120 - ((answerWord.length() * 14) >> 1 ); 
              drawClip(g);
              int y = BitmapFont.lineHeight[0] << 1  ;
              for (int i = 0; i < hintLines.length; i++) {
                BitmapFont.drawText(0, g, hintLines[i] ,  120, y + (i * BitmapFont.lineHeight[0]), 17);
              }
              int offset = 0;
              if ((GameController.frameCount & 8 ) > 0) {
               offset = 2; 
              }
              BitmapFont.stringWidth(0, scrambledAnswer);
              int bgWidth = (answerWord.length() * 14) + (letterSprites[0].width << 1);
              drawBar(g, startX - letterSprites[0].width, 160, bgWidth  );
              drawBar(g, startX - letterSprites[0].width, 160 +(BitmapFont.lineHeight[0] << 1), bgWidth  );
              // Each column shows the scrambled letter above the guessed one. Arrow sprites
              // bracket the column at answerCursor and are pushed 2 pixels further out while flag
              // bit 8 is set.
              for (int i = 0; i < scrambledChars.length; i++  ) { 
                  if (i == answerCursor) {
                  int yPos = 160 + (BitmapFont.lineHeight[0] << 1  ); 
                  GameController.buttonSprites[3].drawClipped(g, startX  - 3, yPos - (GameController.buttonSprites[3].height + offset));
                  GameController.buttonSprites[2].drawClipped(g, startX  - 3, yPos+ BitmapFont.lineHeight[0] + offset);
                  }
                drawClip(g);
                BitmapFont.drawText(0,g, scrambledChars[i] + "", startX, 160 + (letterSprites[0].height >> 1) , 6);
                BitmapFont.drawText(0,g,guessChars[i] + "",   startX,  160 + (BitmapFont.lineHeight[0] << 1)  + (letterSprites[0].height >> 1), 6);
                startX += 14;
             }
                drawTile(g,  120 - (tileFrames[0].width >> 1)  , 320 - (tileFrames[0].height));
                drawEffect( g, 120 - (tileFrames[0].width >> 1), 320 - (tileFrames[0].height));
             break;
        }
    }

	/**
	 * Draws the bonus puzzle screen: the title strings[68 + mode], the content for miniState, a
	 * prompt while waiting for a key, and the timer.
	 */
	public final void drawFrame(Graphics g) {
        GameController.fillScreen(g, 5027575) ;
        drawClip(g);
        BitmapFont.drawText( 1, g, GameController.strings[ 68  + mode ],120,2,17);
        switch (miniState) {
            case 0:
                drawLayer(g, 0);
                drawLayer(g, 1);
                drawLayer(g, 2);
                if ((GameController.frameCount & 8) > 0) {
                   drawClip(g);
                   BitmapFont.drawText( 1, g, GameController.strings[ 267  ],120, 320 - (BitmapFont.lineHeight[1] * 3),17);
                }
             break;
             case 1:
                drawCurrentPuzzle(g);
             break;
             case 2:
                drawCurrentPuzzle(g);
                drawClip(g);
                if  ((GameController.frameCount & 8) > 0) {
                BitmapFont.drawText( 1, g, GameController.strings[ 267  ],120, 320 - (BitmapFont.lineHeight[1] * 3) , 17);
               }
             break;
        }
      drawTimer(g, GameScreen.puzzleTimerX, GameScreen.puzzleHudY, timeLeft);
    }

	/**
	 * Swaps neighbouring letter pairs, skipping spaces, and stops when count reaches length - 2,
	 * so the last one or two letters can stay in place. "HOUSE" becomes "OHSUE": H and O swap, U
	 * and S swap, and then count 4 ends the loop.
	 */
	private String scrambleWord(String word) {
       GameController.randomInt(  4 );
       int temp =0;
       char [] letters = word.toCharArray();
       int count = 0;
       // swaps neighbouring letter pairs, skipping spaces
       while (true) {
         if (letters[count ] == ' ') {
            count++;
         } else if (letters[count ] != ' ' && (letters[count +1 ] != ' ')) {
            temp = letters[count ];
            letters[count] = letters[count  +1];
            letters[count  +1] = (char)  temp;
            count+=2;
         } else {
            count+=2;
         }
         if (count >= letters.length -2 ) {
            break;
         }
       }
       return new String( letters );
    }

    /**
     * After a scored game, a highscore (with sound on) opens the name prompt for its slot.
     * Otherwise the first visit shows the rules, and later ones the main menu.
     */
    public final void handleLevelEnd() {
       if ((game.isHighscore( gameType - 1, scores[gameType - 1] ) && !GameScreen.soundOff)) {
          lastRank  = game.findHighscoreSlot(gameType - 1, scores[gameType - 1]);
          GameController.scoreSent[gameType - 1] = false;
          GameController.playerScores[gameType - 1] = scores[gameType - 1];
          GameController.waitingMenu = GameController.createMenu( GameController.strings[96] , "\n\n" , null,  GameController.promptMenu);
          GameController.nameMenu = GameController.createMenu(GameController.strings[42], GameController.formatString( 41, new String[] { "" + (lastRank + 1)  }), null, GameController.waitingMenu);
          GameController.showMenu( GameController.nameMenu );
       }  else if (firstVisit == true) {
          firstVisit = false;
          GameController.showMenu( GameController.rulesMenu );
       } else {
          GameController.showMenu( GameController.mainMenu );
       }
       GameController.clearInput();
    }

    /**
     * Tier multiplier: 1, 2 or 5.
     */
    private int scoreMultiplier() {
      if (levelTier == 0) {
        return 1;
      }
      if (levelTier == 1) {
        return 2;
      }
      if (levelTier == 2) {
        return 5;
      }
      return 1;
    }

	/**
	 * One frame of game logic for the current phase. In demo mode with sound off it first runs the
	 * countdown: phase -1 starts play with 60 seconds, and an expired countdown or a pending exit
	 * switches the controller state to 40.
	 */
	public final void tick() {
      if (phase != 0 && GameScreen.soundOff && GameController.isDemoMode()) {
             if( phase  == -1 ) {
               if (GameScreen.soundOff &&  GameController.isDemoMode()) {
                 GameController.setCountdown(60);
               }
               phase = 0;
               return;
            }
            if ((GameController.countdownMs <= 0 || pendingExit) ) { 
               GameController.state = 40;
              return;
            }
      }
      if (GameScreen.soundOff &&  GameController.isDemoMode() && GameController.tickCountdown()) {
               GameController.state = 40;
               return;
      }
      switch( phase) {
         case 0:
         updateGame();
         handleInput( 0 ); 
         switch (gameType) {
           case 2:
             tickClock();
           break;
           case 3:
             tickClock();
           break;
         }
         return;
         case 1:
            // Loss sequence: each scene has its own end condition (falling away, three loops,
            // riding off, eight loops, sinking for 160 frames). Key 64 skips it.
            updateGame();
            boolean back = false;
            switch ( screenId ) {
                case 0:
                    player.posY++;
                    if (player.posY > 480) {
                      back = true;
                    }
                break;
                case 1:
                case 2:
                case 3:
                  if (roundCount >= 3) {
                   back = true;
                  } 
                 break;
                case 4:
                  if (player.posX > -240) {
                   player.posX--;
                  } else {
                    back = true;
                  }
                 break;
                case 5:
                  if (player.angle >= 8) {
                   back = true;
                  }
                 break;
                case 6:
                    player.tickCount++;
                    if (player.tickCount < GameScreen.sinkTicks) {
                      player.posY++;
                    }
                    if (player.tickCount > 160) {
                      back = true;
                    }
                 break;
            }
            if (GameController.consumeKey(64)) {
                back = true;
            }
            // Where the loss leads depends on the game type. Type 3 clears the turn's score and
            // passes to the next player, and demo mode only flags the exit.
            if (back ) {
               keepPlaying = false;
               if (GameController.isDemoMode() ) {
                pendingExit = true;
                return; 
               }
               switch( gameType) {
                 case 0:
                     if (firstVisit ==true) {
                          firstVisit = false;
                        GameController.showMenu( GameController.rulesMenu );
                     } else {
                          GameController.showMenu( GameController.mainMenu);
                     }
                 break;
                 case 1:
                 case 2:
                      handleLevelEnd();
                 break;
                 case 3:
                       scoreUsed[playerSlot -1] = false;
                       scoreValues[ playerSlot - 1]  = 0;
                       game.nextPlayer();
                 break;
               }
               GameScreen.musicCommand(3, 0);
               return;
            }
         break;
         case 3: 
           // Settings: key 16 flips between moving and resizing. Key 64 opens the restart menu
           // unless a yes/no confirm is showing, in which case it confirms.
           if ( GameController.consumeKey(16) ) {
             if (toggleState ==0) {
               toggleState = 1;
             } else {
               toggleState = 0;
             }
          } else  if ( GameController.consumeKey(64) )
           {
                if(  GameController.currentMenu !=  GameController.confirmYesNoMenu) {
                    GameController.showMenu(GameController.restartMenu);
                } else {
                    game.confirmSelection();
                }
            }
            switch ( toggleState ) {
              case 0: 
                 // Moving changes one axis per frame by one pixel and keeps the square inside the
                 // 240x320 screen.
                 if ( GameController.isKeyHeld( 4 ) ) {
                  if ((ballX ) > 0   ) {
                   ballX--;
                  }
                 } else if ( GameController.isKeyHeld( 8 )) {
                  if ((ballX ) <  239 - (ballRadius << 1)  ) {
                   ballX++;
                  }
                 }  else if ( GameController.isKeyHeld( 1 )) {
                  if ((ballY) > 0   ) {
                   ballY--;
                  }  
                 } else if ( GameController.isKeyHeld( 2 ) && ballY < 319 - (ballRadius << 1)) {
                   ballY++;
                 }
              break;
              case 1:
               // Resizing changes the radius by one and moves the corner the opposite way, so the
               // centre (corner plus radius) stays put. The radius is clamped between ballPadding
               // and 120, and a step that would push the centre off screen is undone.
               if ( GameController.isKeyHeld( 2 ) ) {
                 if ((--ballRadius) < ballPadding) {
                   ballRadius = ballPadding;                 
                 } else {
                  ballX++;
                  ballY++;
                  if ((ballX + ballRadius ) >   239 || (ballY  + ballRadius) > 319) {
                    ballX--;
                    ballY--;
                  }
                 }
              } else if ( GameController.isKeyHeld( 1 ) && ballX > 0 && ballY > 0 && (ballX + (ballRadius << 1) ) < 239 && (ballY + (ballRadius << 1)) < 319 ) {
                  if ((++ballRadius) > 120 ) {
                   ballRadius = 120;
                  } else {
                    ballX--;
                    ballY--;
                   if ((ballX + ballRadius ) <  0 || (ballY  + ballRadius) < 0) {
                    ballX++;
                    ballY++;
                   }
                  }
               }
              break;
              default: 
              break;
            }
         return;
         case 4:
         // Win sequence: each scene plays its exit until a scene-specific end, which key 64 can
         // skip. The round is then scored and the result panel opens.
         boolean done = false;
            updateEffects();
            updateGame();
            switch ( screenId ) {
                case 0:
                    player.posY--;
                    if (player.posY< -20) {
                      done = true;
                    }
                break;
                case 1:
                    // Scene 1 waits four one-second beats.
                    if ( Math.abs((int)System.currentTimeMillis() - lastBeatMs)   > 1000)
                    {
                      lastBeatMs = (int)System.currentTimeMillis();
                      stepCount++;
                      if ( stepCount > 3) {
                         done = true;
                         stepCount = 0;
                      }
                    }
                break;
                case 2:
                  // Every third frame, while a throw is allowed, one hidden slot is restored,
                  // starting from the last miss, and a piece flies back from it. Three completed
                  // loops end the sequence.
                  if (remainingThrows > 0   &&  canThrow && ++throwTick > 2) {
                          throwTick = 0;
                          int c =remainingThrows -1;
                          int [] playerPos = player.findPartPosition(player.currentFrame,headPiece);
                          final int slot = missSlotOrder[c];
                          slotLive[c] = 1;
                          playerPos[0] += GameScreen.returnOffsets[ (slot << 1)   ];
                          playerPos[1] += GameScreen.returnOffsets [(slot << 1 ) + 1  ] ;
                          for(int i =0; i < enemies.length; i++) {
                              if(enemies[i].moveState == 0) {
                                  enemies[i].moveState = 2;
                                  enemies[i].setPosition(playerPos[0], playerPos[1]);
                                  enemies[i].setSequence(0);
                                  canThrow = false;
                                  break;
                              }
                          }
                  }
                  if (roundCount == 3) {
                    done = true;
                  }
                 break;
                case 3:
                      if (roundCount >= 1) {
                        done = true;
                      } 
                 break;
                case 4:
                    if (player.posX < 360 ) {
                    player.posX+=4;
                    } else {
                      done = true;
                    }
                 break;
                case 5:
                      if (player.angle > 4) {
                        done = true;
                      }
                 break;
                case 6:
                      if (player.posY > GameScreen.bottomY) {
                        player.posY--;
                      } else if (player.currentSequence == 3) {
                        player.posX += 2;
                        if (player.posX > 360) {
                          done = true;
                        }
                      }
                 break;
            }
 			if (GameController.consumeKey(64) ) {
                done = true;
            }
            if (done) {
             if( GameController.isDemoMode() )
             {
               pendingExit = true;
             } 
             switch( gameType) {
               case 0:
                  grade = gradeFor();
                  phase = 7;
                  panelMode = 1;
                  panelStage = 6;
                  pickOutcome();
               break;
               case 1:
                  grade =   gradeFor();
                  pickOutcome();
                  int mul = scoreMultiplier();
                  // Type 1 bonus is unused misses times 100 times the multiplier. Tier 1 with 5
                  // misses gives 5*100*2 = 1000, so 2000 points for the round.
                  bonus = (10 - misses ) * 100 * mul;
                  roundPoints = (  1000 + bonus  ) ;
                  scores[gameType- 1] += roundPoints;
                  phase = 7;
                  resetCaptions();
               break;
               case 2:
                  int multiplier = scoreMultiplier();
                  grade = gradeFor();
                  pickOutcome();
                  // Type 2 bonus is seconds left times 10 times the multiplier. 45 seconds at tier
                  // 0 gives 450, so 1450 points for the round.
                  bonus = timeLeft * 10 * multiplier;
                  roundPoints = 1000 + bonus;
                  scores[gameType- 1] += roundPoints;
                  phase = 7;
                  resetCaptions();
               break;
               case 3:
                  scoreUsed[playerSlot - 1] = true;
                  final int mul2 = scoreMultiplier();
                  // Type 3 turn score: (1000 + seconds*10 + unused misses*100) times the
                  // multiplier, shown at once in a menu instead of the panel.
                  scoreValues[playerSlot - 1] = (1000 + (timeLeft * 10) + ((10 - misses ) * 100))  * mul2;
                  GameController.turnInfoMenu = GameController.createMenu(GameController.strings[33],  GameController.strings[35] + "" + (scoreValues[playerSlot - 1]), null, null);
                  GameController.showMenu(GameController.turnInfoMenu );
               break;
             }
                GameScreen.musicCommand(3, 0);
                return;
            }
         break;
         case 5:
            // When the entry is finished the buffer is reset for the next input.
            if (GameController.processTextInput() != null) {
              GameController.initTextBuffer( null,  GameController.textCapacityLimit );
            }
         break;
         case 6:
            // Intro: the first beat fires at once, because lastBeatMs is 0, and shows the round
            // number; the next beat, one second later, starts play.
            if ( Math.abs((int)System.currentTimeMillis() - lastBeatMs)   > 1000)
            {
              lastBeatMs = (int)System.currentTimeMillis();
               switch( stepCount) {
                case 0:
                  setHint( GameController.strings[250] + " " + attempts);
                 break;
              }
             stepCount++;
              if ( stepCount > 1) {
                 phase = 0;
                 stepCount = 0;
                 return;
              }
            }
         break;
         case 7:
         // Once the panel is complete, key 64 leaves it. Type 0 goes to the main menu. Types 1 and
         // 2 take every third round to the action menu (the first time) or a card, end with
         // credits after 20 rounds, and otherwise start the next round.
         if (panelStage >= 6) {
           if (  GameController.consumeKey(64) ) {
              if (gameType == 0) {
               GameController.showMenu( GameController.mainMenu );
               return;
              }
              if (gameType == 1 || gameType == 2) {
              	if (attempts % 3 == 0) {
              		if (introPending == true) {
                		introPending = false;
                		GameController.showMenu(GameController.actionMenu);
                	} else {
                   game.pickRandomCard();
                  }
               } else if (attempts >= 20) {
                  keepPlaying  = false;
                  GameController.showMenu(GameController.creditsMenu);
               } else {
                  GameController.startRound(true);
               }
              }
           }
         } else if (  GameController.consumeKey(64) ) {
            if (panelStage < 5) {
              panelTick  = 0;
              panelStage = 5;
              panelValue = scores[gameType - 1];
              panelMode = 5;
            } else {
                panelMode = 1;
                panelStage = 6;
            }
             panelLines[0] = GameController.strings[33] + " " + attempts;
             panelLines[1] = "" + grade;
             panelLines[2] = "1000";
             if (gameType == 1) {
                panelLines[3] = "" + (10 - misses ) * 100;
             } else if (gameType == 2 || gameType == 3) {
               if (gameType == 3) {
                  panelLines[3] = "" + bonus;
               } else { 
                  panelLines[3] = "" + (timeLeft * 10);
               }
             }
             if (gameType == 3) {
                panelLines[4] = "" + scoreValues[ playerSlot - 1];
             } else {
                panelLines[4] = "" + roundPoints;
             }
             if (gameType  !=  3) {
             	panelLines[5] = "" + scores[gameType- 1];
             }
          return;
         } else if (panelStage != 7) {
              // Count-up, one step per tick in 100s: base points from 0 to 1000, then the bonus
              // until the value reaches half the bonus, when the exact bonus replaces it. Then the
              // round total, then the overall score from old to new total, which holds 30 ticks
              // before the figure appears.
              switch( panelMode ) {
              case 0:
                  if ( gameType !=  3) {
                    panelLines[0] = GameController.strings[33] + " " + attempts;
                  }
                 panelStage = 1;
                 panelMode=2;
              break;
              case 2:
                panelLines[2] = "" + panelValue;
                panelStage = 2;
                panelValue += 100;
                if (panelValue >= 1000) {
                   panelLines[2] = "1000";
                   panelValue = 0;
                   panelMode = 3;
                }
              break;
              case 3:
                panelLines[3] = "" + panelValue;
                panelStage = 3;
                panelValue += 100;
                if (panelValue >= bonus /2 ) {
                   if (gameType == 1 ) {
                      panelLines[3] = "" + (10 - misses ) * 100;
                   } else if (gameType == 2) {
                      panelLines[3] = "" + (timeLeft * 10 );
                   } else if (gameType == 3) {
                      panelLines[3] = "" + bonus;
                   }
                   panelValue = 0;
                   panelMode = 4;
                }
              break;
              case 4:
                panelLines[4] = "" + panelValue;
                panelStage = 4;
                panelValue += 100;
                if (panelValue >= roundPoints) {
                   panelLines[4] = "" + roundPoints;
                   panelValue =  (scores[gameType - 1]) - roundPoints;
                   panelMode = 5; 
                   panelTick = 0;
                }
              break;
              case 5:
                panelLines[5] = "" + panelValue;
                panelValue += 100;
                panelStage = 5;
                if (panelValue >= (scores[gameType - 1])) {
                   panelValue = (scores[gameType - 1]);
                   if (++panelTick > 30) {
                    panelLines[5] = "" + scores[gameType - 1];
                    panelMode = 1;
                    panelStage = 6;
                   }
                }
              break;
            }
          return;
          } 
        break;
        case 8:
       return;
       case 9:
          updatePlay();
       return;
     }
   }

    /**
     * Grades the misses made in this round on top of the tier's starting count. Tier 0: 0 gives A,
     * 1-3 B, 4-6 C, else D. Tier 1 extra misses: 0 gives A, 1-2 B, 3-5 C. Tier 2: 0 gives A, 1 B,
     * 2 C, more D. Because the checks run in order, the shared boundary values fall into the
     * better grade.
     */
    private char gradeFor() {
        switch (levelTier) {
            case 0:
                if (misses < 1) {
                    return 'A';
                }
                if (misses >= 1 && misses <= 3) {
                    return 'B';
                }
                if (misses >= 3 && misses <= 6) {
                    return 'C';
                }
                break;
            case 1:
                {
                    int extra;
                    if ((extra = misses - 3) < 1) {
                        return 'A';
                    }
                    if (extra >= 1 && extra <= 2) {
                        return 'B';
                    }
                    if (extra >= 2 && extra <= 5) {
                        return 'C';
                    }
                    break;
                }
            case 2:
                {
                    int extra;
                    if ((extra = misses - 6) < 1) {
                        return 'A';
                    }
                    if (extra == 1) {
                        return 'B';
                    }
                    if (extra == 2) {
                        return 'C';
                    }
                    break;
                }
            default:
                break;
        }
        return 'D';
    }

    // vertical gradient from fromColor to toColor, one line at a time
    public static final void drawPanel(Graphics g, int height, int fromColor, int toColor, int top) {
        // level holds the blend percent times 256 and starts at 1%. The step of 51200/height
        // reaches 100% after about half the height, so the lower half is solid toColor: with
        // height 320 the step is 160 and the blend is full by row 159.
        int stepSize = 51200 / height;
        int level = 256;
        for (int y = top; y < top + height; y++) {
            g.setColor(blendColor(fromColor, toColor, level >> 8));
            g.fillRect(0, y, 240, 1);
            if ((level += stepSize) > 25600) {
                level = 25600;
            }
        }
    }

    /**
     * Mixes each channel linearly by percent (0..100) and packs them back. A channel from 0 to 200
     * at 50 gives 100. The shifts bind after the additions, so each channel is whole before
     * packing.
     */
    public static final int blendColor(int fromColor, int toColor, int percent) {
        int red = fromColor >> 16 & 0xff;
        int green = fromColor >> 8 & 0xff;
        int blue = fromColor & 0xff;
        return red + ((toColor >> 16 & 0xff) - red) * percent / 100 << 16 | green + ((toColor >> 8 & 0xff) - green) * percent / 100 << 8
                | blue + ((toColor & 0xff) - blue) * percent / 100;
    }

    public static final void log(String text) {
        System.out.println("" + text);
    }

    /**
     * Restores the full 240x320 clip. Raw Graphics fills and text are preceded by this call so
     * they are not cut off by a clip left from earlier drawing.
     */
    public static final void drawClip(Graphics g) {
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Fills the table with a difference recurrence. Each entry is position/57; velocity drops by
     * the entry and position grows by velocity/57, starting from velocity 14592 and position 0.
     */
    public static final void buildSinTable() {
        sinTable = new short[360];
        int velocity = 14592;
        int position = 0;
        for (int i = 0; i < 360; i++) {
            int value = position / 57;
            sinTable[i] = (short) value;
            velocity -= value;
            position += velocity / 57;
        }
    }

    /**
     * Drops the low 5 bits of each operand and multiplies, giving about a*b/1024 while keeping
     * larger inputs in int range. 256 and 256 give 8*8 = 64.
     */
    public static final int multiply(int a, int b) {
        return (a >> 5) * (b >> 5);
    }

    /**
     * Looks up the normalised angle and forces 0 and 180 to exactly 0. Negative inputs read the
     * entry of their normalised angle: -90 reads entry 270.
     */
    public static final int sin(int angle) {
        if (angle >= 0) {
            int normalized;
            if ((normalized = normalizeAngle(angle)) != 0 && normalized != 180) {
                return sinTable[normalized];
            }
            return 0;
        }
        int normalized;
        if ((normalized = normalizeAngle(angle)) != 0 && normalized != 180) {
            return sinTable[normalized];
        }
        return 0;
    }

    /**
     * Brings any angle into 0..359 by repeated steps of 360: -450 goes to -90 and then 270; 725
     * goes to 365 and then 5.
     */
    public static final int normalizeAngle(int angle) {
        for (; angle < 0; angle += 360) {}
        for (; angle >= 360; angle -= 360) {}
        return angle;
    }

    // 24.8 fixed point helpers
    public static final int toFixed(int value) {
        return value << 8;
    }

    /**
     * Arithmetic shift, so negatives round down: -1 and -256 both give -1, and -257 gives -2.
     * drawFigure and drawEffect rely on this when comparing scale against one pixel.
     */
    public static final int toPixel(int value) {
        return value >> 8;
    }

    /**
     * Multiplies by a 24.8 factor: value 2048 (8.0) times factor 512 (2.0) gives 4096 (16.0). A
     * large product can overflow before the shift.
     */
    public static final int scaleBy(int value, int factor) {
        return factor * value >> 8;
    }

    /**
     * Solved when every cell, including the blank's position, matches the target layout.
     */
    public final boolean isSolved() {
        for (int i = 0; i < boardCells.length; i++) {
            if (boardCells[i] != targetCells[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fills both boards with the first eight letters and puts the blank in the bottom-right
     * corner; the ninth letter is overwritten. It then scrambles with legal blank moves from the
     * solved state, so the result can always be solved. Moves that hit an edge are retried.
     */
    public final void setupPuzzle(char[] letters) {
        for (int i = 0; i < boardCells.length; i++) {
            boardCells[i] = letters[i];
            targetCells[i] = letters[i];
        }
        boardCells[boardCells.length - 1] = '\0';
        targetCells[targetCells.length - 1] = '\0';
        blankRow = 2;
        blankCol = 2;
        int lastMove = -1;
        moveBlank(3);
        // shuffle with random moves that never undo the previous one
        for (int i = 0; i < 16; i++) {
            boolean moved;
            do {
                int move;
                for (move = GameController.randomInt(4); isOpposite(lastMove, move); move = GameController.randomInt(4)) {}
                moved = moveBlank(move);
                lastMove = move;
            } while (!moved);
        }
    }

    /**
     * Consumes at most one key per frame. Key 1 moves the blank down, so the tile below slides up;
     * key 2 moves it up, 8 left and 4 right.
     */
    public final void handleSlideInput() {
        if (GameController.consumeKey(1)) {
            moveBlank(1);
            return;
        }
        if (GameController.consumeKey(2)) {
            moveBlank(3);
            return;
        }
        if (GameController.consumeKey(8)) {
            moveBlank(2);
            return;
        }
        if (GameController.consumeKey(4)) {
            moveBlank(0);
        }
    }

    /**
     * Draws the target as a 16-pixel preview at top left and the board as 34-pixel tiles from (69,
     * 109). The blank cell shows arrows only toward neighbours that can slide into it, so a corner
     * blank gets two.
     */
    public final void drawLetterGrid(Graphics g) {
        int boardY = 109;
        drawClip(g);
        int previewY = 59;
        g.setColor(16180515);
        g.drawRect(2, 59, 48, 48);
        g.setColor(16143395);
        g.drawRect(68, 108, 104, 104);
        g.setColor(16180515);
        g.drawRect(69, 109, 102, 102);
        for (int row = 0; row < 3; row++) {
            int previewX = 2;
            int boardX = 69;
            for (int col = 0; col < 3; col++) {
                char target;
                if ((target = targetCells[row * 3 + col]) != '\0') {
                    drawClip(g);
                    g.setColor(16180515);
                    g.fillRect(previewX, previewY, 16, 16);
                    g.setColor(16143395);
                    g.drawRect(previewX, previewY, 16, 16);
                    BitmapFont.drawText(1, g, "" + target, previewX + 8, previewY + 8, 3);
                }
                char cell;
                if ((cell = boardCells[row * 3 + col]) != '\0') {
                    tileFrames[0].drawClipped(g, boardX, boardY);
                    BitmapFont.drawText(0, g, "" + cell, boardX + 17, boardY + 17, 3);
                } else {
                    boolean down = true;
                    boolean up = true;
                    boolean right = true;
                    boolean left = true;
                    if (col == 0) {
                        left = false;
                    }
                    if (col == 2) {
                        right = false;
                    }
                    if (row == 0) {
                        up = false;
                    }
                    if (row == 2) {
                        down = false;
                    }
                    if (down) {
                        GameController.buttonSprites[3].drawClipped(g, GameScreen.arrowOffsets[4] + boardX + 17 - (GameController.buttonSprites[2].width >> 1), GameScreen.arrowOffsets[5] + boardY + 34 - GameController.buttonSprites[3].height);
                    }
                    if (up) {
                        GameController.buttonSprites[2].drawClipped(g, GameScreen.arrowOffsets[6] + boardX + 17 - (GameController.buttonSprites[2].width >> 1), GameScreen.arrowOffsets[7] + boardY);
                    }
                    if (right) {
                        GameController.buttonSprites[5].drawClipped(g, GameScreen.arrowOffsets[0] + boardX + 34 - GameController.buttonSprites[5].width, GameScreen.arrowOffsets[1] + boardY + 17 - (GameController.buttonSprites[4].height >> 1));
                    }
                    if (left) {
                        GameController.buttonSprites[4].drawClipped(g, GameScreen.arrowOffsets[2] + boardX, GameScreen.arrowOffsets[3] + boardY + 17 - (GameController.buttonSprites[4].height >> 1));
                    }
                }
                previewX += 16;
                boardX += 34;
            }
            previewY += 16;
            boardY += 34;
        }
    }

    /**
     * True for the opposing pairs 0/2 and 1/3, so that a shuffle move does not immediately undo
     * the one before it.
     */
    public final boolean isOpposite(int previous, int next) {
        if (previous == 0 && next == 2) {
            return true;
        }
        if (previous == 2 && next == 0) {
            return true;
        }
        if (previous == 1 && next == 3) {
            return true;
        }
        if (previous == 3 && next == 1) {
            return true;
        }
        return false;
    }

    // moves the empty cell; 0 = right, 1 = down, 2 = left, 3 = up
    public final boolean moveBlank(int direction) {
        // Moves the neighbour's letter into the blank and blanks the neighbour. It returns false
        // at an edge and leaves the board unchanged. For example, a blank at row 2, col 2 (index
        // 8) moved with direction 3 takes the letter from index 5, leaving the blank at row 1.
        switch (direction) {
            case 0:
                if (blankCol < 2) {
                    char moved = boardCells[blankCol + 1 + blankRow * 3];
                    boardCells[blankCol + 1 + blankRow * 3] = '\0';
                    boardCells[blankCol + blankRow * 3] = moved;
                    blankCol++;
                    return true;
                }
                break;
            case 1:
                if (blankRow < 2) {
                    char moved = boardCells[blankCol + (blankRow + 1) * 3];
                    boardCells[blankCol + (blankRow + 1) * 3] = '\0';
                    boardCells[blankCol + blankRow * 3] = moved;
                    blankRow++;
                    return true;
                }
                break;
            case 2:
                if (blankCol > 0) {
                    char moved = boardCells[blankCol - 1 + blankRow * 3];
                    boardCells[blankCol - 1 + blankRow * 3] = '\0';
                    boardCells[blankCol + blankRow * 3] = moved;
                    blankCol--;
                    return true;
                }
                break;
            case 3:
                if (blankRow > 0) {
                    char moved = boardCells[blankCol + (blankRow - 1) * 3];
                    boardCells[blankCol + (blankRow - 1) * 3] = '\0';
                    boardCells[blankCol + blankRow * 3] = moved;
                    blankRow--;
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

}
