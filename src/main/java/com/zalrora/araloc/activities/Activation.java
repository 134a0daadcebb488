/*
 * Shows the activation screen for the loaded content: the client logo decoded from the manifest
 * bytes, a username field and, when the content needs one, a password field. Credentials are
 * prefilled from the stored account for the manifest's client, or else from the first stored
 * account. Submitting runs ContentActivator, which calls ContentManager.activate off the UI
 * thread. A null result launches the content, while an error reveals the forgot-password button
 * when reset is enabled. With a stored account and auto-activation on, activation starts as soon
 * as the screen is created.
 */
package com.zalrora.araloc.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.cisco.tklviewer.araloc.R;
import com.zalrora.araloc.async.ActivationAsyncTask;
import com.zalrora.araloc.async.ForgotPasswordAsync;
import com.zalrora.araloc.components.ContentManager;
import com.zalrora.araloc.components.Session;
import com.zalrora.araloc.data.AccountRow;
import com.zalrora.araloc.data.DatabaseHelper;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

/**
 * Contains the activation screen.
 */
public class Activation extends LaunchActivity {
	
	private ImageView ivClientLogo;
	private TextView tvUsername;
	private EditText etUsername;
	private TableRow trPassword;
	private EditText etPassword;
	private Button btnSubmit, btnForgotPassword;
	
	private ProgressDialog activateDialog;
	
	/**
	 * Initializes the interface when the activity is created.
	 */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // validate session variable
        if (Session.chainDown) return;
        
        setContentView(R.layout.activation);

        setTitle("Activation");
		
		// find the interface elements
        ivClientLogo = (ImageView)findViewById(R.id.ivClientLogo);
        tvUsername = (TextView)findViewById(R.id.tvUsername);
        etUsername = (EditText)findViewById(R.id.etUsername);
        trPassword = (TableRow)findViewById(R.id.trPassword);
        etPassword = (EditText)findViewById(R.id.etPassword);
        btnSubmit = (Button)findViewById(R.id.btnSubmit);
        btnForgotPassword = (Button)findViewById(R.id.btnForgotPassword);
        
		ByteArrayInputStream bis = new ByteArrayInputStream(Session.loadedContent.manifest.LogoBytes);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Equal source and target densities stop the decoder from scaling the logo for the screen.
		options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
		options.inDensity = DisplayMetrics.DENSITY_DEFAULT;
		Bitmap bm = BitmapFactory.decodeStream(bis, null, options);
		// Closing a byte-array stream releases nothing, so any failure here is ignored.
		try  { bis.close(); } catch (Exception ignore) {}
		ivClientLogo.setImageBitmap(bm);
        
        DatabaseHelper dh = new DatabaseHelper(getApplicationContext());
        AccountRow account = dh.accounts.getByClientID(Session.loadedContent.manifest.ClientID);
        // Falls back to the first stored account when none matches this client, so a user with
        // accounts elsewhere still gets the username filled in.
        if (account == null) {
			ArrayList<AccountRow> accounts = (ArrayList<AccountRow>) dh.accounts.getAll();
			if (accounts.size() > 0)
				account = accounts.get(0);
		}
        if (account != null) {
        	etUsername.setText(account.username);
        	// The stored password is filled in only when this content asks for one.
        	if (passwordRequired()) etPassword.setText(account.password);
        }
        dh.close();
		
		tvUsername.setText(Session.appInfo.ClientPreferences.ViewerUsernameLabel + ":");
		etUsername.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
		        if (keyCode == KeyEvent.KEYCODE_ENTER) {
		        	// one press delivers a key down and a key up: act on the down only
		        	if (event.getAction() != KeyEvent.ACTION_DOWN)
		        		return true;
		        	// When no password is needed, Enter on the username submits at once; otherwise
		        	// it moves focus to the password field.
		        	if (passwordRequired())
		        		etPassword.requestFocus();
		        	else if (activateDialog == null) new ContentActivator(Activation.this).execute();
		        	return true;
		        }
		        return false;
			}
        });
		
		// The whole password row is hidden for content that needs no password.
		if (!passwordRequired()) trPassword.setVisibility(View.GONE);
		etPassword.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
		        if (keyCode == KeyEvent.KEYCODE_ENTER) {
		        	// Submits on key down only, and only once a password has been typed; the key
		        	// up is still consumed.
		        	if (event.getAction() == KeyEvent.ACTION_DOWN && activateDialog == null && etPassword.getText().toString().length() > 0)
		        		new ContentActivator(Activation.this).execute();
		        	return true;
		        }
		        return false;
			}
        });
		
		// create the onclick handler for the buttons
		View.OnClickListener onClickListener = new View.OnClickListener() {
			public void onClick(View view) {

				if (view == btnSubmit)
					new ContentActivator(Activation.this).execute(); // activate content
			}
		};
		
		// set the onclick handler for the buttons
		btnSubmit.setText(Session.appInfo.ClientPreferences.ButtonActivate);
        btnSubmit.setOnClickListener(onClickListener);
        
        // detect if reset password is enabled
        if (Session.appInfo.ClientPreferences.ResetPasswordEnabled.equalsIgnoreCase("true")) {
        	btnForgotPassword.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				new ForgotPasswordAsync().prompt(Activation.this);
    			}
            });
        }
        // Hidden from the start. The listener above is attached only when reset is enabled, and
        // onPostExecute reveals the button only under that same condition, so it never shows
        // without a handler.
        btnForgotPassword.setVisibility(View.GONE);
        
        // Auto-activation needs a prefilled account; with no stored accounts the user must type
        // the credentials and submit.
        if (account != null && Session.loadedContent.manifest.ClientEnableAutoActivation) new ContentActivator(this).execute();
	}
    
    protected void onDestroy() {
    	super.onDestroy();
    	if (activateDialog != null) {
    		activateDialog.dismiss();
    		activateDialog = null;
    	}
    }
    
    /**
     * True only when the manifest requires a password and its activation type is not "public",
     * ignoring case. Example: PasswordRequired true with type "Public" gives false, which hides
     * the password row.
     */
    private boolean passwordRequired() {
    	return Session.loadedContent.manifest.PasswordRequired && !Session.loadedContent.manifest.ActivationType_2.toLowerCase().equals("public");
    }

    private class ContentActivator extends ActivationAsyncTask {
    	public ContentActivator(Activity activity) {
    		super(activity);
    	}
    	
    	protected Void doInBackground(Void... params) {
    		// Reads the fields as typed, without trimming. strMessage, inherited from
    		// ActivationAsyncTask, is null on success and holds the error text otherwise.
    		strMessage = ContentManager.activate(Session.loadedContent, etUsername.getText().toString(), etPassword.getText().toString());
		    return null;
    	}

    	@Override
    	protected void onPostExecute(Void unused) {
    		super.onPostExecute(unused);
    		
    		// activate content to continue
    		if (strMessage == null) launchContent(true); 
    		else if (Session.appInfo.ClientPreferences.ResetPasswordEnabled.equalsIgnoreCase("true")) btnForgotPassword.setVisibility(View.VISIBLE);
    	}
    }
}
