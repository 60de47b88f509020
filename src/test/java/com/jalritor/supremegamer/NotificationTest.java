package com.jalritor.supremegamer;

import static com.jalritor.supremegamer.TestSupport.await;
import static com.jalritor.supremegamer.TestSupport.running;
import static com.jalritor.supremegamer.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import backend.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final BackendStandIn backend = new BackendStandIn();
    @Rule
    public final ExternalResource backendRunning = running(backend);
    private final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    /**
     * Notification alarms use RTC_WAKEUP and the periodic check uses ELAPSED_REALTIME, so
     * filtering by type keeps the two apart.
     */
    private List<ScheduledAlarm> alarms(int type) {
        return shadowOf(alarmManager).getScheduledAlarms().stream().filter(a -> a.type == type).collect(Collectors.toList());
    }

    private long checksFor(String user) {
        return backend.requests.stream().filter(("/notification/check/" + user)::equals).count();
    }

    @Test
    public void notificationIsScheduledShownReportedAndTheNextOneChecked() throws Exception {
        backend.addNotification("7", "41", "New game", "Try it today", "http://app.backend.example/game/9", 5000);
        backend.addNotification("7", "42", "Second", "Later", "http://app.backend.example/game/10", 9000);

        Util.checkNotification(context, "7");
        await(() -> alarms(AlarmManager.RTC_WAKEUP).size() == 1);
        ScheduledAlarm alarm = alarms(AlarmManager.RTC_WAKEUP).get(0);
        assertEquals(5000, alarm.triggerAtTime);

        // Sends the alarm's PendingIntent, as the system would at its trigger time.
        alarm.operation.send();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(manager).getAllNotifications().size() == 1);
        // The backend id "41" becomes the notification's id.
        Notification shown = shadowOf(manager).getNotification(41);
        assertEquals("New game", shadowOf(shown).getContentTitle());
        assertEquals("Try it today", shadowOf(shown).getContentText());
        assertEquals("Try it today", shadowOf(shown).getBigText());
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // A tap opens MainActivity with the notification's link, which loadLink then shows.
        assertEquals("http://app.backend.example/game/9", tap.getStringExtra(context.getString(R.string.extra_key_link)));

        // The follow-up check, with no id handed in, asks for the stored user and schedules the next one.
        await(() -> backend.notified.contains("41/7") && alarms(AlarmManager.RTC_WAKEUP).stream()
                .anyMatch(a -> a.triggerAtTime == 9000));
        assertEquals(2, checksFor("7"));
        // The follow-up was given no id, so it must have read 7 from the stored user rather than
        // sending the string null.
        assertFalse(backend.requests.contains("/notification/check/null"));
    }

    @Test
    public void bootAndPeriodicChecksScheduleTheNextAndNeedANetwork() throws Exception {
        // A boot broadcast carries no user id, so the stored one is used.
        context.getSharedPreferences(context.getString(R.string.pref_user), Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.key_user_id), "7").commit();
        new NotificationReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        await(() -> checksFor("7") == 1);
        settle();
        assertTrue(alarms(AlarmManager.RTC_WAKEUP).isEmpty()); // {"error": true}: nothing to show

        ScheduledAlarm periodic = alarms(AlarmManager.ELAPSED_REALTIME).get(0);
        assertEquals(context.getString(R.string.action_checknotif), shadowOf(periodic.operation).getSavedIntent().getAction());
        // Cancelled so that the count below shows only what the next call schedules.
        alarmManager.cancel(periodic.operation);
        new NotificationReceiver().onReceive(context, new Intent()); // no action: only schedules
        // A count of one again means the receiver re-arms the periodic alarm rather than adding a
        // second one.
        assertEquals(1, alarms(AlarmManager.ELAPSED_REALTIME).size());

        alarmManager.cancel(periodic.operation);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        periodic.operation.send();
        settle();
        assertEquals(1, alarms(AlarmManager.ELAPSED_REALTIME).size());
        // Without a network the periodic alarm is still re-armed, but the only request ever sent
        // is the boot check.
        assertEquals(1, backend.requests.size());
    }
}
