/*
 * Keeps at most one looping player per sound kind in static fields, so an alert started from one
 * screen can be stopped from any other. A play call builds a player only while its field is null,
 * and a stop call releases the player and nulls the field, which lets the next play start afresh.
 * Every public method is synchronized on the class, so a play and a stop never interleave.
 */
package co.valdadex.zuweie.smokemachine20.ctrl;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;

/**
 * The looping alert (the platform's default alarm sound) and reminder (the default notification
 * sound). A second play while one plays does not start another. A phone without such a sound
 * stays silent.
 */
public class MediaUtils {

    static final String TAG = "MediaUtils";

    /**
     * Null means not playing, and a start that failed in play also leaves null here.
     */
    static MediaPlayer alertPlayer;
    static MediaPlayer reminderPlayer;

    public static synchronized void playAlert(Context context) {
        if (alertPlayer == null) {
            alertPlayer = play(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
        }
    }

    public static synchronized void stopAlert() {
        alertPlayer = stop(alertPlayer);
    }

    public static synchronized void playReminder(Context context) {
        if (reminderPlayer == null) {
            reminderPlayer = play(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
    }

    public static synchronized void stopReminder() {
        reminderPlayer = stop(reminderPlayer);
    }

    public static synchronized void stopAll() {
        stopAlert();
        stopReminder();
    }

    private static MediaPlayer play(Context context, Uri sound) {
        MediaPlayer player = new MediaPlayer();
        try {
            // The application context keeps the player from holding a short-lived activity for as
            // long as the sound loops.
            player.setDataSource(context.getApplicationContext(), sound);
            player.setLooping(true);
            player.prepare();
            player.start();
            return player;
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            Log.e(TAG, "can't play " + sound + ": " + e.getMessage());
            // On any failure the half-built player is released and null is returned, so the field
            // stays null and the next play call tries again.
            player.release();
            return null;
        }
    }

    /**
     * Returns null in every case so a caller can clear its field in the same assignment.
     */
    private static MediaPlayer stop(MediaPlayer player) {
        if (player != null) {
            player.stop();
            player.release();
        }
        return null;
    }
}
