package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules the jobs rest on: score table order, the stored record, text wrapping, pack reading.
 */
public class InfraRulesTest extends MenuHarness {

    @BeforeClass
    public static void start() {
        launch();
    }

    @Test
    public void insertScoreKeepsOrder() {
        Settings s = new Settings();
        s.insertScore(150, new byte[]{7});
        assertArrayEquals(new int[]{250, 200, 150, 150, 100}, s.scores);
        // a tie goes below the older entry
        assertArrayEquals(new byte[]{7}, s.scoreNames[3]);
        s.insertScore(900, new byte[]{8});
        assertArrayEquals(new int[]{900, 250, 200, 150, 150}, s.scores);
        s.insertScore(10, new byte[]{9});
        assertEquals(150, s.scores[4]);
    }

    @Test
    public void settingsSurviveReload() {
        Settings s = new Settings();
        s.prefs[0] = 0;
        s.prefs[2] = 5;
        s.insertScore(220, new byte[]{1, 2, 3});
        Settings again = new Settings();
        again.load();
        assertArrayEquals(new byte[]{0, 0, 5}, again.prefs);
        assertEquals(220, again.scores[1]);
        assertArrayEquals(new byte[]{1, 2, 3}, again.scoreNames[1]);
    }

    @Test
    public void wrapBreaksAtSpacesAndNewlines() {
        TextRenderer t = gs.text;
        // 60 pixels are 10 glyphs of 6
        byte[][] lines = t.wrap("one two three\nfour\nabcdefghijklmn\n", 60);
        String[] want = {"one two", "three", "four", "abcdefghij", "klmn"};
        assertEquals(want.length, lines.length);
        for (int i = 0; i < want.length; i++) {
            assertEquals(want[i], new String(lines[i]));
        }
        assertEquals(10, t.lineHeight);
    }

    @Test
    public void packsHoldTheirEntries() {
        ImageBank bank = new ImageBank();
        String[] paks = {"res/interface.pak", "res/res.pak", "res/midi.pak"};
        int[] counts = {13, 99, 5};
        for (int p = 0; p < 3; p++) {
            bank.open(paks[p], (byte) 1);
            assertEquals(counts[p], bank.count);
            bank.skip(counts[p] - 1);
            byte[] last = bank.nextChunk();
            if (p < 2) {
                Image i = Image.createImage(last, 0, last.length);
                assertTrue(i.getWidth() > 0);
            }
            try {
                bank.nextChunk();
                fail("read past the last entry");
            } catch (RuntimeException e) {
                // expected
            }
            bank.close();
        }
    }
}
