/*
 * Shows a spinner that the user cannot dismiss while background work runs, then dismisses it and,
 * if a message was set, pops that message up over the activity. The base work step does nothing,
 * so subclasses do their work there and leave any text in strMessage.
 */
package com.zalrora.araloc.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.zalrora.araloc.support.Utils;

public class ActivationAsyncTask extends AsyncTask<Void, Void, Void> {
    public Activity activity;
    ProgressDialog activateDialog;
    /**
     * Null means there is nothing to report, and onPostExecute shows a popup only when this is
     * set.
     */
    public String strMessage = null;

    public ActivationAsyncTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        this.activateDialog = new ProgressDialog(this.activity);
        this.activateDialog.setCancelable(false);
        this.activateDialog.setMessage("Activating Content");
        this.activateDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.activateDialog.show();
    }

    @Override
    protected Void doInBackground(Void... unsued) {
        return null;
    }

    @Override
    protected void onPostExecute(Void unsued) {
        cleanupDialog();
        if (strMessage != null) {
            Utils.popUpMessage(activity, strMessage);
        }
    }

    /**
     * Reuses onCancelled, so the dialog is dismissed and released by the same code whether the
     * task finishes or is cancelled.
     */
    protected void cleanupDialog() {
        onCancelled();
    }

    @Override
    protected void onCancelled() {
        activateDialog.dismiss();
        activateDialog = null;
    }

}
