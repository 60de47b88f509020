/*
 * Receives alarm and boot broadcasts and turns each into either a posted notification or another
 * poll of the server. Util.checkNotification polls the server and arms an exact-time alarm whose
 * intent carries the notification id, title, content, link and user id. When that alarm fires,
 * onReceive routes it to showNotification, which reports delivery, posts the notification and
 * polls again. Every poll also re-arms the half-hour check alarm through Util, so the check loop
 * keeps itself going once started.
 */
package com.jalritor.supremegamer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

public class NotificationReceiver extends BroadcastReceiver {
    public NotificationReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent with no action only re-arms the periodic check and does not poll now.
        if (intent.getAction() != null) {
            if (intent.getAction().equals(context.getString(R.string.action_notify))) {
                showNotification(context.getApplicationContext(), intent);
            }

            // The check alarm set by Util.scheduleCheckNotification and the boot broadcast both
            // end in a poll. That poll schedules the next check, so the loop restarts after a
            // reboot clears all alarms.
            if (intent.getAction().equals(context.getString(R.string.action_checknotif))) {
                Util.checkNotification(context, null);
            }

            if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
                Util.checkNotification(context, null);
            }
        } else {
            Util.scheduleCheckNotification(context);
        }
    }

    static void showNotification(Context context, Intent intent) {
        String id = intent.getStringExtra(context.getString(R.string.key_notification_id));
        String user_id = intent.getStringExtra(context.getString(R.string.key_notification_userid));
        String title = intent.getStringExtra(context.getString(R.string.key_notification_title));
        String content = intent.getStringExtra(context.getString(R.string.key_notification_content));
        String link = intent.getStringExtra(context.getString(R.string.extra_key_link));

        // Tells the server this notification was shown, but only when a network is up. The request
        // has no listeners, so its result and errors are ignored.
        if (Util.isNetworkConnected(context)) {
            String url = String.format("http://app.backend.example/notification/set_notified/%1$s/%2$s/", id, user_id);
            StringRequest request = new StringRequest(Request.Method.GET, url, null, null);
            VolleyRequest.getInstance(context).addToRequestQueue(request);
        }

        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (link != null) resultIntent.putExtra(context.getString(R.string.extra_key_link), link);

        // The parsed notification id serves both as the PendingIntent request code and as the
        // notification id. Each server notification therefore gets its own tap intent and slot,
        // and a repeat of the same id replaces the earlier one. The id must be a decimal integer
        // string, or parseInt throws.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, Integer.parseInt(id), resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.ic_menu_close_clear_cancel)
                .setContentTitle(title).setContentText(content)
                .setStyle(new Notification.BigTextStyle().bigText(content))
                .setContentIntent(resultPendingIntent)
                .setOngoing(false).setAutoCancel(true);

        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotifyMgr != null) {
            mNotifyMgr.notify(Integer.parseInt(id), builder.build());
        }

        // Polling right after showing fetches the next pending notification and re-arms the check
        // alarm.
        Util.checkNotification(context, null);
    }
}
