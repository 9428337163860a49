/*
 * Runs a side-scrolling platform game on a MIDP GameCanvas. A single game thread in run() ticks
 * about every 62 ms: it reads the key flags that keyPressed and keyReleased set, advances the
 * current state in one switch, then paints through redraw, drawScreen and drawState. changeState
 * is the common entry for state moves, and it also handles music, key-flag clearing and image
 * release. Assets come from pak files read strictly in order through ImageBank, so every load
 * method must read or skip chunks in layout order. buildEntities turns a level's 120 by 20 tile
 * map into sprites, solidity flags and decoration tables, which drawWorld, tileBlocked and
 * checkHazardHit then share.
 */
package unnamed;

import Container.GameMIDlet;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * Implements Runnable for the frame loop. The constructor must finish before start() runs, because
 * run() relies on the menu, settings, sound and graphics created there.
 */
public final class GameScreen extends GameCanvas implements Runnable, GameListener {

    /**
     * Graphics of the GameCanvas off-screen buffer, taken once in the constructor. redraw paints
     * into it and flushGraphics shows the result.
     */
    public Graphics graphics = null;
    private GameMIDlet midlet = null;
    /**
     * Persisted preferences and scores. prefs[0] is the music setting (0 off, 100 on as the menu
     * sets it), prefs[2] is the highest unlocked level, and scores with scoreNames form the score
     * table.
     */
    public Settings settings;
    //
    public Thread thread = null;
    /**
     * Together with thread, this ends the run() loop. stopThread sets it, and while it is set
     * run() also skips the frame's redraw.
     */
    private boolean stopped = false;
    /**
     * While true, the next fire press is swallowed and clears the lock. changeState also clears
     * it.
     */
    public boolean inputLocked = false;
    /**
     * Checked by run() after each frame and then cleared. From level 0 it starts level 4, from
     * level 4 it starts level 6, and otherwise it returns to the menu.
     */
    public boolean retry = false;
    // Set when hideNotify comes from another thread; run() calls it again between frames.
    private boolean hidden = false;

// game state
    public int state;
    /**
     * 0-based level index, 0..7. The groups 0-2, 3-5 and 6-7 pick the asset set, the decoration
     * tables and the parallax layout.
     */
    public int level = 0;
    /**
     * Set by startLevel to 0 for levels 0-3 and to 1 for levels 4-7. It picks which of two image
     * variants loadLevel reads, and it turns on hit particles in checkHazardHit.
     */
    public int difficulty = 0;
    //
    public static Random random = new Random(System.currentTimeMillis());
    //
    public ImageBank loader = new ImageBank();
    /**
     * Passed unchanged to every loader.open call.
     */
    public byte loadFlags = 1;
    /**
     * Raw bytes of the chunk being decoded by readImage or readImageCopy. It is cleared straight
     * after decoding, so the array can be collected once the Image exists.
     */
    public byte[] chunk;

    /**
     * drawHud hides the last life icon while this is odd and counts it down once per drawn frame.
     * Setting it to an even n makes the icon flash for n frames.
     */
    public int blinkPhase = 0;
    /**
     * State codes for the run() and drawing switches. A state with no case in run() processes no
     * input, and drawState paints nothing for states it does not list.
     */
    public final static int
            STATE_MENU = 1,
            STATE_GAME = 2,
            STATE_EXIT_PROGRAM = 100,
            STATE_RULES = 103,
            STATE_ABOUT_GAME = 104,
            STATE_LOAD_IMAGES = 108,
            STATE_LOAD_FAILED = 109,
            STATE_LEVEL_SELECT = 110,
            STATE_LOAD_IMAGES_INTRO = 112,
            STATE_HIGHSCORES_VIEW = 114,
            STATE_LOAD_IMAGES_INTRO2 = 115,
            STATE_LOAD_ASSETS = 116,
            STATE_LEVEL_LOADING_IMAGES = 117,
            STATE_REDRAW = 118,
            STATE_PAUSE = 119,
            STATE_DIALOG = 120,
            STATE_GAME_OVER = 121,
            STATE_NAME_ENTRY = 201,
            STATE_SCORE_TABLE = 202,
            STATE_QUIT_CONFIRM = 203;
    //
    public int effectX = 0;
    public int effectY = 0;
    /**
     * Frames left to show hitImage at effectX, effectY. checkHazardHit sets it to 1 and drawWorld
     * decrements it as it draws, so a hit flashes for one frame.
     */
    public int effectTimer = 0;
    // text 
    public final TextRenderer text = new TextRenderer();
    /**
     * Five sound slots filled by loadSound from the midi pak. Slot 0 is the one changeState starts
     * on entering the menu and stops for play and level select.
     */
    public SpriteSheet sound;
    /**
     * Time in ms at which run() opens the level's last dialog block. Negative disables it, and
     * startLevel and run() set it back to -1. scheduleAutoAdvance is the only setter of a real
     * time.
     */
    public long autoAdvanceTime = 0L;
// game scene
    public boolean dirty = false;
    /**
     * Level map indexed [column][row], 120 by 20 bytes, read from the .lvl file. Characters mark
     * entities and scenery; some negative byte values are platforms and poles drawn by drawWorld.
     */
    public byte tiles[][];
    /**
     * Per-cell collision state built by buildEntities: 0 is open, 1 is solid, 3 is a bumper at
     * rest and values above 3 are a bumper mid-animation. tileBlocked treats only 1 as blocking.
     */
    public byte tileFlags[][];
// dialogs 
    public byte dialogLines[][];
// level viewpoint
    public int cameraX = 0;
    public int cameraY = 0;
    /**
     * Camera x before this frame's update. updateSprites moves bgScrollX by the difference.
     */
    public int prevCameraX = 0;

    /**
     * Positions in the fixed 240 by 320 screen space that all drawing uses. KEY_UP_LEFT and
     * KEY_UP_RIGHT are the number keys that set both a direction and up, which gives a diagonal
     * jump.
     */
    public final static int LOGO_POS_X = 120,
            LOGO_POS_Y = 160,
            DIALOG_POS_X = 20,
            DIALOG_POS_Y = 20,
            SIZE_ORIGINAL_X = 240,
            SIZE_ORIGINAL_Y = 320,
            KEY_UP_LEFT = Canvas.KEY_NUM1,
            KEY_UP_RIGHT = Canvas.KEY_NUM3;

// menu 
    public int introPage;
    /**
     * When 1, the next play frame opens dialog block 10 once and resets this to -1. startLevel
     * sets it to 1 only for level 0.
     */
    public int autoStart;
    /**
     * MenuItem list built in the constructor. Its order is the on-screen order from top to bottom,
     * and its size bounds selected.
     */
    public Vector menu;
    /**
     * Target frame period. 62 ms gives about 16 frames per second, and all per-frame counters
     * (fades, animation, particles) are paced by it.
     */
    public long frameIntervalMs;
    /**
     * Timestamp of the current frame. The bonus, speed-boost and auto-advance deadlines are
     * compared with it.
     */
    public long now;
    public long sleepMs;
    /**
     * Earliest time the next frame may run. run() sets it to now plus the interval before doing
     * the frame's work, so a slow frame is not made up later.
     */
    public long nextFrameTime;
    //
    public boolean leftHeld;
    /**
     * Direction and fire flags stay true while the key is down and are cleared by keyReleased.
     * Many handlers also clear them on use so that one press acts once.
     */
    public boolean upHeld;
    public boolean downHeld;
    public boolean rightHeld;
    public boolean fireHeld;
    /**
     * okHeld and backHeld are set only by keyPressed. They are cleared by the handler that uses
     * them or by changeState, so they act as single presses.
     */
    public boolean okHeld;
    public boolean backHeld;
    /**
     * Index into menu of the highlighted entry; run() wraps it at both ends.
     */
    public int selected;
    public long frameCount;

// gfx
    public String resPak;
    /**
     * interfacePak holds the intro, loading and menu images, resPak the level images, and midiPak
     * the five sounds.
     */
    public String interfacePak;
    public String midiPak;
    //
    public String strings[];
    //
    public Image background;
    public Image titleFrames[];
    public Image menuIcon;
    public Image exitIcon;
    public Image digitImage;
    public Image selectorImage;
    public Image itemIcon;
    public Image pickupImages[];
    public Image tile6Image;
    public Image tile7Image;
    public Image speedIcon;
    public Image tile9Image;
    public Image tileQuestionImage;
    public Image tile0Image;
    public Image flowerImage;
    /**
     * Backdrop of the level splash, which drawWorld shows instead of the world while a level's
     * opening dialog runs.
     */
    public Image splashBackground;
// splash screens
    public Image introLogo, introTitle, introSubtitle;
    /**
     * Loading-screen pair: splashFace is drawn whole, and splashOverlay is revealed upward under a
     * clip as loadProgress grows.
     */
    public Image splashFace, splashOverlay;
    /**
     * 200 by 200 panel shared by menus and dialogs. drawDialogBackdrop fills it from the menu
     * background, and showStage repaints it from the world. Because of this, changeState repaints
     * it for the menu, score, name-entry and level-select states.
     */
    public Image plateImage;
    public Image barLeft, barRight;
    public Image effectImages[];
    /**
     * For levels 0-2 this is a 120-pixel-wide gradient made in loadLevel and drawn twice side by
     * side. For the other levels it is an image read from the pak.
     */
    public Image sky;
    public Image fenceImage, signImage, rockImage;
    public Image hillImage;
    public Image hitImage;
    public Image slotImages[][];
    public Image coinFlash;
    public Image sideImages[];
    public Image tileImages[];
    public Image gateImages[];
    public Image treeImage;
    public Image bridgeImages[];
    public Image cloudImages[][];
    public Image bubbleImages[][];
    public Image leafImages[][];
    public Image poleImage;
    public Image bushImages[];
    /**
     * Dialog speaker portraits. advanceDialog chooses one from the marker line before each text.
     */
    public Image rabbitPortrait, wolfPortrait, foxPortrait, bearPortrait;
    public Image platformImage;
    public Image markerImage;
    public Image bumperImage;
    public Image lifeIcon;
    public Image lifeImages[];
    /**
     * One 30 by 30 ARGB tile drawn repeatedly with drawRGB. Its alpha gives the intro fades, and
     * once it is filled with 0x96000000 it gives the darkened panels.
     */
    public int fadeBuffer[];
    /**
     * Counts decoded images since the last reset by a load method.
     */
    public int loadCount;
    public int fadeAlpha;
    /**
     * Frame counter of the two intro animations. changeState resets it to 0 on entering either
     * intro state.
     */
    public int fadeTick;
    //
    public int loadProgress;

    /**
     * Optional image groups that loadLevel reads for this level: index 1 side images, 2 clouds, 3
     * bubbles, 4 leaves, 5 life images.
     */
    public byte levelFlags[];
    /**
     * Number of levels. Level select wraps its cursor over this range, and closing the last block
     * of level 7 ends in game over.
     */
    public final static int LEVEL_COUNT = 8;
    //
    public int dialogPos;
    public Image portrait;
    /**
     * While advanceDialog picks the portrait, this briefly holds the speaker marker line. Between
     * calls it is that marker, not the spoken text, which lives in dialogLines.
     */
    public String dialogText;
    /**
     * Index of the dialog block being shown. run() compares it with lastStage to decide whether
     * closing the block ends the level.
     */
    public int stageIndex;
    /**
     * Counts drawn dialog frames since the last step, up to 5. Its low bit bobs the portrait by
     * one pixel.
     */
    public int portraitFrame;
    /**
     * Net number of line scrolls in the current text. scrollStep * markerStep / 100 gives the
     * scroll marker's pixel offset.
     */
    public int scrollStep;
    public int markerStep;
    /**
     * The level's script as pairs: each even index holds the text read before a marker line, and
     * the following odd index holds that marker.
     */
    public Vector dialogs;

// level data
    public final static int LEVEL_TILES_X = 120,
            LEVEL_TILES_Y = 20,
            TILE_SIZE = 20,
            PATTERN_SIZE = 30,
            AUTO_DELAY = 3000;
    //
    public int lastStage;
    /**
     * Every active HazardLayer, updated and drawn in order, with the player moved to the end by
     * buildEntities. Entries of type 12 are drawn by drawBackground behind the scenery, not with
     * the rest.
     */
    public Vector sprites;
    /**
     * Sprite created from the '+' tile. run() sets its moveDir and calls jump and fire from the
     * held keys.
     */
    public FrameTimer player;
    public byte groundTiles[]; // ground tile variants
    public byte waveOffsets[][]; // tree row y offsets
    public byte bushTable[][]; // bush variant, drop and x shift per slot
    /**
     * Bumper frames: tileFlags minus 3 indexes this array. A bumper walking indices 1 to 8 lasts 8
     * drawn frames before its flag returns to 3.
     */
    public int frameSeq[]; // animation frame sequence
    /**
     * Side output of tileBlocked: the raw tile byte at the last point tested inside the level.
     * tileCol and tileRow hold its cell.
     */
    public int tileValue;
    public int tileCol, tileRow;
// hud
    public int lives;
    /**
     * Score shown in the HUD. run() raises it by 1 per play frame until it meets score, so large
     * gains count up visibly.
     */
    public int shownScore;
    public int score;
    public int collected;
    /**
     * When set, closing the current dialog by ok or back leads to game over whatever the stage is.
     */
    public boolean cleared;
    /**
     * Until now passes this time, addScore counts each gain twice.
     */
    public long bonusUntil;
    /**
     * Until now passes this time, hits deal a third more damage and the HUD shows speedIcon.
     */
    public long speedBoostUntil;
    public long timerUntil;
    /**
     * First tile column and row scanned when drawing, one tile left of and above the camera.
     */
    public int tileStartX, tileStartY;
    /**
     * Hill layer x offset. It moves by the camera's x change each frame, and drawWorld wraps it
     * into -176..0.
     */
    public int bgScrollX;
    public int groundOffsetX, groundTileStart;
    public int bgPixelX, bgTileIndex;
    public int bushOffsetX, bushTileX;
    public int backBushOffsetX, backBushTile;
    public int treeShiftY;
    public int bridgeVariant;
    /**
     * Current frame (0..3) of each of the seven splash figures. The uneven start values keep the
     * figures out of step.
     */
    public int splashFrames[];
    public int splashSpeed;
    public int splashX;
    /**
     * Steps by 50 per game update and wraps at 400. animTick / 100 is therefore a 0..3 frame index
     * that changes every two updates (0,0,1,1,2,2,3,3).
     */
    public int animTick;
    /**
     * Pixel offset of the dialog text: 0 at the top, and negative in whole line heights when
     * scrolled down.
     */
    public int scrollPos;
    /**
     * Name being typed: at most 10 characters, each taken from the strings[0] character table.
     */
    public String nameInput;
    public int levelCursor;
    /**
     * 0 places the dialog portrait on the left, 1 on the right.
     */
    public int portraitSide;
    /**
     * gridX and gridY select a cell of the 10-column character grid. portraitW and portraitH are
     * the current portrait size.
     */
    public int gridX, gridY, portraitW, portraitH;
    public Graphics currentGraphics;
    public final static int HELP_COUNT = 20,
            RULES_LINE_COUNT = 9;
    /**
     * Index 0 holds the rules text and index 2 the about text, each joined with newlines by
     * loadStrings.
     */
    public String helpTexts[];
    /**
     * Per-entry menu animation. menuX slides in from -90..-130 by 10 per frame, and menuY with
     * menuVy drive the drop after a choice.
     */
    public int menuX[];
    public int menuY[];
    public int menuVy[];
    /**
     * Added to every menuVy on each drawn menu frame. 0 freezes the roll, and 1 makes the entries
     * accelerate downward.
     */
    public int menuMoving;
    public int beatIndex;
    public int splashTick;
    /**
     * First visible line of the rules or about text.
     */
    public int scrollRow;
    public int visibleRows;
    /**
     * Computed while drawing the text screen and read by run() on the next frame, so the scroll
     * limits lag one frame.
     */
    public boolean canScrollDown;
    public boolean canScrollUp;
    /**
     * Highest level that may be started. It is loaded from prefs[2] on entering level select and
     * raised by startLevel.
     */
    public int unlockedLevel;
    public byte textLines[][];
    /**
     * Selects the text layout: 0 for the rules, 1 for the about screen.
     */
    public int textMode;
// particles
    private final static int
            MAX_PARTICLES = 100,
            PARTICLE_WATER = 0,
            PARTICLE_LAVA = 1,
            PARTICLE_STEAM = 2,
            MENU_OFFSET_X = 70;
    /**
     * Particle pool of MAX_PARTICLES parallel arrays. Slots are reused in ring order from
     * particleIndex, overwriting the oldest even if it is still active.
     */
    public int particleX[];
    public int particleY[];
    public int particleVx[];
    public int particleVy[];
    public boolean particleActive[];
    public int particleType[];
    public int particleLife[];
    public int particleSize[];
    public int particleIndex;
    /**
     * Random velocity nudges. updateParticles draws new ones for every slot before use, so the
     * start values never reach a particle.
     */
    public int jitterY;
    public int jitterX;
    /**
     * Velocity scale: each update moves a particle by v * particleStep / particleDiv, which is 15
     * percent of its velocity.
     */
    public int particleDiv;
    public int particleStep;
    public int fadeColor;

