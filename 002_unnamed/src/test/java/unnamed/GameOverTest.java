/*
 * Plays into level 0, forces a game over with 175 points and drives the name entry. It then checks
 * the score table on screen, in a freshly loaded Settings, and again through the menu.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Game over with a score for the table: name entry (fire adds, Back deletes, OK saves),
 * then the table, kept in the store. Back to the menu, whose high-score item shows it.
 */
public class GameOverTest extends MenuHarness {

    @Test
    public void nameEntryToTable() throws Exception {
        playLevel0();
        // points won, then the last life lost
        gs.addScore(175);
        gs.lives = 1;
        // With one life left, loseLife goes straight to game over.
        gs.player.loseLife();
        assertEquals(GameScreen.STATE_GAME_OVER, gs.state);
        tap(OK);
        waitFor("name entry", () -> gs.state == GameScreen.STATE_NAME_ENTRY, 2000);
        // The assertion below shows that FIRE adds the letter under the cursor, which starts at A,
        // and that RIGHT moves the cursor to B.
        tap(key(Canvas.FIRE));
        tap(key(Canvas.RIGHT));
        tap(key(Canvas.FIRE));
        tap(key(Canvas.FIRE));
        assertEquals("ABB", gs.nameInput);
        tap(BACK);
        assertEquals("AB", gs.nameInput);
        tap(OK);
        waitFor("table", () -> gs.state == GameScreen.STATE_SCORE_TABLE, 2000);
        Settings again = new Settings();
        again.load();
        // 175 lands third among the defaults 250, 200, 150, 100, 50 and pushes 50 out, so the last
        // entry is 100; a new Settings reading these values proves that insertScore saved them.
        assertEquals(175, again.scores[2]);
        // Names are alphabet indices, so AB is stored as 0 and 1.
        assertArrayEquals(new byte[]{0, 1}, again.scoreNames[2]);
        assertEquals(100, again.scores[4]);
        tap(BACK);
        waitFor("menu", () -> gs.state == GameScreen.STATE_MENU, 2000);
        open(3, GameScreen.STATE_SCORE_TABLE);
        assertArrayEquals(again.scores, gs.settings.scores);
    }
}
