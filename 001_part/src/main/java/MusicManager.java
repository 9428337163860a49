/*
 * Keeps one array of MIDI players for the current set. loadAssets closes the previous set, then
 * fills the new array index by index, and playSound rewinds and restarts one entry. pauseAll stops
 * every player and stopAll closes them. A null entry marks a track that failed to load, and every
 * method skips it, so the indices of a set stay aligned with its ids.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the MIDI tracks of a bank. loadAssets makes one player per track of a set; playSound
 * starts one of them by its index in the set. Where no sound device exists creating a player
 * fails, and that track stays silent.
 */
public final class MusicManager {
    /**
     * Starts empty, so playSound and stopAll work before any set is loaded.
     */
    public Player[] players = new Player[0];

    public final void loadAssets(ImageBank bank, int id) {
        loadAssets(bank, new int[] { id });
    }

    public final void loadAssets(ImageBank bank, int[] ids) {
        stopAll();
        this.players = new Player[ids.length];
        for (int i = 0; i < ids.length; i++) {
            try {
                InputStream in = bank.open(ids[i], ".mid");
                this.players[i] = Manager.createPlayer(in, "audio/midi");
                this.players[i].realize();
                // Realizing and prefetching at load time keeps that work out of playSound.
                this.players[i].prefetch();
            } catch (Throwable e) {
                this.players[i] = null;
            }
        }
    }

    /** Starts track index of the loaded set, loops times (-1 for ever), unless soundOn is 0. */
    public final void playSound(int index, int loops, byte soundOn) {
        if (soundOn == 0 || index < 0 || index >= this.players.length || this.players[index] == null) {
            return;
        }
        try {
            Player player = this.players[index];
            // Stopping and rewinding first makes a repeated call restart the track from its
            // beginning.
            player.stop();
            player.setMediaTime(0);
            player.setLoopCount(loops);
            player.start();
        } catch (Throwable e) {
        }
    }

    public final void pauseAll() {
        for (int i = 0; i < this.players.length; i++) {
            try {
                if (this.players[i] != null) {
                    this.players[i].stop();
                }
            } catch (Throwable e) {
            }
        }
    }

    /** Stops and frees every track. */
    public final void stopAll() {
        pauseAll();
        for (int i = 0; i < this.players.length; i++) {
            try {
                if (this.players[i] != null) {
                    this.players[i].close();
                }
            } catch (Throwable e) {
            }
        }
        // The empty array left behind keeps later index checks in playSound valid.
        this.players = new Player[0];
        System.gc();
    }
}
