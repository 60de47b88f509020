package com.jalritor.supremegamer;

import static com.jalritor.supremegamer.TestSupport.await;
import static com.jalritor.supremegamer.TestSupport.js;
import static com.jalritor.supremegamer.TestSupport.running;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import backend.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final BackendStandIn backend = new BackendStandIn();
    @Rule
    public final ExternalResource backendRunning = running(backend);

    /**
     * The URL the screen's WebView was last asked to load; Robolectric only records it and loads
     * nothing.
     */
    private static String shown(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.browser_main)).getLastLoadedUrl();
    }

    @Test
    public void showsTheLinkOrLoginOpensSettingsAndHandsTheSignedInUserOn() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        assertEquals(MainActivity.URL_LOGIN, shown(main));

        // A notification's tap reaches the open screen with its link.
        String link = "http://app.backend.example/game/9";
        Intent withLink = new Intent(main, MainActivity.class).putExtra(main.getString(R.string.extra_key_link), link);
        controller.newIntent(withLink);
        assertEquals(link, shown(main));
        // The same link given at launch is opened by onCreate.
        assertEquals(link, shown(Robolectric.buildActivity(MainActivity.class, withLink).setup().get()));

        // Nothing may have started yet, so the activity checked next surely comes from the menu.
        assertNull(shadowOf(main).getNextStartedActivity());
        main.openOptionsMenu(); // what the menu key does
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        WebView browser = main.findViewById(R.id.browser_main);
        // The app's own package is always installed, so it must answer true.
        assertEquals(true, js(browser, "isAppInstalled", main.getPackageName()));
        assertEquals(false, js(browser, "isAppInstalled", "com.example.absent"));

        js(browser, "login", "7");
        assertEquals("7", main.getSharedPreferences(main.getString(R.string.pref_user), Context.MODE_PRIVATE)
                .getString(main.getString(R.string.key_user_id), null));
        await(() -> backend.requests.contains("/notification/check/7") && backend.requests.contains("/info/json_games/"));
    }
}
