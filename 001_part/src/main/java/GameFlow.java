import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game Flow class
 */

final public class GameFlow {

	public static GameMain run;
	public static Graphics graphics;
	public static Image bigImg;
	public static Image tileMap;
	public static BitmapFont font, smallFont;
	public static DataLoader menuLoad;
	public static int menuSteep, menuTimer, menuCount;
	public static int[] cloudX;
	public static int[] cloudY;
	public static int[] cloudFramesPerPixel;
	public static int[] cloudCountdown;
	public static int[] FSGameHelp;
	public static int[] FSGameAbout;
	public static int[] FSGameStart;
	public static int[] leftSoft;
	public static int[] rightSoft;
	public static int[] FSYes;
	public static int[] FSNo;
	public static int[] FSMusicOn;
	public static int[] FSMusicOff;
	public static int[] FSSound;
	public static int[] FSReplics;
	public static int[] FSHints;
	public static int[][] menu;
	public static int[][] soundQuestion;
	public static int[][] exitQuestion;
	public static int selectedItem = 0;
	public static int wait;
	public static int flightLegs;
	public static int ponyPath, ponyNum;
	public static int[] ponyTurnX, ponyTurnY;
	public static int[] ponyWay, ponyFrame, ponyAnim, ponyX1, ponyY1, ponyX3,
			ponyY3, ponyX2, ponyY2;
	public static int wingToggle, driftLimit;
	public static int rightSoftX;
	public static int[] versionText;
	public static SpriteSheet spriteSheet;
	public static FrameTimer frameTimer;
	public static int firstItem, cheat;
	public static int[] menuX, menuY;

