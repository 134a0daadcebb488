/*
 * Shows the locally stored content for one provider at a time, lets the user open, rate,
 * deactivate or delete an item, and runs downloads and server syncs behind progress dialogs.
 * Launch extras read in onCreate can start a download or open content straight away, and each open
 * runs through ContentOpener, which loads the content into Session, checks its license and then
 * either launches it or activates it with a token first. Downloads and syncs update the shared
 * dldDialog through progressHandler, while ContentOpener reports through openDialog and
 * actionHandler. Errors from any thread go to errorHandler, which shows them on the main thread.
 * Most changes end in bindProviders followed by bindData, which rebuild the spinner and the list
 * from the database.
 */
package com.zalrora.araloc.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Pair;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cisco.tklviewer.araloc.R;
import com.zalrora.araloc.async.TokenActivationAsyncTask;
import com.zalrora.araloc.components.ContentManager;
import com.zalrora.araloc.components.ContentMetadata;
import com.zalrora.araloc.components.ServerProxy;
import com.zalrora.araloc.components.Session;
import com.zalrora.araloc.data.AccountRow;
import com.zalrora.araloc.data.ClientRow;
import com.zalrora.araloc.data.ContentRow;
import com.zalrora.araloc.data.DatabaseHelper;
import com.zalrora.araloc.objects.ClientPreferences;
import com.zalrora.araloc.objects.ContentAttribute;
import com.zalrora.araloc.objects.ContentIDItem;
import com.zalrora.araloc.objects.ContentIDListResponse;
import com.zalrora.araloc.objects.RateContentRequest;
import com.zalrora.araloc.support.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

/**********************************************************************
 * This view is responsible for rendering all the content from the *
 * client side database based on the content loaded into memory.      *
 **********************************************************************/

public class Content extends LaunchActivity {
	
	// Private Enums
	// 
	private enum MenuAction {
		/**
		 * Context menu item IDs are these ordinals, and onContextItemSelected maps an ID back with
		 * values()[id], so reordering the constants changes which action a menu item runs.
		 */
		View {
			public String toString() { return "View Content"; } },
		RateUp {
			public String toString() { return "Rate Up"; } },
		RateDown {
			public String toString() { return "Rate Down"; } },
		Deactivate {
      // The label is read from the client preferences each time the menu is built, so it follows
      // whatever preferences Session holds at that moment.
      public String toString() { return Session.appInfo.ClientPreferences.ButtonDeactivate; } },
		Delete {
			public String toString() { return "Delete Content"; } }
	}
	
	// Private Properties
	// 
	private ListView lvContent;
	/**
	 * Each spinner entry is a ClientRow, and choosing one sets clientID and clientTitle, which
	 * decide what bindData loads.
	 */
	private Spinner spnProviders;
	private View rowProviders;
	/**
	 * Shared by PackageDownloader and SyncUserWithServerHelper; whichever task starts last owns
	 * it, and progressHandler always updates this instance.
	 */
	private OpenDialog dldDialog;
	/**
	 * Created by each ContentOpener run and updated through actionHandler while the license is
	 * checked.
	 */
	private ProgressDialog openDialog;
	private TextView tvNoContent;
	private File sdCard;
	private String sdCardDirectory;
	private String clientID;
	private String clientTitle;
	/**
	 * Set in onPause so that onResume rebinds only when coming back to the screen, not on the
	 * first resume after onCreate, which has already bound the views.
	 */
	private Boolean isPaused = false;
	/**
	 * Number of providers last bound to the spinner; bindProviders compares against it so the
	 * adapter, and with it the current selection, is rebuilt only when the count changes.
	 */
	private int providerCount = 0;
	/**
	 * Written by onCreate from the launch extras or by the downloadContent worker thread, and read
	 * by PackageDownloader.onPreExecute as the progress dialog maximum; zero means the size is
	 * unknown.
	 */
	private int packageSize;
	
	// Lifecycle Events
	// 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// When Session.error is set the activity creates no views at all, so every later step that
		// touches a view depends on this check having passed.
		super.onCreate(savedInstanceState);
			
	  // Only set up the view when no fatal error is pending
    // 
    if (Session.error == null) {
  		setContentView(R.layout.content);
  		setTitle("Content");
  		
  		// Wire up the list view to render content for providers
  		// 
  		rowProviders   = this.findViewById(R.id.rowProviders);
  		spnProviders   = (Spinner)findViewById(R.id.spnProviders);
  		tvNoContent    = (TextView)findViewById(R.id.tvNoContent);
  		lvContent      = (ListView)findViewById(R.id.lvContent);
  		
  		// Wire up a handler for selected clients (providers) 
  		// 
  		spnProviders.setOnItemSelectedListener(new OnItemSelectedListener() {
                                             	    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                                             	      // Reading the row back from the spinner at the
                                             	      // selected position keeps clientID and clientTitle
                                             	      // matched to the same provider before bindData
                                             	      // reloads the list.
                                             	      clientID = ((ClientRow)spnProviders.getItemAtPosition(pos)).clientID;
                                             	      clientTitle = ((ClientRow)spnProviders.getItemAtPosition(pos)).clientTitle;
                                             	      bindData();
                                             	    }
                                             	  
                                             	    public void onNothingSelected(AdapterView<?> parent) {}
                                             });
          
  		// Wire up the context menu that is rendered for a selected row from the content listview
  		// 
  		lvContent.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
		        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		          AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		          // info.position indexes the list adapter, so the row is the same ContentRow that
		          // getView drew.
		          ContentRow content = (ContentRow)lvContent.getItemAtPosition(info.position);
		          
		          menu.setHeaderTitle(content.contentTitle);
		          
		          // View Content
		          menu.add(0, MenuAction.View.ordinal(), 0, MenuAction.View.toString());
		          
