/*
 * Plays a scripted, non-interactive intro scene. runIntro loads two sprite sheets, a font and
 * twelve wrapped captions, and sets up level 40 and the camera. It then runs a loop in which a
 * phase counter climbs from 0 to 29. Each phase moves a scroller sprite, a falling large sprite
 * and six item slots, drives Player and GameWorld state, and moves on when its own condition is
 * met. renderFrame draws each frame from the same static fields, and moveTrail and updateItems are
 * per-tick helpers for the later phases. All state is static and shared, so runIntro must set it
 * up before the helpers run, and it releases that state again when the loop ends.
 */
import javax.microedition.lcdui.Graphics;

public final class IntroScene
{
    public static GameMain app;
    public static GameWorld stage;
    public static Graphics graphics;
    public static SpriteSheet sprites;
    public static SpriteSheet spritesLarge;
    public static BitmapFont font;
    public static FrameTimer timer;
    /**
     * Wrapped caption text: captions[i][line] is one line as the int array BitmapFont draws.
     * Filled once in runIntro and set to null at the end.
     */
    public static int[][][] captions;
    public static DataLoader loader;
    /**
     * Step of the script. runIntro's loop runs while it is below 29.
     */
    public static int phase;
    /**
     * Ticks spent in the current phase. The loop increments it before the phase checks, so after a
     * reset to 0 a phase's first tick sees 1. Some transitions (8 to 9, 24 to 25, 25 to 26) leave
     * it running.
     */
    public static int phaseTicks;
    /**
     * Picks renderFrame's overlay. 1 and 4 draw the scroller from different sheet rows, 5 draws
     * the items and the large sprite, and 7 draws the sliding panel. Value 0 adds no overlay.
     */
    public static int mode;
    public static int originX;
    public static int baseY;
    /**
     * World x of the scroller drawn in modes 1 and 4. Items are also placed relative to it.
     */
    public static int scrollX;
    public static int frameIndex;
    public static int fadeStep;
    /**
     * Screen x of the sliding panel's left edge. It starts at 240, just off the right side, and
     * phase 27 lowers it by fadeStep each tick until it is clamped at 0.
     */
    public static int fadeX;
    /**
     * Offset that centres the first line of captions[11] within the panel. It is added to fadeX,
     * so the text slides with the panel.
     */
    public static int textOffsetX;
    public static int[] itemX;
    public static int[] itemY;
    /**
     * Per-slot state for items 0-5. State 0 is idle and not drawn. State 1 flies by itemVx/itemVy.
     * State 2 slides left through frames 0-5. State 3 loops through the sequence of sheet entry 0.
     */
    public static int[] itemState;
    public static int[] itemFrame;
    public static int[] itemVx;
    public static int[] itemVy;
    /**
     * World position of the large sprite (sheet entry 5) shown in mode 5. pathSpeed is its
     * vertical speed, and a negative value moves it up.
     */
    public static int pathX;
    public static int pathY;
    public static int pathSpeed;
    /**
     * Index into captions of the caption shown in the bottom bar, or -1 for none.
     */
    public static int activeTextIndex = -1;

