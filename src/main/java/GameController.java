import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The canvas and the main loop: it starts the program from Main, owns the screens, menus, keys,
 * data and saved settings, and drives TrigTables one frame at a time.
 */
public class GameController extends GameScreen implements Runnable
{
    // states
    public static final int STATE_LOADING = 0;
    public static final int STATE_MENU = 1;
    public static final int STATE_GAME = 2;
    public static final int STATE_TEXT = 3;
    public static final int STATE_DEMO_OVER = 40;
    public static final int STATE_PUZZLE = 100;
    public static final int STATE_SETTINGS = 300;

    // menu actions; a plain text page has none
    public static final int ACT_NONE = 0;
    public static final int ACT_NEXT_ROUND = 1;
    public static final int ACT_NAME_ENTRY = 2;
    public static final int ACT_CARD = 3;

    public static final int FRAME_MS = 40;

    public static Main midlet;
    public static Display display;
    public static GameController canvas;
    public static TrigTables game;
    public static boolean running;
    public static boolean paused;
    public static boolean hidden;
    public static int state;
    public static int previousState;
    public static int previousStateOfGame = STATE_GAME;
    public static int messageId = -1;
    public static int progress;
    public static int frameCount;
    public static Random random = new Random();

    // input
    public static int keysHeld;
    public static int keysPressed;
    public static int keysTapped;
    public static int lastKey;
    public static boolean starKeyDown;
    public static boolean softKeysSwapped = false;
    public static final int[] digitKeyCodes = { 50, 51, 52, 53, 54, 55, 56, 57 };

    // data
    public static String[] strings;
    public static Sprite[] digitImages;
    public static Sprite[] frameSprites;
    public static Sprite[] buttonSprites;

    // options and saved data
    public static boolean musicEnabled = true;
    public static boolean vibrationEnabled = true;
    public static int pendingTrack = -1;
    public static int difficulty = 0;
    public static final int[] difficultyOrder = { 1, 3, 5 };
    public static int countdownMs;
    public static long countdownMark;
    public static boolean captureSecond = false;
    public static int[] playerScores = new int[2];
    public static boolean[] scoreSent = { true, true };
    public static final int HIGHSCORES = 5;
    public static String[][] highscoreNames = new String[2][HIGHSCORES];
    public static int[][] highscoreValues = new int[2][HIGHSCORES];
    public static int chosenType;

    // menus: each is an Object[] {title, lines, items, next, action, selection}
    public static Object[] currentMenu;
    public static Object[] mainMenu;
    public static Object[] gameMenu;
    public static Object[] pauseMenu;
    public static Object[] rulesMenu;
    public static Object[] creditsMenu;
    public static Object[] actionMenu;
    public static Object[] timeUpMenu;
    public static Object[] turnInfoMenu;
    public static Object[] scoresMenu;
    public static Object[] nameMenu;
    public static Object[] waitingMenu;
    public static Object[] promptMenu;
    public static Object[] restartMenu;
    public static Object[] confirmYesNoMenu;
    public static Object[] levelMenu;
    public static Object[] optionsMenu;
    public static Object[] photoMenu;
    public static Object[] playersMenu;

    // text entry
    public static StringBuffer textBuffer = new StringBuffer();
    public static int textCapacityLimit = 10;
    public static int textTarget;
    public static String textPrompt = "";
    public static int tapKey = -1;
    public static int tapIndex;
    public static long tapTime;

    public GameController(Main m)
    {
        super();
        midlet = m;
        canvas = this;
        display = Display.getDisplay(m);
        display.setCurrent(this);
        running = true;
        state = STATE_LOADING;
        new Thread(this).start();
    }

    // ------------------------------------------------------------------ life

    public final void run()
    {
        load();
        while (running)
        {
            long start = System.currentTimeMillis();
            handleNotify();
            if (!hidden)
            {
                update();
                renderNow();
            }
            long left = FRAME_MS - (System.currentTimeMillis() - start);
            try
            {
                Thread.sleep(left > 5 ? left : 5);
            }
            catch (InterruptedException e) {}
        }
    }

    /**
     * A pause or hide from the host stops the music, and in a round or puzzle opens the pause
     * menu.
     */
    public static final void handleNotify()
    {
        if (hidden && canvas.isShown())
        {
            // the host showed the canvas again and then told of a hide, or of none
            hidden = false;
            paused = false;
        }
        if (paused)
        {
            paused = false;
            music(1);
            if (state == STATE_GAME || state == STATE_PUZZLE)
            {
                pause();
            }
        }
    }

