import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Sound effects through MIDP's media API: /snd/&lt;id&gt;.wav, one cached player per id. Every call
 * is guarded; where the machine has no audio device the game stays silent and goes on.
 */
public final class Sound {
    /** Sound on or off; the menu and the sound prompt read and write it. */
    public static boolean enabled = true;
    /** 0..100. */
    public static int volume = 100;

    private static final int COUNT = 8;
    private static Player[] players = new Player[COUNT];
    /** Ids whose player could not be made (no file or no audio device): never tried again. */
    private static boolean[] failed = new boolean[COUNT];
    private static boolean paused;
    /** While an effect plays, one of lower priority does not cut it off. */
    private static int busyPriority;
    private static long busyUntil;

    /** Sets the volume; sound is on exactly when the volume is above 0. */
    public static void setVolume(int v) {
        volume = v < 0 ? 0 : v > 100 ? 100 : v;
        enabled = volume > 0;
        if (!enabled) {
            stopAll();
        }
        for (int i = 0; i < COUNT; i++) {
            applyVolume(players[i]);
        }
    }

    /** Stops what is playing, e.g. when the phone hides the game or a level loads. */
    public static void pause() {
        paused = true;
        stopAll();
    }

    /** Lets effects play again. */
    public static void resume() {
        paused = false;
    }

    /**
     * Plays effect id with priority p (a higher p is not cut off by a lower one). Silent when
     * sound is off, paused, or the effect cannot be played.
     */
    public static void play(int id, int p) {
        if (!enabled || paused || id < 0 || id >= COUNT || failed[id]) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now < busyUntil && p < busyPriority) {
            return;
        }
        try {
            Player player = players[id];
            if (player == null) {
                InputStream in = Sound.class.getResourceAsStream("/snd/" + id + ".wav");
                if (in == null) {
                    failed[id] = true;
                    return;
                }
                player = Manager.createPlayer(in, "audio/x-wav");
                player.realize();
                player.prefetch();
                applyVolume(player);
                players[id] = player;
            } else {
                player.stop();
                player.setMediaTime(0);
            }
            player.start();
            busyPriority = p;
            long length = player.getDuration();
            busyUntil = now + (length > 0 ? length / 1000 : 200);
        } catch (Throwable e) {
            failed[id] = true;
            players[id] = null;
        }
    }

    private static void stopAll() {
        busyUntil = 0;
        for (int i = 0; i < COUNT; i++) {
            if (players[i] != null) {
                try {
                    players[i].stop();
                } catch (Throwable e) {
                }
            }
        }
    }

    private static void applyVolume(Player player) {
        if (player == null) {
            return;
        }
        try {
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(volume);
            }
        } catch (Throwable e) {
        }
    }
}
