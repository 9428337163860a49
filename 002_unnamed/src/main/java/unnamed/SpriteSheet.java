/*
 * Holds one MIDI player per sound slot, built from bytes by load, and restarts or stops them on
 * request. The volume is kept, so players loaded later get the level that was last set. Every call
 * on a null slot or on a failing player is ignored.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The sound bank: one MIDI player per slot. Where the phone has no sound device a player
 * cannot be made; its slot stays null and the game plays on silently.
 */
public final class SpriteSheet {

    public Player[] players;
    /**
     * The VolumeControl level, 0 to 100, given to each player.
     */
    public int volume;

    public SpriteSheet(int p_count, byte p_volume) {
        players = new Player[p_count];
        volume = p_volume;
    }

    public void load(byte[] p_data, int p_slot) {
        try {
            Player p = Manager.createPlayer(new ByteArrayInputStream(p_data), "audio/midi");
            // Realizing and prefetching here takes on the loading cost now, so play can start
            // without it.
            p.realize();
            p.prefetch();
            players[p_slot] = p;
            setVolume(p, volume);
        } catch (Exception e) {
            System.out.println("Sound " + p_slot + " " + e);
        }
    }

    public void setVolume(int p_volume) {
        volume = p_volume;
        for (int i = 0; i < players.length; i++) {
            // Slots left null by a failed load are skipped inside the helper.
            setVolume(players[i], p_volume);
        }
    }

    private void setVolume(Player p, int p_volume) {
        if (p == null) {
            return;
        }
        VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
        // A player may offer no VolumeControl, and then it keeps its own level.
        if (vc != null) {
            vc.setLevel(p_volume);
        }
    }

    /**
     * Plays a slot from its start.
     */
    public void play(int p_slot) {
        Player p = players[p_slot];
        if (p == null) {
            return;
        }
        try {
            // Stops and rewinds first, so a sound that is already playing starts over.
            p.stop();
            p.setMediaTime(0);
            p.start();
        } catch (Exception e) {
        }
    }

    public void stop(int p_slot) {
        Player p = players[p_slot];
        if (p == null) {
            return;
        }
        try {
            p.stop();
        } catch (Exception e) {
        }
    }

    public void stopAll() {
        for (int i = 0; i < players.length; i++) {
            stop(i);
        }
    }
}
