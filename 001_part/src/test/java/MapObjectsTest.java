/*
 * Plays maps 0, 1 and 50 on the test thread by calling GameWorld.updateFrame directly, placing the
 * player next to each object found by its class and checking the score, health, velocity, state or
 * camera change it causes. start boots the headless emulator, waits for GameMain.music, builds a
 * GameWorld with its FrameTimer, and starts a key thread that taps fire while firing is set. All
 * of this is shared static state: stand resets only the player, while score, lives and
 * currentLives carry from one check to the next, so the order of the steps matters.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The map objects of maps 0, 1 and 50 do their jobs in play. The game thread
 * waits at the first-start sound question (which ignores fire) while this thread drives the world
 * frame by frame through GameWorld.updateFrame, as runGame does.
 */
public class MapObjectsTest {
    /**
     * Written by the test thread and read by the key thread, so volatile makes a change visible
     * without locking.
     */
    static volatile boolean firing;

    @BeforeClass
    public static void start() throws Exception {
        org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--propertiesjad", "src/main/resources/part001.jad",
                "--appclassloader", "system", "NP" });
        // Polls every 20 ms for at most 10 seconds; past the deadline it goes on without failing.
        long end = System.currentTimeMillis() + 10000;
        while (GameMain.music == null && System.currentTimeMillis() < end)
            Thread.sleep(20);
        Thread.sleep(300);
        new GameWorld();
        GameWorld.timer = new FrameTimer(15);
        // Fire closes panels and the lives screen, which block the frame they open in.
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    // Each cycle sleeps 60 ms, then, while firing holds, presses -5, holds it 60
                    // ms and releases it, so a frame blocked on fire sees a full press and
                    // release.
                    Thread.sleep(60);
                    if (firing) {
                        NP.main.keyPressed(-5);
                        Thread.sleep(60);
                        NP.main.keyReleased(-5);
                    }
                } catch (InterruptedException e) {
                }
            }
        });
        // Daemon, so the endless loop does not keep the JVM alive after the tests end.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Returns the first non-null actor whose class is exactly c, so subclasses never match; if
     * there is none, the AssertionError names the class and fails the test.
     */
    static <T> T find(Class<T> c) {
        for (Actor a : GameWorld.objects)
            if (a != null && a.getClass() == c)
                return c.cast(a);
        throw new AssertionError(c.getName());
    }

    /**
     * Zeroes state and velocity and clears gameOver, so damage or a launch from an earlier step
     * does not leak into the next check.
     */
    static void stand(int x, int y) {
        Player.posX = x;
        Player.posY = y;
        Player.state = 0;
        Player.velocityX = 0;
        Player.velocityY = 0;
        GameWorld.gameOver = false;
    }

    // Runs frames until ok holds, at most n.
    static boolean frames(int n, java.util.function.BooleanSupplier ok) {
        // ok is tested before each frame, so no frame runs if it already holds; with () -> false
        // exactly n frames run and the result is ignored.
        for (int i = 0; i < n && !ok.getAsBoolean(); i++)
            GameWorld.updateFrame(0);
        return ok.getAsBoolean();
    }

    @Test
    public void mapObjectsDoTheirJobs() {
        NP.np.hints = 1;
        GameWorld.loadLevel(0);
        // A coin scores its value and floats it up.
        Coin coin = find(Coin.class);
        stand(coin.x, 236);
        GameWorld.updateFrame(0);
        assertTrue(coin.taken);
        assertEquals(coin.value, GameWorld.score);
        // One frame after the pickup, the floating value's timer is expected at 19.
        assertEquals(19, GameWorld.itemTimers[0]);
        // Spikes cost health and throw the player back.
        SpikeActor spikes = find(SpikeActor.class);
        stand(spikes.x, 236);
        GameWorld.updateFrame(0);
        // Assumes health was 3 on entry, so one spike hit leaves 2.
        assertEquals(2, GameWorld.currentLives);
        assertEquals(3, Player.state);
        // The walker is beaten by a stomp, and the player rebounds.
        PatrolActor walker = find(PatrolActor.class);
        int score = GameWorld.score;
        // Starts the player 55 pixels above the walker, so it lands on top within the 10 frames.
        stand(walker.x + 2, walker.y - 55);
        assertTrue(frames(10, () -> walker.dead));
        assertEquals(score + walker.points, GameWorld.score);
        assertEquals(-8, Player.velocityY);
        // The spring launches, the float carries, the settings zone turns the camera.
        SpringActor spring = find(SpringActor.class);
        stand(spring.x, 236);
        GameWorld.updateFrame(0);
        assertEquals(-20, Player.velocityY);
        FloatActor raft = find(FloatActor.class);
        stand(raft.x + 20, raft.y - 50);
        // raft.x and raft.y are read after the 20 frames, so equality means the player moved with
        // the raft.
        frames(20, () -> false);
        assertEquals(raft.x + 20, Player.posX);
        assertEquals(raft.y - 50, Player.posY);
        Settings zone = find(Settings.class);
        stand(zone.x + 30, 236);
        GameWorld.updateFrame(0);
        assertEquals(zone.mode, GameWorld.cameraMode);
        // The score listener gives a life at its step.
        int lives = GameWorld.lives;
        GameWorld.addScore(100, true);
        GameWorld.updateFrame(0);
        assertEquals(lives + 1, GameWorld.lives);
        // The sign queues its hint and shows its panel until fire.
        TextRenderer sign = find(TextRenderer.class);
        stand(sign.x, 236);
        // firing brackets the frame because the sign's panel blocks updateFrame until the key
        // thread presses fire.
        firing = true;
        GameWorld.updateFrame(0);
        firing = false;
        assertTrue(sign.read);
        assertNotNull(GameWorld.hintGrid);

        GameWorld.loadLevel(1);
        // Health is reset so that the < 3 check below can only be met by the shot.
        GameWorld.currentLives = 3;
        // The shooter fires at a player in range, and its shot hurts; the attack beats it.
        ShooterActor shooter = find(ShooterActor.class);
        stand(shooter.x + 60, 236);
        assertTrue(frames(60, () -> shooter.shotLife > -1));
        assertTrue(frames(40, () -> GameWorld.currentLives < 3));
        stand(shooter.x - 19, 236);
        Player.facing = 2;
        // 16 is the input of the attack frame, with the player 19 pixels to the shooter's left and
        // facing 2.
        GameWorld.updateFrame(16);
        assertTrue(frames(3, () -> shooter.dead));
        // The turret aims down-left at a player below and left of it.
        TurretActor turret = find(TurretActor.class);
        stand(turret.x - 100, 236);
        GameWorld.updateFrame(0);
        assertTrue(frames(60, () -> turret.shotLife > -1));
        assertEquals(5, turret.aimDir);
        // The bounce pad launches higher at each bounce in a row.
        BounceActor pad = find(BounceActor.class);
        stand(pad.x, 236);
        GameWorld.updateFrame(0);
        assertEquals(-9, Player.velocityY);
        // The first bounce gives -9, and a later one in the run must reach -12.
        assertTrue(frames(40, () -> Player.velocityY == -12));
        // The pool hurts; the crusher falls and shakes the screen.
        HazardLayer pool = find(HazardLayer.class);
        stand(pool.x + 20, 236);
        int health = GameWorld.currentLives;
        GameWorld.updateFrame(0);
        assertEquals(health - 1, GameWorld.currentLives);
        CrusherActor crusher = find(CrusherActor.class);
        stand(40, 236);
        // Up to 200 frames for the crusher to reach state 2, which must also have started the
        // shake.
        assertTrue(frames(200, () -> crusher.state == 2));
        assertTrue(GameWorld.shakeTicks > 0);
        // The crumbling ledge falls once stood on; the roller and the swing carry their rider.
        FallerActor ledge = find(FallerActor.class);
        stand(ledge.x + 10, ledge.y - 50);
        assertTrue(frames(40, () -> ledge.state == 2));
        RollerActor log = find(RollerActor.class);
        stand(log.x + 5, log.y - 50);
        // The offset from the log, measured before the 10 frames, must be unchanged after them.
        int dx = Player.posX - log.x;
        frames(10, () -> false);
        assertEquals(dx, Player.posX - log.x);
        SwingActor swing = find(SwingActor.class);
        stand(swing.x + 10, swing.y - 50);
        frames(10, () -> false);
        assertEquals(swing.x + 10, Player.posX);
        // The chaser and the crawler move; the chaser runs at the player.
        ChaserActor chaser = find(ChaserActor.class);
        stand(chaser.x - 100, 236);
        int cx = chaser.x;
        frames(5, () -> false);
        // 5 frames move the chaser 10 pixels toward the player on its left, 2 per frame.
        assertEquals(cx - 10, chaser.x);

        // Map 50: the trigger sets off the wall; a respawn re-arms it.
        GameWorld.loadLevel(50);
        // The trigger is reached through GameWorld.eventA rather than through find.
        TriggerActor trigger = GameWorld.eventA;
        stand(trigger.lineX + 5, 236);
        frames(5, () -> false);
        assertTrue(trigger.running);
        assertTrue(trigger.x > trigger.startX);
        // With health at 0, loseLife leads to the lives screen; fire is held until the world is
        // back at stateCode 0 and not game over, after which the trigger must be back at its
        // start.
        GameWorld.currentLives = 0;
        GameWorld.loseLife();
        firing = true;
        assertTrue(frames(60, () -> GameWorld.stateCode == 0 && !GameWorld.gameOver));
        firing = false;
        assertFalse(trigger.running);
        assertEquals(trigger.startX, trigger.x);
    }
}
