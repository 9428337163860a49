/*
 * Runs the whole game on one thread: run loads the world once, then calls tick every 50 ms, which
 * moves every missile, switches turns once a fired shot has settled, renders into an off-screen
 * image and asks for a repaint. Key input arrives on the UI thread and shares tick's lock, so a
 * key handler never sees a half-finished step. State lives in static fields that Building,
 * WormShot, Missile and Effect read directly, so load must run before anything else touches them.
 * Turns advance through nextTurn, which picks the side's next live unit in round-robin order.
 */
package worms;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

import mascot.Scene;
import mascot.Sprite;

/**
 * The game: the shared state Building and WormShot reach, the world, the turns and the screen.
 * First each side places its buildings (gameState 0), then the sides take turns firing from
 * their units (gameState 1). The loop runs one tick every 50 ms; each tick draws every active
 * building and shot exactly once, since their draw() also moves them.
 */
public final class Game extends Canvas implements Runnable {
    // Micro3D textures: 0 type-7 tiles, 1-2 team tiles, 3-4 damaged team tiles, 7 font, shot
    // frames and icons, 9 large shot frames.
    public static Texture[] textures = new Texture[10];
    public static Terrain terrain;
    public static Game gameFlow;
    // The placement status icon: frame 58 stands, 59 does not.
    public static Sprite statusIcon;
    public static int[] teamSkins = new int[8];
    public static int currentTeam;
    public static int buildingCount;
    public static boolean hardMode;
    public static int playMode;
    public static boolean showDamage = true;
    public static boolean showEffects = true;
    public static String debugTag = "[game]";
    // 0-8 side 0's standing buildings by type, 9-17 side 1's, 57 the points for a keep, 58-59
    // the sides' points.
    public static int[] counters = new int[64];
    /**
     * Slots 0..unitCount-1 hold the units read from the level; the slots above are reused for
     * particles by spawnMissile.
     */
    public static Missile[] projectiles = new Missile[64];
    /**
     * One past the highest slot ever used; it only grows, and tick and render walk the array up to
     * it.
     */
    public static int projectileCount;
    public static int unitCount;
    public static WormShot shot;
    // The five cluster bomblets.
    public static WormShot[] bomblets = new WormShot[5];
    public static Building[] buildings = new Building[0];
    // The wind, added to the speed of some shots each step.
    public static int wind;
    /**
     * 0 while the sides place buildings, 1 during the battle.
     */
    public static int gameState;
    // Free look: the camera stays where the keys put it, and a steered missile waits.
    public static boolean cameraFrozen;
    /**
     * Ticks since the turn began or since the shot was fired; settled waits for it to pass 20.
     */
    public static int turnTicks;
    /**
     * True from playSound(10, ...) until stopSound(10).
     */
    public static boolean soundPending;

    // Whose turn, the selected building, and the aim (degrees, power, shot type).
    public static int side;
    public static Building selected;
    /**
     * The unit the shot starts from; null when the side has no live unit left.
     */
    public static Missile gunner;
    /**
     * Degrees 0..90 in steps of 5, mirrored for side 1 by fire.
     */
    public static int aim = 45;
    /**
     * Kept in 5..80 by the up and down keys.
     */
    public static int power = 25;
    /**
     * 0..12; keys 1 and 3 cycle it with wrap-around.
     */
    public static int shotType = 1;
    /**
     * Set by fire and cleared by nextTurn; while set, aim, power and shot type are locked.
     */
    public static boolean fired;
    /**
     * Per side, the projectiles slot where the next search for a gunner starts.
     */
    public static final int[] nextUnit = new int[2];
    public static String hud = "";
    public static String hud2 = "";

    static final Random random = new Random();
    static final Player[] players = new Player[25];
    /**
     * Id of the sound started with loops 0, or -1 when none is looping.
     */
    static int loopId = -1;
    // Set once creating a player failed: there is no sound device.
    static boolean noSound;
    /**
     * Tangents of 0..45 degrees scaled so 1024 is 1.0 and rounded; TAN[45] is 1024.
     */
    static final int[] TAN = new int[46];
    static WormsMIDlet midlet;