	/**
	 * Asks the sound question first, then runs an intro as a phase state machine until a fire or
	 * soft key is seen or phase 10 ends. Counter c times each phase, and anim_pony moves the pony
	 * along paths that set_path builds. Phases 9 and 10 leave the pony, wait and flightLegs in the
	 * state that animateFlights continues from on the menu.
	 */
	static private void playIntro() {
		GameMain.animate = false;
		// runMenu returns true only for the left soft key, which carries the yes label, so the
		// stored value is 1 for yes and 0 for no.
		NP.np.sound = (byte) (runMenu(smallFont, soundQuestion, FSNo, FSYes) ? 1 : 0);

		Image UniImage = 
		GameMain.resources.getImage(3);
		int unicornWidth = UniImage.getWidth();
		// Centres the image on the 240x320 screen: for example, a width of 100 gives a left edge
		// of (240 - 100) / 2 = 70.
		int unicornLeft = (240 - unicornWidth) / 2;
		int unicornHeight = UniImage.getHeight();
		int unicornTop = (320 - unicornHeight) / 2;

		Image AUtImage = 
		GameMain.resources.getImage(4);
		int autenticWidth = AUtImage.getWidth();
		int autenticLeft = (240 - autenticWidth) / 2;
		int autenticHeight = AUtImage.getHeight();
		int autenticTop = (320 - autenticHeight) / 2;

		driftLimit = 8;

		ponyNum = 1;
		ponyWay[0] = run.nextRandom(3);

		ponyX1[0] = 0;
		ponyY1[0] = 0;

		ponyX3[0] = -2 + run.nextRandom(2);
		ponyY3[0] = -2 + run.nextRandom(2);

		// key ends the loop, so any fire or soft key press skips the rest of the intro at once.
		boolean key = false;
		int phase = 0;
		int c = 5;
		int g = 0;

		int s = 320;
		// A local timer, separate from the frameTimer field that runMainMenu creates later.
		FrameTimer ft = new FrameTimer(20);

		do {
			ft.startFrame();

			int ke = run.getKeyBits();
			if (((ke & GameCanvas2.BIT_FIRE) != 0) || run.leftSoftHeld
					|| run.rightSoftHeld)
				key = true;

			if (phase == 0) {
				if (--c < 1) {
					phase++;

					// Flies in from x = 270, past the right edge, to a point 2 px left of and 54
					// px below the unicorn image's corner, with the sprite centred on that point.
					set_path(270, 100 + run.nextRandom(190),
							unicornLeft - 2 - spriteSheet.width(1) / 2,
							unicornTop + 54 - spriteSheet.height(1) / 2);
					ponyPath = 0;
					// Phase 1 lasts 80 steps, so the pony is at path point 80 when the fade starts
					// and finishes the path during phases 2 and 3.
					c = 80;
				}
			} else if (phase == 1) {
				anim_pony();
				if (--c < 1) {
					phase++;
					c = 10;
				}
			} else if (phase == 2) {
				anim_pony();
				// fade the background in
				if (g < 0xBEDCE6) {
					g += 0x131617;
				} else {
					phase++;
					c = 10;
				}
			} else if (phase == 3) {
				anim_pony();
				// anim_pony increments ponyPath after each step, so 100 means the path is done;
				// stepping back to 99 keeps ponyTurnX[ponyPath] in bounds for drawing.
				if (ponyPath > 99) {
					ponyPath--;

					phase++;
					c = 90;

					// Zeroes the drift so the pony hovers exactly on the path's last point.
					ponyX1[0] = 0;
					ponyY1[0] = 0;

					// Keeps the horizontal facing but switches to the upward row, the row
					// anim_pony picks when y decreases: 0 becomes 3 and 2 becomes 1.
					if (ponyAnim[0] == 0)
						ponyAnim[0] = 3;
					else if (ponyAnim[0] == 2)
						ponyAnim[0] = 1;
				}
			} else if (phase == 4) {
				// The wings flap only while c is 51..54, 21..24 or below 10, so the hover pauses
				// between flaps; the drawing code also skips the bounce in phases 4 and 7.
				if ((--c < 55 && c > 50) || (c < 25 && c > 20) || (c < 10)) {
					ponyFrame[0]++;
					if (ponyFrame[0] > 3)
						ponyFrame[0] = 0;
				}
				if (c < 1) {
					phase++;
					c = 20;

					set_path(unicornLeft - 2 - spriteSheet.width(1) / 2,
							unicornTop + 54 - spriteSheet.height(1) / 2, 120,
							10);
					ponyPath = 0;
				}
			} else if (phase == 5) {
				anim_pony();
				if (--c < 1) {
					phase++;
					c = 10;

					// Phase 5 took 20 steps, so the new path starts at point 20 of the previous
					// one, where the pony is now.
					set_path(ponyTurnX[ponyPath], ponyTurnY[ponyPath],
							autenticLeft + 79 - spriteSheet.width(1) / 2,
							autenticTop + 75 - spriteSheet.height(1) / 2);
					ponyPath = 0;
				}
			} else if (phase == 6) {
				anim_pony();
				if (ponyPath > 99) {
					phase++;
					ponyPath--;

					c = 50;

					ponyX1[0] = 0;
					ponyY1[0] = 0;

					if (ponyAnim[0] == 0)
						ponyAnim[0] = 3;
					else if (ponyAnim[0] == 2)
						ponyAnim[0] = 1;
				}
			} else if (phase == 7) {
				// Wings advance on every third frame of this 50-frame hover.
				--c;
				if (c % 3 == 0) {
					ponyFrame[0]++;
					if (ponyFrame[0] > 3)
						ponyFrame[0] = 0;
				}
				if (c < 1) {
					phase++;
					c = 20;

					// Ends at x = -30, off the left edge.
					set_path(autenticLeft + 79 - spriteSheet.width(1) / 2,
							autenticTop + 75 - spriteSheet.height(1) / 2,
							-30,
							100 + run.nextRandom(190));
					ponyPath = 0;
				}
			} else if (phase == 8) {
				anim_pony();
				if (--c < 1) {
					phase++;

					// animateFlights starts a fresh flight only when wait counts down to 0.
					// If the intro is skipped before this path ends, wait stays 0 and the menu
					// carries on with this flight, using flightLegs 2 as its remaining leg count.
					flightLegs = 2;
					ponyNum = 1;
					wait = 0;
				}
			} else if (phase == 9) {
				// bigImg slides up 5 px a frame from 320, so phase 9 lasts 64 frames. Counting
				// from point 20 at the end of phase 8, the exit path reaches 84 here and 99 during
				// phase 10; from then on wait stays 50.
				if (ponyPath < 99)
					anim_pony();
				else
					wait = 50;

				s -= 5;
				if (s < 1) {
					phase++;
					c = 20;
					s = 0;
				}
			} else if (phase == 10) {
				if (ponyPath < 99)
					anim_pony();
				else
					wait = 50;

				// After 20 frames the loop ends as though a key had been pressed.
				if (--c < 1) {
					key = true;
				}
			}

			// Game logic above runs every frame, while drawing happens only on frames the timer
			// marks.
			if (ft.isDrawFrame()) {
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(g);
				graphics.fillRect(0, 0, 240, 320);

				if (phase == 3 || phase == 4) {
					graphics.drawImage(UniImage, unicornLeft, unicornTop, 0);
				}
				if (phase == 6 || phase == 7) {
					graphics.drawImage(AUtImage, autenticLeft, autenticTop, 0);
				}
				if (phase == 9 || phase == 10) {
					graphics.drawImage(bigImg, 0, s, 0);
				}

				// From phase 1 on, the pony is drawn at its path point plus its drift offset.
				if (phase > 0) {
					int j;
					int k;
					j = ponyTurnX[ponyPath] + ponyX1[0];
					k = ponyTurnY[ponyPath] + ponyY1[0];
					if (phase != 4 && phase != 7) {
						k += Tables.ponyBounce[ponyFrame[0]];
					}
					spriteSheet.draw(graphics, 1, ponyAnim[0],
							Tables.ponyFrames[ponyFrame[0]], j, k);
				}
				run.flushFrame();
			}

			ft.endFrame();
		} while (!key);

		System.gc();
		run.waitForKey(false);
	}

