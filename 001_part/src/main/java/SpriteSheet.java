/*
 * Sheet of animations cut from one image. The constructor parses each metrics line and stacks the
 * animations' heights into top. draw clips to one frame and shifts the whole image under it, and
 * the getters give frame size and frame count per animation. release drops the image while the
 * metrics stay.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animations of two bank records: an image and its metrics, one line per animation: "frame
 * width, frame height, frames, rows". In the image the animations lie one below the other; in
 * each, the rows (directions or poses) lie one below the other and the frames side by side.
 */
public final class SpriteSheet {
    public Image image;
    public int[] frameWidth, frameHeight, frames, top;

    public SpriteSheet(ImageBank bank, int imageId, int metricsId) {
        this.image = bank.getImage(imageId);
        String[] lines = bank.readLines(metricsId);
        int count = 0;
        // Lines after the first blank line are ignored.
        while (count < lines.length && lines[count].trim().length() > 0) {
            count++;
        }
        this.frameWidth = new int[count];
        this.frameHeight = new int[count];
        this.frames = new int[count];
        this.top = new int[count];
        int y = 0;
        for (int i = 0; i < count; i++) {
            // The added space ends the last number. A line with fewer than four numbers makes
            // indexOf return -1 and substring throw; numbers after the fourth are ignored.
            String line = lines[i].trim() + " ";
            int[] v = new int[4];
            int start = 0;
            for (int k = 0; k < 4; k++) {
                int end = line.indexOf(' ', start);
                v[k] = Integer.parseInt(line.substring(start, end));
                start = end + 1;
                while (start < line.length() && line.charAt(start) == ' ') {
                    start++;
                }
            }
            this.frameWidth[i] = v[0];
            this.frameHeight[i] = v[1];
            this.frames[i] = v[2];
            this.top[i] = y;
            // Each animation takes height times rows: after "32 40 4 2" the next animation's top
            // is 80.
            y += v[1] * v[3];
        }
    }

    /**
     * Draws frame of row of anim with its top-left corner at x, y. It sets its own clip to the
     * frame, as the callers expect (they draw sprites right after clipping to digit cells).
     */
    public final void draw(Graphics g, int anim, int row, int frame, int x, int y) {
        // An anim out of range draws nothing.
        if (anim < 0 || anim >= this.frames.length) {
            return;
        }
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.setClip(x, y, this.frameWidth[anim], this.frameHeight[anim]);
        // Shifts the image so the wanted frame lands at x, y: frame 2 of 32 px frames puts the
        // image's left edge at x - 64.
        g.drawImage(this.image, x - frame * this.frameWidth[anim],
                y - this.top[anim] - row * this.frameHeight[anim], 0);
        // Puts the caller's clip back.
        g.setClip(cx, cy, cw, ch);
    }

    public final int width(int anim) {
        return this.frameWidth[anim];
    }

    public final int height(int anim) {
        return this.frameHeight[anim];
    }

    public final int getSequenceLength(int anim) {
        return this.frames[anim];
    }

    public final int getAnimationCount() {
        return this.frames.length;
    }

    public final void release() {
        this.image = null;
    }
}
