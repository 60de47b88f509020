/*
 * Checks that the installed-games report sends only the listed games that are installed for the
 * stored user, and that the report is throttled. Three games are listed and two are installed. The
 * first report is made while the games list can't be fetched. The next report is still expected to
 * go out, so a failed fetch must not count as a report. A third report made right after a good one
 * must send no request at all.
 */
package com.jalritor.supremegamer;

import static com.jalritor.supremegamer.TestSupport.await;
import static com.jalritor.supremegamer.TestSupport.running;
import static com.jalritor.supremegamer.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class InstalledGamesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final BackendStandIn backend = new BackendStandIn();
    @Rule
    public final ExternalResource backendRunning = running(backend);

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    @Test
    public void reportsTheInstalledListedGamesOnceIn16Hours() throws Exception {
        context.getSharedPreferences(context.getString(R.string.pref_user), Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.key_user_id), "7").commit();
        backend.addGame("com.example.racer");
        backend.addGame("com.example.chess");
        backend.addGame("com.example.puzzle");
        install("com.example.racer");
        install("com.example.puzzle");

        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1"); // nothing listens there: the list can't be had
        Util.saveAllInstalled(context);
        settle();
        System.setProperty("http.proxyPort", port);

        Util.saveAllInstalled(context);
        await(() -> backend.installed.getOrDefault("7", Set.of()).size() == 2);
        // Waits longer, so that a stray report of the uninstalled chess game would show up in the
        // exact set checked below.
        settle();
        assertEquals(Set.of("com.example.racer", "com.example.puzzle"), backend.installed.get("7"));
        // The number of requests so far; the throttled call below must add none.
        int sent = backend.requests.size();

        Util.saveAllInstalled(context);
        settle();
        assertEquals(sent, backend.requests.size());
    }
}