    /**
     * Builds all state, loads settings, the font and menu strings, creates the five menu entries
     * and enters the image-loading state. The actual pak reading happens later, in run() on the
     * game thread. If the font or strings fail, the screen enters STATE_LOAD_FAILED, which draws
     * nothing.
     */
    public GameScreen(GameMIDlet midlet) {
        // false keeps key events going to keyPressed and keyReleased instead of suppressing them
        // in favour of polled key states.
        super(false);
        int[] pattern = {120, 20, 120, 20, 120, 20, 120, 20, 120, 20, 120, 20, 120, 20, 120, 20};
        // -1 means no level-opening dialog is active; drawWorld shows the splash only while this
        // is above -1.
        introPage = -1;
        autoStart = -1;
        menu = new Vector();
        frameIntervalMs = 62L;
        now = 0L;
        sleepMs = 0L;
        nextFrameTime = 0L;
        leftHeld = false;
        upHeld = false;
        downHeld = false;
        rightHeld = false;
        fireHeld = false;
        okHeld = false;
        backHeld = false;
        selected = 0;
        frameCount = 0L;
        resPak = "res/res.pak";
        interfacePak = "res/interface.pak";
        midiPak = "res/midi.pak";
        strings = new String[32];
        titleFrames = new Image[2];
        pickupImages = new Image[4];
        effectImages = new Image[2];
        slotImages = new Image[4][2];
        sideImages = new Image[2];
        tileImages = new Image[2];
        gateImages = new Image[2];
        bridgeImages = new Image[3];
        cloudImages = new Image[3][2];
        bubbleImages = new Image[3][2];
        leafImages = new Image[2][2];
        bushImages = new Image[4];
        lifeImages = new Image[4];
        loadCount = 0;
        fadeAlpha = 0;
        loadProgress = 0;
        levelFlags = new byte[6];
        dialogPos = 0;
        portrait = null;
        dialogText = "";
        stageIndex = -1;
        portraitFrame = 0;
        scrollStep = 0;
        markerStep = 0;
        dialogs = new Vector();
        lastStage = 0;
        sprites = new Vector();
        player = null;
        waveOffsets = new byte[2][];
        bushTable = new byte[3][];
        frameSeq = new int[]{0, 0, 1, 2, 3, 4, 3, 2, 1};
        tileValue = 0;
        shownScore = 0;
        score = 0;
        collected = 0;
        cleared = false;
        bonusUntil = 0L;
        speedBoostUntil = 0L;
        timerUntil = 0L;
        tileStartX = 0;
        tileStartY = 0;
        bgScrollX = 0;
        groundOffsetX = 0;
        groundTileStart = 0;
        bgPixelX = 0;
        bgTileIndex = 0;
        bushOffsetX = 0;
        bushTileX = 0;
        backBushOffsetX = 0;
        backBushTile = 0;
        treeShiftY = 0;
        bridgeVariant = 0;
        splashFrames = new int[]{0, 1, 3, 2, 1, 0, 3};
        splashSpeed = 0;
        splashX = -315;
        animTick = 0;
        nameInput = "";
        levelCursor = 0;
        portraitSide = 0;
        gridX = 0;
        gridY = 0;
        portraitW = 0;
        portraitH = 0;
        helpTexts = new String[HELP_COUNT];
        menuX = new int[5];
        menuY = new int[5];
        menuVy = new int[5];
        menuMoving = 0;
        beatIndex = 0;
        splashTick = 0;
        scrollRow = 0;
        textMode = 0;
        particleX = new int[MAX_PARTICLES];
        particleY = new int[MAX_PARTICLES];
        particleVx = new int[MAX_PARTICLES];
        particleVy = new int[MAX_PARTICLES];
        particleActive = new boolean[MAX_PARTICLES];
        particleType = new int[MAX_PARTICLES];
        particleLife = new int[MAX_PARTICLES];
        particleSize = new int[MAX_PARTICLES];
        particleIndex = 0;
        jitterY = 10;
        jitterX = 5;
        particleDiv = 100;
        particleStep = 15;
        fadeColor = 0;
        this.setFullScreenMode(true);
        graphics = getGraphics();
        //
        this.midlet = midlet;
        // init
        random.setSeed(System.currentTimeMillis());
        settings = new Settings();
        settings.load();
        // The sound object is created with the stored music setting from prefs[0].
        sound = new SpriteSheet(5, settings.prefs[0]);
        //
        try {
            // load text font
            text.loadFont("font");
            loadStrings();
            // Action codes: 0 level select, 1 rules, 2 music toggle, 7 score table, 4 about. run()
            // and activateMenuItem dispatch on these codes, not on list position.
            menu.addElement(new MenuItem(this, strings[2], 0));
            menu.addElement(new MenuItem(this, strings[3], 1));
            menu.addElement(new MenuItem(this, strings[4], 2));
            menu.addElement(new MenuItem(this, strings[21], 7));
            menu.addElement(new MenuItem(this, strings[6], 4));
            // This only sets the state; the first frame in run() reads the intro images.
            changeState(STATE_LOAD_IMAGES);
        } catch (Exception e) {
            System.out.println("" + e);
            changeState(STATE_LOAD_FAILED);
        }
        // Makes this canvas the displayed screen through the MIDlet.
        GameMIDlet.getInstance().setDisplayable(this);
    }

    /**
     * Paints the current state and flushes the buffer. The load methods call it between images so
     * the progress graphic updates while run() is blocked inside loading.
     */
    private void redraw() {
        drawScreen(graphics);
        flushGraphics();
    }

// thread control
    public final void start() {
        // Creates a new thread on each call. run() leaves its loop once thread no longer refers to
        // the thread running it, so a later start replaces the old loop.
        thread = new Thread(this);
        stopped = false;
        thread.start();
    }

    /**
     * Sets stopped and clears thread, so run() leaves its loop after the current pass without
     * another redraw. The exit state has no case in run() or the drawing switches.
     */
    private void stopThread() {
        stopped = true;
        thread = null;
        changeState(STATE_EXIT_PROGRAM);
    }

    /**
     * Reads the first five chunks of the midi pak into sound slots 0 to 4 in file order, then sets
     * volume 50.
     */
    private void loadSound() {
        loader.open(midiPak, loadFlags);
        sound.load(loader.nextChunk(), 0);
        sound.load(loader.nextChunk(), 1);
        sound.load(loader.nextChunk(), 2);
        sound.load(loader.nextChunk(), 3);
        sound.load(loader.nextChunk(), 4);
        loader.close();
        sound.setVolume(50);
    }

    /**
     * Reads the logo, title and subtitle that lead the interface pak, then sizes fadeBuffer to one
     * 30 by 30 tile and starts the logo fade with fully opaque black tiles.
     */
    private void loadMenuImages() {
        loadCount = 0;
        loader.open(interfacePak, loadFlags);
        introLogo = readImage();
        introTitle = readImage();
        introSubtitle = readImage();
        loader.close();
        // PATTERN_SIZE squared is 900 pixels. Every drawRGB call uses the buffer as one 30-pixel
        // tile repeated across an area.
        fadeBuffer = new int[PATTERN_SIZE * PATTERN_SIZE];
        fadeAlpha = 0;
        changeState(STATE_LOAD_IMAGES_INTRO);
    }

    /**
     * Second loading phase, after the intro. It frees the intro images, reads the rest of the
     * interface pak with a progress display, prepares the dark panel, then loads the sounds and
     * enters the menu. An exception ends loading early, but the menu is still entered.
     */
    private void loadAssets() {
        try {
            loadCount = 0;

            // Logo and title are released and garbage collected before the bulk load to free heap.
            introLogo = null;
            introTitle = null;
            System.gc();
            changeState(STATE_LEVEL_LOADING_IMAGES);

            loader.open(interfacePak, loadFlags);

            introSubtitle = null;
            // The interface pak is read from its first chunk again, so the three intro chunks must
            // be skipped to reach the loading-screen images. The subtitle reference is dropped
            // just before.
            skipAssets(3);
            splashFace = readImage();
            loadProgress = 0;
            redraw();

            splashOverlay = readImage();
            loadProgress = 15;
            redraw();

            background = readImage();
            loadProgress = 30;
            redraw();

            digitImage = readImage();
            loadProgress = 35;
            redraw();

            // This chunk is decoded but not kept; the read still moves the reader on to the menu
            // icon.
            readImage();
            loadProgress = 40;
            redraw();

            menuIcon = readImage();
            loadProgress = 50;
            redraw();

            exitIcon = readImage();
            loadProgress = 75;
            redraw();

            splashBackground = readImage();
            loadProgress = 90;
            redraw();
            //
            selectorImage = readImage();
            loadProgress = 95;
            redraw();
            //
            itemIcon = readImage();

            // Fills the panel tile with black at alpha 0x96 (150 of 255). From here on, each
            // drawRGB of fadeBuffer darkens what lies under it.
            for (int i = 0; i < fadeBuffer.length; i++) {
                fadeBuffer[i] = 0x96000000;
            }

            // The plate must exist before drawDialogBackdrop, and before changeState(STATE_MENU),
            // which repaints it.
            plateImage = Image.createImage(200, 200);
            drawDialogBackdrop();

            loadProgress = 100;
            redraw();

            loader.close();
            // Sounds load after the interface pak is closed, so only one pak is open at a time.
            loadSound();
        } catch (Exception e) {
        }
        changeState(STATE_MENU);
    }

    private void skipAssets(int count) {
        loader.skip(count);
    }

    /**
     * Decodes the loader's next chunk as an image and counts it. Each call uses exactly one chunk,
     * so the call order must match the pak layout.
     */
    private Image readImage() {
        chunk = loader.nextChunk();
        Image i = Image.createImage(chunk, 0, chunk.length);
        loadCount++;
        chunk = null;
        return i;
    }

    /**
     * Same steps as readImage; loadLevel reads the res pak through it.
     */
    private Image readImageCopy() {
        chunk = loader.nextChunk();
        Image i = Image.createImage(chunk, 0, chunk.length);
        loadCount++;
        chunk = null;
        return i;
    }

    private void setLoadProgress(int progress) {
        loadProgress = progress;
        redraw();
    }

