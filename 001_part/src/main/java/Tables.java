/**
 * Constant tables of the main menu and its logo intro.
 */
public final class Tables {
    /** y offset of a flying pony for each of its four wing steps. */
    public static final int[] ponyBounce = { 0, -2, -3, -1 };
    /** Sheet frame of each wing step. */
    public static final int[] ponyFrames = { 0, 1, 2, 3 };
    /** Frames spent at each step of the menu animation 0 (step 0 waits a random time instead). */
    public static final int[] menuDelays = { 20, 6, 6, 6 };
    /** Key codes that, typed in the main menu, unlock the full mode: 1, 3, 7, 9. */
    public static final int[] cheatCode = { 49, 51, 55, 57 };
    /** Raw codes of " 0123456789." for the version line. */
    public static final int[] digitGlyphs = { 32, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 46 };
}
