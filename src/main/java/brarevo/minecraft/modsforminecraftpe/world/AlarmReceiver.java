/*
 * Handles the reminder broadcast by posting one notification, using AlarmNotifier's title and body
 * or the app's default strings, that opens MainActivity when tapped. Broadcasts without the
 * WAKE_FROM_ADDON_ALARM flag are ignored.
 */
package brarevo.minecraft.modsforminecraftpe.world;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import utils.AlarmNotifier;

/**
 * Receives the reminder AlarmNotifier schedules and posts its notification, which opens the app.
 */
public class AlarmReceiver extends BroadcastReceiver {
    private static final String CHANNEL_ID = "addon_reminder";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!intent.getBooleanExtra("WAKE_FROM_ADDON_ALARM", false)) return;
        String title = AlarmNotifier.getInstance().getDefaultTitle(context);
        String body = AlarmNotifier.getInstance().getDefaultBody(context);
        // Each text falls back to its string resource separately, so a custom title can appear
        // with the default body.
        if (title == null) title = context.getString(R.string.reminder_title);
        if (body == null) body = context.getString(R.string.reminder_body);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 a notification needs a channel. Creating an existing channel again is
            // allowed, so this runs on every alarm.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.reminder_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Recent Android versions require an explicit mutability flag; FLAG_UPDATE_CURRENT reuses
        // any earlier PendingIntent with the same request code 0.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The fixed id 100 means a new reminder replaces one still shown, and auto-cancel removes
        // it once tapped.
        manager.notify(100, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build());
    }
}
