/*
 * Shows the details of one library item and lets the user view or fetch it. onCreate looks up a
 * downloaded ContentRow by the "contentID" extra, and a null row means the item is not downloaded.
 * The list is built from content attributes passed in the intent, filtered through the client's
 * library detail attribute preference, with a synthetic title row placed first. The button either
 * opens Tabs with the local package path or server URL, or, when nothing is downloaded, goes
 * through intentLauncher. It asks for confirmation first when activations are not allowed.
 */
package com.zalrora.araloc.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cisco.tklviewer.araloc.R;
import com.zalrora.araloc.components.ImageCache;
import com.zalrora.araloc.components.Session;
import com.zalrora.araloc.data.ContentRow;
import com.zalrora.araloc.data.DatabaseHelper;
import com.zalrora.araloc.objects.ContentAttribute;
import com.zalrora.araloc.support.Utils;

import java.util.ArrayList;
import java.util.List;

public class LibraryDetails extends AralocActivity {
	/**
	 * Null when the item is not in the local database; both the button handler and the title row
	 * branch on this.
	 */
	ContentRow content;
	/**
	 * Key of the synthetic first row. getView compares each row's first value to it to decide
	 * which layout to fill.
	 */
	private String titlePaneId = "titlePaneId";
	private Button butRedirect;
	private ListView lvLibraryDetails;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.library_detail);
		setTitle(this.getIntent().getStringExtra("Title"));
		
		butRedirect = (Button)this.findViewById(R.id.butRedirect);
		lvLibraryDetails = (ListView)this.findViewById(R.id.lvLibraryDetails);
		
		DatabaseHelper dh = new DatabaseHelper(getApplicationContext());
		// The helper is closed right after this single lookup, and content keeps the returned row.
		content = dh.content.get(getIntent().getStringExtra("contentID"));
		dh.close();
		
		bindData();
		
		butRedirect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (content == null) {
					// The extra defaults to true, so an intent without it goes straight to the
					// download without the confirmation dialog.
					if (LibraryDetails.this.getIntent().getBooleanExtra("activationAllowed", true)) {
						intentLauncher();
					}
					else {
						new AlertDialog.Builder(LibraryDetails.this)
				           .setTitle("Download even though there are no available activations?")
				           .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				        	   public void onClick(DialogInterface dialog, int which) {
				        		   intentLauncher();
				        	   }
				            })
				           .setNegativeButton("Cancel", null ).show();
					}
				}
				else {
					Intent intent = new Intent(LibraryDetails.this, Tabs.class);
					// Streaming content has no local package, so Tabs gets the server URL instead
					// of the file path. CLEAR_TOP drops any screens above an existing Tabs
					// instance.
					if (!content.isStreaming()) {
						intent.putExtra("packageFilePath", content.packageFilePath);
					}
					else {
						intent.putExtra("serverUrl", content.serverUrl);
					}
					
					intent.putExtra("contentID", content.contentID);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					LibraryDetails.this.finish();
				}
			}
		});
	}
	
	private void intentLauncher() {
		// Streaming and URL items open straight from the server. Any other type needs a package
		// URL to download, and a null or empty one produces a message instead of navigation.
		if (getIntent().getStringExtra("Type").equalsIgnoreCase("streaming") || 
				getIntent().getStringExtra("Type").equalsIgnoreCase("URL")) {
					Intent intent = new Intent(getBaseContext(), Tabs.class);
					intent.putExtra("serverUrl", getIntent().getStringExtra("serverUrl"));
					intent.putExtra("contentID", getIntent().getStringExtra("contentID"));
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					LibraryDetails.this.finish();
				}
		else {
			String packageUrl = getIntent().getStringExtra("packageUrl");
			if (Utils.isNullOrEmpty(packageUrl)) {
				messageHandler.sendMessage(Utils.getMessage("The content download location cannot be determined."));
			}
			else {
				Intent intent = new Intent(getBaseContext(), Tabs.class);
				intent.putExtra("packageUrl", packageUrl);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				LibraryDetails.this.finish();
			}
		}
	}
	
    /**
     * Turns a Message built by Utils.getMessage back into text and shows it in a dialog with a
     * single button.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
    		new AlertDialog.Builder(LibraryDetails.this)
	           .setTitle("Message")
	           .setMessage(Utils.getString(msg))
	           .setPositiveButton("OK", null).show();
         }
     };
	
	private void bindData(){
		// The second value is never read for this row, because getView fills the title row from
		// intent extras.
		Pair<String, String> titlePane = new Pair<String, String>(titlePaneId, null);
		List<Pair<String, String>> details = getDetails();
		// Inserted at index 0 so the title row is the first list item.
		details.add(0, titlePane);
		
		ContentAdapter conAdapter = new ContentAdapter(this, R.layout.content_detail_items, details);
		lvLibraryDetails.setAdapter(conAdapter);
		lvLibraryDetails.setDivider(null);
	}
	
	private List<Pair<String, String>> getDetails(){
		
		ArrayList<ContentAttribute> ca  = getIntent().getParcelableArrayListExtra("contentAttributes");
		// The third argument is null here. The result is the list of heading/value pairs shown
		// under the title.
		return Session.parseContentAttributes(
				Session.appInfo.ClientPreferences.LibraryDetailAttributes, ca, null);
	}
	
	private class ContentAdapter extends ArrayAdapter<Pair<String, String>> {
		private int resource;

		public ContentAdapter(Context context, int resource, List<Pair<String, String>> items) {
			super(context, resource, items);
			this.resource = resource;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Pair<String, String> item = getItem(position);
			LinearLayout view;
			// Recycled rows are reused as they are, so both branches below reset the text and the
			// visibility of the image and status views.
			if (convertView == null) {
				view = new LinearLayout(getContext());
				LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				vi.inflate(resource, view, true);
			}
			else {
				view = (LinearLayout)convertView;
			}
			
			TextView tvDetailValue = (TextView)view.findViewById(R.id.tvDetailValue);
			TextView tvActivationStatus = (TextView)view.findViewById(R.id.tvActivationStatus);
			ImageView ivContentImage = (ImageView)view.findViewById(R.id.ivContentImage);
	
			if (item.first.equalsIgnoreCase(titlePaneId)) {
				String thumbnailURL = getIntent().getStringExtra("ThumbnailURL");
				ImageCache imageCache = ImageCache.getInstance(parent.getContext());
				Bitmap thumbnail = imageCache.getImage(thumbnailURL);
				
				// the image download is asynchronous from this so we need to wait until it is available.
				// wait a max of 1 second
				int counter = 0;
				// Polls the cache every 100 ms, up to 10 times. If the image is still null, the
				// image view is given a null bitmap.
				while (thumbnail == null && counter < 10) {
					try {
						Thread.sleep(100);
						counter = counter + 1;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					thumbnail = imageCache.getImage(thumbnailURL);
				}
				
				ivContentImage.setImageBitmap(thumbnail);
							
				tvDetailValue.setText(Html.fromHtml("<b>" + getIntent().getStringExtra("Title") + "</b>"));

				// Downloaded items get green shading and the button is relabelled View. Items that
				// are not downloaded get orange shading.
				if (content != null) {
					tvActivationStatus.setText("Downloaded");
					Utils.shadeTextView(tvActivationStatus, 0xFF06A203, 0xFF1AC213);
					
					butRedirect.setText("View");
				}
				else {
					tvActivationStatus.setText("Not Downloaded");
					Utils.shadeTextView(tvActivationStatus, 0xFFD46400, 0xFFF48413);
				}
				
				tvActivationStatus.setVisibility(View.VISIBLE);
				ivContentImage.setVisibility(View.VISIBLE);
			}
			else {
				// Attribute rows render as a bold heading above the value, so "Language" and
				// "English" become <b>Language</b><br/>English.
				String displayString = "<b>" + item.first + "</b><br/>" + item.second;
				tvDetailValue.setText(Html.fromHtml(displayString));
				tvActivationStatus.setVisibility(View.GONE);
				ivContentImage.setVisibility(View.GONE);
			}				
			
			return view;
		}		
	}
}
