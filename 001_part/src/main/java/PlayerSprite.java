/*
 * An actor that moves within the strip between minX and maxX read by load, choosing each move in
 * decide. When the player overlaps it horizontally and vertically it dashes through to the far
 * side; otherwise it picks a random target ahead or turns round. state holds one bit per phase (1
 * waiting, 2 wind-up, 4 dash, 8 jump, 16 hop, 32 hurt, 64 dying bounce, 128 after the last
 * landing). tick advances state once per frame and drawFront draws the matching animation row.
 * probe takes hits from the player's attack box, probeOverlap costs the player a life during a
 * dash, and drawOver shows the remaining hit points.
 */
import java.io.DataInputStream;

public final class PlayerSprite extends Actor {
    public SpriteSheet sheet;
    public int frameCount, posX, posY, minX, maxX, state, stateTimer, direction, targetX;
    public int step, idleTimer, hopCount, attackOffsetX, hitboxOffsetX, hitboxOffsetY;
    public int velocityY, hitPoints, hitSpacing, startY;
    public int[] frameWidths;
    public int[] frameHeights;
    public int[] sequenceLengths;
    public boolean longJump = false;

    /**
     * Caches the width, height and length of every animation row, then derives the offset that
     * centres row 4 over row 0, a 22x28 hitbox centred horizontally on the bottom of frame 0, and
     * an icon spacing of half a row-5 frame.
     */
    public PlayerSprite() {
        this.sheet = new SpriteSheet(GameMain.resources, 74, 73);
        int count = this.sheet.getAnimationCount();
        this.frameWidths = new int[count];
        this.frameHeights = new int[count];
        this.sequenceLengths = new int[count];
        for (int i = 0; i < count; i++) {
            this.frameWidths[i] = this.sheet.width(i);
            this.frameHeights[i] = this.sheet.height(i);
            this.sequenceLengths[i] = this.sheet.getSequenceLength(i);
        }
        this.attackOffsetX = (this.frameWidths[0] - this.frameWidths[4]) / 2;
        this.hitboxOffsetX = (this.frameWidths[0] - 22) / 2;
        this.hitboxOffsetY = this.frameHeights[0] - 28;
        this.hitSpacing = this.frameWidths[5] / 2;
        this.frameCount = 0;
    }

    public final void release() {
        super.release();
        this.sheet.release();
        this.sheet = null;
        this.frameWidths = null;
        this.frameHeights = null;
        this.sequenceLengths = null;
    }

    public final int getFlags() {
        return 47;
    }

    /**
     * Reads four unsigned shorts: start x, ground y, and the distances to the left and right
     * limits. maxX subtracts the row-0 width so the whole sprite stays inside; posX 100, offsets
     * 80 and 200 and width 40 give minX 20, maxX 260 and step 24. Read errors are ignored, and the
     * sprite always starts waiting 10 frames facing left.
     */
    public final void load(DataInputStream data) {
        try {
            this.posX = data.readUnsignedShort();
            this.posY = data.readUnsignedShort();
            // posY stays the ground line; startY is the drawn height, and only the dying bounce
            // moves it off posY.
            this.startY = this.posY;
            int leftOffset = data.readUnsignedShort();
            this.minX = this.posX - leftOffset;
            int rightOffset = data.readUnsignedShort();
            this.maxX = (this.posX - this.frameWidths[0]) + rightOffset;
            this.step = (this.maxX - this.minX) / 10;
            // 10 hit points, unless GameMain.initialized is true, in which case one hit is enough.
            this.hitPoints = GameMain.initialized ? 1 : 10;
        } catch (Exception e) {
        }
        state = 1;
        stateTimer = 10;
        direction = 1;
    }

    /**
     * Only the 20 px leading edge of the dash frame counts, on the left when facing left
     * (direction 1) and on the right otherwise; contact costs a life only while Player.action is
     * 0, 1, 2, 4 or 6 and then returns 2, else 0.
     */
    public final int probeOverlap(int attackX, int attackY, int attackWidth, int attackHeight) {
        int colliding = 0;
        int x2 = this.direction == 1 ? this.posX : this.posX + (this.frameWidths[3] - 20);
        if (this.state == 4 && x2 < attackX + attackWidth && attackX < x2 + 20 && this.startY < attackY + attackHeight && attackY < this.startY + this.frameHeights[3] && (Player.action == 0 || Player.action == 1 || Player.action == 2 || Player.action == 4 || Player.action == 6)) {
            colliding = 2;
            GameWorld.shakeTicks = 2;
            GameWorld.loseLife();
        }
        return colliding;
    }

