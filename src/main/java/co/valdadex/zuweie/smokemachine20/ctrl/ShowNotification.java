/*
 * Posts the smoker's alerts through the system NotificationManager on one high-importance channel.
 * getInstence lazily makes one shared instance that holds the application context and the manager.
 * The constructor registers the channel on Android 8.0 and later, before any notify uses it.
 */
package co.valdadex.zuweie.smokemachine20.ctrl;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import co.valdadex.zuweie.smokemachine20.MainActivity;
import co.valdadex.zuweie.smokemachine20.R;

/**
 * Shows the smoker's alerts as notifications on one channel; tapping one opens MainActivity.
 */
public class ShowNotification {

    static final String CHANNEL_ID = "smoker_alerts";

    /**
     * Created by the first getInstence call; the context passed on any later call is ignored.
     */
    private static ShowNotification inc;

    private final Context context;
    private final NotificationManager manager;

    private ShowNotification(Context context) {
        this.context = context.getApplicationContext();
        manager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Smoker alerts", NotificationManager.IMPORTANCE_HIGH));
        }
    }

    public static synchronized ShowNotification getInstence(Context context) {
        if (inc == null) {
            inc = new ShowNotification(context);
        }
        return inc;
    }

    /**
     * A later notification under the same id replaces the earlier one.
     */
    public void showNotification(int id, String title, String msg) {
        Intent intent = new Intent(context, MainActivity.class);
        // With these flags a running MainActivity is brought forward and the screens above it are
        // closed, instead of a new copy being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using the notification id as request code gives each id its own PendingIntent, so
        // updating one leaves the others alone. FLAG_IMMUTABLE is required for PendingIntents from
        // Android 12 on.
        PendingIntent pending = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_notification)
                .setContentTitle(title)
                .setContentText(msg)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentIntent(pending)
                .setAutoCancel(true);
        manager.notify(id, builder.build());
    }
}