    static {
        for (int i = 0; i < 46; i++) {
            TAN[i] = (int) (Math.tan(i * Math.PI / 180) * 1024 + 0.5);
        }
    }

    /**
     * The loop thread; stop clears it, so the running loop sees it is no longer current and ends.
     */
    Thread thread;
    boolean running;
    boolean redraw = true;
    /**
     * The off-screen picture that render draws into and paint copies; null until run has loaded
     * the world, which keyPressed uses as its ready test.
     */
    Image buffer;
    Graphics3D g3d;
    /**
     * Camera position at the end of the last tick, to see whether it moved since.
     */
    int lastCameraX;
    int lastCameraY;

    public Game(WormsMIDlet owner) {
        midlet = owner;
        gameFlow = this;
        setFullScreenMode(true);
    }

    // Builds the world: camera, textures, terrain from the level file, buildings, units, shots.
    public static void load(int width, int height) throws IOException {
        Scene scene = new Scene(width, height);
        // Both the camera and its home start at height 450.
        Scene.cameraY = Scene.homeY = 450;
        for (int i = 0; i < 10; i++) {
            // Only these slots are loaded; textures 5, 6 and 8 stay null.
            if (i <= 4 || i == 7 || i == 9) {
                textures[i] = new Texture("/tex" + i + ".bmp", true);
            }
        }
        // Four skins per team, by player: side 0 wears textures 1/3, side 1 textures 2/4.
        teamSkins = new int[] {0, 1, 0, 0, 1, 0, 0, 0};
        currentTeam = 0;
        // Fresh counters, so a reload starts from zero before the buildings below are counted.
        counters = new int[64];
        counters[57] = 100;
        Terrain.load("/level.txt");
        terrain = new Terrain();
        statusIcon = new Sprite(scene, textures[7], 48, 48, 0, 0, -50, 0, 0, 32, 32, false, 24, 48, false);
        statusIcon.setTexture(textures[7], 32, 32, Sprite.TEXTURE_WIDTH);
        shot = new WormShot(0, scene, textures[7], 64, 64, 0, 0, 32, 32);
        for (int i = 0; i < 5; i++) {
            bomblets[i] = new WormShot(i + 1, scene, textures[7], 64, 64, 0, 0, 32, 32);
        }
        buildingCount = 0;
        // One building per row of the level file, in file order, so a building's index matches its
        // row.
        buildings = new Building[Terrain.buildingRows.size()];
        for (int i = 0; i < buildings.length; i++) {
            int[] row = (int[]) Terrain.buildingRows.elementAt(i);
            int t = row[0];
            Building b = new Building(i, scene, textures[1], 0, 0, 0);
            buildings[i] = b;
            // Stats: 0 width, 1 length, 2 height, 3 roof, 4 top width, 5 columns, 7-11 tiles.
            b.init(t, row[1], row[2], 0, Building.getStat(t, 0), Building.getStat(t, 1),
                (Building.getStat(t, 0) - Building.getStat(t, 4)) / 2, 0, Building.getStat(t, 4),
                Building.getStat(t, 2), Building.getStat(t, 3),
                new int[] {Building.getStat(t, 7), Building.getStat(t, 8), Building.getStat(t, 9),
                    Building.getStat(t, 10), Building.getStat(t, 11)},
                Building.getStat(t, 5));
            // Counts the building under its side and type: side 1, type 2 goes to counters[11].
            counters[row[1] * 9 + t]++;
            // Without refuse, settle always succeeds, so every site in the level file is accepted
            // and levelled where needed.
            settle(b, false);
        }
        // All 64 slots are created before the units are placed, so spawnMissile always has objects
        // to reuse.
        for (int i = 0; i < projectiles.length; i++) {
            projectiles[i] = new Missile();
        }
        unitCount = Terrain.unitRows.size();
        for (int i = 0; i < unitCount; i++) {
            int[] row = (int[]) Terrain.unitRows.elementAt(i);
            // Centre of grid column row[2]: column 0 gives -3008 and column 47 gives 3008,
            // matching toGridCell.
            projectiles[i].place(row[0], row[1], row[2] * 128 - 3072 + 64);
        }
        // Particles are handed out from slot unitCount upwards.
        projectileCount = unitCount;
        nextUnit[0] = nextUnit[1] = 0;
        wind = 0;
        // Every new world starts in placement with side 0.
        gameState = 0;
        side = 0;
        fired = false;
    }