    public static final void load()
    {
        strings = loadTexts();
        progress = 20;
        refresh();
        TrigTables.buildSinTable();
        TrigTables.resetRecords();
        digitImages = new Sprite(loadResourceById(65536)).splitByWidth(10);
        frameSprites = new Sprite(loadResourceById(65537)).splitByWidth(3);
        buttonSprites = new Sprite(loadResourceById(65538)).splitByWidth(6);
        progress = 50;
        refresh();
        for (int i = 0; i < fonts.length; i++)
        {
            BitmapFont.loadFont(i);
        }
        try
        {
            // The MIDlet's Bitmap-Fonts property switches the bitmap fonts on ("1") or off.
            platformCommand(1, midlet.getAppProperty("Bitmap-Fonts"));
        }
        catch (Exception e) {}
        loadSettings();
        music(0);
        progress = 100;
        refresh();
        buildMenus();
        showMenu(mainMenu);
    }

    public static final void update()
    {
        frameCount++;
        updateState();
        keysTapped = 0;
    }

    private static void updateState()
    {
        music(2);
        if (messageId != -1 && state == STATE_MENU)
        {
            showMessage();
        }
        switch (state)
        {
            case STATE_MENU:
                updateMenu();
                break;
            case STATE_GAME:
            case STATE_PUZZLE:
            case STATE_SETTINGS:
                if (state != STATE_SETTINGS && game.phase != 5 && consumeKey(128))
                {
                    pause();
                    return;
                }
                game.tick();
                break;
            case STATE_TEXT:
                processTextInput();
                break;
            case STATE_DEMO_OVER:
                if (consumeKey(64) || consumeKey(16))
                {
                    TrigTables.keepPlaying = false;
                    showMenu(mainMenu);
                }
                break;
        }
    }

    public void paint(Graphics g)
    {
        switch (state)
        {
            case STATE_LOADING:
                fillScreen(g, 0);
                g.setColor(0xffffff);
                g.drawRect(40, 200, 160, 10);
                g.fillRect(40, 200, progress * 160 / 100, 10);
                if (strings != null)
                {
                    BitmapFont.drawText(1, g, strings[0], 120, 180, 17);
                }
                break;
            case STATE_MENU:
                drawMenu(g);
                break;
            case STATE_GAME:
            case STATE_PUZZLE:
            case STATE_SETTINGS:
                if (game != null)
                {
                    g.setColor(0xffffff);
                    game.render(g);
                }
                break;
            case STATE_TEXT:
                fillScreen(g, 0);
                drawTextInput(g, 2, (320 - BitmapFont.lineHeight[1]) >> 1);
                paintSoftKeys(g, 18);
                break;
            case STATE_DEMO_OVER:
                fillScreen(g, 0);
                BitmapFont.drawText(1, g, strings[1], 120, 150, 17);
                paintSoftKeys(g, 1);
                break;
        }
    }

    public static final void renderNow()
    {
        Graphics g = canvas.getGraphics();
        canvas.paint(g);
        canvas.flushGraphics();
    }

    public static final void refresh()
    {
        if (canvas != null)
        {
            renderNow();
        }
    }

    public static final void setState(int s)
    {
        previousState = state;
        state = s;
        clearInput();
    }

    public static final void shutdown(int code)
    {
        saveGame();
        saveSettings();
        music(1);
        running = false;
    }

    public static final void exit()
    {
        shutdown(0);
        midlet.notifyDestroyed();
    }

    public static final void pause()
    {
        music(1);
        pendingTrack = -1;
        TrigTables.resetIdleTimer();
        pauseMenu = createMenu(strings[2], null, new int[] { 3, 4 }, null);
        showMenu(pauseMenu);
    }

    public static final void resume()
    {
        setState(previousStateOfGame);
        game.updateHud();
    }

    // ----------------------------------------------------------------- input

    protected void keyPressed(int keyCode)
    {
        int bit = mapKey(keyCode);
        keysHeld |= bit;
        keysPressed |= bit;
        keysTapped |= bit;
        lastKey = keyCode;
        starKeyDown = keyCode == 42;
    }

    protected void keyReleased(int keyCode)
    {
        keysHeld &= ~mapKey(keyCode);
        // Any release ends a star hold: some hosts report the star's release under another code.
        starKeyDown = false;
    }

    public static final boolean consumeKey(int bit)
    {
        if ((keysPressed & bit) != 0)
        {
            keysPressed &= ~bit;
            return true;
        }
        return false;
    }

    /**
     * True while the key is down, and for the frame after a press that was released before the
     * frame came.
     */
    public static final boolean isKeyHeld(int bit)
    {
        return ((keysHeld | keysTapped) & bit) != 0;
    }

    public static final void clearInput()
    {
        keysPressed = 0;
        lastKey = 0;
    }

    public static final void resetKeys()
    {
        clearInput();
        keysHeld = 0;
        keysTapped = 0;
        starKeyDown = false;
    }

    // ------------------------------------------------------------------ data

