/*
 * Launcher screen that only inflates the splash layout when created; the intent that started it,
 * deep link included, is not read in this class.
 */
package com.obvizo.v2.core.common.activities;

import android.app.Activity;
import android.os.Bundle;

import com.obvizo.v2.R;

/**
 * The app's launcher screen; the music notification opens it with a deep link as its data
 */
public class SplashscreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);
    }
}
