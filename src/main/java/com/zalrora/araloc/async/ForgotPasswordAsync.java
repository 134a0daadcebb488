/*
 * Asks the user for an email in a custom dialog and, on submit, runs a background task that sends
 * a password reset request to the server and reports the outcome. prompt wires the dialog's two
 * buttons, and Submit hands the entered text to ForgotPasswordAsyncTask. That task then runs in
 * AsyncTask order: a spinner on the UI thread, the network call off it, then a popup with whatever
 * message the call left behind.
 */
package com.zalrora.araloc.async;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.cisco.tklviewer.araloc.R;
import com.zalrora.araloc.components.ServerProxy;
import com.zalrora.araloc.objects.ForgotPasswordRequest;
import com.zalrora.araloc.objects.ForgotPasswordResponse;
import com.zalrora.araloc.support.Utils;

public class ForgotPasswordAsync {
    public void prompt(final Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View forgotPasswordView = inflater.inflate(R.layout.forgot_password_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(forgotPasswordView);
        // Final so that both click listeners below can dismiss this same dialog.
        final Dialog dialog = builder.create();
        dialog.setTitle("Reset Password");

        final EditText etForgotPassword = (EditText)forgotPasswordView.findViewById(R.id.etForgotPassword);
        Button btnForgotPasswordSubmit = (Button)forgotPasswordView.findViewById(R.id.btnForgotPasswordSubmit);
        Button btnForgotPasswordCancel = (Button)forgotPasswordView.findViewById(R.id.btnForgotPasswordCancel);
        btnForgotPasswordCancel.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btnForgotPasswordSubmit.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = etForgotPassword.getText().toString();
                // The prompt closes before validation, so an empty entry ends the flow with an
                // error popup and the user must reopen the prompt to try again.
                dialog.dismiss();
                if(Utils.isNullOrEmpty(email)) {
                    Utils.popUpMessage(context, "Error: You must enter an email to rest.");
                } else {
                    // A new task instance is made on each submit, because an AsyncTask instance
                    // can be executed only once.
                    new ForgotPasswordAsyncTask(context, email).execute();
                }
            }
        });


        dialog.show();
    }

    /**
     * This is a non-static inner class, so each instance also keeps a reference to the enclosing
     * ForgotPasswordAsync.
     */
    public class ForgotPasswordAsyncTask extends AsyncTask<Void, Void, Void> {

        private String message;
        private Context context;
        /**
         * Holds the email typed into the prompt, which doInBackground sends as the request's
         * Email.
         */
        private String username;
        private ProgressDialog loadingDialog;

        public ForgotPasswordAsyncTask(Context context, String username) {
            this.context = context;
            this.username = username;
        }

        //Shows "Resetting password" dialog; prevents user from doing anything
        @Override
        protected void onPreExecute() {
            this.loadingDialog = new ProgressDialog(context);
            this.loadingDialog.setCancelable(false);
            this.loadingDialog.setMessage("Resetting password");
            this.loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.loadingDialog.show();
        }
        //Sends the password reset request to the server
        @Override
        protected Void doInBackground(Void... params) {

            // The proxy is built even when offline, but in that case only the message is set and
            // no request is sent.
            ServerProxy proxy = new ServerProxy(context.getApplicationContext().getString(R.string.server_url));
            if(!Utils.isInternetConnected(context.getApplicationContext())) {
                message = "You must be connected to the internet to reset a password.";
            } else {
                ForgotPasswordRequest request = new ForgotPasswordRequest();
                request.ClientID = context.getApplicationContext().getString(R.string.client_id);
                request.Email = this.username;

                ForgotPasswordResponse forgotPasswordResponse = proxy.forgotPassword(request);
                // Every branch assigns message. A missing response gets a fixed error text, and
                // otherwise the server's own Message is shown as is, for success and failure
                // alike.
                if(forgotPasswordResponse == null)
                    message = "Error: Failed to retrieve a response from the server.";
                else
                {
                    message = forgotPasswordResponse.Message;
                }
            }

            return null;
        }
        //Dismisses the loading dialog and shows the status message
        @Override
        protected void onPostExecute(Void v) {
            // Runs on the UI thread after doInBackground, which is why the dialog and popup are
            // handled here rather than in the background step.
            loadingDialog.dismiss();
            loadingDialog = null;
            Utils.popUpMessage(context, message);
        }
    }
}