    public static final byte[] loadData(int id)
    {
        return loadFile("/data/" + (id >> 16) + "_" + (id & 0xffff));
    }

    public static final byte[] loadFile(String name)
    {
        try
        {
            InputStream in = GameController.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0)
            {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static final byte[] loadResourceById(int id)
    {
        return loadData(id);
    }

    /**
     * Inserts the chunks of b (such as a tRNS alpha chunk) into the PNG a, just before its first
     * IDAT chunk.
     */
    public static final byte[] combineData(byte[] a, byte[] b)
    {
        int at = 8;
        while (at + 8 < a.length && !(a[at + 4] == 'I' && a[at + 5] == 'D' && a[at + 6] == 'A' && a[at + 7] == 'T'))
        {
            at += 12 + ((a[at] & 0xff) << 24 | (a[at + 1] & 0xff) << 16 | (a[at + 2] & 0xff) << 8 | (a[at + 3] & 0xff));
        }
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, at);
        System.arraycopy(b, 0, c, at, b.length);
        System.arraycopy(a, at, c, at + b.length, a.length - at);
        return c;
    }

    /**
     * The text table is UTF-8, one string a line, its index the line number; "\n" stands for a
     * line break inside a string.
     */
    public static final String[] loadTexts()
    {
        try
        {
            String all = new String(loadFile("/data/texts.txt"), "UTF-8");
            Vector v = new Vector();
            int from = 0;
            int to;
            while ((to = all.indexOf('\n', from)) != -1)
            {
                v.addElement(unescape(all.substring(from, to)));
                from = to + 1;
            }
            v.addElement(unescape(all.substring(from)));
            String[] t = new String[v.size() < 300 ? 300 : v.size()];
            for (int i = 0; i < t.length; i++)
            {
                t[i] = i < v.size() ? (String) v.elementAt(i) : "";
            }
            return t;
        }
        catch (Exception e)
        {
            return new String[300];
        }
    }

    private static String unescape(String s)
    {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length() && s.charAt(i + 1) == 'n')
            {
                b.append('\n');
                i++;
            }
            else if (c != '\r')
            {
                b.append(c);
            }
        }
        return b.toString();
    }

    public static final String getString(int i)
    {
        return strings[i];
    }

    /**
     * Replaces %0, %1, ... in string i with the given values.
     */
    public static final String formatString(int i, String[] values)
    {
        String s = strings[i];
        for (int k = 0; k < values.length; k++)
        {
            int at = s.indexOf("%" + k);
            if (at != -1)
            {
                s = s.substring(0, at) + values[k] + s.substring(at + 2);
            }
        }
        return s;
    }

    /**
     * Splits text at line breaks, then wraps each paragraph at spaces so that no line is wider
     * than width in the given font.
     */
    public static final String[] wrapText(String text, int width, int font)
    {
        Vector lines = new Vector();
        int from = 0;
        while (from <= text.length())
        {
            int end = text.indexOf('\n', from);
            if (end == -1)
            {
                end = text.length();
            }
            String para = text.substring(from, end);
            while (BitmapFont.stringWidth(font, para) > width && para.indexOf(' ') != -1)
            {
                int cut = para.lastIndexOf(' ');
                while (cut > 0 && BitmapFont.stringWidth(font, para.substring(0, cut)) > width && para.lastIndexOf(' ', cut - 1) > 0)
                {
                    cut = para.lastIndexOf(' ', cut - 1);
                }
                lines.addElement(para.substring(0, cut));
                para = para.substring(cut + 1);
            }
            lines.addElement(para);
            from = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // --------------------------------------------------------------- drawing

    public static final int scale(int n)
    {
        return n * 3 / 2;
    }

    public static final int randomInt(int n)
    {
        return n <= 0 ? 0 : (random.nextInt() >>> 1) % n;
    }

    public static final void fillScreen(Graphics g, int color)
    {
        g.setClip(0, 0, 240, 320);
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * A panel: the three frame pieces are the left edge, the fill and the right edge.
     */
    public static final void drawFrame(Graphics g, int x, int y, int w, int h)
    {
        int b = frameSprites[0].width;
        g.setClip(x, y, w, h);
        for (int i = 0; i < h; i += frameSprites[0].height)
        {
            frameSprites[0].drawClipped(g, x, y + i);
            frameSprites[2].drawClipped(g, x + w - b, y + i);
            for (int k = b; k < w - b; k += frameSprites[1].width)
            {
                frameSprites[1].drawClipped(g, x + k, y + i);
                g.setClip(x, y, w, h);
            }
            g.setClip(x, y, w, h);
        }
        TrigTables.drawClip(g);
    }

    public static final void drawDigit(Graphics g, int i, int x, int y)
    {
        digitImages[i].drawClipped(g, x, y);
        TrigTables.drawClip(g);
    }

    /**
     * Soft key labels: bits 1 and 2 give the left key's "select" or "ok", bits 4, 8 and 16 the
     * right key's "back", "menu" or "delete".
     */
    public static final void paintSoftKeys(Graphics g, int bits)
    {
        TrigTables.drawClip(g);
        int y = 320 - BitmapFont.lineHeight[1] - 2;
        for (int i = 0; i < 5; i++)
        {
            if ((bits & (1 << i)) != 0)
            {
                boolean left = i < 2;
                if (softKeysSwapped)
                {
                    left = !left;
                }
                BitmapFont.drawText(1, g, strings[5 + i], left ? 2 : 238, y, left ? 20 : 24);
            }
        }
    }

    public static final void resetProgress()
    {
        progress = 0;
    }

    /**
     * Shows the loading bar while photos are read.
     */
    public static final void showLoading()
    {
        setState(STATE_LOADING);
        refresh();
    }

    // ----------------------------------------------------------------- menus

    public static final Object[] createMenu(String title, String text, int[] items, Object[] next)
    {
        return new Object[] { title, text == null ? new String[0] : wrapText(text, 208, 1), items, next, new int[] { ACT_NONE, 0 } };
    }

    private static Object[] actionMenu(int action)
    {
        Object[] m = createMenu("", null, null, null);
        ((int[]) m[4])[0] = action;
        return m;
    }

    public static final void buildMenus()
    {
        gameMenu = actionMenu(ACT_NEXT_ROUND);
        promptMenu = actionMenu(ACT_NAME_ENTRY);
        mainMenu = createMenu(strings[97], null, new int[] { 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21 }, null);
        rulesMenu = createMenu(strings[18], strings[22], null, mainMenu);
        creditsMenu = createMenu(strings[19], strings[23], null, mainMenu);
        levelMenu = createMenu(strings[24], null, new int[] { 25, 26, 27 }, mainMenu);
        actionMenu = createMenu(strings[28], strings[29], null, actionMenu(ACT_CARD));
        timeUpMenu = createMenu(strings[30], strings[31], null, gameMenu);
        optionsMenu = createMenu(strings[17], null, new int[] { 43, 44, 45 }, mainMenu);
        photoMenu = createMenu(strings[16], null, new int[] { 46, 47 }, mainMenu);
        playersMenu = createMenu(strings[48], null, new int[] { 51, 52, 53, 54, 55, 56, 57 }, mainMenu);
        restartMenu = createMenu(strings[58], null, new int[] { 59, 60, 61 }, null);
        confirmYesNoMenu = createMenu(strings[58], strings[62], new int[] { 63, 64 }, null);
    }

    public static final void showMenu(Object[] m)
    {
        int action = ((int[]) m[4])[0];
        if (action != ACT_NONE)
        {
            runAction(action);
            return;
        }
        if (m == mainMenu && pendingTrack != 0)
        {
            musicCommand(3, 0);
        }
        if (state == STATE_GAME || state == STATE_PUZZLE || state == STATE_SETTINGS)
        {
            previousStateOfGame = state;
        }
        currentMenu = m;
        ((int[]) m[4])[1] = 0;
        setState(STATE_MENU);
    }

    private static void runAction(int action)
    {
        switch (action)
        {
            case ACT_NEXT_ROUND:
                startRound(true);
                break;
            case ACT_NAME_ENTRY:
                textTarget = 0;
                textPrompt = strings[96];
                initTextBuffer("", 10);
                setState(STATE_TEXT);
                break;
            case ACT_CARD:
                pickRandomCard();
                break;
        }
    }

    /**
     * The labels of a menu's entries; the main menu's first entry, continue, shows only while a
     * game can be continued.
     */
    private static int[] menuItems(Object[] m)
    {
        int[] items = (int[]) m[2];
        if (m == mainMenu && !TrigTables.keepPlaying)
        {
            int[] rest = new int[items.length - 1];
            System.arraycopy(items, 1, rest, 0, rest.length);
            return rest;
        }
        return items;
    }

    public static final void updateMenu()
    {
        Object[] m = currentMenu;
        int[] items = menuItems(m);
        int[] sel = (int[]) m[4];
        if (items != null)
        {
            if (consumeKey(1))
            {
                sel[1] = (sel[1] + items.length - 1) % items.length;
            }
            else if (consumeKey(2))
            {
                sel[1] = (sel[1] + 1) % items.length;
            }
            else if (consumeKey(16) || consumeKey(64))
            {
                clearInput();
                select(items[sel[1]]);
            }
            else if (consumeKey(128) && m[3] != null)
            {
                showMenu((Object[]) m[3]);
            }
            lastKey = 0;
            return;
        }
        if (consumeKey(16) || consumeKey(64))
        {
            clearInput();
            if (m[3] != null)
            {
                showMenu((Object[]) m[3]);
            }
            else if (m == turnInfoMenu)
            {
                nextPlayer();
            }
            else
            {
                showMenu(mainMenu);
            }
        }
        lastKey = 0;
    }

    /**
     * Runs the menu entry whose label is string id.
     */
    public static final void select(int id)
    {
        switch (id)
        {
            case 3: // resume
                resume();
                break;
            case 4: // leave the game for the main menu; it can be continued
                saveGame();
                showMenu(mainMenu);
                break;
            case 11: // continue
                continueGame();
                break;
            case 12: // practice
            case 13: // classic
            case 14: // timed
                chosenType = id - 12;
                showMenu(levelMenu);
                ((int[]) levelMenu[4])[1] = difficulty;
                break;
            case 15: // party
                showMenu(playersMenu);
                break;
            case 16:
                showMenu(photoMenu);
                break;
            case 17:
                showMenu(optionsMenu);
                break;
            case 18:
                showMenu(rulesMenu);
                break;
            case 19:
                showMenu(creditsMenu);
                break;
            case 20:
                showHighscores();
                break;
            case 21:
                exit();
                break;
            case 25:
            case 26:
            case 27:
                difficulty = id - 25;
                newGame(chosenType, 0);
                break;
            case 43: // music
                musicEnabled = !musicEnabled;
                if (musicEnabled)
                {
                    musicCommand(3, 0);
                }
                else
                {
                    music(1);
                }
                saveSettings();
                break;
            case 44:
                vibrationEnabled = !vibrationEnabled;
                saveSettings();
                break;
            case 45:
                softKeysSwapped = !softKeysSwapped;
                saveSettings();
                break;
            case 46: // camera
                captureSecond = false;
                photoList = null;
                takePhoto();
                break;
            case 47: // photo folder
                captureSecond = false;
                pickPhoto();
                break;
            case 59: // use this head
                showMenu(confirmYesNoMenu);
                break;
            case 60: // choose again
                showMenu(photoMenu);
                break;
            case 61: // back to the settings screen
            case 64:
                setState(STATE_SETTINGS);
                break;
            case 63:
                confirmSelection();
                break;
            default:
                if (id >= 51 && id <= 57)
                {
                    startParty(id - 49);
                }
                else if (id >= 1000)
                {
                    loadPhoto(id - 1000);
                }
                break;
        }
    }

    public static final void drawMenu(Graphics g)
    {
        Object[] m = currentMenu;
        fillScreen(g, 0x1c2a5a);
        drawFrame(g, 8, 8, 224, 290);
        g.setColor(0xffffff);
        BitmapFont.drawText(1, g, (String) m[0], 120, 16, 17);
        String[] lines = (String[]) m[1];
        int y = 40;
        for (int i = 0; i < lines.length; i++)
        {
            BitmapFont.drawText(1, g, lines[i], 16, y, 20);
            y += BitmapFont.lineHeight[1] + 2;
        }
        int[] items = menuItems(m);
        if (items != null)
        {
            int sel = ((int[]) m[4])[1];
            for (int i = 0; i < items.length; i++)
            {
                String label = items[i] >= 1000 ? photoList[(items[i] - 1000) * 2 + 1] : strings[items[i]];
                if (items[i] == 43 || items[i] == 44 || items[i] == 45)
                {
                    boolean on = items[i] == 43 ? musicEnabled : items[i] == 44 ? vibrationEnabled : softKeysSwapped;
                    label += " " + strings[on ? 286 : 287];
                }
                g.setColor(0xf7e846);
                if (i == sel)
                {
                    g.setColor(0xf65423);
                    g.fillRect(16, y - 1, 208, BitmapFont.lineHeight[1] + 3);
                    if ((frameCount & 8) > 0)
                    {
                        buttonSprites[5].drawClipped(g, 16, y);
                        TrigTables.drawClip(g);
                    }
                    g.setColor(0xffffff);
                }
                BitmapFont.drawText(1, g, label, 120, y, 17);
                y += BitmapFont.lineHeight[1] + 6;
            }
            paintSoftKeys(g, m[3] != null ? 1 | 4 : 1);
        }
        else
        {
            paintSoftKeys(g, 2);
        }
    }

    // ------------------------------------------------------------ text entry

    public static final void initTextBuffer(String text, int limit)
    {
        textBuffer = new StringBuffer(text == null ? "" : text);
        textCapacityLimit = limit;
        tapKey = -1;
    }

    /**
     * Keypad entry: a digit key adds the first letter of its group and, pressed again within a
     * second, steps to the next; 0 adds a space, the right soft key deletes, and the left soft
     * key ends the entry. Returns the text when the entry ends, else null.
     */
    public static final String processTextInput()
    {
        long now = System.currentTimeMillis();
        int key = lastKey;
        lastKey = 0;
        if (key >= 50 && key <= 57)
        {
            String letters = strings[108 + key - 50];
            if (key == tapKey && now - tapTime < 1000 && textBuffer.length() > 0)
            {
                tapIndex = (tapIndex + 1) % letters.length();
                textBuffer.setCharAt(textBuffer.length() - 1, letters.charAt(tapIndex));
            }
            else if (textBuffer.length() < textCapacityLimit)
            {
                tapIndex = 0;
                textBuffer.append(letters.charAt(0));
            }
            tapKey = key;
            tapTime = now;
        }
        else if (key == 48 && textBuffer.length() < textCapacityLimit)
        {
            textBuffer.append(' ');
            tapKey = -1;
        }
        int bits = keysPressed;
        keysPressed = 0;
        if ((bits & 128) != 0 && textBuffer.length() > 0)
        {
            textBuffer.setLength(textBuffer.length() - 1);
            tapKey = -1;
        }
        else if ((bits & 64) != 0 && textBuffer.toString().trim().length() > 0)
        {
            String text = textBuffer.toString().trim();
            textEntered(text);
            return text;
        }
        return null;
    }

    public static final void drawTextInput(Graphics g, int x, int y)
    {
        TrigTables.drawClip(g);
        BitmapFont.drawText(1, g, textPrompt, 120, y - 3 * BitmapFont.lineHeight[1], 17);
        g.setColor(0xffffff);
        g.drawRect(x, y - 2, 236 - x, BitmapFont.lineHeight[1] + 4);
        String shown = textBuffer.toString();
        if ((frameCount & 8) > 0)
        {
            shown += "_";
        }
        BitmapFont.drawText(1, g, shown, x + 4, y, 20);
    }

    private static void textEntered(String text)
    {
        switch (textTarget)
        {
            case 0:
                addHighscore(TrigTables.gameType - 1, text, playerScores[TrigTables.gameType - 1]);
                break;
            default:
                partyText(text);
                break;
        }
    }

    // ----------------------------------------------------------- game flow

    /**
     * Starts a game of the given type at the chosen difficulty; variant 19 plays with the photo
     * head.
     */
    public static final void newGame(int type, int variant)
    {
        TrigTables.gameType = type;
        TrigTables.levelTier = difficulty;
        TrigTables.scores = new int[3];
        TrigTables.attempts = 0;
        TrigTables.introPending = true;
        TrigTables.pendingAction = -1;
        TrigTables.variant = variant;
        TrigTables.resetRecords();
        TrigTables.shuffleTable(10);
        if (type == 0)
        {
            game = new TrigTables(canvas, 0);
            game.loadWord();
            setState(STATE_GAME);
            return;
        }
        startRound(true);
    }

    /**
     * Starts a scored round: with next, a group, subcategory and word not yet played in this game
     * are picked and kept in the round's record slot; without it, the round in progress is played
     * again from its record (continue).
     */
    public static final void startRound(boolean next)
    {
        int g;
        int c;
        int w;
        if (next)
        {
            do
            {
                g = randomInt(TrigTables.categoryLengths.length);
                c = TrigTables.shuffleRows[g][randomInt(TrigTables.categoryLengths[g])];
                w = randomInt(TrigTables.loadWordList(wordListIndex(g, c)).length);
            }
            while (TrigTables.hasRecord(g, c, w));
            TrigTables.saveRecord(g, c, w);
            TrigTables.attempts++;
        }
        else
        {
            int slot = TrigTables.attempts - 1;
            g = TrigTables.recordGroups[slot];
            c = TrigTables.recordCategories[slot];
            w = TrigTables.recordWords[slot];
        }
        setState(STATE_LOADING);
        game = new TrigTables(canvas, TrigTables.gameType);
        game.beginLevel(g, c, w);
        TrigTables.resetIdleTimer();
        saveGame();
        setState(STATE_GAME);
    }

    public static final int wordListIndex(int g, int c)
    {
        return g == 5 ? 232 + c : 133 + g * 20 + c;
    }

    public static final void continueGame()
    {
        if (!loadGame())
        {
            showMenu(mainMenu);
            return;
        }
        TrigTables.skipIntro = true;
        startRound(false);
    }

    public static final void pickRandomCard()
    {
        game.mode = randomInt(3);
        if (game.mode == 2 && TrigTables.usedCount >= TrigTables.usedWords.length)
        {
            TrigTables.resetNames();
        }
        game.startGame();
    }

    public static final void handleGameOver()
    {
        TrigTables.keepPlaying = false;
        deleteStore("game");
    }

    public static final boolean isHighscore(int type, int score)
    {
        return findHighscoreSlot(type, score) < HIGHSCORES;
    }

    public static final int findHighscoreSlot(int type, int score)
    {
        int i = 0;
        while (i < HIGHSCORES && highscoreValues[type][i] >= score)
        {
            i++;
        }
        return i;
    }

    public static final void addHighscore(int type, String name, int score)
    {
        int slot = findHighscoreSlot(type, score);
        if (slot < HIGHSCORES)
        {
            for (int i = HIGHSCORES - 1; i > slot; i--)
            {
                highscoreNames[type][i] = highscoreNames[type][i - 1];
                highscoreValues[type][i] = highscoreValues[type][i - 1];
            }
            highscoreNames[type][slot] = name;
            highscoreValues[type][slot] = score;
        }
        scoreSent[type] = true;
        saveSettings();
        showHighscores();
    }

    public static final void showHighscores()
    {
        String text = "";
        for (int t = 0; t < 2; t++)
        {
            text += strings[13 + t] + "\n";
            for (int i = 0; i < HIGHSCORES; i++)
            {
                text += (i + 1) + ". " + highscoreNames[t][i] + " " + highscoreValues[t][i] + "\n";
            }
        }
        scoresMenu = createMenu(strings[20], text, null, mainMenu);
        showMenu(scoresMenu);
    }

    // ------------------------------------------------------------ party game

    public static final void startParty(int players)
    {
        TrigTables.resetScores();
        TrigTables.playerCount = players;
        TrigTables.gameType = 3;
        TrigTables.levelTier = 0;
        TrigTables.variant = 0;
        TrigTables.pendingAction = -1;
        askText(1, formatString(65, new String[] { "1" }));
    }

    private static void askText(int target, String prompt)
    {
        textTarget = target;
        textPrompt = prompt;
        initTextBuffer("", 16);
        if (target == 1)
        {
            setState(STATE_TEXT);
        }
        else
        {
            game.phase = 5;
            setState(STATE_GAME);
        }
    }

    /**
     * Party entries: target 1 is a player's name, 2 the clue and 3 the word for the current
     * player's turn.
     */
    private static void partyText(String text)
    {
        int slot = TrigTables.playerSlot;
        switch (textTarget)
        {
            case 1:
                TrigTables.scoreNames[slot] = text;
                TrigTables.scoreUsed[slot] = true;
                TrigTables.playerSlot = ++slot;
                if (slot < TrigTables.playerCount)
                {
                    askText(1, formatString(65, new String[] { "" + (slot + 1) }));
                }
                else
                {
                    TrigTables.playerSlot = 0;
                    nextPlayer();
                }
                break;
            case 2:
                TrigTables.playerLabel = text;
                askText(3, formatString(67, new String[] { TrigTables.scoreNames[slot - 1] }));
                break;
            case 3:
                TrigTables.playerWord = text.toUpperCase();
                game.beginLevel(0, 0, 0);
                TrigTables.resetIdleTimer();
                break;
        }
    }

    public static final void nextPlayer()
    {
        if (TrigTables.playerSlot >= TrigTables.playerCount)
        {
            TrigTables.showScores();
            return;
        }
        TrigTables.playerSlot++;
        TrigTables.attempts = TrigTables.playerSlot;
        setState(STATE_LOADING);
        game = new TrigTables(canvas, 3);
        askText(2, formatString(66, new String[] { TrigTables.scoreNames[TrigTables.playerSlot - 1] }));
    }

    // ----------------------------------------------------------------- photo

    public static final void takePhoto()
    {
        previousState = state;
        try
        {
            platformCommand(22, null);
        }
        catch (Exception e)
        {
            messageId = 10;
        }
    }

    public static String[] photoList;

    public static final void pickPhoto()
    {
        resetProgress();
        showLoading();
        String[] list = canvas.readIndex();
        if (list == null || list.length == 0)
        {
            messageId = 10;
            showMessage();
            return;
        }
        int[] items = new int[list.length / 2];
        for (int i = 0; i < items.length; i++)
        {
            items[i] = 1000 + i;
        }
        photoList = list;
        showMenu(createMenu(strings[47], null, items, photoMenu));
    }

    public static final void loadPhoto(int index)
    {
        String[] list = photoList;
        resetProgress();
        showLoading();
        byte[] data = canvas.readResource(list[index * 2]);
        Sprite photo = data == null ? null : new Sprite(data, 240, 320);
        if (photo == null || photo.width == 0)
        {
            messageId = 10;
            showMessage();
            return;
        }
        TrigTables.capturedPhoto = TrigTables.lastPhoto = photo;
        if (captureSecond)
        {
            TrigTables.menuBackdrop = photo;
            onSecondPhoto();
        }
        else
        {
            TrigTables.bigHeadImage = photo;
            canvas.showScreen(100);
        }
    }

    public static final void showMessage()
    {
        showMenu(createMenu(strings[32], strings[messageId], null, photoMenu));
        messageId = -1;
    }

    public final void showScreen(int mode)
    {
        TrigTables.ballRadius = TrigTables.ballPadding;
        TrigTables.ballX = 120 - TrigTables.ballPadding;
        TrigTables.ballY = 160 - TrigTables.ballPadding;
        game = new TrigTables(this, mode);
        clearInput();
    }

    public static final void confirmSelection()
    {
        captureSecond = true;
        TrigTables.menuBackdrop = null;
        if (photoList == null)
        {
            takePhoto();
        }
        else
        {
            pickPhoto();
        }
    }

    public static final void onSecondPhoto()
    {
        captureSecond = false;
        photoList = null;
        difficulty = 0;
        newGame(1, 19);
    }

    // ----------------------------------------------------------------- trial

    public static final boolean isDemoMode()
    {
        return soundOff;
    }

    public static final void setCountdown(int seconds)
    {
        countdownMs = seconds * 1000;
        countdownMark = System.currentTimeMillis();
    }

    public static final boolean tickCountdown()
    {
        long now = System.currentTimeMillis();
        countdownMs -= (int) (now - countdownMark);
        countdownMark = now;
        return countdownMs <= 0;
    }

    // ----------------------------------------------------------- record store

    private static byte[] readStore(String name)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            return data;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private static void writeStore(String name, byte[] data)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() == 0)
            {
                rs.addRecord(data, 0, data.length);
            }
            else
            {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        }
        catch (Exception e) {}
    }

    private static void deleteStore(String name)
    {
        try
        {
            RecordStore.deleteRecordStore(name);
        }
        catch (Exception e) {}
    }

    public static final void saveSettings()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(musicEnabled);
            out.writeBoolean(vibrationEnabled);
            out.writeBoolean(softKeysSwapped);
            out.writeByte(difficulty);
            out.writeBoolean(TrigTables.firstVisit);
            for (int t = 0; t < 2; t++)
            {
                for (int i = 0; i < HIGHSCORES; i++)
                {
                    out.writeUTF(highscoreNames[t][i]);
                    out.writeInt(highscoreValues[t][i]);
                }
            }
            writeStore("settings", bytes.toByteArray());
        }
        catch (Exception e) {}
    }

    public static final void loadSettings()
    {
        for (int t = 0; t < 2; t++)
        {
            for (int i = 0; i < HIGHSCORES; i++)
            {
                highscoreNames[t][i] = strings[83 + i];
                highscoreValues[t][i] = (HIGHSCORES - i) * 1000;
            }
        }
        TrigTables.keepPlaying = readStore("game") != null;
        byte[] data = readStore("settings");
        if (data == null)
        {
            return;
        }
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            musicEnabled = in.readBoolean();
            vibrationEnabled = in.readBoolean();
            softKeysSwapped = in.readBoolean();
            difficulty = in.readByte();
            TrigTables.firstVisit = in.readBoolean();
            for (int t = 0; t < 2; t++)
            {
                for (int i = 0; i < HIGHSCORES; i++)
                {
                    highscoreNames[t][i] = in.readUTF();
                    highscoreValues[t][i] = in.readInt();
                }
            }
        }
        catch (Exception e) {}
    }

    /**
     * Keeps a scored game in progress: its type, tier, round, scores, clock, scene and round
     * records.
     */
    public static final void saveGame()
    {
        int type = TrigTables.gameType;
        if ((type != 1 && type != 2) || TrigTables.variant == 19)
        {
            return;
        }
        if (!TrigTables.keepPlaying)
        {
            deleteStore("game");
            return;
        }
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(type);
            out.writeByte(TrigTables.levelTier);
            out.writeByte(TrigTables.attempts);
            out.writeInt(TrigTables.scores[type - 1]);
            out.writeInt(TrigTables.timeLeft);
            out.writeByte(TrigTables.cycleIndex);
            out.writeBoolean(TrigTables.introPending);
            TrigTables.writeRecords(out);
            writeStore("game", bytes.toByteArray());
        }
        catch (Exception e) {}
    }

    public static final boolean loadGame()
    {
        byte[] data = readStore("game");
        if (data == null)
        {
            return false;
        }
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int type = in.readByte();
            TrigTables.gameType = type;
            TrigTables.levelTier = difficulty = in.readByte();
            TrigTables.attempts = in.readByte();
            TrigTables.scores = new int[3];
            TrigTables.scores[type - 1] = in.readInt();
            TrigTables.timeLeft = in.readInt();
            TrigTables.cycleIndex = in.readByte();
            TrigTables.introPending = in.readBoolean();
            TrigTables.variant = 0;
            TrigTables.resetRecords();
            TrigTables.readRecords(in);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
