/*
 * Checks GameWorld's static helpers directly, setting its fields by hand and reading the results,
 * on top of the emulator, world and fire thread that MapObjectsTest.start sets up. The
 * clipMovement test installs a 4x4 map; the other tests reload a real level first. The carousel
 * test runs MenuScreen.runMenu on its own thread, because it blocks until a choice is made, and
 * steers it with keys from the test thread.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules the jobs of part 001 rest on: clipMovement, addScore's clamp and digits, the hint queue,
 * loadLevel's reading of a map and its flag lists, and the pause carousel's wrap-around. The game
 * thread waits at the sound question meanwhile.
 */
public class WorldRulesTest {
    @BeforeClass
    public static void start() throws Exception {
        MapObjectsTest.start();
    }

    /**
     * Shorter holds than in MenuJobsTest: 120 ms pressed and 60 ms after release.
     */
    static void key(int code) throws InterruptedException {
        NP.main.keyPressed(code);
        Thread.sleep(120);
        NP.main.keyReleased(code);
        Thread.sleep(60);
    }

    /**
     * Polls every 10 ms for about 3 seconds, then asserts.
     */
    static void await(java.util.function.BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 300 && !ok.getAsBoolean(); i++)
            Thread.sleep(10);
        assertTrue(ok.getAsBoolean());
    }

    @Test
    public void clipMovementStopsAtTilesAndSolidActors() {
        // Tiles are indexed row * mapWidth + column, so index 4 is (0,1) and index 8 is (0,2);
        // flagCountJ 0 leaves out solid actors.
        GameWorld.mapWidth = 4;
        GameWorld.mapHeight = 4;
        GameWorld.tileData = new byte[16];
        GameWorld.flagCountJ = 0;
        GameWorld.tileData[1] = 1; // (1,0) blocks moving right
        GameWorld.tileData[0] = 2; // (0,0) blocks moving left
        GameWorld.tileData[4] = 8; // (0,1) blocks moving up
        GameWorld.tileData[8] = 4; // (0,2) blocks moving down
        // Moving right from x 0 with width 10, 15 is cut to 11, putting the right edge at 21, just
        // short of column 1; moving left from 30, 10 is cut to 8, stopping at 22. Both fit
        // 22-pixel tiles, and y 66 lies in row 3, which is empty, so the move there is not cut.
        assertEquals(11, GameWorld.clipMovement(0, 0, 10, 10, 1, 15, true));
        assertEquals(15, GameWorld.clipMovement(0, 66, 10, 10, 1, 15, true));
        assertEquals(8, GameWorld.clipMovement(30, 0, 10, 10, 2, 10, true));
        assertEquals(13, GameWorld.clipMovement(0, 17, 10, 13, 4, 20, true));
        assertEquals(7, GameWorld.clipMovement(0, 50, 10, 10, 8, 10, true));
        // A solid actor cuts the move first; without useObjects it is not asked.
        FloatActor raft = new FloatActor();
        raft.x = 40;
        raft.y = 66;
        GameWorld.flagListJ = new Actor[] { raft };
        GameWorld.flagCountJ = 1;
        // The raft at x 40 cuts the move to 29, a right edge of 39; from x 29 nothing is left, and
        // with useObjects false the full 50 is allowed.
        assertEquals(29, GameWorld.clipMovement(0, 66, 10, 10, 1, 50, true));
        assertEquals(50, GameWorld.clipMovement(0, 66, 10, 10, 1, 50, false));
        assertEquals(0, GameWorld.clipMovement(29, 66, 10, 10, 1, 50, true));
        // Reset so the raft does not affect later tests.
        GameWorld.flagCountJ = 0;
    }

    @Test
    public void addScoreClampsAndSetsTheDigits() {
        GameWorld.score = 0;
        // A false second argument takes the amount away: 1234 - 889 = 345, shown as blank, 3, then
        // 4, 5. Every digit slot left of the first nonzero digit becomes 14, including the fixed
        // 10 and 12, so 5 blanks all but 5, 11, 12.
        GameWorld.addScore(1234, true);
        assertArrayEquals(new int[] { 1, 2, 10, 12, 3, 4, 11, 12 }, GameWorld.scoreDigits);
        GameWorld.addScore(889, false);
        assertArrayEquals(new int[] { 14, 3, 10, 12, 4, 5, 11, 12 }, GameWorld.scoreDigits);
        GameWorld.addScore(340, false);
        assertArrayEquals(new int[] { 14, 14, 14, 14, 14, 5, 11, 12 }, GameWorld.scoreDigits);
        // The score is clamped to 0 through 9999 in both directions, and 0 blanks all eight slots.
        GameWorld.addScore(20000, true);
        assertEquals(9999, GameWorld.score);
        GameWorld.addScore(10000, false);
        assertEquals(0, GameWorld.score);
        assertArrayEquals(new int[] { 14, 14, 14, 14, 14, 14, 14, 14 }, GameWorld.scoreDigits);
    }

    @Test
    public void hintsShowInTurnAndTheQueueHoldsTen() {
        GameWorld.loadLevel(0);
        GameWorld.queueHint(1);
        GameWorld.queueHint(2);
        // 31 frames shown, 9 blank, 31 shown, then blank and idle.
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < 81; i++) {
            GameWorld.updateFrame(0);
            seen.append(GameWorld.hintGrid != null ? '#' : '.');
        }
        assertEquals(rep('#', 31) + rep('.', 9) + rep('#', 31) + rep('.', 10), seen.toString());
        // After both hints the timer rests at -2, the idle value.
        assertEquals(-2, GameWorld.hintTimer);
        for (int i = 0; i < 12; i++)
            GameWorld.queueHint(1);
        // Twelve requests leave ten in the queue, so anything past ten is not queued.
        assertEquals(10, GameWorld.hintQueueCount);
    }

    static String rep(char c, int n) {
        // Builds n copies of c from a zeroed char array.
        return new String(new char[n]).replace('\0', c);
    }

    @Test
    public void loadLevelReadsTheMapAndItsFlagLists() {
        GameWorld.loadLevel(1);
        assertTrue(GameWorld.levelLoaded);
        // Map 1 is 80 by 15 tiles, and its exit sits at tile column 76 of 22 pixels.
        assertEquals(80, GameWorld.mapWidth);
        assertEquals(15, GameWorld.mapHeight);
        assertEquals(3, GameWorld.bonusCount);
        assertArrayEquals(new int[] { 1, 14, 13, 14, 2 }, GameWorld.stageDigits);
        assertEquals(76 * 22, GameWorld.exitX);
        // Twelve objects; the exit record comes last and takes no slot.
        assertEquals(12, GameWorld.objects.length);
        assertEquals(2, GameWorld.flagCountA);
        assertEquals(9, GameWorld.flagCountC);
        assertEquals(1, GameWorld.flagCountF);
        assertEquals(1, GameWorld.flagCountG);
        assertEquals(4, GameWorld.flagCountJ);
        // Flag list J keeps the solid actors in map order, the same list that clipMovement
        // consults.
        Class<?>[] solid = { FallerActor.class, SwingActor.class, CrusherActor.class, RollerActor.class };
        for (int i = 0; i < 4; i++)
            assertSame(solid[i], GameWorld.flagListJ[i].getClass());
        assertNull(GameWorld.eventA);
    }

    @Test
    public void pauseCarouselWrapsAround() throws Exception {
        GameWorld.loadLevel(0);
        new MenuScreen();
        // Starts at -2 so that a runMenu that never returns within the join leaves a value that
        // fails the check.
        int[] result = { -2 };
        Thread menu = new Thread(() -> result[0] = MenuScreen.runMenu());
        menu.start();
        // animState 4 is taken as the settled state in which the carousel reads keys.
        await(() -> MenuScreen.animState == 4);
        key(-3); // left from entry 0 wraps to 4
        await(() -> MenuScreen.selectedIndex == 4 && MenuScreen.animState == 4);
        key(-4); // and right from 4 back to 0
        await(() -> MenuScreen.selectedIndex == 0 && MenuScreen.animState == 4);
        key(-5); // fire on entry 0 resumes
        // Times out after 3 seconds instead of hanging if fire does not end the menu.
        menu.join(3000);
        assertEquals(0, result[0]);
        MenuScreen.releaseResources();
    }
}
