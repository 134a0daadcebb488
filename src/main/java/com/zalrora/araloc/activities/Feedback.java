/*
 * Collects user feedback (a type chosen from a spinner, an optional email and free text) and sends
 * it to the server in the background. onCreate builds the form from
 * Session.appInfo.ClientPreferences, and the Send button validates the fields and asks for
 * confirmation before starting FeedbackSender. FeedbackSender shows a progress dialog, builds a
 * FeedbackRequest and posts its outcome to one of two handlers, which show the resulting dialog on
 * the thread that created them. sendingDialog is shared by the task and onDestroy, and whichever
 * runs first dismisses it and clears the field.
 */
package com.zalrora.araloc.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.cisco.tklviewer.araloc.R;
import com.zalrora.araloc.components.ServerProxy;
import com.zalrora.araloc.components.Session;
import com.zalrora.araloc.data.AccountRow;
import com.zalrora.araloc.data.DatabaseHelper;
import com.zalrora.araloc.objects.FeedbackRequest;
import com.zalrora.araloc.support.Utils;

import java.util.List;

public class Feedback extends AralocActivity {
	private Spinner spnFeedbackType;
	private EditText etEmail;
	private EditText etFeedback;
	private Button btnSend;
	private TextView tvFeedbackMsg;
	private ProgressDialog sendingDialog;
	
	/**
	 * Shows the text carried by a Message built with Utils.getMessage, used for validation and
	 * send errors.
	 */
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			new AlertDialog.Builder(Feedback.this)
			.setTitle("Message")
			.setMessage(Utils.getString(msg))
			.setPositiveButton("OK", null)
			.show();
		}
	};
	
	/**
	 * On success the dialog cannot be cancelled, so the activity finishes only through its OK
	 * button.
	 */
	private Handler successHandler = new Handler() {
		public void handleMessage(Message msg) {
			new AlertDialog.Builder(Feedback.this)
			.setCancelable(false)
			.setTitle("Message")
			.setMessage("Feedback sent successfully.")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			})
			.show();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(!Session.chainDown){
			setContentView(R.layout.feedback);

			setTitle("Comments and Feedback");

			spnFeedbackType = (Spinner)findViewById(R.id.spnFeedbackType);
			etEmail = (EditText)findViewById(R.id.etEmail);
			etFeedback = (EditText)findViewById(R.id.etFeedback);
			btnSend = (Button)findViewById(R.id.btnSend);
			tvFeedbackMsg = (TextView)findViewById(R.id.tvFeedbackMsg);
			 LinearLayout llogoPath = (LinearLayout)findViewById(R.id.llogoPath);
			
			// Email is hidden only when the preference equals "false" ignoring case; any other
			// value keeps the field.
			if(Session.appInfo.ClientPreferences.FeedbackCollectEmail.equalsIgnoreCase("false")){
				TextView tvEmail = (TextView)findViewById(R.id.tvEmail);
				tvEmail.setVisibility(View.GONE);
				etEmail.setVisibility(View.GONE);
			}
			
			 Drawable logo_bg_color = getResources().getDrawable(R.string.logo_back);
			llogoPath.setBackgroundDrawable(logo_bg_color);

			this.tvFeedbackMsg.setText(Session.appInfo.ClientPreferences.FeedbackText);

			// Types come from a comma-separated preference, so "Bug,Idea" gives two choices;
			// spaces around the commas stay in the labels.
			String[] choices = Session.appInfo.ClientPreferences.FeedbackTypes.split(",");

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, choices);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			spnFeedbackType.setAdapter(adapter);

			btnSend.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The feedback is always required, the email only when it is collected.
					if((!Session.appInfo.ClientPreferences.FeedbackCollectEmail.equalsIgnoreCase("false") && 
							etEmail.getText().toString().trim().equals("")) || etFeedback.getText().toString().trim().equals("")){
						messageHandler.sendMessage(Utils.getMessage("Please enter all fields before submitting."));
					}
					else{
						new AlertDialog.Builder(Feedback.this).setTitle("Confirm").setMessage("Send this feedback?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								new FeedbackSender().execute();
							}
						}).setNegativeButton("No", null).show();
					}
				}
			});
		}
	}
	
	protected void onDestroy() {
		super.onDestroy();
		
		if(sendingDialog != null){
			sendingDialog.dismiss();
			sendingDialog = null;
		}
	}
	
	private class FeedbackSender extends AsyncTask<String,Void,Void>{
		protected void onPreExecute() {
			sendingDialog = new ProgressDialog(Feedback.this);
			
			// Not cancelable, so the user cannot dismiss it while the request is being sent.
			sendingDialog.setCancelable(false);
			sendingDialog.setMessage("Sending Feedback");
			sendingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			sendingDialog.show();
		}
		
		protected Void doInBackground(String... params) {
			FeedbackRequest feedbackRequest = new FeedbackRequest();
			ServerProxy proxy = new ServerProxy(getString(R.string.server_url));
			String strMessage = null;
			
			// Without a connection nothing is built or sent and only the error is reported.
			if(!Utils.isInternetConnected(getApplicationContext())){
				strMessage = "You must be connected to the internet to send feedback.";
			}
			else{
				String clientID = getString(R.string.client_id);
				
				// ClientID is only set when the resource is non-empty.
				if(clientID != null && !clientID.equals("")){
					feedbackRequest.ClientID = clientID;
				}
				
				if(!Session.appInfo.ClientPreferences.FeedbackCollectEmail.equalsIgnoreCase("false")){
					feedbackRequest.Email = etEmail.getText().toString().trim();
				}
				else{
					// When email is not collected the request carries the fixed text "Unavailable"
					// instead of an address.
					feedbackRequest.Email = "Unavailable";
				}
				
				feedbackRequest.Subject = spnFeedbackType.getSelectedItem().toString();
				// Must run before the next line, which appends the typed feedback to the non-null
				// Message set here, giving "Username: " plus the name, a blank line, then the
				// text.
				setUsernameToFeedback(feedbackRequest);
				feedbackRequest.Message = feedbackRequest.Message.concat(etFeedback.getText().toString().trim());
				
				boolean isSent = proxy.sendFeedback(feedbackRequest);
				
				if(!isSent){
					strMessage = "Unspecified error sending feedback.";
				}
			}
			
			// A null message means the send succeeded, since both failure paths set strMessage.
			if(strMessage == null){
				successHandler.sendEmptyMessage(0);
			}
			else{
				messageHandler.sendMessage(Utils.getMessage(strMessage));
			}
			
			return null;
		}

		// Starts the feedback message with the username of the first stored account, if any.
		private void setUsernameToFeedback(FeedbackRequest fbr)
		{
			DatabaseHelper dh = new DatabaseHelper(getApplicationContext());
			List<AccountRow> accounts = dh.accounts.getAll();
			
			if (accounts.size() > 0)
			{
				AccountRow account = accounts.get(0);
				fbr.Message = "Username: " + account.username  + "\n\n";
			}
			else
			{
				fbr.Message = "";
			}
				
			dh.close();
			accounts.clear();

		}
		
		protected void onPostExecute(Void unused) {
			// onDestroy may already have dismissed and cleared the dialog, hence the null check.
			if(sendingDialog != null){
				sendingDialog.dismiss();
				sendingDialog = null;
			}
		}
	}
}
