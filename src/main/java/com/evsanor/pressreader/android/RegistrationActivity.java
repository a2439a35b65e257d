/*
 * Hosts one registration fragment, titled for sign-up or account update by the update_mode extra.
 * The fragment handles the back key first to return to an earlier page.
 */
package com.evsanor.pressreader.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.evsanor.pressreader.android.view.RegistrationFragment;

public class RegistrationActivity extends AuthBaseActivity {
    RegistrationFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration);

        setTitle(getIntent().getBooleanExtra("update_mode", false) ? R.string.update_account : R.string.sign_up);

        fragment = (RegistrationFragment) createFragment();
        // The fragment receives all of the activity's intent extras as its arguments.
        fragment.setArguments(getIntent().getExtras());
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(R.id.content, fragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Subclasses may override this, but onCreate casts the result to RegistrationFragment.
     */
    public Fragment createFragment() {
        return new RegistrationFragment();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The activity sees the back key only when the fragment has no earlier page to return to.
        return (keyCode == KeyEvent.KEYCODE_BACK && fragment.goToPreviousPageIfPossible()) || super.onKeyDown(keyCode, event);
    }
}