	/**
	 * Fills 100 points evenly along the line: point i = start + (end - start) * i / 100,
	 * truncated. For 270 to 70, point 50 is 270 + (-200) * 50 / 100 = 170. Point 99 lies one step
	 * short of the end point, which is never stored.
	 */
	private static void set_path(int swx, int swy, int ewx, int ewy) {
		int i;

		for (i = 0; i < 100; i++) {
			ponyTurnX[i] = swx + (ewx - swx) * i / 100;
			ponyTurnY[i] = swy + (ewy - swy) * i / 100;
		}
	}

	/**
	 * Moves each of the ponyNum ponies one step. They share one ponyPath, so they fly the same
	 * line and differ only by their drift offsets. ponyPath goes up once after the loop, so
	 * callers must check it against 99 before the next draw.
	 */
	static private void anim_pony() {
		// wingToggle flips between 0 and 1, so the wing frames advance on every second call.
		wingToggle++;
		if (wingToggle > 1) {
			wingToggle = 0;
		}

		for (int i = 0; i < ponyNum; i++) {
			if (wingToggle == 0) {
				ponyFrame[i]++;
				if (ponyFrame[i] > 3) {
					ponyFrame[i] = 0;
				}
			}

			// The offset turns back once it passes ±driftLimit. It can overshoot by one step before
			// turning.
			if (ponyX1[i] < -driftLimit) {
				// Sets a new speed of 2 + nextRandom(3) pointing back toward zero.
				ponyX3[i] = 2 + run.nextRandom(3);
			} else if (ponyX1[i] > driftLimit) {
				ponyX3[i] = -(2 + run.nextRandom(3));
			}

			if (ponyY1[i] < -driftLimit) {
				ponyY3[i] = 2 + run.nextRandom(3);
			} else if (ponyY1[i] > driftLimit) {
				ponyY3[i] = -(2 + run.nextRandom(3));
			}

			ponyX1[i] = ponyX1[i] + ponyX3[i];
			ponyY1[i] = ponyY1[i] + ponyY3[i];

			// rp means the pony moved left since the last step and dp means it moved up. The rows
			// are 0 for right or still and down, 2 for left and down, 3 for right and up, and 1
			// for left and up.
			boolean rp = ponyX2[i] > ponyTurnX[ponyPath] + ponyX1[i];
			boolean dp = ponyY2[i] > ponyTurnY[ponyPath] + ponyY1[i];

			if (!rp && !dp) {
				ponyAnim[i] = 0;
			} else if (rp && !dp) {
				ponyAnim[i] = 2;
			} else if (!rp && dp) {
				ponyAnim[i] = 3;
			} else if (rp && dp) {
				ponyAnim[i] = 1;
			}

			// Stores this position for the next step's direction test.
			ponyX2[i] = ponyTurnX[ponyPath] + ponyX1[i];
			ponyY2[i] = ponyTurnY[ponyPath] + ponyY1[i];
		}

		ponyPath++;
	}

	/**
	 * Runs once per menu frame. While wait > 0 it counts down, and at zero it sets up a flight of
	 * 1 + nextRandom(3) ponies with 3 + nextRandom(5) legs. Otherwise it moves the ponies, and
	 * each leg that ends chains the next 100-point path from its last point.
	 */
	static private void animateFlights() {
		if (wait > 0) {
			wait--;
			if (wait == 0) {
				flightLegs = 3 + run.nextRandom(5);
				ponyNum = 1 + run.nextRandom(3);

				ponyPath = 0;
				driftLimit = 8 + run.nextRandom(25);

				if (run.nextRandom(2) == 0) {
					// New flights enter from x = -30 or x = 270, just off either side.
					set_path(-30, 100 + run.nextRandom(190),
							run.nextRandom(240),
							100 + run.nextRandom(190));
				} else {
					set_path(270, 100 + run.nextRandom(190),
							run.nextRandom(240),
							100 + run.nextRandom(190));
				}

				for (int i = 0; i < ponyNum; i++) {
					ponyWay[i] = run.nextRandom(3);

					ponyFrame[i] = run.nextRandom(4);

					ponyX1[i] = 0;
					ponyY1[i] = 0;

					ponyX3[i] = -2 + run.nextRandom(2);
					ponyY3[i] = -2 + run.nextRandom(2);
				}
			}
		} else {
			anim_pony();
			if (ponyPath > 99) {
				// With flightLegs at 2, the next leg goes to a random point, then flightLegs
				// reaches 0 and the pony flies off the screen, and the next decrement to -1 starts
				// the wait. Each flight therefore flies one leg more than its starting count.
				flightLegs--;
				if (flightLegs < 0) {
					// While wait > 0, drawMenuBackdrop draws no ponies.
					wait = 20 + run.nextRandom(200);
				} else if (flightLegs < 1) {
					// last leg: fly off the screen
					if (run.nextRandom(2) == 0) {
						// ponyPath is 100 here, so ponyPath - 1 is the last point of the leg just
						// finished.
						set_path(ponyTurnX[ponyPath - 1],
								ponyTurnY[ponyPath - 1], -30,
								100 + run.nextRandom(190));
					} else {
						set_path(ponyTurnX[ponyPath - 1],
								ponyTurnY[ponyPath - 1], 270,
								100 + run.nextRandom(190));
					}
				} else {
					set_path(ponyTurnX[ponyPath - 1],
							ponyTurnY[ponyPath - 1], run.nextRandom(240),
							100 + run.nextRandom(190));
				}
				// Resets in every case; after the wait starts, nothing is drawn until set_path
				// runs again.
				ponyPath = 0;
			}
		}
	}

