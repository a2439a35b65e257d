/*
 * Opens an authorization prompt titled with the "authorization required" string as soon as the
 * activity is created, and turns its outcome into this activity's result. The finish listener sets
 * RESULT_OK and the complete listener sets RESULT_CANCELED, and each then closes the screen, so
 * the caller learns from the result code whether authorization succeeded.
 */
package com.evsanor.pressreader.android;

import android.os.Bundle;

import com.evsanor.pressreader.android.core.BaseActionBuilder;
import com.evsanor.pressreader.android.core.ServiceAuthorizer;

public class DeviceAuthorization extends AuthBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        String title = getResources().getString(R.string.dlg_authorization_required);
        new ServiceAuthorizer(this)
                .setFinishListener(new BaseActionBuilder.FinishListener() {
                    @Override
                    public void onFinish() {
                        setResult(RESULT_OK);
                        finish();
                    }
                })
                .setCompleteListener(new BaseActionBuilder.CompleteListener() {
                    @Override
                    public void onComplete() {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                })
                .setTitle(title)
                .execute();
    }
}
