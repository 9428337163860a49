/*
 * Keeps the preferences and the five-entry score table in memory and mirrors them to record 1 of
 * the store. load replaces the defaults with the stored record, save writes the whole record back,
 * and insertScore updates the table and saves at once. The record holds the prefs length byte and
 * the prefs bytes, then for each entry a 4-byte score, a name-length byte and the name indices.
 * Store errors are printed and swallowed, so the game goes on with what is in memory.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;

/**
 * Preferences and the high-score table, kept in one record of the record store. prefs[0] is
 * the sound (0 or 100), prefs[2] the highest level reached. Names are indices into the
 * name-entry alphabet (strings[0]).
 */
public final class Settings {

    public final static String STORE = "unnamed";
    /**
     * Number of entries in scores and scoreNames; load and save read and write exactly this many.
     */
    public final static int SCORE_COUNT = 5;
    public byte[] prefs;
    public int[] scores;
    public byte[][] scoreNames;

    public Settings() {
        // Sound at 100 and highest level 0 until load replaces them.
        prefs = new byte[]{100, 0, 0};
        scores = new int[]{250, 200, 150, 100, 50};
        // BEAR, FOX, WOLF, RABBIT and BOB in the alphabet "A".."Z"
        scoreNames = new byte[][]{{1, 4, 0, 17}, {5, 14, 23}, {22, 14, 11, 5},
                {17, 0, 1, 1, 8, 19}, {1, 14, 1}};
    }

    /**
     * Reads the stored record; keeps the defaults when there is none or it cannot be read.
     */
    public void load() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(STORE, true);
            if (rs.getNumRecords() > 0) {
                // The first record added to a store gets ID 1, the same record that save adds or
                // replaces.
                DataInputStream in = new DataInputStream(
                        new ByteArrayInputStream(rs.getRecord(1)));
                byte[] p = new byte[in.readByte()];
                in.readFully(p);
                int[] s = new int[SCORE_COUNT];
                byte[][] n = new byte[SCORE_COUNT][];
                for (int i = 0; i < SCORE_COUNT; i++) {
                    s[i] = in.readInt();
                    n[i] = new byte[in.readByte()];
                    in.readFully(n[i]);
                }
                // The fields change only after the whole record has been read, so a short or
                // broken record leaves every default in place.
                prefs = p;
                scores = s;
                scoreNames = n;
            }
        } catch (Exception e) {
            System.out.println("Settings load " + e);
        }
        // Runs after both success and failure; close ignores a null store.
        close(rs);
    }

    public void save() {
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(prefs.length);
            out.write(prefs);
            for (int i = 0; i < SCORE_COUNT; i++) {
                out.writeInt(scores[i]);
                out.writeByte(scoreNames[i].length);
                out.write(scoreNames[i]);
            }
            byte[] b = bytes.toByteArray();
            rs = RecordStore.openRecordStore(STORE, true);
            // Replaces record 1 once it exists, so the store keeps a single record.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, b, 0, b.length);
            } else {
                rs.addRecord(b, 0, b.length);
            }
        } catch (Exception e) {
            System.out.println("Settings save " + e);
        }
        close(rs);
    }

    private void close(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Puts the score in its place in the descending table, drops the last entry and saves:
     * GameScreen saves nothing after a new entry.
     */
    public void insertScore(int p_score, byte[] p_name) {
        int i = SCORE_COUNT - 1;
        // A score below the last entry leaves the table and the store untouched; a score equal to
        // the last entry replaces it.
        if (p_score < scores[i]) {
            return;
        }
        // a tie goes below the older entry
        while ((i > 0) && (p_score > scores[i - 1])) {
            scores[i] = scores[i - 1];
            scoreNames[i] = scoreNames[i - 1];
            i--;
        }
        scores[i] = p_score;
        scoreNames[i] = p_name;
        save();
    }
}
