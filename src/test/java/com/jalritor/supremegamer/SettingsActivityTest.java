/*
 * Checks the settings screen: the page it loads, the three ways it closes, the calls its page
 * makes through the bridge, and how its WebViewClient routes links. Most calls lead to
 * MainActivity with a link extra. MainActivity opens that link or, when it is null, the login
 * page.
 */
package com.jalritor.supremegamer;

import static com.jalritor.supremegamer.TestSupport.assertProgressAndSslRefusal;
import static com.jalritor.supremegamer.TestSupport.clickDialog;
import static com.jalritor.supremegamer.TestSupport.js;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Not final because the close test replaces it with fresh activities. JUnit makes a new test
     * object for each test, so each test starts with its own screen, and browser always stays
     * bound to the first one.
     */
    private SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    private final WebView browser = settings.findViewById(R.id.browser_settings);

    /**
     * getNextStartedActivity hands out each started intent once, so successive calls walk through
     * them, and null means none is left.
     */
    private Intent started() {
        return shadowOf(settings).getNextStartedActivity();
    }

    private void assertMainAt(String link) {
        Intent main = started();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(link, main.getStringExtra(settings.getString(R.string.extra_key_link)));
    }

    @Test
    public void loadsSettingsAndClosesOnButtonBackAndMenuKey() {
        assertEquals(MainActivity.URL_SETTINGS, shadowOf(browser).getLastLoadedUrl());
        assertProgressAndSslRefusal(browser);

        settings.findViewById(R.id.click2close).performClick();
        assertTrue(settings.isFinishing());
        // A fresh screen is needed because the first one is already finishing.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(settings.isFinishing());
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // On this screen the menu key closes it, while on the main screen it opens settings.
        settings.openOptionsMenu(); // what the menu key does
        assertTrue(settings.isFinishing());
    }

    @Test
    public void pageCallsReachTheirScreens() throws Exception {
        js(browser, "exitApp");
        assertEquals("Do you want to exit the app?", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(started().hasCategory(Intent.CATEGORY_HOME));

        SharedPreferences prefs = settings.getSharedPreferences(settings.getString(R.string.pref_user), Context.MODE_PRIVATE);
        prefs.edit().putString(settings.getString(R.string.key_user_id), "7").commit();
        js(browser, "logout");
        // Logout clears every stored user preference, not just the id, and then returns to the
        // main screen with no link.
        assertTrue(prefs.getAll().isEmpty());
        assertMainAt(null);
        js(browser, "autoLogin");
        // autoLogin also opens main with no link, so it ends on the login page.
        assertMainAt(null);
        js(browser, "gotoMain", "http://app.backend.example/game/9");
        assertMainAt("http://app.backend.example/game/9");

        js(browser, "share", "Racer", "http://app.backend.example/game/9");
        // The started intent wraps the send intent in EXTRA_INTENT, as a chooser does.
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Racer http://app.backend.example/game/9", send.getStringExtra(Intent.EXTRA_TEXT));
        // An empty title gives just the link, with no leading space.
        js(browser, "share", "", "http://app.backend.example/game/9");
        send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://app.backend.example/game/9", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void linksAreRoutedBySite() {
        WebViewClient client = shadowOf(browser).getWebViewClient();
        // Backend links are routed by path. A login path opens main at the login URL, a settings
        // path stays in this WebView, and any other path opens main with the link itself.
        client.shouldOverrideUrlLoading(browser, MainActivity.URL_BASE + "user/login");
        assertMainAt(MainActivity.URL_LOGIN);
        client.shouldOverrideUrlLoading(browser, MainActivity.URL_BASE + "settings/sound");
        assertNull(started());
        assertEquals(MainActivity.URL_BASE + "settings/sound", shadowOf(browser).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(browser, MainActivity.URL_BASE + "game/9");
        assertMainAt(MainActivity.URL_BASE + "game/9");

        // Any other site returns true, so the WebView does not load it, and the link goes out as
        // an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(browser, "https://example.org/news"));
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/news", view.getDataString());
    }
}