    // Fixes a building where it stands: levels the ground when it has to, then records it on its
    // columns. With refuse, a site that does not stand or would leave a steep slope is refused.
    public static boolean settle(Building b, boolean refuse) {
        // The returned bits are read as: 1 the building stands, 2 the ground under it needs
        // levelling, 4 the site leaves a steep slope.
        int r = Building.updateSupport(b.column, b.span, b);
        if (refuse && ((r & 1) == 0 || (r & 4) != 0)) {
            return false;
        }
        // Levelling runs only without a steep slope; place is called again so the building sits on
        // the levelled ground.
        if ((r & 2) != 0 && (r & 4) == 0) {
            Building.hasSteepGap(false, b.column, b.span);
            b.place(b.column);
        }
        // Deselects, then records every column of the span, from column to column + span - 1,
        // through Terrain.refreshColumn.
        b.setSelected(false);
        for (int c = b.column; c < b.column + b.span; c++) {
            Terrain.refreshColumn(c, b);
        }
        return true;
    }

    /**
     * Starts a side's placement from its first standing building; nextBuilding(-1) scans from
     * index 0.
     */
    public static void beginPlacement(int s) {
        side = s;
        gameState = 0;
        select(nextBuilding(-1));
    }

    // The next standing building of the side after index i.
    static Building nextBuilding(int i) {
        // Starts just after i and wraps, so the last index tried is i itself: the current building
        // comes back when it is the side's only one, and null when the side has none.
        for (int n = 1; n <= buildings.length; n++) {
            Building b = buildings[(i + n) % buildings.length];
            if (b.player == side && !b.destroyed) {
                return b;
            }
        }
        return null;
    }

    public static void select(Building b) {
        selected = b;
        // Removes b from every one of the 48 columns it was recorded on, so it stops being a
        // platform there until settle records it again.
        for (int c = 0; c < 48; c++) {
            if (Terrain.platforms[c] == b) {
                Terrain.platforms[c] = null;
            }
        }
        b.setSelected(true);
        terrain.originColumn = b.column;
        b.place(b.column);
        lookAt(b.posX + (b.width >> 1));
        gameFlow.refreshHud();
    }

    static void lookAt(int x) {
        Scene.homeX = x;
        Scene.resetFocus(true);
    }

    /**
     * side is set to 1 so that nextTurn's toggle hands the first shot to side 0.
     */
    public static void beginBattle() {
        selected = null;
        gameState = 1;
        side = 1;
        nextTurn();
    }

    // The other side's turn, from its next unit, with a new wind.
    public static void nextTurn() {
        side ^= 1;
        fired = false;
        turnTicks = 0;
        gunner = null;
        // Round robin over the unit slots from the side's saved position; the saved position moves
        // just past the unit found, so each unit of a side fires in turn. Dead units, charges and
        // the other side's units are skipped.
        for (int n = 0; n < unitCount && gunner == null; n++) {
            Missile m = projectiles[(nextUnit[side] + n) % unitCount];
            if (m.alive && m.kind == Missile.UNIT && m.side == side) {
                gunner = m;
                nextUnit[side] = (nextUnit[side] + n + 1) % unitCount;
            }
        }
        // Wind is -3..3, a new value every turn.
        wind = randomInt(7) - 3;
        shot.setType(shotType, side);
        placeShot();
        lookAt(shot.posX);
        playSound(10, 1);
        gameFlow.refreshHud();
    }