	/**
	 * One logic tick shared by every menu screen: flights, the menuSteep sprite animation, clouds
	 * and the highlight cycle.
	 */
	static private void animateMenu() {
		animateFlights();

		menuTimer--;
		// menuSteep steps through 0..3 with delays from Tables.menuDelays, then returns to 0 and
		// rests for 20 + nextRandom(60) frames.
		if (menuTimer < 1) {
			menuSteep++;
			if (menuSteep >= 4) {
				menuSteep = 0;
				menuTimer = 20 + run.nextRandom(60);
			} else {
				menuTimer = Tables.menuDelays[menuSteep];
			}
		}

		// clouds drift to the right and wrap around
		for (int i = 0; i < 4; i++) {
			// cloudCountdown[i] counts down to the cloud's next one-pixel move.
			cloudCountdown[i]--;
			if (cloudCountdown[i] < 1) {
				cloudCountdown[i] = cloudFramesPerPixel[i];
				cloudX[i]++;
				// Past the right edge a cloud restarts a full sprite width left of the screen,
				// with a new height and speed.
				if (cloudX[i] > 240) {
					cloudX[i] = -spriteSheet.width(4 + i);
					cloudY[i] = run.nextRandom(100);
					cloudFramesPerPixel[i] = 5 + run.nextRandom(20);
				}
			}
		}

		// menuCount wraps at BitmapFont.cycleLength and is passed to drawText for highlighted
		// text.
		menuCount = (menuCount + 1) % BitmapFont.cycleLength;
	}

	/**
	 * Draws only the shared backdrop, clouds and ponies without flushing; callers draw their text
	 * on top and then call flushFrame.
	 */
	private static void drawMenuBackdrop() {
		int i, j, k;

		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(bigImg, 0, 0, 0);

		for (i = 0; i < 4; i++) {
			spriteSheet.draw(graphics, 4 + i, 0, 0, cloudX[i], cloudY[i]);
		}

		spriteSheet.draw(graphics, 0, 0, menuSteep, 115, 275);

		// Cartoon
		if (wait < 1) {
			for (i = 0; i < ponyNum; i++) {
				j = ponyTurnX[ponyPath] + ponyX1[i];
				k = ponyTurnY[ponyPath] + ponyY1[i];
				k += Tables.ponyBounce[ponyFrame[i]];
				// Pony i uses sprite 1 + i, so each of the three ponies has its own sprite.
				spriteSheet.draw(graphics, 1 + i, ponyAnim[i],
						Tables.ponyFrames[ponyFrame[i]], j, k);
			}
		}
	}

	private static void drawMainMenu() {
		drawMenuBackdrop();

		int i, j, k;

		// Items below firstItem are not drawn.
		for (i = firstItem; i < 6; i++) {
			j = menuX[i];
			k = menuY[i];

			if (i == selectedItem) {
				font.drawText(graphics, j, k, 0, menu[i], menuCount);
			} else {
				font.drawText(graphics, j, k, 0, menu[i]);
			}
		}

		graphics.setClip(0, 0, 240, 320);

		graphics.drawImage(tileMap, 20, 20, 0);

		// In full mode, sprite 2 goes in the bottom-right corner. Otherwise, after two or more
		// correct cheat keys, a row of sprite 1 icons, one per key matched so far, appears at the
		// bottom left.
		if (GameMain.full) {
			spriteSheet.draw(graphics, 2, 0, 0, 238 - spriteSheet.width(2),
					318 - spriteSheet.height(2));
		} else if (cheat > 1) {
			int x = 2;
			int y = 318 - spriteSheet.height(1);
			for (i = 0; i < cheat; i++) {
				spriteSheet.draw(graphics, 1, 0, 0, x, y);
				x += 1 + spriteSheet.width(1);
			}
		}

		run.flushFrame();
	}

