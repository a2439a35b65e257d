/*
 * Runs a password-recovery request for the Authorization screen. onPreExecute shows a progress
 * dialog on that activity. doInBackground posts the name to auth/RecoverPassword and runs the
 * request synchronously. onPostExecute dismisses the progress dialog, then either confirms and
 * slides back to a prefilled sign-in form or shows the request's error. The request is kept in a
 * field so its lastError can be read after it returns.
 */
package com.evsanor.pressreader.android;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.xml.json.JsonWebRequest;

final class PasswordRecoveryTask extends AsyncTask {
    ProgressDialog progressDialog;
    public JsonWebRequest request;
    final String userName;
    final Authorization authorization;

    /**
     * The stored userName is what gets written back to the sign-in form. The request itself uses
     * the first execute parameter.
     */
    PasswordRecoveryTask(Authorization authorization, String userName) {
        this.authorization = authorization;
        this.userName = userName;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        // The cast works because the caller passes a real String[] as the varargs array.
        String userName = ((String[]) params)[0];
        request = new JsonWebRequest("auth/RecoverPassword");
        JsonObject body = new JsonObject();
        body.addProperty("logonName", userName);
        // Sends a body of the form {"logonName": name}.
        request.stringBody = body.toString();
        return request.executeSync(ServiceRegistry.getDefault());
    }

    @Override
    protected final void onPostExecute(Object _result) {
        JsonElement result = (JsonElement) _result;
        progressDialog.dismiss();
        // A null result means failure. The error message comes from the request's lastError when
        // present and otherwise falls back to the connection-error string.
        if (result != null) {
            new AlertDialog.Builder(authorization)
                    .setTitle(R.string.password_recovery).setMessage(R.string.password_recovery_success)
                    .setPositiveButton(authorization.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Skips the dismiss if the activity is already finishing.
                            if (authorization.isFinishing()) {
                                return;
                            }
                            dialogInterface.dismiss();
                        }
                    })
                    .show();
            // Puts the name into the sign-in field and slides right back to the form.
            EditText signInUserName = (EditText) authorization.findViewById(R.id.authorization_user_name);
            signInUserName.setText(userName);
            authorization.viewSwitcher.setInAnimation(authorization, R.anim.slide_right_in);
            authorization.viewSwitcher.setOutAnimation(authorization, R.anim.slide_right_out);
            authorization.viewSwitcher.showPrevious();
        } else {
            new AlertDialog.Builder(authorization)
                    .setTitle(R.string.error_dialog_title)
                    .setMessage(request.lastError != null ? request.lastError.getMessage()
                            : authorization.getString(R.string.error_connection))
                    .setPositiveButton(authorization.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (authorization.isFinishing()) {
                                return;
                            }
                            dialogInterface.dismiss();
                        }
                    })
                    .show();
        }
    }

    @Override
    protected final void onPreExecute() {
        progressDialog = new ProgressDialog(authorization);
        progressDialog.show();
    }
}