		          // Rating buttons
		          // 
		          if (Session.appInfo.ClientPreferences.EnableRatings.equalsIgnoreCase("true")) {
		            // Rating needs a known user who has not rated yet; otherwise both items are
		            // still shown but disabled, so the menu keeps the same layout.
		            if (content.userID != null && !content.userRated)  {
 		              menu.add(0, MenuAction.RateUp.ordinal(), 0, MenuAction.RateUp.toString());
 		              menu.add(0, MenuAction.RateDown.ordinal(), 0, MenuAction.RateDown.toString());
		            } else {
		              menu.add(0, MenuAction.RateUp.ordinal(), 0, MenuAction.RateUp.toString()).setEnabled(false);
		              menu.add(0, MenuAction.RateDown.ordinal(), 0, MenuAction.RateDown.toString()).setEnabled(false);
		            }
		          }
      	  // Deactivation can be disabled in the client preferences
      	  // 
            if (content.isActivated(getApplicationContext())) {
              // Deactivate appears only for activated content, and only when the preference is the
              // string "true" in any case.
              if (Session.appInfo.ClientPreferences.EnableContentDeactivation.equalsIgnoreCase("true"))
                menu.add(0, MenuAction.Deactivate.ordinal(), 0, MenuAction.Deactivate.toString());
            }
            
