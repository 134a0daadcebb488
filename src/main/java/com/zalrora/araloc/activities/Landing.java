/*
 * Shows the loaded content package as a browsable list of folders and files, with a header list of
 * the content's title, thumbnail and detail attributes. All data comes from the shared Session
 * object; the only local navigation state is currentFolder, a backslash-separated path that
 * bindData turns into fresh adapters for both lists. A click on a folder extends that path and
 * rebinds, while Back trims it. A click on a file picks a viewer activity, records the file in
 * Session.highlightName and Session.encryptionType, and starts the viewer. View tracking starts in
 * onCreate and ends in onDestroy, which may also open a survey.
 */
package com.zalrora.araloc.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cisco.tklviewer.araloc.R;
import com.zalrora.araloc.components.Session;
import com.zalrora.araloc.components.ViewTracker;
import com.zalrora.araloc.components.WebServer;
import com.zalrora.araloc.data.ContentRow;
import com.zalrora.araloc.data.DatabaseHelper;
import com.zalrora.araloc.objects.PublishedNode;
import com.zalrora.araloc.objects.PublishedNodeCollection;
import com.zalrora.araloc.support.FileSystem;
import com.zalrora.araloc.support.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Landing extends AralocActivity {

	/**
	 * Created only when onCreate finds Session.chainDown false, so it stays null otherwise.
	 */
	private ViewTracker viewTracker;

    /**
     * Empty means the root of the published tree; otherwise a path such as "Docs\\Sub", matched
     * against getByFullPath.
     */
    private String currentFolder = "";
	private ListView lvContentDetails;
	private ListView lvItems;

    /**
     * Key of the synthetic first row in the details list, which ContentAdapter draws as the title
     * pane instead of an attribute.
     */
    private String titlePaneId = "titlePaneId";


	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// When chainDown is set, no layout, list or tracker is created here.
		if(!Session.chainDown) {
			setContentView(R.layout.landing);
			setTitle(Session.loadedContent.manifest.ContentTitle);

			initializeUI();

			viewTracker = new ViewTracker(Session.loadedContent.manifest.ServerUrl, Session.loadedContent.viewsFilePath);
			viewTracker.startView(getApplicationContext(), Session.loadedContent.manifest.ContentID,
					Session.loadedContent.license.UserID, Session.loadedContent.license.ActivationID);
		}
	}

	private void initializeUI() {
		lvContentDetails = (ListView)findViewById(R.id.lvContentDetails);
		lvItems = (ListView)findViewById(R.id.lvItems);

		bindData();
		// Folder clicks navigate in place; file clicks open a viewer unless PDFs are disabled.
		lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				boolean launchIntent = true;
				PublishedNode item = (PublishedNode) lvItems.getItemAtPosition(position);
				if(item.IsDirectory) {
					// Only nested nodes get a separator, so clicking top-level "Docs" gives "Docs"
					// and then "Sub" inside it gives "Docs\\Sub".
					if (item.Parent != null) {
                        currentFolder += "\\";
					}
                    currentFolder += item.Name;
					bindData();
				}
				else {
					Intent intent = null;

                    ArrayList<Integer> realPosition = new ArrayList<Integer>();

					if(Utils.isMediaFile(item)) {
                        ArrayList<String> contentPaths = new ArrayList<String>();
                        ArrayList<String> contentNames = new ArrayList<String>();
                        int mediaCount = 0;
                        int mediaPosition = 0;
                        // Collects every media item in the current listing, in list order, so the
                        // viewer can page between them. For example, with rows [folder, a.mp4,
                        // b.pdf, c.mp3] and c.mp3 clicked, contentPaths becomes [a.mp4, c.mp3] and
                        // mediaPosition 1.
                        for(int i=0;i< lvItems.getAdapter().getCount();i++){
                            PublishedNode mediaContent = (PublishedNode)lvItems.getAdapter().getItem(i);

                            if(Utils.isMediaFile(mediaContent)) {
                                if(item.equals(mediaContent)) {
                                    mediaPosition = mediaCount;
                                }
                                contentPaths.add(mediaContent.getFullPath());
                                contentNames.add(mediaContent.Name);
                                realPosition.add(i);
                                mediaCount++;
                            }
                        }
                        intent = new Intent(view.getContext(), ViewMedia.class);
                        // The path list and count are sent only when there is more than one media
                        // item.
                        if (mediaCount > 1) {
                            intent.putExtra("contentNum", mediaCount);
                            intent.putExtra("contentPaths", contentPaths);
                        }
                        intent.putExtra("contentPosition", mediaPosition);
                        intent.putExtra("contentNames", contentNames);
		                intent.putExtra("autoBookmarks", true);
                    }
					else {
						if(FileSystem.getFileExtension(item.getFullPath()).equalsIgnoreCase("pdf")) {
							if(Session.appInfo.ClientPreferences.AndroidAllowPDF.equalsIgnoreCase("true")) {
								intent = new Intent(view.getContext(), ViewPdf.class);
							}
							else {
								AlertDialog.Builder alt_bld = new AlertDialog.Builder(Landing.this);
								alt_bld.setMessage("Viewing PDFs is currently unavailable!")
								.setPositiveButton("Ok", null);
								AlertDialog alert = alt_bld.create();
								alert.setTitle("");
								alert.show();
								launchIntent = false;
							}
						}
						else {
							intent = new Intent(view.getContext(), ViewHtml.class);
						}
					}
					// Set even when the PDF viewer is refused; LandingAdapter compares its rows
					// against this key to mark the last opened item.
					Session.highlightName = Session.loadedContent.manifest.ContentID + item.getFullPath();
					if(launchIntent) {
						// Nodes without a cipher mode are treated as "CBC".
						if(item.CipherMode == null) {
							Session.encryptionType = "CBC";
						}
						else {
							Session.encryptionType = item.CipherMode;
						}
						intent.putExtra("path", item.getFullPath());
						intent.putExtra("contentID", Session.loadedContent.manifest.ContentID);
						startActivity(intent);
					}
				}
			}
		});
	}

	/**
	 * Rebuilds the layout and adapters from the unchanged currentFolder, so the same folder is
	 * shown again.
	 */
	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setContentView(R.layout.landing);
		initializeUI();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws the rows on return from a viewer so the last-viewed highlight moves to the item
		// just opened.
		runOnUiThread(new Runnable() {
			public void run() {
				lvItems.invalidateViews();
			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
	    // At the root, Back behaves normally; inside a folder it moves up one level and consumes
	    // the key.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
	    	if(currentFolder.equals("")) {
	    		handled = super.onKeyDown(keyCode, event);
	    	}
	    	else {
	    		// For "Docs\\Sub" the last separator is at index 4, giving "Docs"; for "Docs"
	    		// there is none, so index 0 gives the empty root path.
	    		int foundUp = currentFolder.lastIndexOf("\\");
				if(foundUp == -1) {
					foundUp = 0;
				}

				// drop the last path segment to go one folder up
				currentFolder = currentFolder.substring(0, foundUp);
				bindData();
				handled = true;
	    	}
	    }
	    else {
	    	handled = super.onKeyDown(keyCode, event);
	    }
	    return handled;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// When onCreate skipped setup, viewTracker is null and the exception thrown here is
		// swallowed, which also skips the survey.
		try{
			viewTracker.endView(getApplicationContext());

			if(Utils.hasAfterViewSurvey(this)) {
				Intent intent = new Intent(this, Survey.class);
				startActivity(intent);
			}
		}
		catch(NullPointerException e){/*do nothing*/}
	}

	/**
	 * Rebuilds both lists for the current folder.
	 */
	private void bindData()
	{
		List<PublishedNode> items = getItems();
		LandingAdapter adapter =
	            new LandingAdapter(this, R.layout.landing_items, items);
	    lvItems.setAdapter(adapter);


		Pair<String, String> titlePane = new Pair<String, String>(titlePaneId, null);
		List<Pair<String, String>> details = getDetails();
		// Puts the title pane row ahead of the attribute rows.
		details.add(0, titlePane);
	    ContentAdapter conAdapter =
	            new ContentAdapter(this, R.layout.content_detail_items, details);
	    lvContentDetails.setAdapter(conAdapter);
	    lvContentDetails.setDivider(null);
	}

	private List<PublishedNode> getItems() {
		List<PublishedNode> items = new ArrayList<PublishedNode>();
		PublishedNodeCollection nodes = new PublishedNodeCollection();

		// An unknown path or a non-directory node leaves the empty new collection, so the list
		// shows no items.
		if (currentFolder.equals("")) {
			nodes = Session.loadedContent.publish.PublishedNodes;
		}
		else {
			PublishedNode folder = Session.loadedContent.publish.PublishedNodes.getByFullPath(currentFolder);
			if(folder != null) {
				if(folder.IsDirectory) {
					nodes = folder.PublishedNodes;
				}
			}
		}

		for(PublishedNode node : nodes) {
			// Only user-added, visible, non-supporting nodes are listed.
			if (node.IsUserAdded && !node.Hidden && !Utils.isSupportingFile(node)) {
				items.add(node);
			}
		}
		return items;
	}


	private List<Pair<String, String>> getDetails() {
	    return Session.parseContentAttributes
	    (
	    		Session.appInfo.ClientPreferences.ContentDetailAttributes, 
	    		Session.loadedContent.manifest.ContentAttributes,
	    		Session.loadedContent.license.EndDate
	   	);
	}

	/**
	 * Maps a file name's extension to an icon, defaulting to R.drawable.file for any extension not
	 * listed.
	 */
	private int getResourceByFileName(String fileName) {
		int resourceId = R.drawable.video;
		String extension = FileSystem.getFileExtension(fileName);
		// Extensions that start with a digit get an underscore so they match constant names, as
		// "3gp" becomes "_3gp".
		if(extension.length() > 0 && Character.isDigit(extension.charAt(0))){
			extension = "_" + extension;
		}
		switch(WebServer.FileType.caseType(extension)){
			case pdf:
				resourceId = R.drawable.pdf;
				break;
			case bmp:
			case jpg:
			case gif:
			case jpeg:
			case png:
				resourceId = R.drawable.image;
				break;
			case avi:
			case _3gp:
			case mp4:
			case m4v:
			case mpg:
			case mpeg:
			case mov:
			case wmv:
				resourceId = R.drawable.video;
				break;
			case mp3:
			case wav:
			case m4a:
			case mid:
			case wma:
				resourceId = R.drawable.audio;
				break;
			case doc:
			case docx:
				resourceId = R.drawable.doc;
				break;
			case html:
			case htm:
				resourceId = R.drawable.html;
				break;
			case swf:
				resourceId = R.drawable.swf;
				break;
            case xls:
            case xlsx:
                resourceId = R.drawable.xls;
                break;
            case ppt:
            case pptx:
                resourceId = R.drawable.ppt;
                break;
			case txt:
				resourceId = R.drawable.txt;
				break;
			default:
				resourceId = R.drawable.file;
				break;
		}
		return resourceId;
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.layout.landing_view_menu, menu);
        
        // The menu starts from the full resource and drops items the content or client preferences
        // do not allow.
        if(! Session.loadedContent.manifest.EnableBookmarks) {
        	menu.removeItem(R.id.itemBookmarks);
        }
        
        if(!Session.appInfo.ClientPreferences.EnableContentDeactivation.equalsIgnoreCase("true")) {
        	menu.removeItem(R.id.itemDeactivate);
        }
        else {
        	// The deactivate label comes from client preferences.
        	MenuItem deactivateItem =  menu.findItem(R.id.itemDeactivate);
	        deactivateItem.setTitle(Session.appInfo.ClientPreferences.ButtonDeactivate);
        }      
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Every case falls through to the superclass call after handling.
        switch (item.getItemId()) {
        case R.id.itemBookmarks:

        	Intent bookmarksIntent = new Intent(this, Bookmarks.class);
			startActivity(bookmarksIntent);

            break;
        case R.id.itemNotes:
        	
        	Intent notesIntent = new Intent(this, Notes.class);
			startActivity(notesIntent);
            
            break;
        case R.id.itemDeactivate:       	
			final DatabaseHelper dh = new DatabaseHelper(getApplicationContext());

			ContentRow content = dh.content.get(Session.loadedContent.manifest.ContentID);

			// If the license cannot be removed, a warning is shown and the helper is closed when
			// the warning is closed; on success the activation end date is cleared and the
			// screen closes.
			if(!content.deleteLicense(getApplicationContext())) {
				new AlertDialog.Builder(this)
					.setTitle("Warning")
					.setMessage("Must be connected to the internet to check in content!")
					.setPositiveButton("OK", new DialogInterface.OnClickListener()  {
						public void onClick(DialogInterface arg0, int arg1) {
							dh.close();
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							dh.close();
						}
					})
					.show();
			}
			else {
				dh.content.updateActivationEndDate(Session.loadedContent.manifest.ContentID, null);
				dh.close();
				finish();
			}

        	
			break;
        }
        return super.onOptionsItemSelected(item);
    }

	/**
	 * Draws the details list, where the row keyed by titlePaneId shows thumbnail, bold title and
	 * activation label, and every other row shows its pair as a bold name over its value.
	 */
	private class ContentAdapter extends ArrayAdapter<Pair<String, String>>
	{

		private int resource;

		public ContentAdapter(Context context, int resource, List<Pair<String, String>> items) {
			super(context, resource, items);
			this.resource = resource;
		}
		/**
		 * Reuses convertView when given, otherwise inflates the row layout into a new
		 * LinearLayout.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout view;
			Pair<String, String> item = getItem(position);
			if (convertView == null) {
				view = new LinearLayout(getContext());
				LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				vi.inflate(resource, view, true);
			}
			else {
				view = (LinearLayout) convertView;
			}
			TextView tvDetailValue = (TextView) view.findViewById(R.id.tvDetailValue);
			TextView tvActivationStatus = (TextView) view.findViewById(R.id.tvActivationStatus);
			ImageView ivContentImage = (ImageView)view.findViewById(R.id.ivContentImage);

			if(item.first.equalsIgnoreCase(titlePaneId)) {
				// Without thumbnail bytes the image view keeps whatever it already held.
				if(Session.loadedContent.manifest.ThumbnailBytes != null){
					InputStream bytes = new ByteArrayInputStream(Session.loadedContent.manifest.ThumbnailBytes);
					BitmapDrawable bmd = new BitmapDrawable(bytes);
					ivContentImage.setImageBitmap(bmd.getBitmap());

				}
				tvDetailValue.setText(Html.fromHtml("<b>" + Session.loadedContent.manifest.ContentTitle + "</b>"));

				tvActivationStatus.setText(Session.appInfo.ClientPreferences.LabelActivated);
				// Styles the activation label with two fixed ARGB colors.
				Utils.shadeTextView(tvActivationStatus, 0xFF06A203, 0xFF1AC213);
				tvActivationStatus.setVisibility(View.VISIBLE);
				ivContentImage.setVisibility(View.VISIBLE);
			}
			else {
				String displayString = "<b>" + item.first + "</b><br/>"  + item.second;
				tvDetailValue.setText(Html.fromHtml(displayString));
				// Attribute rows hide the status label and image that a recycled title row may
				// have made visible.
				tvActivationStatus.setVisibility(View.GONE);
				ivContentImage.setVisibility(View.GONE);
			}
			return view;
		}
	}

	/**
	 * Draws one row per published node with an icon and a name.
	 */
	private class LandingAdapter extends ArrayAdapter<PublishedNode> {

		private int resource;

		public LandingAdapter(Context context, int resource, List<PublishedNode> items) {
			super(context, resource, items);
			this.resource = resource;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout view;
			PublishedNode item = getItem(position);
			if (convertView == null) {
				view = new LinearLayout(getContext());
				LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				vi.inflate(resource, view, true);
			}
			else {
				view = (LinearLayout) convertView;
			}
			// The last opened item gets its own background; other rows alternate by position, even
			// rows using the alternate shade.
			if(Session.highlightName.equalsIgnoreCase(Session.loadedContent.manifest.ContentID + item.getFullPath())) {
				view.setBackgroundDrawable(getContext().getResources().getDrawable(R.layout.list_item_last_viewed));
			}
			else{
				if(position % 2 == 0) {
					view.setBackgroundDrawable(getContext().getResources().getDrawable(R.layout.list_item_solid_alt));
				}
				else{
					view.setBackgroundDrawable(getContext().getResources().getDrawable(R.layout.list_item_solid_white));
				}
			}


			ImageView ivFileType = (ImageView)view.findViewById(R.id.ivFileType);
			TextView tvItemName = (TextView) view.findViewById(R.id.tvItemName);

			String itemName = item.Name;
			if(Session.loadedContent.manifest.HideFileExtensions){
				// Strips from the last dot, so "report.final.pdf" shows as "report.final"; names
				// without a dot are left as is.
				if(itemName.indexOf(".") > -1){
					itemName = itemName.substring(0, itemName.lastIndexOf("."));
				}
			}
			tvItemName.setText(itemName);

			if(item.IsDirectory) {
				ivFileType.setImageResource(R.drawable.folder);
			}
			else {
				// The icon is chosen from the full name, so hiding extensions does not change it.
				ivFileType.setImageResource(getResourceByFileName(item.Name));
			}
			return view;
		}
	}
	



}