    // The shot starts 80 above its unit. Over a building, type 10 counts itself hit within its
    // height above the roof, so from a roof it starts that much higher.
    static void placeShot() {
        // Without a gunner the shot starts on the ground at the side's end of the field, x -2600
        // or 2600.
        int x = gunner != null ? gunner.posX : (side == 0 ? -2600 : 2600);
        int y = gunner != null ? gunner.posY : Terrain.surfaceY(x);
        // Example: a gunner at height 200 puts the shot at 280, plus the shot's height when its
        // kind is 3 and the gunner stands on a building.
        shot.setPosition(x, y + 80 + (gunner != null && gunner.landed && shot.kind == 3 ? shot.height : 0), -100);
    }

    // Fires the shot; side 1 aims to the left. launch reverses angles past 990 except for
    // types 4, 5 and 6, which are given the left angle itself.
    public static void fire() {
        // Type and start point are refreshed from the current gunner right before launching.
        shot.setType(shotType, side);
        placeShot();
        // 11 units per degree: aim 0..90 becomes 0..990, so a full turn is 3960 and a half turn
        // 1980.
        int a = aim * 11;
        if (side == 1) {
            // Mirrors the angle for side 1: aim 45 gives 495, which becomes 3465, or 1485 for
            // types 4 to 6.
            a = (shotType >= 4 && shotType <= 6) ? 1980 - a : 3960 - a;
        }
        fired = true;
        // Restarts the count settled waits on, so the turn lasts at least 21 ticks after firing.
        turnTicks = 0;
        shot.launch(a, power);
    }

    // True once the shot, the bomblets and every collapse are over and 20 ticks have passed.
    static boolean settled() {
        // Any flying shot or bomblet holds the turn, as does any active building that is destroyed
        // or has damage above 0.
        if (shot.active) {
            return false;
        }
        for (int i = 0; i < 5; i++) {
            if (bomblets[i].active) {
                return false;
            }
        }
        for (int i = 0; i < buildings.length; i++) {
            if (buildings[i].active && (buildings[i].destroyed || buildings[i].damage > 0)) {
                return false;
            }
        }
        // Even with nothing moving, the turn holds until 21 ticks after firing, about a second at
        // 50 ms a tick.
        return turnTicks > 20;
    }

    /**
     * Rebuilds both status lines and sets redraw, so the next tick repaints the whole screen.
     */
    public void refreshHud() {
        if (gameState == 0) {
            hud = "PLACE SIDE " + side + " COL " + (selected != null ? selected.column : 0);
        } else {
            hud = "SIDE " + side + " TYPE " + shotType + " A" + aim + " P" + power + " W" + wind;
        }
        // Second line: standing buildings per side from the type counters, then the points in
        // counters 58 and 59.
        hud2 = "BLD " + standing(0) + ":" + standing(1) + " PTS " + counters[58] + ":" + counters[59]
            + (hardMode ? " HARD" : "") + " M" + playMode;
        redraw = true;
    }

    /**
     * Sums the nine type counters of side s: counters 0-8 or 9-17.
     */
    static int standing(int s) {
        int n = 0;
        for (int t = 0; t < 9; t++) {
            n += counters[s * 9 + t];
        }
        return n;
    }

    /**
     * gameFlow is null until a Game is constructed; after that the HUD is rebuilt at once.
     */
    public static void decrementCounter(int player, int type) {
        counters[player * 9 + type]--;
        if (gameFlow != null) {
            gameFlow.refreshHud();
        }
    }

    /**
     * value adds to the side's points in counters 58 or 59; the HUD is not refreshed here.
     */
    public static void incrementCounter(int player, int value) {
        counters[58 + player] += value;
    }

    public static int randomInt(int n) {
        // Returns 0 for n <= 0 instead of calling nextInt, which rejects non-positive bounds.
        return n > 0 ? random.nextInt(n) : 0;
    }

    public static int toGridCell(int x) {
        // Addition binds tighter than the shift, so this is (x + 3072) / 128 rounded down: x -3072
        // gives column 0 and 3071 gives 47, a grid of 48 columns 128 wide.
        return x + 3072 >> 7;
    }

