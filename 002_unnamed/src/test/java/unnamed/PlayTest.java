/*
 * Plays level 0 to its end through the running game, partly by key presses and partly by setting
 * the player's position. Each dialog block reached is checked through stageIndex, as is the score
 * for a kill. A new Settings must read back the level that was reached.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import Container.GameMIDlet;

/**
 * Level 0 opens with its intro, walking meets a marker's dialog, fire kills a walker,
 * the character's block leads to the last block and that one to level 1, which is kept.
 */
public class PlayTest extends LevelHarness {

    @Test
    public void playLevel0IntoLevel1() throws Exception {
        startLevel0();
        assertEquals(16, gs.stageIndex);
        closeDialog();
        // block 10 follows the first game frame
        waitFor("block 10", () -> gs.stageIndex == 10, 3000);
        closeDialog();

        int x0 = gs.player.x;
        // The key stays held until the marker's dialog opens and is released only after that.
        gs.keyPressed(gs.getKeyCode(Canvas.RIGHT));
        waitFor("marker A", () -> gs.state == GameScreen.STATE_DIALOG, 5000);
        gs.keyReleased(gs.getKeyCode(Canvas.RIGHT));
        assertEquals(0, gs.stageIndex);
        assertTrue(gs.player.x > x0);
        closeDialog();

        // up jumps
        int y0 = gs.player.y;
        tap(gs.getKeyCode(Canvas.UP));
        waitFor("jump", () -> gs.player.y < y0 - 20, 2000);
        waitFor("landing", () -> gs.player.y == y0, 3000);

        // to the walker between the posts, facing it: two strikes of 30 kill its 60
        Enemy walker = null;
        // The loop keeps the last Enemy found in the sprite list.
        for (int i = 0; i < gs.sprites.size(); i++) {
            if (gs.sprites.elementAt(i) instanceof Enemy) {
                walker = (Enemy) gs.sprites.elementAt(i);
            }
        }
        final Enemy e = walker;
        int score = gs.score;
        // Each poll places the player 22 px left of the walker, facing it, and strikes once, until
        // the walker is removed.
        waitFor("walker dead", () -> {
            gs.player.x = e.x - 22;
            gs.player.direction = 1;
            tap(gs.getKeyCode(Canvas.FIRE));
            return e.removed;
        }, 4000);
        assertEquals(score + 100, gs.score);

        // the character at the far end opens block 17; the last block comes 3 s later
        gs.player.x = 116 * 20;
        waitFor("block 17", () -> gs.stageIndex == 17, 2000);
        closeDialog();
        waitFor("last block", () -> gs.stageIndex == gs.lastStage, 5000);
        closeDialog();
        assertEquals(1, gs.level);
        // level 1 is reached and kept after a restart
        assertEquals(1, gs.settings.prefs[2]);
        // Quitting before a fresh Settings loads checks that level 1 was written out, not only
        // held in memory.
        GameMIDlet.getInstance().quit();
        Settings again = new Settings();
        again.load();
        assertEquals(1, again.prefs[2]);
    }
}
