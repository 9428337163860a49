/*
 * Walks a resource pack one entry at a time. open reads the entry count, each nextChunk returns
 * the next entry's bytes and skip throws entries away, so callers must take entries in their
 * stored order. Any read failure becomes a RuntimeException.
 */
package unnamed;

import java.io.DataInputStream;

/**
 * Reads the entries of a pack file in order. A pack is a 2-byte entry count, then each entry as
 * a 4-byte length and its bytes (PNG or MIDI data). Paths are relative to this package.
 */
public final class ImageBank {

    public DataInputStream in;
    public int count;
    /**
     * Entries read so far; nextChunk refuses to read past count.
     */
    public int index;

    /**
     * p_flags are load options; the plain pack format needs none.
     */
    public void open(String p_path, byte p_flags) {
        // Closing first lets one instance move from pack to pack.
        close();
        try {
            in = new DataInputStream(getClass().getResourceAsStream(p_path));
            count = in.readUnsignedShort();
            index = 0;
        } catch (Exception e) {
            throw new RuntimeException("pack " + p_path + " " + e);
        }
    }

    /**
     * The next entry's bytes.
     */
    public byte[] nextChunk() {
        try {
            if (index >= count) {
                throw new RuntimeException("no entry " + index);
            }
            byte[] b = new byte[in.readInt()];
            // A length longer than the data that is left ends in an EOFException, which is
            // rethrown below.
            in.readFully(b);
            index++;
            return b;
        } catch (java.io.IOException e) {
            throw new RuntimeException("entry " + index + " " + e);
        }
    }

    public void skip(int p_count) {
        for (int i = 0; i < p_count; i++) {
            nextChunk();
        }
    }

    /**
     * in is set to null even when closing fails, so close can be called again.
     */
    public void close() {
        try {
            if (in != null) {
                in.close();
            }
        } catch (Exception e) {
        }
        in = null;
    }
}
