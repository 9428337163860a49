/*
 * End-to-end run of the MIDlet in a headless MicroEmulator. start boots it once, and the tests run
 * in name order a to f over that one game, each starting where the last left it. Helpers drive the
 * canvas through GameMain's keyPressed and keyReleased, then poll static fields of GameWorld,
 * GameFlow, MenuScreen, Player and GameMain every 10 ms until a state shows, failing when the time
 * runs out. Positions are written straight into Player to reach places quickly.
 */
import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs of the game, one after another in one run of the MIDlet: a new game through the story
 * intro, play on the first maps to the exit, the pause carousel, Continue and the start-over
 * question, losing health, lives and the last life, and the boss map into the ending.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {
    /**
     * Negative codes for the arrows, fire and the two soft keys; number keys use their character
     * codes, e.g. 49 for 1 and 42 for *.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSOFT = -6, RSOFT = -7;

    @BeforeClass
    public static void start() throws Exception {
        // Records are kept in memory, so no save survives between runs and the first menu has
        // none.
        org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--propertiesjad",
                "src/main/resources/part001.jad", "--appclassloader", "system", "NP" });
        await(() -> GameFlow.versionText != null, 5000);
        Thread.sleep(300);
        key(RSOFT); // no sound
        key(FIRE); // skips the logo intro
        await(() -> GameFlow.frameTimer != null, 3000);
    }

    static void key(int code) throws InterruptedException {
        hold(code, 150);
        // The key is held 150 ms and then left up for 150 ms, 300 ms in all, so the game loop sees
        // both the press and the release.
        Thread.sleep(150);
    }

    static void hold(int code, int ms) throws InterruptedException {
        NP.main.keyPressed(code);
        Thread.sleep(ms);
        NP.main.keyReleased(code);
    }

    static void await(BooleanSupplier ok, int ms) throws InterruptedException {
        // Polls up to ms / 10 times, then asserts once more, so a condition that turns true late
        // still passes.
        for (int i = 0; i < ms / 10 && !ok.getAsBoolean(); i++)
            Thread.sleep(10);
        assertTrue(ok.getAsBoolean());
    }

    /** Back in the main menu: the game's resources are released. */
    static boolean inMenu() {
        return GameWorld.hintFont == null;
    }

    /** Waits until the main menu is back and reads keys: its loop runs a new frame timer. */
    static void awaitMenu() throws InterruptedException {
        await(GameJobsTest::inMenu, 5000);
        long left = System.currentTimeMillis();
        // A frameStart later than the moment the menu was seen shows that the menu loop has run a
        // frame since.
        await(() -> GameFlow.frameTimer.frameStart > left, 5000);
    }

    /** Presses a key until the game has taken it: a screen may still load before it reads keys. */
    static void pressUntil(int code, BooleanSupplier taken) throws InterruptedException {
        // At most 10 presses, about 3 s.
        for (int i = 0; i < 10 && !taken.getAsBoolean(); i++)
            key(code);
        assertTrue(taken.getAsBoolean());
    }

    static boolean playing(int map) {
        return GameWorld.levelId == map && GameWorld.levelLoaded && !GameWorld.menuMode && GameWorld.stateCode == 0;
    }

    /** Starts a new game without a save: hints yes, the story intro skipped. */
    static void newGame() throws Exception {
        assertFalse(GameMain.haveSaveGame);
        key(FIRE);
        await(() -> GameWorld.timer != null, 3000);
        pressUntil(LSOFT, () -> GameWorld.menuMode); // hints: yes, once the question is up
        assertEquals(1, NP.np.hints);
        await(() -> GameWorld.levelId == 39, 3000); // the story intro
        Thread.sleep(500);
        // Short LSOFT taps, up to 20 of them, while menuMode shows the intro.
        for (int i = 0; i < 20 && GameWorld.menuMode; i++) {
            hold(LSOFT, 40); // skips the intro
            Thread.sleep(100);
        }
        await(() -> playing(0), 5000);
    }

    /** Moves the carousel to entry i once it takes keys. */
    static void carousel(int i) throws Exception {
        await(() -> MenuScreen.font != null && MenuScreen.animState == 4, 3000);
        while (MenuScreen.selectedIndex != i) {
            key(RIGHT);
            await(() -> MenuScreen.animState == 4, 3000);
        }
    }

    @Test
    public void aJob1NewGameAsksForHintsPlaysTheIntroThenTheFirstMap() throws Exception {
        newGame();
        assertEquals(0, GameMain.savedMap);
        assertEquals(0, Player.state);
        // The player stands at posY 236.
        assertEquals("on the ground", 286, Player.posY + 50);
        assertEquals(3, GameWorld.lives);
        assertEquals(3, GameWorld.currentLives);
    }

    @Test
    public void bJob3PlayWalkJumpFallThenTheExitLoadsTheNextMaps() throws Exception {
        assertTrue("stage title", GameWorld.levelTimer > -1);
        assertArrayEquals(new int[] { 1, 14, 13, 14, 1 }, GameWorld.stageDigits);
        // Walks right into the low step at x 264 (one tile high) and is stopped by it.
        Player.posX = 200;
        hold(RIGHT, 1200);
        // The player stops one pixel before the step: the right edge posX + 18 = 263 against the
        // step at 264.
        assertEquals(264 - 19, Player.posX);
        assertEquals(236, Player.posY);
        // Jumps and lands where it stood.
        hold(UP, 100);
        await(() -> Player.state == 1 && Player.posY < 200, 1000);
        await(() -> Player.state == 0, 3000);
        assertEquals(236, Player.posY);
        // Falls from above onto the step, and from its edge down to the ground.
        Player.posY = 100;
        Player.posX = 270;
        await(() -> Player.state == 1, 1000);
        await(() -> Player.state == 0, 3000);
        // The step's top is 22 px above the ground's: 236 - 214.
        assertEquals("on the step", 214, Player.posY);
        hold(RIGHT, 1000);
        await(() -> Player.posY == 236, 2000);
        // 3300 ms without keys passes the 3000 ms the idle check needs.
        Thread.sleep(3300);
        assertTrue("idle prompt", GameWorld.timer.frameStart - GameWorld.lastInputTime > 3000);
        // The exit: the next map is loaded and saved.
        Player.posX = GameWorld.exitX;
        await(() -> playing(1), 5000);
        assertEquals(1, GameMain.savedMap);
        assertTrue(GameMain.haveSaveGame);
        // Map 1 has a bonus page, then map 50 shows its own texts.
        Player.posX = GameWorld.exitX;
        await(() -> GameWorld.stateCode == 1, 1000);
        assertEquals(3, GameWorld.bonusCount);
        await(() -> playing(50), 5000);
        assertTrue(GameWorld.bonusActive);
        assertEquals(50, GameMain.savedMap);
    }

    @Test
    public void cJob4PauseCarouselSoundTextExitQuestionThenMainMenuSaves() throws Exception {
        GameWorld.score = 7;
        key(LSOFT);
        // Carousel entries used: 1 toggles sound, 2 shows the level texts, 4 asks to exit, and 3
        // returns to the main menu, saving map and score.
        carousel(1);
        int sound = NP.np.sound;
        key(FIRE);
        assertEquals(1 - sound, NP.np.sound);
        carousel(2);
        assertTrue(MenuScreen.levelNames.length > 0);
        carousel(4);
        key(FIRE);
        Thread.sleep(300);
        key(RSOFT); // exit? no
        await(() -> MenuScreen.animState == 4, 2000);
        assertFalse(GameMain.quitRequested);
        carousel(3);
        key(FIRE);
        awaitMenu();
        assertEquals(50, GameMain.savedMap);
        assertEquals(7, GameMain.savedScore);
        assertTrue(GameMain.haveSaveGame);
    }

    @Test
    public void dJob2ContinueResumesTheSavedMapAndTheStartOverQuestion() throws Exception {
        assertEquals("a save: Continue shown", 0, GameFlow.firstItem);
        assertEquals("Continue first", 0, GameFlow.selectedItem);
        pressUntil(FIRE, () -> !inMenu()); // Continue
        await(() -> playing(50), 5000);
        assertEquals(7, GameWorld.score);
        assertEquals(3, GameWorld.lives);
        key(LSOFT);
        carousel(3);
        key(FIRE);
        awaitMenu();
        // New game with a save: the question, and No goes back to the menu.
        key(DOWN);
        key(FIRE);
        await(() -> GameWorld.timer != null, 3000);
        pressUntil(RSOFT, GameJobsTest::inMenu); // No, once the question is up
        awaitMenu();
        assertEquals(50, GameMain.savedMap);
    }

    @Test
    public void eJob5LosingHealthLivesAndTheLastLife() throws Exception {
        pressUntil(FIRE, () -> !inMenu()); // Continue
        await(() -> playing(50), 5000);
        GameWorld.loseLife();
        assertEquals(2, GameWorld.currentLives);
        assertFalse(GameWorld.gameOver);
        while (GameWorld.lives > 1) {
            for (int i = 0; i < 3; i++)
                GameWorld.loseLife();
            GameWorld.loseLife(); // health gone: a life lost
            // The fourth hurt costs a life: the player dies (state 4, stateCode 2) and, after the
            // lives screen, is back on the ground at the start column 22.
            await(() -> Player.state == 4 && GameWorld.stateCode == 2, 1000);
            await(() -> Player.state == 0 && GameWorld.stateCode == 0, 5000); // the lives screen
            assertFalse("health icons again", GameWorld.gameOver);
            assertEquals(22, Player.posX);
            long shown = GameWorld.timer.frameStart;
            // FIRE is pressed until frames run again, which closes the lives screen.
            pressUntil(FIRE, () -> GameWorld.timer.frameStart != shown); // play goes on
        }
        // On the last life, four hurts end the game (stateCode 3); leaving the game-over screen
        // drops GameWorld.timer and clears the save.
        for (int i = 0; i < 4; i++)
            GameWorld.loseLife();
        await(() -> GameWorld.stateCode == 3, 5000);
        pressUntil(FIRE, () -> GameWorld.timer == null); // the game over screen
        awaitMenu();
        assertFalse(GameMain.haveSaveGame);
        assertEquals(0, GameMain.savedMap);
    }

    @Test
    public void fJob6BossMapThenTheEnding() throws Exception {
        // The cheat sequence gives full mode: * skips a map and the boss has 1 hit point.
        for (int c : new int[] { 49, 51, 55, 57 })
            key(c);
        assertTrue(GameMain.full);
        newGame();
        assertFalse("a new game shows the health icons", GameWorld.gameOver);
        for (int map : new int[] { 1, 50, 2 }) {
            // In full mode 42 (*) skips to the next map.
            hold(42, 100);
            await(() -> playing(map), 6000);
        }
        PlayerSprite boss = GameWorld.eventB;
        assertNotNull(boss);
        // Strikes the boss from its left whenever it can be hit.
        for (int i = 0; i < 100 && boss.hitPoints > 0; i++) {
            if ((boss.state & 0x19) != 0 && Player.state == 0) {
                // 25 px to the left puts the attack box, posX + 18 .. posX + 38, over boss.posX -
                // 7 .. boss.posX + 13.
                Player.posX = boss.posX - 25;
                Player.facing = 2;
                key(FIRE);
            }
            Thread.sleep(50);
        }
        assertEquals(0, boss.hitPoints);
        // The ending runs as levelId 40.
        await(() -> GameWorld.levelId == 40 && IntroScene.phase > 0, 10000);
        // Finishing the game clears the save.
        assertFalse(GameMain.haveSaveGame);
        assertEquals(0, GameMain.savedMap);
    }
}