    /**
     * Draws one frame in layers: world, mode overlay, tile sprites, panel, then the black bars and
     * caption. Later layers cover earlier ones. It finishes with app.flushFrame().
     */
    private static void renderFrame()
    {
        GameWorld.render();
        // Overlay positions are world coordinates, so the camera offset is subtracted to get
        // screen coordinates.
        if (IntroScene.mode == 1)
        {
            IntroScene.sprites.draw(IntroScene.graphics, 1, 1, IntroScene.frameIndex, IntroScene.scrollX - GameWorld.cameraX, IntroScene.baseY - GameWorld.cameraY);
        }
        if (IntroScene.mode == 4)
        {
            IntroScene.sprites.draw(IntroScene.graphics, 0, 0, IntroScene.frameIndex, IntroScene.scrollX - GameWorld.cameraX, IntroScene.baseY - GameWorld.cameraY);
        }
        if (IntroScene.mode == 5)
        {
            // Items in flight (state 1) are drawn before the large sprite so it covers them. Items
            // in states 2 and 3 are drawn after it, on top.
            for (int items = 0; items < 6; ++items)
            {
                if (IntroScene.itemState[items] == 1)
                {
                    IntroScene.sprites.draw(IntroScene.graphics, 1, 1, IntroScene.itemFrame[items], IntroScene.itemX[items] - GameWorld.cameraX, IntroScene.itemY[items] - GameWorld.cameraY);
                }
            }
            IntroScene.spritesLarge.draw(IntroScene.graphics, 5, 0, 0, IntroScene.pathX - GameWorld.cameraX, IntroScene.pathY - GameWorld.cameraY);
            for (int items = 0; items < 6; ++items)
            {
                if (IntroScene.itemState[items] == 2)
                {
                    IntroScene.sprites.draw(IntroScene.graphics, 1, 0, IntroScene.itemFrame[items], IntroScene.itemX[items] - GameWorld.cameraX, IntroScene.itemY[items] - GameWorld.cameraY);
                }
                else if (IntroScene.itemState[items] == 3)
                {
                    IntroScene.sprites.draw(IntroScene.graphics, 0, 0, IntroScene.itemFrame[items], IntroScene.itemX[items] - GameWorld.cameraX, IntroScene.itemY[items] - GameWorld.cameraY);
                }
            }
        }
        // The clip is reset to the whole 240x320 screen so the tile sprites, the panel and the
        // bars are not limited by any smaller clip.
        IntroScene.graphics.setClip(0, 0, 240, 320);
        GameWorld.drawSprites(GameWorld.tileSpriteCount, GameWorld.tileSpriteRects, GameWorld.tileSpriteImages);
        if (IntroScene.mode == 7)
        {
            IntroScene.graphics.setClip(0, 0, 240, 320);
            IntroScene.graphics.setColor(13100007);
            // The panel spans from fadeX to the right edge. With fadeX=120 it covers x 120-239,
            // and the text starts at 120+textOffsetX, centred vertically.
            IntroScene.graphics.fillRect(IntroScene.fadeX, 0, 240 - IntroScene.fadeX, 320);
            IntroScene.font.drawText(IntroScene.graphics, IntroScene.fadeX + IntroScene.textOffsetX, (320 - IntroScene.font.lineHeight) / 2, 0, IntroScene.captions[11][0]);
        }
        IntroScene.graphics.setClip(0, 0, 240, 320);
        IntroScene.graphics.setColor(0);
        // Two 50 px letterbox bars are drawn after everything else, at y 0-49 and 270-319. The
        // caption goes in the bottom one.
        IntroScene.graphics.fillRect(0, 0, 240, 50);
        IntroScene.graphics.fillRect(0, 270, 240, 50);
        if (IntroScene.activeTextIndex > -1)
        {
            int lineCount = IntroScene.captions[IntroScene.activeTextIndex].length;
            // The caption block is centred vertically in the bottom bar. With lineHeight 12 and
            // two lines, the first line starts at 270+(50-24)/2 = 283 and the second at 295. Each
            // line is centred horizontally on its own width.
            for (int lineY = 270 + (50 - IntroScene.font.lineHeight * lineCount) / 2, line = 0; line < lineCount; ++line)
            {
                int lineX = (240 - IntroScene.font.textWidth(IntroScene.captions[IntroScene.activeTextIndex][line])) / 2;
                IntroScene.font.drawText(IntroScene.graphics, lineX, lineY, 0, IntroScene.captions[IntroScene.activeTextIndex][line]);
                lineY += IntroScene.font.lineHeight;
            }
        }
        IntroScene.app.flushFrame();
    }

    /**
     * Moves the large sprite one tick and returns false once its fall is cut short. Phases 15, 18
     * and 21 treat that as a landing. Speed rises by 2 per tick up to 10.
     */
    private static boolean moveTrail()
    {
        boolean b = true;
        // Starting from -14 (set in phases 14, 17 and 20), the speeds run -12, -10, -8, -6, -4,
        // -2, 0. Those moves are applied unclipped, a 42 px rise. The speed then goes 2, 4, 6, 8
        // and stays at 10.
        if (IntroScene.pathSpeed < 10)
        {
            IntroScene.pathSpeed += 2;
        }
        if (IntroScene.pathSpeed < 1)
        {
            IntroScene.pathY += IntroScene.pathSpeed;
        }
        else
        {
            // Positive speeds pass through GameWorld.clipMovement with the sprite's entry-5 box. A
            // return below the requested speed counts as being stopped.
            int movement = GameWorld.clipMovement(IntroScene.pathX, IntroScene.pathY, IntroScene.spritesLarge.width(5), IntroScene.spritesLarge.height(5), 4, IntroScene.pathSpeed, false);
            IntroScene.pathY += movement;
            if (movement < IntroScene.pathSpeed)
            {
                b = false;
            }
        }
        return b;
    }

