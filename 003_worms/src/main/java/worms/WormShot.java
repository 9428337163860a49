/*
 * Runs a single in-flight game projectile: its type-driven settings, its position and velocity,
 * and its per-frame motion. A caller picks a type with setType, which loads one row of STATS and
 * sets up the sprite, then places it and calls launch (angle and power) or fire (raw velocity).
 * Either path predicts the landing and switches active on. draw then advances the shot each frame
 * with velocities in 1/64 units, gravity and wind, and branches on kind: terrain bouncing, ground
 * crawling, steering, settling into a stationary object, or, for kind 0, ending at the frame count
 * predictLanding found. destroy hides the shot, passes any drop to Game, and resets camera and
 * turn state.
 */
package worms;

import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Util3D;

/**
 * Extends the engine sprite, so posX, posY, posZ, rotation, enabled, shown and followsGround used
 * below are inherited; setType reinitialises the per-type fields so the same instance can be set
 * up again.
 */
public final class WormShot
extends mascot.Sprite {
    /**
     * Selects the STATS row; draw changes it to -6 once a type 6 shot settles, a value with no
     * STATS row.
     */
    public int type;
    /**
     * Rotation style used by draw: 0 spins with horizontal motion, 1 faces the direction of
     * travel, 3 does the same turned by a quarter or three quarters depending on side, and 2, set
     * when a kind 2 shot lands, leaves rotation alone.
     */
    public int mode;
    public int leavesTrail;
    /**
     * Behaviour branch in draw and predictLanding: 0 ends at the predicted landing, 1 and 5 bounce
     * on terrain, 2 lands and crawls, 3 is steered by its rotation, 4 handles type 6 settling.
     */
    public int kind;
    /**
     * 0 or 1; side 1 reverses crawl and steering direction, changes the mode 3 offset and mirrors
     * frames where the stat allows.
     */
    public int side;
    public int width;
    public int height;
    public boolean facingLeft;
    public int weaponId;
    public boolean heavy;
    public boolean windOn;
    public boolean wallCheck;
    public boolean canJump;
    /**
     * Only active shots are simulated; visible only controls drawing, so an idle shot can be shown
     * before it is fired.
     */
    public boolean active;
    public boolean visible;
    /**
     * Velocities are in 1/64 units and y grows upward, so gravity's 192 per frame removes 3 whole
     * units of upward speed each frame.
     */
    public int velX;
    public int velY;
    /**
     * Whole-unit move of the last frame, used by bouncing, collision sweeps, trail jitter and mode
     * 0 spin.
     */
    public int dx;
    public int dy;
    /**
     * Frame count until a kind 0 shot lands, or -1 when the landing is decided during flight
     * instead.
     */
    public int stepsToLanding;
    /**
     * Predicted impact point; kind 0 shots drop here rather than at the sprite's own position when
     * the count runs out.
     */
    public int landX;
    public int landY;
    public int stepCount;
    public boolean landedOnObject;
    public boolean hitGround;
    /**
     * Last building looked up; collideWithPlatform and the kind 0 landing read it, so the lookup
     * must come first.
     */
    public Building platform;
    public mascot.TextLabel label;
    public int tick;
    /**
     * Shared counter: countdown for kind 1 and type 9, remaining platform breaks for type 8,
     * remaining frames for a settled type -6.
     */
    public int ammo;
    public int frame;
    public int subFrame;
    /**
     * Kind 2 state: 0 or 1 while airborne, 2 while crawling on the ground.
     */
    public int phase;
    /**
     * hitBox spans the last frame's move; sweepBox holds the surface being tested, including the
     * normal bounceOff reads.
     */
    public Rect hitBox;
    public Rect sweepBox;
    // Per-type properties, 15 values for each projectile type.
    public static final int[] STATS = new int[]{64, 64, 0, 0, 0, 2, 1, 0, 1, 0, 0, 1, 2, 50000, 60000, 96, 96, 1, 1, 1, 2, 0, 2, 0, 0, 1, 0, 0, 28000, 18000, 64, 64, 0, 0, 0, 2, 1, 2, 0, 0, 0, 1, 2, 28000, 15000, 96, 96, 0, 0, 0, 2, 1, 0, 0, 0, 0, 1, 2, 35000, 35000, 96, 96, 0, 0, 0, 2, 0, 0, 0, 0, 1, 0, 0, 18000, 10000, 96, 96, 1, 1, 1, 2, 0, 2, 0, 1, 1, 0, 0, 18000, 8000, 96, 96, 1, 0, 1, 2, 4, 2, 0, 1, 1, 0, 0, 21000, 5000, 128, 128, 3, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 32000, 20000, 160, 160, 3, 0, 1, 0, 2, 2, 0, 0, 0, 0, 0, 12000, 15000, 112, 112, 3, 0, 1, 0, 2, 2, 0, 0, 0, 0, 0, 12000, 28000, 128, 128, 2, 1, 1, 0, 3, 2, 0, 0, 0, 0, 0, 42000, 35000, 160, 160, 2, 0, 0, 2, 5, 2, 0, 0, 1, 1, 2, 29000, 25000, 128, 128, 0, 0, 1, 0, 5, 2, 0, 0, 1, 0, 0, 26000, 25000};

    public WormShot(int index, mascot.Scene scene, Texture texture, int spriteWidth, int spriteHeight, int texX, int texY, int texWidth, int texHeight) {
        super(scene, texture, spriteWidth, spriteHeight, 0, 0, 0, texX, texY, texWidth, texHeight, false, spriteWidth >> 1, spriteHeight >> 1, false);
        // Hidden until setType gives it a type.
        this.visible = false;
        this.label = new mascot.TextLabel(scene, Game.textures[7], true, 16, 16, 1);
        this.hitBox = new Rect(0, 0, 0, 0);
        this.sweepBox = new Rect(0, 0, 0, 0);
    }

    /**
     * Row-major lookup with no bounds check: getStat(2, 6) reads STATS[36], and a column above 14
     * would spill into the next type's row.
     */
    public static final int getStat(int type, int column) {
        return STATS[type * 15 + column];
    }

    public final void setType(int newType, int newSide) {
        this.type = newType;
        this.side = newSide;
        this.width = WormShot.getStat(newType, 0);
        this.height = WormShot.getStat(newType, 1);
        // Mirrored only when column 4 is 1 and the shot belongs to side 1.
        this.facingLeft = WormShot.getStat(newType, 4) == 1 && newSide == 1;
        this.mode = WormShot.getStat(newType, 2);
        this.leavesTrail = WormShot.getStat(newType, 3);
        this.kind = WormShot.getStat(newType, 6);
        this.weaponId = WormShot.getStat(newType, 8);
        this.heavy = WormShot.getStat(newType, 9) == 1;
        this.windOn = WormShot.getStat(newType, 10) == 1;
        this.wallCheck = WormShot.getStat(newType, 11) == 1;
        // Column 12 enables the top-surface test only when it holds 2.
        this.canJump = WormShot.getStat(newType, 12) == 2;
        // Kind 2 anchors at its bottom edge so the crawler sits on the ground once snapped; the
        // others pivot about their centre.
        if (this.kind == 2) {
            super.setSize(this.width, this.height, this.width >> 1, this.height);
        } else {
            super.setSize(this.width, this.height, this.width >> 1, this.height >> 1);
        }
        int frameIndex = 0;
        // Types 0 to 6 use 32x32 cells from texture 7 at frame 34 + type; higher types use 64x64
        // cells from texture 9, starting at the frame that draw's animation then cycles from.
        if (newType < 7) {
            super.setTexture(Game.textures[7], 32, 32, TEXTURE_WIDTH);
            this.frame = newType;
            frameIndex = 34 + newType;
        } else {
            super.setTexture(Game.textures[9], 64, 64, TEXTURE_WIDTH);
            switch (newType) {
                case 7: {
                    this.frame = 0;
                    break;
                }
                case 8: {
                    this.frame = 1;
                    // Five platform hits in draw use this up for type 8.
                    this.ammo = 5;
                    break;
                }
                case 9: {
                    this.frame = 8;
                    break;
                }
                case 10: {
                    this.frame = 5;
                    break;
                }
                case 11: {
                    this.frame = 12;
                    break;
                }
                case 12: {
                    this.frame = 13;
                    break;
                }
            }
            frameIndex = this.frame;
        }
        super.setFrame(frameIndex, this.facingLeft);
        super.setRotation(0);
        // Countdown shots show ammo in the label: 5 for kind 1, 9 for type 9.
        if (this.kind == 1 || newType == 9) {
            this.ammo = newType == 9 ? 9 : 5;
            this.tick = 0;
            this.label.reset();
            this.label.setText(Integer.toString(this.ammo), 1);
        }
        this.enabled = true;
        this.shown = true;
        // Set up but not moving; launch or fire turns it active.
        this.active = false;
        this.visible = true;
    }

    public final void launch(int angle, int power) {
        // Type 10 keeps the aim only as its rotation, and draw's steering branch rebuilds velocity
        // from that.
        if (this.type == 10) {
            this.setRotation(angle);
            power = 0;
        }
        // The operators apply left to right, so the per-step move cos * power >> 11 is stored
        // shifted by 6, matching pos += vel >> 6 in draw. Util3D counts 4096 to the turn.
        this.velX = Util3D.cos(angle * 4096 / 3960) * power >> 11 << 6;
        this.velY = Util3D.sin(angle * 4096 / 3960) * power >> 11 << 6;
        // Angles past 990, a quarter turn, flip both components; types 4 to 6 skip this, so
        // bomblets launched at up to 1056 keep their direction.
        if (this.type != 4 && this.type != 5 && this.type != 6 && angle > 990) {
            this.velX = -this.velX;
            this.velY = -this.velY;
        }
        this.fire(this.velX, this.velY);
    }

    public final void fire(int startVelX, int startVelY) {
        int sound;
        this.velX = startVelX;
        this.velY = startVelY;
        this.landedOnObject = false;
        // Must run after the velocity is stored and while the sprite still sits at the launch
        // point.
        this.predictLanding();
        switch (this.type) {
            case 7: {
                sound = 20;
                break;
            }
            case 9: {
                sound = 21;
                break;
            }
            case 11: {
                sound = 22;
                break;
            }
            default: {
                sound = 19;
            }
        }
        Game.playSound(sound, 1);
        Game.vibrate(false);
        // draw pre-increments stepCount before comparing, so a count of 0 would never match; 1
        // lands on the first frame.
        if (this.stepsToLanding == 0) {
            ++this.stepsToLanding;
        }
        // Shots whose end is decided in flight are followed by the camera; the others pan to the
        // predicted landing over stepsToLanding frames.
        if (this.kind == 3 || this.kind == 1 || this.kind == 2 || this.kind == 5) {
            mascot.Scene.follow(this, this.type == 10, true);
        } else {
            mascot.Scene.focusOn(this.landX, this.landY, this.stepsToLanding, 2, true);
        }
        this.active = true;
    }

    // Simulates the flight ahead of time to find where and after how many steps the shot lands.
    public final void predictLanding() {
        this.stepsToLanding = 0;
        this.stepCount = 0;
        this.hitGround = false;
        // These shots end by events in draw, and -1 never equals the incremented stepCount; kind 2
        // also starts out airborne.
        if (this.type == 10) {
            this.stepsToLanding = -1;
            return;
        }
        if (this.kind == 1 || this.kind == 5) {
            this.stepsToLanding = -1;
            return;
        }
        if (this.kind == 2) {
            this.stepsToLanding = -1;
            this.phase = 0;
            return;
        }
        // Works on copies so the sprite stays put, moving first and then applying gravity and wind
        // as draw does, so simulated step n matches frame n.
        int simX = super.posX;
        int simY = super.posY;
        int simVelX = this.velX;
        int simVelY = this.velY;
        int cell;
        int groundY;
        do {
            simX += simVelX >> 6;
            simY += simVelY >> 6;
            simVelY -= 192;
            if (this.windOn) {
                // The shift count is 3 + (heavy ? 1 : 0), because + binds tighter than <<, so
                // heavy shots drift twice as fast sideways. With wind 5 that is 40 versus 80
                // per step.
                simVelX += Game.wind << 3 + (this.heavy ? 1 : 0);
            }
            cell = Game.toGridCell(simX);
            groundY = Terrain.surfaceY(simX);
            this.platform = Terrain.platformOf(cell);
            // A platform stops the shot only while it is below the platform top (surface plus
            // building height); type 4 and kind 1 pass over, and landY keeps simY rather than the
            // top.
            if (this.platform != null && this.type != 4 && simY < groundY + this.platform.height && this.kind != 1) {
                this.landY = simY;
                this.landX = simX;
                this.landedOnObject = true;
                return;
            }
            // Because y grows upward, the first step below the surface ends the flight.
            if (simY < groundY) {
                break;
            }
            ++this.stepsToLanding;
        } while (true);
        // Ground landings are snapped to surface height; a surface of type 2 sets hitGround so the
        // kind 0 landing explodes instead of dropping.
        this.landX = simX;
        this.landY = groundY;
        if (Terrain.surfaceType(cell) == 2) {
            this.hitGround = true;
        }
    }

    public final void explode() {
        // Set first so destroy does not scatter type 3 bomblets after an explosion.
        this.hitGround = true;
        Game.explodeAt(super.posX, super.posY + 10);
    }

    public final void markChanged() {
        // Marks the sprite's box; with y upward, the top edge is posY + halfHeight.
        mascot.Scene.markRegion(super.posX - this.halfWidth, super.posY + this.halfHeight, super.posX + this.halfWidth, super.posY - this.halfHeight);
    }

    // Reflects the velocity off the surface stored in sweepBox.
    public final void bounceOff(boolean damp) {
        // Uses the last frame's displacement, not the velocity, against the surface normal.
        int dot = this.sweepBox.nx * this.dx + this.sweepBox.ny * this.dy;
        int pushX = -dot * this.sweepBox.nx / this.sweepBox.norm;
        int pushY = -dot * this.sweepBox.ny / this.sweepBox.norm;
        // Adds twice the normal push, scaled into 1/64 units; with nx 0, ny 1, norm 1 and dy -10,
        // pushY is 10 and velY gains 1280, turning -640 into +640.
        this.velX += pushX << 1 << 6;
        this.velY += pushY << 1 << 6;
        if (damp) {
            this.velX >>= 1;
            this.velY >>= 1;
        }
        if (this.kind == 5) {
            Game.spawnEffect(this.type, this.side, super.posX, super.posY, true, false);
        }
        // Stops the shot once it moves under 2 units per frame sideways and under 7 upward; a kind
        // 5 shot is destroyed at rest.
        if (this.velX < 128 && this.velX > -128 && this.velY < 448) {
            this.velY = 0;
            this.velX = 0;
            if (this.kind == 5) {
                this.destroy(true);
            }
        }
    }

    public final void collideWithPlatform(boolean damp) {
        // Box from the previous position spanning this frame's move, so a fast shot cannot skip
        // past a thin wall.
        this.hitBox.set(super.posX - this.dx, super.posY - this.dy, this.dx, this.dy);
        // Left wall test, with offsetX as the box width.
        this.sweepBox.set(this.platform.posX, this.platform.posY, this.platform.offsetX, this.platform.height);
        if (this.wallCheck && this.sweepBox.intersect(this.hitBox) != null) {
            this.bounceOff(false);
            // Pushed 1 unit clear with velocity forced outward, so the next frame does not
            // re-enter the wall.
            super.posX = this.platform.posX - 1;
            if (this.velX >= 0) {
                this.velX = -1;
            }
            if (damp) {
                this.velX >>= 2;
                this.velY >>= 2;
            }
            return;
        }
        if (this.wallCheck) {
            // Right wall test, mirrored by a negative width.
            this.sweepBox.set(this.platform.posX + this.platform.width, this.platform.posY, - this.platform.offsetX, this.platform.height);
            if (this.sweepBox.intersect(this.hitBox) != null) {
                this.bounceOff(false);
                super.posX = this.platform.posX + this.platform.width + 1;
                if (this.velX <= 0) {
                    this.velX = 1;
                }
                if (damp) {
                    this.velX >>= 2;
                    this.velY >>= 2;
                }
                return;
            }
        }
        // Top surface test; at most one surface is handled per call, in the order left, right,
        // top.
        if (this.canJump) {
            this.sweepBox.set(this.platform.posX + this.platform.offsetX, this.platform.posY + this.platform.height, this.platform.depth, 0);
            if (this.sweepBox.intersect(this.hitBox) != null) {
                this.bounceOff(false);
                super.posY = this.platform.posY + this.platform.height + 1;
                if (this.velY <= 0) {
                    this.velY = 1;
                }
                if (damp) {
                    this.velX >>= 2;
                    this.velY >>= 2;
                }
                return;
            }
        }
    }

    public final void draw(Graphics3D graphics3D) {
        if (this.visible) {
            super.draw(graphics3D);
        }
        // All of this runs once per frame, so every speed and countdown below is in frames.
        if (this.active) {
            if (this.type == 4 || this.type == 5 || this.type == 6) {
                this.markChanged();
            }
            // Every 21 frames ammo drops by one; starting at 5, it reaches -1 and destroys the
            // shot after 126 frames, while type 9 counts only once landed.
            if (this.kind == 1 || this.type == 9 && this.phase != 0) {
                this.label.moveTo(super.posX, super.posY + (this.type == 9 ? 160 : 128), 0);
                this.label.draw(graphics3D);
                ++this.tick;
                if (this.tick > 20) {
                    this.tick = 0;
                    --this.ammo;
                    if (this.ammo == -1) {
                        this.destroy(true);
                        return;
                    }
                    this.label.reset();
                    this.label.setText(Integer.toString(this.ammo), 1);
                }
            }
            // Movement pauses only for type 10 while gameState is 1 and the camera is frozen.
            if (Game.gameState != 1 || !Game.cameraFrozen || this.type != 10) {
                this.dx = this.velX >> 6;
                this.dy = this.velY >> 6;
                super.posX += this.dx;
                super.posY += this.dy;
            }
            // Leaving the world destroys the shot without a drop, but the rest of this frame still
            // runs.
            if (super.posY < 0 || super.posX > 3584 || super.posX < -3584) {
                this.destroy(false);
            }
            // Three trail puffs at random points along the last step, measured back from the
            // previous position.
            if (this.leavesTrail == 1) {
                int i = 3;
                while (--i >= 0) {
                    int offsetX = Game.randomInt(Math.abs(this.dx) + 1);
                    if (this.dx < 0) {
                        offsetX = -offsetX;
                    }
                    int offsetY = Game.randomInt(Math.abs(this.dy) + 1);
                    if (this.dy < 0) {
                        offsetY = -offsetY;
                    }
                    Game.spawnMissile(3, 4, super.posX - this.dx - offsetX, super.posY - this.dy - offsetY, 0, 0, 0, 0, false, false);
                }
            }
            if (Game.showEffects && this.type == 10) {
                Effects.add(Effect.createTrail(this));
            }
            // No gravity for type 10, for a settled -6, or for a kind 2 shot while it crawls in
            // phase 2.
            if (this.type != 10 && this.type != -6 && (this.kind == 2 && this.phase <= 1 || this.kind != 2)) {
                this.velY -= 192;
            }
            // Same drift as in predictLanding, so kind 0 shots follow their prediction.
            if (this.type != -6 && this.windOn) {
                this.velX += Game.wind << 3 + (this.heavy ? 1 : 0);
            }
            if (this.kind == 1 || this.kind == 5) {
                int cell = Game.toGridCell(super.posX);
                int groundY = Terrain.surfaceY(super.posX);
                this.platform = Terrain.platformOf(cell);
                if (this.platform != null) {
                    this.collideWithPlatform(true);
                }
                // Below the surface: type 2 ground explodes the shot; otherwise it is put back on
                // top and bounced off that column's slope, with damping.
                if (groundY > super.posY) {
                    if (Terrain.surfaceType(cell) == 2) {
                        super.posY = groundY;
                        this.explode();
                        this.destroy(false);
                        return;
                    }
                    super.posY = groundY;
                    this.hitBox.set(super.posX - this.dx, super.posY - this.dy, this.dx, this.dy);
                    // Columns are 128 wide starting at -3072, so cell 24 begins at x 0; the box
                    // height is the rise to the next column.
                    int columnX = cell * 128 - 3072;
                    int top = Terrain.heightAt(cell);
                    this.sweepBox.set(columnX, top, 128, Terrain.heightAt(cell + 1) - top);
                    this.bounceOff(true);
                    if (this.kind == 5) {
                        Game.playSound(8 + (super.posX & 1), 1);
                        Game.vibrate(true);
                    }
                }
            }
            switch (this.mode) {
                case 0: {
                    // Spin follows horizontal speed: dx 5 turns the sprite by -40 units each
                    // frame.
                    this.rotateBy(- (this.dx << 3));
                    break;
                }
                case 1: 
                case 3: {
                    // The heading is treated as degrees here and scaled by 11 into rotation units.
                    int heading = Game.angleBetween(this.dx, this.dy, 0, 0);
                    if (this.kind == 2) {
                        // A crawler's heading is clamped out of the 90 to 270 range, to 90 up to
                        // 180 and to 270 beyond.
                        if (heading > 90 && heading <= 180) {
                            heading = 90;
                        } else if (heading > 180 && heading < 270) {
                            heading = 270;
                        }
                    }
                    if (this.mode == 3) {
                        heading += this.side == 0 ? 90 : 270;
                    }
                    super.setRotation(heading * 11);
                }
            }
            if (this.kind == 2) {
                int groundY = Terrain.surfaceY(super.posX);
                switch (this.phase) {
                    case 0: 
                    case 1: {
                        // Stays airborne until it drops below the surface, then starts crawling at
                        // 15 units per frame for type 8 or 4 for type 9.
                        if (groundY <= super.posY) break;
                        this.mode = 2;
                        this.phase = 2;
                        this.velY = 0;
                        if (this.type == 8) {
                            this.velX = 960;
                        } else if (this.type == 9) {
                            this.velX = 256;
                            Game.playSound(24, 0);
                            this.platform = Terrain.platformAtX(super.posX);
                            if (this.platform != null && this.platform.type == 7) {
                                this.destroy(true);
                            }
                        }
                        if (this.side == 1) {
                            this.velX = -this.velX;
                        }
                        // From here the sprite tracks the terrain, and the snap in phase 2 keeps
                        // it on the surface.
                        this.followsGround = true;
                        break;
                    }
                    case 2: {
                        super.snapToGround(super.posX);
                        int cell = Game.toGridCell(super.posX);
                        // Crawlers are destroyed with a drop before reaching the first or last
                        // grid columns.
                        if (cell < 1 || cell >= 47) {
                            this.destroy(true);
                            return;
                        }
                        // Type 2 ground explodes the crawler, but the rest of this phase still
                        // runs for this frame.
                        if (Terrain.surfaceType(cell) == 2) {
                            this.explode();
                            this.destroy(false);
                        }
                        int slope = Terrain.slopeAt(cell);
                        // A slope steeper than 65 ahead of the crawler ends it with a drop.
                        if (this.facingLeft && slope < -65 || !this.facingLeft && slope > 65) {
                            this.destroy(true);
                        }
                        // Idle projectiles within half the crawler's width ahead are knocked into
                        // the air with upward speed 30.
                        int index = Game.projectileCount;
                        while (--index >= 0) {
                            Missile missile;
                            if ((missile = Game.projectiles[index]).alive && missile.target == null && missile.ammoCount >= 1) {
                                boolean touching = false;
                                if (this.facingLeft) {
                                    if (super.posX > missile.posX && super.posX - (this.width >> 1) < missile.posX) {
                                        touching = true;
                                    }
                                } else if (super.posX < missile.posX && super.posX + (this.width >> 1) > missile.posX) {
                                    touching = true;
                                }
                                if (touching) {
                                    Game.playSound(4, 1);
                                    missile.launch(this.type, false, 0, 0, 0);
                                    missile.timer = 8;
                                    missile.setState(14, false);
                                    if (this.type == 8) {
                                        missile.velX = - this.dx;
                                    } else {
                                        missile.velX = this.velX < 0 ? -15 : 15;
                                    }
                                    missile.velY = 30;
                                }
                            }
                        }
                        if (this.type == 8) {
                            Game.spawnMissile(1, 2, super.posX + (this.facingLeft ? this.width >> 1 : -(this.width >> 1)), super.posY + 30, - this.dx - 5, - this.dx + 5, 20, 50, true, true);
                        }
                        // Checks the building in the next column ahead; type 7 buildings end the
                        // crawler.
                        this.platform = Terrain.platformOf(cell + (this.facingLeft ? -1 : 1));
                        if (this.platform == null) break;
                        if (this.platform.type == 7) {
                            this.destroy(true);
                            break;
                        }
                        if (this.type != 8) break;
                        // Only type 8 breaks buildings, once its front edge crosses the near edge.
                        boolean reached = false;
                        int edgeX;
                        if (this.facingLeft) {
                            edgeX = this.platform.posX + this.platform.width;
                            if (super.posX - (this.width >> 1) < edgeX) {
                                reached = true;
                            }
                        } else {
                            edgeX = this.platform.posX;
                            if (super.posX + (this.width >> 1) > edgeX) {
                                reached = true;
                            }
                        }
                        if (!reached) break;
                        // A successful hit bounces type 8 back up and backward at half speed,
                        // returning it to airborne phase 1 and using one ammo; the fifth hit
                        // destroys it.
                        if (!this.platform.tryDamage(8)) break;
                        Game.vibrate(true);
                        this.velY = 960;
                        this.velX = - (this.velX >> 1);
                        Game.spawnMissile(10, 0, edgeX, super.posY, this.velX - 20, this.velX + 20, 20, 60, true, true);
                        this.followsGround = false;
                        this.phase = 1;
                        this.setRotation(0);
                        Game.playSound(8 + (this.ammo & 1), 1);
                        Game.vibrate(true);
                        --this.ammo;
                        if (this.ammo != 0) break;
                        this.destroy(true);
                        return;
                    }
                }
            } else if (this.kind == 3) {
                // Velocity is rebuilt from the rotation every frame, so earlier changes to it do
                // not carry over. Side 1 flies reversed. Util3D counts 4096 to the turn.
                this.velX = Util3D.cos(this.rotation * 4096 / 3960) * 60 >> 6;
                this.velY = Util3D.sin(this.rotation * 4096 / 3960) * 60 >> 6;
                if (this.side == 1) {
                    this.velX = -this.velX;
                    this.velY = -this.velY;
                }
                int groundY = Terrain.surfaceY(super.posX);
                // Touching the ground or a building top ends a steered shot with a drop.
                if (groundY > super.posY) {
                    this.destroy(true);
                    if (Game.showEffects) {
                        Effects.add(Effect.createSplash(super.posX, super.posY));
                    }
                    return;
                }
                this.platform = Terrain.platformAtX(super.posX);
                if (this.platform != null) {
                    groundY += this.platform.height;
                    if (groundY + this.height > super.posY) {
                        this.destroy(true);
                        return;
                    }
                }
            } else if (this.kind == 4) {
                switch (this.type) {
                    case -6: {
                        // A settled shot lasts 41 frames from its ammo of 40, then ends without a
                        // drop and spawns a splash.
                        --this.ammo;
                        if (this.ammo >= 0) break;
                        this.destroy(false);
                        Game.spawnSplash(super.posX, super.posY);
                        break;
                    }
                    case 6: {
                        // Type 6 flies until it is below the ground or below the top of a
                        // building.
                        int groundY = Terrain.surfaceY(super.posX);
                        Building obstacle = Terrain.platformAtX(super.posX);
                        boolean onObstacle = false;
                        if (obstacle != null && super.posY < groundY + obstacle.height) {
                            onObstacle = true;
                        }
                        if (groundY <= super.posY && !onObstacle) break;
                        int cell = Game.toGridCell(super.posX);
                        // Outside the grid it is only hidden, with no drop.
                        if (cell < 0 || cell >= 48) {
                            this.visible = false;
                            this.active = false;
                            return;
                        }
                        // Becomes the stationary type -6 resting on the ground or the building
                        // top, registered with the terrain.
                        this.type = -6;
                        this.velY = 0;
                        this.velX = 0;
                        this.frame = 9;
                        this.facingLeft = false;
                        super.setFrame(43, this.facingLeft);
                        if (!onObstacle) {
                            super.posY = groundY;
                        } else {
                            super.posY = obstacle.height + groundY;
                        }
                        Game.terrain.track(super.posX, super.posY, 2, false);
                        this.ammo = 40;
                        Game.spawnEffect(6, this.side, super.posX, super.posY, false, false);
                    }
                }
            } else if (this.kind == 0 && ++this.stepCount == this.stepsToLanding) {
                if (this.hitGround) {
                    this.explode();
                } else {
                    if (this.kind == 1) {
                        Game.dropShot(this.weaponId, this.side, this.type, super.posX, super.posY, super.posZ, 0, this.landedOnObject);
                    } else {
                        Game.dropShot(this.weaponId, this.side, this.type, this.landX, this.landY, super.posZ, 0, this.landedOnObject);
                    }
                    // A building hit is damaged with the shot's type.
                    if (this.landedOnObject) {
                        this.platform.tryDamage(this.type);
                    }
                }
                this.destroy(false);
                return;
            }
            // Animation loops: -6 cycles frames 43 to 45, 6 cycles 40 to 42, 8 cycles 2 to 4 while
            // not bouncing, and 9 cycles 8 to 10 every third frame.
            switch (this.type) {
                case -6: {
                    mascot.Scene.markRegion(super.posX, super.posY, super.posX, super.posY);
                    ++this.frame;
                    if (this.frame > 11) {
                        this.frame = 9;
                    }
                    super.setFrame(34 + this.frame, this.facingLeft);
                    break;
                }
                case 6: {
                    ++this.frame;
                    if (this.frame > 8) {
                        this.frame = 6;
                    }
                    super.setFrame(34 + this.frame, this.facingLeft);
                    break;
                }
                case 8: {
                    if (this.phase == 1) break;
                    ++this.frame;
                    if (this.frame > 4) {
                        this.frame = 2;
                    }
                    super.setFrame(this.frame, this.facingLeft);
                    break;
                }
                case 9: {
                    ++this.subFrame;
                    if (this.subFrame <= 1) break;
                    this.subFrame = 0;
                    ++this.frame;
                    if (this.frame > 10) {
                        this.frame = 8;
                    }
                    super.setFrame(this.frame, this.facingLeft);
                }
            }
            // Crawlers are drawn at depth -40, the rest at -100.
            super.setPosition(super.posX, super.posY, this.kind == 2 ? - 40 : -100);
        } else {
            switch (this.type) {
                case 8: {
                    return;
                }
                // While idle, type 10 alternates frames 5 and 6 every five frames.
                case 10: {
                    ++this.subFrame;
                    if (this.subFrame <= 4) break;
                    this.subFrame = 0;
                    if (this.frame == 5) {
                        this.frame = 6;
                    } else {
                        this.frame = 5;
                    }
                    super.setFrame(this.frame, this.facingLeft);
                    return;
                }
            }
        }
    }

    public final void destroy(boolean dropAtPosition) {
        if (this.type == 9) {
            Game.stopMusic();
        }
        if (Game.soundPending) {
            Game.stopSound(10);
        }
        // With dropAtPosition the shot's result is dropped where the sprite is, not at the
        // predicted landing.
        if (dropAtPosition) {
            Game.dropShot(this.weaponId, this.side, this.type, super.posX, super.posY, super.posZ, 0, this.landedOnObject);
        }
        this.active = false;
        this.visible = false;
        mascot.Scene.resetFocus(true);
        // A type 3 shot that ends without hitGround scatters five type 4 bomblets, 10 units apart
        // vertically, at angles 880 to 1056 with power 25.
        if (this.type == 3 && !this.hitGround) {
            int i = 5;
            while (--i >= 0) {
                WormShot wormShot;
                (wormShot = Game.bomblets[i]).setType(4, this.side);
                wormShot.setPosition(super.posX, super.posY + i * 10, super.posZ);
                wormShot.launch(11 * (80 + i * 4), 25);
            }
        }
        // The HUD is refreshed except for types 5, -6, 11 and 3.
        if (!(this.type == 5 || this.type == -6 || this.type == 11 || this.type == 3)) {
            Game.gameFlow.refreshHud();
        }
        Game.turnTicks = 0;
    }

    // Rotation wraps at 3960 (360 degrees * 11).
    public final void rotateBy(int delta) {
        this.rotation += delta;
        // Wraps by one turn; for deltas smaller than a turn the rotation stays within 0 to 3960.
        if (this.rotation < 0) {
            this.rotation = 3960 + this.rotation;
        } else if (this.rotation > 3960) {
            this.rotation -= 3960;
        }
        super.setRotation(this.rotation);
    }
}
