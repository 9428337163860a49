/*
 * Checks collision, damage and pickups on level 0 by calling update() directly on the player and
 * other sprites. The tests share gs and the player, so they put back the timers, flags and level
 * they change.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules play rests on, checked on level 0 with the game thread stopped, so each update() is
 * run here one frame at a time.
 */
public class SpriteRulesTest extends LevelHarness {

    static FrameTimer p;

    @BeforeClass
    public static void level0() throws Exception {
        playLevel0();
        // The reference is cleared and the old thread joined for up to 2 s, so the frames run
        // below are the only updates.
        Thread t = gs.thread;
        gs.thread = null;
        t.join(2000);
        p = gs.player;
    }

    /**
     * Runs n updates on one sprite with gs.now fixed once, so timed effects are compared against
     * one clock for the whole batch.
     */
    static void frames(HazardLayer s, int n) {
        gs.now = System.currentTimeMillis();
        for (int i = 0; i < n; i++) {
            s.update();
        }
    }

    /**
     * Writes a tile code and stands the player on that tile, with x at its centre and y at its
     * lower edge, still and in mode 0. Example: (31, 10) gives x 630 and y 220.
     */
    static void place(int col, int row, char code) {
        gs.tiles[col][row] = (byte) code;
        p.x = col * 20 + 10;
        p.y = row * 20 + 20;
        p.vy = 0;
        p.mode = 0;
    }

    @Test
    public void collision() {
        // floor '=', open air, off the map
        assertEquals(1, gs.tileBlocked(50, 385));
        assertEquals(0, gs.tileBlocked(50, 300));
        assertEquals(1, gs.tileBlocked(-1, 300));
        // a fall lands on the floor top
        p.x = 50;
        p.y = 250;
        frames(p, 20);
        assertEquals(380, p.y);
        assertTrue(p.onGround);
        // a jump rises two tiles and a half, and none starts in the air
        p.jump(-9);
        frames(p, 9);
        assertEquals(380 - 45, p.y);
        p.jump(-9);
        assertTrue(p.vy >= 0);
        frames(p, 20);
        // the post at column 22 stops a walk to the right
        p.x = 420;
        p.moveDir = 1;
        frames(p, 10);
        p.moveDir = 0;
        // The player's right side, x + 7, must stay at or left of 440, the post column's left edge
        // (22 * 20).
        assertTrue(p.x + 7 <= 440);
    }

    @Test
    public void damageAndDeath() {
        Enemy e = new Enemy(1000, 380, gs);
        gs.sprites.addElement(e);
        int score = gs.score;
        // the strike point is in screen pixels
        gs.checkHazardHit(1000 - gs.cameraX, 370 - gs.cameraY, 30);
        assertEquals(30, e.health);
        assertFalse(e.removed);
        gs.speedBoostUntil = System.currentTimeMillis() + 5000;
        gs.checkHazardHit(1000 - gs.cameraX, 370 - gs.cameraY, 30);
        gs.speedBoostUntil = 0;
        assertTrue(e.removed);
        assertEquals(score + 100, gs.score);

        // touching a walker hurts and throws back; a fire meanwhile is swallowed
        Enemy w = new Enemy(1000, 380, gs);
        p.x = 990;
        p.y = 380;
        p.health = 100;
        p.mode = 0;
        p.safeTimer = 0;
        // One update of a walker 10 px away touches the player.
        frames(w, 1);
        assertEquals(80, p.health);
        assertEquals(4, p.mode);
        assertTrue(gs.inputLocked);
        // health gone: a life less, back at the start, lives blinking
        int lives = gs.lives;
        // mode and safeTimer go back to 0 before the fatal hurt, as they did before the touch.
        p.mode = 0;
        p.safeTimer = 0;
        p.hurt(100, 0);
        assertEquals(lives - 1, gs.lives);
        assertEquals(100, p.health);
        assertEquals(p.startX, p.x);
        assertTrue(gs.blinkPhase > 0);

        // the boss's death clears the '/' barrier
        GameMain boss = new GameMain(2000, 380, gs);
        // One hit of MAX_HEALTH removes the boss, after which barrier tile (113, 16) has flag 0
        // and blocks nothing.
        boss.damage(GameMain.MAX_HEALTH);
        assertTrue(boss.removed);
        assertEquals(0, gs.tileFlags[113][16]);
        assertEquals(0, gs.tileBlocked(113 * 20 + 5, 16 * 20 + 5));
        assertFalse(gs.cleared);
        // on the last level it completes the game
        gs.level = 7;
        new GameMain(2000, 380, gs).damage(GameMain.MAX_HEALTH);
        gs.level = 0;
        assertTrue(gs.cleared);
        gs.cleared = false;
    }

    @Test
    public void pickups() {
        // '9' doubles the points of '1', which also counts one of four items
        place(30, 10, '9');
        frames(p, 1);
        assertTrue(gs.bonusUntil > gs.now);
        int score = gs.score;
        int got = gs.collected;
        place(31, 10, '1');
        frames(p, 1);
        assertEquals(score + 100, gs.score);
        assertEquals(got + 1, gs.collected);
        assertEquals(0, gs.tiles[31][10]);
        // The bonus is cleared so doubled points do not reach the later checks.
        gs.bonusUntil = 0;
        // life, healing, speed, shortcut
        int lives = gs.lives;
        place(32, 10, '5');
        frames(p, 1);
        assertEquals(lives + 1, gs.lives);
        p.health = 50;
        place(33, 10, '6');
        frames(p, 1);
        // '6' restores 30 health, taking 50 to 80.
        assertEquals(80, p.health);
        place(34, 10, '8');
        frames(p, 1);
        assertTrue(gs.speedBoostUntil > gs.now);
        gs.speedBoostUntil = 0;
        place(35, 10, '?');
        frames(p, 1);
        assertTrue(gs.retry);
        gs.retry = false;
        // the bumper animates and throws up
        place(36, 10, '^');
        // Flag 3 is set before the frame so that the step to 4 can be seen.
        gs.tileFlags[36][10] = 3;
        frames(p, 1);
        assertEquals(4, gs.tileFlags[36][10]);
        assertTrue(p.vy < -10);
        // a coin scores when touched
        Coin c = new Coin(p.x, p.y, gs);
        score = gs.score;
        frames(c, 1);
        assertTrue(c.removed);
        assertEquals(score + 25, gs.score);
        // a marker letter opens its dialog block
        place(37, 10, 'C');
        frames(p, 1);
        assertEquals(GameScreen.STATE_DIALOG, gs.state);
        assertEquals(2, gs.stageIndex);
    }
}
