/*
 * Runs the game world as static state and static routines. The constructor loads the shared HUD
 * art, fonts and text loaders. loadLevel turns a map resource into a tile grid, scenery sprite
 * lists and actor objects, and runGame drives the frame loop until play ends. Each frame runs
 * updateFrame (player step, actor ticks, camera, hint queue, floating digits) and, when the frame
 * timer allows, render, which draws scenery, actors, player and HUD from the same fields. The
 * constructor must run before a level is loaded, and a level must be loaded before updateFrame or
 * render; clearLevel and release drop what those set up.
 */
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld {
    public static GameWorld instance;
    /**
     * Vertical world positions of the ten floating digit effects; a slot is in use while its
     * itemTimers entry is above -1.
     */
    public static int itemY[];
    public static int itemX[];
    /**
     * Created in runGame with the argument 15 and cleared when runGame returns. showTextPanel,
     * playIntro and the idle-prompt check in render read or reset its frameStart, so they must
     * only run while runGame has it set.
     */
    public static FrameTimer timer;
    /**
     * One entry per object record in the map. Level-exit records and unknown types leave their
     * slot null, which is why every walk over this array checks for null.
     */
    public static Actor objects[];
    public static DataLoader dataLoader;
    public static DataLoader hintDecoder;
    public static int cameraX;
    public static int cameraY;
    public static Player renderer;
    /**
     * One byte per map cell, row-major with index x + y * mapWidth, and each cell is 22 px square.
     * clipMovement reads bit 1 to block moves right, bit 2 left, bit 4 down and bit 8 up.
     */
    public static byte tileData[];
    public static Image tileImage;
    public static int mapWidth;
    public static int mapHeight;
    /**
     * Packed 0xRRGGBB colours, read as three bytes each, that fill the space above and below the
     * background strip.
     */
    public static int bgColorTop = 0;
    public static int bgColorBottom = 0;
    /**
     * Positive means cameraY is clamped to the world. Otherwise it holds the fixed negative
     * cameraY that centres a map shorter than the 320 px view.
     */
    public static int cameraDir = 1;
    /**
     * Selects how updateCamera picks targetCameraX: 0 follows the player's facing, 1 and 2 use
     * fixed leads, and 3 freezes the camera entirely.
     */
    public static byte cameraMode;
    /**
     * Parallax x of the repeated background image, kept in the range -tileImageWidth to 0 by
     * updateCamera.
     */
    public static int bgOffsetX;
    public static int bgOffsetY;
    public static int tileImageWidth;
    public static int tileImageHeight;
    /**
     * Horizontal lead used in camera modes 0 and 1; the constructor sets it to viewWidth / 3,
     * which is 80 px.
     */
    public static int cameraLead;
    public static int centreOffsetY;
    public static int hudOffsetY;
    /**
     * Frames of screen shake left. updateCamera offsets the camera by this many pixels and then
     * lowers it by one, so the shake decays linearly.
     */
    public static int shakeTicks = 0;
    /**
     * -1 makes the shake random in both axes. Any other value is an index 0 to 7 into dirDX and
     * dirDY and shakes along that direction.
     */
    public static int scrollDir = -1;
    public static boolean menuMode = false;
    public static int targetCameraX;
    public static int targetCameraY;
    /**
     * Camera speed in pixels per frame, moved in steps of 3 and kept within -15 to 15 by
     * updateCamera.
     */
    public static int cameraVelX;
    public static int cameraVelY;
    /**
     * World position of the level exit, read from the map's type-254 record. Its size comes from
     * HUD frame 0, and render draws it only when it overlaps the view.
     */
    public static int exitX;
    public static int exitY;
    public static int exitWidth;
    public static int exitHeight;
    public static int spriteCount;
    /**
     * Four ints per sprite: world x, world y, width and height; width and height are copied from
     * the image when the level loads.
     */
    public static int spriteRects[];
    public static Image spriteImages[];
    public static int tileSpriteCount;
    public static int tileSpriteRects[];
    public static Image tileSpriteImages[];
    public static ImageBank mapObjects;
    /**
     * Per-flag actor counts, filled by countEventFlags while a level loads. They equal the lengths
     * of the matching flagList arrays, and loops use them as bounds.
     */
    public static int flagCountA;
    public static int flagCountB;
    public static int flagCountC;
    public static int flagCountD;
    public static int flagCountE;
    public static int flagCountF;
    public static int flagCountG;
    public static int flagCountH;
    public static int flagCountI;
    public static int flagCountJ;
    /**
     * Actors grouped by flag bit: A 0x1, B 0x2, C 0x4, E 0x8, F 0x10, G 0x20, H 0x40, D 0x80 and J
     * 0x200. An actor with several bits is in several lists, and a list stays null when no actor
     * has its bit.
     */
    public static Actor flagListA[];
    public static Actor flagListB[];
    public static Actor flagListC[];
    public static Actor flagListD[];
    public static Actor flagListE[];
    public static Actor flagListF[];
    public static Actor flagListG[];
    public static Actor flagListH[];
    public static Actor flagListJ[];
    public static Image digitsImage;
    public static Image digitFontImage;
    public static Image infoImage;
    public static int digitWidth;
    public static int digitHeight;
    /**
     * Eight glyph indices into digitFontImage, drawn right to left. Index 14 is past the 14 glyph
     * columns and is treated as a half-width gap.
     */
    public static int scoreDigits[] = { 0, 0, 0, 0, 0, 0, 0, 0 };
    public static int digitHalfWidth;
    /**
     * Fixed at 8, taken from the initial array length.
     */
    public static int scoreDigitCount = scoreDigits.length;
    /**
     * Each of the ten floating effects holds two glyph indices, tens then ones. 14 in the tens
     * slot means it is left blank.
     */
    public static int itemSlots[][];
    /**
     * Frames left for each floating digit effect. -1 marks a free slot, and spawnDigitEffect
     * starts a slot at 20.
     */
    public static int itemTimers[];
    /**
     * Shown as a single glyph at x 60, so it stays within 0 to 9. changeLives caps it at 9, and
     * when it drops below 1 during a respawn the game ends.
     */
    public static int lives;
    public static int maxLives;
    public static boolean pauseRequested = false;
    /**
     * While true, render draws but does not flush. This lets modal loops such as showTextPanel and
     * playIntro draw their own overlays first.
     */
    public static boolean drawLocked = false;
    public static boolean gameOver = false;
    /**
     * Time of the last key or player activity, compared with timer.frameStart to show the idle
     * prompt after 3000 ms.
     */
    public static long lastInputTime;
    public static GameMain app;
    public static Graphics screenGraphics;
    public static int score;

    public static BitmapFont hintFont;
    public static int lifeIconWidth;
    public static int startLives = 3;
    /**
     * Number of life icons shown in the HUD. loseLife decrements it, and running below zero costs
     * one of lives and refills it to startLives.
     */
    public static int currentLives = startLives;
    public static int livesAnimMax;
    /**
     * Frames to wait after running out of icons before updateFrame handles the respawn.
     */
    public static int respawnTimer;
    /**
     * Frame of the icon-loss animation. It equals livesAnimMax when idle, and loseLife sets it to
     * 0 to play the animation at livesX.
     */
    public static int livesAnimFrame;
    public static int livesX;
    public static int promptX;
    public static int promptY;
    public static int frameCounter;

    /**
     * Set to -1 on every level load and respawn. When it is 0 on respawn and eventA exists, eventA
     * is triggered again.
     */
    public static byte activeEventSlot = -1;
    /**
     * Set when the map contains a type-51 or type-54 object. Their presence picks a looping music
     * track instead of the normal set, and turns off playSound effects.
     */
    public static TriggerActor eventA = null;
    public static PlayerSprite eventB = null;
    /**
     * Read from the map header. When a level ends, render shows it between titleTextA and
     * titleTextB, and runGame plays a jingle if it is above zero.
     */
    public static int bonusCount;
    public static int titleTextA[];
    public static int titleTextB[];
    public static int textY;
    /**
     * Frames the stage caption stays on screen: 45 after loading and again after resuming from the
     * pause menu, counting down to -1.
     */
    public static int levelTimer;
    public static int textX;
    /**
     * Glyph indices for the stage caption, built by loadLevel as page digits, a gap, glyph 13, a
     * gap, then level digits.
     */
    public static int stageDigits[];
    public static int stageDigitX;
    public static int secondTextX;
    /**
     * Counts 0 to 60 each frame and wraps; render uses it as the HUD score icon's animation frame
     * while it is below the sequence length.
     */
    public static int blinkTimer = 0;
    /**
     * Positive while the score icon is blinking. Each spawned digit effect adds 16, and
     * updateEffects counts it down to -1.
     */
    public static int blinkCounter = -1;
    /**
     * Game loop state: 0 playing, 1 map finished, 2 dying and waiting to respawn, 3 out of lives,
     * 5 left through the pause menu, 6 final map done. runGame loops only while it is 0 or 2.
     */
    public static byte stateCode;
    public static boolean bonusActive = false;
    /**
     * Two text lines replacing the stage caption on maps 50 to 53, with bonusTextX holding their
     * centred x.
     */
    public static int bonusTexts[][];
    public static int bonusTextX[];
    /**
     * Map size in pixels, mapWidth and mapHeight times 22, used to clamp the camera.
     */
    public static int worldWidth;
    public static int worldHeight;
    public static int viewWidth;
    public static int viewHeight;
    public static int levelId;

    /**
     * FIFO of hint record ids, capped at hintQueueSize. Extra hints are dropped.
     */
    public static int hintQueue[];
    public static int hintQueueCount;
    /**
     * -2 means the hint system is idle. A positive value counts down frames, and 0 means
     * updateHintQueue acts on the next frame.
     */
    public static int hintTimer = -2;
    public static int hintQueueSize = 10;
    /**
     * Bit 1 draws the world and HUD, bit 2 draws the player. render fills the screen black when
     * bit 1 is clear, which the intro uses with value 1 to hide the player.
     */
    public static byte renderFlags;

    /**
     * Tests each flag bit on its own, so one actor can raise several counters. filterEvents later
     * allocates the lists using these counts.
     */
    private static void countEventFlags(Actor actor) {
        int flags = actor.getFlags();
        if ((flags & 2) != 0) flagCountB++;
        if ((flags & 1) != 0) flagCountA++;
        if ((flags & 0x80) != 0) flagCountD++;
        if ((flags & 8) != 0) flagCountE++;
        if ((flags & 4) != 0) flagCountC++;
        if ((flags & 0x10) != 0) flagCountF++;
        if ((flags & 0x20) != 0) flagCountG++;
        if ((flags & 0x40) != 0) flagCountH++;
        if ((flags & 0x100) != 0) flagCountI++;
        if ((flags & 0x200) != 0) flagCountJ++;
    }

    /**
     * Second pass over objects that copies actors with the given bit into an array sized by the
     * count from countEventFlags. It returns null when the count is 0, so callers check for null
     * before using the list.
     */
    private static Actor[] filterEvents(int flag, int count) {
        int length = objects.length;
        Actor filtered[] = null;
        int idx = 0;
        if (count > 0) {
            filtered = new Actor[count];
            try {
                for (int i = 0; i < length; i++) {
                    if (objects[i] == null) {
                        continue;
                    }
                    if ((objects[i].getFlags() & flag) != 0) {
                        filtered[idx] = objects[i];
                        idx++;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return filtered;
            }
        }
        return filtered;
    }

    /**
     * Current hint text as wrapped glyph lines; non-null only while a hint is displayed, with
     * hintRows holding its line count.
     */
    public static int hintGrid[][] = null;
    public static int hintRows = 0;

    /**
     * Loads the assets shared by all levels and resets score and lives. drawSplash is called
     * between the loading steps, and System.gc runs after the larger loaders to free memory before
     * the next one.
     */
    public GameWorld() {
        menuMode = false;
        score = 0;
        maxLives = 5;
        lives = 3;
        itemSlots = new int[10][];
        itemX = new int[10];
        itemY = new int[10];
        itemTimers = new int[10];
        // All ten digit-effect slots start free, each with a two-glyph buffer.
        for (int i = 0; i < 10; i++) {
            itemTimers[i] = -1;
            itemSlots[i] = new int[2];
        }
        instance = instance;
        app = NP.main;
        screenGraphics = app.graphics;
        digitsImage = GameCanvas2.loadImage("/extobj.002");
        app.drawSplash();
        digitFontImage = GameMain.resources.getImage(18);
        // The digit font image holds 14 glyphs side by side. Each glyph is drawn by clipping to
        // one cell and offsetting the image by index * digitWidth.
        digitWidth = digitFontImage.getWidth() / 14;
        digitHalfWidth = digitWidth / 2;
        digitHeight = digitFontImage.getHeight();
        app.drawSplash();
        timeBarImage = GameMain.resources.getImage(17);
        hudSprites = new SpriteSheet(GameMain.resources, 20, 19);
        exitWidth = hudSprites.width(0);
        exitHeight = hudSprites.height(0);
        lifeIconWidth = hudSprites.width(1);
        livesAnimMax = hudSprites.getSequenceLength(2);
        app.drawSplash();
        infoImage = GameCanvas2.loadImage("/extobj.003");
        app.drawSplash();
        hintFont = new BitmapFont(GameMain.resources, 22, 21);
        hintFont.spacing = 1;
        System.gc();
        hintDecoder = new DataLoader(GameMain.resources, 23, null);
        System.gc();
        app.drawSplash();
        textSheet = new BitmapFont(GameMain.resources, 13, 12);
        System.gc();
        dataLoader = new DataLoader(GameMain.resources, 14, null);
        System.gc();
        app.drawSplash();
        // Record 5 is opened briefly just to fetch the two title lines, then released.
        DataLoader tempLoader = new DataLoader(GameMain.resources, 5, textSheet);
        titleTextA = tempLoader.readArray(23);
        titleTextB = tempLoader.readArray(24);
        tempLoader.release();
        // Vertically centres a block of two text lines plus one digit row. With digitHeight 12 and
        // lineHeight 10 this gives (320 - 12 - 20) / 2 = 144.
        textY = (320 - digitHeight - textSheet.lineHeight * 2) / 2;
        // Centres each title line on the 240 px screen from its glyph width.
        textX = (240 - textSheet.textWidth(titleTextA)) / 2;
        secondTextX = (240 - textSheet.textWidth(titleTextB)) / 2;
        app.drawSplash();
        // The idle prompt's frame is right-aligned at 237 px and centred vertically.
        promptX = 237 - hudSprites.width(4);
        promptY = (320 - hudSprites.height(4)) / 2;
        frameCounter = 0;
        app.drawSplash();
        hintQueue = new int[hintQueueSize];
        hintQueueCount = 0;
        hintTimer = -2;
        hintGrid = null;
        hintBarImage = GameMain.resources.getImage(15);
        mapObjects = new ImageBank("mapobjs");
        viewWidth = 240;
        viewHeight = 320;
        cameraLead = viewWidth / 3;
        // Pushes the camera's vertical target down by the height of the top HUD image plus its 4
        // px top margin.
        hudOffsetY = 4 + digitsImage.getHeight();
        // Vertical offset that centres the first player height in the 320 px view.
        centreOffsetY = (viewHeight - Enemy.playerHeights[0]) / 2;
        renderer = new Player(this);
        spriteRects = null;
        tileSpriteRects = null;
        spriteImages = null;
        tileSpriteImages = null;
        tileData = null;
        levelLoaded = false;
        app.drawSplash();
        bonusActive = false;
        bonusTexts = null;
        System.gc();
    }

    /**
     * Tears down everything the constructor created. The current level is cleared first, while the
     * actor lists it uses still exist. After this the world cannot render or load a level until it
     * is constructed again.
     */
    public static final void release() {
        if (levelLoaded)
            clearLevel();
        Player.release();
        renderer = null;
        hintFont.release();
        hintFont = null;
        hintDecoder.release();
        hintDecoder = null;
        textSheet.release();
        textSheet = null;
        dataLoader.release();
        dataLoader = null;
        mapObjects.release();
        mapObjects = null;
        hudSprites.release();
        hudSprites = null;
        hintQueue = null;
        hintGrid = null;
        infoImage = null;
        hintBarImage = null;
        digitsImage = null;
        digitFontImage = null;
        eventA = null;
        eventB = null;
        itemSlots = null;
        itemX = null;
        itemY = null;
        itemTimers = null;
        stageDigits = null;
        timeBarImage = null;
        bonusActive = false;
        bonusTexts = null;
        titleTextA = null;
        titleTextB = null;
        System.gc();
    }

    /**
     * Loads each image id from the bank once per level, keyed by its decimal string, so sprites
     * that repeat an id share one Image. loadLevel clears the table once both sprite lists are
     * read.
     */
    private static Image loadCachedImage(Hashtable cache, ImageBank bank, int id) {
        Image img = null;
        if (!cache.containsKey("" + id)) {
            img = bank.getImage(id);
            cache.put("" + id, img);
        } else {
            img = (Image) cache.get("" + id);
        }
        return img;
    }

    public static final int absValue(int i) {
        if (i < 0)
            return -i;
        return i;
    }

    /**
     * Cells outside the map read as 0, so the map edge never blocks movement here. Any exception
     * from the array access also yields 0.
     */
    private static int tileAt(int x, int y) {
        try {
            if (x <= -1 || x >= mapWidth || y <= -1 || y >= mapHeight) {
                return 0;
            }
            int index = x + y * mapWidth;
            return tileData[index];
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Limits a move of moveX px in direction dir (1 right, 2 left, 4 down, 8 up) and returns the
     * allowed distance. Actors in flagListJ may shorten it first, and the scan stops once it
     * reaches 0. The tile grid is then checked on the row or column the leading edge would enter,
     * and the move shrinks so the box stops next to a blocking tile.
     */
    public static final int clipMovement(int x, int y, int w, int h, int dir, int moveX, boolean useObjects) {
        int res = moveX;
        try {
            if (useObjects && flagCountJ > 0 && flagListJ != null) {
                for (int i = 0; i < flagCountJ; i++) {
                    res = flagListJ[i].clipMove(x, y, w, h, dir, res);
                    if (res == 0)
                        break;
                }
            }
        } catch (Exception e) {
        }
        // When an actor has already blocked the move entirely, the tile scan is skipped.
        if (res == 0)
            return res;
        try {
            switch (dir) {
            case 1: { // Right
                // For example x 80, w 20, move 10: the leading edge would reach column (110) / 22
                // = 5. If that column blocks, diff = 5 * 22 - 100 - 1 = 9, so the move is cut to 9
                // px.
                int col = (x + w + res) / 22;
                int r1 = y / 22;
                // The rows covered are every row from the top y to the bottom y + h, inclusive.
                int r2 = (y + h) / 22;
                // A target column outside the map leaves the move unchanged. Map borders do not
                // clip here.
                if (col <= -1 || col >= mapWidth)
                    break;
                // When the box sits in a single row, one cell decides; otherwise the first
                // blocking cell in the covered range is used.
                if ((r1 == r2) && ((tileAt(col, r1) & 1) != 0)) {
                    int diff = col * 22 - (x + w) - 1;
                    // A box already past the tile boundary is held in place rather than moved
                    // backwards.
                    if (diff < 0)
                        diff = 0;
                    res = diff > res ? res : diff;
                } else {
                    for (int i = r1; i < r2 + 1; i++) {
                        if (i <= -1 || i >= mapHeight || ((tileAt(col, i) & 1) == 0)) {
                            continue;
                        }
                        int diff = col * 22 - (x + w) - 1;
                        if (diff < 0)
                            diff = 0;
                        res = diff > res ? res : diff;
                        break;
                    }
                }
                break;
            }

            case 2: { // Left
                int col = (x - res) / 22;
                int r1 = y / 22;
                int r2 = (y + h) / 22;
                if (col <= -1 || col >= mapWidth) {
                    break;
                }
                if ((r1 == r2) && ((tileAt(col, r1) & 2) != 0)) {
                    // Allows movement only back to the left edge of the current tile. For example
                    // x 47, move 5: column 42 / 22 = 1 blocks, diff = 47 % 22 = 3, so x ends at
                    // 44.
                    int diff = x % 22;
                    if (diff < 0)
                        diff = 0;
                    res = diff > res ? res : diff;
                } else {
                    for (int i = r1; i < r2 + 1; i++) {
                        if (i <= -1 || i >= mapHeight) {
                            continue;
                        }
                        if ((tileAt(col, i) & 2) != 0) {
                            int diff = x % 22;
                            if (diff < 0)
                                diff = 0;
                            res = diff > res ? res : diff;
                            break;
                        }
                    }
                }
                break;
            }

            case 4: { // Down
                int row = (y + h + res) / 22;
                int c1 = x / 22;
                int c2 = (x + w) / 22;
                if (row <= -1 || row >= mapHeight) {
                    break;
                }
                if ((c1 == c2) && ((tileAt(c1, row) & 4) != 0)) {
                    // Stops the bottom edge one pixel above the blocking row's top. Unlike the
                    // horizontal cases, diff here is not raised to 0.
                    int diff = row * 22 - (y + h) - 1;
                    res = diff > res ? res : diff;
                } else {
                    for (int i = c1; i < c2 + 1; i++) {
                        if (i <= -1 || i >= mapWidth || ((tileAt(i, row) & 4) == 0)) {
                            continue;
                        }
                        int diff = row * 22 - (y + h) - 1;
                        res = diff > res ? res : diff;
                        break;
                    }
                }
                break;
            }

            case 8: { // Up
                int row = (y - res) / 22;
                int c1 = x / 22;
                int c2 = (x + w) / 22;
                if (row <= -1 || row >= mapHeight) {
                    break;
                }
                if ((c1 == c2) && ((tileAt(c1, row) & 8) != 0)) {
                    // Allows the top edge to move up to (row + 1) * 22 - 1, the last pixel of the
                    // blocking row. For example y 50, move 10: row 40 / 22 = 1, diff = 50 - 43 =
                    // 7.
                    int diff = y - ((row + 1) * 22 - 1);
                    res = diff > res ? res : diff;
                } else {
                    for (int col = c1; col < c2 + 1; col++) {
                        if (col <= -1 || col >= mapWidth) {
                            continue;
                        }
                        if ((tileAt(col, row) & 8) != 0) {
                            int diff = y - ((row + 1) * 22 - 1);
                            res = diff > res ? res : diff;
                            break;
                        }
                    }
                }
                break;
            }
            }
        } catch (Exception e) {
            return res;
        }
        return res;
    }

    /**
     * Drops queued and visible hints and returns the hint timer to idle.
     */
    private static void resetHints() {
        hintQueueCount = 0;
        hintGrid = null;
        hintTimer = -2;
    }

    /**
     * Queues a hint only while fewer than hintQueueSize are waiting, and silently drops it
     * otherwise. An idle timer is set to 0 so updateHintQueue shows it on the next frame; a
     * running timer is left alone.
     */
    public static final void queueHint(int hintId) {
        if (hintQueueCount < hintQueueSize) {
            hintQueue[hintQueueCount] = hintId;
            hintQueueCount++;
        }
        if (hintTimer == -2)
            hintTimer = 0;
    }

    /**
     * Modal text box that runs its own frame loop until fire is pressed or the app pauses. The
     * game world is drawn under it each frame. Text wraps to 232 px, and when it is taller than
     * 213 px it becomes scrollable with the up and down keys.
     */
    public static final void showTextPanel(int recordId) {
        int textLines[][] = textSheet.wrapText(dataLoader.readArray(recordId), 232);
        int lineCount = textLines.length;
        int visibleLines = lineCount;
        boolean scrollable = false;
        int arrowWidth = hintBarImage.getWidth() / 2;
        int arrowX = (240 - arrowWidth) / 2;
        int arrowHeight = hintBarImage.getHeight();
        int arrowY = 318 - arrowHeight;
        int animFrame = 0;
        int textHeight = lineCount * textSheet.lineHeight;
        // For example, lineHeight 10 and 30 lines gives 300 px, so visibleLines = 21 and the box
        // is 210 px high before the 4 px padding.
        if (textHeight > 213) {
            scrollable = true;
            visibleLines = 213 / textSheet.lineHeight;
            textHeight = visibleLines * textSheet.lineHeight;
        }
        textHeight += 4;
        // Centres the panel in the space above the arrow image at the bottom.
        int panelY = (arrowY - textHeight) / 2;
        int scrollOffset = 0;
        app.waitForKey(false);
        int done = 0;
        // render is called inside the loop with flushing disabled, so the panel is drawn on top
        // before this loop flushes the frame itself.
        drawLocked = true;
        while (done == 0) {
            int keys = app.getKeyBits();
            if ((keys & GameCanvas2.BIT_FIRE) != 0) {
                done = 1;
            }
            if (scrollable) {
                if ((keys & GameCanvas2.BIT_UP) != 0 && scrollOffset > 0) {
                    scrollOffset--;
                }
                if ((keys & GameCanvas2.BIT_DOWN) != 0 && scrollOffset + visibleLines < lineCount) {
                    scrollOffset++;
                }
            }
            render();
            screenGraphics.setClip(0, 0, 240, 320);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(2, panelY, 232, textHeight);
            screenGraphics.setColor(0xa0a0a0);
            screenGraphics.drawRect(2, panelY, 232, textHeight);
            // The arrow image holds two frames side by side; animFrame cycles 0 to 19, so each
            // frame shows for 10 iterations.
            int arrowFrame = animFrame / 10 % 2;
            screenGraphics.setClip(arrowX, arrowY, arrowWidth, arrowHeight);
            screenGraphics.drawImage(hintBarImage, arrowX - arrowWidth * arrowFrame, arrowY, 0);
            animFrame = (animFrame + 1) % 20;
            int logoX = (240 - GameMain.titleClipWidth) / 2;
            // Halves of the title image act as scroll markers: the left half above the panel when
            // lines are hidden above, the right half below it when lines remain below.
            if (scrollOffset > 0) {
                int logoTop = panelY - 2 - GameMain.titleClipHeight;
                screenGraphics.setClip(logoX, logoTop, GameMain.titleClipWidth, GameMain.titleClipHeight);
                screenGraphics.drawImage(GameMain.titleImage, logoX, logoTop, 0);
            }
            if (scrollOffset + visibleLines < lineCount) {
                int logoTop = panelY + textHeight + 2;
                screenGraphics.setClip(logoX, logoTop, GameMain.titleClipWidth, GameMain.titleClipHeight);
                screenGraphics.drawImage(GameMain.titleImage, logoX - GameMain.titleClipWidth, logoTop, 0);
            }
            int drawY = panelY + 2;
            for (int i = 0; i < visibleLines; i++) {
                int lineWidth = textSheet.textWidth(textLines[scrollOffset + i]);
                int lineX = (240 - lineWidth) / 2;
                textSheet.drawText(screenGraphics, lineX, drawY, 0, textLines[scrollOffset + i]);
                drawY += textSheet.lineHeight;
            }
            app.flushFrame();
            GameCanvas2.pause();
            // A pause ends the panel and sets pauseRequested so runGame opens the pause menu
            // afterwards.
            if (app.paused) {
                pauseRequested = true;
                done = 1;
            }
        }
        drawLocked = false;
        app.waitForKey(false);
        // Restarts the frame clock so the time spent in the panel does not count against the next
        // game frame.
        timer.frameStart = System.currentTimeMillis();
    }

    /**
     * Replaces the current level with map resource /map<mapNum>.bin. It reads, in order: a skipped
     * byte, width and height, background image id, two RGB colours, page and level numbers, bonus
     * count, the tile grid, two scenery sprite lists and the object records. The actor lists are
     * then built, music is chosen and the camera is snapped onto the player.
     */
    public static final void loadLevel(int mapNum) {
        levelId = mapNum;
        if (levelLoaded)
            clearLevel();
        cameraMode = 0;
        app.drawSplash();
        bonusActive = false;
        // Maps 50 to 53 show two bonus text lines instead of the stage caption; 50 and 51 share
        // the same pair of records.
        if (mapNum == 50 || mapNum == 51 || mapNum == 52 || mapNum == 53) {
            bonusActive = true;
            bonusTexts = new int[2][];
            bonusTextX = new int[2];
            int textIds[] = new int[2];
            switch (mapNum) {
            case 50:
            case 51:
                textIds[0] = 510;
                textIds[1] = 511;
                break;
            case 52:
                textIds[0] = 530;
                textIds[1] = 531;
                break;
            case 53:
                textIds[0] = 520;
                textIds[1] = 521;
                break;
            default:
                break;
            }
            DataLoader bonusLoader = new DataLoader(GameMain.resources, 5, textSheet);
            for (int i = 0; i < 2; i++) {
                bonusTexts[i] = bonusLoader.readArray(textIds[i]);
                bonusTextX[i] = (240 - textSheet.textWidth(bonusTexts[i])) / 2;
            }
            bonusLoader.release();
            app.drawSplash();
        }
        DataInputStream dataInputStream = new DataInputStream(
                NP.np.getClass().getResourceAsStream("/map" + mapNum + ".bin"));
        try {
            dataInputStream.readUnsignedByte();
            mapWidth = dataInputStream.readUnsignedByte();
            mapHeight = dataInputStream.readUnsignedByte();
            tileImage = mapObjects.getImage(dataInputStream.readUnsignedShort());
            tileImageWidth = tileImage.getWidth();
            tileImageHeight = tileImage.getHeight();
            // Centres the background strip vertically. render fills any space above it with
            // bgColorTop and below it with bgColorBottom.
            bgOffsetY = (320 - tileImage.getHeight()) / 2;
            bgColorTop = ((dataInputStream.readUnsignedByte() * 65536) + dataInputStream.readUnsignedByte() * 256)
                    + dataInputStream.readUnsignedByte();
            bgColorBottom = ((dataInputStream.readUnsignedByte() * 65536) + dataInputStream.readUnsignedByte() * 256)
                    + dataInputStream.readUnsignedByte();
            int pageNum = dataInputStream.readUnsignedByte();
            int levelNum = dataInputStream.readUnsignedByte();
            // Three glyphs for the separator plus one or two digits for each number. For example,
            // page 3, level 12 gives 6 glyphs: 3, gap, 13, gap, 1, 2.
            stageDigits = new int[3 + (pageNum > 9 ? 2 : 1) + (levelNum > 9 ? 2 : 1)];
            int digitCount = stageDigits.length;
            int digitsWidth = digitCount * digitWidth;
            stageDigitX = (240 - digitsWidth) / 2;
            int idx = 0;
            if (pageNum > 9) {
                stageDigits[idx++] = pageNum / 10;
            }
            stageDigits[idx++] = pageNum % 10;
            stageDigits[idx++] = 14;
            stageDigits[idx++] = 13; // Separator character
            stageDigits[idx++] = 14;
            if (levelNum > 9) {
                stageDigits[idx++] = levelNum / 10;
            }
            stageDigits[idx] = levelNum % 10;
            levelTimer = 45;
            bonusCount = dataInputStream.readUnsignedByte();
            worldWidth = mapWidth * 22;
            worldHeight = mapHeight * 22;
            // A map shorter than the screen gets a fixed negative camera y. For example mapHeight
            // 10 is 220 px, giving cameraDir = -(100 / 2) = -50.
            if (worldHeight < viewHeight) {
                cameraDir = -((viewHeight - worldHeight) / 2);
            } else {
                cameraDir = 1;
            }
            app.drawSplash();
            tileData = new byte[mapWidth * mapHeight];
            dataInputStream.read(tileData, 0, mapWidth * mapHeight);
            app.drawSplash();
            Hashtable imgCacheTable = new Hashtable();
            // Each scenery entry is an image id followed by world x and y as unsigned shorts. The
            // size comes from the loaded image.
            spriteCount = dataInputStream.readUnsignedByte();
            if (spriteCount > 0) {
                spriteRects = new int[spriteCount * 4];
                spriteImages = new Image[spriteCount];
                for (int a = 0; a < spriteCount; a++) {
                    spriteImages[a] = loadCachedImage(imgCacheTable, mapObjects, dataInputStream.readUnsignedShort());
                    spriteRects[a * 4] = dataInputStream.readUnsignedShort();
                    spriteRects[a * 4 + 1] = dataInputStream.readUnsignedShort();
                    spriteRects[a * 4 + 2] = spriteImages[a].getWidth();
                    spriteRects[a * 4 + 3] = spriteImages[a].getHeight();
                    app.drawSplash();
                }
            }
            tileSpriteCount = dataInputStream.readUnsignedByte();
            if (tileSpriteCount > 0) {
                tileSpriteRects = new int[tileSpriteCount * 4];
                tileSpriteImages = new Image[tileSpriteCount];
                for (int a = 0; a < tileSpriteCount; a++) {
                    tileSpriteImages[a] = loadCachedImage(imgCacheTable, mapObjects, dataInputStream.readUnsignedShort());
                    tileSpriteRects[a * 4] = dataInputStream.readUnsignedShort();
                    tileSpriteRects[a * 4 + 1] = dataInputStream.readUnsignedShort();
                    tileSpriteRects[a * 4 + 2] = tileSpriteImages[a].getWidth();
                    tileSpriteRects[a * 4 + 3] = tileSpriteImages[a].getHeight();
                    app.drawSplash();
                }
            }
            // Emptying the cache drops its references; the images stay alive through spriteImages
            // and tileSpriteImages.
            imgCacheTable.clear();
            System.gc();
            // Counters must be zero before the object records are read, since countEventFlags only
            // adds.
            flagCountB = 0;
            flagCountA = 0;
            flagCountD = 0;
            flagCountE = 0;
            flagCountC = 0;
            flagCountF = 0;
            flagCountG = 0;
            flagCountH = 0;
            flagCountI = 0;
            flagCountJ = 0;
            int objCount = dataInputStream.readUnsignedByte();
            objects = new Actor[objCount - 1];

            // Each record starts with a type byte that picks the actor class, and the actor's load
            // reads the rest. Types not listed read nothing more and leave the slot null.
            for (int i = 0; i < objCount; i++) {
                int objType = dataInputStream.readUnsignedByte();
                if (objType == 1) {
                    PatrolActor actor = new PatrolActor();
                    actor.load(dataInputStream);
                    objects[i] = actor;
                    countEventFlags(actor);
                } else if (objType == 11) {
                    Settings actor = new Settings();
                    actor.load(dataInputStream);
                    objects[i] = actor;
                    countEventFlags(actor);
                } else if (objType == 14) {
                    Coin actor = new Coin();
                    actor.load(dataInputStream);
                    objects[i] = actor;
                    countEventFlags(actor);
                } else if (objType == 15) {
                    BounceActor actor = new BounceActor();
                    actor.load(dataInputStream);
                    objects[i] = actor;
                    countEventFlags(actor);
                } else if (objType == 25) {
                    SpikeActor actor = new SpikeActor();
                    actor.load(dataInputStream);
                    objects[i] = actor;
                    countEventFlags(actor);
                } else if (objType == 26) {
                    FloatActor actor = new FloatActor();
                    actor.load(dataInputStream);
                    objects[i] = actor;
                    countEventFlags(actor);
                } else if (objType == 27) {
                    ShooterActor actor = new ShooterActor();
                    actor.load(dataInputStream);
                    objects[i] = actor;
                    countEventFlags(actor);
                } else if (objType == 28) {
                    CrawlerActor actor = new CrawlerActor();
                    actor.load(dataInputStream);
                    objects[i] = actor;
                    countEventFlags(actor);
                } else if (objType == 29) {
                    SwingActor actor = new SwingActor();
                    actor.load(dataInputStream);
                    objects[i] = actor;
                    countEventFlags(actor);
                } else if (objType == 30) {
                    TextRenderer actor = new TextRenderer();
                    actor.load(dataInputStream);
                    objects[i] = actor;
                    countEventFlags(actor);
                } else if (objType == 31) {
                    TurretActor actor = new TurretActor();
                    actor.load(dataInputStream);
                    objects[i] = actor;
                    countEventFlags(actor);
                } else if (objType == 32) {
                    RollerActor actor = new RollerActor();
                    actor.load(dataInputStream);
                    objects[i] = actor;
                    countEventFlags(actor);
                } else if (objType == 33) {
                    CrusherActor actor = new CrusherActor();
                    actor.load(dataInputStream);
                    objects[i] = actor;
                    countEventFlags(actor);
                } else if (objType == 34) {
                    GameListener actor = new GameListener();
                    actor.load(dataInputStream);
                    objects[i] = actor;
                    countEventFlags(actor);
                } else if (objType == 36) {
                    HazardLayer actor = new HazardLayer();
                    actor.load(dataInputStream);
                    objects[i] = actor;
                    countEventFlags(actor);
                } else if (objType == 37) {
                    FallerActor actor = new FallerActor();
                    actor.load(dataInputStream);
                    objects[i] = actor;
                    countEventFlags(actor);
                } else if (objType == 38) {
                    ChaserActor actor = new ChaserActor();
                    actor.load(dataInputStream);
                    objects[i] = actor;
                    countEventFlags(actor);
                } else if (objType == 40) {
                    SpringActor actor = new SpringActor();
                    actor.load(dataInputStream);
                    objects[i] = actor;
                    countEventFlags(actor);
                } else if (objType == 51) {
                    // Only the last type-51 and type-54 object in a map stays in eventA and
                    // eventB.
                    eventA = new TriggerActor();
                    eventA.load(dataInputStream);
                    objects[i] = eventA;
                    countEventFlags(eventA);
                } else if (objType == 54) {
                    eventB = new PlayerSprite();
                    eventB.load(dataInputStream);
                    objects[i] = eventB;
                    countEventFlags(eventB);
                } else if (objType == 254) { /* Level exit */
                    Player.nextMap = dataInputStream.readUnsignedByte();
                    exitX = dataInputStream.readUnsignedShort();
                    exitY = dataInputStream.readUnsignedShort();
                }
                app.drawSplash();
            }
            // Filtered lists are built after all objects exist, each sized by the counts from
            // countEventFlags. Bit 0x100 is filtered but its result is not stored.
            flagListA = filterEvents(1, flagCountA);
            flagListB = filterEvents(2, flagCountB);
            flagListD = filterEvents(128, flagCountD);
            flagListE = filterEvents(8, flagCountE);
            flagListC = filterEvents(4, flagCountC);
            flagListF = filterEvents(16, flagCountF);
            flagListG = filterEvents(32, flagCountG);
            flagListH = filterEvents(64, flagCountH);
            filterEvents(256, flagCountI);
            flagListJ = filterEvents(512, flagCountJ);

            Player.reset();
            livesAnimFrame = livesAnimMax;
            app.drawSplash();
            soundId1 = -1;
            soundId2 = -1;
            // Music is not loaded while the intro runs, since the intro loads its own. A plain
            // level loads four tracks plus a final one whose index goes to soundId2. A level with
            // eventA or eventB loads one track whose index goes to soundId1, and eventA's track
            // wins when both exist.
            if (!menuMode) {
                int trackCount = 0;
                if ((eventB == null) && (eventA == null)) {
                    trackCount = 4;
                }
                trackCount = trackCount + 1;
                int trackIds[] = new int[trackCount];
                if ((eventB == null) && (eventA == null)) {
                    trackIds[0] = 79;
                    trackIds[1] = 80;
                    trackIds[2] = 81;
                    trackIds[3] = 82;
                }
                if ((eventB == null) && (eventA == null)) {
                    soundId2 = trackCount - 1;
                    trackIds[soundId2] = 75;
                } else {
                    soundId1 = trackCount - 1;
                    if (eventB != null) {
                        trackIds[soundId1] = 84;
                    }
                    if (eventA != null) {
                        trackIds[soundId1] = 83;
                    }
                }
                GameMain.music.loadAssets(GameMain.resources, trackIds);
            }
            levelLoaded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            dataInputStream.close();
        } catch (Exception e) {
        }
        pauseRequested = false;
        renderFlags = 3;
        skipIntro = false;
        updateScoreDigits();
        activeEventSlot = -1;
        Player.state = 0;
        Player.pose = 0;
        Player.reset();
        Player.stateTimer = 0;
        // updateCamera runs, the camera is snapped onto the target, then it runs again so velocity
        // clamps and the background offset match the snapped position.
        updateCamera();
        cameraX = targetCameraX;
        cameraY = targetCameraY;
        updateCamera();
        renderFlags = 3;
    }

    /**
     * Stops music and drops all per-level data, releasing every actor. It reads objects.length, so
     * objects must be set, as it is after loadLevel has run.
     */
    public static final void clearLevel() {
        GameMain.music.stopAll();
        for (int i = 0; i < 10; i++) {
            itemTimers[i] = -1;
            itemSlots[i][0] = 0;
            itemSlots[i][1] = 0;
        }
        resetHints();
        if ((spriteImages != null) && (spriteImages.length > 0)) {
            for (int i = 0; i < spriteImages.length; i++) {
                spriteImages[i] = null;
            }
        }
        if ((tileSpriteImages != null) && (tileSpriteImages.length > 0)) {
            for (int i = 0; i < tileSpriteImages.length; i++) {
                tileSpriteImages[i] = null;
            }
        }
        spriteRects = null;
        tileSpriteRects = null;
        spriteImages = null;
        tileSpriteImages = null;
        tileData = null;
        tileImage = null;
        levelLoaded = false;
        int count = objects.length;
        for (int i = 0; i < count; i++) {
            if (objects[i] != null) {
                objects[i].release();
                objects[i] = null;
            }
        }
        objects = null;
        flagListB = null;
        flagListA = null;
        flagListD = null;
        flagListE = null;
        flagListC = null;
        flagListF = null;
        flagListG = null;
        flagListH = null;
        flagListJ = null;
        activeEventSlot = -1;
        eventA = null;
        eventB = null;
        bonusActive = false;
        if ((bonusTexts != null) && (bonusTexts.length > 1)) {
            for (int i = 0; i < bonusTexts.length; i++) {
                bonusTexts[i] = null;
            }
        }
        bonusTexts = null;
        bonusTextX = null;
    }

    /**
     * Rebuilds scoreDigits from score. Slots 4 to 7 always hold the last two digits and two fixed
     * glyphs. Scores above 99 also fill slots 0 to 3. Leading zeros in the thousands and tens
     * places become gaps, and a zero score leaves everything blank.
     */
    private static void updateScoreDigits() {
        for (int i = 0; i < scoreDigitCount; i++) {
            scoreDigits[i] = 14;
        }
        if (score > 0) {
            int val = score;
            // For example score 1234 gives slots 0 to 3 = 1, 2, 10, 12, leaving val 34 for slots 4
            // to 7 = 3, 4, 11, 12. val / 1000 fits in one glyph because addScore caps the score at
            // 9999.
            if (val > 99) {
                scoreDigits[3] = 12;
                scoreDigits[2] = 10;
                scoreDigits[1] = val / 100 % 10;
                scoreDigits[0] = val / 1000;
                val %= 100;
                if (scoreDigits[0] == 0)
                    scoreDigits[0] = 14;
            }
            int digitIdx = 7;
            scoreDigits[digitIdx--] = 12;
            scoreDigits[digitIdx--] = 11;
            scoreDigits[digitIdx--] = val % 10;
            scoreDigits[digitIdx] = val / 10;
            if (scoreDigits[digitIdx] == 0) {
                scoreDigits[digitIdx] = 14;
            }
        }
    }

    /**
     * Adds or subtracts, then clamps to 0 to 9999 and rebuilds the digit glyphs.
     */
    public static final void addScore(int amount, boolean add) {
        if (add) {
            score += amount;
        } else {
            score -= amount;
        }
        if (score < 0)
            score = 0;
        if (score > 9999)
            score = 9999;
        updateScoreDigits();
    }

    /**
     * Starts a floating two-digit number at world x, y, using the first free of the ten slots, or
     * slot 0 if none is free. Only num % 100 is shown: 250 shows 5 and 0, and 7 shows a blank then
     * 7. Every call also adds 16 frames of blinking to the score icon.
     */
    public static final void spawnDigitEffect(int x, int y, int num) {
        int slot = 0;
        for (int i = 0; i < 10; i++) {
            if (itemTimers[i] == -1) {
                slot = i;
                break;
            }
        }
        int tens = num % 100 / 10;
        int ones = num % 10;
        if (tens == 0)
            tens = 14;
        if (tens + ones > 0) {
            itemTimers[slot] = 20;
            itemX[slot] = x;
            itemY[slot] = y;
            itemSlots[slot][0] = tens;
            itemSlots[slot][1] = ones;
        }
        blinkCounter += 16;
    }

    /**
     * Adding a life above 9 keeps 9 and returns false. Removing a life refills the icon count to
     * 3.
     */
    public static final boolean changeLives(boolean increment) {
        if (increment) {
            lives++;
            if (lives > 9) {
                lives = 9;
                return false;
            }
        } else {
            lives--;
            startLives = 3;
            currentLives = startLives;
        }
        return true;
    }

    /**
     * Each hit removes one icon. For example, going from 3 to 2 icons plays the loss animation at
     * x 53 + 2 * lifeIconWidth, where the removed icon was. Going below zero costs a life and
     * starts the respawn wait through stateCode handling in updateFrame.
     */
    public static final void loseLife() {
        currentLives--;
        if (currentLives > -1) {
            livesX = 53 + lifeIconWidth * currentLives;
            livesAnimFrame = 0;
        }
        if (currentLives < 0) {
            changeLives(false);
            Player.stateTimer = 31;
            respawnTimer = 20;
            gameOver = true;
        }
    }

    /**
     * Sound effects are skipped on levels with eventA or eventB and while the intro runs.
     */
    public static final void playSound(int soundId) {
        if ((eventB == null) && (eventA == null) && !menuMode) {
            GameMain.music.playSound(soundId, 1, NP.np.sound);
        }
    }

    /**
     * Draws entries whose rectangle overlaps the 240 x 320 screen after subtracting the camera
     * position. Nothing is drawn when count is 0, so the null arrays of an empty list are never
     * touched.
     */
    public static final void drawSprites(int count, int rects[], Image images[]) {
        for (int i = 0; i < count; i++) {
            int destX = rects[i * 4] - cameraX;
            int destY = rects[i * 4 + 1] - cameraY;
            int width = rects[i * 4 + 2];
            int height = rects[i * 4 + 3];
            if (destX < 240 && 0 < destX + width && destY < 320 && 0 < destY + height) {
                screenGraphics.drawImage(images[i], destX, destY, 0);
            }
        }
    }

    /**
     * Draws the background, actors and HUD as selected by renderFlags, then flushes the frame unless drawing is
     * locked.
     */

    public static final void render() {
        // Layers are drawn back to front: colour fills and background, scenery, D actors, player,
        // exit, E actors, foreground scenery, G actors, floating digits and then the HUD.
        int aa;
        screenGraphics.setClip(0, 0, 240, 320);
        if ((renderFlags & 1) != 0) {
            if (bgOffsetY > 0) {
                screenGraphics.setColor(bgColorTop);
                screenGraphics.fillRect(0, 0, 240, bgOffsetY);
            }
            // Starts one tile width further left when the offset is positive, so no gap shows at
            // the left edge.
            for (aa = bgOffsetX > 0 ? bgOffsetX - tileImageWidth : bgOffsetX; aa < 240; aa += tileImageWidth) {
                screenGraphics.drawImage(tileImage, aa, bgOffsetY, 0);
            }
            if ((320 - bgOffsetY - tileImageHeight) > 0) {
                screenGraphics.setColor(bgColorBottom);
                screenGraphics.fillRect(0, bgOffsetY + tileImageHeight, 240, 320 - bgOffsetY - tileImageHeight);
            }
            drawSprites(spriteCount, spriteRects, spriteImages);
            if ((flagListD != null) && (flagListD.length > 0)) {
                for (int a = 0; a < flagCountD; a++) {
                    flagListD[a].drawBack();
                }
            }
        } else {
            screenGraphics.setColor(0x000000);
            screenGraphics.fillRect(0, 0, 240, 320);
        }
        if ((renderFlags & 2) != 0) {
            Player.draw();
        }
        if ((renderFlags & 1) != 0) {
            if (!menuMode && (exitX < (cameraX + viewWidth)) && (cameraX < exitX + exitWidth) && (exitY < cameraY + viewHeight)
                    && (cameraY < exitY + exitHeight)) {
                hudSprites.draw(screenGraphics, 0, 0, 0, exitX - cameraX, exitY - cameraY);
            }
            if ((flagListE != null) && (flagListE.length > 0)) {
                for (aa = 0; aa < flagCountE; aa++) {
                    flagListE[aa].drawFront();
                }
            }
            screenGraphics.setClip(0, 0, 240, 320);
            drawSprites(tileSpriteCount, tileSpriteRects, tileSpriteImages);
            if ((flagListG != null) && (flagListG.length > 0)) {
                for (aa = 0; aa < flagCountG; aa++) {
                    flagListG[aa].drawOver();
                }
            }
            if (!menuMode) {
                // Each glyph is drawn by clipping to one cell and shifting the font image left by
                // index * digitWidth. A tens value of 14 is skipped.
                for (aa = 0; aa < 10; aa++) { // Draw the "bonus" numbers
                    if (itemTimers[aa] > -1) {
                        int destX = itemX[aa] - cameraX;
                        int destY = itemY[aa] - cameraY;
                        if (itemSlots[aa][0] < 14) {
                            screenGraphics.setClip(destX, destY, digitWidth, digitHeight);
                            screenGraphics.drawImage(digitFontImage, destX - itemSlots[aa][0] * digitWidth, destY, 0);
                        }
                        if (itemSlots[aa][1] < 13) {
                            screenGraphics.setClip(destX + digitWidth, destY, digitWidth, digitHeight);
                            screenGraphics.drawImage(digitFontImage, (destX + digitWidth) - itemSlots[aa][1] * digitWidth, destY, 0);
                        }
                    }
                }
            }

            screenGraphics.setClip(0, 0, 240, 320);
            screenGraphics.drawImage(digitsImage, 0, 4, 0);

            // Starts at the rightmost digit cell. Drawn glyphs step left by a full width and
            // blanks by half, so lastDigitX ends at the leftmost digit actually drawn.
            int digitX = 165 + ((scoreDigitCount - 1) * digitWidth);
            int digitY = 24;
            int lastDigitX = -1;

            // Draw the score in the top right corner
            for (aa = scoreDigitCount - 1; aa > -1; aa--) {
                if (scoreDigits[aa] < 14) {
                    screenGraphics.setClip(digitX, digitY, digitWidth, digitHeight);
                    screenGraphics.drawImage(digitFontImage, digitX - scoreDigits[aa] * digitWidth, digitY, 0);
                    lastDigitX = digitX;
                    digitX -= digitWidth;
                } else {
                    digitX -= digitHalfWidth;
                }
            }
            // While blinkCounter is running, the icon is hidden whenever blinkCounter / 4 is odd.
            // For example, it is hidden for values 15 to 12 and shown for 11 to 8.
            if (!menuMode && ((blinkCounter == -1) || ((blinkCounter / 4) % 2 == 0)) && lastDigitX > -1) {
                lastDigitX -= hudSprites.width(3) + digitHalfWidth;
                int frameIdx = blinkTimer < hudSprites.getSequenceLength(2) ? blinkTimer : 0;
                hudSprites.draw(screenGraphics, 3, 0, frameIdx, lastDigitX, 21);
            }

            // Draw the "lives" without the animation
            if (!gameOver) {
                // Icons are placed 11 px apart from x 53 and are hidden once the game is over.
                digitX = 53;
                for (aa = 0; aa < currentLives; aa++) {
                    hudSprites.draw(screenGraphics, 1, 0, 0, digitX, 10);
                    digitX += 11;
                }
            }
            if (livesAnimFrame < livesAnimMax) {
                hudSprites.draw(screenGraphics, 2, 0, livesAnimFrame, livesX, 10);
            }
            // lives and maxLives are drawn as single glyphs at x 60 and x 90.
            screenGraphics.setClip(60, digitY, digitWidth, digitHeight);
            screenGraphics.drawImage(digitFontImage, 60 - lives * digitWidth, digitY, 0);
            screenGraphics.setClip(90, digitY, digitWidth, digitHeight);

            screenGraphics.drawImage(digitFontImage, 90 - maxLives * digitWidth, digitY, 0);
            // A visible hint draws over the info image, with one pixel of spacing between lines.
            if (hintGrid != null) {
                screenGraphics.setClip(0, 0, 240, 320);
                screenGraphics.drawImage(infoImage, 20, 26, 0);
                for (int i = 0; i < hintRows; i++) {
                    hintFont.drawText(screenGraphics, 25, 40 + (i * (hintFont.lineHeight + 1)), 0, hintGrid[i]);
                }
            }
            // The idle prompt appears after 3000 ms without input. Its x bobs by an offset indexed
            // by frameCounter.
            if (timer.frameStart - lastInputTime > 3000L && !menuMode && (eventB == null)) {
                hudSprites.draw(screenGraphics, 4, 0, 0, promptX + Enemy.bobOffsets[frameCounter], promptY);
                screenGraphics.setClip(0, 0, 240, 320);
                screenGraphics.drawImage(timeBarImage, 2, 318 - timeBarImage.getHeight(), 0);
            }
            // A finished level with bonusCount above zero shows title line A, the count in one or
            // two digits and title line B. Otherwise, while levelTimer runs, the stage caption or
            // the bonus map's two lines are shown.
            if (levelTimer > -1 || stateCode == 1) {
                if (stateCode == 1) {
                    if (bonusCount > 0) {
                        int textAreaY = (320 - digitHeight - textSheet.lineHeight * 4) / 2;
                        textSheet.drawText(screenGraphics, textX, textAreaY, 0, titleTextA);
                        digitY = (textAreaY + textSheet.lineHeight * 2);
                        digitX = (240 - (bonusCount > 9 ? 2 : 1) * digitWidth) / 2;
                        if (bonusCount > 9) {
                            screenGraphics.setClip(digitX, digitY, digitWidth, digitHeight);
                            screenGraphics.drawImage(digitFontImage, digitX - digitWidth * (bonusCount / 10), digitY, 0);
                            digitX += digitWidth;
                        }
                        screenGraphics.setClip(digitX, digitY, digitWidth, digitHeight);
                        screenGraphics.drawImage(digitFontImage, digitX - digitWidth * (bonusCount % 10), digitY, 0);
                        textAreaY = digitY + (digitHeight + textSheet.lineHeight);
                        textSheet.drawText(screenGraphics, secondTextX, textAreaY, 0, titleTextB);
                    }
                } else {
                    if (bonusActive) {
                        screenGraphics.setClip(0, 0, 240, 320);
                        textSheet.drawText(screenGraphics, bonusTextX[0], textY, 0, bonusTexts[0]);
                        textSheet.drawText(screenGraphics, bonusTextX[1], textY + digitHeight * 2, 0, bonusTexts[1]);
                    } else {
                        textSheet.drawText(screenGraphics, textX, textY, 0, titleTextA);
                        aa = stageDigits.length;
                        for (int a = 0; a < aa; a++) {
                            if (stageDigits[a] < 14) {
                                screenGraphics.setClip(stageDigitX + a * digitWidth, textY + digitHeight * 2, digitWidth, digitHeight);
                                screenGraphics.drawImage(digitFontImage, (stageDigitX + a * digitWidth) - stageDigits[a] * digitWidth,
                                        textY + digitHeight * 2, 0);
                            }
                        }
                    }
                }
            }
        } // (renderFlags & 1) != 0
        // Flushing is left to the caller while drawLocked is set.
        if (!drawLocked)
            app.flushFrame();
    }

    /**
     * Moves the camera toward a target derived from the player and the camera mode, using a
     * velocity that changes by 3 per frame up to 15. It then applies any shake and updates the
     * parallax offset. Mode 3 returns at once, leaving camera and background untouched for
     * scripted moves.
     */
    public static final void updateCamera() {
        if (cameraMode == 3) {
            return;
        }
        if (cameraMode == 0) {
            // Facing 1 puts the player 2 * cameraLead (160 px) from the left edge; facing 2 puts
            // them 18 px past one lead (80 px) from it.
            if (Player.facing == 1) {
                targetCameraX = Player.posX - 2 * cameraLead;
            } else if (Player.facing == 2) {
                targetCameraX = 18 + Player.posX - cameraLead;
            }
        } else if (cameraMode == 1) {
            targetCameraX = Player.posX - 2 * cameraLead;
        } else if (cameraMode == 2) {
            targetCameraX = Player.posX - 111;
        }
        // The player sits centred in the view, pushed down by the height of the HUD.
        targetCameraY = Player.posY - centreOffsetY - hudOffsetY;
        if (cameraX != targetCameraX || cameraY != targetCameraY) {
            if (targetCameraX < 0) {
                targetCameraX = 0;
            } else if (targetCameraX + viewWidth > worldWidth) {
                targetCameraX = worldWidth - viewWidth;
            }
            // Close enough at minimum speed: snap to the target so the camera does not step back
            // and forth around it.
            if (absValue(targetCameraX - cameraX) < 3 && absValue(cameraVelX) == 3) {
                cameraX = targetCameraX;
                cameraVelX = 0;
            }
            if (cameraDir > 0) {
                if (targetCameraY < 0) {
                    targetCameraY = 0;
                } else if (targetCameraY + viewHeight > worldHeight) {
                    targetCameraY = worldHeight - viewHeight;
                }
            } else {
                targetCameraY = cameraDir;
            }
            // Braking rule: the camera slows when the remaining distance is below twice its speed,
            // and speeds up when it is above. For example, from 100 px away and at rest the speed
            // goes 3, 6, 9, 12, 15. It drops back once fewer than 30 px remain.
            if (targetCameraY - cameraY < cameraVelY * 2 && cameraVelY > -15) {
                cameraVelY -= 3;
            } else if (targetCameraY - cameraY > cameraVelY * 2 && cameraVelY < 15) {
                cameraVelY += 3;
            }
            if (targetCameraX - cameraX < cameraVelX * 2 && cameraVelX > -15) {
                cameraVelX -= 3;
            } else if (targetCameraX - cameraX > cameraVelX * 2 && cameraVelX < 15) {
                cameraVelX += 3;
            }
            if (absValue(targetCameraY - cameraY) < 3 && absValue(cameraVelY) == 3) {
                cameraY = targetCameraY;
                cameraVelY = 0;
            }
            cameraX += cameraVelX;
            cameraY += cameraVelY;
            // The moved camera is clamped to the world again, since the velocity step can
            // overshoot the clamped target.
            if (cameraX < 0) {
                cameraX = 0;
            } else if (cameraX + viewWidth > worldWidth) {
                cameraX = worldWidth - viewWidth;
            }
            if (cameraDir > 0) {
                if (cameraY < 0) {
                    cameraY = 0;
                } else if (cameraY + viewHeight > worldHeight) {
                    cameraY = worldHeight - viewHeight;
                }
            }
        }
        // The random shake uses bit 0 of the random value for x direction and bit 1 for y. On
        // short maps (cameraDir not positive) the y shake only goes downward.
        if (shakeTicks > 0) {
            if (scrollDir == -1) {
                int rnd = app.nextRandom(4);
                if ((rnd & 1) == 0) {
                    cameraX -= shakeTicks;
                } else {
                    cameraX += shakeTicks;
                }
                if ((rnd & 2) == 0 && cameraDir > 0) {
                    cameraY -= shakeTicks;
                } else {
                    cameraY += shakeTicks;
                }
            } else {
                // dirDX and dirDY describe eight directions clockwise from up, with y growing
                // downward.
                cameraX += dirDX[scrollDir] * shakeTicks;
                cameraY += dirDY[scrollDir] * shakeTicks;
            }
            shakeTicks--;
        }
        // The background scrolls at half the camera speed and wraps by its width. For example,
        // cameraX 500 with a 200 px image gives -250, then -50.
        bgOffsetX = -(cameraX / 2);
        while (bgOffsetX < -tileImageWidth) {
            bgOffsetX += tileImageWidth;
        }
    }

    /**
     * Asks each flag-0x1 actor to probe the box, and returns the first non-zero answer or 0 when
     * none respond.
     */
    public static final int getDisplayTraitsA(int x, int y, int w, int h, int dir) {
        int res = 0;
        if ((flagListA != null) && (flagListA.length > 0)) {
            for (int i = 0; i < flagCountA; i++) {
                res = flagListA[i].probe(x, y, w, h, dir);
                if (res != 0)
                    break;
            }
        }
        return res;
    }

    /**
     * Combines the answers of all flag-0x2 actors with bitwise OR; the last parameter is ignored.
     */
    public static final int getDisplayTraitsB(int x, int y, int w, int h, int unused) {
        int res = 0;
        if ((flagListB != null) && (flagListB.length > 0)) {
            for (int i = 0; i < flagCountB; i++) {
                res |= flagListB[i].probeOverlap(x, y, w, h);
            }
        }
        return res;
    }

    /**
     * Same first-answer-wins probe as getDisplayTraitsA, but over the flag-0x10 list.
     */
    public static final int getDisplayTraitsC(int x, int y, int w, int h, int dir) {
        int res = 0;
        if ((flagListF != null) && (flagListF.length > 0)) {
            for (int i = 0; i < flagCountF; i++) {
                res = flagListF[i].probeAlt(x, y, w, h, dir);
                if (res != 0) {
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Steps the hint display once per frame. A hint is shown for 30 frames, then an 8-frame blank
     * gap follows before the next queued hint, and the timer returns to idle when the queue is
     * empty. For example, queueHint on an idle queue sets the timer to 0, so the hint appears on
     * the next call.
     */
    private static void updateHintQueue() {
        if (hintTimer > -2) {
            if (hintTimer > 0) {
                hintTimer--;
                return;
            }
            if (hintGrid != null) {
                hintGrid = null;
                hintTimer = 8;
            } else if (hintQueueCount > 0) {
                hintTimer = 30;
                // The oldest hint is taken from the front, wrapped to 196 px, and the remaining
                // entries are shifted down one place.
                hintGrid = hintFont.wrapText(hintDecoder.readArray(hintQueue[0]), 196);
                hintRows = hintGrid.length;
                hintQueueCount--;
                if (hintQueueCount > 0) {
                    for (int i = 0; i < hintQueueCount; i++) {
                        hintQueue[i] = hintQueue[i + 1];
                    }
                }
            } else {
                hintGrid = null;
                hintTimer = -2;
            }
        }
    }

    /**
     * Shows a full-screen message until fire or the left soft key is pressed. Game over uses
     * record 42, fewer than 2 lives uses record 41, and any other case uses record 40 ending in
     * the lives digit.
     */
    private static void showResultScreen(boolean gameEnded) {
        // A font and text loader are created just for this screen and released before it returns.
        BitmapFont font = new BitmapFont(GameMain.resources, 13, 12);
        DataLoader textLoader = new DataLoader(GameMain.resources, 87, null);
        int resultText[];
        if (gameEnded) {
            resultText = textLoader.readArray(42);
        } else if (lives < 2) {
            resultText = textLoader.readArray(41);
        } else {
            resultText = textLoader.readArray(40);
            // The last character shows the remaining lives as a digit
            resultText[resultText.length - 1] = 48 + lives;
        }
        int lines[][] = font.wrapText(resultText, 240);
        int lineCount = lines.length;
        int footer[] = textLoader.readArray(2);
        int footerEncoded[] = font.toGlyphs(footer);
        // Centres the wrapped lines vertically; the footer line sits at the bottom-left corner.
        int startY = (320 - font.lineHeight * lineCount) / 2;

        app.waitForKey(false);
        boolean done = false;
        while (!done) {
            int keys = app.getKeyBits();
            if ((keys & GameCanvas2.BIT_FIRE) != 0) {
                done = true;
            }
            if (app.leftSoftHeld) {
                done = true;
            }
            screenGraphics.setClip(0, 0, 240, 320);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 320);
            int y = startY;
            for (int i = 0; i < lineCount; i++) {
                int x = (240 - font.textWidth(lines[i])) / 2;
                font.drawText(screenGraphics, x, y, 0, lines[i]);
                y += font.lineHeight;
            }
            int fx = 2;
            font.drawText(screenGraphics, fx, 318 - font.lineHeight, 0, footerEncoded);
            app.flushFrame();
            GameCanvas2.pause();
        }
        font.release();
        textLoader.release();
        app.waitForKey(false);
    }

    /**
     * Each active digit effect rises 2 px per frame and sways sideways by 4 times a drift table
     * entry. A slot started at 20 is freed after 21 updates, when its timer reaches -1.
     */
    private static void updateEffects() {
        for (int i = 0; i < 10; i++) {
            if (itemTimers[i] > -1) {
                itemY[i] -= 2;
                itemX[i] += 4 * Enemy.driftTable[itemTimers[i] % Enemy.driftLength];
                itemTimers[i]--;
            }
        }
        if (blinkCounter > -1) {
            blinkCounter--;
        }
    }

    /**
     * Advances the world by one frame with the given direction code. In stateCode 2 it waits for
     * respawnTimer to expire and the player's stateTimer to pass 30. It then ends the game if no
     * lives remain, or resets the player and camera and shows the lives screen. Until then the
     * normal update below keeps running.
     */
    public static final void updateFrame(int playerKeys) {
        if (stateCode == 2) {
            respawnTimer--;
            if (respawnTimer < 0 && Player.stateTimer > 30) {
                if (lives < 1) {
                    stateCode = 3;
                    return;
                }
                stateCode = 0;
                if (activeEventSlot == 0 && eventA != null) {
                    eventA.trigger();
                }
                activeEventSlot = -1;
                Player.state = 0;
                Player.pose = 0;
                Player.reset();
                Player.stateTimer = 0;
                updateCamera();
                cameraX = targetCameraX;
                cameraY = targetCameraY;
                updateCamera();
                renderFlags = 3;
                showResultScreen(false);
                // Restarts the frame clock after the modal lives screen so its time is not charged
                // to the game.
                timer.startFrame();
                return;
            }
        }
        // Player first, then flag-0x4 actors, so actors tick against the player's new position
        // before the camera follows.
        Player.step(playerKeys);
        if ((flagListC != null) && (flagListC.length > 0)) {
            for (int i = 0; i < flagCountC; i++) {
                flagListC[i].tick();
            }
        }
        updateCamera();
        updateHintQueue();
        updateEffects();
        blinkTimer++;
        if (blinkTimer > 60)
            blinkTimer = 0;
        if (livesAnimFrame < livesAnimMax) {
            livesAnimFrame++;
        }
        if (levelTimer > -1)
            levelTimer--;
    }

    /**
     * Opens the pause menu with music paused. Results 3 and 4 end the game loop with stateCode 5,
     * and 4 also asks the app to quit. Result 0 shows the stage caption again.
     */
    private static void runPauseMenu() {
        GameMain.music.pauseAll();
        new MenuScreen();
        int res = MenuScreen.runMenu();
        MenuScreen.releaseResources();
        if (res == 3 || res == 4) {
            stateCode = 5;
            GameMain.quitRequested = res == 4;
        }
        if (res == 0)
            levelTimer = 45;
        // Event levels resume their level track here; plain levels do not restart their music at
        // this point.
        if ((eventB != null) || (eventA != null))
            GameMain.music.playSound(soundId1, -1, NP.np.sound);
        pauseRequested = false;
    }

    public static boolean levelLoaded = false;
    public static SpriteSheet hudSprites;
    public static int soundId1 = 0;
    public static int soundId2 = 0;
    public static boolean skipIntro = false;

    /**
     * Plays the scripted intro on map 39 as a chain of 21 scenes, each advanced by sceneTimer or
     * by a position check. sceneModeSlideImg chooses what is drawn, and creditCooldown indexes
     * captions, or -1 to show the skip image. Holding the left soft key jumps to the end; the
     * level and intro sprites are released afterwards.
     */
    private static void playIntro() {
        menuMode = true;
        drawLocked = true;
        cameraMode = 0;
        GameMain.music.stopAll();
        System.gc();
        GameMain.music.loadAssets(GameMain.resources, 6);
        Image skipImage = GameMain.resources.getImage(16);

        /* Sprite sheets for the intro animations */
        SpriteSheet introAnim1 = new SpriteSheet(GameMain.resources, 51, 50);
        SpriteSheet introAnim2 = new SpriteSheet(GameMain.resources, 48, 47);
        SpriteSheet introAnim3 = new SpriteSheet(GameMain.resources, 44, 43);
        SpriteSheet introAnim4 = new SpriteSheet(GameMain.resources, 74, 73);
        Image creditAnimationFrames[] = new Image[4];
        creditAnimationFrames[0] = GameMain.resources.getImage(88);
        creditAnimationFrames[1] = GameMain.resources.getImage(89);
        creditAnimationFrames[2] = GameMain.resources.getImage(90);
        creditAnimationFrames[3] = GameMain.resources.getImage(91);
        Image centerImage = GameMain.resources.getImage(92);
        Image panelBackground = GameMain.resources.getImage(2);
        Image creditImages[] = new Image[2];
        creditImages[0] = GameMain.resources.getImage(93);
        creditImages[1] = GameMain.resources.getImage(94);
        int imgXInitial = (240 - centerImage.getWidth()) / 2;
        int imgYInitial = 50 + (220 - centerImage.getHeight()) / 2;
        // Random position of the flashing frame shown in scene 16, picked again there every 8
        // frames.
        int imgX = 60 + app.nextRandom(120);
        int imgY = 80 + app.nextRandom(160);
        int nextSpriteCooldown = 0;
        int spriteImgNr = app.nextRandom(4);
        int by4imgXInitial = (240 - panelBackground.getWidth()) / 2;
        // Bottom of the centred panel image. Drawing at curtainHeight minus this value puts the
        // panel's top at (320 - height) / 2 once the curtain reaches 320.
        int by4imgYInitial = (320 - panelBackground.getHeight()) / 2 + panelBackground.getHeight();
        // Six horizontal streaks, 105 px long, drawn on the blue backdrop.
        int animSquaresX[] = new int[6];
        int animSquaresY[] = new int[6];
        for (int i = 0; i < 6; i++) {
            animSquaresX[i] = app.nextRandom(240);
            animSquaresY[i] = app.nextRandom(320);
        }
        byte flip = 0;
        byte crewFrame = 0;
        byte waveA = 0;
        byte flameA = 0;
        byte flameB = 2;
        byte waveB = 2;
        int xPosShip = 500;
        int yPosShip = 0;
        int curtainHeight = 0;
        // Bob offsets for the wave sprites; waveB starts two steps ahead of waveA, so the two
        // sprites move out of step.
        int wave[] = { 0, 1, 2, 3, 2, 1 };
        int waveLen = wave.length;
        DataLoader introText = new DataLoader(GameMain.resources, 5, null);
        // Nine caption blocks from records 40 to 48. Entries 0 to 7 are used as bottom-bar
        // captions, and entry 8 goes under the panel at the end.
        int captions[][][] = new int[9][][];
        for (int i = 0; i < 9; i++) {
            captions[i] = textSheet.wrapText(introText.readArray(40 + i), 236);
        }
        int footerY = 318 - skipImage.getHeight();
        introText.release();

        stateCode = 0;
        loadLevel(39);
        // Turns off the stage caption that loadLevel started.
        levelTimer = -1;
        Player.facing = 2; // Face right
        updateCamera();
        cameraX = targetCameraX;
        cameraY = targetCameraY;
        cameraVelX = 0;
        cameraVelY = 0;

        /* Script state */
        int creditCooldown = -1;
        int scene = 0;
        int sceneTimer = 0;
        int sceneModeSlideImg = 0;
        GameMain.music.playSound(0, 1, NP.np.sound);
        while (scene < 21) {
            timer.startFrame();
            if (app.leftSoftHeld) {
                scene = 21;
            }
            sceneTimer++;
            if (scene == 0) {
                if (sceneTimer > 30) {
                    scene++;
                    sceneTimer = 0;
                    creditCooldown = 0;
                }
            } else if (scene == 1) {
                if (sceneTimer == 40)
                    creditCooldown = -1;
                if (sceneTimer > 45) {
                    scene++;
                    sceneTimer = 0;
                    creditCooldown = 1;
                }
            } else if (scene == 2) {
                if (sceneTimer > 30) {
                    scene++;
                    sceneTimer = 0;
                    // Scripted input: code 16 is the same value runGame sends for fire, so the
                    // intro player acts as if fire was pressed once.
                    updateFrame(16);
                }
            } else if (scene == 3) {
                if (sceneTimer == 5)
                    creditCooldown = -1;
                if (sceneTimer > 15) {
                    scene++;
                    sceneTimer = 0;
                    creditCooldown = 2;
                }
            } else if (scene == 4) {
                if (sceneTimer == 40)
                    creditCooldown = -1;
                if (sceneTimer > 45) {
                    scene++;
                    sceneTimer = 0;
                    creditCooldown = 3;
                }
            } else if (scene == 5) {
                if (sceneTimer == 40)
                    creditCooldown = -1;
                if (sceneTimer > 45) {
                    scene++;
                    sceneTimer = 0;
                    sceneModeSlideImg = 1;
                    creditCooldown = -1;
                }
            } else if (scene == 6) {
                if (sceneTimer > 30) {
                    scene++;
                    sceneTimer = 0;
                    sceneModeSlideImg = 0;
                }
            } else if (scene == 7) {
                if (sceneTimer > 7) {
                    scene++;
                    sceneTimer = 0;
                    creditCooldown = 4;
                }
            } else if (scene == 8) {
                if (sceneTimer > 5) {
                    scene++;
                    sceneTimer = 0;
                    // Code 2 is the left direction value used by runGame.
                    updateFrame(2);
                }
            } else if (scene == 9) {
                if (sceneTimer > 20) {
                    scene++;
                    sceneTimer = 0;
                    sceneModeSlideImg = 1;
                }
            } else if (scene == 10) {
                if (sceneTimer > 15) {
                    scene++;
                    sceneTimer = 0;
                    sceneModeSlideImg = 0;
                    creditCooldown = -1;
                }
            } else if (scene == 11) {
                if (sceneTimer > 7) {
                    scene++;
                    sceneTimer = 0;
                    creditCooldown = 5;
                }
            } else if (scene == 12) {
                if (sceneTimer > 15) {
                    scene++;
                    sceneTimer = 0;
                    creditCooldown = -1;
                    sceneModeSlideImg = 1;
                }
            } else if (scene == 13) {
                if (sceneTimer > 15) {
                    scene++;
                    sceneTimer = 0;
                    sceneModeSlideImg = 0;
                    creditCooldown = 6;
                }
            } else if (scene == 14) {
                if (sceneTimer > 15) {
                    scene++;
                    sceneTimer = 0;
                    sceneModeSlideImg = 2;
                    // Places the ship sprite so it lines up vertically with the player's screen
                    // position.
                    yPosShip = Player.posY - cameraY - (Player.sprites[0].height(0) - 49) / 2;
                }
            } else if (scene == 15) {
                // Starting at x 500 and moving 26 px per frame, the ship passes the test after 17
                // frames, at x 58.
                xPosShip -= 26;
                if (xPosShip + 18 < 79) {
                    scene++;
                    sceneTimer = 0;
                    sceneModeSlideImg = 3;
                    creditCooldown = -1;
                    renderFlags = 1;
                }
            } else if (scene == 16) {
                if (++nextSpriteCooldown > 7) {
                    spriteImgNr = app.nextRandom(4);
                    imgX = 60 + app.nextRandom(120);
                    imgY = 50 + app.nextRandom(220 - creditAnimationFrames[spriteImgNr].getHeight());
                    nextSpriteCooldown = 0;
                }
                // Keeps the shake at 4 px for the whole scene; updateCamera applies it and lowers
                // it each call.
                shakeTicks = 4;
                updateCamera();
                if (sceneTimer > 45) {
                    scene++;
                    sceneTimer = 0;
                    sceneModeSlideImg = 0;
                    renderFlags = 3;
                    Player.respawn();
                    creditCooldown = 7;
                    // Mode 2 puts the player 111 px from the left edge, and the camera is snapped
                    // there horizontally.
                    cameraMode = 2;
                    updateCamera();
                    cameraX = targetCameraX;
                }
            } else if (scene == 17) {
                // While the player is not in state 5, it is turned right and respawned.
                if (Player.state != 5) {
                    Player.facing = 2;
                    Player.respawn();
                }
                if (sceneTimer > 30) {
                    scene++;
                    sceneTimer = 0;
                }
            } else if (scene == 18) {
                if (sceneTimer > 15) {
                    scene++;
                    cameraMode = 3;
                    curtainHeight = 0;
                    sceneModeSlideImg = 4;
                }
            } else if (scene == 19) {
                // The curtain grows 11 px per frame and the world scrolls with it. It needs 29
                // frames to reach 319 px, then jumps to the full 320.
                curtainHeight += 11;
                cameraY -= 11;
                bgOffsetY += 11;
                if (curtainHeight >= 309) {
                    scene++;
                    curtainHeight = 320;
                    sceneTimer = 0;
                    sceneModeSlideImg = 5;
                    creditCooldown = -1;
                }
            } else if (scene == 20) {
                if (sceneTimer > 100)
                    scene++;
            }
            // Streaks move 65 px left per frame. Once one is fully off screen, it moves 345 px
            // right (screen width plus streak length) and gets a new random y.
            for (int i = 0; i < 6; i++) {
                animSquaresX[i] -= 65;
                if (animSquaresX[i] < -105) {
                    animSquaresX[i] += 345;
                    animSquaresY[i] = app.nextRandom(320);
                }
            }
            // flip alternates 0 and 1 each frame, swapping which credit image is drawn behind and
            // which in front.
            flip = (byte)(1 - flip);
            crewFrame = (byte)((crewFrame + 1) % introAnim1.getSequenceLength(1));
            waveA = (byte)((waveA + 1) % waveLen);
            waveB = (byte)((waveB + 1) % waveLen);
            flameA = (byte)((flameA + 1) % introAnim4.getSequenceLength(3));
            flameB = (byte)((flameB + 1) % introAnim4.getSequenceLength(3));
            // The world only advances while it is shown; backdrop scenes freeze it.
            if (sceneModeSlideImg == 0) {
                updateFrame(0);
            }
            if (timer.isDrawFrame()) {
                if (sceneModeSlideImg == 0 || sceneModeSlideImg == 3 || sceneModeSlideImg == 4) {
                    render();
                }
                if (sceneModeSlideImg == 1 || sceneModeSlideImg == 2) {
                    screenGraphics.setClip(0, 0, 240, 320);
                    screenGraphics.setColor(0x333399);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    screenGraphics.setColor(0xffffff);
                }
                if (sceneModeSlideImg == 1 || sceneModeSlideImg == 2) {
                    for (int i = 0; i < 6; i++) {
                        screenGraphics.drawLine(animSquaresX[i], animSquaresY[i], animSquaresX[i] + 105, animSquaresY[i]);
                    }
                }
                if (sceneModeSlideImg == 2) {
                    Player.sprites[0].draw(screenGraphics, 0, 0, 0, xPosShip, yPosShip);
                }
                if (sceneModeSlideImg == 1 || sceneModeSlideImg == 2) {
                    screenGraphics.setClip(0, 0, 240, 320);
                    screenGraphics.drawImage(creditImages[flip], 0, 174, 0);
                    introAnim1.draw(screenGraphics, 1, 1, crewFrame, 79, 188);
                    introAnim3.draw(screenGraphics, 3, 1, waveA % 2, 16 + wave[waveA], 169 - wave[waveA]);
                    introAnim3.draw(screenGraphics, 3, 1, waveB % 2, 69 + wave[waveB], 185 - wave[waveB]);
                    introAnim4.draw(screenGraphics, 3, 1, flameB, -11, 165);
                    introAnim4.draw(screenGraphics, 3, 1, flameA, 11, 173);
                    introAnim2.draw(screenGraphics, 0, 1, 0, 69 + wave[waveA], 191 - wave[waveA]);
                    introAnim2.draw(screenGraphics, 0, 1, 0, 41 + wave[waveB], 176 + wave[waveB]);
                    screenGraphics.setClip(0, 0, 240, 320);
                    screenGraphics.drawImage(creditImages[1 - flip], -3, 181, 0);
                }
                if (sceneModeSlideImg == 4 || sceneModeSlideImg == 5) {
                    screenGraphics.setClip(0, 0, 240, 320);
                    screenGraphics.setColor(0xc7e3e7);
                    screenGraphics.fillRect(0, 0, 240, curtainHeight);
                }
                if (sceneModeSlideImg == 5) {
                    screenGraphics.drawImage(panelBackground, by4imgXInitial, curtainHeight - by4imgYInitial, 0);
                    for (int i = 0; i < captions[8].length; i++) {
                        textSheet.drawText(screenGraphics,
                                (240 - textSheet.textWidth(captions[8][i])) / 2,
                                curtainHeight - by4imgYInitial + panelBackground.getHeight() + 2 + i * textSheet.lineHeight, 0,
                                captions[8][i]);
                    }
                }
                // Black bars 50 px high at top and bottom frame every intro scene, and captions
                // sit in the bottom bar.
                screenGraphics.setClip(0, 0, 240, 320);
                screenGraphics.setColor(0x000000);
                screenGraphics.fillRect(0, 0, 240, 50);
                screenGraphics.fillRect(0, 270, 240, 50);
                if (sceneModeSlideImg == 3) {
                    screenGraphics.setClip(0, 0, 240, 320);
                    // The centre image and random frame shake together by -3 to 3 px in each axis.
                    int shakeX = -3 + app.nextRandom(7);
                    int shakeY = -3 + app.nextRandom(7);
                    screenGraphics.drawImage(centerImage, imgXInitial + shakeX, imgYInitial + shakeY, 0);
                    screenGraphics.drawImage(creditAnimationFrames[spriteImgNr], imgX + shakeX, imgY + shakeY, 0);
                }
                if (creditCooldown > -1) {
                    int lineCount = captions[creditCooldown].length;
                    // Vertically centres the caption block inside the bottom bar.
                    int lineY = 270 + (50 - textSheet.lineHeight * lineCount) / 2;
                    for (int j = 0; j < lineCount; j++) {
                        textSheet.drawText(screenGraphics, (240 - textSheet.textWidth(captions[creditCooldown][j])) / 2, lineY, 0,
                                captions[creditCooldown][j]);
                        lineY += textSheet.lineHeight;
                    }
                } else {
                    screenGraphics.drawImage(skipImage, 2, footerY, 0);
                }
                app.flushFrame();
                // While paused the loop polls once a second, then resets the frame clock so the
                // pause is not counted as elapsed game time.
                if (app.paused) {
                    GameMain.music.pauseAll();
                    while (app.paused) {
                        try {
                            Thread.sleep(1000L);
                        } catch (Exception e) {
                        }
                    }
                    timer.frameStart = System.currentTimeMillis();
                }
            }
            timer.endFrame();
        }
        // The intro map is cleared here, so runGame must load its own level afterwards.
        clearLevel();
        creditImages[0] = null;
        creditImages[1] = null;
        creditAnimationFrames[0] = null;
        creditAnimationFrames[1] = null;
        creditAnimationFrames[2] = null;
        creditAnimationFrames[3] = null;
        introAnim1.release();
        introAnim2.release();
        introAnim3.release();
        introAnim4.release();
        drawLocked = false;
        menuMode = false;
        cameraMode = 0;
        GameMain.music.stopAll();
        System.gc();
    }

    public static Image timeBarImage;

    public static BitmapFont textSheet;

    public static Image hintBarImage;

    /**
     * Offsets for eight directions clockwise from up (0 up, 2 right, 4 down, 6 left) with screen y
     * growing downward. They are used by directional screen shake.
     */
    public static final int dirDX[] = { 0, 1, 1, 1, 0, -1, -1, -1 };

    public static final int dirDY[] = { -1, -1, 0, 1, 1, 1, 0, -1 };

    /**
     * Runs a whole play session. Mode 1 first asks about starting a new game and showing hints,
     * then plays the intro and resets the save. The saved values are then loaded, followed by the
     * saved map, and the frame loop runs until stateCode leaves 0 and 2. The end state decides
     * whether progress is saved, wiped, or the ending runs.
     */
    public static final void runGame(int mode) {
        timer = new FrameTimer(15);
        boolean exitRequested = false;
        if (mode == 1) {
            DataLoader textLoader = new DataLoader(GameMain.resources, 5, null);
            int noLabel[] = textSheet.toGlyphs(textLoader.readArray(11));
            int yesLabel[] = textSheet.toGlyphs(textLoader.readArray(12));
            // Only asked when a saved level exists
            if (GameMain.savedMap > 0) {
                int newGameQuestion[][] = textSheet.wrapText(textLoader.readArray(22), 236);
                // Declining the new-game question when a save exists ends the session without
                // playing.
                exitRequested = !GameFlow.runMenu(textSheet, newGameQuestion, noLabel, yesLabel);
            }
            if (!exitRequested) { // Ask whether hints are shown
                int hintText[][] = textSheet.wrapText(textLoader.readArray(21), 236);
                if (GameFlow.runMenu(textSheet, hintText, noLabel, yesLabel)) {
                    NP.np.hints = 1;
                } else {
                    NP.np.hints = 0;
                }
            }
            textLoader.release();
            System.gc();
            if (!exitRequested) { // Play the intro
                playIntro();
                GameMain.resetSaveParams();
                GameMain.saveParams();
            }
        }
        if (exitRequested)
            return;
        startLives = GameMain.savedStartLives;
        currentLives = GameMain.savedCurrentLives;
        score = GameMain.savedScore;
        lives = GameMain.savedLives;
        maxLives = GameMain.savedMaxLives;
        loadLevel(GameMain.savedMap);
        // Ten steps without input let the player settle before the first frame is drawn.
        for (int i = 0; i < 10; i++) {
            Player.step(0);
        }
        render();
        if ((eventB == null) && (eventA == null)) {
            GameMain.music.playSound(soundId2, 1, NP.np.sound);
        } else {
            GameMain.music.playSound(soundId1, -1, NP.np.sound);
        }
        lastInputTime = System.currentTimeMillis();
        stateCode = 0;
        do {
            timer.startFrame();
            int playerKeys = app.getKeyBits();
            int dir = 0;
            // Only one input is sent per frame, checked in order: up 8, down 4, left 2, right 1,
            // fire 16, key 1 32, key 3 64. The star key only sets skipIntro, and only once
            // GameMain.initialized is set.
            if ((playerKeys & GameCanvas2.BIT_UP) != 0) { // Up
                dir += 8;
            } else if ((playerKeys & GameCanvas2.BIT_DOWN) != 0) { // Down
                dir += 4;
            } else if ((playerKeys & GameCanvas2.BIT_LEFT) != 0) { // Left
                dir += 2;
            } else if ((playerKeys & GameCanvas2.BIT_RIGHT) != 0) { // Right
                dir++;
            } else if ((playerKeys & GameCanvas2.BIT_FIRE) != 0) { // Fire
                dir += 16; // 0x10
            } else if (app.key1Held) { // 1
                dir += 32; // 0x20
            } else if (app.key3Held) { // 3
                dir += 64; // 0x40
            } else if (app.starHeld && GameMain.initialized) { // *
                skipIntro = true;
            }
            if (app.leftSoftHeld)
                pauseRequested = true;
            // Input or a non-idle player resets the idle timer that shows the prompt in render.
            if (dir != 0 || Player.state != 0) {
                lastInputTime = timer.frameStart;
            }
            // Steps the index into the prompt's bob table, wrapping at the table's cycle length.
            frameCounter = (frameCounter + 1) % Enemy.cycleLength;
            // An exception in the frame update is dropped and the loop goes on with the next
            // frame.
            try {
                updateFrame(dir);
            } catch (Exception e) {
            }
            if (timer.isDrawFrame()) {
                render();
            }
            timer.endFrame();
            if (app.paused)
                pauseRequested = true;
            if (pauseRequested)
                runPauseMenu();
            // A finished map either ends the session on map 54 or saves progress and loads the map
            // stored in levelId. An optional jingle plays first, lasting 2500 ms with sound on and
            // 1000 ms off.
            if (stateCode == 1) {
                if (levelId == 54) {
                    stateCode = 6;
                } else {
                    if (bonusCount > 0) {
                        render();
                        GameMain.music.loadAssets(GameMain.resources, 77);
                        GameMain.music.playSound(0, 1, NP.np.sound);
                        try {
                            Thread.sleep(NP.np.sound != 0 ? 2500L : 1000L);
                        } catch (Exception e) {
                        }
                    }
                    clearLevel();
                    GameMain.savedMaxLives = maxLives;
                    GameMain.savedMap = levelId;
                    GameMain.savedLives = lives;
                    GameMain.savedStartLives = startLives;
                    GameMain.savedCurrentLives = currentLives;
                    GameMain.savedScore = score;
                    GameMain.saveParams();
                    loadLevel(levelId);
                    for (int i = 0; i < 10; i++) {
                        Player.step(0);
                    }
                    lastInputTime = System.currentTimeMillis();
                    stateCode = 0;
                    updateCamera();
                    cameraX = targetCameraX;
                    Player.mapFinished = false;
                    if ((eventB == null) && (eventA == null)) {
                        GameMain.music.playSound(soundId2, 1, NP.np.sound);
                    } else {
                        GameMain.music.playSound(soundId1, -1, NP.np.sound);
                    }
                    render();
                }
            }
        } while (stateCode == 0 || stateCode == 2);
        clearLevel();
        // Out of lives shows the game-over screen and wipes the save. Leaving through the menu
        // saves current progress. Finishing map 54 wipes the save and runs the ending scene.
        if (stateCode == 3) {
            showResultScreen(true);
            GameMain.resetSaveParams();
            GameMain.saveParams();
            GameMain.haveSaveGame = false;
        } else if (stateCode == 5) {
            GameMain.savedMaxLives = maxLives;
            GameMain.savedMap = levelId;
            GameMain.savedLives = lives;
            GameMain.savedStartLives = startLives;
            GameMain.savedCurrentLives = currentLives;
            GameMain.savedScore = score;
            GameMain.saveParams();
        } else if (stateCode == 6) {
            GameMain.resetSaveParams();
            GameMain.saveParams();
            GameMain.haveSaveGame = false;
            IntroScene.runIntro();
        }
        timer = null;
        GameMain.music.stopAll();
    }
}
