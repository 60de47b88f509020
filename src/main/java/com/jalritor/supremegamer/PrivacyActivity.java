/*
 * Shows the privacy page in a WebView on a first run, with a button and a JavaScript bridge that
 * both move on to MainActivity. SplashActivity opens this screen only while the first-run flag is
 * set, and it clears that flag beforehand. The page reloads on every resume, and a progress dialog
 * held by the WebView client covers each load from start to finish. Back never leaves directly: it
 * asks whether to exit the app and, on Yes, brings the home screen forward.
 */
package com.jalritor.supremegamer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

public class PrivacyActivity extends Activity {
    WebView browser;
    Button accept_button;


    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);


        accept_button = findViewById(R.id.btn_privacy_exit);
        // Accepting starts MainActivity and finishes this activity, so pressing back in
        // MainActivity does not return to the privacy page.
        accept_button.setOnClickListener(v -> gotoLogin());


        browser = findViewById(R.id.browser_privacy);
        browser.setWebViewClient(new MyWebViewClient());
        WebSettings webSettings = browser.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Scripts in the loaded page call the @JavascriptInterface methods of WebAppInterface
        // through a global object named Android.
        browser.addJavascriptInterface(new WebAppInterface(this), "Android");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            browser.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            browser.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            browser.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate means every return to this screen reloads the page,
        // and each load raises the progress dialog again.
        browser.loadUrl(MainActivity.URL_PRIVACY);
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour entirely, because super is never called. Only the
        // dialog's Yes path moves away from this screen.
        showCancel();
    }

    private void showCancel() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage("Do you want to exit the app?");
        builder.setCancelable(true);
        builder.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        builder.setPositiveButton("Yes", (dialog, which) -> {
            dialog.cancel();
            // Yes brings the home launcher to the front in a new task without finishing this
            // activity, so the app stays in the background on the privacy page.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        });
        builder.setNegativeButton("No", (dialog, which) -> dialog.cancel());
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void gotoLogin() {
        Intent intent = new Intent(this, MainActivity.class);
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
        public void gotoMain() {
            Intent intent = new Intent(PrivacyActivity.this, MainActivity.class);
            startActivity(intent);
        }
    }

    private class MyWebViewClient extends WebViewClient {
        /**
         * Non-null while a load's dialog is held. It is the guard that keeps onPageStarted from
         * building a second dialog during the same load.
         */
        ProgressDialog progressDialog;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (progressDialog == null) {
                progressDialog = createProgressDialog(PrivacyActivity.this);
                progressDialog.show();
            }
        }

        /**
         * The transparent background and custom progress layout are applied after show(). If the
         * window cannot be attached, the BadTokenException is logged and the dialog is still
         * returned, so callers always get a non-null dialog.
         */
        ProgressDialog createProgressDialog(Context c) {
            ProgressDialog dialog = new ProgressDialog(c);
            try {
                dialog.show();
                dialog.setCancelable(false);
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                dialog.setContentView(R.layout.progress);
            } catch (WindowManager.BadTokenException e) {
                Log.e("Priv.createProgress", Log.getStackTraceString(e));
            } catch (NullPointerException e) {
                Log.e("Priv.createProgress", Log.getStackTraceString(e));
            }
            return dialog;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            try {
                // Resetting the field to null after dismissing lets the next onPageStarted build a
                // fresh dialog for the next load.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            } catch (Exception ex) {
                Log.e("Priv.onPageFin", Log.getStackTraceString(ex));
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return false;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Invalid certificates are never accepted
            handler.cancel();
        }
    }


}