            // Delete is always offered, whatever the ratings and activation settings.
            menu.add(0, MenuAction.Delete.ordinal(), 0, MenuAction.Delete.toString());
		        
		      }});
  		
  		// Wire up the list items to display the content when selected
  		// 
  		lvContent.setOnItemClickListener(new OnItemClickListener() {
  		                                   public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
  		                                     ContentRow content = (ContentRow)lvContent.getItemAtPosition(position);
  		                                     
  		                                     // Streaming content opens from its server URL,
  		                                     // packaged content from its local file; either way
  		                                     // ContentOpener receives a path and a content ID.
  		                                     if (content.isStreaming()) {
  		                                       
  		                                       new ContentOpener().execute(new String[] { content.serverUrl, content.contentID });
  		                                     } else {
  		                                       
  		                                       new ContentOpener().execute(new String[] { content.packageFilePath, content.contentID });
  		                                     }
  		                                     // The tapped row's label is redrawn at once so its
  		                                     // expiry or activation state is current without
  		                                     // rebuilding the whole list.
  		                                     updateContentLabel(content, v);
  		                                     lvContent.postInvalidate();
  		                                   }
  		                                });
  		
  		// Get SD Card directory for thumbnail lookup
  		// 
  		sdCard = Utils.getSDCardDirectory(getApplicationContext());
  		// When no SD card directory is found, sdCardDirectory stays null and thumbnail lookups in
  		// getView just find no file.
  		if (sdCard != null) {
  		  sdCardDirectory = sdCard.getAbsolutePath();
  		}
  		
  		// Bind the providers and data to the view
  		// 
  		bindProviders();
  		
  		// Extract possible launching bundle field directives
  		// 
  		Intent intent = getIntent();
  		Bundle  data = intent.getExtras();
  		
  	  // The checks below are separate ifs, so one bundle can trigger a package download, an
  	  // authToken open and a filter or path open one after another.
  	  if (data != null) {
  	    
  	    if (data.containsKey("downloadPackage")) {
  	      
  	      // Each failed precondition in this branch returns from onCreate, which also skips the
  	      // authToken and filter handling further down.
  	      if (!Utils.isInternetConnected(this)) {
      	    Utils.popUpMessage(this, "You must be connected to the internet to download this package.");
      	    return;
    	    }
  	      
  	      String token = data.getString("token");
          String packageUrl = data.getString("contentUrl");
          
          if (data.getString("contentSize") != null) {
            // contentSize comes in as a string; a value that is not an integer throws
            // NumberFormatException here.
            packageSize = Integer.parseInt(data.getString("contentSize"));
            
            String err = ContentManager.checkIfSpaceAvailable(packageSize);
            
            if (err != null) {
              Utils.popUpMessage(this, "Not enough room on the device to download the package");
              return;
            }
          } else {
            packageSize = 0;
          }
          
          String cookieData = data.getString("contentUrlCookie");
          
          // A download started from the launch extras requires cookie data, which is later handed
          // to ContentManager.downloadPackage as the authentication cookie.
          if (cookieData == null) {
            Utils.popUpMessage(this, "You must pass in cookie data to use download authentication!");
            return;
          }

          new PackageDownloader(this, token, cookieData).execute(new String[] { packageUrl });
      		}
  	    // Open content from application
        // 
  	    if (data.containsKey("authToken")) {
  	      // The package comes in as a File stored under EXTRA_STREAM, and the token is kept so
  	      // ContentOpener can activate the content after loading it.
  	      File aralocPackage = (File)data.get(Intent.EXTRA_STREAM);
          String token = data.getString("token");
          
          new ContentOpener(token).execute(new String[] { aralocPackage.getAbsolutePath(), null });        
  	    }
  	    
  			if (data.containsKey("filter")) {
  			  String parseIntentString = intent.getExtras()
                                         .getString("filter")
                                         .replace(getString(R.string.url_prefix) + "://", "");
  				
  				Uri intentUri = Uri.parse(parseIntentString.replace("http//", "http://")
                                                   .replace("https//", "https://"));
  				String intentUrl = intentUri.toString();
  				
  				// File URLs open the local path with the scheme removed, and URLs ending in .impx
  				// or .araloc are treated as packages to download.
  				if (intentUrl.startsWith("file://")) {
  						
    					// Open a local file
    					// 
    				  new ContentOpener().execute(new String[] { intentUrl.replace("file://", ""), null });
    					
  				} else if (intentUrl.endsWith(".impx") || intentUrl.endsWith(".araloc")) {
  				  
  				    downloadContent(intentUrl);
  				} else {
  					String serverUrl = intentUri.getScheme() + "://" + intentUri.getAuthority() + "/";
  					String contentID = intentUri.getLastPathSegment();
  					
          new ContentOpener().execute(new String[] { serverUrl, contentID });
  				}
  			} else if (data.containsKey("packageFilePath") && data.containsKey("contentID")) {
  				
  			  new ContentOpener().execute(new String[] { data.getString("packageFilePath"), data.getString("contentID") });
  			} else if (data.containsKey("serverUrl") && data.containsKey("contentID")) {
  				
          new ContentOpener().execute(new String[] { data.getString("serverUrl"), data.getString("contentID") });
  			} else if (data.containsKey("packageUrl")) {
  				String packageUrl = data.getString("packageUrl");
  					// Unlike the downloadPackage branch, this path has no size or cookie data, so
  					// downloadContent asks for the size first and the download runs without a
  					// cookie.
  					downloadContent(packageUrl);
  			}
  		}
    }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		isPaused = true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (isPaused) {
			// A manifest in Session means content was opened while away from this screen, so its
			// provider becomes the current one before the rebind.
			if (Session.loadedContent.manifest != null) {
				this.clientID    = Session.loadedContent.manifest.ClientID;
				this.clientTitle = Session.loadedContent.manifest.ClientTitle;
			}
			bindProviders();
    	bindData();
    	isPaused = false;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
    // Dismissing both dialogs here stops an open dialog from outliving the activity's window.
    if (openDialog != null) {
      openDialog.dismiss();
    }
		if (dldDialog != null) {
			dldDialog.dismiss();
		}
	}
 
  
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();		
		inflater.inflate(R.layout.content_menu, menu);

		// The sync action is kept only when the preference is "true" in any case; in every other
		// case the item is removed from the inflated menu.
		if (!Session.appInfo.ClientPreferences.DisplayContentSyncButton.equalsIgnoreCase("true")) {
			menu.removeItem(R.id.itemSync);
		}
		
    return true;
	}
	
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    
  	boolean bHandled = true;
  	
    switch(item.getItemId()) {
    	case R.id.itemSync:
    		if (Utils.isInternetConnected(this)) {
          // Only the first stored account is synced; with no accounts the user is told to add one,
          // and the helper is closed in both cases.
          DatabaseHelper dh = new DatabaseHelper(getApplicationContext());
          
          AccountRow account  = null;
          List<AccountRow> accounts = dh.accounts.getAll();
          
          if (accounts.size() > 0) {
            account = accounts.get(0);
          }
          
          // Sync the account with server
          // 
          if (account != null) {
            // SyncUserWithServer fetches the server's content ID list for this user and then hands
            // it to SyncUserWithServerHelper.
            new SyncUserWithServer().execute(new String[] { account.userID });
          } else {
            Utils.popUpMessage(this, "You must add an account before you can sync!");
          }
          
          dh.close();
      	} else {
      	  Utils.popUpMessage(this, "You must be connected to the internet to sync!");
      	}
    		break;
  		default:
  			// Items this activity does not handle go to the parent class, whose result is returned
  			// as is.
  			bHandled = super.onOptionsItemSelected(item);
    }

    return bHandled;
 }
	
  // Private methods
  // 
	private void bindProviders() {
    // Providers are the client rows in the database, and every row is shown in the spinner.
    DatabaseHelper dh = new DatabaseHelper(getApplicationContext());
    List<ClientRow> providers = dh.clients.getAll();
    
    // Only re-bind the providers if necessary
    if (providers.size() != providerCount) {
      ArrayAdapter<ClientRow> data = new ArrayAdapter<ClientRow>(this, android.R.layout.simple_spinner_item, providers);
      data.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      spnProviders.setAdapter(data);
      // The count is read back from the spinner after the new adapter is set, so it matches what
      // the user can choose from.
      providerCount = spnProviders.getCount();
    }
    
    if (providerCount > 0) {
      // The current spinner selection replaces clientID and clientTitle whenever there is at least
      // one provider.
      clientID    = ((ClientRow)spnProviders.getSelectedItem()).clientID;
      clientTitle = ((ClientRow)spnProviders.getSelectedItem()).clientTitle;
      rowProviders.setVisibility(View.VISIBLE);
      tvNoContent.setVisibility(View.GONE);
    } else {
      // With no providers the selector row is hidden and the "no content" text takes focus
      // instead.
      rowProviders.setVisibility(View.GONE);
      tvNoContent.setVisibility(View.VISIBLE);
      tvNoContent.requestFocus();
    }
    
    dh.close();
  }
	
	/**
	 * Relies on clientID having been set by bindProviders or the spinner listener; the list is
	 * rebuilt from the database on every call.
	 */
	private void bindData() {
	  setTitle(this.clientTitle);
		DatabaseHelper dh = new DatabaseHelper(getApplicationContext());
		List<ContentRow> content = dh.content.getByClientID(this.clientID);
		// The helper is closed before the adapter is built because the returned list is all
		// getView needs.
		dh.close();
		ContentAdapter   adapter = new ContentAdapter(this, R.layout.content_items, content);
		lvContent.setAdapter(adapter);
		
		// A selector with fewer than two providers offers no choice, so its row is hidden.
		if (spnProviders.getCount() < 2)
		  rowProviders.setVisibility(View.GONE);
	}
	
	/**
	 * deleteLicense decides whether the license goes along with the content; both providers and
	 * list are rebound because removing the last item of a provider may change what the spinner
	 * shows.
	 */
	private void deleteContent(final ContentRow content, boolean deleteLicense) {
		// Delete content from db and file
		// 
	  content.delete(getApplicationContext(), deleteLicense);
		
		// Refresh view
		// 
		bindProviders();
		bindData();
	}
	
	private void updateContentLabel(ContentRow content, View v) {
	  int messageColor;
	  int backgroundColor;
    // v is a list row, so this works both for a tapped row and for a row being built in getView.
    TextView tvLabel = (TextView)v.findViewById(R.id.tvLabel);
    ClientPreferences cp = Session.appInfo.ClientPreferences;
    String details = null;
    
    // Update content label
    if (content.expired || 
       (content.endDate.getTime() != 0 && GregorianCalendar.getInstance().getTime().after(content.endDate)) ||
       (content.activationEndDate.getTime() != 0 && GregorianCalendar.getInstance().getTime().after(content.activationEndDate))) {
      // Expired and not-activated content are shaded with the same two colors and differ only in
      // the label text taken from the client preferences.
      messageColor = 0xFFD46400;
      backgroundColor = 0xFFF48413;
      details = cp.LabelExpired;
      Utils.shadeTextView(tvLabel, messageColor, backgroundColor);
    } else if (!content.isActivated(getApplicationContext())) {
      messageColor = 0xFFD46400;
      backgroundColor = 0xFFF48413;
      details = cp.LabelNotActivated;
      Utils.shadeTextView(tvLabel, messageColor, backgroundColor);
    } else {
      messageColor = 0xFF06A203;
      backgroundColor = 0xFF1AC213;
      details = cp.LabelActivated;
      Utils.shadeTextView(tvLabel, messageColor, backgroundColor);
    }
    
    tvLabel.setText(details);
	}
  
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	  // The menu info carries the adapter position of the row the menu was opened on.
	  AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
    final ContentRow content = (ContentRow)lvContent.getItemAtPosition(info.position);
    
    // Item IDs are MenuAction ordinals set when the menu was built, so this lookup picks the
    // matching action.
    switch (MenuAction.values()[item.getItemId()]) {
    
      case View:
        // Opens the content the same way a plain tap on the row does.
        if (content.isStreaming()) {
            new ContentOpener().execute(new String[] { content.serverUrl, content.contentID });
          } else {
            new ContentOpener().execute(new String[] { content.packageFilePath, content.contentID });
          }
          break;
      case RateUp:
        new AlertDialog.Builder(this)
                   .setIcon(android.R.drawable.ic_dialog_alert)
                   .setTitle("Confirm Rate Up")
                   .setMessage("Rate Up " + content.contentTitle + "?")
                   .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int which) {
                        
                        // Save the rating to the server
                        // 
                        new Content.RatingSender(content, true).execute( new String[0] );
                        
                        // Let's update the content row to show the rating was put in
                        // 
                        DatabaseHelper dh = new DatabaseHelper(getApplicationContext());
                        // Up and down votes both store true here, because the flag records that
                        // the user has rated, not which way.
                        dh.content.updateUserRated(content.contentID, true);
                        dh.close();
                        bindData();
                      }
                   })
                   .setNegativeButton("No", null)
                   .show();
            	  
            	  break;
      case RateDown:
        new AlertDialog.Builder(this)
                   .setIcon(android.R.drawable.ic_dialog_alert)
                   .setTitle("Confirm Rate Down")
                   .setMessage("Rate Down " + content.contentTitle + "?")
                   .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int which) {
                        
                        // Save the rating to the server
                        // 
                        new Content.RatingSender(content, false).execute( new String[0] );
                        
                        // Let's update the content row to show the rating was put in
                        // 
                        DatabaseHelper dh = new DatabaseHelper(getApplicationContext());
                        // Marking the row rated hides the rating items for it the next time its
                        // context menu is built.
                        dh.content.updateUserRated(content.contentID, true);
                        dh.close();
                        bindData();
                      }
                   })
                   .setNegativeButton("No", null)
                   .show();
            	  break;
      case Deactivate:
        
        // The helper stays open while the warning dialog is up; the OK and cancel listeners close
        // it.
        final DatabaseHelper dh = new DatabaseHelper(getApplicationContext());
                
        // A false result leaves the license in place and only warns that an internet connection is
        // needed to check the content in.
        if (!content.deleteLicense(getApplicationContext())) {
          new AlertDialog.Builder(this).setTitle("Warning")
                                       .setMessage("Must be connected to the internet to check in content!")
                                       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            
                                            public void onClick(DialogInterface arg0, int arg1) {
                                              dh.close();
                                            }
                                       })
                                       .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            public void onCancel(DialogInterface dialog) {
                                              dh.close();
                                            }
                                       }).show();
        } else {
          // A null activation end date records the deactivation, and invalidateViews redraws the
          // rows so the label shows the new state.
          dh.content.updateActivationEndDate(content.contentID, null);
          dh.close();
          lvContent.invalidateViews();
        }

          break;
      case Delete:
        
        final Activity activity = this;
        new AlertDialog.Builder(this)
                   .setIcon(android.R.drawable.ic_dialog_alert)
                   .setTitle("Confirm Delete")
                   .setMessage("Delete " + content.contentTitle + "?")
                   .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int which) {
                        // For activated content the DeleteLicenseWithContent preference decides
                        // whether the license goes too; content that is not activated always has
                        // its license deleted.
                        if (content.isActivated(activity)) {
                          if (Session.appInfo.ClientPreferences.DeleteLicenseWithContent.equalsIgnoreCase("true")) {
                            deleteContent(content, true);
                          } else {
                            deleteContent(content, false);
                          }
                        } else {
                          deleteContent(content, true);
                        }
                      }
                   })
                   .setNegativeButton("No", null)
                   .show();
        break;
    }
    return true;
  }
	
	/**
	 * The size query runs on a worker thread, and the result goes back to the main thread through
	 * a handler: errorHandler when space is short, downloadHandler to start PackageDownloader.
	 */
	private void downloadContent(String contentStorageUrl) {
	  final String packageUrl = contentStorageUrl;
	  
		// check if the user can download before continuing
  	new Thread(new Runnable() {
      public void run() {
        
        // Query download size before continuing
        packageSize = ContentManager.queryPackageSize(packageUrl);
        String errorMessage = ContentManager.checkIfSpaceAvailable(packageSize);
        
        if (errorMessage != null) {
          errorHandler.sendMessage( Utils.getMessage(errorMessage) );
        } else {
          downloadHandler.sendMessage( Utils.getMessage(packageUrl) );
        }
        
      }}).start();
	}
	
	// Private Adapters
	// 
  private class ContentAdapter extends ArrayAdapter<ContentRow> {

    /**
     * Layout inflated into each new row; rows are LinearLayouts so recycled views can be cast
     * back.
     */
    private int resource;
    
	  public ContentAdapter(Context context, int resource, List<ContentRow> items) {
	      super(context, resource, items);
	      this.resource = resource;
	  }
	  
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {

	      ContentRow   content = getItem(position);
	      LinearLayout   view;
        
	      // A new row is a LinearLayout with the layout inflated into it, and a recycled row is
	      // reused as is with all its fields set again below.
	      if (convertView == null) {
	          view = new LinearLayout(getContext());
	          LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	          vi.inflate(resource, view, true);
	      } else {
	        view = (LinearLayout)convertView;
	      }
        
        ImageView ivThumbnail =  (ImageView)view.findViewById(R.id.ivThumbnail);
        TextView tvContentTitle = (TextView)view.findViewById(R.id.tvContentTitle);
        TextView tvContentAttributes = (TextView)view.findViewById(R.id.tvContentAttributes);
        
	      // Let's locate the thumbnail on the SD card
        // 
	      File thumbnail = new File(sdCardDirectory + Utils.getPathSeparator() + content.contentID + Utils.getPathSeparator() + "thumbnail.png");
        
	      if (thumbnail.exists()) {
	        Uri imageUri = Uri.parse("file://" + thumbnail.getAbsolutePath());
	        
	        Bitmap bitmap = null;
	        
	        try {
	          bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
	        } catch (Exception e) {
	          e.printStackTrace();
	        }
	        // an undecodable thumbnail shows the placeholder
	        if (bitmap == null) bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.picture_not_found);
	        
	        // Get current bitmap width and convert the intended 100dp width into pixels
	        // 
	        int bmp_width = bitmap.getWidth();
	        // At a display density of 1.5, 100dp is 150 pixels, so a 300-pixel-wide bitmap gets a
	        // scale factor of 0.5.
	        float dp_width = TypedValue.applyDimension(
	            TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
	        
	        // Compute the conversion factor to get to the desired width
	        // 
	        float scale_factor = dp_width / bmp_width;
	        
	        // Scale the bitmap based on our conversion factor
	        Matrix matrix = new Matrix();
	        // The same factor on both axes keeps the aspect ratio, so a 300 by 200 bitmap becomes
	        // 150 by 100 at that density.
	        matrix.postScale(scale_factor, scale_factor);
  
	        // Create a resized copy of the bitmap for the thumbnail
	        // 
	        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bmp_width, bitmap.getHeight(), matrix, false);
	        ivThumbnail.setImageBitmap(resizedBitmap);
	        
	        ivThumbnail.setVisibility(View.VISIBLE);
	      } else {
	        ivThumbnail.setVisibility(View.GONE);
	      }
	      
	      tvContentTitle.setText(content.contentTitle);
	      
	      // Update the content label
	      // 
	      updateContentLabel(content, view);
        
        // a recycled row keeps no attributes of another item
        tvContentAttributes.setText("");
        // Attributes are stored as one string: pairs separated by "#|", key and value by "|#", so
        // "a|#1#|b|#2" gives a=1 and b=2.
        if (content.contentAttributes != null) {
          
          List<Pair<String, String>> items;
          
          ArrayList<ContentAttribute> contentAttrContainer = new ArrayList<ContentAttribute>();
          String[] contentAttributes = content.contentAttributes.split("#\\|");
          
          for(int i=0; i<contentAttributes.length; i++) {
            // Each pair must contain "|#" with a value after it; otherwise attrVals has fewer than
            // two elements and reading index 1 throws.
            String[] attrVals = contentAttributes[i].split("\\|#");  
            ContentAttribute ca = new ContentAttribute();
            ca.Key   = attrVals[0];
            ca.Value = attrVals[1];
            
            contentAttrContainer.add(ca);
          }
          
          // Session decides which attributes are shown, and how, from the MyContentListAttributes
          // preference, the parsed pairs and the activation end date.
          items = Session.parseContentAttributes(Session.appInfo.ClientPreferences.MyContentListAttributes,
                                                 contentAttrContainer,
                                                 content.activationEndDate);
            
            String attrString = "";
            
            if (items.size() > 0) {
              for(int i=0; i<items.size(); i++) {
                // Each shown attribute becomes "label <b>value</b><br/>", so two items give two
                // lines with the values in bold.
                attrString += items.get(i).first + " <b>" + items.get(i).second + "</b><br/>";
              }
              
              // Strip the trailing "<br/>"
              attrString = attrString.substring(0, attrString.length() - 5);
            }
            
            // Html.fromHtml turns the markup into styled text; an empty string clears the field.
            tvContentAttributes.setText(Html.fromHtml(attrString));
        }
	      return view;
	  }
  }
	
	/**
	 * Takes two strings: a package file path or server URL, and a content ID, which is null for a
	 * package file that has not been identified yet.
	 */
	private class ContentOpener extends AsyncTask <String, Void, Void> {
	  
    String strMessage = null;
    String token = null;
    
    public ContentOpener() {
      strMessage = null;
      token = null;
    }
    
    /**
     * The token is used only after a successful load, to activate content that is not yet
     * activated before it is launched.
     */
    public ContentOpener(String t) {
      strMessage = null;
      token = t;
    }
    
    @Override
    protected void onPreExecute() {
      openDialog = new ProgressDialog(Content.this);
      // The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it.
      openDialog.setCancelable(false);
      openDialog.setMessage("Loading Content");
      openDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      openDialog.show();
    }
    
    @Override
    protected Void doInBackground(String... params) {
      String contentPath = params[0];
      String contentID   = params[1];
      
      // Loads the content into Session and returns whether it is new to the database plus an error
      // message, which is null on success.
      Pair<Boolean, String> load = ContentManager.loadContentIntoSession(contentPath, contentID);
      
      final boolean isNewContent = load.first;
      strMessage                 = load.second;

      if (strMessage == null) {
        
        // If the content is new to the db, insert it for license validation
        // 
        if (isNewContent) {
          // New content is inserted first because license validation works from the database row.
          ContentManager.insertNewContent(Session.loadedContent);
        }
        
        // actionHandler moves the validation's status messages to the main thread and shows them
        // in openDialog while this runs.
        strMessage = ContentManager.validateLicense(Session.loadedContent, actionHandler);
      } 
      
      return null;
    }
    
    @Override
    protected void onPostExecute(Void unused) {
      if (strMessage != null) {
        // The content row may have changed, so rebind the data to the view
        // 
        bindData();
        
        // Report the error to the end-user via a dialog notification / alert
        // 
        errorHandler.sendMessage(Utils.getMessage(strMessage));
        openDialog.dismiss();
      } else {
        openDialog.dismiss();
        
        // If a token was passed in and the content isn't activated yet,
        // activate it with the token before launching
        // 
        if (token != null && !Session.isActivated()) {
          
          // Token activation runs as a separate task, and refreshHandler rebinds the providers and
          // the list when it reports back.
          TokenActivationAsyncTask tat = new TokenActivationAsyncTask(Content.this, token, refreshHandler);
          tat.execute();
        } else {
          // Successful loads with no token, or with content already activated, go to launchContent
          // from the parent class.
          launchContent(false);
        }
      }
    }
  }

  private class PackageDownloader extends AsyncTask <String, Void, String> {

    boolean hasDownloaded = false;
    String token  = null;
    String authenticationCookie = null;
    /**
     * Lets the cancel listener cancel this task; inside the anonymous listener, this refers to the
     * listener, not the task.
     */
    PackageDownloader task = this;
    Context context;
    
    /**
     * Used by downloadHandler for plain downloads; token and cookie stay null, so the opened
     * content is not token-activated.
     */
    public PackageDownloader(Context ctx) {
      this.context = ctx;
    }
    
    public PackageDownloader(Context ctx, String authToken, String authCookie) {
      this.context = ctx;
      token  = authToken;
      authenticationCookie = authCookie;
    }
    
    @Override
    protected void onPreExecute() {
      
      // Instantiate the dialog
      // 
      dldDialog = new OpenDialog(context, false);
      dldDialog.setTitle("Downloading");
      dldDialog.setMessage(Session.appInfo.ClientPreferences.DownloadingText);
      // packageSize is zero when the size is unknown, which leaves the progress bar with no range.
      dldDialog.setMax(packageSize);
      dldDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        
        // User can cancel the download if necessary
        // 
        public void onCancel(DialogInterface dialog) {
          // cancel(true) interrupts the background download, and onCancelled then removes the
          // dialog and the screen-on flag.
          task.cancel(true);
        }
      });
      
      dldDialog.setCancelButton();
      dldDialog.show();
      
      // Keep the screen from sleeping
      // 
      dldDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    
    @Override
    protected String doInBackground(String... params) {
      // progressHandler receives download progress in arg1 and sets it on dldDialog on the main
      // thread.
      Pair<Boolean, String> result = ContentManager.downloadPackage(params[0], task, progressHandler, authenticationCookie);
      hasDownloaded = result.first;
      
      if (!Utils.isNullOrEmpty(result.second)) {
        // errorHandler shows a dialog on the main thread, so a failed download can be reported
        // from this worker thread.
        errorHandler.sendMessage( Utils.getMessage(result.second) );
      }
      
      // An empty path means nothing was downloaded; onPostExecute checks hasDownloaded rather than
      // the path.
      return (hasDownloaded) ? 
          ContentManager.getPackageFilePath(params[0]) :
          "";
    }
    
    @Override
    protected void onPostExecute(String packageFilePath) {
      cleanup();
      
      if (hasDownloaded) {
        // The downloaded package opens with no content ID, and the token, if there was one,
        // activates it after loading.
        new ContentOpener(token).execute(new String[] { packageFilePath, null });
      }
    }
    
    @Override
    protected void onCancelled() {
      cleanup();
    }
    
    private void cleanup() {
      // Clear keep screen on flag and remove dialog
      dldDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      dldDialog.dismiss();
    }  
  }

  /**
   * Sends one up or down vote for a row in the background and ignores the server's reply.
   */
  private class RatingSender extends AsyncTask <String, Void, Void> {
    ContentRow content;
    boolean votedUp;
    
    public RatingSender(ContentRow c, boolean vote) {
      this.content = c;
      this.votedUp = vote;
    }
    
    @Override
    protected Void doInBackground( String... params ) {
      
      // Create a server proxy to save the rating
      // 
      ServerProxy proxy = new ServerProxy(content.serverUrl);
              
      RateContentRequest request = new RateContentRequest();
      request.ContentID = content.contentID;
      request.UserID    = content.userID;
      request.VotedUp   = votedUp;
      
      proxy.rateContent(request);
      
      return null;
    }
  }
  
  /**
   * Fetches the list of content IDs for a user ID and, if the list is not empty, starts
   * SyncUserWithServerHelper to act on it.
   */
  private class SyncUserWithServer extends AsyncTask <String, Void, ContentIDListResponse> {
    private ProgressDialog prog;
    private ContentIDListResponse contentIDListResponse = null;
    
    @Override 
    protected void onPreExecute() {
      // The dialog can be cancelled; cancelling it cancels this task, and onCancelled then
      // dismisses it.
      prog = ProgressDialog.show(Content.this, "Syncing Content", "Gathering sync information...", true, true, new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
          SyncUserWithServer.this.cancel(true);
        }
      });
    }
    
    @Override
    protected ContentIDListResponse doInBackground(String... params) {
      ServerProxy proxy = new ServerProxy(getApplicationContext().getString(R.string.server_url));
      // The response is kept in a field and null is returned, so onPostExecute reads the field and
      // not its parameter.
      contentIDListResponse = proxy.getContentIDList(params[0]);
      
      return null;
    }

    @Override
    protected void onPostExecute(ContentIDListResponse content) {
      prog.dismiss();
      
      // No response, no list or an empty list are all reported as a communication failure, and
      // nothing is synced.
      if (contentIDListResponse == null || contentIDListResponse.Content == null || contentIDListResponse.Content.isEmpty()) {
        Utils.popUpMessage(Content.this, "Failed to communicate with server!");
        return;
      }
            
      // Fire up the downloader to handle the responses
      // 
      SyncUserWithServerHelper helper = new SyncUserWithServerHelper(contentIDListResponse);
      helper.execute();
    }
    
    @Override 
    protected void onCancelled() {
      prog.dismiss();
    }
  }
  
  /**
   * Works through the server's content ID list on a worker thread: it can erase local items
   * missing from the list, then downloads, loads or refreshes the license for each ID, reporting
   * progress after each one.
   */
  private class SyncUserWithServerHelper extends AsyncTask <Void, Void, Void> {

    String errorMessage = null;
    SyncUserWithServerHelper self = null;
    ContentIDListResponse contentIDListResponse = null;
    
    public SyncUserWithServerHelper(ContentIDListResponse c) {
      contentIDListResponse = c;
    }
    
    @Override
    protected void onPreExecute() {
      // Keeps a reference to the task for the cancel listener, where this refers to the listener.
      self = this;
      dldDialog = new OpenDialog(Content.this);
      // The maximum is the number of IDs, and the counter in doInBackground goes up once per ID,
      // so a full run ends at 100 percent.
      dldDialog.setMax(contentIDListResponse.Content.size());
      dldDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
          self.cancel(true);
          // Shows that a cancel was requested; the loop stops only when it checks isCancelled
          // before the next ID.
          dldDialog.setMessage("Cancelling");
        }
      });
      
      dldDialog.setCancelButton();
      dldDialog.setTitle("Syncing Content");
      dldDialog.setForSync();
      dldDialog.show();
      
      // Keep the screen from sleeping
      // 
      dldDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    
    @Override
	  protected Void doInBackground( Void... params ) {
      
      ArrayList<ContentIDItem> contentIDs = contentIDListResponse.Content;
      
      // Create a proxy
      // 
      ServerProxy proxy = new ServerProxy(getApplicationContext().getString(R.string.server_url));
      
      // Create a common database helper
      // 
      DatabaseHelper dh = new DatabaseHelper(getApplicationContext());
      
      // Check if there is any content on the client that no longer exists on the server
      // and if so, remove it
      // 
      if (Session.appInfo.ClientPreferences.EraseExpiredContentOnSync.equalsIgnoreCase("true")) {

        // Work off the content currently shown in the list view
        // 
        ContentAdapter ca = (ContentAdapter)lvContent.getAdapter();
        
        if (ca != null) {
          for (int i=0; i<ca.getCount(); i++) {
            
            ContentRow cr = ca.getItem(i);
            boolean isWithin = false;
            
            for (ContentIDItem item : contentIDs) {
              // A row stays if any server item has its content ID; rows that match none are
              // deleted along with their license.
              if (item.ContentID.equals(cr.contentID)) {
                isWithin = true;
                break;
              }
            }
            
            if (!isWithin) {
              cr.delete(Content.this, true);
            }
          }
        }
      }
      
      int counter = 0;
      // One metadata object is reused; clear() at the start of each pass keeps values from one ID
      // out of the next.
      ContentMetadata meta = new ContentMetadata();

      for (ContentIDItem id : contentIDs) {
        
        // Bail on cancellation
        // 
        if (isCancelled()) {
          break;
        }
        
        meta.clear();
        meta.setContentPath(id.ContentID);
        meta.manifest = proxy.getManifest(id.ContentID);
        
        // A missing manifest still counts toward progress, so the bar reaches its maximum even
        // when some IDs are skipped.
        if (meta.manifest == null) {
          counter++;
          updateProgress(counter);
          
          continue;
        }
        
        ContentRow content = dh.content.get(id.ContentID);
        
        // If the server has a newer publish date, drop the local copy
        // 
        if (content != null) {
          // A newer publish date on the server deletes the local copy but keeps its license, and
          // setting content to null lets the code below fetch it again.
          if (content.latestPublishDate.before(meta.manifest.LatestPublishDate)) {
            content.delete(getApplicationContext(), false);
            content = null;
          }
        } 
        
        if (content == null) {
          
          // Instantiate the content by the distribution type
          // 
          
          if (meta.manifest.DistributionType_2.equalsIgnoreCase("Package")) {
            
            // Check if there is room for the package on the device
            // 
            String err = ContentManager.checkIfSpaceAvailable(
                ContentManager.queryPackageSize(meta.manifest.DirectDownloadUrl));
            
            // A package that does not fit is skipped silently, and still counts toward progress.
            if (err == null) {
              
              // Now finally download the package
              // 
              Pair<Boolean, String> result = ContentManager.downloadPackage(meta.manifest.DirectDownloadUrl, this, null, null);
              
              // If the package has downloaded then continue by loading the 
              // content and validating the license
              // 
              if (result.first) {
                String packageFilePath = ContentManager.getPackageFilePath(meta.manifest.DirectDownloadUrl);
                // With a null content ID the content is identified from the package file itself.
                Pair<Boolean, String> load = ContentManager.loadContentIntoMeta(meta, packageFilePath, null);
                
                syncContent(dh, meta, load);
              }
            }
          } else {
            Pair<Boolean, String> load = ContentManager.loadContentIntoMeta(meta, meta.manifest.ServerUrl, meta.manifest.ContentID);
            syncContent(dh, meta, load);
          }
        } else {
          
          // Refresh the licenses for the existing content
          // 
          meta.setContentPath(meta.manifest.ContentID);
          meta.loadLicense();
          
          ContentManager.validateLicense(meta, null);
        }
        
        counter++;
        updateProgress(counter);
      }
      
      // The single helper serves the whole loop and is closed once, after the last ID or a cancel.
      dh.close();
      return null;
	  }

    @Override
    protected void onPostExecute(Void unused) {
      if (errorMessage != null) {
        errorHandler.sendMessage( Utils.getMessage(errorMessage) );
      } 
      
      // The list is rebound here and again in cleanup's refresh, so the view reflects deletions
      // and new content.
      bindData();
      cleanup();
    }
    
    @Override
    protected void onCancelled() {
      cleanup();
    }
  
    /**
     * A Message with the count in arg1 is the form progressHandler expects for
     * dldDialog.setProgress.
     */
    private void updateProgress(int counter) {
      Message msg = new Message();  
      msg.arg1 = counter;

      progressHandler.sendMessage(msg);
    }

    /**
     * Takes the result of loadContentIntoMeta: whether the content is new and an error message;
     * any non-null message skips the content with no report.
     */
    private void syncContent(DatabaseHelper dh,
                             ContentMetadata meta,
                             Pair<Boolean, String> load) {
      
      final boolean isNewContent = load.first;
      String strMessage          = load.second;
      
      if (strMessage == null) {
        
        // If the content is new to the db, insert it for license validation
        // 
        if (isNewContent) {
          ContentManager.insertNewContent(meta);
        }
        
        // If the client has enabled auto activation then automatically
        // activate the content after download
        // 
        if (!meta.isActivated() && meta.manifest.ClientEnableAutoActivation) {
          
          // The account stored for this content's client is preferred, and the first stored
          // account is the fallback.
          AccountRow account  = dh.accounts.getByClientID(meta.manifest.ClientID);

          if (account == null) {
            
            ArrayList<AccountRow> accounts = (ArrayList<AccountRow>)dh.accounts.getAll();
            
            if (accounts.size() > 0) {
              account = accounts.get(0);
            }
          }
          
          if (account != null) {
            
            // Activate the content
            // 
            String success = ContentManager.activate(meta, account.username, account.password);
            
            // When activate returns a non-null string and the DeleteExpiredContentOnLibrarySync
            // preference is "true", the stored row and its license are deleted.
            if (success != null
                && Session.appInfo.ClientPreferences.DeleteExpiredContentOnLibrarySync.equalsIgnoreCase("true")) {
                ContentRow content = dh.content.get(meta.manifest.ContentID);
                content.delete(Session.getAppContext(), true);
            }
          }
        } else {
          ContentManager.validateLicense(meta, null);
        }
      }
    }
    
    /**
     * Called both after a normal finish and after a cancel, so the dialog and screen-on flag are
     * always released.
     */
    private void cleanup() {
      
      // Clear keep screen on flag and remove dialog
      dldDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      dldDialog.dismiss();
      refreshListView();
    }

    private void refreshListView() {
      
      // Runs on the main thread because the spinner and list can only be rebound there.
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          bindProviders();
          bindData();
        }
      });
    }
  }
  
	// Private handlers
	// 
	private Handler actionHandler = new Handler() {
                                    	    // Handlers created at field initialisation attach to
                                    	    // the main thread's looper, so messages sent from
                                    	    // worker threads are handled on the main thread.
                                    	    @Override 
                                    	    public void handleMessage(Message msg) {
                                    	    	// Status messages from license validation replace
                                    	    	// the text in the loading dialog.
                                    	    	openDialog.setMessage(Utils.getString(msg));
                                    	    }
                                    	};
	
	private Handler errorHandler = new Handler() {
                                    	    @Override 
                                    	    public void handleMessage(Message msg) {
                                    	      // Each message opens its own alert, so several
                                    	      // errors in a row produce stacked dialogs.
                                    	      new AlertDialog.Builder(Content.this)
                                    	          .setIcon(android.R.drawable.ic_dialog_alert)
                                    	          .setTitle("Error")
                                    	          .setMessage(Utils.getString(msg))
                                    	          .setPositiveButton("OK", null)
                                    	          .show();
                                    	    }
                                    	};
  
  private Handler downloadHandler = new Handler() {
    @Override 
    public void handleMessage(Message msg) {
      // The message carries only the package URL; by the time it arrives, packageSize has already
      // been set by the size query.
      String packageUrl = Utils.getString(msg);
      new PackageDownloader(Content.this).execute(new String[] { packageUrl });
    }
  };
  
  private Handler progressHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
        // arg1 is bytes downloaded for a package download, or items done during a sync, matching
        // whichever max the current dldDialog was given.
        dldDialog.setProgress(msg.arg1);
    }
  };

  private Handler refreshHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      // Sent by TokenActivationAsyncTask once token activation finishes, so the providers and list
      // show the new activation state.
      bindProviders();
      bindData();
    }
  };
  
}