    /**
     * Advances every item one tick according to its state. Called from phases 11-23 and 25, so
     * items keep moving while the script waits on other conditions.
     */
    private static void updateItems()
    {
        for (int items = 0; items < 6; ++items)
        {
            if (IntroScene.itemState[items] == 1)
            {
                // In flight, the frame cycles 0-5. The y speed is subtracted, so a positive itemVy
                // moves the item up the screen.
                IntroScene.itemFrame[items] = (IntroScene.itemFrame[items] + 1) % 6;
                IntroScene.itemX[items] += IntroScene.itemVx[items];
                IntroScene.itemY[items] -= IntroScene.itemVy[items];
                // An item is caught once its bottom edge, itemY + height(0), rises above the 50 px
                // top bar in screen terms. It is then moved to its slot beside the scroller and
                // switched to state 2.
                if (IntroScene.itemY[items] + IntroScene.sprites.height(0) - GameWorld.cameraY < 50)
                {
                    // The slot grid is two rows of three: items 0/3, 1/4 and 2/5 share columns
                    // spaced width(0) apart, and items 3-5 form a second row shifted by
                    // height(1)/8 down and height(0)/4 across. For example, with width(0)=20 and
                    // height(0)=16, item 4 rests at scrollX+24.
                    int xOffset = 0;
                    if (items == 1 || items == 4)
                    {
                        xOffset = IntroScene.sprites.width(0);
                    }
                    if (items == 2 || items == 5)
                    {
                        xOffset = IntroScene.sprites.width(0) * 2;
                    }
                    int yOffset = 0;
                    if (items == 3 || items == 4 || items == 5)
                    {
                        yOffset = IntroScene.sprites.height(1) / 8;
                        xOffset += IntroScene.sprites.height(0) / 4;
                    }
                    // State 2 later moves the item 12 px left on each of six ticks, 72 px in all.
                    // So the item comes to rest at scrollX + xOffset.
                    IntroScene.itemX[items] = IntroScene.scrollX + xOffset + 72;
                    IntroScene.itemY[items] = IntroScene.baseY + yOffset;
                    IntroScene.itemFrame[items] = 0;
                    IntroScene.itemState[items] = 2;
                }
            }
            else if (IntroScene.itemState[items] == 2)
            {
                // The frame goes 1 to 6 over six ticks, and at 6 the item turns to state 3 with
                // frame 0.
                IntroScene.itemX[items] -= 12;
                ++IntroScene.itemFrame[items];
                if (IntroScene.itemFrame[items] > 5)
                {
                    IntroScene.itemState[items] = 3;
                    IntroScene.itemFrame[items] = 0;
                }
            }
            else if (IntroScene.itemState[items] == 3 && IntroScene.phaseTicks % 3 == 0)
            {
                IntroScene.itemFrame[items] = (IntroScene.itemFrame[items] + 1) % IntroScene.sprites.getSequenceLength(0);
            }
        }
    }