    // Angle of the vector from (x1, y1) to (x2, y2) in degrees, counter-clockwise from straight
    // down: right is 90, up 180, left 270.
    public static int angleBetween(int x1, int y1, int x2, int y2) {
        int vx = x2 - x1;
        int vy = y2 - y1;
        // Equal points give 0; this also keeps both divisions below off zero.
        if (vx == 0 && vy == 0) {
            return 0;
        }
        int ax = Math.abs(vx);
        int ay = Math.abs(vy);
        // The smaller component is always divided by the larger, so the ratio stays within
        // 0..1024, the table's range; past 45 degrees the complement of the smaller angle is used.
        int a = ay <= ax ? atan(ay * 1024 / ax) : 90 - atan(ax * 1024 / ay);
        // a is the angle from the x axis in the vector's quadrant.
        if (vx < 0) {
            a = 180 - a;
        }
        if (vy < 0) {
            a = 360 - a;
        }
        // Example: (0, 0) to (10, 10) gives atan(1024) = 45, both components are positive, so the
        // result is 45 + 90 = 135, up and to the right.
        return (a + 90) % 360;
    }

    // Degrees 0..45 whose tangent (1024 = 1.0) is nearest t.
    static int atan(int t) {
        int d = 0;
        // Finds the largest d with TAN[d] <= t, stopping at 45; any t over 1024 yields 45.
        while (d < 45 && TAN[d + 1] <= t) {
            d++;
        }
        // Rounds up when t is nearer the next entry: t 512 lies between TAN[26] 499 and TAN[27]
        // 522, nearer 522, so the result is 27.
        if (d < 45 && t - TAN[d] > TAN[d + 1] - t) {
            d++;
        }
        return d;
    }

    // Throws a particle from (x, y): kinds 1 dirt, 3 smoke, 10 rubble; look picks its shade.
    // falls: under gravity; lands: stops on the ground.
    public static void spawnMissile(int kind, int look, int x, int y, int vxMin, int vxMax,
            int vyMin, int vyMax, boolean falls, boolean lands) {
        // Only slots above the units are searched, so units are never reused; when every slot is
        // alive no particle is made.
        for (int i = unitCount; i < projectiles.length; i++) {
            Missile m = projectiles[i];
            if (!m.alive) {
                m.kind = kind;
                m.look = look;
                m.side = -1;
                m.particle = true;
                m.alive = true;
                m.landed = false;
                m.ammoCount = 0;
                m.state = 0;
                m.falls = falls;
                m.lands = lands;
                m.posX = x;
                m.posY = y;
                // Velocity is uniform over each inclusive range, since randomInt(max - min + 1)
                // gives 0..max-min; smoke lives 6 steps, other particles 24, and shot type -1 ties
                // no shot to the particle.
                m.launch(-1, false, vxMin + randomInt(vxMax - vxMin + 1),
                    vyMin + randomInt(vyMax - vyMin + 1), kind == 3 ? 6 : 24);
                // Raises the high-water mark so tick and render reach the new slot.
                if (i >= projectileCount) {
                    projectileCount = i + 1;
                }
                return;
            }
        }
    }

    /**
     * Same as spawnMissile under a second name.
     */
    public static void spawnDust(int kind, int look, int x, int y, int vxMin, int vxMax,
            int vyMin, int vyMax, boolean falls, boolean lands) {
        spawnMissile(kind, look, x, y, vxMin, vxMax, vyMin, vyMax, falls, lands);
    }

    // A blast to look at, with rubble: size 1 a shot, 2 a big shot or a collapse. owner, z and
    // delay are not used by this screen.
    public static void spawnExplosion(int size, int player, int owner, int x, int y, int z,
            int delay, boolean onObject) {
        // The blast lives 4 + 4 * size steps: size 1 lasts 8, its radius growing 4 a step to 32;
        // size 2 lasts 12.
        Effects.add(new Effect(Effect.BLAST, x, y, 4 + size * 4));
        // Three pieces of rubble per size step, each thrown up at 20..60 and sideways up to 30
        // either way, shaded by the player number.
        for (int i = 0; i < size * 3; i++) {
            spawnMissile(10, player, x, y, -30, 30, 20, 60, true, true);
        }
    }