	/**
	 * Scrollable text screen with a heading, used for help and about. The text fills the band
	 * between the heading and the soft-key label, and s0 is the first line shown and s1 the number
	 * of lines shown.
	 */
	private static void runListMenu(int[] head, int[] msg, boolean align) {
		int i;
		int x, y;

		x = (240 - font.textWidth(head)) / 2;
		y = 318 - smallFont.lineHeight;

		int a, b, ah, h, s0, s1, sv;
		ah = 4 + font.lineHeight;

		// For example, with line heights of 20 for font and 16 for smallFont: y = 302, ah = 24, h
		// = 276 and s1 = 17 visible lines.
		h = y - 2 - ah;
		s1 = h / smallFont.lineHeight;

		boolean sc = false;
		s0 = 0;

		int[][] strings = smallFont.wrapText(msg, 236);
		// Overflowing text is wrapped again to 219 px, which leaves the column at x = 221 free for
		// the scroll arrows. Text that fits is centred vertically by adding half the spare height
		// to ah.
		if (strings.length > s1) {
			sc = true;
			strings = smallFont.wrapText(msg, 219);
		} else {
			ah += (h - strings.length * smallFont.lineHeight) / 2;
		}

		// a line starting with three zero codes stands for the version text
		for (i = 0; i < strings.length; i++) {
			if (strings[i].length > 2) {
				if (strings[i][0] == 0 && strings[i][1] == 0
						&& strings[i][2] == 0) {
					strings[i] = versionText;
				}
			}
		}

		// a and b are the y positions of the up and down arrows, each inset by one pixel inside
		// the text band.
		a = ah;
		b = ah + h - spriteSheet.height(9);
		a++;
		b--;

		sv = strings.length;
		// Caps the visible count at the line count, so the draw loop never indexes past the last
		// line.
		if (s1 > sv) {
			s1 = sv;
		}

		int[] dx = new int[sv];
		for (i = 0; i < sv; i++) {
			if (align) {
				dx[i] = (240 - smallFont.textWidth(strings[i])) / 2;
			} else {
				dx[i] = 2;
			}
		}

		int key;
		boolean quit = false;

		int softX = 238 - smallFont.textWidth(rightSoft);

		run.waitForKey(false);
		do {
			frameTimer.startFrame();

			key = run.getKeyBits();
			// No comparison with the last frame's keys here, so a key still reported on the next
			// frame scrolls another line.
			if ((key & GameCanvas2.BIT_UP) != 0) {
				if (s0 > 0)
					s0--;
			} else if ((key & GameCanvas2.BIT_DOWN) != 0) {
				if (s0 + s1 < strings.length)
					s0++;
			} else if ((key & GameCanvas2.BIT_FIRE) != 0 || run.rightSoftHeld) {
				quit = true;
			}

			animateMenu();
			if (frameTimer.isDrawFrame()) {
				drawMenuBackdrop();

				// Arrows appear only when scrolling is possible: up when lines are hidden above,
				// down when lines remain below.
				if (sc) {
					if (s0 != 0)
						spriteSheet.draw(graphics, 8, 0, 0, 221, a);
					if (s0 + s1 < strings.length)
						spriteSheet.draw(graphics, 9, 0, 0, 221, b);
				}

				int v = ah;
				for (i = 0; i < s1; i++) {
					smallFont.drawText(graphics, dx[i + s0], v, 0,
							strings[i + s0]);
					v += smallFont.lineHeight;
				}

				font.drawText(graphics, x, 2, 0, head);
				smallFont.drawText(graphics, softX,
						320 - smallFont.lineHeight - 2, 0,
						rightSoft);

				run.flushFrame();
			}

			frameTimer.endFrame();

			// Freezes logic while paused, calling GameCanvas2.pause repeatedly until run.paused
			// clears.
			if (run.paused) {
				do {
					GameCanvas2.pause();
				} while (run.paused);
			}
		} while (!quit);

		System.gc();
		run.waitForKey(false);
	}

	/**
	 * Draws a single frame with the message wrapped, centred vertically on bigImg and centred
	 * horizontally within 236 px.
	 */
	private static void drawCenterMessage(int msg[]) {
		int[][] strings = smallFont.wrapText(msg, 236);
		int y = ((320 - strings.length * smallFont.lineHeight) / 2);
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(bigImg, 0, 0, 0);
		for (int i = 0; i < strings.length; i++) {
			int x = (236 - smallFont.textWidth(strings[i])) / 2;

			smallFont.drawText(graphics, x, y, 0, strings[i]);
			y += smallFont.lineHeight;
		}
		run.flushFrame();
	}

