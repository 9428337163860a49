package unnamed;

/**
 * The callbacks GameScreen offers the sprites it builds: hit tests, tile probes and changes,
 * score, particles, dialogs and state changes.
 */
public interface GameListener {

    /** The player's strike at point (x,y) hits every live sprite there. */
    void checkHazardHit(int p_x, int p_y, int p_damage);

    /** Clears the tile under pixel (x,y), e.g. a picked-up item. */
    void clearTile(int p_x, int p_y);

    /** 1 when the tile under pixel (x,y) is solid or off the map; sets tileValue/Col/Row. */
    int tileBlocked(int p_x, int p_y);

    /** Adds points, doubled while a bonus runs. */
    void addScore(int p_value);

    /** Removes every '/' tile and its solidity. */
    void clearPathTiles();

    /** Starts p_count particles at (x,y). */
    void spawnParticles(int p_x, int p_y, int p_pattern, int colorType, int p_size, int p_count);

    /** Opens dialog block p_stage of the level. */
    void showStage(int p_stage);

    /** Switches the game state. */
    void changeState(int p_state);

    /** Centres the camera on the player. */
    void updateCamera();
}