    /**
     * Only the position is used, and nothing is added while showEffects is off.
     */
    public static void spawnEffect(int type, int player, int x, int y, boolean a, boolean b) {
        if (showEffects) {
            Effects.add(new Effect(Effect.SPARK, x, y, 6));
        }
    }

    // The settled type -6 bursts: a splash, and the blast of type 6.
    public static void spawnSplash(int x, int y) {
        Effects.add(Effect.createSplash(x, y));
        blast(6, x, y);
    }

    // An explosion at a point, with the blast of the turn's shot type.
    public static void explodeAt(int x, int y) {
        // Reached from Missile.explode; the damage uses the current turn's shot type.
        spawnExplosion(1, side, -1, x, y, -100, 0, false);
        blast(shotType, x, y);
    }

    // The impact of a shot: the blast, thrown dirt, and damage to the buildings around.
    public static void dropShot(int weaponId, int player, int type, int x, int y, int z, int delay,
            boolean onObject) {
        // weaponId 0 gives a size 1 explosion and 1 a size 2 one; one extra clod of dirt is thrown
        // as well.
        spawnExplosion(1 + weaponId, player, -1, x, y, z, delay, onObject);
        spawnMissile(1, player, x, y, -20, 20, 30, 70, true, true);
        blast(type, x, y);
    }

    // Damages every standing building by the squared distance from (x, y) to its nearest point.
    public static void blast(int type, int x, int y) {
        // Negative types do no damage at all.
        if (type < 0) {
            return;
        }
        for (int i = 0; i < buildings.length; i++) {
            Building b = buildings[i];
            if (!b.active || b.destroyed) {
                continue;
            }
            // dx and dy are 0 inside the building's box, so a point on it passes distance 0.
            // Example: posX 100, width 50, x 170 gives dx 20; with y within the height the squared
            // distance is 400.
            int dx = x < b.posX ? b.posX - x : (x > b.posX + b.width ? x - b.posX - b.width : 0);
            int dy = y < b.posY ? b.posY - y : (y > b.posY + b.height ? y - b.posY - b.height : 0);
            // The squared distance is passed unrooted; how much damage follows from it is left to
            // applyDamage.
            b.applyDamage(type, false, 0, 0, dx * dx + dy * dy);
        }
    }

    // Sound id plays /s<id>.mid; loops 0 repeats until stopped. Without a sound device there is
    // no player and the game plays on silently.
    public static void playSound(int id, int loops) {
        // Sound 10 raises soundPending until stopSound(10) clears it.
        if (id == 10) {
            soundPending = true;
        }
        if (loops == 0) {
            // Recorded even when silent, so stopMusic still clears it.
            loopId = id;
        }
        if (noSound) {
            return;
        }
        try {
            Player p = players[id];
            // Players are created once per id and kept for reuse.
            if (p == null) {
                InputStream in = Game.class.getResourceAsStream("/s" + id + ".mid");
                p = Manager.createPlayer(in, "audio/midi");
                p.realize();
                players[id] = p;
            }
            // Stopping and rewinding first makes a replay start from the beginning rather than
            // resume.
            p.stop();
            p.setMediaTime(0);
            // The Mobile Media API takes -1 as loop forever.
            p.setLoopCount(loops == 0 ? -1 : loops);
            p.start();
        } catch (Exception e) {
            // Any failure, in creating or starting, turns sound off for the rest of the run.
            noSound = true;
        }
    }

    public static void stopSound(int id) {
        if (id == 10) {
            soundPending = false;
        }
        // Errors while stopping are ignored.
        try {
            if (players[id] != null) {
                players[id].stop();
            }
        } catch (Exception e) {
            // no sound
        }
    }

    // Stops the looping sound.
    public static void stopMusic() {
        if (loopId >= 0) {
            stopSound(loopId);
            loopId = -1;
        }
    }

    public static void vibrate(boolean strong) {
        if (midlet != null) {
            // A strong buzz lasts 300 ms, a light one 100.
            Display.getDisplay(midlet).vibrate(strong ? 300 : 100);
        }
    }