	/**
	 * Edits three on/off settings in the local copy right. The left soft key writes them back and
	 * leaves, while the right soft key leaves without saving.
	 */
	private static void runControlsMenu() {
		int[] head = menu[2];
		int i;

		int p = (240 - font.textWidth(head)) / 2;

		int x;
		// Centres a block six lines tall, three rows with a blank line between each, plus 2 px
		// margins.
		int y = 2 + (320 - smallFont.lineHeight * 6 - 2 - 2) / 2;
		int[][] left = { FSSound, FSReplics, FSHints, };

		byte[] right = { NP.np.sound, NP.np.replics, NP.np.hints };

		// right[i] indexes this array, so every value must stay 0 (off) or 1 (on); toggling with 1
		// - v keeps it there.
		int[][] values = { FSMusicOff, FSMusicOn };
		boolean quit = false;
		int pos = 0;
		int oldKey = 0;
		int kc;

		run.waitForKey(false);
		while (!quit) {
			frameTimer.startFrame();

			kc = run.getKeyBits();

			if (run.rightSoftHeld) {
				quit = true;
			}
			if (run.leftSoftHeld) {
				NP.np.sound = right[0];
				NP.np.replics = right[1];
				NP.np.hints = right[2];
				quit = true;
			}

			// Reacts only when the key bits change from the previous frame, so holding a key moves
			// or toggles once.
			if (oldKey != kc) {
				if ((kc & GameCanvas2.BIT_UP) != 0) {
					if (--pos < 0)
						pos = 2;
				} else if ((kc & GameCanvas2.BIT_DOWN) != 0) {
					if (++pos > 2)
						pos = 0;
				} else if ((kc & GameCanvas2.BIT_FIRE) != 0) {
					right[pos] = (byte) (1 - right[pos]);
				}
			}
			oldKey = kc;

			animateMenu();
			if (frameTimer.isDrawFrame()) {
				drawMenuBackdrop();

				font.drawText(graphics, p, 2, 0, head);

				int v = y;
				for (i = 0; i < 3; i++) {
					// Centres the pair of label, 2 px gap and value across the screen.
					x = (240 - smallFont.textWidth(left[i]) - 2 - smallFont
							.textWidth(values[right[i]])) / 2;

					if (pos == i) {
						smallFont.drawText(graphics, x, v, 0, left[i], menuCount);
						smallFont.drawText(graphics, x + smallFont.textWidth(left[i])
								+ 2, v, 0, values[right[i]], menuCount);
					} else {
						smallFont.drawText(graphics, x, v, 0, left[i]);
						smallFont.drawText(graphics, x + smallFont.textWidth(left[i])
								+ 2, v, 0, values[right[i]]);
					}
					v += smallFont.lineHeight * 2;
				}

				smallFont.drawText(graphics, rightSoftX, 320 - smallFont.lineHeight
						- 2, 0, rightSoft);

				smallFont.drawText(graphics, 2, 320 - smallFont.lineHeight
						- 2, 0, leftSoft);

				run.flushFrame();
			}

			frameTimer.endFrame();

			if (run.paused) {
				do {
					GameCanvas2.pause();
				} while (run.paused);
			}
		}

		run.waitForKey(false);
	}

	/**
	 * Blocking question screen that draws the lines centred on black, the yes label at the bottom
	 * left and the no label at the bottom right. It returns true for the left soft key and false
	 * for the right. It reads NP.main and its graphics directly rather than the run and graphics
	 * fields.
	 */
	public static final boolean runMenu(BitmapFont font3, int[][] strings,
			int[] noLabel, int[] yesLabel) {
		GameCanvas2 main = NP.main;
		Graphics g = main.graphics;
		int i;
		int x, y;
		boolean yes = false;

		main.waitForKey(false);
		x = 0;
		if (noLabel != null) {
			// Right-aligns the no label with a 2 px margin.
			x = 240 - font3.textWidth(noLabel) - 2;
		}

		int l = strings.length;
		// Each line takes lineHeight + 2, and the block is centred vertically.
		y = (320 - (2 + font3.lineHeight) * l) / 2;

		boolean flag = false;

		// The loop ends only by the right soft key with noLabel set or the left soft key with
		// yesLabel set. With both null it never returns.
		while (!flag) {
			if (main.rightSoftHeld && noLabel != null) {
				yes = false;
				flag = true;
			} else if (main.leftSoftHeld && yesLabel != null) {
				yes = true;
				flag = true;
			}

			g.setClip(0, 0, 240, 320);
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);

			for (i = 0; i < l; i++) {
				font3.drawText(g, (240 - font3.textWidth(strings[i])) / 2,
						y + i * (font3.lineHeight + 2), 0, strings[i]);
			}

			if (noLabel != null) {
				font3.drawText(g, x, 318 - font3.lineHeight, 0, noLabel);
			}
			font3.drawText(g, 2, 318 - font3.lineHeight, 0, yesLabel);
			main.flushFrame();
			// No frame timer here; each pass redraws and then pauses once.
			GameCanvas2.pause();
		}

