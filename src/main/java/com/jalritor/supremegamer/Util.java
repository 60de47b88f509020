/*
 * Static helpers for network checks, installed-package lookups, polling the server for scheduled
 * notifications and reporting which known games are installed. checkNotification fetches the next
 * notification, arms an exact wake-up alarm that NotificationReceiver turns into a notification,
 * and always re-arms a half-hour check alarm. Together with the receiver, these form a
 * self-renewing loop. saveAllInstalled is rate-limited by a timestamp in the games preferences
 * file. The static fields keep the last parsed server data between calls.
 */
package com.jalritor.supremegamer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class Util {
    /**
     * These fields hold values from the most recent notification response. Each successful parse
     * overwrites them, and only that response handler reads them.
     */
    private static boolean err = true;
    private static String id = "", title = "", content = "", link = "";
    private static long schedule;
    /**
     * Package names from the latest games list. The array starts empty, so the matching loop finds
     * nothing before a list arrives.
     */
    private static String[] gamesArr = new String[0];

    static boolean isNetworkConnected(Context context) {
        ConnectivityManager conManag = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo conInfo;

        if (conManag != null)
            conInfo = conManag.getActiveNetworkInfo();
        else
            conInfo = null;

        // Counts only Wi-Fi and mobile data as connected. A null ConnectivityManager, no active
        // network, or another transport such as Ethernet all return false.
        return (conInfo != null && (conInfo.getType() == ConnectivityManager.TYPE_WIFI || conInfo.getType() == ConnectivityManager.TYPE_MOBILE ));
    }

    static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Flags of 0 request no extra data, because only whether the lookup succeeds matters.
            // NameNotFoundException marks a package that is not installed.
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    static void checkNotification(Context context, String userId) {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_user), Context.MODE_PRIVATE);
        // A non-null userId is stored first, so later calls passing null, such as those from
        // NotificationReceiver, reuse the last stored id.
        if (userId != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(context.getString(R.string.key_user_id), userId);
            editor.apply();
        }
        String user_id = prefs.getString(context.getString(R.string.key_user_id), null);

        if (isNetworkConnected(context)) {
            String url = String.format("http://app.backend.example/notification/check/%1$s", user_id);
            JsonObjectRequest jsonReq = new JsonObjectRequest(url, null,
                    response -> {
                        try {
                            // The server signals that nothing is pending with error set to true,
                            // and only when it is false are the five fields read. A missing field
                            // throws JSONException, which is logged, and no alarm is set.
                            err = response.getBoolean("error");
                            if (!err) {
                                id = response.getString("id");
                                title = response.getString("title");
                                content = response.getString("content");
                                link = response.getString("url");
                                schedule = response.getLong("schedule");

                                Intent intent = new Intent(context, NotificationReceiver.class);
                                intent.putExtra(context.getString(R.string.key_notification_id), id);
                                intent.putExtra(context.getString(R.string.key_notification_title), title);
                                intent.putExtra(context.getString(R.string.key_notification_content), content);
                                intent.putExtra(context.getString(R.string.extra_key_link), link);
                                intent.putExtra(context.getString(R.string.key_notification_userid), user_id);
                                intent.putExtra(context.getString(R.string.key_notification_schedule), schedule);
                                intent.setAction(context.getString(R.string.action_notify));
                                // The notification id is the request code, so each id gets its own
                                // alarm. A re-poll returning the same id replaces that alarm, with
                                // fresh extras, instead of adding a second one. The id must parse
                                // as an int.
                                PendingIntent operation = PendingIntent.getBroadcast(context, Integer.parseInt(id), intent, PendingIntent.FLAG_UPDATE_CURRENT);

                                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                                // RTC_WAKEUP reads schedule as wall-clock epoch milliseconds and
                                // wakes the device; a time already past fires immediately.
                                if (am != null) am.set(AlarmManager.RTC_WAKEUP, schedule, operation);

                            }
                        } catch (JSONException e) {
                            Log.e("Util.checkNotification", Log.getStackTraceString(e));
                        }
                    },
                    error -> Log.e("Util.checkNotification", Log.getStackTraceString(error))
            );
            VolleyRequest.getInstance(context).addToRequestQueue(jsonReq);
        }

        // This runs whether or not the network is up or the request succeeds, so polling continues
        // every half hour while offline.
        scheduleCheckNotification(context);
    }

    static void scheduleCheckNotification(Context context) {
        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.setAction(context.getString(R.string.action_checknotif));
        // A fixed request code of 1 with FLAG_UPDATE_CURRENT keeps a single pending check alarm.
        // Each call moves it to half an hour from now instead of stacking another.
        PendingIntent operation = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long reminderTime = AlarmManager.INTERVAL_HALF_HOUR;
        // ELAPSED_REALTIME counts from boot and does not wake the device, so a check that falls
        // due during sleep fires on the next wake.
        if (am != null) am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + reminderTime, operation);
    }

    static void saveAllInstalled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_user), Context.MODE_PRIVATE);
        // Unlike checkNotification, a missing user id defaults to "0" here.
        String user_id = prefs.getString(context.getString(R.string.key_user_id), "0");

        SharedPreferences gameSharedPreferences = context.getSharedPreferences(context.getString(R.string.pref_games), Context.MODE_PRIVATE);
        // 16 hours between reports
        long daysFraction = 60 * 60 * 1000 * 16;
        // Reports run at most once per window. With a last report at time T, any call before T +
        // 57,600,000 ms returns early. The default of 0 means the first call always proceeds.
        Long gameInstalled = gameSharedPreferences.getLong(context.getString(R.string.key_game_installed), 0);
        Long currentTimeInMills = Calendar.getInstance().getTimeInMillis();
        if (currentTimeInMills < gameInstalled + daysFraction) {
            return;
        }

        String url = "http://app.backend.example/info/json_games/";
        JsonArrayRequest jsonReq = new JsonArrayRequest(Request.Method.GET, url, null,
                response -> {
                    SharedPreferences.Editor editor = gameSharedPreferences.edit();
                    // The timestamp is saved as soon as any list arrives, before parsing, so a
                    // list that fails to parse still waits out the full window. A request error
                    // saves nothing, so the next call tries again.
                    editor.putLong(context.getString(R.string.key_game_installed), currentTimeInMills);
                    editor.apply();

                    try {
                        // gamesArr is replaced on each response and sized to the list's length.
                        gamesArr = new String[response.length()];
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject game = response.getJSONObject(i);
                            gamesArr[i] = game.getString("package");
                        }
                    } catch (JSONException e) {
                        Log.e("Util.saveAllInstalled", Log.getStackTraceString(e));
                    }

                    // Every installed application is compared case-insensitively with every listed
                    // package. Each match is reported by a request whose response and errors are
                    // ignored. For example, 200 installed apps and 30 listed games make 6,000
                    // comparisons.
                    final PackageManager pm = context.getPackageManager();
                    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

                    for (ApplicationInfo packageInfo : packages) {
                        for (String str : gamesArr) {
                            if (str.equalsIgnoreCase(packageInfo.packageName)) {
                                String installUrl = String.format("http://app.backend.example/game/install/?user_id=%1$s&package=%2$s", user_id, str);
                                StringRequest stringRequest = new StringRequest(Request.Method.GET, installUrl, null, null);
                                VolleyRequest.getInstance(context).addToRequestQueue(stringRequest);
                            }
                        }
                    }
                },
                error -> Log.e("Util.saveAllInstalled", Log.getStackTraceString(error)));
        VolleyRequest.getInstance(context).addToRequestQueue(jsonReq);
    }
}
