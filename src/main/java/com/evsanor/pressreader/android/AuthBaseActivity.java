package com.evsanor.pressreader.android;

import android.support.v7.app.AppCompatActivity;

/**
 * The AppCompat activity under the app's screens: it gives them the support action bar, through
 * {@code getDelegate().getSupportActionBar()}, and the support fragment manager.
 */
public class AuthBaseActivity extends AppCompatActivity {
}
