/*
 * Activates the session's loaded content with a token in the background, then either launches the
 * content or shows the returned message. When a message comes back, pressing the popup's button
 * closes the activity, or, if a handler was supplied, sends it an empty message so it can refresh
 * instead.
 */
package com.zalrora.araloc.async;

import android.content.DialogInterface;
import android.os.Handler;

import com.zalrora.araloc.activities.LaunchActivity;
import com.zalrora.araloc.components.ContentManager;
import com.zalrora.araloc.components.Session;
import com.zalrora.araloc.support.Utils;

public class TokenActivationAsyncTask extends ActivationAsyncTask {
    String token;
    Handler refreshHandler;

    public TokenActivationAsyncTask(LaunchActivity activity, String token, Handler refreshHandler) {
        super(activity);
        this.token = token;
        this.refreshHandler = refreshHandler;
    }

    @Override
    protected Void doInBackground(Void... unsued) {
        // A null return from activate is treated as success, and any text returned is shown to the
        // user instead of launching.
        this.strMessage = ContentManager.activate(Session.loadedContent, token);
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        cleanupDialog();
        // The cast to LaunchActivity in the else branch holds because the constructor accepts only
        // a LaunchActivity.
        if(strMessage != null)
            Utils.popUpMessage(activity, strMessage, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Without a handler there is nothing to notify, so the activity is closed
                    // instead.
                    if(refreshHandler == null) {
                        activity.finish();
                    } else {
                        refreshHandler.sendEmptyMessage(0);
                    }
                }
            });
        else {
            ((LaunchActivity)activity).launchContent(true);
        }
    }
}
