/*
 * Maps a bank name and a record number to a resource path, and loads images, text lines and raw
 * streams from it only when asked. getImage and readLines catch every error and fall back to a
 * blank image or empty text. Callers therefore never get an exception or a null from them.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * A bank of numbered records kept as plain resources in one folder: /name/id.png is an image,
 * /name/id.txt a text table or the metrics of a font or sprite sheet, /name/id.mid a track.
 */
public final class ImageBank {
    public String path;

    public ImageBank(String name) {
        this.path = "/" + name + "/";
    }

    /** Opens record id with the given file ending, or returns null when it is missing. */
    public final InputStream open(int id, String ending) {
        // The leading slash makes the path absolute from the class's resource root. For example,
        // bank main, id 7 and .png give /main/7.png.
        return ImageBank.class.getResourceAsStream(this.path + id + ending);
    }

    /** A missing or broken image yields a blank 1 x 1 image, as GameCanvas2.loadImage does. */
    public final Image getImage(int id) {
        Image image;
        try {
            InputStream in = open(id, ".png");
            image = Image.createImage(in);
            in.close();
        } catch (Throwable e) {
            image = Image.createImage(1, 1);
        }
        return image;
    }

    /** The lines of text record id (UTF-8), or none when it is missing. */
    public final String[] readLines(int id) {
        String text = "";
        try {
            InputStream in = open(id, ".txt");
            byte[] buf = new byte[1024];
            byte[] all = new byte[0];
            int n;
            // The length is not known ahead, so the stream is read in 1 KB chunks into an array
            // that grows by copying.
            while ((n = in.read(buf)) > 0) {
                byte[] grown = new byte[all.length + n];
                System.arraycopy(all, 0, grown, 0, all.length);
                System.arraycopy(buf, 0, grown, all.length, n);
                all = grown;
            }
            in.close();
            text = new String(all, "UTF-8");
        } catch (Throwable e) {
        }
        // Counting newlines first sizes the array: k newlines give k + 1 lines. So a missing
        // record gives one empty line, and a trailing newline adds a final empty line.
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                count++;
            }
        }
        String[] lines = new String[count + 1];
        int start = 0;
        for (int i = 0; i <= count; i++) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            // Stripping a trailing carriage return accepts CRLF line ends.
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            lines[i] = line;
            start = end + 1;
        }
        return lines;
    }

    /** Records are read on demand, so there is nothing to free. */
    public final void release() {
    }
}