    /**
     * Tests the 22x28 hitbox against the player's box. A hit does not restart the timer if already
     * hurt, so repeated hits do not prolong the 12-frame recoil. direction turns to face the
     * player by comparing centres, with the player taken as 18 px wide, and the recoil in tick
     * moves the other way. Always returns 0.
     */
    public final int probe(int playerX, int playerY, int playerWidth, int playerHeight, int playerState) {
        int hitboxX = this.posX + this.hitboxOffsetX;
        int hitboxY = this.startY + this.hitboxOffsetY;
        // Colpibile negli stati 1, 8, 16 e 32
        if ((this.state & 0x39) != 0 && hitboxX < playerX + playerWidth && playerX < hitboxX + 22 && hitboxY < playerY + playerHeight && playerY < hitboxY + 28) {
            if (this.state != 32) {
                this.state = 32;
                this.stateTimer = 0;
            }
            this.direction = (this.posX + this.frameWidths[0] / 2) < (Player.posX + 9) ? 2 : 1;
            GameWorld.shakeTicks = 2;
            this.hitPoints--;
            // At zero hit points the dying bounce starts at -12 px per frame, with the row-4
            // overlay aligned to the sprite's right edge when facing left and its left edge when
            // facing right.
            if (this.hitPoints < 1) {
                this.state = 64;
                this.stateTimer = 0;
                this.velocityY = -12;
                if (this.direction == 1) {
                    this.attackOffsetX = this.frameWidths[0] - this.frameWidths[4];
                } else {
                    this.attackOffsetX = 0;
                }
            }
        }
        return 0;
    }

    /**
     * When tracking, the target lies one dash-frame width past the player's far side, clamped to
     * the limits, so the dash crosses the player; longJump is set when the distance exceeds 60 px.
     */
    private void chooseTarget(boolean tracking) {
        if (tracking) {
            if (Player.posX < this.posX) {
                this.direction = 1;
                this.targetX = Player.posX - this.frameWidths[3];
                if (this.targetX < this.minX) {
                    this.targetX = this.minX;
                }
                this.longJump = (this.posX - this.targetX) > 60;
            } else {
                this.direction = 2;
                this.targetX = (Player.posX + 18) + this.frameWidths[3];
                if (this.targetX > this.maxX) {
                    this.targetX = this.maxX;
                }
                this.longJump = (this.targetX - this.posX) > 60;
            }
            this.state = 2;
            this.stateTimer = 0;
        } else {
            // A random move needs at least step px of room ahead and lands between step and room -
            // 1 px away; for posX 200, minX 20 and step 24 the room is 180, and nextRandom(155)
            // gives a target from 176 down to 22.
            if ((this.direction != 1 || this.posX - this.minX >= this.step) && (this.direction != 2 || this.maxX - this.posX >= this.step)) {
                if (this.direction == 1) {
                    this.targetX = this.posX - (this.step + GameWorld.app.nextRandom((this.posX - this.minX) - this.step - 1));
                    this.longJump = (this.posX - this.targetX) > 60;
                } else {
                    this.targetX = this.posX + (this.step + GameWorld.app.nextRandom((this.maxX - this.posX) - this.step - 1));
                    this.longJump = (this.targetX - this.posX) > 60;
                }
                this.state = 2;
                this.stateTimer = 0;
                return;
            }
            // No room ahead: turn round and decide again after one frame.
            if (this.direction == 1) {
                this.direction = 2;
            } else {
                this.direction = 1;
            }
            this.targetX = this.posX;
            this.state = 1;
            this.stateTimer = 1;
        }
    }

    /**
     * Tracks only when the player is within the movement range, overlaps vertically (player taken
     * as 49 px high) and overlaps the dash frame horizontally; idleTimer, the wait after the
     * coming jump, is then 1 frame, otherwise 1 to 10.
     */
    private void decide() {
        boolean trackPlayer;
        boolean overlapX = Player.posX < this.posX + this.frameWidths[3] && this.posX < Player.posX + 18;
        boolean outOfRange;
        if (Player.posX + 18 >= this.minX && Player.posX <= this.maxX) {
            outOfRange = false;
        } else {
            outOfRange = true;
        }
        if (!outOfRange
                && Player.posY < this.startY + this.frameHeights[3]
                && this.startY < Player.posY + 49
                && overlapX) {
            trackPlayer = true;
        } else {
            trackPlayer = false;
        }
        if (trackPlayer) {
            chooseTarget(true);
            this.idleTimer = 1;
            return;
        }
        chooseTarget(false);
        this.idleTimer = GameWorld.app.nextRandom(10) + 1;
    }

