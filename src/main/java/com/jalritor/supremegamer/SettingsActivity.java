/*
 * Hosts the account settings page in a WebView and exposes a JavaScript bridge. Through it, the
 * page can log out, exit, share, return to MainActivity or open a link there. MyWebViewClient
 * filters navigation: settings pages on the app's own site stay here, other site pages are handed
 * to MainActivity, and any other address opens in an external app. The page loads only on the
 * first resume. Any later resume, when the WebView already has a URL, closes this screen.
 */
package com.jalritor.supremegamer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.facebook.login.LoginManager;

public class SettingsActivity extends Activity {
    WebView browser;
    ImageButton click2close;
    SharedPreferences prefs;

    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_in_left);

        click2close = findViewById(R.id.click2close);
        click2close.setOnClickListener(view -> finish());


        browser = findViewById(R.id.browser_settings);
        browser.setWebViewClient(new MyWebViewClient());
        WebSettings webSettings = browser.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // The page reaches the WebAppInterface methods below through a global JavaScript object
        // named Android.
        browser.addJavascriptInterface(new WebAppInterface(this), "Android");

        // The user preferences file holds the stored user id and the first-run flag, and logout
        // wipes it.
        prefs = getSharedPreferences(getString(R.string.pref_user), MODE_PRIVATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // getUrl is null only before the first load, so the settings page loads once. Any later
        // resume, for example after the share chooser or an external link, finishes the activity.
        if (browser.getUrl() != null) finish();
        else browser.loadUrl(MainActivity.URL_SETTINGS);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        finish();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    private void logout() {
        // Ends the Facebook session first, then clears every key in the user preferences file,
        // including the user id Util stores and SplashActivity's first-run flag. As a result, the
        // next cold start shows the privacy page again. apply writes in the background, so
        // MainActivity may start before the file is rewritten.
        LoginManager.getInstance().logOut();

        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    private void showCancel() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage("Do you want to exit the app?");
        builder.setCancelable(true);
        builder.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        // Yes brings the home screen forward and also finishes this activity, unlike the same
        // dialog in PrivacyActivity.
        builder.setPositiveButton("Yes", (dialog, which) -> {
            dialog.cancel();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        });
        builder.setNegativeButton("No", (dialog, which) -> dialog.cancel());
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void gotoMain(String url) {
        Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
        // The URL travels under the same extra key that NotificationReceiver puts on notification
        // taps.
        intent.putExtra(getString(R.string.extra_key_link), url);
        startActivity(intent);
        finish();
    }

    @SuppressWarnings("unused")
    private class WebAppInterface {
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void exitApp() {
            showCancel();
        }

        @JavascriptInterface
        public void logout() {
            SettingsActivity.this.logout();
        }

        @JavascriptInterface
        public void autoLogin() {
            Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }

        @JavascriptInterface
        public void gotoMain(String url) {
            SettingsActivity.this.gotoMain(url);

        }

        @JavascriptInterface
        public void share(String gameName, String url) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // An empty game name sends the bare URL. Otherwise a space joins the two, so gameName
            // "Chess" and url "u" give "Chess u".
            String extra_text = !gameName.isEmpty() ? gameName + " " + url : url;
            sendIntent.putExtra(Intent.EXTRA_TEXT, extra_text);
            sendIntent.setType("text/plain");
            // Wrapping the intent in a chooser shows the app picker every time instead of using a
            // remembered default.
            startActivity(Intent.createChooser(sendIntent, "Share via"));
        }
    }


    private class MyWebViewClient extends WebViewClient {
        /**
         * Holds the current load's dialog, or null between loads, so that only one dialog is built
         * per load.
         */
        ProgressDialog progressDialog;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (progressDialog == null) {
                progressDialog = createProgressDialog(SettingsActivity.this);
                progressDialog.show();
            }
        }

        /**
         * Follows the same setup as PrivacyActivity's dialog but uses the progress_setup layout. A
         * BadTokenException is logged and the dialog is still returned.
         */
        ProgressDialog createProgressDialog(Context c) {
            ProgressDialog dialog = new ProgressDialog(c);
            try {
                dialog.show();
                dialog.setCancelable(false);
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                dialog.setContentView(R.layout.progress_setup);
            } catch (WindowManager.BadTokenException e) {
                Log.e("Set.createProgress", Log.getStackTraceString(e));
            } catch (NullPointerException e) {
                Log.e("Set.createProgress", Log.getStackTraceString(e));
            }
            return dialog;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    // Clearing the field re-arms onPageStarted to show a dialog for the next load.
                    progressDialog = null;
                }
            } catch (Exception ex) {
                Log.e("Set.onPageFin", Log.getStackTraceString(ex));
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Routing is by substring. A URL containing the base address and "login" sends
            // MainActivity to the login page, one containing "settings" stays here, and any other
            // site URL goes to MainActivity. The checks run in that order, so a settings URL that
            // also contains "login" goes to login.
            if (url.contains(MainActivity.URL_BASE)) {
                if (url.contains("login")) SettingsActivity.this.gotoMain(MainActivity.URL_LOGIN);
                else if (url.contains("settings")) view.loadUrl(url);
                else SettingsActivity.this.gotoMain(url);
            } else {
                // External links open in another app
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                // Returning true stops the WebView from loading the external URL itself.
                return true;
            }

            return false;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Invalid certificates are never accepted
            handler.cancel();
        }
    }


}
