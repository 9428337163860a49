/**
 * The player, all static: an 18 x 49 box at posX,posY in world px. States: 0 on the ground, 1 in
 * the air, 2 attacking, 3 thrown back (hurt), 4 dying, 5 appearing. sprites[state] draws each
 * state with animation pose, row facing - 1 (facing 1 left, 2 right). action tells the map
 * objects what the player does: 0 stand, 1 walk, 2 jump, 3 attack, 4 fall, 5 hurt, 6 duck, 7
 * dying, 8 appearing.
 */
public final class Player {
    /**
     * Indexed by state; the constructor loads them from bank records 96/95 upwards in steps of 2,
     * and release drops them.
     */
    public static SpriteSheet sprites[];
    public static int state, pose, stateTimer, posX, posY, action, velocityX, velocityY;
    public static int facing = 2;
    // mapFinished: the exit is reached, so the map is finished only once.
    public static boolean mapFinished, jumping;
    // The map the exit leads to, read from the exit record.
    public static int nextMap;

    public Player(GameWorld world) {
        sprites = new SpriteSheet[6];
        for (int i = 0; i < 6; i++) {
            sprites[i] = new SpriteSheet(GameMain.resources, 96 + 2 * i, 95 + 2 * i);
        }
    }

    public static void release() {
        for (int i = 0; i < 6; i++) {
            sprites[i].release();
        }
        sprites = null;
    }

    /**
     * Puts the player on the floor below the start column, falling one tile at most per step so no
     * floor is passed over.
     */
    public static void reset() {
        // posX 22 is the start column. The probe falls 11 px at a time and stops at the first step
        // a floor shortens, or below worldHeight if there is no floor.
        posX = 22;
        posY = 0;
        int move;
        do {
            move = GameWorld.clipMovement(posX, posY, 18, 49, 4, 11, true);
            posY += move;
        } while (move == 11 && posY < GameWorld.worldHeight);
        state = 0;
        pose = 0;
        action = 0;
        facing = 2;
        velocityX = 0;
        velocityY = 0;
        jumping = false;
        mapFinished = false;
        // loseLife marks a death with gameOver; it lasts until the player is back.
        GameWorld.gameOver = false;
    }

    // Plays the appearing animation where the player stands.
    public static void respawn() {
        state = 5;
        action = 8;
        pose = 0;
        stateTimer = 0;
        velocityX = 0;
        velocityY = 0;
        jumping = false;
    }

    // The map is done: the next one goes to levelId, and runGame loads it.
    private static void finish() {
        mapFinished = true;
        GameWorld.levelId = nextMap;
        GameWorld.stateCode = 1;
    }

