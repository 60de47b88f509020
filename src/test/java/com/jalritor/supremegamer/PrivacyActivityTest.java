/*
 * Checks the privacy screen. It loads the privacy page and passes the shared progress and
 * certificate checks. Its page's gotoMain call and its button both open MainActivity, and the back
 * key asks before leaving.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest {
    @Test
    public void showsThePolicyAndLeadsToTheMainScreenOrOut() throws Exception {
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        WebView browser = privacy.findViewById(R.id.browser_privacy);
        assertEquals(MainActivity.URL_PRIVACY, shadowOf(browser).getLastLoadedUrl());
        assertProgressAndSslRefusal(browser);

        // Called with no arguments, unlike the settings page's gotoMain, which takes a link.
        js(browser, "gotoMain");
        assertEquals(MainActivity.class.getName(), shadowOf(privacy).getNextStartedActivity().getComponent().getClassName());

        // Back does not leave at once; it shows a confirmation dialog.
        privacy.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to exit the app?", shadowOf(exit).getMessage());
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        // Declining starts nothing and leaves the screen open.
        assertNull(shadowOf(privacy).getNextStartedActivity());
        assertFalse(privacy.isFinishing());
        privacy.onBackPressed();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent home = shadowOf(privacy).getNextStartedActivity();
        // Accepting starts the launcher's home intent.
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        privacy.findViewById(R.id.btn_privacy_exit).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(privacy).getNextStartedActivity().getComponent().getClassName());
        assertTrue(privacy.isFinishing());
    }
}
