/*
 * Drives the main menu. The constructor loads the arrow cursor, backdrop, font and every label
 * into static fields, runMenu loops until a choice is made, and releaseResources drops them, so
 * the constructor must run before runMenu. Each iteration turns the key mask into an action code
 * (8 up, 4 down, 2 left, 1 right, 16 fire) for onKey. onKey steps a five-state animation that
 * slides the current label and its two arrows out and the next label in. Item 1 toggles the shared
 * sound setting, item 2 shows a scrollable list, and items 0, 3 and 4 (the last after
 * confirmation) end the loop with their index.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
    public static GameWorld screen; // Riferimento allo schermo di gioco corrente
    public static GameMain app; // Riferimento al canvas principale
    public static Graphics graphics; // Riferimento al contesto grafico di rendering

    public static Image cursorImage, backdropImage; // Immagine per il cursore della freccia e dello sfondo del menu
    // Misure per il posizionamento del cursore e dello sfondo del menu
    public static int cursorHalfWidth, cursorHeight, backdropWidth, backdropHalfHeight;
    public static BitmapFont font;

    /**
     * cursorPos holds the x of the left and right arrows and cursorBounds the y of the upper and
     * lower scroll markers; both are nudged by a wobble table while the menu is idle.
     */
    public static int[] titleRows, cursorPos, cursorBounds, itemX, yesLabel, noLabel;
    public static int[][] optionIcons, menuLabels, soundLabels, levelNames, quitLabel;
    public static DataLoader resources; // Testi del menu

    /**
     * animState runs 2, 3, 4 at startup and then 4, 0, 1, 2, 3, 4 for each left or right move;
     * cursorX is the x at which the current label is drawn while it slides.
     */
    public static int titleX, selectedIndex, cursorX, labelX, animState, wobbleIndexA, stateTimer, visibleItems, itemCount, scrollOffset, itemStartY, wobbleIndexB, inputDelay, iconX;
    public static byte cursorStep;

    public MenuScreen() {
        screen = GameWorld.instance;
        app = GameWorld.app;
        graphics = app.graphics;
        // Stays set until releaseResources clears it.
        GameWorld.drawLocked = true;

        // Inizializza e centra tutti gli elementi del menu
        cursorImage = GameMain.resources.getImage(85);
        // Drawn later as two halves, the upper one near the top of the screen and the lower one
        // near the bottom.
        backdropImage = GameCanvas2.loadImage("/extobj.004");
        cursorHalfWidth = cursorImage.getWidth() / 2;
        cursorHeight = cursorImage.getHeight();
        backdropWidth = backdropImage.getWidth();
        backdropHalfHeight = backdropImage.getHeight() / 2;
        font = new BitmapFont(GameMain.resources, 13, 12);
        resources = new DataLoader(GameMain.resources, 87, null);
        titleRows = font.toGlyphs(resources.readArray(1));
        optionIcons = new int[2][];
        optionIcons[0] = font.toGlyphs(resources.readArray(2));
        optionIcons[1] = font.toGlyphs(resources.readArray(3));
        quitLabel = new int[1][];
        quitLabel[0] = font.toGlyphs(resources.readArray(20));
        noLabel = font.toGlyphs(resources.readArray(31));
        yesLabel = font.toGlyphs(resources.readArray(32));
        titleX = (240 - font.textWidth(titleRows)) / 2;
        menuLabels = new int[5][];
        for (int itemIndex = 0; itemIndex < 5; itemIndex++) {
            menuLabels[itemIndex] = font.toGlyphs(resources.readArray(10 + itemIndex));
        }
        soundLabels = new int[2][];
        for (int stateIndex = 0; stateIndex < 2; stateIndex++) {
            soundLabels[stateIndex] = font.toGlyphs(resources.readArray(110 + stateIndex));
        }
        levelNames = font.wrapText(resources.readArray(120), 236);
        // Every string has been turned into glyph arrays above, so the loader is released before
        // the menu runs.
        resources.release();
        resources = null;
        cursorPos = new int[2];
        cursorBounds = new int[2];
        // Start in state 2 with the label whole 25 px steps left of its centred spot, so it slides
        // in and lands exactly on labelX; for a label 100 px wide, labelX is 70, stateTimer is 1 +
        // 170 / 25 = 7 and cursorX is 70 - 175 = -105.
        animState = 2;
        selectedIndex = 0;
        cursorStep = 25;
        labelX = (240 - font.textWidth(menuLabels[selectedIndex])) / 2;
        stateTimer = 1 + ((labelX + font.textWidth(menuLabels[selectedIndex])) / 25);
        cursorX = labelX - (stateTimer * 25);
        // Rows that fit the 232 px list area starting at y 45; a shorter list is centred in that
        // area, e.g. with 16 px lines and 5 rows itemStartY = 45 + (232 - 80) / 2 = 121.
        visibleItems = 232 / font.lineHeight;
        itemCount = levelNames.length;
        itemX = new int[itemCount];
        for (int levelIndex = 0; levelIndex < itemCount; levelIndex++) {
            itemX[levelIndex] = (240 - font.textWidth(levelNames[levelIndex])) / 2;
        }
        itemStartY = 45;
        if (itemCount < visibleItems) {
            visibleItems = itemCount;
            itemStartY = 45 + ((232 - (itemCount * font.lineHeight)) / 2);
        }
        cursorBounds[0] = 45;
        cursorBounds[1] = 277 - GameMain.titleClipHeight;
    }

    /**
     * Drops every image, glyph array and the font and clears drawLocked; runMenu needs the
     * constructor to run again before it can be used.
     */
    public static void releaseResources() {
        GameWorld.drawLocked = false;
        font.release();
        font = null;
        cursorImage = null;
        backdropImage = null;
        cursorPos = null;
        cursorBounds = null;
        itemX = null;
        titleRows = null;
        optionIcons = null;
        menuLabels = null;
        soundLabels = null;
        levelNames = null;
        quitLabel = null;
        yesLabel = null;
        noLabel = null;
        System.gc();
    }

    /**
     * Advances the menu by one frame and returns the item index to leave with, or -1 to keep
     * running; keys count only in state 4, while states 0 to 3 ignore the action and just step
     * their animation.
     */
    private static int onKey(int action) {
        if (animState == 4) {
            // Left sends the label off to the right (positive step) and right sends it off to the
            // left; both first pull the arrows out in state 0 for 2 + cursorPos[0] / 25 frames.
            if (action == 2) {
                cursorStep = 25;
                animState = 0;
                stateTimer = 2 + (cursorPos[0] / 25);
            } else if (action == 1) {
                cursorStep = -25;
                animState = 0;
                stateTimer = 2 + (cursorPos[0] / 25);
            } else if (action == 8) {
                if (selectedIndex == 2 && scrollOffset > 0) {
                    scrollOffset--;
                }
                if (selectedIndex == 1) {
                    NP.np.sound = (byte) (1 - NP.np.sound);
                    // The 10-frame input delay stops one held key from toggling sound on every
                    // frame.
                    inputDelay = 10;
                }
            } else if (action == 4) {
                if (selectedIndex == 2 && scrollOffset + visibleItems < itemCount) {
                    scrollOffset++;
                }
                if (selectedIndex == 1) {
                    NP.np.sound = (byte) (1 - NP.np.sound);
                    inputDelay = 10;
                }
            } else if (action == 16) {
                if (selectedIndex == 1) {
                    NP.np.sound = (byte) (1 - NP.np.sound);
                    inputDelay = 10;
                }
                if (selectedIndex == 0) {
                    return selectedIndex;
                }
                if (selectedIndex == 3) {
                    return selectedIndex;
                }
                if (selectedIndex == 4) {
                    // Item 4 asks for confirmation through GameFlow.runMenu and stays in the menu
                    // when that returns false.
                    if (GameFlow.runMenu(font, quitLabel, noLabel, yesLabel)) {
                        return selectedIndex;
                    }
                }
            }
            // Runs on every state-4 frame, including one that starts a transition; two independent
            // indices walk Enemy.wobbleOffsets cyclically, moving the arrows toward or away from
            // each other and the scroll markers the same way.
            wobbleIndexA++;
            if (wobbleIndexA > Enemy.wobbleOffsets.length - 1) {
                wobbleIndexA = 0;
            }
            cursorPos[0] += Enemy.wobbleOffsets[wobbleIndexA];
            cursorPos[1] -= Enemy.wobbleOffsets[wobbleIndexA];
            wobbleIndexB++;
            if (wobbleIndexB > Enemy.wobbleOffsets.length - 1) {
                wobbleIndexB = 0;
            }
            cursorBounds[0] -= Enemy.wobbleOffsets[wobbleIndexB];
            cursorBounds[1] += Enemy.wobbleOffsets[wobbleIndexB];
        } else if (animState == 3) {
            cursorPos[0] += 25;
            cursorPos[1] -= 25;
            stateTimer--;
            if (stateTimer < 1) {
                animState = 4;
                wobbleIndexA = 0;
            }
        } else if (animState == 2) {
            cursorX += cursorStep;
            stateTimer--;
            if (stateTimer < 1) {
                animState = 3;
                // Snap to labelX so the label ends exactly centred, then put the arrows just
                // outside it and push them out by whole 25 px steps so state 3 brings them back to
                // that spot.
                cursorX = labelX;
                cursorPos[0] = cursorX - 2 - cursorHalfWidth;
                cursorPos[1] = 240 - cursorX + 2;
                stateTimer = 1 + (cursorPos[0] / 25);
                cursorPos[0] -= stateTimer * 25;
                cursorPos[1] += stateTimer * 25;
            }
        } else if (animState == 1) {
            cursorX += cursorStep;
            stateTimer--;
            if (stateTimer < 1) {
                animState = 2;
                // A negative step (right key) selects the next item and a positive one the
                // previous, wrapping between 0 and 4; the new label then starts on the side it
                // enters from.
                if (cursorStep < 0) {
                    selectedIndex++;
                    if (selectedIndex > 4) {
                        selectedIndex = 0;
                    }
                } else if (cursorStep > 0) {
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = 4;
                    }
                }
                labelX = (240 - font.textWidth(menuLabels[selectedIndex])) / 2;
                stateTimer = 1 + ((labelX + font.textWidth(menuLabels[selectedIndex])) / 25);
                if (cursorStep < 0) {
                    cursorX = labelX + (stateTimer * 25);
                } else if (cursorStep > 0) {
                    cursorX = labelX - (stateTimer * 25);
                }
            }
        } else if (animState == 0) {
            cursorPos[0] -= 25;
            cursorPos[1] += 25;
            stateTimer--;
            if (stateTimer < 1) {
                animState = 1;
                // Enough frames for the label to move fully past the screen edge before the item
                // changes.
                stateTimer = 2 + ((cursorX + font.textWidth(menuLabels[selectedIndex])) / 25);
            }
        }
        return -1;
    }

    /**
     * Blocks while the canvas is hidden and until all keys are up; the right soft key returns 0,
     * the same code as choosing item 0.
     */
    public static int runMenu() {
        while (app.paused) {
            try {
                Thread.sleep(100L);
            } catch (Exception ex) {
            }
        }
        app.waitForKey(false);
        int exitCode = -1;
        FrameTimer frameTimer = new FrameTimer(20);
        selectedIndex = 0;
        inputDelay = 0;
        while (exitCode == -1) {
            frameTimer.startFrame();
            int action = 0;
            // While inputDelay counts down no key is read, so the animation still advances with
            // action 0.
            if (inputDelay > 0) {
                inputDelay--;
            } else {
                int keyBits = app.getKeyBits();
                // Only the first match in this order counts when several keys are held.
                if (((keyBits & GameCanvas2.BIT_UP) != 0)) {
                    action = 8;
                } else if (((keyBits & GameCanvas2.BIT_DOWN) != 0)) {
                    action = 4;
                } else if (((keyBits & GameCanvas2.BIT_LEFT) != 0)) {
                    action = 2;
                } else if (((keyBits & GameCanvas2.BIT_RIGHT) != 0)) {
                    action = 1;
                } else if (((keyBits & GameCanvas2.BIT_FIRE) != 0)) {
                    action = 16;
                } else if (app.leftSoftHeld) {
                    action = 16;
                } else if (app.rightSoftHeld) {
                    exitCode = 0;
                }
            }
            if (exitCode == -1) {
                exitCode = onKey(action);
            }
            // Input and animation advance on every iteration, but drawing happens only when the
            // frame timer reports a draw frame.
            if (frameTimer.isDrawFrame()) {
                // Items 1 and 2 sit on plain black; the others show the game world behind black
                // bands 35 px high at the top and bottom.
                if (selectedIndex == 2 || selectedIndex == 1) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                } else {
                    GameWorld.render();
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 35);
                    graphics.fillRect(0, 320 - 35, 240, 320 - 285);
                }
                graphics.setClip(0, 0 + 30, backdropWidth, backdropHalfHeight);
                graphics.drawImage(backdropImage, 0, 0 + 30, 0);
                // The clip at y 279, with the image drawn half its height higher, shows the
                // image's lower half there; the clip at y 30 shows its upper half.
                graphics.setClip(0, 279, backdropWidth, backdropHalfHeight);

                graphics.drawImage(backdropImage, 0, 279 - backdropHalfHeight, 0);
                font.drawText(graphics, titleX, 14, 0, titleRows);
                font.drawText(graphics, cursorX, 297, 0, menuLabels[selectedIndex]);
                if (animState == 3 || animState == 0 || animState == 4) {
                    // Each clip is half the cursor image wide: the left arrow shows the image's
                    // left half, and the right one, drawn half a width further left, shows its
                    // right half.
                    graphics.setClip(cursorPos[0], 298, cursorHalfWidth, cursorHeight);
                    graphics.drawImage(cursorImage, cursorPos[0], 298, 0);
                    graphics.setClip(cursorPos[1], 298, cursorHalfWidth, cursorHeight);
                    graphics.drawImage(cursorImage, cursorPos[1] - cursorHalfWidth, 298, 0);
                }
                if (animState == 4) {
                    if (selectedIndex == 2) {
                        int rowY = itemStartY;
                        for (int row = 0; row < visibleItems; row++) {
                            // scrollOffset stays within 0 to itemCount - visibleItems, so these
                            // indices stay in range.
                            font.drawText(graphics, itemX[scrollOffset + row], rowY, 0, levelNames[scrollOffset + row]);
                            rowY += font.lineHeight;
                        }
                        if (scrollOffset > 0) {
                            // Markers appear only when rows exist above or below; both clip a
                            // titleClipWidth-wide area at x 235 but draw GameMain.titleImage at
                            // different offsets, so different parts of the image show.
                            graphics.setClip(240 - 5, cursorBounds[0], GameMain.titleClipWidth, GameMain.titleClipHeight);
                            graphics.drawImage(GameMain.titleImage, 240 - 5, cursorBounds[0], 0);
                        }
                        if (scrollOffset + visibleItems < itemCount) {
                            graphics.setClip(240 - 5, cursorBounds[1], GameMain.titleClipWidth, GameMain.titleClipHeight);
                            graphics.drawImage(GameMain.titleImage, 240 - 5 - GameMain.titleClipWidth, cursorBounds[1], 0);
                        }
                    }
                    if (selectedIndex == 1) {
                        // The label indexed by the current NP.np.sound value is centred in the
                        // list area.
                        int soundY = 45 + ((232 - font.lineHeight) / 2);
                        int soundX = (240 - font.textWidth(soundLabels[NP.np.sound])) / 2;
                        font.drawText(graphics, soundX, soundY, 0, soundLabels[NP.np.sound]);
                    }
                }
                int backIconIndex = -1;
                // Bottom left shows optionIcons[0] for items 0, 3 and 4, optionIcons[1] for item 1
                // and nothing for item 2; bottom right always shows menuLabels[0], right-aligned
                // at x 238.
                if (selectedIndex == 0 || selectedIndex == 3 || selectedIndex == 4) {
                    backIconIndex = 0;
                } else if (selectedIndex == 1) {
                    backIconIndex = 1;
                }
                iconX = 238 - font.textWidth(menuLabels[0]);
                font.drawText(graphics, iconX, 320 - font.lineHeight - 2, 0, menuLabels[0]);
                if (backIconIndex > -1) {
                    font.drawText(graphics, 2, 320 - font.lineHeight - 2, 0, optionIcons[backIconIndex]);
                }
                app.flushFrame();
            }
            frameTimer.endFrame();
            // Spin while hidden, so neither input nor animation advances until showNotify clears
            // paused.
            if (app.paused) {
                do {
                    GameCanvas2.pause();
                } while (app.paused);
            }
        }
        // Wait for release so the key that ended the menu does not act on the next screen.
        app.waitForKey(false);
        return exitCode;
    }
}
