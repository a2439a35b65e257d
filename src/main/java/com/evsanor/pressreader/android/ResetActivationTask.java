/*
 * Background step behind the reset action: it unregisters the listener's service, registers the
 * default one through the application's download manager, and looks up that registration's
 * catalog. Any exception is printed and swallowed, so onPostExecute still runs and closes the
 * progress dialog.
 */
package com.evsanor.pressreader.android;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.evsanor.pressreader.android.core.DeviceRegistrar;
import com.evsanor.pressreader.android.core.catalog.CatalogManager;

final class ResetActivationTask extends AsyncTask<Void, Integer, Void>{
    final ProgressDialog dialog;

    final ResetActivationClickListener listener;

    ResetActivationTask( ResetActivationClickListener resetActivationClickListener, ProgressDialog progressdialog ){
        this.listener = resetActivationClickListener;
        this.dialog = progressdialog;
    }
    
    @Override
    protected Void doInBackground(Void aparams[])
    {
        Void void1;
        void1 = loadCatalog();
        return void1;
    }

    private Void loadCatalog()
    {
        Void void1;
        // The Void result carries nothing, so it stays null whether the steps succeed or fail.
        void1 = null;
        try
        {
            DeviceRegistrar registrar = PressReaderApplication.instance.getDownloadManager();
            DeviceRegistrar.unregisterService(listener.service, false);
            // Looking the catalog up with user initiative makes it fetch the latest issues.
            CatalogManager.getOrCreate(registrar.registerDefault());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return void1;
    }
    
    @Override
    protected void onPostExecute(Void void1)
    {
        // The activity is checked first because dismissing a dialog whose activity is finishing or
        // gone can throw, and a dialog that is no longer showing needs no dismissal.
        if(!listener.activity.isFinishing() && dialog.isShowing())
            dialog.dismiss();
    }
}