    public final void tick() {
        if (this.state == 1) {
            this.stateTimer--;
            if (this.stateTimer < 1) {
                decide();
            }
        } else if (this.state == 2) {
            // Creeps 2 px per frame for one pass of the row-0 sequence before dashing.
            if (this.direction == 1) {
                this.posX -= 2;
            } else {
                this.posX += 2;
            }
            this.stateTimer++;
            if (this.stateTimer >= this.sequenceLengths[0]) {
                this.state = 4;
                this.stateTimer = 0;
            }
        } else if (this.state == 4) {
            // Dashes 12 px per frame until reaching or passing targetX, so it can go up to 11 px
            // beyond; meanwhile stateTimer loops through the row-3 frames.
            if (this.direction == 1) {
                this.posX -= 12;
                if (this.posX <= this.targetX) {
                    this.state = 8;
                    this.stateTimer = 0;
                    return;
                }
            } else {
                this.posX += 12;
                if (this.posX >= this.targetX) {
                    this.state = 8;
                    this.stateTimer = 0;
                    return;
                }
            }
            this.stateTimer++;
            if (this.stateTimer > this.sequenceLengths[3] - 1) {
                this.stateTimer = 0;
            }
        } else if (this.state == 8) {
            if (this.direction == 1) {
                this.posX -= Enemy.jumpOffsets[this.stateTimer];
            } else {
                this.posX += Enemy.jumpOffsets[this.stateTimer];
            }
            this.stateTimer++;
            // A short move leaves this state after its first offset; only a longJump plays all
            // Enemy.jumpLength entries.
            if (!this.longJump || this.stateTimer >= Enemy.jumpLength) {
                // If the player is at the same height it hops 3 to 7 times; otherwise it waits
                // idleTimer frames.
                if (Player.posY < this.startY + this.frameHeights[3] && this.startY < Player.posY + 49) {
                    this.state = 16;
                    this.hopCount = 3 + GameWorld.app.nextRandom(5);
                    this.stateTimer = 0;
                    return;
                }
                this.state = 1;
                this.stateTimer = this.idleTimer;
            }
        } else if (this.state == 16) {
            // Turns toward the player every frame; each hop lasts Enemy.hopLength frames.
            this.direction = this.posX < Player.posX ? 2 : 1;
            this.stateTimer++;
            if (this.stateTimer == Enemy.hopLength) {
                this.stateTimer = 0;
                this.hopCount--;
                if (this.hopCount < 1) {
                    decide();
                }
            }
        } else if (this.state == 32) {
            // Recoil of 1 px per frame away from the player during the first 6 of 12 frames, then
            // a fresh decision.
            if (this.stateTimer < 6) {
                if (this.direction == 1) {
                    this.posX++;
                } else {
                    this.posX--;
                }
            }
            this.stateTimer++;
            if (this.stateTimer >= 12) {
                decide();
            }
        } else if (this.state == 64) {
            // Gravity adds 2 px per frame up to 10, and each landing halves and reverses the
            // speed: landing at 10 gives -5 and shakeTicks 5, while landing at 5 gives -2, which
            // ends the bounce in state 128.
            this.startY += this.velocityY;
            if (this.velocityY < 10) {
                this.velocityY += 2;
            }
            if (this.startY >= this.posY) {
                this.startY = this.posY;
                this.stateTimer = 1;
                this.velocityY = -(this.velocityY / 2);
                if (this.velocityY < -2) {
                    GameWorld.shakeTicks = -this.velocityY;
                } else {
                    this.state = 128;
                }
            }
            // Drifts 2 px per frame away from the side the last hit came from.
            if (this.direction == 2) {
                this.posX -= 2;
            } else {
                this.posX += 2;
            }
        } else if (this.state == 128) {
            // frameCount starts at 0 in the constructor, so the level change first fires on the
            // 46th frame in this state and is repeated on every frame after.
            this.stateTimer = (this.stateTimer + 1) % this.sequenceLengths[4];
            this.frameCount++;
            if (this.frameCount > 45) {
                GameWorld.stateCode = 1;
                GameWorld.levelId = 54;
            }
        }
    }

