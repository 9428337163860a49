/*
 * Runs the player sprite one frame at a time. GameScreen fills moveDir and calls jump or fire
 * between frames, and update then moves the player through HazardLayer.walk and fall, checks for a
 * pit, advances the strike and probes two body points for item tiles. A hit goes through hurt,
 * which holds control in MODE_HURT until the knock-back lands. Running out of health or falling
 * out of the map goes through loseLife, which respawns at the start point or ends the game. Both
 * paths set safeTimer, a blinking spell during which hurt is ignored.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The player. GameScreen sets moveDir each frame and calls jump and fire; update walks, falls,
 * picks up the item tiles it passes and runs the strike. Type 0, so its own strike never hits it.
 */
public final class FrameTimer extends HazardLayer {

    public final static int MODE_STAND = 0,
            MODE_WALK = 1,
            MODE_AIR = 2,
            MODE_HURT = 4;
    /**
     * Set from outside each frame; while nonzero it is copied into direction and multiplied by the
     * walking speed, so its sign picks the way.
     */
    public int moveDir;
    public int mode;
    public boolean striking;
    /**
     * Counts the frames of a strike down from 5; fire starts a new strike only at 0, and draw
     * shows the effect image while it is above 0.
     */
    public int strikeTimer;
    /**
     * Frames during which hurt does nothing and draw blinks; set to 25 after a hit or a respawn.
     */
    public int safeTimer;
    /**
     * Respawn point for loseLife, taken from the spawn position given to the constructor.
     */
    public int startX, startY;
    /**
     * Picks the strike damage in update: 30 at 0, 10 for anything else.
     */
    public int difficulty;

    public FrameTimer(int p_x, int p_y, int p_difficulty, GameScreen p_game) {
        // Type 0 with a 14 by 28 box; health starts at the 100 that pickups cap and respawns
        // restore.
        super(p_x, p_y, 0, 14, 28, p_game);
        health = 100;
        difficulty = p_difficulty;
        startX = p_x;
        startY = p_y;
    }

    /**
     * Takes off with speed p_vy (negative is up), only from the ground.
     */
    public void jump(int p_vy) {
        if (onGround) {
            vy = p_vy;
            onGround = false;
        }
    }

    /**
     * Starts a strike; it hits on the next frames until it lands on a sprite or runs out.
     */
    public void fire() {
        if (strikeTimer == 0) {
            striking = true;
            strikeTimer = 5;
        }
    }

    public void update() {
        // Advances tick and hurtTimer first, so the MODE_HURT exit below sees this frame's count.
        super.update();
        if (safeTimer > 0) {
            safeTimer--;
        }
        if (mode == MODE_HURT) {
            // knocked back, no control until the timer ends on the ground
            walk(vx);
            fall();
            // hurt sets hurtTimer to 6, so control comes back no sooner than six frames later and
            // never before the player has landed.
            if ((hurtTimer == 0) && onGround) {
                mode = MODE_STAND;
            }
        } else {
            // the knock-back is over, and its lock on fire with it
            game.inputLocked = false;
            // a speed boost walks 6 pixels a frame instead of 4
            int speed = (game.speedBoostUntil > game.now) ? 6 : 4;
            if (moveDir != 0) {
                direction = moveDir;
                walk(moveDir * speed);
            }
            fall();
            // The mode follows from this frame's result: grounded with a direction is MODE_WALK,
            // grounded without one is MODE_STAND, anything else is MODE_AIR; draw picks its image
            // from it.
            mode = onGround ? ((moveDir != 0) ? MODE_WALK : MODE_STAND) : MODE_AIR;
        }
        // a fall into a pit costs a life
        if (y >= GameScreen.LEVEL_TILES_Y * GameScreen.TILE_SIZE) {
            loseLife();
            // Skips the strike and the pickups for this frame, because the player has just been
            // put back at the start or the game has ended.
            return;
        }
        if (strikeTimer > 0) {
            // Counting down before the hit test gives five hit frames per strike: after fire the
            // timer reads 4, 3, 2, 1 and 0 on the following updates, and striking ends on the last
            // of them.
            strikeTimer--;
            // checkHazardHit takes screen pixels; a hit clears striking
            if (striking) {
                // The strike point is 16 pixels ahead in the facing direction and 14 above the
                // feet, the same point where draw puts the effect image.
                game.checkHazardHit(x + direction * 16 - game.cameraX,
                        y - 14 - game.cameraY, (difficulty == 0) ? 30 : 10);
            }
            if (strikeTimer == 0) {
                striking = false;
            }
        }
        // Probes near the feet and near the head of the 28-pixel body; an item cleared by the
        // first probe is gone for the second, so it counts only once.
        pickUp(x, y - 4);
        pickUp(x, y - 22);
    }