    /**
     * Loads everything a level needs. It picks the optional image groups, reads the res pak in
     * strict chunk order with progress updates, reads the tile map and dialog script, builds
     * entities and ends at 100 percent. The loading state is set first so the intermediate redraws
     * show the progress graphic.
     */
    private void loadLevel() {
        loadCount = 0;
        // A fresh array starts every group at 0, so only the groups listed for this level are
        // read; the others are skipped chunk by chunk.
        levelFlags = new byte[6];
        switch (level) {
            case 0:
                levelFlags[1] = 1;
                levelFlags[5] = 1;
                break;
            case 1:
            case 2:
                levelFlags[1] = 1;
                levelFlags[5] = 1;
                levelFlags[2] = 1;
                break;
            case 3:
            case 4:
            case 5:
                levelFlags[1] = 1;
                levelFlags[5] = 1;
                levelFlags[2] = 1;
                levelFlags[3] = 1;
                break;
            case 6:
                levelFlags[1] = 1;
                levelFlags[5] = 1;
                levelFlags[3] = 1;
                levelFlags[4] = 1;
                levelFlags[2] = 1;
                break;
            case 7:
                levelFlags[1] = 1;
                levelFlags[5] = 1;
                levelFlags[2] = 1;
                levelFlags[3] = 1;
                levelFlags[4] = 1;
                break;
            default:
                break;
        }
        // Old sprites are dropped before the new map is parsed.
        sprites = new Vector();
        changeState(STATE_LEVEL_LOADING_IMAGES);
        //
        loader.open(resPak, loadFlags);
        // The three level groups read or skip different chunks of the first 38, but all end at
        // chunk 38. Levels 0-2 read 16 and skip 22, levels 3-5 read 18 and skip 20, and levels 6-7
        // skip 16, read 15 and skip 7. The shared reads below depend on that common end point.
        if ((level >= 0) && (level < 3)) {
            setLoadProgress(0);
            hillImage = readImageCopy();
            fenceImage = readImageCopy();
            signImage = readImageCopy();
            rockImage = readImageCopy();
            //
            setLoadProgress(5);
            tileImages[0] = readImageCopy();
            tileImages[1] = readImageCopy();
            bushImages[0] = readImageCopy();
            bushImages[1] = readImageCopy();
            setLoadProgress(20);
            poleImage = readImageCopy();
            treeImage = readImageCopy();
            setLoadProgress(22);
            gateImages[0] = readImageCopy();
            gateImages[1] = readImageCopy();
            setLoadProgress(27);
            bridgeImages[0] = readImageCopy();
            bridgeImages[1] = readImageCopy();
            bridgeImages[2] = readImageCopy();
            platformImage = readImageCopy();
            setLoadProgress(30);
            // sky gradient, colour components kept in hundredths
            sky = Image.createImage(120, 320);
            Graphics g = sky.getGraphics();
            int rval = 0;
            int gval = 12400;
            int bval = 23600;
            for (int y = 0; y < 320; y++) {
                try {
                    g.setColor(rval / 100, gval / 100, bval / 100);
                    g.drawLine(0, y, 120, y);
                } catch (Exception e) {
                    System.out.println("ex " + e);
                }
                rval += 77;
                gval += 40;
                bval -= 17;
            }
            skipAssets(22);
        }
        if ((level >= 3) && (level < 6)) {
            setLoadProgress(0);
            hillImage = readImageCopy();
            fenceImage = readImageCopy();
            signImage = readImageCopy();
            rockImage = readImageCopy();
            setLoadProgress(5);
            tileImages[0] = readImageCopy();
            skipAssets(1);
            bushImages[0] = readImageCopy();
            skipAssets(1);
            setLoadProgress(20);
            poleImage = readImageCopy();
            skipAssets(3);
            setLoadProgress(22);
            setLoadProgress(27);
            bridgeImages[0] = readImageCopy();
            bridgeImages[1] = readImageCopy();
            bridgeImages[2] = readImageCopy();
            platformImage = readImageCopy();
            skipAssets(15);
            treeImage = readImageCopy();
            tileImages[1] = readImageCopy();
            bushImages[1] = readImageCopy();
            setLoadProgress(30);
            sky = readImageCopy();
            bridgeImages[0] = readImageCopy();
            bridgeImages[1] = readImageCopy();
            bridgeImages[2] = readImageCopy();
        }
        if ((level >= 6) && (level < 8)) {
            setLoadProgress(0);
            skipAssets(16);
            hillImage = readImageCopy();
            fenceImage = readImageCopy();
            signImage = readImageCopy();
            rockImage = readImageCopy();
            setLoadProgress(5);
            tileImages[0] = readImageCopy();
            bushImages[0] = readImageCopy();
            bushImages[1] = readImageCopy();
            bushImages[2] = readImageCopy();
            bushImages[3] = readImageCopy();
            setLoadProgress(20);
            treeImage = readImageCopy();
            setLoadProgress(22);
            bridgeImages[0] = readImageCopy();
            bridgeImages[1] = readImageCopy();
            bridgeImages[2] = readImageCopy();
            setLoadProgress(30);
            sky = readImageCopy();
            platformImage = readImageCopy();
            skipAssets(7);
        }
        //
        if (difficulty == 1) {
            skipAssets(8);
        }
        //
        slotImages[0][0] = readImageCopy();
        slotImages[0][1] = readImageCopy();
        slotImages[1][0] = readImageCopy();
        slotImages[1][1] = readImageCopy();
        slotImages[2][0] = readImageCopy();
        slotImages[2][1] = readImageCopy();
        slotImages[3][0] = readImageCopy();
        slotImages[3][1] = readImageCopy();
        //
        if (difficulty == 0) {
            skipAssets(8);
        }
        //
        setLoadProgress(35);
        wolfPortrait = readImageCopy();
        bearPortrait = readImageCopy();
        rabbitPortrait = readImageCopy();
        foxPortrait = readImageCopy();
        //
        setLoadProgress(40);
        lifeIcon = readImageCopy();
        markerImage = readImageCopy();
        //
        setLoadProgress(42);
        // Same two-variant scheme for coinFlash: one chunk per difficulty, with the other one
        // skipped.
        if (difficulty == 1) {
            skipAssets(1);
        }
        coinFlash = readImageCopy();
        if (difficulty == 0) {
            skipAssets(1);
        }
        //
        setLoadProgress(45);
        bumperImage = readImageCopy();
        setLoadProgress(50);
        // Each optional group is read when flagged and otherwise skipped by the same number of
        // chunks, which keeps the later reads aligned.
        if (levelFlags[1] == 1) {
            sideImages[0] = readImageCopy();
            sideImages[1] = readImageCopy();
        } else {
            skipAssets(2);
        }
        setLoadProgress(60);
        if (levelFlags[5] == 1) {
            lifeImages[0] = readImageCopy();
            lifeImages[1] = readImageCopy();
            lifeImages[2] = readImageCopy();
            lifeImages[3] = readImageCopy();
            setLoadProgress(65);
        } else {
            skipAssets(4);
        }
        hitImage = readImageCopy();
        //
        if (levelFlags[2] == 1) {
            cloudImages[0][0] = readImageCopy();
            cloudImages[0][1] = readImageCopy();
            cloudImages[1][0] = readImageCopy();
            cloudImages[1][1] = readImageCopy();
        } else {
            loader.skip(4);
        }

        setLoadProgress(75);
        //
        if (levelFlags[3] == 1) {
            bubbleImages[0][0] = readImageCopy();
            bubbleImages[0][1] = readImageCopy();
            bubbleImages[1][0] = readImageCopy();
            bubbleImages[1][1] = readImageCopy();
        } else {
            skipAssets(4);
        }
        barLeft = readImageCopy();
        barRight = readImageCopy();
        effectImages[0] = readImageCopy();
        effectImages[1] = readImageCopy();
        setLoadProgress(80);
        if (levelFlags[4] == 1) {
            leafImages[0][0] = readImageCopy();
            leafImages[0][1] = readImageCopy();
            leafImages[1][0] = readImageCopy();
            leafImages[1][1] = readImageCopy();
        } else {
            skipAssets(4);
        }
        pickupImages[0] = readImageCopy();
        pickupImages[1] = readImageCopy();
        pickupImages[2] = readImageCopy();
        pickupImages[3] = readImageCopy();
        tile6Image = readImageCopy();
        tile7Image = readImageCopy();
        speedIcon = readImageCopy();
        tile9Image = readImageCopy();
        tileQuestionImage = readImageCopy();
        tile0Image = readImageCopy();
        flowerImage = readImageCopy();
        titleFrames[0] = readImageCopy();
        titleFrames[1] = readImageCopy();
        //
        setLoadProgress(85);
        //
        try {
            // The file stores 20 rows top to bottom, each 120 tile bytes plus two trailing bytes,
            // 2440 bytes in all; the array is indexed column first. A read failure is printed and
            // leaves the unread cells at 0.
            tiles = new byte[LEVEL_TILES_X][LEVEL_TILES_Y];
            String path = "/levels/" + level + ".lvl";
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(path));
            for (int y = 0; y < LEVEL_TILES_Y; y++) {
                for (int x = 0; x < LEVEL_TILES_X; x++) {
                    tiles[x][y] = dis.readByte();
                }
                // two bytes end every row
                dis.readByte();
                dis.readByte();
            }
            dis.close();
        } catch (Exception e) {
            System.out.println("LoadLevel: " + e);
        }
        //
        loader.close();
        loadDialogs();
        // Needs tiles filled. It also builds tileFlags and the decoration tables that drawWorld
        // indexes.
        buildEntities();
        setLoadProgress(90);
        // Restores the dark panel colour in the shared tile before play starts.
        for (int i = 0; i < fadeBuffer.length; i++) {
            fadeBuffer[i] = 0x96000000;
        }
        setLoadProgress(100);
    }

    /**
     * Opens dialog block p_stage. It clears pending direction and one-shot keys, renders the world
     * into the plate with a dark overlay and border, finds the block in dialogs and shows its
     * first line. The plate is painted after changeState(STATE_DIALOG), so drawWorld already sees
     * the dialog state and, during a level opening, draws the splash into the plate.
     */
    public final void showStage(int p_stage) {
        upHeld = false;
        downHeld = false;
        okHeld = false;
        backHeld = false;
        stageIndex = p_stage;
        //
        changeState(STATE_DIALOG);
        scrollPos = 0;
        Graphics g = plateImage.getGraphics();
        // Shifting by the dialog position makes the plate show exactly the part of the world it
        // will cover on screen.
        g.translate(-DIALOG_POS_X, -DIALOG_POS_Y);
        drawWorld(g);
        g.translate(DIALOG_POS_X, DIALOG_POS_Y);
        g.setClip(0, 0, SIZE_ORIGINAL_X, SIZE_ORIGINAL_Y);
        // 7 x 30 = 210 pixels of tiles cover the 200-pixel plate, with the last row and column cut
        // to 20 pixels.
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 7; j++) {
                g.drawRGB(fadeBuffer, 0, PATTERN_SIZE,
                        i * PATTERN_SIZE, j * PATTERN_SIZE,
                        // the host's drawRGB does not clip, so the last tiles are cut to the plate
                        Math.min(PATTERN_SIZE, 200 - i * PATTERN_SIZE),
                        Math.min(PATTERN_SIZE, 200 - j * PATTERN_SIZE), true);
            }
        }
        g.setColor(0xE88A03);
        g.drawRect(2, 2,
                plateImage.getWidth() - 5,
                plateImage.getHeight() - 5);
        //
        int p = 0;
        for (int i = 0; i < dialogs.size(); i++) {
            String s = (String) dialogs.elementAt(i);
            if (s.startsWith("// -")) // marker
            {
                if (p_stage == p) {
                    dialogPos = i + 2;
                    break;
                }
                p++;
            }
        }
        advanceDialog(0);
    }

    /**
     * Repaints the shared plate from the menu background under the dark tiles and a light border,
     * replacing whatever showStage drew into it. The (-20,-90) offset matches the (20,90) spot
     * where the menu screens draw the plate, so it lines up with the background behind it.
     */
    private void drawDialogBackdrop() {
        Graphics g = plateImage.getGraphics();
        g.drawImage(background, -20, -90, 0);
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 7; j++) {
                g.drawRGB(fadeBuffer, 0, PATTERN_SIZE, i * PATTERN_SIZE, j * PATTERN_SIZE,
                        Math.min(PATTERN_SIZE, 200 - i * PATTERN_SIZE),
                        Math.min(PATTERN_SIZE, 200 - j * PATTERN_SIZE), true);
            }
        }
        g.setColor(0xFFC066);
        g.drawRect(2, 2, 195, 195);
    }

    /**
     * Applies a hit at a point to every sprite whose type is not 0 or 12, whose health is above 0
     * and that contains the point, so overlapping sprites are all hit. Each hit sets the one-frame
     * hit image, ends the player's strike and plays sound 3 when prefs[0] is non-zero.
     */
    public final void checkHazardHit(int p_x, int p_y, int p_damage) {
        for (int i = 0; i < sprites.size(); i++) {
            HazardLayer hazard = (HazardLayer) sprites.elementAt(i);
            if ((hazard.type != 0) && (hazard.type != 12)
                    && (hazard.health > 0)
                    && hazard.contains(p_x, p_y)) {
                effectX = p_x;
                effectY = p_y;
                effectTimer = 1;
                player.striking = false;
                if (difficulty == 1) {
                    spawnParticles(p_x, p_y, 1, 1, 2, 10);
                }
                // During a speed boost, damage gains a third rounded down: 9 becomes 12, and 2
                // stays 2.
                hazard.damage(
                        (speedBoostUntil > now)
                        ? (p_damage + p_damage / 3) : p_damage);
                // play fx hit
                if (settings.prefs[0] != 0) {
                    sound.play(3);
                }
            }
        }
    }

    /**
     * Moves p_lines speaker entries forward, two vector slots each, and loads that entry's wrapped
     * text and portrait. It returns false when the entry reached is the next block's '// -'
     * marker, which ends the block. While introPage is active it also counts pages for the level
     * splash.
     */
    private boolean advanceDialog(int p_lines) {
        portraitFrame = 0;
        if (introPage > -1) {
            introPage++;
        }
        dialogPos += 2 * p_lines;
        if (((String) dialogs.elementAt(dialogPos)).startsWith("// -")) {
            return false;
        }
        dialogText = (String) dialogs.elementAt(dialogPos + 1);
        // Text is wrapped to 170 pixels. Ten lines fit the panel, and the scroll limits in run()
        // use that figure.
        dialogLines = text.wrap(dialogText, 170);
        // With more than 10 wrapped lines, markerStep becomes 10000 / extra lines. For 14
        // lines that is 2500, and the marker moves 25 pixels per scroll step, 100 pixels over the
        // full 4 steps.
        markerStep = dialogLines.length - 10;
        scrollStep = 0;
        markerStep = (markerStep > 0)
                ? (10000 / markerStep) : 0;
        dialogText = (String) dialogs.elementAt(dialogPos);
        //
        if (dialogText.startsWith("// RABBIT")) {
            portraitSide = 0;
            portrait = rabbitPortrait;
        }
        if (dialogText.startsWith("// BEAR")) {
            portraitSide = 0;
            portrait = bearPortrait;
        }
        if (dialogText.startsWith("// FOX")) {
            portraitSide = 1;
            portrait = foxPortrait;
        }
        if (dialogText.startsWith("// WOLF")) {
            portraitSide = 1;
            portrait = wolfPortrait;
        }
        return true;
    }

    /**
     * Reads the level's .utf script as UTF strings until the stream throws at its end. Plain lines
     * are joined with newlines into a pending text. Each line starting with '//' stores the
     * pending text and then the marker, so the vector alternates text and marker. Text after the
     * last marker is not stored.
     */
    private void loadDialogs() {
        // Starting at -1 makes lastStage the 0-based index of the last "// - DIALOG" block, or -1
        // when there is none.
        lastStage = -1;
        dialogs.removeAllElements();
        String path = "/levels/" + level + ".utf";                 //uzkraunami dialog tekstai
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(path));
        try {
            String pending = "";
            while (true) {
                String b = pending;
                String s = dis.readUTF();
                if (s.startsWith("// - DIALOG")) {
                    lastStage++;
                }
                if (s.startsWith("//")) {
                    // marker
                    dialogs.addElement(b);
                    dialogs.addElement(s);
                    pending = "";
                    continue;
                }
                if (b.length() > 0) {
                    b += '\n';
                }
                pending = b + s;
            }
        } catch (Exception ex) {
            System.out.println("Dialogs " + ex);
        }
        try {
            dis.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Builds the level's sprites, solidity flags and randomised decoration from the tile map.
     * Decoration tables are filled per level group to match what drawWorld reads.
     */
    private void buildEntities() {
        int x;
        int y;

        tileFlags = null;
        tileFlags = new byte[LEVEL_TILES_X][LEVEL_TILES_Y];
        // walk map tile by tile
        for (y = 0; y < LEVEL_TILES_Y; y++) {
            for (x = 0; x < LEVEL_TILES_X; x++) {
                // Entity tiles spawn a sprite centred on the tile's x and standing on its bottom
                // edge: tile (5,3) gives x 110, y 80. These tiles stay in tiles with flag 0, so
                // they do not block.
                switch (tiles[x][y]) {
                    // These byte values are the platform and pole tiles that drawWorld draws; all
                    // of them are solid.
                    case -114:
                    case -82:
                    case -113:
                        tileFlags[x][y] = 1;
                        break;
                    case '#':
                        Enemy enemy = new Enemy(x * TILE_SIZE + TILE_SIZE / 2,
                                y * TILE_SIZE + TILE_SIZE, this);
                        sprites.addElement(enemy);
                        break;
                    case '$':
                        Creature creature = new Creature(x * TILE_SIZE + TILE_SIZE / 2,
                                y * TILE_SIZE + TILE_SIZE, this);
                        sprites.addElement(creature);
                        break;
                    case '&':
                        MenuScreen npc = new MenuScreen(x * TILE_SIZE + TILE_SIZE / 2,
                                y * TILE_SIZE + TILE_SIZE, this);
                        sprites.addElement(npc);
                        break;
                    case '+': // player spawn
                        player = new FrameTimer(x * TILE_SIZE + TILE_SIZE / 2,
                                y * TILE_SIZE + TILE_SIZE, difficulty, this);
                        player.direction = 1;
                        sprites.addElement(player);
                        break;
                    case '-':
                    case '/':
                        tileFlags[x][y] = 1;
                        break;
                    case '=':
                        tileFlags[x][y] = 1;
                        break;
                    case '@':
                        GameMain boss = new GameMain(
                                x * TILE_SIZE + TILE_SIZE / 2,
                                y * TILE_SIZE + TILE_SIZE, this);
                        sprites.addElement(boss);
                        break;
                    // Bumper tiles start at flag 3, the resting frame. tileBlocked reports them as
                    // open.
                    case '^':
                        tileFlags[x][y] = 3;
                        break;
                    case '}':
                        Coin coin = new Coin(
                                x * TILE_SIZE + TILE_SIZE / 2,
                                y * TILE_SIZE + TILE_SIZE, this);
                        sprites.addElement(coin);
                        break;
                    default:
                        break;
                }
            }
        }
        // player is kept last so it is updated and drawn after the others
        sprites.removeElement(player);
        sprites.addElement(player);

        // 54 slots cover the furthest ground index drawWorld uses: cameraX 2160 / 48 = 45, plus
        // the 6 tiles drawn after it, gives 51. For bushes, 2160 / 3 * 2 / 48 = 30, plus 7, gives
        // 37.
        groundTiles = new byte[54];
        bushTable[0] = new byte[54];
        bushTable[1] = new byte[54];
        waveOffsets[0] = new byte[652];
        waveOffsets[1] = new byte[652];

        // Each tree slot of both rows gets a random vertical offset of 0..19 pixels.
        for (int i = 0; i < waveOffsets[0].length; i++) {
            waveOffsets[0][i] = (byte) randomInt(20);
            waveOffsets[1][i] = (byte) randomInt(20);
        }
        // Levels 0-2 add four decoration sprites. Each bush slot has a 50 percent chance of
        // variant 0 or 1 lowered by 0..24 pixels; otherwise 100 marks it empty. Ground uses
        // variant 1 on 20 percent of slots.
        if ((level >= 0) && (level < 3)) {
            sprites.addElement(new LevelDecoration(60, 1, 2, this));
            sprites.addElement(new LevelDecoration(223, 1, 2, this));
            sprites.addElement(new LevelDecoration(240, 0, 4, this));
            sprites.addElement(new LevelDecoration(403, 0, 4, this));
            for (int i = 0; i < bushTable[0].length; i++) {
                bushTable[0][i] = 100;
                if (randomInt(10) < 5) {
                    bushTable[0][i] = (byte) randomInt(2);
                    bushTable[1][i] = (byte) randomInt(25);
                }
            }
            for (int i = 0; i < groundTiles.length; i++) {
                switch (randomInt(10)) {
                    case 1:
                    case 2:
                        groundTiles[i] = 1;
                        break;
                    default:
                        groundTiles[i] = 0;
                        break;
                }
            }
        }
        // Levels 6-7: bush slots are 60 percent variant 1, 10 percent variant 0 and 30 percent
        // empty, each with an x shift of -20..19. The drop is 0..24 for variant 0 and 0..49
        // otherwise. Here groundTiles chooses between back-bush images 2 and 3.
        if ((level >= 6) && (level < 8)) {
            bushTable[2] = new byte[54];
            for (int i = 0; i < bushTable[0].length; i++) {
                bushTable[0][i] = 100;
                bushTable[2][i] = (byte) (randomInt(40) - 20);
                int pp = randomInt(10);
                if (pp < 6) {
                    bushTable[0][i] = 1;
                }
                if (pp == 6) {
                    bushTable[0][i] = 0;
                }
                bushTable[1][i] =
                        (byte) randomInt(
                        (bushTable[0][i] == 0) ? 25 : 50);
            }
            for (int i = 0; i < groundTiles.length; i++) {
                groundTiles[i] = (byte) randomInt(2);
            }
        }
        // Levels 3-5: only odd slots can hold a bush, with the same 60/10/30 split and a 0..24
        // drop. Even slots stay empty, and groundTiles stays all zero.
        if ((level >= 3) && (level < 6)) {
            bushTable[2] = new byte[54];
            for (int i = 0; i < bushTable[0].length; i++) {
                bushTable[0][i] = 100;
                bushTable[2][i] = (byte) (randomInt(40) - 20);
                if ((i & 1) == 1)
                {
                    int pp = randomInt(10);
                    if (pp < 6) 
                    {
                        bushTable[0][i] = 1;
                    }
                    if (pp == 6) 
                    {
                        bushTable[0][i] = 0;
                    }
                    bushTable[1][i] = (byte) randomInt(25);
                }
            }
        }
    }

    /**
     * Empties the tile under a pixel position. Only tiles changes; the cell's tileFlags entry
     * keeps its value.
     */
    public final void clearTile(int p_x, int p_y) {
        tiles[p_x / TILE_SIZE][p_y / TILE_SIZE] = 0;
    }

    /**
     * Returns 1 when the pixel lies in a cell with flag 1 or outside the 2400 by 400 level, else
     * 0, and records the cell and tile byte for the caller. The bounds test lets x 2400 or y 400
     * through, but the index 120 or 20 then throws and the catch returns 1, so the edges count as
     * solid.
     */
    public final int tileBlocked(int p_x, int p_y) {
        try {
            tileCol = p_x / TILE_SIZE;
            tileRow = p_y / TILE_SIZE;
            if ((p_x < 0) || (p_y < 0)
                    || (p_x > LEVEL_TILES_X * TILE_SIZE)
                    || (p_y > 400)) {
                return 1;
            }
            tileValue = tiles[tileCol][tileRow];
            return (tileFlags[tileCol][tileRow] == 1) ? 1 : 0;
        } catch (Exception ex) {
            return 1;
        }
    }

    /**
     * Resets score, lives and progress flags, sets difficulty from the level number and loads the
     * level. It then either opens dialog block 16 (level 0) or goes straight to play. A first
     * visit raises unlockedLevel and writes it to prefs[2], where the next settings.save stores
     * it.
     */
    private void startLevel(int p_level) {
        cleared = false;
        collected = 0;
        autoAdvanceTime = -1L;
        shownScore = 0;
        score = 0;
        lives = 3;
        level = p_level;
        difficulty = 1;
        if (level < 4) {
            difficulty = 0;
        }
        loadLevel();
        // Starts the opening page count. showStage then sees introPage above -1 and draws the
        // splash; for other levels, changeState(STATE_GAME) puts it back to -1 at once.
        introPage = 0;
        if (level == 0) {
            // The camera must be on the player before showStage paints the world into the plate.
            updateCamera();
            showStage(16);
        } else {
            changeState(STATE_GAME);
        }
        if (p_level > unlockedLevel) {
            unlockedLevel = p_level;
            settings.prefs[2] = (byte) unlockedLevel;
        }
        autoStart = -1;
        if (level == 0) {
            autoStart = 1;
        }
    }

    private MenuItem menuItemAt(int index) {
        return (MenuItem) menu.elementAt(index);
    }

// main loop
    public final void run() {
        // The loop ends when stopThread runs or when start() replaces thread.
        Thread currentThread = Thread.currentThread();
        while ((currentThread == thread) && !stopped) {
            now = System.currentTimeMillis();
            // All game logic and drawing happen in this block, at most once per frameIntervalMs.
            // Hide handling, retry and the sleep run on every pass of the loop.
            if (now >= nextFrameTime) {
                nextFrameTime = now + frameIntervalMs;
                frameCount++;
                // Auto-advance: once the scheduled time passes during play, the level's last
                // dialog block opens and sound 1 plays if prefs[0] is non-zero.
                if ((state == STATE_GAME)
                        && (autoAdvanceTime >= 0)
                        && (autoAdvanceTime < now)) {
                    showStage(lastStage);
                    autoAdvanceTime = -1L;
                    if (settings.prefs[0] != 0) {
                        sound.play(1);
                    }
                }
                switch (state) {
                    case STATE_MENU:
                        // Back on the menu saves settings, stops the loop and quits the MIDlet.
                        if (backHeld) {
                            backHeld = false;
                            settings.save();
                            stopThread();
                            midlet.quit();
                        }
                        if (downHeld) {
                            downHeld = false;
                            // The selection cannot move while the menu rolls out, but the wrap
                            // checks still run.
                            if (menuMoving == 0)
                            {
                                selected++;
                            }
                            if (selected == menu.size()) {
                                selected = 0;
                            }
                        }
                        if (upHeld) {
                            upHeld = false;
                            if (menuMoving == 0) {
                                selected--;
                            }
                            if (selected < 0) {
                                selected = menu.size() - 1;
                            }
                        }
                        // Fire on the music entry toggles prefs[0] between 0 and 100 and saves it
                        // at once; any other entry starts the roll-out, and activateMenuItem runs
                        // it when the roll ends.
                        if (fireHeld) {
                            // action 2 toggles the music
                            if (menuItemAt(selected).action == 2) {
                                if (settings.prefs[0] == 0) {
                                    settings.prefs[0] = 100;
                                    sound.play(0);
                                } else {
                                    settings.prefs[0] = 0;
                                    sound.stopAll();
                                }
                                settings.save();
                            } else if (menuMoving == 0) {
                                startMenuRoll();
                            }
                            fireHeld = false;
                        }
                        break;
                    case STATE_GAME:
                        // Direction is rebuilt from the held keys each frame; with both held,
                        // right wins.
                        player.moveDir = 0;
                        if (leftHeld) {
                            player.moveDir = -1;
                        }
                        if (rightHeld) {
                            player.moveDir = 1;
                        }
                        // While hurt, the player can neither jump nor fire. upHeld and fireHeld
                        // stay set and act once the hurt mode ends.
                        if (player.mode != FrameTimer.MODE_HURT) {
                            if (upHeld) {
                                player.jump(-9);
                                upHeld = false;
                            }
                            if (fireHeld) {
                                player.fire();
                                fireHeld = false;
                            }
                        }

                        updateSprites();
                        updateParticles();
                        // shown score counts up to the real one
                        if (score > shownScore) {
                            shownScore++;
                        }
                        // state is assigned directly here, so changeState's flag clearing and
                        // music handling are bypassed; backHeld is cleared by hand instead.
                        if (backHeld && state != STATE_PAUSE) {
                            state = STATE_PAUSE;
                            backHeld = false;
                        }
                        if (okHeld) {
                            okHeld = false;
                        }
                        if (autoStart == 1) {
                            autoStart = -1;
                            showStage(10);
                        }
                        break;
                    case STATE_RULES:
                    case STATE_ABOUT_GAME:
                        // Up and down keep scrolling every frame while held, within the limits
                        // drawTextScroll computed on the previous frame.
                        if (upHeld && canScrollUp) {
                            scrollRow--;
                        }
                        if (downHeld && canScrollDown) {
                            scrollRow++;
                            if (scrollRow + visibleRows
                                    > textLines.length + 1) {
                                scrollRow = textLines.length - visibleRows - 1;
                            }
                        }
                        if (backHeld) {
                            changeState(STATE_MENU);
                            backHeld = false;
                        }
                        break;
                    // First frame after construction: the intro images are read here, on the game
                    // thread.
                    case STATE_LOAD_IMAGES:
                        loadMenuImages();
                        changeState(STATE_LOAD_IMAGES_INTRO);
                        break;
                    case STATE_LEVEL_SELECT:
                        if (backHeld) {
                            backHeld = false;
                            changeState(STATE_MENU);
                            resetMenu();
                        }
                        if (okHeld || fireHeld) {
                            okHeld = false;
                            fireHeld = false;
                            // Levels above unlockedLevel ignore the start keys.
                            if (levelCursor <= unlockedLevel) {
                                startLevel(levelCursor);
                            }
                        }
                        if (downHeld) {
                            downHeld = false;
                            levelCursor++;
                        }
                        if (upHeld) {
                            upHeld = false;
                            levelCursor--;
                        }
                        // The cursor wraps: one past level 7 goes to 0, and one before 0 goes to
                        // 7.
                        if (levelCursor == LEVEL_COUNT) {
                            levelCursor = 0;
                        }
                        if (levelCursor == -1) {
                            levelCursor = LEVEL_COUNT - 1;
                        }
                        break;
                    case STATE_LOAD_ASSETS:
                        loadAssets();
                        break;
                    case STATE_REDRAW:
                        redraw();
                        break;
                    // Back resumes play directly and ok asks for quit confirmation; both leave the
                    // world frozen, since updateSprites runs only in STATE_GAME.
                    case STATE_PAUSE:
                        if (backHeld) {
                            state = STATE_GAME;
                            backHeld = false;
                        }
                        if (okHeld) {
                            okHeld = false;
                            // The quit confirmation: back goes to the menu, and ok
                            // resumes.
                            changeState(STATE_QUIT_CONFIRM);
                        }
                        break;
                    // Up and down scroll the wrapped text one line per press, from 0 down to
                    // -(lines - 10) line heights. scrollStep follows the direction so the side
                    // marker moves with it. For 14 lines at a line height of 16, the lowest
                    // position is -64.
                    case STATE_DIALOG:
                    {
                        int scrollY = scrollPos;
                        if (upHeld) {
                            scrollPos += text.lineHeight;
                            if (scrollPos >= 0) {
                                scrollPos = 0;
                            }
                            upHeld = false;
                        }
                        if (downHeld) {
                            if (dialogLines.length > 10) {
                                scrollPos -= text.lineHeight;
                                if (scrollPos
                                        <= -((dialogLines.length - 10) * text.lineHeight)) {
                                    scrollPos = -(dialogLines.length - 10) * text.lineHeight;
                                }
                            }
                            downHeld = false;
                        }
                        if (scrollY > scrollPos) {
                            scrollStep++;
                        }
                        if (scrollY < scrollPos) {
                            scrollStep--;
                        }
                        if (backHeld) {
                            backHeld = false;
                            // stageIndex equal to lastStage means the last dialog block of the
                            // level was shown, which moves to the next level or, after the eighth
                            // level, to game over.
                            if ((stageIndex == lastStage) && (level < LEVEL_COUNT - 1)) {
                                // next level
                                startLevel(level + 1);
                            } else if ((stageIndex == lastStage) && (level == LEVEL_COUNT - 1)) {
                                // end
                                changeState(STATE_GAME_OVER);
                            } else {
                                changeState(STATE_GAME);
                                scheduleAutoAdvance();
                            }
                            if (cleared) {
                                // game completed
                                changeState(STATE_GAME_OVER);
                            }
                        }
                        // Ok moves to the next speaker. At the block's end it leaves the dialog
                        // the same way back does, and the scroll returns to the top.
                        if (okHeld) {
                            if (!advanceDialog(1)) {
                                if ((stageIndex == lastStage)
                                        && (level < LEVEL_COUNT - 1)) {
                                    // next level
                                    startLevel(level + 1);
                                } else if ((stageIndex == lastStage)
                                        && (level == LEVEL_COUNT - 1)) {
                                    changeState(STATE_GAME_OVER);
                                } else {
                                    changeState(STATE_GAME);
                                    scheduleAutoAdvance();
                                }
                            }
                            scrollPos = 0;
                            okHeld = false;
                            if (cleared) {
                                // game completed
                                changeState(STATE_GAME_OVER);
                            }
                        }
                        break;
                    }
                    case STATE_GAME_OVER:
                        if (okHeld) {
                            // A score equal to or above settings.scores[4] leads to name entry;
                            // any other score goes straight to the table.
                            if (score >= settings.scores[4]) {
                                changeState(STATE_NAME_ENTRY);
                            } else {
                                changeState(STATE_SCORE_TABLE);
                            }
                            okHeld = false;
                        }
                        break;
                    case STATE_NAME_ENTRY:
                    {
                        // Moves are tried on copies and kept only if the cell stays inside the
                        // 10-column grid and the rows strings[0] fills. A move off the grid is
                        // ignored.
                        int xpp = gridX;
                        int ypp = gridY;
                        if (upHeld) {
                            ypp--;
                            upHeld = false;
                        }
                        if (downHeld) {
                            ypp++;
                            downHeld = false;
                        }
                        if (leftHeld) {
                            xpp--;
                            leftHeld = false;
                        }
                        if (rightHeld) {
                            xpp++;
                            rightHeld = false;
                        }
                        if ((xpp >= 0) && (xpp < 10)
                                && (ypp >= 0)
                                && (ypp < strings[0].length() / 10)) {
                            gridX = xpp;
                            gridY = ypp;
                        }
                        if (fireHeld) {
                            addNameChar();
                            fireHeld = false;
                        }
                        if (backHeld) {
                            backHeld = false;
                            if (nameInput.length() > 0) {
                                nameInput = nameInput.substring(0,
                                        nameInput.length() - 1);
                            }
                        }
                        // Ok finishes entry: the counting HUD score is forced up to the real one,
                        // an empty name becomes one space, and the name is stored as indexes into
                        // strings[0].
                        if (okHeld) {
                            okHeld = false;
                            if (score > shownScore) {
                                shownScore = score;
                            }
                            if (nameInput.length() == 0) {
                                nameInput = " ";
                            }
                            settings.insertScore(shownScore,
                                    encodeName(nameInput));
                            changeState(STATE_SCORE_TABLE);
                        }
                        break;
                    }
                    case STATE_SCORE_TABLE:
                        if (backHeld) {
                            backHeld = false;
                            resetMenu();
                            changeState(STATE_MENU);
                        }
                        break;
                    case STATE_QUIT_CONFIRM:
                        if (backHeld) {
                            changeState(STATE_MENU);
                            backHeld = false;
                            resetMenu();
                        }
                        if (okHeld) {
                            // resume game
                            state = STATE_GAME;
                        }
                        break;
                    default:
                        break;
                }
                if (!stopped) {
                    redraw();
                }
            }
            // A hideNotify that arrived on another thread is handled here, on the game thread.
            if (hidden) {
                hidden = false;
                hideNotify();
            }
            // retry chains level 0 to 4 and level 4 to 6; any other level returns to the menu.
            if (retry) {
                retry = false;
                if (level == 0) {
                    startLevel(4);
                } else if (level == 4) {
                    startLevel(6);
                } else {
                    changeState(STATE_MENU);
                }
            }
            // Sleeps until the next frame is due, and at least 1 ms so other threads get time on
            // every pass.
            now = System.currentTimeMillis();
            sleepMs = nextFrameTime - now;
            if (sleepMs < 1L) {
                sleepMs = 1L;
            }
            try {
                Thread.sleep(sleepMs);
            } catch (Exception e) {
                System.out.println("Run timing" + e);
            }
        }
    }

    /**
     * Applies only to level 0 after dialog block 17: the last block then opens 3000 ms after play
     * resumes.
     */
    private void scheduleAutoAdvance() {
        if ((level == 0) && (stageIndex == 17)) {
            autoAdvanceTime = now + AUTO_DELAY;
        }
    }

    /**
     * During a bonus each gain counts twice, so 50 adds 100.
     */
    public final void addScore(int p_value) {
        score += p_value;
        if (bonusUntil > now) {
            score += p_value;
        }
    }

    /**
     * Centres the 240 by 320 view on the player and keeps it inside the 2400 by 400 level: x
     * within 0..2160 and y within 0..80. A player at x 1000 gives cameraX 880.
     */
    public final void updateCamera() {
        cameraX = player.x - 120;
        cameraY = player.y - 160;
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraX > 2160) {
            cameraX = 2160;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraY > 80) {
            cameraY = 80;
        }
    }

    /**
     * Updates every sprite in order and removes flagged ones in place; the index steps back so the
     * next sprite is not skipped. It then advances animTick and the camera, and scrolls the hill
     * layer by the camera's x change.
     */
    private void updateSprites() {
        prevCameraX = cameraX;
        HazardLayer sprite;
        for (int i = 0; i < sprites.size(); i++) {
            sprite = (HazardLayer) sprites.elementAt(i);
            sprite.update();
            if (sprite.removed) {
                sprites.removeElementAt(i);
                i--;
            }
        }
        animTick += 50;
        if (animTick == 400) {
            animTick = 0;
        }
        updateCamera();
        bgScrollX -= (cameraX - prevCameraX);
    }

    /**
     * Draws p_value right to left in 14-pixel cells from a strip of digits, with the last digit's
     * cell starting at p_x. Each digit is clipped to its cell and the strip is shifted left by 14
     * per digit value. For 305 at x 224, the cells start at 224, 210 and 196.
     */
    private void drawNumber(Graphics g, int p_value, int p_x, int p_y) {
        String s = "" + p_value;
        for (int i = s.length() - 1; i >= 0; i--) {
            int b = (byte) s.charAt(i) - 48;
            g.setClip(p_x - (s.length() - 1 - i) * 14, p_y, 14, 16);
            g.drawImage(digitImage,
                    p_x - (s.length() - 1 - i) * 14 - b * 14,
                    p_y, 0);
        }
    }

    /**
     * Draws the splash backdrop and seven walking figures from lifeImages[0]. The figures start
     * moving right once introPage reaches 2.
     */
    private void drawLevelSplash(Graphics g) {
        g.setClip(0, 0, SIZE_ORIGINAL_X, SIZE_ORIGINAL_Y);
        g.drawImage(splashBackground, 0, 0, 0);
        if (introPage >= 2) {
            splashSpeed = 1;
        }
        for (int i = 0; i < 7; i++) {
            // Seven figures of 37 x 46 pixels on a 45-pixel pitch. splashX starts at -315 = -7 *
            // 45, fully left of the screen, and moves 1 pixel per frame once introPage reaches 2.
            g.setClip(splashX + i * 45, 257, 37, 46);
            g.drawImage(lifeImages[0],
                    splashX + i * 45 - 37 * splashFrames[i],
                    257, 0);
            // Figure frames advance only on updates where animTick is 0 or 50.
            if (animTick / 100 == 0) {
                splashFrames[i]++;
                if (splashFrames[i] == 4) {
                    splashFrames[i] = 0;
                }
            }
        }
        splashX += splashSpeed;
    }

    /**
     * Draws one frame of play: sky, the parallax layers of the level group, the visible tile
     * window, sprites, particles, the hit effect, the HUD and the exit icon. Ground moves at
     * camera speed in 48-pixel tiles, bushes at 2/3 speed, and trees at 1/3 speed in 74-pixel
     * steps (full speed for levels 6-7).
     */
    private void drawWorld(Graphics g) {
        // While a level's opening dialog runs, introPage is above -1 and the splash replaces the
        // world. Entering STATE_GAME sets introPage back to -1.
        if ((introPage > -1) && (state == STATE_DIALOG)) {
            drawLevelSplash(g);
            return;
        }
        g.setClip(0, 0, SIZE_ORIGINAL_X, SIZE_ORIGINAL_Y);
        drawBackground(g);
        // For cameraX 500: ground tile 10 at offset -20; bushes 332 pixels into their layer, slot
        // 6 at offset -44; trees 166 pixels in, step 2 at offset -18.
        groundTileStart = cameraX / 48;
        groundOffsetX = cameraX - groundTileStart * 48;
        groundOffsetX = -groundOffsetX;
        //
        bushTileX = cameraX / 3 * 2 / 48;
        bushOffsetX = cameraX / 3 * 2 - bushTileX * 48;
        bushOffsetX = -bushOffsetX;
        //
        while (bgScrollX > 0) {
            bgScrollX -= 176;
        }
        while (bgScrollX < -176) {
            bgScrollX += 176;
        }
        if ((level >= 0) && (level < 3)) {
            bgTileIndex = cameraX / 3 / 74;
            bgPixelX = cameraX / 3 - bgTileIndex * 74;
            bgPixelX = -bgPixelX;
            // trees
            if (cameraY > -26) {
                for (int j = 0; j < 6; j++) {
                    g.drawImage(treeImage, bgPixelX + j * 74,
                            400 - cameraY - 40 + 2 + waveOffsets[0][j + bgTileIndex] + treeShiftY, 36);
                }
            }
            if (cameraY > -26) {
                for (int j = 0; j < 6; j++) {
                    g.drawImage(treeImage, bgPixelX + j * 74 - 37,
                            400 - cameraY - 40 + 2 + waveOffsets[1][j + bgTileIndex] + treeShiftY, 36);
                }
            }
            // bushes
            if (cameraY > -100) {
                for (int j = -1; j < 7; j++) {
                    // A bushTable value of 100 marks an empty slot.
                    if (bushTable[0][j + bushTileX + 1] != 100) {
                        g.drawImage(bushImages[bushTable[0][j + bushTileX + 1]],
                                bushOffsetX + j * 48,
                                400 - cameraY - 40 + bushTable[1][j + bushTileX + 1], 36);
                    }
                }
            }
            // hills
            if (cameraY > 60) {
                for (int j = 0; j < 3; j++) {
                    g.drawImage(hillImage, bgScrollX + j * 176, 400 - cameraY - 20, 0);
                }
            }
            // ground
            if (cameraY > 22) {
                for (int j = 0; j < 7; j++) {
                    g.drawImage(tileImages[groundTiles[groundTileStart + j]],
                            groundOffsetX + j * 48, 400 - cameraY - 20, 36);
                }
            }
        }
        //
        if ((level >= 3) && (level < 6)) {
            bgTileIndex = cameraX / 3 / 74;
            bgPixelX = cameraX / 3 - bgTileIndex * 74;
            bgPixelX = -bgPixelX;

            // trees
            if (cameraY > -26) {
                for (int j = 0; j < 5; j++) {
                    g.drawImage(treeImage, bgPixelX + j * 74 - 37,
                            400 - cameraY - 40 + 2 + waveOffsets[1][j + bgTileIndex] + treeShiftY - 20, 36);
                }
            }
            // bushes
            if (cameraY > -138) {
                for (int j = -1; j < 7; j++) {
                    if (bushTable[0][j + bushTileX + 1] != 100) {
                        g.drawImage(bushImages[bushTable[0][j + bushTileX + 1]],
                                bushOffsetX + j * 48,
                                400 - cameraY - 40 + bushTable[1][j + bushTileX + 1] - 20, 36);
                    }
                }
            }

            // hills
            if (cameraY > 20) {
                for (int j = 0; j < 3; j++) {
                    g.drawImage(hillImage, bgScrollX + j * 176, 400 - cameraY - 20, 0);
                    g.drawImage(tileImages[1], bgScrollX + j * 176, 400 - cameraY - 20 - 20, 36);
                }
            }
            // ground
            if (cameraY > 22) {
                for (int j = 0; j < 7; j++) {
                    g.drawImage(tileImages[0], groundOffsetX + j * 48, 400 - cameraY - 20, 36);
                }
            }
        }

        //
        if ((level >= 6) && (level < 8)) {
            // Levels 6-7 move the tree rows at full camera speed and add a back-bush row at 1/3
            // speed, its images chosen by groundTiles.
            bgTileIndex = cameraX / 74;
            bgPixelX = cameraX - bgTileIndex * 74;
            bgPixelX = -bgPixelX;
            //
            backBushTile = cameraX / 3 / 48;
            backBushOffsetX = cameraX / 3 - backBushTile * 48;
            backBushOffsetX = -backBushOffsetX;
            if (cameraY > -100) {
                for (int j = 0; j < 7; j++) {
                    g.drawImage(bushImages[2 + groundTiles[backBushTile + j]],
                            backBushOffsetX + j * 48, 400 - cameraY, 36);
                }
            }

            // bushes
            if (cameraY > -100) {
                for (int j = -1; j < 7; j++) {
                    if (bushTable[0][j + bushTileX + 1] != 100) {
                        g.drawImage(bushImages[bushTable[0][j + bushTileX + 1]],
                                bushOffsetX + j * 48 + bushTable[2][j + bushTileX + 1],
                                400 - cameraY - 40 + bushTable[1][j + bushTileX + 1] - 20, 36);
                    }
                }
            }

            // trees
            if (cameraY > -26) {
                for (int j = 0; j < 5; j++) {
                    g.drawImage(treeImage, bgPixelX + j * 74,
                            400 - cameraY - 40 + 2 + waveOffsets[0][j + bgTileIndex] + treeShiftY, 36);
                }
            }
            if (cameraY > -26) {
                for (int j = 0; j < 5; j++) {
                    g.drawImage(treeImage, bgPixelX + j * 74 - 37,
                            400 - cameraY - 40 + 2 + waveOffsets[1][j + bgTileIndex] + treeShiftY, 36);
                }
            }

            // hills
            if (cameraY > 60) {
                for (int j = 0; j < 5; j++) {
                    g.drawImage(hillImage, bgScrollX + j * 176, 400 - cameraY - 20, 0);
                }
            }

            // ground
            if (cameraY > 22) {
                for (int j = 0; j < 7; j++) {
                    g.drawImage(tileImages[0], groundOffsetX + j * 48, 400 - cameraY - 20, 36);
                }
            }
        }

        // draw tiles
        tileStartX = cameraX / TILE_SIZE - 1;
        tileStartY = cameraY / TILE_SIZE - 1;

        // Scanning from bottom-right to top-left means tiles to the left and above are drawn
        // later, over their neighbours.
        for (int j = tileStartY + 17 + 2; j >= tileStartY; j--) {
            for (int i = tileStartX + 13 + 2; i >= tileStartX; i--) {
                if ((i < 0) || (i >= tiles.length)
                        || (j < 0) || (j >= tiles[0].length)) {
                    continue;
                }
                switch (tiles[i][j]) {
                    case -114:
                    case '/':
                        g.setClip(0, 0, SIZE_ORIGINAL_X, SIZE_ORIGINAL_Y);
                        g.drawImage(platformImage,
                                i * TILE_SIZE - cameraX,
                                j * TILE_SIZE - cameraY,
                                0);
                        break;
                    case -113:
                        g.setClip(0, 0, SIZE_ORIGINAL_X, SIZE_ORIGINAL_Y);
                        g.drawImage(poleImage,
                                i * TILE_SIZE - cameraX + 10 - 24,
                                j * TILE_SIZE - cameraY,
                                0);
                        break;
                    case -82:
                        g.setClip(0, 0, SIZE_ORIGINAL_X, SIZE_ORIGINAL_Y);
                        g.drawImage(platformImage,
                                i * TILE_SIZE - cameraX - 10,
                                j * TILE_SIZE - cameraY,
                                0);
                        // A platform is drawn 10 pixels left of its cell, so the last cell of a
                        // run draws one more copy a cell to the right to close the run.
                        if (tiles[i + 1][j] != -82) {
                            g.drawImage(platformImage,
                                    (i + 1) * TILE_SIZE - cameraX - 10,
                                    j * TILE_SIZE - cameraY,
                                    0);
                        }
                        break;
                    case '-': // bridge seg
                        g.setClip(0, 0, SIZE_ORIGINAL_X, SIZE_ORIGINAL_Y);
                        // Bridge pieces: 0 when the left neighbour is not a bridge, 2 when the
                        // right one is not, and 1 otherwise. A single segment gets 2, because the
                        // right check runs last.
                        bridgeVariant = 1;
                        if (tiles[i - 1][j] != '-') {
                            bridgeVariant = 0;
                        }
                        if (tiles[i + 1][j] != '-') {
                            bridgeVariant = 2;
                        }
                        g.drawImage(bridgeImages[bridgeVariant],
                                i * TILE_SIZE - cameraX,
                                j * TILE_SIZE - cameraY,
                                0);
                        break;
                    case '0':
                        g.setClip(0, 0, SIZE_ORIGINAL_X, SIZE_ORIGINAL_Y);
                        g.drawImage(tile0Image,
                                i * TILE_SIZE - cameraX,
                                j * TILE_SIZE - cameraY - 7,
                                0);
                        break;
                    case '1':
                        g.setClip(0, 0, SIZE_ORIGINAL_X, SIZE_ORIGINAL_Y);
                        g.drawImage(pickupImages[0],
                                i * TILE_SIZE - cameraX,
                                j * TILE_SIZE - cameraY - 7,
                                0);
                        break;
                    case '2':
                        g.setClip(0, 0, SIZE_ORIGINAL_X, SIZE_ORIGINAL_Y);
                        g.drawImage(pickupImages[1],
                                i * TILE_SIZE - cameraX,
                                j * TILE_SIZE - cameraY - 7,
                                0);
                        break;
                    case '3':
                        g.setClip(0, 0, SIZE_ORIGINAL_X, SIZE_ORIGINAL_Y);
                        g.drawImage(pickupImages[2],
                                i * TILE_SIZE - cameraX,
                                j * TILE_SIZE - cameraY - 7,
                                0);
                        break;
                    case '4':
                        g.setClip(0, 0, SIZE_ORIGINAL_X, SIZE_ORIGINAL_Y);
                        g.drawImage(pickupImages[3],
                                i * TILE_SIZE - cameraX,
                                j * TILE_SIZE - cameraY - 7,
                                0);
                        break;
                    case '5':
                        // Life pickup: a 24-pixel-wide frame of lifeIcon chosen by animTick / 100.
                        g.setClip(i * TILE_SIZE - cameraX,
                                j * TILE_SIZE - cameraY - 3, 24, 20);
                        g.drawImage(lifeIcon,
                                i * TILE_SIZE - cameraX - 24 * (animTick / 100),
                                j * TILE_SIZE - cameraY - 3,
                                0);
                        break;
                    case '6':
                        g.setClip(0, 0, SIZE_ORIGINAL_X, SIZE_ORIGINAL_Y);
                        g.drawImage(tile6Image,
                                i * TILE_SIZE - cameraX,
                                j * TILE_SIZE - cameraY - 7,
                                0);
                        break;
                    case '7':
                        g.setClip(0, 0, SIZE_ORIGINAL_X, SIZE_ORIGINAL_Y);
                        g.drawImage(tile7Image,
                                i * TILE_SIZE - cameraX,
                                j * TILE_SIZE - cameraY - 7,
                                0);
                        break;
                    case '8':
                        g.setClip(0, 0, SIZE_ORIGINAL_X, SIZE_ORIGINAL_Y);
                        g.drawImage(speedIcon,
                                i * TILE_SIZE - cameraX,
                                j * TILE_SIZE - cameraY - 7,
                                0);
                        break;
                    case '9':
                        g.setClip(0, 0, SIZE_ORIGINAL_X, SIZE_ORIGINAL_Y);
                        g.drawImage(tile9Image,
                                i * TILE_SIZE - cameraX,
                                j * TILE_SIZE - cameraY - 7,
                                0);
                        break;
                    case '?':
                        g.setClip(0, 0, SIZE_ORIGINAL_X, SIZE_ORIGINAL_Y);
                        g.drawImage(tileQuestionImage,
                                i * TILE_SIZE - cameraX,
                                j * TILE_SIZE - cameraY - 7,
                                0);
                        break;
                    case '^':
                        // 26-pixel frames from bumperImage. Flag 3 shows frame 0; higher flags
                        // step through frameSeq once per drawn frame and return to 3 after index
                        // 8.
                        g.setClip(i * TILE_SIZE - cameraX - 3,
                                j * TILE_SIZE - cameraY - 7,
                                26, 30);
                        g.drawImage(bumperImage,
                                i * TILE_SIZE - cameraX
                                - 26 * frameSeq[tileFlags[i][j] - 3] - 3,
                                j * TILE_SIZE - cameraY - 7,
                                0);
                        // flag above 3 means the animation is running
                        if (tileFlags[i][j] - 3 > 0) {
                            tileFlags[i][j]++;
                            if ((tileFlags[i][j] - 3) >= frameSeq.length) {
                                tileFlags[i][j] = 3;
                            }
                        }
                        break;
                    case '_':
                        g.setClip(0, 0, SIZE_ORIGINAL_X, SIZE_ORIGINAL_Y);
                        // A fence tile draws the sign when '=' is on its left and the rock when
                        // '=' is on its right.
                        if (tiles[i - 1][j] == '=')
                        {
                            g.drawImage(signImage,
                                    i * TILE_SIZE - cameraX,
                                    j * TILE_SIZE - cameraY,
                                    0);
                            break;
                        }
                        if (tiles[i + 1][j] == '=')
                        {
                            g.drawImage(rockImage,
                                    i * TILE_SIZE - cameraX,
                                    j * TILE_SIZE - cameraY,
                                    0);
                            break;
                        }
                        g.drawImage(fenceImage,
                                i * TILE_SIZE - cameraX,
                                j * TILE_SIZE - cameraY,
                                0);
                        break;
                    case '~':
                        g.setClip(i * TILE_SIZE - cameraX,
                                j * TILE_SIZE - cameraY
                                + TILE_SIZE - 13 + 3,
                                21, 13);
                        // Two 21-pixel frames that alternate as animTick / 100 is even or odd.
                        g.drawImage(flowerImage,
                                i * TILE_SIZE - cameraX
                                - 21 * (animTick / 100 & 1),
                                j * TILE_SIZE - cameraY
                                + TILE_SIZE - 13 + 3,
                                0);
                        break;
                    default:
                        break;
                }
                // Every letter tile from A to Z draws the 17-pixel animated marker, on top of
                // whatever the switch drew.
                if ((tiles[i][j] >= 'A') && (tiles[i][j] < 'Z' + 1)) {
                    g.setClip(i * TILE_SIZE - cameraX,
                            j * TILE_SIZE - cameraY - 15, 17, 33);
                    g.drawImage(markerImage,
                            i * TILE_SIZE - cameraX - animTick / 100 * 17,
                            j * TILE_SIZE - cameraY - 15,
                            0);
                }
            }
        }
        // draw sprites
        g.setClip(0, 0, SIZE_ORIGINAL_X, SIZE_ORIGINAL_Y);
        for (int i = 0; i < sprites.size(); i++) {
            HazardLayer spr = (HazardLayer) sprites.elementAt(i);
            // Type 12 sprites were drawn earlier, by drawBackground.
            if (spr.type != 12) {
                spr.draw(g);
            }
        }
        // draw particles
        drawParticles(g);
        // draw hit fx
        if (effectTimer > 0) {
            // Anchor 3 centres the hit image on the hit point.
            effectTimer--;
            g.drawImage(hitImage, effectX, effectY, 3);
        }
        //
        drawHud(g);
        drawExitIcon(g);
    }

    /**
     * Removes every '/' platform tile across the map together with its solidity.
     */
    public final void clearPathTiles() {
        for (int x = 0; x < LEVEL_TILES_X; x++) {
            for (int y = 0; y < LEVEL_TILES_Y; y++) {
                if (tiles[x][y] == '/') {
                    tiles[x][y] = 0;
                    tileFlags[x][y] = 0;
                }
            }
        }
    }

    private void drawHud(Graphics g) {
        // Health bar: 70 pixels wide at 100 health, so 50 health fills 35. Life icons sit 7 pixels
        // apart, each a 24 by 20 cut of lifeIcon.
        g.setColor(0xFF7C1C);
        g.fillRect(84, 5, 72, 6);
        g.setColor(0xFEC931);
        g.fillRect(85, 6, 70 * player.health / 100, 4);
        // score
        drawNumber(g, shownScore, 224, 5);
        // lives
        for (int i = 0; i < lives - (blinkPhase & 1); i++) {
            g.setClip(2 + 7 * i, 0, 24, 20);
            g.drawImage(lifeIcon, -70 + i * 7, 0, 0);
        }
        // blinkPhase counts down once per drawn frame; while it is odd, the loop above draws one
        // icon fewer.
        if (blinkPhase > 0) {
            blinkPhase--;
        }
        // speed
        if (speedBoostUntil > now) {
            g.setClip(0, 0, SIZE_ORIGINAL_X, SIZE_ORIGINAL_Y);
            g.drawImage(speedIcon, 218, 24, 0);
        }
        // item collected (level 2+)
        if (level >= 2) {
            text.drawString(strings[8]
                    + ":" + collected + "/4",
                    120, 16, 17);
        }
    }

    /**
     * Levels 0-2 draw the 120-pixel sky twice, and their type 12 sprites here, behind all other
     * scenery.
     */
    private void drawBackground(Graphics g) {
        g.drawImage(sky, 0, 0, 0);
        if ((level >= 0) && (level < 3)) {
            g.drawImage(sky, 120, 0, 0);
            HazardLayer spr;
            for (int i = 0; i < sprites.size(); i++) {
                spr = (HazardLayer) sprites.elementAt(i);
                if (spr.type == 12) {
                    spr.draw(g);
                }
            }
        }
    }

    /**
     * Appends the character under the grid cursor, row gridY and column gridX of strings[0]. Names
     * stop at 10 characters.
     */
    private void addNameChar() {
        if (nameInput.length() == 10) {
            return;
        }
        nameInput = nameInput + strings[0].substring(gridY * 10
                + gridX, gridY * 10 + gridX + 1);
    }

    /**
     * Stores each character as its index in strings[0], the table the grid shows. decodeName maps
     * the indexes back.
     */
    private byte[] encodeName(String p_name) {
        byte[] b = new byte[p_name.length()];
        String s;
        for (int i = 0; i < b.length; i++) {
            s = p_name.substring(i, i + 1);
            b[i] = (byte) strings[0].indexOf(s);
        }
        return b;
    }

    private String decodeName(byte[] p_name) {
        String res = "";
        for (int i = 0; i < p_name.length; i++) {
            res = res + strings[0].substring(p_name[i], p_name[i] + 1);
        }
        return res;
    }

    /**
     * Shows SCORE_COUNT names and scores on the plate, in rows 17 pixels apart from y 116.
     */
    private void drawHighScoreScreen(Graphics g) {
        g.drawImage(background, 0, 0, 0);
        g.setColor(0);
        g.fillRect(215, 295, 25, 25);
        g.drawImage(plateImage, 20, 90, 0);
        for (int i = 0; i < Settings.SCORE_COUNT; i++) {
            text.drawString(decodeName(settings.scoreNames[i]), 35,
                    116 + i * 17, 0);
            text.drawString("" + settings.scores[i], 205,
                    116 + i * 17, 24);
        }
        text.drawString(strings[21], 120, 96, 17);
        drawCorner(g);
    }

    /**
     * Lists all eight levels on the plate 13 pixels apart; levels above unlockedLevel show as
     * "---". The start label appears only when the cursor is on an open level.
     */
    private void drawLevelSelect(Graphics g) {
        g.drawImage(background, 0, 0, 0);
        g.setColor(0);
        g.fillRect(215, 295, 25, 25);
        g.drawImage(plateImage, 20, 90, 0);

        for (int i = 0; i < LEVEL_COUNT; i++) {
            String txt = "---";
            if (i <= unlockedLevel) {
                txt = strings[24 + i];
            }
            text.drawString(txt, 120, 111 + i * 13, 17);
        }
        g.setColor(0xE88A03);
        g.drawRect(25, 108 + 13 * levelCursor, 190, 15);
        text.drawString(strings[23], 120, 96, 17);
        drawCorner(g);
        if (levelCursor <= unlockedLevel) {
            text.drawString(strings[2], 1,
                    SIZE_ORIGINAL_Y - text.lineHeight - 3, 20);
        }
    }

    /**
     * Lays out the characters of strings[0] 10 per row on a 14-pixel grid from (50,116). The
     * highlight box surrounds cell gridX, gridY.
     */
    private void drawNameEntry(Graphics g) {
        g.drawImage(background, 0, 0, 0);
        g.setColor(0);
        g.fillRect(215, 295, 25, 25);
        g.drawImage(plateImage, 20, 90, 0);

        for (int i = 0; i < strings[0].length(); i++) {
            int line = i / 10;
            text.drawString(strings[0].substring(i, i + 1),
                    50 + (i - line * 10) * 14,
                    116 + line * 14, 0);
        }
        text.drawString(strings[20], 120, 96, 17);
        text.drawString(nameInput, 120, 268, 17);

        text.drawString(strings[1], 1,
                SIZE_ORIGINAL_Y - text.lineHeight - 3, 20);
        //
        text.drawString("<<", 239,
                SIZE_ORIGINAL_Y - text.lineHeight - 3, 24);
        g.setColor(0xE88A03);
        g.drawRect(50 + gridX * 14 - 3, 116 + gridY * 14 - 3, 15, 15);
    }

    /**
     * Text starts below the portrait (40 plus its height) and is offset by scrollPos. The scroll
     * track appears only when markerStep is above 0, that is, with more than 10 lines.
     */
    private void drawDialogScreen(Graphics g) {
        portraitW = portrait.getWidth();
        portraitH = portrait.getHeight();
        g.drawImage(plateImage, DIALOG_POS_X, DIALOG_POS_Y, 0);
        // text
        text.drawLines(dialogLines, 27, 40 + portraitH,
                100, scrollPos, 20, true);
        if (markerStep > 0) {
            g.setColor(0xE88A03);
            g.drawLine(195, 35 + portraitH,
                    195, 38 + portraitH + 10 * text.lineHeight);
            // marker
            text.drawString("*", 194, 35 + portraitH - 3
                    + scrollStep * markerStep / 100, 3);
        }
        g.setColor(0x00FF00);
        g.setColor(0xE88A03);
        int frameX;
        // Left portraits sit at x 30. Right ones are right-anchored at 210 (anchor 24 is TOP |
        // RIGHT), and the frame is placed from their width.
        if (portraitSide == 0) {
            g.drawImage(portrait, 30, 30 + (portraitFrame & 1), 0);
            frameX = 29;
        } else {
            g.drawImage(portrait, 210, 30 + (portraitFrame & 1), 24);
            frameX = 211 - portraitW;
        }
        g.drawRect(frameX, 29, portrait.getWidth() + 1, portrait.getHeight() + 1);
        // The bob stops once portraitFrame reaches 5, leaving the portrait 1 pixel low until the
        // next step.
        if (portraitFrame < 5) {
            portraitFrame++;
        }
        drawCorner(g);
        g.setClip(0, 0, SIZE_ORIGINAL_X, SIZE_ORIGINAL_Y);
    }

    /**
     * Dispatches drawing by state. Play, pause, dialog, game over and quit confirm draw over the
     * world; every other state goes to drawState. TextRenderer.setGraphics runs first so text
     * lands in this frame's graphics.
     */
    private void drawScreen(Graphics g) {
        currentGraphics = g;
        TextRenderer.setGraphics(currentGraphics);

        switch (state) {
            case STATE_GAME:
                drawWorld(g);
                return;
            case STATE_PAUSE:
            case STATE_DIALOG:
                drawWorld(g);
                g.setClip(0, 0, SIZE_ORIGINAL_X, SIZE_ORIGINAL_Y);
                // Pause draws the small dark box with its message and two labels over the frozen
                // world.
                if (state != STATE_DIALOG) {
                    drawDialogFrame(g);
                    text.drawString(strings[12], 120, 155, 3);
                    text.drawString(strings[1], 239,
                            SIZE_ORIGINAL_Y - text.lineHeight - 3, 24);
                    text.drawString(strings[7], 1,
                            SIZE_ORIGINAL_Y - text.lineHeight - 3, 20);
                    return;
                }
                drawDialogScreen(g);
                text.drawString("<<", 1,
                        SIZE_ORIGINAL_Y - text.lineHeight - 3, 20);
                return;
            case STATE_GAME_OVER:
                drawDialogFrame(g);
                // game over
                text.drawString(strings[18], 120, 155, 3);
                text.drawString(strings[1], 1,
                        SIZE_ORIGINAL_Y - text.lineHeight - 3, 20);
                return;
            case STATE_QUIT_CONFIRM:
                drawWorld(g);
                g.setClip(0, 0, SIZE_ORIGINAL_X, SIZE_ORIGINAL_Y);
                // ask sure
                drawDialogFrame(g);
                text.drawString(strings[22], 120, 155, 3);
                text.drawString(strings[10], 239,
                        SIZE_ORIGINAL_Y - text.lineHeight - 3, 24);
                text.drawString(strings[11], 1,
                        SIZE_ORIGINAL_Y - text.lineHeight - 3, 20);
                return;
            default:
                drawState(currentGraphics);
                return;
        }
    }

    /**
     * Draws the world, then a dark box of four 30-pixel tiles, 120 by 30 at (60,145), with a
     * border. Callers write their message inside it.
     */
    private void drawDialogFrame(Graphics g) {
        drawWorld(g);
        g.setClip(0, 0, SIZE_ORIGINAL_X, SIZE_ORIGINAL_Y);
        for (int i = 0; i < 4; i++) {
            g.drawRGB(fadeBuffer, 0, PATTERN_SIZE, 60 + i * PATTERN_SIZE, 145,
                    PATTERN_SIZE, PATTERN_SIZE, true);
        }
        g.setColor(0xE88A03);
        g.drawRect(61, 146, 117, 27);
    }

    /**
     * Reads 32 menu strings, 9 rules lines and 19 about lines. A read error is printed and leaves
     * the remaining entries as they were.
     */
    private void loadStrings() {
        try {
            DataInputStream dis = TextRenderer.openStream(
                    this.getClass().getResourceAsStream("res/menuStr.utf"));
            for (int i = 0; i < strings.length; i++) {
                strings[i] = dis.readUTF();
            }
            dis.close();
            // load rules
            dis = TextRenderer.openStream(this.getClass().getResourceAsStream("res/rulesStr.utf"));
            for (int i = 0; i < RULES_LINE_COUNT; i++) {
                helpTexts[0] += dis.readUTF() + '\n';
            }
            dis.close();
            // drop the leading "null" of the unset entry
            helpTexts[0] = helpTexts[0].substring(4);
            //
            dis = TextRenderer.openStream(this.getClass().getResourceAsStream("res/aboutStr.utf"));
            for (int i = 0; i < 19; i++) {
                helpTexts[2] += dis.readUTF() + '\n';
            }
            dis.close();
            helpTexts[2] = helpTexts[2].substring(4);
        } catch (Exception e) {
            System.out.println("" + e);
        }
    }

    /**
     * Starts the roll-out. An entry moves only once its speed, raised by 1 per frame, reaches -3:
     * entries 4 and 3 move at once, and entry 0 after 9 frames, first rising a little.
     * activateMenuItem runs when menuY[0] passes 130, 29 frames after the press.
     */
    private void startMenuRoll() {
        menuVy[0] = -12;
        menuVy[1] = -9;
        menuVy[2] = -6;
        menuVy[3] = -3;
        menuVy[4] = 0;
        menuMoving = 1;
    }

    /**
     * Drops every level image and replaces the arrays with fresh empty ones of the sizes loadLevel
     * fills, then requests garbage collection. Interface images and fadeBuffer are kept for the
     * menu.
     */
    private void releaseImages() {
        titleFrames = new Image[2];
        pickupImages = new Image[4];
        tile6Image = null;
        tile7Image = null;
        speedIcon = null;
        tile9Image = null;
        tileQuestionImage = null;
        tile0Image = null;
        flowerImage = null;
        barLeft = null;
        barRight = null;
        effectImages = new Image[2];
        sky = null;
        fenceImage = null;
        signImage = null;
        rockImage = null;
        hillImage = null;
        hitImage = null;
        slotImages = new Image[4][2];
        coinFlash = null;
        sideImages = new Image[2];
        tileImages = new Image[2];
        gateImages = new Image[2];
        treeImage = null;
        bridgeImages = new Image[3];
        cloudImages = new Image[3][2];
        bubbleImages = new Image[3][2];
        leafImages = new Image[2][2];
        poleImage = null;
        bushImages = new Image[4];
        rabbitPortrait = null;
        wolfPortrait = null;
        foxPortrait = null;
        bearPortrait = null;
        platformImage = null;
        markerImage = null;
        bumperImage = null;
        lifeIcon = null;
        lifeImages = new Image[4];
        System.gc();
    }

    /**
     * Puts the entries back off-screen on the left, 10 pixels apart so they slide in one after
     * another, and stops the roll.
     */
    private void resetMenu() {
        menuMoving = 0;
        menuX[0] = -90;
        menuX[1] = -100;
        menuX[2] = -110;
        menuX[3] = -120;
        menuX[4] = -130;
        menuY[0] = 0;
        menuY[1] = 0;
        menuY[2] = 0;
        menuY[3] = 0;
        menuY[4] = 0;
        menuVy[0] = 0;
        menuVy[1] = 0;
        menuVy[2] = 0;
        menuVy[3] = 0;
        menuVy[4] = 0;
    }

    /**
     * Draws the menu, text, level-select, intro, loading, name-entry and score screens.
     */
    private void drawState(Graphics g) {
        g.setClip(0, 0, SIZE_ORIGINAL_X, SIZE_ORIGINAL_Y);
        int i, ii;

        // Cycles 0, 50, ..., 250.
        splashTick += 50;
        if (splashTick / 100 == 3)
        {
            splashTick = 0;
        }
        switch (state) {
            case STATE_MENU:
            {
                g.setClip(0, 0, SIZE_ORIGINAL_X, SIZE_ORIGINAL_Y);
                g.drawImage(background, 0, 0, 0);

                String n;
                MenuItem mItem;
                int cc = 0;
                // Drawn from the last entry up, with cc counting rows, so entry 4 is at y 300 and
                // entry 0 at 224, 19 pixels apart. Odd entries are 4 pixels wider.
                for (i = menu.size() - 1; i >= 0; i--) {
                    n = "";
                    mItem = (MenuItem) menu.elementAt(i);
                    if (mItem.action == 2) {
                        // music state label
                        n = strings[
                                (settings.prefs[0] == 0)
                                ? 11
                                : 10];
                    }

                    menuVy[i] += menuMoving;
                    if (menuVy[i] >= -3) {
                        menuY[i] += menuVy[i];
                    }

                    g.setColor(0xE88A03);
                    g.fillRect(menuX[i], 300 - 19 * cc + menuY[i], 80 + 4 * (i & 1), 14);
                    g.setColor(0xFFC066);
                    g.drawLine(menuX[i], 299 - 19 * cc + menuY[i], 80 + menuX[i]
                            + 4 * (i & 1), 299 - 19 * cc + menuY[i]);
                    g.setColor(0xBB6E00);
                    g.drawLine(menuX[i], 314 - 19 * cc + menuY[i], 80 + menuX[i]
                            + 4 * (i & 1), 314 - 19 * cc + menuY[i]);
                    g.drawImage(itemIcon, menuX[i] + MENU_OFFSET_X + 4 * (i & 1),
                            299 - 19 * cc + menuY[i], 0);
                    if (i == selected) {
                        g.drawImage(selectorImage,
                                menuX[i] + MENU_OFFSET_X + 4 * (i & 1),
                                299 - 19 * cc + menuY[i], 0);
                    }

                    // Slide-in moves 10 pixels per frame until x reaches 0: 9 frames for entry 0
                    // and 13 for entry 4.
                    if (menuX[i] < 0) {
                        menuX[i] += 10;
                    }
                    mItem.draw(g, 35 + menuX[i],
                            302 - 19 * cc + menuY[i], n);
                    cc++;
                    // menu rolled out of view: run the chosen item
                    if (menuY[0] > 130) {
                        activateMenuItem();
                    }
                }
                return;
            }
            case STATE_RULES:
            case STATE_ABOUT_GAME:
                drawTextScroll(g, textLines);
                drawCorner(g);
                return;
            case STATE_LOAD_FAILED:
                return;
            case STATE_LEVEL_SELECT:
                drawLevelSelect(g);
                return;
            // Logo fade: fadeTick climbs 8 per frame. The black tiles' alpha drops from 255 to 0
            // over fadeTick 0..255, holds, then rises from fadeTick 556; values below 8 snap to 0
            // and values of 245 or more snap to 255. At fadeTick 808 the alpha is 252, clamped to
            // 255, and the title stage begins about 101 frames in.
            case STATE_LOAD_IMAGES_INTRO:
                g.setColor(0);
                g.fillRect(0, 0, SIZE_ORIGINAL_X, SIZE_ORIGINAL_Y);
                g.drawImage(introLogo, LOGO_POS_X, LOGO_POS_Y, 3);
                fadeTick += 8;
                if ((fadeTick >= 0) && (fadeTick < 256)) {
                    fadeAlpha = 255 - fadeTick;
                }
                if ((fadeTick >= 556) && (fadeTick < 850)) {
                    fadeAlpha = fadeTick - 556;
                }
                if (fadeAlpha < 8) {
                    fadeAlpha = 0;
                }
                if (fadeAlpha >= 245) {
                    fadeAlpha = 255;
                }
                // Black tiles at fadeAlpha over a 120 by 90 area around the logo.
                for (i = 0; i < fadeBuffer.length; i++) {
                    fadeBuffer[i] = (fadeAlpha << 24);
                }
                for (i = 0; i < 4; i++) {
                    for (ii = 0; ii < 3; ii++) {
                        g.drawRGB(fadeBuffer, 0, PATTERN_SIZE,
                                60 + i * PATTERN_SIZE,
                                122 + ii * PATTERN_SIZE,
                                PATTERN_SIZE,
                                PATTERN_SIZE,
                                true);
                    }
                }
                if ((fadeTick >= 300)
                        && (fadeTick < 850)
                        && (fadeAlpha >= 255)) {
                    changeState(STATE_LOAD_IMAGES_INTRO2);
                }
                return;
            // Title stage: the overlay fades out as before until fadeTick passes 264, then
            // fadeTick counts by 1. The subtitle shows at beatIndex 16-17 and 20-21 and stays from
            // 34; loading starts when fadeTick reaches 345.
            case STATE_LOAD_IMAGES_INTRO2:
                g.setColor(0);
                g.fillRect(0, 0, SIZE_ORIGINAL_X, SIZE_ORIGINAL_Y);
                g.drawImage(introTitle, LOGO_POS_X, LOGO_POS_Y, 3);
                if (fadeTick >= 265) {
                    beatIndex = fadeTick - 265;
                    // subtitle flicker
                    if (beatIndex > 33 || beatIndex > 15 && beatIndex < 18
                            || beatIndex >= 20 && beatIndex < 22
                            || beatIndex > 3 && beatIndex <= 4) {
                        g.drawImage(introSubtitle, LOGO_POS_X, LOGO_POS_Y, 3);
                    }
                    fadeTick++;
                    if (fadeTick >= 345) {
                        changeState(STATE_LOAD_ASSETS);
                    }
                } else {
                    fadeTick += 8;
                }
                if ((fadeTick >= 0)
                        && (fadeTick < 256)) {
                    fadeAlpha = 255 - fadeTick;
                }
                for (i = 0; i < fadeBuffer.length; i++) {
                    fadeBuffer[i] = (fadeAlpha << 24);
                }
                for (i = 0; i < 5; i++) {
                    for (ii = 0; ii < 3; ii++) {
                        g.drawRGB(fadeBuffer, 0, PATTERN_SIZE,
                                50 + i * PATTERN_SIZE,
                                122 + ii * PATTERN_SIZE,
                                PATTERN_SIZE,
                                PATTERN_SIZE,
                                true);
                    }
                }
                return;
            case STATE_LEVEL_LOADING_IMAGES:
                g.setColor(0);
                g.setClip(0, 0, SIZE_ORIGINAL_X, SIZE_ORIGINAL_Y);
                g.fillRect(0, 0, SIZE_ORIGINAL_X, SIZE_ORIGINAL_Y);
                g.drawImage(splashFace, 95, 128, 0);
                // progress fills the overlay from the bottom
                g.setClip(95, 192 - loadProgress / 3 * 2, 49, 64);
                // The clip top is 192 - loadProgress / 3 * 2: 0 percent gives 192, 30 gives 172
                // and 100 gives 126.
                if (splashOverlay != null) {
                    g.drawImage(splashOverlay, 95, 128, 0);
                }
                return;
            case STATE_NAME_ENTRY:
                drawNameEntry(g);
                return;
            case STATE_SCORE_TABLE:
                drawHighScoreScreen(g);
                return;
            default:
                return;
        }
    }

    /**
     * Shows the 15 by 15 region of menuIcon that starts 15 pixels into the image, in the
     * bottom-right corner.
     */
    private void drawCorner(Graphics g) {
        g.setClip(220, 303, 15, 15);
        g.drawImage(menuIcon, 205, 303, 0);
    }

    /**
     * The exit icon is drawn only during play.
     */
    private void drawExitIcon(Graphics g) {
        if (state != STATE_GAME) {
            return;
        }
        g.setClip(0, 0, SIZE_ORIGINAL_X, SIZE_ORIGINAL_Y);
        g.drawImage(exitIcon, 220, 303, 0);
    }

    /**
     * Draws the rules or about text on the plate and computes the scroll limits run() uses.
     * visibleRows is 160 / line height, and the marker track is 175 pixels long, so markerStep =
     * 17500 / hidden rows. For example, 17 lines with 10 visible give 2500, which is 25 pixels per
     * row.
     */
    private void drawTextScroll(Graphics g, byte[][] lines) {
        g.drawImage(background, 0, 0, 0);
        g.setColor(0);
        g.fillRect(215, 295, 25, 25);
        g.drawImage(plateImage, 20, 90, 0);
        visibleRows = 160 / text.lineHeight;
        if (textMode == 0) {
            text.drawLines(lines, 25, 110, 160,
                    -scrollRow * text.lineHeight, 68, true);
        } else {
            text.drawLines(lines, 118, 110, 160,
                    -scrollRow * text.lineHeight, 1, true);
        }
        canScrollUp = false;
        if (scrollRow > 0) {
            canScrollUp = true;
        }
        canScrollDown = false;
        if (scrollRow + visibleRows < lines.length) {
            canScrollDown = true;
        }
        if (lines.length > visibleRows) {
            markerStep = 17500 / (lines.length - visibleRows);
            scrollStep = scrollRow;
            g.setClip(0, 0, SIZE_ORIGINAL_X, SIZE_ORIGINAL_Y);
            g.setColor(0xE88A03);
            g.drawLine(213, 100, 213, 275);
            text.drawString("*", 212, 95 + scrollStep * markerStep / 100, 65);
        }
    }

    /**
     * Any key skips the current intro stage. Codes then map to flags: -6 and star set ok, -7 and
     * pound set back, keys 1 and 3 set a direction plus up, and game actions set direction and
     * fire. One key can set several flags.
     */
    public final void keyPressed(int keyCode) {
        switch (state)
        {
            case STATE_LOAD_IMAGES_INTRO:
                changeState(STATE_LOAD_IMAGES_INTRO2);
                break;
            case STATE_LOAD_IMAGES_INTRO2:
                changeState(STATE_LOAD_ASSETS);
                break;
            default:
                break;
        }

        if (keyCode == -6) {
            okHeld = true;
        }
        if (keyCode == -7) {
            backHeld = true;
        }
        if (keyCode == Canvas.KEY_STAR) {
            okHeld = true;
        }
        if (keyCode == Canvas.KEY_POUND) {
            backHeld = true;
        }
        if (keyCode == KEY_UP_LEFT) {
            leftHeld = true;
            upHeld = true;
        }
        if (keyCode == KEY_UP_RIGHT) {
            rightHeld = true;
            upHeld = true;
        }
        if (getGameAction(keyCode) == Canvas.LEFT) {
            leftHeld = true;
        }
        if (getGameAction(keyCode) == Canvas.RIGHT) {
            rightHeld = true;
        }
        if (getGameAction(keyCode) == Canvas.UP) {
            upHeld = true;
        }
        if (getGameAction(keyCode) == Canvas.DOWN) {
            downHeld = true;
        }
        if (getGameAction(keyCode) == Canvas.FIRE) {
            // remove fire on lock
            fireHeld = true;
            if (inputLocked) {
                fireHeld = false;
                inputLocked = false;
            }
        }
    }

    /**
     * Clears only the direction and fire flags; ok and back are cleared by whatever uses them.
     */
    public final void keyReleased(int keyCode) {
        if (getGameAction(keyCode) == Canvas.LEFT) {
            leftHeld = false;
        }
        if (getGameAction(keyCode) == Canvas.RIGHT) {
            rightHeld = false;
        }
        if (getGameAction(keyCode) == Canvas.UP) {
            upHeld = false;
        }
        if (getGameAction(keyCode) == Canvas.DOWN) {
            downHeld = false;
        }
        if (getGameAction(keyCode) == Canvas.FIRE) {
            fireHeld = false;
        }
        if (keyCode == KEY_UP_LEFT) {
            leftHeld = false;
            upHeld = false;
        }
        if (keyCode == KEY_UP_RIGHT) {
            rightHeld = false;
            upHeld = false;
        }
    }

    /**
     * Runs the selected entry once the roll-out ends. Rules and about wrap their text to 190
     * pixels and start at the top. Codes with no case leave the state as it is.
     */
    private void activateMenuItem() {
        switch (menuItemAt(selected).action) {
            case 0:
                changeState(STATE_LEVEL_SELECT);
                return;
            case 1:
                changeState(STATE_RULES);
                scrollRow = 0;
                textLines = text.wrap(helpTexts[0], 190);
                textMode = 0;
                return;
            case 4:
                changeState(STATE_ABOUT_GAME);
                scrollRow = 0;
                textLines = text.wrap(helpTexts[2], 190);
                textMode = 1;
                return;
            case 5:
                settings.save();
                stopThread();
                midlet.quit();
                break;
            case 6:
                changeState(STATE_GAME);
                return;
            case 7:
                changeState(STATE_SCORE_TABLE);
                return;
            case 8:
                changeState(STATE_HIGHSCORES_VIEW);
                return;
            default:
                break;
        }
    }

    // particle fx update
    private void updateParticles() {
        // Draws a new random nudge for every slot, active or not, so 200 random draws happen per
        // frame. Active particles move 15 percent of their velocity, so vx 40 moves 6 pixels.
        // Vertical nudges range -1..3, so particles drift downward over time. A particle dies when
        // its life reaches 0.
        for (int i = 0; i < MAX_PARTICLES; i++) {
            // jitter
            jitterX = randomInt(5) - 2;
            jitterY = randomInt(5) - 1;
            if (particleActive[i]) {
                particleX[i] += particleVx[i] * particleStep / particleDiv;
                particleY[i] += particleVy[i] * particleStep / particleDiv;
                particleVx[i] += jitterX;
                particleVy[i] += jitterY;
                particleLife[i]--;
                if (particleLife[i] <= 0) {
                    particleActive[i] = false;
                }
            }
        }
    }

    // particle fx draw
    private void drawParticles(Graphics g) {
        // Type 0 is a fixed green. Type 1 fades from near yellow toward red as life runs out (life
        // 7 gives green 223, life 1 gives 31). Type 2 fades from pale toward full green.
        g.setClip(0, 0, SIZE_ORIGINAL_X, SIZE_ORIGINAL_Y);
        for (int i = 0; i < MAX_PARTICLES; i++) {
            if (!particleActive[i]) {
                continue;
            }
            int px = particleX[i];
            int py = particleY[i];
            switch (particleType[i]) {
                case PARTICLE_WATER:
                    g.setColor(30, 255, 0);
                    break;
                case PARTICLE_LAVA:
                    fadeColor = 255 * particleLife[i] / 8;
                    g.setColor(255, fadeColor, 0);
                    break;
                case PARTICLE_STEAM:
                    g.setColor(255 * particleLife[i] / 8, 255,
                            255 * particleLife[i] / 8);
                    break;
                default:
                    break;
            }
            g.fillRect(px, py, particleSize[i], particleSize[i]);
        }
    }

    // particle management
    // colorType selects the colour used in drawParticles
    public final void spawnParticles(int p_x, int p_y, int p_pattern,
            int colorType, int p_size, int p_count) {
        // Writes p_count particles into the ring from particleIndex, wrapping at 100, so more than
        // 100 at once overwrite each other. Pattern 1 spreads -20..19 pixels with speeds -40..39
        // across and -20..19 down, living 5-7 frames. Any other pattern spreads -10..9 with speeds
        // -15..14, living 3-7 frames. Sizes are 1..p_size.
        if (p_pattern == 1) {
            // mode 1 - wide, fast spread
            for (int i = 0; i < p_count; i++) {
                particleX[particleIndex] = p_x + randomInt(40) - 20;
                particleY[particleIndex] = p_y + randomInt(40) - 20;
                particleSize[particleIndex] = randomInt(p_size) + 1;
                particleVx[particleIndex] = randomInt(80) - 40;
                particleVy[particleIndex] = randomInt(40) - 20;
                particleLife[particleIndex] = randomInt(3) + 5;
                particleActive[particleIndex] = true;
                particleType[particleIndex] = colorType;
                particleIndex++;
                if (particleIndex >= MAX_PARTICLES) {
                    particleIndex = 0;
                }
            }
            return;
        }
        // other modes - narrow spread
        for (int i = 0; i < p_count; i++) {
            particleX[particleIndex] = p_x + randomInt(20) - 10;
            particleY[particleIndex] = p_y + randomInt(20) - 10;
            particleSize[particleIndex] = randomInt(p_size) + 1;
            particleVx[particleIndex] = randomInt(30) - 15;
            particleVy[particleIndex] = randomInt(30) - 15;
            particleLife[particleIndex] = randomInt(5) + 3;
            particleActive[particleIndex] = true;
            particleType[particleIndex] = colorType;
            particleIndex++;
            if (particleIndex >= MAX_PARTICLES) {
                particleIndex = 0;
            }
        }
    }

    // random code
    public static int randomInt(int p_mod) {
        // Returns 0..p_mod-1: the remainder of a signed int lies within -(p_mod-1)..p_mod-1, and
        // abs folds it positive. A p_mod of 0 throws ArithmeticException.
        return Math.abs(random.nextInt() % p_mod);
    }

    /**
     * Central state switch. It starts menu music if enabled and not already playing, stops it for
     * play and level select, and clears the one-shot keys and the fire lock. Then it prepares the
     * new state: level select reloads the unlocked level and resets the cursor, and the menu
     * repaints the plate, frees level images and resets the roll. Intro states restart fadeTick,
     * play ends the opening splash, and the score, name and level screens get a fresh plate.
     */
    public final void changeState(int p_state) {
        if ((p_state == STATE_MENU) && (sound.players[0].getState() != Player.STARTED)
                && (settings.prefs[0] != 0)) {
            sound.play(0);
        }
        if ((p_state == STATE_GAME) || (p_state == STATE_LEVEL_SELECT)) {
            sound.stop(0);
        }
        // The one-shot ok and back belong to the screen they were pressed on.
        okHeld = false;
        backHeld = false;
        inputLocked = false;
        state = p_state;
        if (state == STATE_LEVEL_SELECT) {
            unlockedLevel = settings.prefs[2];
            levelCursor = 0;
        }
        if (p_state == STATE_MENU) {
            drawDialogBackdrop();
            releaseImages();
            resetMenu();
            retry = false;
        }
        if ((state == STATE_LOAD_IMAGES_INTRO2) || (state == STATE_LOAD_IMAGES_INTRO)) {
            fadeTick = 0;
        }
        if (state == STATE_GAME) {
            introPage = -1;
        }
        if ((state == STATE_SCORE_TABLE) || (state == STATE_NAME_ENTRY)
                || (state == STATE_LEVEL_SELECT)) {
            drawDialogBackdrop();
        }
    }

    /**
     * When the app is hidden during play, it returns to the menu and restarts the menu music
     * if music is on. The level images are freed on the game thread only, between frames.
     */
    public final void hideNotify() {
        // Canvas can call this from a system thread. There it only sets hidden, so state changes
        // stay on the game thread, which calls hideNotify again from run().
        if (Thread.currentThread() != thread) {
            hidden = true;
            return;
        }
        // Only active play is interrupted; pause, dialog and the menus keep their state.
        if (state == STATE_GAME) {
            changeState(STATE_MENU);
            if (settings.prefs[0] != 0) {
                sound.play(0);
            }
            selected = 0;
        }
    }
}