    /**
     * Each state draws only when its frame rectangle meets the camera view, at coordinates
     * relative to cameraX and cameraY, and direction - 1 picks one of two facing variants. Row 0
     * is used for waiting and wind-up, 3 for the dash, 2 for jump and hop with frames from the
     * Enemy tables, and 1 for dying; row 4 is overlaid while hurt and after the final landing.
     */
    public final void drawFront() {
        int viewLeft = GameWorld.cameraX;
        int viewTop = GameWorld.cameraY;
        int viewRight = GameWorld.cameraX + GameWorld.viewWidth;
        int viewBottom = GameWorld.cameraY + GameWorld.viewHeight;
        if (this.state == 1 && this.posX < viewRight && viewLeft < this.posX + this.frameWidths[0] && this.startY < viewBottom && viewTop < this.startY + this.frameHeights[0]) {
            this.sheet.draw(graphics, 0, this.direction - 1, 0, this.posX - viewLeft, this.startY - viewTop);
        } else if (this.state == 2 && this.posX < viewRight && viewLeft < this.posX + this.frameWidths[0] && this.startY < viewBottom && viewTop < this.startY + this.frameHeights[0]) {
            this.sheet.draw(graphics, 0, this.direction - 1, this.stateTimer, this.posX - viewLeft, this.startY - viewTop);
        } else if (this.state == 4 && this.posX < viewRight && viewLeft < this.posX + this.frameWidths[3] && this.startY < viewBottom && viewTop < this.startY + this.frameHeights[3]) {
            this.sheet.draw(graphics, 3, this.direction - 1, this.stateTimer, this.posX - viewLeft, this.startY - viewTop);
        } else if (this.state == 8 && this.posX < viewRight && viewLeft < this.posX + this.frameWidths[2] && this.startY < viewBottom && viewTop < this.startY + this.frameHeights[2]) {
            this.sheet.draw(graphics, 2, this.direction - 1, Enemy.jumpFrames[this.stateTimer], this.posX - viewLeft, this.startY - viewTop);
        } else if (this.state == 16 && this.posX < viewRight && viewLeft < this.posX + this.frameWidths[2] && this.startY < viewBottom && viewTop < this.startY + this.frameHeights[2]) {
            this.sheet.draw(graphics, 2, this.direction - 1, Enemy.hopFrames[this.stateTimer], this.posX - viewLeft, this.startY - viewTop);
        } else if (this.state == 32 && this.posX < viewRight && viewLeft < this.posX + this.frameWidths[2] && this.startY < viewBottom && viewTop < this.startY + this.frameHeights[2]) {
            this.sheet.draw(graphics, 0, this.direction - 1, 0, this.posX - viewLeft, this.startY - viewTop);
            this.sheet.draw(graphics, 4, 0, this.stateTimer % this.sequenceLengths[4], (this.posX + this.attackOffsetX) - viewLeft, (this.startY - this.frameHeights[4]) - viewTop);
        } else if (this.state == 64 && this.posX < viewRight && viewLeft < this.posX + this.frameWidths[2] && this.startY < viewBottom && viewTop < this.startY + this.frameHeights[2]) {
            this.sheet.draw(graphics, 1, this.direction - 1, this.stateTimer, this.posX - viewLeft, this.startY - viewTop);
        } else if (this.state == 128 && this.posX < viewRight && viewLeft < this.posX + this.frameWidths[2] && this.startY < viewBottom && viewTop < this.startY + this.frameHeights[2]) {
            this.sheet.draw(graphics, 1, this.direction - 1, 1, this.posX - viewLeft, this.startY - viewTop);
            this.sheet.draw(graphics, 4, 0, this.stateTimer, (this.posX + this.attackOffsetX) - viewLeft, this.startY - viewTop);
        }

    }

    /**
     * Icons run right to left from the bottom-right corner, each half an icon width left of the
     * last so they overlap; with 10 hit points the tenth sits 9 * hitSpacing left of the first.
     */
    public final void drawOver() {
        if (this.hitPoints > 0) {
            int iconX = 240 - this.frameWidths[5] - 2;
            int iconY = 320 - this.frameHeights[5] - 2;
            for (int i = 0; i < this.hitPoints; i++) {
                this.sheet.draw(graphics, 5, 0, 0, iconX, iconY);
                iconX -= this.hitSpacing;
            }
        }
    }
}
