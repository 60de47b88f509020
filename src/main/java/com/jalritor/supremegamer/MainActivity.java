/*
 * Shows the backend's pages in one WebView and lets them call into the app through a JavaScript
 * bridge named "Android". A fresh launch and a later intent to the open screen both go through
 * loadLink. loadLink opens the intent's link extra or, when there is none, the login page. The
 * page's login call hands its user id to the notification check and then to the installed-games
 * report. Preparing the options menu opens the settings screen instead of showing any items.
 */
package com.jalritor.supremegamer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainActivity extends Activity {
    static final String URL_BASE = "http://app.backend.example/";
    static final String URL_LOGIN = URL_BASE + "login/";
    static final String URL_PRIVACY = URL_BASE + "privacy/";
    static final String URL_SETTINGS = URL_BASE + "settings/";

    WebView browser;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        browser = findViewById(R.id.browser_main);
        browser.setWebViewClient(new WebViewClient());
        WebSettings webSettings = browser.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Pages and the tests' js helper look the bridge up by this name, and its methods run with
        // the activity as their context.
        browser.addJavascriptInterface(new WebAppInterface(this), "Android");

        loadLink(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls see this link and not the one
        // from launch.
        setIntent(intent);
        loadLink(intent);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
        return super.onPrepareOptionsMenu(menu);
    }

    private void loadLink(Intent intent) {
        String link = intent.getStringExtra(getString(R.string.extra_key_link));
        browser.loadUrl(link != null ? link : URL_LOGIN);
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
        public void login(String userId) {
            Util.checkNotification(mContext, userId);
            Util.saveAllInstalled(mContext);
        }

        @JavascriptInterface
        public boolean isAppInstalled(String packageName) {
            return Util.isAppInstalled(mContext, packageName);
        }
    }
}