    public void start() {
        running = true;
        // A new thread is made only when none is current, so calling start twice does not start
        // two loops.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * The loop ends at its next check; a later start makes a fresh thread.
     */
    public void stop() {
        running = false;
        thread = null;
    }

    public void run() {
        try {
            // The world is built on the first run only; a restart keeps it, since buffer is
            // already set.
            if (buffer == null) {
                load(getWidth(), getHeight());
                buffer = Image.createImage(getWidth(), getHeight());
                g3d = new Graphics3D();
                beginPlacement(0);
            }
        } catch (IOException e) {
            // A failed load ends the thread and leaves buffer null, so keys stay ignored.
            e.printStackTrace();
            return;
        }
        Thread me = Thread.currentThread();
        // Ends when stopped or when a newer thread has replaced this one.
        while (running && thread == me) {
            long start = System.currentTimeMillis();
            tick();
            // Outside the lock that keyPressed shares with tick, or the two would wait on each
            // other.
            serviceRepaints();
            // Sleeps what is left of the 50 ms frame, at least 5 ms: a 30 ms tick sleeps 20, a 48
            // ms tick sleeps 5.
            long rest = 50 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    // One step of the game: camera, bodies, turns, then the picture.
    public synchronized void tick() {
        // In free look the camera keeps the position the keys gave it.
        if (!cameraFrozen) {
            Scene.update();
        }
        boolean moving = false;
        for (int i = 0; i < projectileCount; i++) {
            Missile m = projectiles[i];
            m.update();
            // Notes whether anything is still in the air, for the repaint choice below.
            moving |= m.alive && m.flying;
        }
        turnTicks++;
        // The turn passes only after a shot was fired and everything has settled.
        if (gameState == 1 && fired && settled()) {
            nextTurn();
        }
        render();
        // A full repaint when anything moved, the HUD changed, effects are showing or the turn has
        // not settled; otherwise only Scene's dirty rectangle, if it has one.
        moving |= redraw || Scene.cameraX != lastCameraX || Scene.cameraY != lastCameraY
            || shot.active || Effects.list.size() > 0 || !settled();
        lastCameraX = Scene.cameraX;
        lastCameraY = Scene.cameraY;
        redraw = false;
        if (moving) {
            repaint();
        } else if (Scene.dirtyRight >= Scene.dirtyLeft) {
            repaint(Scene.dirtyLeft, Scene.dirtyTop, Scene.dirtyRight - Scene.dirtyLeft,
                Scene.dirtyBottom - Scene.dirtyTop);
        }
        // The dirty area is reset after each tick, so the next one starts empty.
        Scene.clearDirty();
    }

    /**
     * Draws back to front: sky, terrain, buildings and 3D sprites through g3d, then the 2D
     * missiles, the effects and the two HUD lines on top.
     */
    void render() {
        Graphics g = buffer.getGraphics();
        int w = buffer.getWidth();
        int h = buffer.getHeight();
        g.setColor(0x90C8F0);
        g.fillRect(0, 0, w, h);
        terrain.paint(g, h);
        // All 3D drawing happens between bind and release on the buffer's Graphics, and flush
        // sends it out before release.
        g3d.bind(g);
        for (int i = 0; i < buildings.length; i++) {
            Building b = buildings[i];
            if (b.active) {
                // The colour set here is the one the building's outline takes: type 7 grey, side 0
                // blue, side 1 red.
                g.setColor(b.type == 7 ? 0xE0E0E0 : (b.player == 0 ? 0x2040FF : 0xFF2020));
                b.draw(g3d);
            }
        }
        if (gameState == 0) {
            // The stand-in renderer draws outlines only, so the icon's colour tells its frame.
            g.setColor(selected.stable ? 0x00FF00 : 0xFF0000);
            statusIcon.draw(g3d);
        }
        g.setColor(0xFFFF00);
        shot.draw(g3d);
        for (int i = 0; i < 5; i++) {
            bomblets[i].draw(g3d);
        }
        g3d.flush();
        g3d.release(g);
        // Missiles are drawn after release, with plain 2D calls.
        for (int i = 0; i < projectileCount; i++) {
            projectiles[i].draw(g);
        }
        Effects.drawAll(g);
        g.setColor(0x000000);
        g.drawString(hud, 2, 2, Graphics.TOP | Graphics.LEFT);
        g.drawString(hud2, 2, 2 + g.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Only copies the finished buffer; all drawing happens in tick.
     */
    protected void paint(Graphics g) {
        if (buffer != null) {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Held keys repeat their pressed action.
     */
    protected void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    // Placement: left/right shift the selected building, fire fixes it and selects the next,
    // 0 or a soft key fixes it and ends the side's placement. Battle: left/right aim (or steer
    // type 10 in flight), up/down power, 1/3 shot type, fire shoots, # free look, 7 hard mode,
    // 9 play mode.
    protected synchronized void keyPressed(int keyCode) {
        // Keys are ignored until run has loaded the world.
        if (buffer == null) {
            return;
        }
        int action = 0;
        try {
            // getGameAction throws for a code with no mapping; action then stays 0, which matches
            // none of the actions below.
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            // a key without a game action
        }
        redraw = true;
        if (gameState == 0) {
            if (action == LEFT || action == RIGHT) {
                // LEFT passes 2 and RIGHT 3 to shift; the camera follows the building's middle.
                selected.shift(action == LEFT ? 2 : 3);
                lookAt(selected.posX + (selected.width >> 1));
            } else if (action == FIRE) {
                // A refused site keeps the building selected and gives a light buzz.
                if (settle(selected, true)) {
                    select(nextBuilding(selected.index));
                } else {
                    vibrate(false);
                }
            } else if (keyCode == KEY_NUM0 || keyCode == -6 || keyCode == -7) {
                // Ends the side's placement only if the current building settles: side 0 hands
                // over to side 1, side 1 starts the battle.
                if (!settle(selected, true)) {
                    vibrate(false);
                } else if (side == 0) {
                    beginPlacement(1);
                } else {
                    beginBattle();
                }
            }
            refreshHud();
            return;
        }
        // These three toggles work at any time in the battle, even while a shot flies.
        if (keyCode == KEY_POUND) {
            cameraFrozen = !cameraFrozen;
        } else if (keyCode == KEY_NUM7) {
            hardMode = !hardMode;
        } else if (keyCode == KEY_NUM9) {
            playMode = 1 - playMode;
        } else if (action == LEFT || action == RIGHT) {
            int d = action == LEFT ? -1 : 1;
            if (cameraFrozen) {
                // Free look pans the camera and the view edges together by 128, one grid column.
                Scene.cameraX += d * 128;
                Scene.viewLeft += d * 128;
                Scene.viewRight += d * 128;
            } else if (shot.active && shot.type == 10) {
                // Steers a flying type-10 shot by 33 per press, opposite in sign to the key
                // direction.
                shot.rotateBy(-d * 33);
            } else if (!fired) {
                // Aim moves by 5 within 0..90; for side 0 LEFT raises it, for side 1 RIGHT does.
                // Example: side 0 at 45 pressing LEFT gets 50.
                aim = Math.max(0, Math.min(90, aim - d * 5 * (side == 0 ? 1 : -1)));
            }
        } else if (fired) {
            // keys below only while aiming
        } else if (action == UP || action == DOWN) {
            // Power moves by 1 within 5..80.
            power = Math.max(5, Math.min(80, power + (action == UP ? 1 : -1)));
        } else if (keyCode == KEY_NUM1 || keyCode == KEY_NUM3) {
            // Adding 12 modulo 13 steps back one: key 1 takes type 0 to 12, key 3 takes 12 to 0.
            shotType = (shotType + (keyCode == KEY_NUM1 ? 12 : 1)) % 13;
            // Retyped and re-placed at once, so the waiting shot already has the new type and
            // start point.
            shot.setType(shotType, side);
            placeShot();
        } else if (action == FIRE) {
            fire();
        }
        refreshHud();
    }
}
