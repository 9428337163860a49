/*
 * Moves and draws one body of the game's fixed missile pool, which Game.tick updates and
 * Game.render draws each step. A body rides the building it stands on, flies under its velocity
 * and optional gravity until it lands on a roof or the ground, or lies still; particles also die
 * when their timer runs out. place and launch set a body up, detach drops it when its building
 * goes, and explode ends it through Game.explodeAt.
 */
package worms;

import javax.microedition.lcdui.Graphics;

import mascot.Scene;

/**
 * One element of Game.projectiles: a unit of a side (kind 0), a charge (kind 12), or a particle
 * (kinds 1 dirt, 3 smoke, 10 rubble). Velocities are whole units per step, y up.
 */
public final class Missile {
    public static final int UNIT = 0;
    public static final int CHARGE = 12;

    public int kind;
    public int side;
    // Shade of a particle.
    public int look;
    /**
     * Dead slots are skipped by update and draw, and those above the units are reused by
     * Game.spawnMissile.
     */
    public boolean alive;
    /**
     * Set by spawnMissile and cleared by place; particles die on their timer and never land on
     * roofs.
     */
    public boolean particle;
    // Standing on building.
    public boolean landed;
    public Building building;
    // x from the left edge of that building, so the body moves with it.
    public int offsetX;
    // The shot that flung the body, while it flies; null while the body is free.
    public Object target;
    // Units and charges carry 1, particles 0; only bodies with some are pushed by crawlers.
    public int ammoCount;
    /**
     * True from launch or detach until the body comes to rest.
     */
    public boolean flying;
    public boolean falls;
    /**
     * When false the body flies on until it leaves the field.
     */
    public boolean lands;
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    // Particles: steps left to live. Bodies: steps left in the state set by setState.
    public int timer;
    /**
     * Reset to 0 when the timer runs out; draw shows any non-zero state as tumbling.
     */
    public int state;
    public boolean mirrored;

    // Puts a body on the ground at x, or on the building standing there.
    public final void place(int newKind, int newSide, int x) {
        kind = newKind;
        side = newSide;
        alive = true;
        particle = false;
        ammoCount = 1;
        falls = true;
        lands = true;
        posX = x;
        // Ground height first; a building recorded at x overrides it with its roof, and offsetX
        // records where on that roof the body stands.
        posY = Terrain.surfaceY(x);
        building = Terrain.platformAtX(x);
        landed = building != null;
        if (landed) {
            posY = building.posY + building.height;
            offsetX = x - building.placedX;
        }
    }

    // Sets the body moving. shotType is the shot that moved it, -1 for none; the body is then
    // that shot's target until it lands, so the shot pushes it once.
    public final void launch(int shotType, boolean stay, int vx, int vy, int ticks) {
        // stay keeps the body on its building; otherwise the link is cut so it flies freely.
        target = shotType >= 0 ? Game.shot : null;
        landed = stay;
        if (!stay) {
            building = null;
        }
        velX = vx;
        velY = vy;
        timer = ticks;
        flying = true;
    }

    public final void setState(int newState, boolean faceLeft) {
        state = newState;
        mirrored = faceLeft;
    }

    // The building under the body is gone: it falls to the ground.
    public final void detach() {
        // Velocity is zeroed, so the body drops from rest where it stood.
        landed = false;
        building = null;
        velX = 0;
        velY = 0;
        flying = true;
    }

    public final void explode() {
        // A second explode does nothing.
        if (!alive) {
            return;
        }
        alive = false;
        Game.explodeAt(posX, posY);
    }

    // One step of movement.
    public final void update() {
        if (!alive) {
            return;
        }
        // A timer of 0 means none; when it counts down to 0 a particle dies, while a body returns
        // to state 0 and goes on moving.
        if (timer > 0 && --timer == 0) {
            if (particle) {
                alive = false;
                return;
            }
            state = 0;
        }
        if (landed) {
            // Rides the building: moved while it is placed, down while it sinks.
            posX = building.placedX + offsetX;
            posY = building.posY + building.height;
            return;
        }
        if (!flying) {
            return;
        }
        // Height before this step, for the roof crossing test below.
        int lastY = posY;
        posX += velX;
        posY += velY;
        if (falls) {
            // Gravity is applied after the move, 3 a step: velY 10 gives rises of 10, 7, 4, then
            // falls.
            velY -= 3;
        }
        // Leaves play below height 0 or more than 3584 from the centre, 512 past the grid's edges.
        if (posY < 0 || posX > 3584 || posX < -3584) {
            alive = false;
            return;
        }
        // Landing is tested only while moving down or level, so a rising body passes up through
        // roofs.
        if (!lands || velY > 0) {
            return;
        }
        int ground = Terrain.surfaceY(posX);
        Building b = Terrain.platformAtX(posX);
        // A non-particle lands on a roof only when this step crossed the roof height from above;
        // otherwise the ground test decides.
        if (b != null && !particle && posY <= b.posY + b.height && lastY >= b.posY + b.height) {
            landed = true;
            building = b;
            offsetX = posX - b.placedX;
            posY = b.posY + b.height;
        } else if (posY <= ground) {
            // Snapped up to the surface so it never rests below the ground.
            posY = ground;
        } else {
            return;
        }
        // Coming to rest ends the flight and frees the body from the shot that flung it.
        flying = false;
        target = null;
        velX = 0;
        velY = 0;
    }

    public final void draw(Graphics g) {
        if (!alive) {
            return;
        }
        int sx = Scene.screenX(posX);
        int sy = Scene.screenY(posY);
        if (particle) {
            // look darkens the shade a little.
            g.setColor((kind == 3 ? 0xC0C0C0 : (kind == 10 ? 0x806040 : 0xA08040)) - (look & 3) * 0x101010);
            // Particles are 3x3 dots centred on the point.
            g.fillRect(sx - 1, sy - 1, 3, 3);
        } else if (kind == CHARGE) {
            g.setColor(0xFF2020);
            // A charge is a red disc 10 across, sitting on its point.
            g.fillArc(sx - 5, sy - 10, 10, 10, 0, 360);
        } else {
            g.setColor(side == 0 ? 0x80A0FF : 0xFF8080);
            if (state == 0) {
                // Standing units are an 8x14 block with their feet at the point.
                g.fillRect(sx - 4, sy - 14, 8, 14);
            } else {
                // Tumbling after a push.
                g.drawLine(sx - 6, sy - 12, sx + 6, sy);
                g.drawLine(sx - 6, sy, sx + 6, sy - 12);
            }
        }
    }
}