    /**
     * Runs the whole intro and returns only when it has finished. On return the sheets, font and
     * arrays are released, the GameWorld flags are restored and haveSaveGame is false.
     */
    public static final void runIntro()
    {
        IntroScene.stage = GameWorld.instance;
        IntroScene.graphics = GameWorld.screenGraphics;
        IntroScene.timer = GameWorld.timer;
        IntroScene.app = NP.main;
        // Music is stopped and collection requested before asset set 6 is loaded, so the earlier
        // sounds can be freed first. System.gc() is only a request.
        GameMain.music.stopAll();
        System.gc();
        GameMain.music.loadAssets(GameMain.resources, 6);
        // Both flags stay true for the whole intro and are cleared after the loop.
        GameWorld.menuMode = true;
        GameWorld.drawLocked = true;
        IntroScene.fadeStep = 30;
        IntroScene.fadeX = 240;
        IntroScene.sprites = new SpriteSheet(GameMain.resources, 51, 50);
        IntroScene.spritesLarge = new SpriteSheet(GameMain.resources, 65, 64);
        IntroScene.font = new BitmapFont(GameMain.resources, 13, 12);
        IntroScene.itemX = new int[6];
        IntroScene.itemY = new int[6];
        IntroScene.itemState = new int[6];
        IntroScene.itemFrame = new int[6];
        IntroScene.itemVx = new int[6];
        IntroScene.itemVy = new int[6];
        for (int items = 0; items < 6; ++items)
        {
            IntroScene.itemFrame[items] = 0;
            IntroScene.itemState[items] = 0;
        }
        // Level 40 is the backdrop. After one world update, the camera is snapped to its target
        // with zero velocity so the first frame starts in place instead of moving towards it.
        GameWorld.stateCode = 0;
        GameWorld.loadLevel(40);
        GameWorld.cameraMode = 2;
        GameWorld.levelTimer = -1;
        Player.facing = 2;
        GameWorld.updateFrame(1);
        GameWorld.updateCamera();
        GameWorld.cameraX = GameWorld.targetCameraX;
        GameWorld.cameraY = GameWorld.targetCameraY;
        GameWorld.cameraVelX = 0;
        GameWorld.cameraVelY = 0;
        // originX is the player's starting x. Several phases return Player.posX to it to replay
        // the walk.
        IntroScene.originX = Player.posX;
        // baseY lines sprite-sheet entry 1 up with the bottom of the player's current frame, using
        // their height() values.
        IntroScene.baseY = Player.posY + Player.sprites[Player.state].height(0) - IntroScene.sprites.height(1);
        // The scroller starts one screen width to the right of the player.
        IntroScene.scrollX = IntroScene.originX + 240;
        IntroScene.frameIndex = 0;
        IntroScene.captions = new int[12][][];
        IntroScene.loader = new DataLoader(GameMain.resources, 5, null);
        for (int items = 0; items < 12; ++items)
        {
            // The captions are entries 50 to 61, wrapped to 236 px, which leaves a margin inside
            // the 240 px screen. captions[11] is used only for the final panel text.
            IntroScene.captions[items] = IntroScene.font.wrapText(IntroScene.loader.readArray(50 + items), 236);
        }
        // The loader is closed and dropped before the loop because every caption is already
        // wrapped into captions.
        IntroScene.loader.release();
        IntroScene.loader = null;
        // Example: if the first line of captions[11] is 100 px wide, the offset is (240-100)/2 =
        // 70.
        IntroScene.textOffsetX = (240 - IntroScene.font.textWidth(IntroScene.captions[11][0])) / 2;
        IntroScene.phase = 0;
        IntroScene.phaseTicks = 0;
        IntroScene.mode = 0;
        GameMain.music.playSound(0, 1, NP.np.sound);
        // scripted scene: each phase runs until its condition moves it on
        while (IntroScene.phase < 29)
        {
            // startFrame/endFrame bracket each pass. Game logic runs on every pass, but
            // renderFrame runs only when isDrawFrame() is true.
            IntroScene.timer.startFrame();
            ++IntroScene.phaseTicks;
            if (IntroScene.phase == 0)
            {
                // Phase 0 runs the world for 31 ticks, showing caption 0 from tick 10. It then
                // switches to the scroller in mode 1 and resets the player's x.
                GameWorld.updateFrame(1);
                GameWorld.updateCamera();
                if (IntroScene.phaseTicks == 10)
                {
                    IntroScene.activeTextIndex = 0;
                }
                if (IntroScene.phaseTicks > 30)
                {
                    ++IntroScene.phase;
                    IntroScene.phaseTicks = 0;
                    IntroScene.mode = 1;
                    Player.posX = IntroScene.originX;
                    // This centres a frame width(1) wide on the 240 px screen. With
                    // width(1)=40, cameraX = scrollX - 100 and the sprite sits at screen x 100
                    // to 140.
                    GameWorld.cameraX = IntroScene.scrollX - (240 - IntroScene.sprites.width(1)) / 2;
                }
            }
            else if (IntroScene.phase == 1)
            {
                // frameIndex loops 0-5 for the scroller animation in phases 1-6.
                ++IntroScene.frameIndex;
                if (IntroScene.frameIndex > 5)
                {
                    IntroScene.frameIndex = 0;
                }
                // At 12 px per tick over 21 ticks (1 to 21), the scroller moves 252 px while the
                // camera stays centred on it.
                IntroScene.scrollX += 12;
                GameWorld.cameraX = IntroScene.scrollX - (240 - IntroScene.sprites.width(1)) / 2;
                if (IntroScene.phaseTicks > 20)
                {
                    ++IntroScene.phase;
                    IntroScene.phaseTicks = 0;
                    // The scroller is placed width(1) past originX+120. The camera is snapped to
                    // the target that updateCamera computes, and the caption is cleared.
                    IntroScene.scrollX = IntroScene.originX + 120 + IntroScene.sprites.width(1);
                    IntroScene.mode = 1;
                    GameWorld.updateCamera();
                    GameWorld.cameraX = GameWorld.targetCameraX;
                    IntroScene.activeTextIndex = -1;
                }
            }
            else if (IntroScene.phase == 2)
            {
                ++IntroScene.frameIndex;
                if (IntroScene.frameIndex > 5)
                {
                    IntroScene.frameIndex = 0;
                }
                // Phase 2 moves at 4 px per tick for 26 ticks while the world also updates, then
                // shows caption 1.
                IntroScene.scrollX += 4;
                GameWorld.updateFrame(1);
                GameWorld.updateCamera();
                if (IntroScene.phaseTicks > 25)
                {
                    ++IntroScene.phase;
                    IntroScene.phaseTicks = 0;
                    GameWorld.updateFrame(8);
                    IntroScene.activeTextIndex = 1;
                }
            }
            else if (IntroScene.phase == 3)
            {
                ++IntroScene.frameIndex;
                if (IntroScene.frameIndex > 5)
                {
                    IntroScene.frameIndex = 0;
                }
                // Phase 3 runs 31 ticks at 12 px per tick. It then resets the player and the
                // scroller the same way as the end of phase 1.
                IntroScene.scrollX += 12;
                GameWorld.updateFrame(1);
                GameWorld.updateCamera();
                if (IntroScene.phaseTicks > 30)
                {
                    ++IntroScene.phase;
                    IntroScene.phaseTicks = 0;
                    Player.posX = IntroScene.originX;
                    IntroScene.scrollX = IntroScene.originX + 120 + IntroScene.sprites.width(1);
                    GameWorld.updateCamera();
                    GameWorld.cameraX = GameWorld.targetCameraX;
                    IntroScene.activeTextIndex = -1;
                }
            }
            else if (IntroScene.phase == 4)
            {
                // Caption 2 appears at tick 10. The camera and its target are both set to centre
                // the scroller, which moves 4 px per tick for 21 ticks.
                if (IntroScene.phaseTicks == 10)
                {
                    IntroScene.activeTextIndex = 2;
                }
                GameWorld.updateFrame(1);
                ++IntroScene.frameIndex;
                if (IntroScene.frameIndex > 5)
                {
                    IntroScene.frameIndex = 0;
                }
                IntroScene.scrollX += 4;
                GameWorld.targetCameraX = GameWorld.cameraX = IntroScene.scrollX - (240 - IntroScene.sprites.width(1)) / 2;
                if (IntroScene.phaseTicks > 20)
                {
                    ++IntroScene.phase;
                    IntroScene.phaseTicks = 0;
                }
            }
            else if (IntroScene.phase == 5)
            {
                GameWorld.updateFrame(1);
                ++IntroScene.frameIndex;
                if (IntroScene.frameIndex > 5)
                {
                    IntroScene.frameIndex = 0;
                }
                IntroScene.scrollX += 12;
                // Subtracting phaseTicks makes the camera fall one more pixel behind each tick. At
                // tick 30 it is 30 px left of centred, so the scroller drifts right on screen.
                GameWorld.cameraX = IntroScene.scrollX - (240 - IntroScene.sprites.width(1)) / 2 - IntroScene.phaseTicks;
                if (IntroScene.phaseTicks > 30)
                {
                    ++IntroScene.phase;
                    IntroScene.phaseTicks = 0;
                    Player.posX = IntroScene.originX;
                    // Example: with width(1)=40, the scroller restarts at originX+130. Camera mode
                    // 2 then recentres with zero velocity.
                    IntroScene.scrollX = IntroScene.originX + 160 - IntroScene.sprites.width(1) * 3 / 4;
                    GameWorld.cameraMode = 2;
                    GameWorld.updateCamera();
                    GameWorld.cameraVelX = 0;
                    GameWorld.cameraVelY = 0;
                    GameWorld.cameraX = GameWorld.targetCameraX;
                    IntroScene.activeTextIndex = -1;
                }
            }
            else if (IntroScene.phase == 6)
            {
                GameWorld.updateFrame(1);
                GameWorld.updateCamera();
                ++IntroScene.frameIndex;
                if (IntroScene.frameIndex > 5)
                {
                    IntroScene.frameIndex = 0;
                }
                IntroScene.scrollX += 12;
                // Phase 6 ends once the scroller is more than 240 px right of the player. The
                // change to mode 4 draws row 0 of the sheet, and from here its frame steps every
                // third tick using sequence 0's length.
                if (IntroScene.scrollX > Player.posX + 240)
                {
                    ++IntroScene.phase;
                    IntroScene.phaseTicks = 0;
                    IntroScene.mode = 4;
                    IntroScene.frameIndex = 0;
                }
            }
            else if (IntroScene.phase == 7)
            {
                GameWorld.updateFrame(1);
                GameWorld.updateCamera();
                if (IntroScene.phaseTicks % 3 == 0)
                {
                    ++IntroScene.frameIndex;
                    if (IntroScene.frameIndex > IntroScene.sprites.getSequenceLength(0) - 1)
                    {
                        IntroScene.frameIndex = 0;
                    }
                }
                // Phase 7 waits until Player.posX passes scrollX - 120.
                if (Player.posX > IntroScene.scrollX - 120)
                {
                    ++IntroScene.phase;
                    IntroScene.phaseTicks = 0;
                    IntroScene.mode = 4;
                    GameWorld.cameraMode = 4;
                    // This centres the span from Player.posX to the scroller's right edge. With
                    // Player.posX=1000, scrollX=1200 and width(0)=40, the camera is at
                    // (1200+1000+40-240)/2 = 1000, and the span's middle, 1120, is at screen x
                    // 120.
                    GameWorld.targetCameraX = (IntroScene.scrollX + Player.posX + IntroScene.sprites.width(0) - 240) / 2;
                    IntroScene.activeTextIndex = 3;
                }
            }
            else if (IntroScene.phase == 8)
            {
                // Phase 8 runs 31 ticks and moves to 9 without resetting phaseTicks, so the
                // every-third-tick animation keeps its count.
                GameWorld.updateFrame(0);
                GameWorld.updateCamera();
                if (IntroScene.phaseTicks % 3 == 0)
                {
                    ++IntroScene.frameIndex;
                    if (IntroScene.frameIndex > IntroScene.sprites.getSequenceLength(0) - 1)
                    {
                        IntroScene.frameIndex = 0;
                    }
                }
                if (IntroScene.phaseTicks > 30)
                {
                    ++IntroScene.phase;
                    GameWorld.updateFrame(8);
                    IntroScene.activeTextIndex = -1;
                }
            }
            else if (IntroScene.phase == 9)
            {
                GameWorld.updateFrame(0);
                if (IntroScene.phaseTicks % 3 == 0)
                {
                    ++IntroScene.frameIndex;
                    if (IntroScene.frameIndex > IntroScene.sprites.getSequenceLength(0) - 1)
                    {
                        IntroScene.frameIndex = 0;
                    }
                }
                // Phase 9 waits for Player.state to reach 0. It then goes back to mode 1 with the
                // camera target between player and scroller.
                if (Player.state == 0)
                {
                    ++IntroScene.phase;
                    IntroScene.phaseTicks = 0;
                    GameWorld.targetCameraX = (IntroScene.scrollX + Player.posX + IntroScene.sprites.width(0) - 240) / 2;
                    IntroScene.frameIndex = 0;
                    IntroScene.mode = 1;
                    IntroScene.activeTextIndex = -1;
                }
            }
            else if (IntroScene.phase == 10)
            {
                GameWorld.updateFrame(0);
                GameWorld.updateCamera();
                IntroScene.scrollX += 12;
                ++IntroScene.frameIndex;
                // frameIndex restarts at 0 here, so phase 10 lasts at most four ticks, or fewer if
                // the scroller gets more than 60 px ahead of the player.
                if (IntroScene.frameIndex > 3 || IntroScene.scrollX - Player.posX > 60)
                {
                    ++IntroScene.phase;
                    IntroScene.phaseTicks = 0;
                    IntroScene.mode = 5;
                    IntroScene.frameIndex = 0;
                    GameWorld.targetCameraX = (IntroScene.scrollX + Player.posX + IntroScene.sprites.width(0) - 240) / 2;
                    // Mode 5 starts here: the large sprite is placed 18 px right of the player,
                    // and item 0 is set resting at the scroller's position.
                    IntroScene.pathX = Player.posX + 18;
                    // The large sprite starts one height(5) above y = 0 and falls from there in
                    // phase 11.
                    IntroScene.pathY = -IntroScene.spritesLarge.height(5);
                    IntroScene.pathSpeed = 0;
                    IntroScene.itemState[0] = 3;
                    IntroScene.itemFrame[0] = 0;
                    IntroScene.itemX[0] = IntroScene.scrollX;
                    IntroScene.itemY[0] = IntroScene.baseY;
                }
            }
            else if (IntroScene.phase == 11)
            {
                GameWorld.updateFrame(0);
                GameWorld.updateCamera();
                updateItems();
                int movement = 0;
                // The sprite is moved twice per tick, so the speed ramps faster. The first tick
                // requests 2 then 4, the next 6 then 8, then 10 each time. Only the last step's
                // result is checked.
                for (int step = 0; step < 2; ++step)
                {
                    if (IntroScene.pathSpeed < 10)
                    {
                        IntroScene.pathSpeed += 2;
                    }
                    movement = GameWorld.clipMovement(IntroScene.pathX, IntroScene.pathY, IntroScene.spritesLarge.width(5), IntroScene.spritesLarge.height(5), 4, IntroScene.pathSpeed, false);
                    IntroScene.pathY += movement;
                }
                // A short move means the sprite has landed. The player is then set to state 3 with
                // velocityY -10 and velocityX +5 when facing is 1, -5 otherwise, and caption 4 is
                // shown.
                if (movement < IntroScene.pathSpeed)
                {
                    ++IntroScene.phase;
                    --IntroScene.phaseTicks;
                    GameWorld.shakeTicks = 5;
                    Player.state = 3;
                    Player.stateTimer = 0;
                    Player.velocityY = -10;
                    Player.velocityX = (Player.facing == 1 ? 10 : -10) / 2;
                    Player.jumping = true;
                    GameWorld.cameraMode = 0;
                    IntroScene.activeTextIndex = 4;
                }
            }
            else if (IntroScene.phase == 12)
            {
                GameWorld.updateFrame(0);
                GameWorld.updateCamera();
                updateItems();
                // Phase 12 waits for the player to return to state 0, then clears the caption.
                if (Player.state == 0)
                {
                    ++IntroScene.phase;
                    IntroScene.phaseTicks = 0;
                    IntroScene.activeTextIndex = -1;
                }
            }
            else if (IntroScene.phase == 13)
            {
                GameWorld.updateFrame(1);
                GameWorld.updateCamera();
                updateItems();
                // Phase 13 runs six ticks, then shows caption 5.
                if (IntroScene.phaseTicks > 5)
                {
                    ++IntroScene.phase;
                    IntroScene.phaseTicks = 0;
                    GameWorld.updateFrame(16);
                    IntroScene.activeTextIndex = 5;
                }
            }
            else if (IntroScene.phase == 14 || IntroScene.phase == 17 || IntroScene.phase == 20)
            {
                // Phases 14, 17 and 20 share this branch. After four ticks, each one sends the
                // large sprite up with speed -14 and launches items from its position: item 3,
                // then items 1 and 4, then items 2 and 5. Each launched item rises 6 px per tick
                // and moves 3 or 6 px right.
                GameWorld.updateFrame(0);
                GameWorld.updateCamera();
                updateItems();
                if (IntroScene.phaseTicks > 3)
                {
                    IntroScene.phaseTicks = 0;
                    IntroScene.pathSpeed = -14;
                    if (IntroScene.phase == 14)
                    {
                        IntroScene.itemX[3] = IntroScene.pathX;
                        IntroScene.itemY[3] = IntroScene.pathY;
                        IntroScene.itemState[3] = 1;
                        IntroScene.itemFrame[3] = 0;
                        IntroScene.itemVx[3] = 3;
                        IntroScene.itemVy[3] = 6;
                    }
                    if (IntroScene.phase == 17)
                    {
                        IntroScene.itemX[1] = IntroScene.pathX;
                        IntroScene.itemY[1] = IntroScene.pathY;
                        IntroScene.itemState[1] = 1;
                        IntroScene.itemFrame[1] = 0;
                        IntroScene.itemVx[1] = 3;
                        IntroScene.itemVy[1] = 6;
                        IntroScene.itemX[4] = IntroScene.pathX;
                        IntroScene.itemY[4] = IntroScene.pathY;
                        IntroScene.itemState[4] = 1;
                        IntroScene.itemFrame[4] = 0;
                        IntroScene.itemVx[4] = 6;
                        IntroScene.itemVy[4] = 6;
                    }
                    if (IntroScene.phase == 20)
                    {
                        IntroScene.itemX[2] = IntroScene.pathX;
                        IntroScene.itemY[2] = IntroScene.pathY;
                        IntroScene.itemState[2] = 1;
                        IntroScene.itemFrame[2] = 0;
                        IntroScene.itemVx[2] = 3;
                        IntroScene.itemVy[2] = 6;
                        IntroScene.itemX[5] = IntroScene.pathX;
                        IntroScene.itemY[5] = IntroScene.pathY;
                        IntroScene.itemState[5] = 1;
                        IntroScene.itemFrame[5] = 0;
                        IntroScene.itemVx[5] = 6;
                        IntroScene.itemVy[5] = 6;
                    }
                    // phaseTicks was reset above, so the next phase (15, 18 or 21) starts counting
                    // from 1.
                    ++IntroScene.phase;
                }
            }
            else if (IntroScene.phase == 15 || IntroScene.phase == 18 || IntroScene.phase == 21)
            {
                // Phases 15, 18 and 21 wait for moveTrail to report a landing. Only the move into
                // 16 shows a caption (6), and the other two clear it.
                GameWorld.updateFrame(0);
                GameWorld.updateCamera();
                updateItems();
                if (!moveTrail())
                {
                    ++IntroScene.phase;
                    IntroScene.phaseTicks = 0;
                    GameWorld.shakeTicks = 4;
                    IntroScene.activeTextIndex = -1;
                    if (IntroScene.phase == 16)
                    {
                        IntroScene.activeTextIndex = 6;
                    }
                }
            }
            else if (IntroScene.phase == 16 || IntroScene.phase == 19 || IntroScene.phase == 22)
            {
                // By operator precedence, phase 16 always waits for more than 45 ticks. Phases 19
                // and 22 also end as soon as Player.state is 0.
                GameWorld.updateFrame(0);
                GameWorld.updateCamera();
                updateItems();
                if (IntroScene.phaseTicks > 45 || IntroScene.phase != 16 && Player.state == 0)
                {
                    // updateFrame(16) is called when leaving 16 and 19, but not when leaving 22,
                    // the last landing.
                    if (IntroScene.phase != 22)
                    {
                        GameWorld.updateFrame(16);
                    }
                    ++IntroScene.phase;
                    IntroScene.phaseTicks = 0;
                    IntroScene.activeTextIndex = -1;
                    // Moving from 19 into 20 shows caption 7 for the last launch.
                    if (IntroScene.phase == 20)
                    {
                        IntroScene.activeTextIndex = 7;
                    }
                }
            }
            else if (IntroScene.phase == 23)
            {
                // Phase 23 waits until all six items are in state 3. It then restarts them all in
                // state 2 for a shared slide.
                GameWorld.updateFrame(0);
                GameWorld.updateCamera();
                updateItems();
                boolean allLanded = true;
                for (int items = 0; items < 6; ++items)
                {
                    if (IntroScene.itemState[items] != 3)
                    {
                        allLanded = false;
                    }
                }
                if (allLanded)
                {
                    ++IntroScene.phase;
                    IntroScene.phaseTicks = 0;
                    for (int items = 0; items < 6; ++items)
                    {
                        IntroScene.itemFrame[items] = 0;
                        IntroScene.itemState[items] = 2;
                    }
                }
            }
            else if (IntroScene.phase == 24)
            {
                GameWorld.updateFrame(0);
                GameWorld.updateCamera();
                for (int items = 0; items < 6; ++items)
                {
                    // All items slide together, so item 0's frame serves as the counter. Six ticks
                    // at 12 px per tick move each item 72 px left before they rest in state 3
                    // again.
                    ++IntroScene.itemFrame[items];
                    IntroScene.itemX[items] -= 12;
                }
                if (IntroScene.itemFrame[0] > 5)
                {
                    ++IntroScene.phase;
                    for (int items = 0; items < 6; ++items)
                    {
                        IntroScene.itemFrame[items] = 0;
                        IntroScene.itemState[items] = 3;
                    }
                    // The player is set to state 3 again with the same velocities used at the
                    // first landing, and caption 8 is shown.
                    Player.state = 3;
                    Player.stateTimer = 0;
                    Player.velocityY = -10;
                    Player.velocityX = (Player.facing == 1 ? 10 : -10) / 2;
                    IntroScene.activeTextIndex = 8;
                }
            }
            else if (IntroScene.phase == 25)
            {
                GameWorld.updateFrame(0);
                GameWorld.updateCamera();
                updateItems();
                // Once the player is back in state 0, every item is set sliding (state 2), camera
                // mode 3 is set and caption 10 is shown.
                if (Player.state == 0)
                {
                    ++IntroScene.phase;
                    for (int items = 0; items < 6; ++items)
                    {
                        IntroScene.itemFrame[items] = 0;
                        IntroScene.itemState[items] = 2;
                    }
                    GameWorld.cameraMode = 3;
                    IntroScene.activeTextIndex = 10;
                }
            }
            else if (IntroScene.phase == 26)
            {
                GameWorld.updateFrame(2);
                // The camera moves 4 px left while the items move 8 px left, so on screen they
                // move 4 px left per tick. updateItems is not called, so they stay in state 2.
                GameWorld.cameraX -= 4;
                boolean allGone = true;
                for (int items = 0; items < 6; ++items)
                {
                    IntroScene.itemFrame[items] = (IntroScene.itemFrame[items] + 1) % 6;
                    IntroScene.itemX[items] -= 8;
                    // An item counts as gone once its right edge, itemX + width(1), is at or
                    // left of the screen's left edge.
                    if (IntroScene.itemX[items] + IntroScene.sprites.width(1) - GameWorld.cameraX > 0)
                    {
                        allGone = false;
                    }
                }
                if (allGone)
                {
                    // Once every item is off screen, mode 7 starts the panel slide with no
                    // caption.
                    ++IntroScene.phase;
                    IntroScene.phaseTicks = 0;
                    IntroScene.mode = 7;
                    IntroScene.activeTextIndex = -1;
                }
            }
            else if (IntroScene.phase == 27)
            {
                GameWorld.updateFrame(2);
                GameWorld.updateCamera();
                for (int items = 0; items < 6; ++items)
                {
                    IntroScene.itemFrame[items] = (IntroScene.itemFrame[items] + 1) % 6;
                    IntroScene.itemX[items] -= 12;
                }
                // The panel moves 30 px left while the camera moves 30 px right. From 240 it
                // reaches 0 after eight ticks, and on the ninth it would be -30, so it is clamped
                // to 0 and the phase advances.
                IntroScene.fadeX -= IntroScene.fadeStep;
                GameWorld.cameraX += IntroScene.fadeStep;
                if (IntroScene.fadeX < 0)
                {
                    IntroScene.fadeX = 0;
                    ++IntroScene.phase;
                    IntroScene.phaseTicks = 0;
                }
            }
            else if (IntroScene.phase == 28 && IntroScene.phaseTicks > 45)
            {
                // Phase 28 keeps the full panel on screen until phaseTicks passes 45. Phase 29
                // then ends the loop.
                ++IntroScene.phase;
            }
            if (IntroScene.timer.isDrawFrame())
            {
                renderFrame();
            }
            IntroScene.timer.endFrame();
        }
        // Teardown after the last phase: the level is cleared, the sheets and font are released,
        // every static reference the intro allocated is set to null, the flags set at the start
        // are cleared, the camera mode returns to 0 and sound is stopped.
        GameWorld.clearLevel();
        IntroScene.sprites.release();
        IntroScene.sprites = null;
        IntroScene.spritesLarge.release();
        IntroScene.spritesLarge = null;
        IntroScene.font.release();
        IntroScene.font = null;
        IntroScene.captions = null;
        IntroScene.itemX = null;
        IntroScene.itemY = null;
        IntroScene.itemState = null;
        IntroScene.itemFrame = null;
        IntroScene.itemVx = null;
        IntroScene.itemVy = null;
        GameWorld.drawLocked = false;
        GameWorld.menuMode = false;
        GameWorld.cameraMode = 0;
        GameMain.music.stopAll();
        System.gc();
        GameMain.haveSaveGame = false;
    }
}