    /**
     * Acts on the tile code at a body point: items, the bumper and the dialog markers A-Z.
     */
    private void pickUp(int p_x, int p_y) {
        // A solid tile is a wall, not an item; any other result leaves the tile's code and cell in
        // tileValue, tileCol and tileRow.
        if (game.tileBlocked(p_x, p_y) == 1) {
            return;
        }
        int v = game.tileValue;
        int col = game.tileCol;
        int row = game.tileRow;
        switch (v) {
            case '0':
                game.addScore(10);
                break;
            case '1':
            case '2':
            case '3':
            case '4':
                // one of the level's four items, the HUD's n/4
                game.collected++;
                game.addScore(50);
                break;
            case '5':
                game.lives++;
                game.blinkPhase = 12;
                break;
            case '6':
                health += 30;
                // For example, 80 health plus 30 gives 110, which is cut back to 100.
                if (health > 100) {
                    health = 100;
                }
                break;
            case '7':
                game.addScore(100);
                break;
            case '8':
                // Uses the same millisecond clock as the bonus below, so the boost lasts 8
                // seconds.
                game.speedBoostUntil = game.now + 8000;
                break;
            case '9':
                // points count double for 10 seconds
                game.bonusUntil = game.now + 10000;
                break;
            case '?':
                // the shortcut: GameScreen moves level 0 on to 4 and 4 on to 6
                game.retry = true;
                break;
            case '^':
                // a flag above 3 starts the bumper's animation
                game.tileFlags[col][row] = 4;
                vy = -14;
                onGround = false;
                // Returns before clearTile, so the bumper stays and throws the player up again on
                // every touch, with a launch of -14 against the -9 jump described in
                // HazardLayer.fall.
                return;
            default:
                if ((v >= 'A') && (v <= 'Z')) {
                    game.clearTile(p_x, p_y);
                    // Letter codes map to dialog blocks in order, 'A' to block 0 and 'C' to block
                    // 2; the marker is cleared first, so it fires only once.
                    game.showStage(v - 'A');
                }
                // Any other code, an empty tile for example, is left in place.
                return;
        }
        // Reached only by the item cases, and each of them removes its tile.
        game.clearTile(p_x, p_y);
    }

    /**
     * Touched by an enemy: loses health and is thrown back. A fire pressed meanwhile is
     * swallowed through inputLocked.
     */
    public void hurt(int p_damage, int p_fromX) {
        // A hit during the knock-back or while safeTimer runs is ignored, so a sprite that keeps
        // touching the player, such as GameMain, hurts it at most once every 25 frames.
        if ((mode == MODE_HURT) || (safeTimer > 0)) {
            return;
        }
        health -= p_damage;
        mode = MODE_HURT;
        hurtTimer = 6;
        safeTimer = 25;
        // Throws the player away from the attacker: an enemy at x 50 against a player at x 80
        // gives vx 4, to the right, and walk applies that on each frame of MODE_HURT.
        vx = (p_fromX < x) ? 4 : -4;
        vy = -5;
        onGround = false;
        // Cleared again by the first update outside MODE_HURT.
        game.inputLocked = true;
        // loseLife sets mode back to MODE_STAND, so a fatal hit ends the knock-back at once.
        if (health <= 0) {
            loseLife();
        }
    }

    /**
     * One life less; back to the start point, or game over after the last one.
     */
    public void loseLife() {
        game.lives--;
        game.blinkPhase = 12;
        // The last life leaves the player where it fell, with health 0, and switches to
        // STATE_GAME_OVER.
        if (game.lives <= 0) {
            game.lives = 0;
            health = 0;
            game.changeState(GameScreen.STATE_GAME_OVER);
            return;
        }
        // Otherwise the player gets full health and 25 blinking frames at the start point, at
        // rest.
        health = 100;
        x = startX;
        y = startY;
        vx = 0;
        vy = 0;
        mode = MODE_STAND;
        safeTimer = 25;
    }

    public void draw(Graphics g) {
        // Skipping odd ticks while safeTimer runs makes the player blink, and the strike effect
        // blinks with it.
        if ((safeTimer > 0) && ((tick & 1) == 1)) {
            return;
        }
        // Image index 0 faces right and index 1 faces left.
        int d = (direction == 1) ? 0 : 1;
        if (mode == MODE_AIR) {
            drawFrame(g, game.sideImages[d], 0, 20);
        } else {
            // Walking alternates frames 0 and 1 every two ticks, since (tick >> 1) & 1 gives 0, 0,
            // 1, 1 for ticks 0 to 3; standing always uses frame 0.
            drawFrame(g, game.slotImages[0][d], (mode == MODE_WALK) ? ((tick >> 1) & 1) : 0, 20);
        }
        if (strikeTimer > 0) {
            g.drawImage(game.effectImages[d], x + direction * 16 - game.cameraX,
                    y - 14 - game.cameraY, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
