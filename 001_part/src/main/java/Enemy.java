/**
 * Constant tables of the game screens: the HUD prompt, the floating numbers, the pause menu's
 * wobble and the boss's jumps.
 */
public final class Enemy {
    /** Entry 0 is the player's height, which the camera keeps centred. */
    public static final int[] playerHeights = { 49 };
    /** Frames of one bob of the idle prompt. */
    public static final int cycleLength = 16;
    /**
     * These are offsets, not steps: from 0 up to 3 px and back, then to -3 px and back, over 16
     * entries to match cycleLength.
     */
    public static final int[] bobOffsets = { 0, 1, 2, 3, 3, 2, 1, 0, 0, -1, -2, -3, -3, -2, -1, 0 };
    /** Sideways steps of a floating number; they sum to 0 so it sways in place. */
    public static final int[] driftTable = { 1, 0, -1, -1, 0, 1 };
    /**
     * Equal to driftTable.length, the modulus for indexing it.
     */
    public static final int driftLength = 6;
    /** Steps of the pause menu's cursor wobble; they add up to 0. */
    public static final int[] wobbleOffsets = { 1, 1, 0, -1, -1, -1, 0, 1 };
    /** The boss's long jump: px per tick and the frame of animation 2 shown. */
    public static final int[] jumpOffsets = { 2, 4, 6, 8, 8, 8, 8, 6, 4, 2 };
    /**
     * These pair entry by entry with jumpOffsets, whose steps add up to 56 px over one jump.
     */
    public static final int[] jumpFrames = { 0, 0, 1, 1, 2, 2, 2, 3, 3, 3 };
    /**
     * Equal to the length of both jump tables.
     */
    public static final int jumpLength = 10;
    /** One hop of the boss: the frames of animation 2, one per tick. */
    public static final int[] hopFrames = { 0, 1, 2, 3, 3, 2, 1, 0 };
    /**
     * Equal to hopFrames.length, and it bounds the index the same way.
     */
    public static final int hopLength = 8;
}
