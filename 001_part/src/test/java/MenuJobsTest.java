import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs of the start and the main menu, one after another in one run of the MIDlet without a
 * save: the sound question and the logo intro, the menu with its cheat sequence, Settings, Help
 * and About, Exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    @BeforeClass
    public static void start() throws Exception {
        org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--propertiesjad",
                "src/main/resources/part001.jad", "--appclassloader", "system", "NP" });
        // Startup is treated as done once the version glyphs exist.
        await(() -> GameFlow.versionText != null);
        Thread.sleep(300);
    }

    /**
     * Holds the key 150 ms and waits another 150 ms after release, so the game thread sees both
     * the press and the release before the next key.
     */
    static void key(int code) throws InterruptedException {
        NP.main.keyPressed(code);
        Thread.sleep(150);
        NP.main.keyReleased(code);
        Thread.sleep(150);
    }

    /**
     * Polls every 10 ms, at most 500 times (about 5 seconds), then asserts, so a timeout fails the
     * test.
     */
    static void await(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 500 && !ok.getAsBoolean(); i++)
            Thread.sleep(10);
        assertTrue(ok.getAsBoolean());
    }

    /** Screen pixel against any pixel of one animation of the menu sheet (plain fill). */
    static boolean shows(int x, int y, int anim) {
        SpriteSheet sheet = GameFlow.spriteSheet;
        int[] a = new int[1], b = new int[1];
        // Compares the pixel at (x, y) with column 0 of the animation's top row, with alpha masked
        // off so only RGB must match.
        NP.main.buffer.getRGB(a, 0, 1, x, y, 1, 1);
        sheet.image.getRGB(b, 0, 1, 0, sheet.top[anim], 1, 1);
        return (a[0] & 0xffffff) == (b[0] & 0xffffff);
    }

    /** The main menu reads keys: down moves the selection. */
    static void assertInMenu() throws InterruptedException {
        // Down then up leaves the selection where it was, so the check does not disturb the
        // following steps.
        int idx = GameFlow.selectedItem;
        key(-2);
        assertNotEquals(idx, GameFlow.selectedItem);
        key(-1);
        assertEquals(idx, GameFlow.selectedItem);
    }

    @Test
    public void job1SoundQuestionThenTheLogoIntroSkipped() throws Exception {
        key(-7); // right soft: no
        assertEquals(0, NP.np.sound);
        Thread.sleep(500);
        // After the answer the intro is playing, and frameTimer stays null until fire skips it.
        assertNull("the intro plays", GameFlow.frameTimer);
        key(-5);
        await(() -> GameFlow.frameTimer != null);
        assertFalse(GameMain.animate);
    }

    @Test
    public void job2MenuWrapsHidesContinueAndTakesTheCheat() throws Exception {
        assertFalse(GameMain.haveSaveGame);
        assertEquals("no save: Continue hidden", 1, GameFlow.firstItem);
        assertEquals(1, GameFlow.selectedItem);
        // With entries 1 to 5, up from 1 wraps to 5 and down from 5 wraps back to 1.
        key(-1);
        assertEquals(5, GameFlow.selectedItem);
        key(-2);
        assertEquals(1, GameFlow.selectedItem);
        // Key codes 49 and 51 are the digits 1 and 3; two steps bring cheat to 2, and 7 and 9 then
        // complete it and set full.
        key(49);
        key(51);
        assertEquals(2, GameFlow.cheat);
        // The wait gives the game thread time to repaint before the pixel is read.
        Thread.sleep(100);
        assertTrue("progress icon", shows(4, 316, 1));
        key(55);
        key(57);
        assertTrue(GameMain.full);
        Thread.sleep(100);
        assertTrue("badge", shows(236, 316, 2));
    }

    @Test
    public void job3SettingsToggleKeepOrDrop() throws Exception {
        // In order: sound on, then dropped, leaves 0; sound on and speech off, then kept, leaves
        // sound 1 and replics 0, with hints untouched at 1.
        key(-2);
        assertEquals(2, GameFlow.selectedItem);
        key(-5); // Settings
        key(-5); // Sound on
        key(-7); // dropped
        assertEquals(0, NP.np.sound);
        key(-5); // Settings again
        key(-5); // Sound on
        key(-2);
        key(-5); // Speech off
        key(-6); // kept
        assertEquals(1, NP.np.sound);
        assertEquals(0, NP.np.replics);
        assertEquals(1, NP.np.hints);
        assertInMenu();
    }

    @Test
    public void job4HelpScrollsAndAboutShowsTheVersion() throws Exception {
        key(-2);
        assertEquals(3, GameFlow.selectedItem);
        key(-5); // Help
        // The up arrow's row lies 7 pixels below one line of the font.
        int arrowY = 7 + GameFlow.font.lineHeight;
        assertFalse("at the top", shows(225, arrowY, 8));
        key(-2);
        Thread.sleep(100);
        assertTrue("scrolled: the up arrow shows", shows(225, arrowY, 8));
        key(-5); // back
        assertInMenu();
        key(-2);
        key(-5); // About
        // The About text is expected as the small font's glyphs for the characters 1.0.0.
        int[] version = { '1', '.', '0', '.', '0' };
        assertArrayEquals(GameFlow.smallFont.toGlyphs(version), GameFlow.versionText);
        key(-7); // back
        assertInMenu();
    }

    @Test
    public void job5ExitAsksNoStaysYesQuits() throws Exception {
        key(-2);
        assertEquals(5, GameFlow.selectedItem);
        key(-5);
        key(-7); // no
        assertInMenu();
        key(-5);
        key(-6); // yes
        // Yes first clears the menu, and then a MIDlet other than NP becomes current.
        await(() -> GameFlow.menu == null);
        await(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != NP.np);
    }
}