		main.waitForKey(false);
		return yes;
	}

	/**
	 * Loads every menu resource into the static fields that the screens use, so it must run before
	 * runMainMenu. Strings come first, then sprites and fonts, then conversion of the strings to
	 * smallFont glyphs, which needs smallFont loaded, then clouds, menu layout, pony arrays and
	 * version text.
	 */
	public GameFlow() {
		run = NP.main;
		graphics = run.graphics;

		bigImg = GameCanvas2.loadImage("/extobj.001");

		DataLoader d = new DataLoader(GameMain.resources, 5, null);

		FSGameHelp = d.readArray(1);
		FSGameAbout = d.readArray(2);
		FSGameStart = d.readArray(4);
		leftSoft = d.readArray(5);
		rightSoft = d.readArray(6);
		exitQuestion = new int[1][];
		exitQuestion[0] = d.readArray(20);
		soundQuestion = new int[1][];
		soundQuestion[0] = d.readArray(10);

		FSMusicOn = d.readArray(13);
		FSMusicOff = d.readArray(14);
		FSNo = d.readArray(11);
		FSYes = d.readArray(12);
		FSSound = d.readArray(30);
		FSReplics = d.readArray(31);
		FSHints = d.readArray(32);

		d.release();

		System.gc();

		spriteSheet = new SpriteSheet(GameMain.resources, 7, 8);
		font = new BitmapFont(GameMain.resources, 10, 9);

		System.gc();

		// Keeps its loader for reading the six menu items below.
		menuLoad = new DataLoader(GameMain.resources, 11, font);

		System.gc();

		smallFont = new BitmapFont(GameMain.resources, 13, 12);

		System.gc();

		tileMap = GameMain.resources.getImage(2);

		// These strings are drawn with smallFont, so they are converted to its glyph codes here.
		leftSoft = smallFont.toGlyphs(leftSoft);
		rightSoft = smallFont.toGlyphs(rightSoft);
		// Measured after conversion, since the width depends on the glyphs.
		rightSoftX = 238 - smallFont.textWidth(rightSoft);

		FSReplics = smallFont.toGlyphs(FSReplics);
		FSHints = smallFont.toGlyphs(FSHints);
		FSSound = smallFont.toGlyphs(FSSound);
		soundQuestion[0] = smallFont.toGlyphs(soundQuestion[0]);
		FSNo = smallFont.toGlyphs(FSNo);
		FSYes = smallFont.toGlyphs(FSYes);
		FSMusicOff = smallFont.toGlyphs(FSMusicOff);
		FSMusicOn = smallFont.toGlyphs(FSMusicOn);
		exitQuestion[0] = smallFont.toGlyphs(exitQuestion[0]);

		cloudY = new int[4];
		cloudX = new int[4];
		cloudFramesPerPixel = new int[4];
		cloudCountdown = new int[4];
		for (int i = 0; i < 4; i++) {
			cloudY[i] = run.nextRandom(100);
			cloudX[i] = run.nextRandom(240);
			cloudFramesPerPixel[i] = 5 + run.nextRandom(20);
		}

		menuSteep = 0;
		menuTimer = Tables.menuDelays[menuSteep];

		menuX = new int[6];
		menuY = new int[6];
		menu = new int[6][];
		// Items start at y = 100, 22 px apart, so item 5 sits at y = 210.
		int j = 100;

		for (int i = 0; i < 6; i++) {
			menu[i] = menuLoad.readArray(1 + i);
			menuX[i] = (240 - font.textWidth(menu[i])) / 2;
			menuY[i] = j;
			j += 22;
		}

		// The first menu flight starts after 50 frames unless playIntro sets wait first.
		wait = 50;
		ponyTurnX = new int[100];
		ponyTurnY = new int[100];

		ponyWay = new int[3];
		ponyFrame = new int[3];
		ponyAnim = new int[3];
		ponyX1 = new int[3];
		ponyY1 = new int[3];
		ponyX3 = new int[3];
		ponyY3 = new int[3];
		ponyX2 = new int[3];
		ponyY2 = new int[3];

		wingToggle = 0;
		driftLimit = 10;
		menuCount = 0;

		// version string mapped to glyph codes
		String version = NP.np.getAppProperty("MIDlet-Version");
		int len = version.length();
		versionText = new int[len];
		for (int i = 0; i < len; i++) {
			// Each character becomes the Tables.digitGlyphs entry at its position in "
			// 0123456789."; for example, '1' is position 2 and '.' is position 11.
			versionText[i] = Tables.digitGlyphs[" 0123456789.".indexOf(version.charAt(i))];
		}
		versionText = smallFont.toGlyphs(versionText);
	}

	/**
	 * Drops every menu resource and releases the fonts and sprite sheet. After this the menu
	 * screens cannot run until the constructor runs again.
	 */
	public static final void releaseMenu() {
		ponyX2 = null;
		ponyY2 = null;
		ponyY3 = null;
		ponyX3 = null;
		ponyY1 = null;
		ponyX1 = null;
		ponyAnim = null;
		ponyFrame = null;
		ponyWay = null;
		ponyTurnX = null;
		ponyTurnY = null;
		tileMap = null;
		cloudX = null;
		cloudY = null;
		cloudCountdown = null;
		cloudFramesPerPixel = null;

		for (int i = 0; i < menu.length; i++) {
			menu[i] = null;
		}
		menu = null;
		menuX = null;
		menuY = null;
		menuLoad = null;
		font.release();
		font = null;
		smallFont.release();
		smallFont = null;
		spriteSheet.release();
		spriteSheet = null;
		bigImg = null;
		leftSoft = null;
		rightSoft = null;
		FSGameAbout = null;
		FSGameHelp = null;
		FSGameStart = null;
		soundQuestion = null;
		FSYes = null;
		FSNo = null;
		FSMusicOn = null;
		FSMusicOff = null;
		exitQuestion = null;
		FSSound = null;
		FSReplics = null;
		FSHints = null;
		versionText = null;
		System.gc();
	}

	/**
	 * Plays the intro if GameMain.animate is set, then runs the main menu loop. It returns 0 or 1
	 * when fire is pressed on those items, or 5 once exit is confirmed; items 2 to 4 open
	 * sub-screens and come back here.
	 */
	public static final int runMainMenu() {
		if (GameMain.animate) {
			playIntro();
		}

		// Item 0 is offered only when a saved game exists.
		if (GameMain.haveSaveGame) {
			selectedItem = 0;
		} else {
			selectedItem = 1;
		}

		System.err.println("haveSaveGame = " + GameMain.haveSaveGame);
		// Without a saved game the first item is hidden and cannot be selected. Navigation wraps
		// between firstItem and 5.
		firstItem = selectedItem;
		frameTimer = new FrameTimer(20);

		boolean quit = false;
		int oldKey = 0;
		cheat = 0;
		do {
			frameTimer.startFrame();

			boolean g = false;

			// cheat code sequence unlocks the full mode
			if (!GameMain.full && run.lastKeyCode != -1) {
				// lastKeyCode holds the last key code, or -1 once consumed. Each matching code advances
				// the sequence, a mismatch restarts it, and the full sequence sets GameMain.full.
				if (run.lastKeyCode == Tables.cheatCode[cheat]) {
					// g marks the key as used by the sequence, so normal menu handling skips it
					// this frame.
					g = true;
					cheat++;
					if (cheat > Tables.cheatCode.length - 1) {
						GameMain.full = true;
						cheat = 0;
					}
				} else {
					cheat = 0;
				}

				run.lastKeyCode = -1;
			}

			// While a sequence is in progress, navigation is ignored. A wrong key resets cheat to
			// 0 and is handled as normal in the same frame.
			if (!g && cheat == 0) {
				int kc;

				kc = run.getKeyBits();
				if (kc != oldKey) {
					if ((kc & GameCanvas2.BIT_UP) != 0) {
						if (--selectedItem < firstItem) {
							selectedItem = 5;
						}

						// Restarts the highlight cycle for the newly selected item.
						menuCount = 0;
					} else if ((kc & GameCanvas2.BIT_DOWN) != 0) {
						if (++selectedItem > 5) {
							selectedItem = firstItem;
						}

						menuCount = 0;
					} else if ((kc & GameCanvas2.BIT_FIRE) != 0) {
						if (selectedItem == 3) {
							runListMenu(menu[3], FSGameHelp, true);
						} else if (selectedItem == 4) {
							runListMenu(menu[4], FSGameAbout, true);
						} else if (selectedItem == 2) {
							runControlsMenu();
						} else if (selectedItem == 5) {
							if (runMenu(smallFont, exitQuestion, FSNo, FSYes)) {
								quit = true;
							}
						} else {
							quit = true;
						}
					}
				}
				oldKey = kc;
			}

			animateMenu();

			if (frameTimer.isDrawFrame()) {
				// The menu is not redrawn on the quitting frame; for items 0 and 1,
				// drawCenterMessage draws the start message after the loop.
				if (!quit) {
					drawMainMenu();
				}
			}

			frameTimer.endFrame();

			if (run.paused) {
				do {
					GameCanvas2.pause();
				} while (run.paused);
			}
		} while (!quit);

		if (selectedItem == 1 || selectedItem == 0) {
			drawCenterMessage(FSGameStart);
		}

		return selectedItem;
	}

}