    /**
     * One tick. keys is one of 1 right, 2 left, 4 down, 8 up, 16 fire, 32 key 1, 64 key 3, or 0.
     */
    public static void step(int keys) {
        // stateTimer runs in every state; respawn, attack and hurt reset it on entry, and jump
        // does not.
        stateTimer++;
        if (state == 5) {
            // Appearing lasts two ticks per frame of sheet 5, matching draw's frame step of
            // stateTimer / 2.
            if (stateTimer >= sprites[5].getSequenceLength(0) * 2) {
                state = 0;
                action = 0;
            }
            return;
        }
        // Falling off the map costs the whole life.
        if (posY > GameWorld.worldHeight && state != 4) {
            GameWorld.currentLives = 0;
            GameWorld.loseLife();
        }
        // gameOver, set by loseLife, starts dying on the same tick and tells GameWorld through
        // stateCode 2.
        if (GameWorld.gameOver && state != 4) {
            state = 4;
            action = 7;
            pose = 0;
            velocityX = 0;
            GameWorld.stateCode = 2;
        }
        if (state == 0) {
            // On the ground speed and pose are cleared every tick, so walking needs the key held;
            // it moves 4 px per tick either way.
            velocityX = 0;
            pose = 0;
            action = 0;
            if (keys == 1 || keys == 2) {
                facing = keys == 1 ? 2 : 1;
                velocityX = keys == 1 ? 4 : -4;
                pose = 1;
                action = 1;
            } else if (keys == 4) {
                pose = 2;
                action = 6;
            } else if (keys == 8 || keys == 32 || keys == 64) {
                // Up jumps straight, 1 and 3 jump to the left and right.
                if (keys != 8) {
                    facing = keys == 32 ? 1 : 2;
                    velocityX = keys == 32 ? -4 : 4;
                }
                // Speed 13 rises 13 + 12 + ... + 1 = 91 px before falling, when nothing is hit.
                jump(13);
            } else if (keys == 16) {
                state = 2;
                action = 3;
                stateTimer = 0;
            }
        } else if (state == 1 && (keys == 1 || keys == 2)) {
            // In the air a direction key steers at walking speed; with no key, the speed kept from
            // take-off stays.
            facing = keys == 1 ? 2 : 1;
            velocityX = keys == 1 ? 4 : -4;
        } else if (state == 2) {
            // The blow lands once, on the second tick of the attack.
            if (stateTimer == 2) {
                // The attack box is 20 x 30, starting 10 px below the top, at the front edge: from
                // posX + 18 when facing right, from posX - 20 when facing left.
                GameWorld.getDisplayTraitsA(facing == 2 ? posX + 18 : posX - 20, posY + 10, 20, 30, facing);
            }
            // The attack ends after two ticks per frame of sheet 2.
            if (stateTimer >= sprites[2].getSequenceLength(0) * 2) {
                state = 0;
                action = 0;
            }
        }
        int move;
        // Tiles clip the horizontal move first, then it is clamped to 0 .. worldWidth - 18.
        if (velocityX != 0) {
            move = GameWorld.clipMovement(posX, posY, 18, 49, velocityX > 0 ? 1 : 2, GameWorld.absValue(velocityX), true);
            posX += velocityX > 0 ? move : -move;
            if (posX < 0) {
                posX = 0;
            } else if (posX > GameWorld.worldWidth - 18) {
                posX = GameWorld.worldWidth - 18;
            }
        }
        if (velocityY < 0) {
            move = GameWorld.clipMovement(posX, posY, 18, 49, 8, -velocityY, true);
            posY -= move;
            // A head bump ends the rise.
            velocityY = move < -velocityY ? 0 : velocityY + 1;
        } else {
            // Gravity 1 per tick, falling 10 px per tick at most; a stand probes 1 px down.
            int fall = velocityY < 10 ? velocityY + 1 : 10;
            // Examples: velocityY 0 gives the 1 px stand probe, 9 gives 10, and 10 or more stays
            // at 10.
            move = GameWorld.clipMovement(posX, posY, 18, 49, 4, fall, true);
            // The feet falling onto something beatable bounce off it.
            if (move > 0 && state < 2 && GameWorld.getDisplayTraitsA(posX, posY + 49, 18, move, 4) != 0) {
                posY += move;
                jump(8);
            } else {
                posY += move;
                // A shortened fall means the feet met a floor.
                if (move < fall) {
                    velocityY = 0;
                    if (state == 1 || state == 3) {
                        state = 0;
                        action = 0;
                        jumping = false;
                        // Landing from a jump or a knockback also ends the horizontal speed.
                        velocityX = 0;
                    }
                    // A spring under the feet launches the player.
                    int launch = GameWorld.getDisplayTraitsC(posX, posY, 18, 49, 4);
                    // After a landing the state is 0, so the spring launches a player coming down
                    // from a jump or a knockback, but not one attacking.
                    if (launch > 0 && state == 0) {
                        jump(launch);
                    }
                } else {
                    // Not stopped, so falling; an attack that leaves the ground becomes state 1.
                    velocityY = fall;
                    if (state == 0 || state == 2) {
                        state = 1;
                    }
                    if (state == 1) {
                        pose = 1;
                        action = 4;
                    }
                }
            }
        }
        // Only states 0 to 2 take hits, so a thrown-back, dying or appearing player is not hurt
        // again.
        if (state < 3 && (GameWorld.getDisplayTraitsB(posX, posY, 18, 49, 0) & 2) != 0) {
            // Hurt: thrown back, and safe until landing.
            state = 3;
            action = 5;
            pose = 0;
            stateTimer = 0;
            velocityY = -10;
            // Thrown against the facing: facing 1 (left) gives +5 px per tick, facing 2 gives -5,
            // with a 10 px per tick kick upwards.
            velocityX = (facing == 1 ? 10 : -10) / 2;
            jumping = true;
        }
        // Only on the ground or in the air, not while attacking or hurt; with GameWorld.skipIntro
        // set, any such tick finishes the map.
        if (state < 2 && !mapFinished && (GameWorld.skipIntro || (posX < GameWorld.exitX + GameWorld.exitWidth && GameWorld.exitX < posX + 18
                && posY < GameWorld.exitY + GameWorld.exitHeight && GameWorld.exitY < posY + 49))) {
            finish();
        }
    }

    private static void jump(int speed) {
        // A negative velocityY rises; stateTimer is left running.
        velocityY = -speed;
        state = 1;
        pose = 0;
        action = 2;
        jumping = true;
    }

    /**
     * Draws the current frame centred on the box, frames stepping every second tick.
     */
    public static void draw() {
        SpriteSheet sheet = sprites[state];
        GameWorld.screenGraphics.setClip(0, 0, 240, 320);
        int frames = sheet.getSequenceLength(pose);
        // Centres a frame larger than the box: a frame 40 px wide starts 11 px left of posX.
        int x = posX - (sheet.width(pose) - 18) / 2 - GameWorld.cameraX;
        int y = posY - (sheet.height(pose) - 49) / 2 - GameWorld.cameraY;
        // facing 1 or 2 picks row 0 or 1; the frame advances every second tick and wraps at the
        // pose's frame count.
        sheet.draw(GameWorld.screenGraphics, pose, facing - 1, stateTimer / 2 % frames, x, y);
    }
}
