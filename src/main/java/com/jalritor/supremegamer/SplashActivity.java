/*
 * Shows the launch screen for 1.5 seconds, then opens PrivacyActivity on a first run or
 * MainActivity otherwise, and finishes itself.
 */
package com.jalritor.supremegamer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

public class SplashActivity extends Activity {
    public SplashActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_user), MODE_PRIVATE);
        // A missing flag defaults to true, so a fresh install or a cleared preferences file counts
        // as a first run.
        boolean isFirstRun = prefs.getBoolean(getString(R.string.store_first_run), true);


        new Handler().postDelayed(() -> {
            if (isFirstRun) {
                SharedPreferences.Editor editor = prefs.edit();
                // The flag is cleared before PrivacyActivity starts. The privacy screen is
                // therefore skipped on the next launch even if the user never accepts.
                editor.putBoolean(getString(R.string.store_first_run), false);
                editor.apply();

                Intent intent = new Intent(this, PrivacyActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
            }
            finish();
        }, 1500);
    }
}
