package com.jalritor.supremegamer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendStandIn;

/** Waits for the app's background requests, and plays a screen's page: its loading and its JavaScript calls. */
final class TestSupport {
    private TestSupport() {
    }

    /** Serves the backend stand-in around each test. */
    static ExternalResource running(BackendStandIn backend) {
        return new ExternalResource() {
            @Override
            protected void before() throws Throwable {
                // start sets the JVM proxy properties, so it must run before anything in the test
                // sends a request.
                backend.start();
            }

            @Override
            protected void after() {
                backend.stop();
            }
        };
    }

    /** Runs the main looper (where Volley hands back answers) until done holds, for at most 10 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked right after idling, so one that is already met returns
            // without sleeping.
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Sleeping lets Volley's network threads answer before the next pump.
            Thread.sleep(20);
        }
    }

    /** Gives a request that should not have been sent the time to arrive. */
    static void settle() throws InterruptedException {
        // A fixed wait: a request that arrives after 500 ms goes unnoticed.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks one of the latest dialog's buttons, and lets the click run. */
    static void clickDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Calls the first method of the bridge registered under "Android" that has this name and
     * number of arguments, and returns its result, for example a Boolean for isAppInstalled.
     * setAccessible is needed because the bridge class is private. A method that throws comes back
     * wrapped in InvocationTargetException.
     */
    static Object js(WebView browser, String name, Object... args) throws Exception {
        Object android = shadowOf(browser).getJavascriptInterface("Android");
        for (Method method : android.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(android, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A page's load shows the screen's progress layout until it has finished; a bad certificate is refused. */
    static void assertProgressAndSslRefusal(WebView browser) {
        WebViewClient client = shadowOf(browser).getWebViewClient();
        client.onPageStarted(browser, shadowOf(browser).getLastLoadedUrl(), null);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertTrue(((ViewGroup) progress.findViewById(android.R.id.content)).getChildAt(0) instanceof ProgressBar);
        client.onPageFinished(browser, shadowOf(browser).getLastLoadedUrl());
        assertFalse(progress.isShowing());

        boolean[] cancelled = {false};
        // The error passed in is null, so this passes only if the client cancels without reading
        // it.
        client.onReceivedSslError(browser, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
    }
}
