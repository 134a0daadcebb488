/*
 * Shows a browsable, paged library of groups and content items for the stored accounts, fetched
 * from the server. onResume fills the provider spinner from the database and starts a Loader task
 * when the first account differs from the last one loaded. Loader fetches page one in the
 * background and posts to bindItemsHandler, which pushes a new PagingListView onto the
 * ViewFlipper. Scrolling near the end of the top list makes EndlessScrollListener raise pageNum
 * and start a Pager task, which appends that page to the same list. Opening a group, searching or
 * re-sorting loads a new list, and the back key pops the flipper and restores the query and paging
 * fields from the list that becomes top.
 */
package com.zalrora.araloc.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.cisco.tklviewer.araloc.R;
import com.zalrora.araloc.components.ImageCache;
import com.zalrora.araloc.components.ServerProxy;
import com.zalrora.araloc.components.Session;
import com.zalrora.araloc.data.AccountRow;
import com.zalrora.araloc.data.DatabaseHelper;
import com.zalrora.araloc.data.ImageLoadData;
import com.zalrora.araloc.objects.ContentAccessItem;
import com.zalrora.araloc.objects.ContentAccessResponse;
import com.zalrora.araloc.objects.Group;
import com.zalrora.araloc.support.Utils;

import java.util.ArrayList;
import java.util.List;

public class Library extends AralocActivity {
	
	/**
	 * Only Loader shows this dialog, and it doubles as a busy flag: loadItems and addItems start
	 * no task while it is showing, so a request made during a full load is dropped.
	 */
	private ProgressDialog dlgLoading;
	private View viewMain, viewProviders;
	private Spinner spnProviders;
	private TextView tvNoInternet, tvNoAccounts, tvNoItems;
	private ViewFlipper flipper;
	private LinearLayout llSearch;
	private EditText etSearch;
    private Button btnSearch, btnSort, btnRetryConnection;
    
    /**
     * Rows of the most recent full load: groups first (unless searching), then content; the list
     * built from it stores this same reference in its items field, which the back key restores.
     */
    private ArrayList<LibraryItem> items;
    /**
     * groupID null means the top level of the selected account; direction is "asc" or "desc";
     * search holds the trimmed query and is empty while browsing.
     */
    private String groupID, sort = "title", direction = "asc", search = "";
    /**
     * pageSize is sent with every request; Loader recomputes maxPageNum from the server total, so
     * the initial 5 only matters before the first load. pageNum is the page the next Pager request
     * asks for.
     */
    private int pageSize = 30, pageNum = 1, maxPageNum = 5;
    /**
     * When true, the next list built by bindItemsHandler replaces the current top list instead of
     * stacking on it; the handler clears it after use and the back key resets it.
     */
    private boolean doNotKeepViewFlag = false;
	/**
	 * True while search results are the top list: Loader then skips groups, a further search
	 * replaces the results instead of stacking, and back clears the query.
	 */
	private boolean searchFlag = false;
	
	//Keeps track of the last loaded account. If that account changes, we reload items below
	private String lastKnownAccount = null;	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.library);
        
        setTitle("Library");

        dlgLoading = new ProgressDialog(this);
        
        //Get controls references
        viewMain = findViewById(R.id.viewMain);
        viewProviders = findViewById(R.id.viewProviders);
        spnProviders = (Spinner) findViewById(R.id.spnProviders);
        tvNoInternet = (TextView) findViewById(R.id.tvNoInternet);
        tvNoAccounts = (TextView) findViewById(R.id.tvNoAccounts);
        tvNoItems = (TextView) findViewById(R.id.tvNoItems);
        flipper = (ViewFlipper) findViewById(R.id.flipper);
        llSearch = (LinearLayout) findViewById(R.id.llSearch);
        etSearch = (EditText) findViewById(R.id.etSearch);
        btnSearch = (Button) findViewById(R.id.btnSearch);
        btnSort = (Button) findViewById(R.id.btnSort);
        btnRetryConnection = (Button) findViewById(R.id.btnRetryConnection);
        
        etSearch.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Run the search when the "enter" key is pressed
		        // one press delivers a key down and a key up: search on the down only
		        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
		          search();
		          // Returning false here as well still lets the EditText handle the key itself.
		          return false;
		        }
		        return false;
			}
        	
        });
        
        btnSearch.setOnClickListener(new View.OnClickListener() {
	        	@Override
				public void onClick(View v) {
	        		search();
				}
        });
        
        // The sort dialog is rebuilt on each click; its sort choices are the client preference
        // string split on commas, so "title,date" would give two entries.
        btnSort.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		
        		final Context context = Library.this;

        		LayoutInflater inflater = (LayoutInflater) context
    	        .getSystemService(LAYOUT_INFLATER_SERVICE);
    	View layout = inflater.inflate(R.layout.search_dialog,
    	                               (ViewGroup) findViewById(R.id.layout_root));

    	final Button btnDialogSave = (Button) layout.findViewById(R.id.btnDialogSave);
    	final Button btnDialogCancel = (Button) layout.findViewById(R.id.btnDialogCancel);
    	final Spinner spSortItems = (Spinner) layout.findViewById(R.id.spSortItems);
    	final Spinner spDirectionItems = (Spinner) layout.findViewById(R.id.spDirectionItems);
    	
    	String searchPrefs = Session.appInfo.ClientPreferences.ViewerSearchQuery;
    	String[] searchItemList = searchPrefs.split(",");
    	String[] directions = {"Ascending", "Descending"};
    	
        ArrayAdapter<String> sortItemsAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, searchItemList);
        ArrayAdapter<String> directionAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, directions); 

        sortItemsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        directionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        spDirectionItems.setAdapter(directionAdapter);
        // Any direction other than "asc" selects Descending.
        if (direction.equalsIgnoreCase("asc")) {
        	spDirectionItems.setSelection(0);
        }
        else spDirectionItems.setSelection(1);
        
        spSortItems.setAdapter(sortItemsAdapter);
        // The match is exact and case-sensitive; if sort matches no entry, the spinner keeps its
        // first entry, and Save then switches sort to that entry.
        for (int i = 0; i < searchItemList.length; i++) {
        	if (searchItemList[i].equals(sort)) {
        		spSortItems.setSelection(i);
        		break;
        	}
        }
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	builder.setView(layout);
    	final AlertDialog alertDialog = builder.create();
    	alertDialog.setTitle("Search Options");
    	
    	alertDialog.show();
        		
        		btnDialogSave.setOnClickListener(new View.OnClickListener() {
        	        @Override
        	         public void onClick(View v) {
        	        	
        	         sort = spSortItems.getSelectedItem().toString();
        	         
        	         if (spDirectionItems.getSelectedItem().toString().equalsIgnoreCase("Descending")) {
        	        	 direction = "desc";
        	         }
        	         else direction = "asc";
        	         
        	         alertDialog.dismiss();
        	         
        	         // Setting the flag before loadItems makes the re-sorted list replace the
        	         // current top list: a stack of [root, groupA] becomes [root, groupA
        	         // re-sorted], so back returns to root.
        	         doNotKeepViewFlag = true;
        	         loadItems();
        	        }
        	    });
        		
        		btnDialogCancel.setOnClickListener(new View.OnClickListener() {
        	        @Override
        	         public void onClick(View v) {
        	         alertDialog.dismiss();
        	        }
        	    });
        		
        } });
        
        spnProviders.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        	
        	@Override
        	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        		// Choosing another provider clears groupID and every stacked list, so the new
        		// account loads from its top level and back never returns to the previous
        		// account's lists.
        		groupID = null;
        		flipper.removeAllViews();
        		loadItems();
        	}
        	
        	@Override
        	public void onNothingSelected(AdapterView<?> parent) {
        		return;
        	}
        	
        });
	}
	
	/**
	 * Blank queries (after trimming) are ignored and leave the current list in place. A first
	 * search stacks its results above the browsed list so back returns to it; a search while
	 * results are shown sets doNotKeepViewFlag so the new results replace the old ones.
	 */
	private void search() {
		search = etSearch.getText().toString().trim();
		
		if (!search.equals("")) {
	       	 if (searchFlag){
	     		 doNotKeepViewFlag = true;
	  		 }
	  		 
	  		 InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	  		 imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
	  		 
	  		 searchFlag = true;
	  		 loadItems();
		}
	}
	
	/**
	 * Runs on each return to the activity and again from the retry button. With a connection it
	 * reloads only when the first stored account's clientTitle differs from lastKnownAccount, or
	 * all accounts were removed since the last load; otherwise the existing list stack is kept.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		//Hide retry connection button
		btnRetryConnection.setVisibility(View.GONE);
		
		//Hide or show components depending on internet connection status
		if (!Utils.isInternetConnected(this)) {
			viewProviders.setVisibility(View.GONE);
			tvNoInternet.setVisibility(View.VISIBLE);
			flipper.setVisibility(View.GONE);
		} else {
			tvNoInternet.setVisibility(View.GONE);
			flipper.setVisibility(View.VISIBLE);
			
			// The database is opened just long enough to read the accounts and is closed before
			// any loading starts.
			DatabaseHelper dh = new DatabaseHelper(getApplicationContext());
			List<AccountRow> accounts = dh.accounts.getAll();
			dh.close();
			if (accounts.size() > 0) {
				//If there is only one account or more but the first item is different to the last loaded account
				final AccountRow account = accounts.get(0);
				// A failed Loader sets lastKnownAccount to null, so this branch also runs again on
				// the next resume or retry.
				if (lastKnownAccount == null || !lastKnownAccount.equals(account.clientTitle)) {
					bindProviders();
					flipper.removeAllViews();
					lastKnownAccount = account.clientTitle;
					loadItems();
				}
			}
			else if (accounts.size() == 0 && lastKnownAccount != null) {
				//If there is zero accounts but a LastKnownAccount string is set we need to bind providers
				bindProviders();
				flipper.removeAllViews();
				lastKnownAccount = null;
				loadItems();
			}
			else {
				// No accounts and nothing loaded before: only the notice is shown; loadItems hides
				// it again once a load starts.
				tvNoAccounts.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses the loading dialog if a Loader is still running when the activity is
		// destroyed.
		if (dlgLoading.isShowing()) {
			dlgLoading.dismiss();
		}
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.layout.tab_menu, menu);
		return true;
	}
	
	/**
	 * Back pops one list only while more than one is stacked and the flipper is shown; with a
	 * single list it falls through to the default back handling.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0
                && flipper.getVisibility() != View.GONE
                && flipper.getChildCount() > 1) {
        	
        	tvNoItems.setVisibility(View.GONE);
        	if (searchFlag) {
        		searchFlag = false;
        		search = "";
        	}

        	// showPrevious runs first so the list below is displayed before the old top list is
        	// removed from the end of the flipper.
        	flipper.showPrevious();
        	flipper.removeViewAt(flipper.getChildCount() - 1);

        	doNotKeepViewFlag = false;

        	// The query and flag are cleared, so the next Loader browses by groupID again instead
        	// of searching.
        	etSearch.setText("");

        	// The activity fields are restored from the new top list, so later paging, sorting and
        	// group opening continue from that list's state; its pageNum counts the pages already
        	// appended to it.
        	groupID = ((PagingListView)flipper.getChildAt(flipper.getChildCount() - 1)).groupID;
        	sort = ((PagingListView)flipper.getChildAt(flipper.getChildCount() - 1)).sort;
        	direction = ((PagingListView)flipper.getChildAt(flipper.getChildCount() - 1)).direction;
        	items = ((PagingListView)flipper.getChildAt(flipper.getChildCount() - 1)).items;
        	pageNum = ((PagingListView)flipper.getChildAt(flipper.getChildCount() - 1)).pageNum;
        	maxPageNum = ((PagingListView)flipper.getChildAt(flipper.getChildCount() - 1)).maxPageNum;

            handled = true;
        } else {
        	handled = super.onKeyDown(keyCode, event);
        }
        return handled;
	}
	
	/**
	 * Refills the provider spinner from the database; the bar stays INVISIBLE until
	 * setVisibilityHandler decides after a load whether to show it. With no accounts the bar is
	 * removed and the empty-list notice shown.
	 */
	private void bindProviders() {
		viewProviders.setVisibility(View.INVISIBLE);
		tvNoItems.setVisibility(View.GONE);
		
		DatabaseHelper dh = new DatabaseHelper(getApplicationContext());
		List<AccountRow> accounts = dh.accounts.getAll();
		dh.close();
		
		ArrayAdapter<AccountRow> providerAdapter = new ArrayAdapter<AccountRow>(this, android.R.layout.simple_spinner_item, accounts);
		providerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnProviders.setAdapter(providerAdapter);
		if (accounts.size() == 0) {
			viewProviders.setVisibility(View.GONE);
			tvNoItems.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Starts a Loader for page one of the current groupID, search and sort. viewMain stays hidden
	 * until setVisibilityHandler shows it after the task ends.
	 */
	private void loadItems() {
		tvNoAccounts.setVisibility(View.GONE);
		llSearch.setVisibility(View.VISIBLE);
		if (!dlgLoading.isShowing()) {
			viewMain.setVisibility(View.INVISIBLE);
			new Loader().execute();
		}
	}
	
	/**
	 * Called only from EndlessScrollListener after it raised pageNum; nothing starts while a full
	 * load is running.
	 */
	private void addItems() {
		if (!dlgLoading.isShowing()) {
			new Pager().execute();
		}
	}
	
	/**
	 * Fetches page one for the selected account and posts the result to bindItemsHandler, which
	 * builds a new list; a failed request is recorded in failedToLoad and handled in onPostExecute
	 * on the UI thread.
	 */
	private class Loader extends AsyncTask<String, Void, Void> {

		private boolean failedToLoad;
		
		@Override
	    protected void onPreExecute() {
			// Not cancelable, so it stays up for the whole load; its showing state is what
			// loadItems and addItems check.
			dlgLoading.setCancelable(false);
			dlgLoading.setMessage("Loading");
			dlgLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dlgLoading.show();
			failedToLoad = false;
	    }
		
		@Override
	    protected Void doInBackground(String... params) {
			ServerProxy proxy = new ServerProxy(getApplicationContext().getString(R.string.server_url));
	    	final AccountRow account = (AccountRow) spnProviders.getSelectedItem();
	    	// With no account selected no request is made and no list is added; only the view
	    	// visibility is restored.
	    	if (account == null) {
	    		setVisibilityHandler.sendEmptyMessage(0);
	    	}
	    	else {
	    		ContentAccessResponse response;
	    		// An empty query browses groupID; a non-empty query sends no group ID.
	    		if (search.equals("") || search == null) {
	    			// Always page 1: a full load restarts paging, and pageNum is reset to match
	    			// below.
	    			response = proxy.getContentAccess(account.userID, groupID, search, sort, direction, pageSize, 1);
	    		} else {
	    			response = proxy.getContentAccess(account.userID, null, search, sort, direction, pageSize, 1);
	    		}
	    		if (response != null) {
	    			
	    			items = new ArrayList<LibraryItem>();
	    			
	    			// Search results list content only; group rows appear only when browsing.
	    			if (!searchFlag) {
		    			for (Group group : response.Groups){
		    				items.add(new LibraryItem(group, null));
		    			}
	    			}
	    			
	    			for (ContentAccessItem content : response.Content) {
	    				items.add(new LibraryItem(null, content));
	    			}
	    			
	    			pageNum = 1;
	    			// Ceiling division of the total by pageSize: 65 items give 65 / 30 = 2 plus 1
	    			// for the remainder 5, so 3 pages; exactly 60 gives 2; 0 gives 0, which stops
	    			// all paging.
	    			maxPageNum = response.ContentTotalCount / pageSize;
	    			if ((response.ContentTotalCount % pageSize) != 0) maxPageNum += 1;
	    			
	    			// The handler's default branch (what 0) builds the list on the UI thread from
	    			// the items, groupID, sort, direction and paging fields set here.
	    			bindItemsHandler.sendEmptyMessage(0);
	    		} else {
	    			failedToLoad = true;
					//Clearing LastKnownAccount so the items will be loaded again when success
					lastKnownAccount = null;
	    		}
	    	}
	    	return null;
	    }
		
		@Override
	    protected void onPostExecute(Void voids) {
			// Runs on success and failure alike, so viewMain becomes visible again after loadItems
			// hid it.
			setVisibilityHandler.sendEmptyMessage(0);
			dlgLoading.dismiss();
			if (failedToLoad) {
				// On failure the search bar is hidden and the retry button shown; the existing
				// list stack stays as it was.
				llSearch.setVisibility(View.GONE);
				btnRetryConnection.setVisibility(View.VISIBLE);
				btnRetryConnection.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Recall onResume which will reload the providers if a connection exists
						onResume();
					}
				});
				btnRetryConnection.invalidate();
				
				messageHandler.sendMessage(Utils.getMessage("Error communicating with server. Check your internet connection."));
			}
	    }
	}
	
	/**
	 * Fetches page pageNum for the same query as the top list and appends it through
	 * bindItemsHandler. It does not show dlgLoading; repeat requests are held off by the scroll
	 * listener being detached while the placeholder row is present.
	 */
	private class Pager extends AsyncTask<String, Void, Void> {
		
		@Override
	    protected void onPreExecute() {
			
	    }
		
		@Override
	    protected Void doInBackground(String... params) {
			
			// addProgressBar appends a null/null placeholder row, shown as "Loading More Content".
			// It also detaches the scroll listener so no second page request starts while this one
			// runs.
			bindItemsHandler.sendEmptyMessage(addProgressBar);
			
	    	ServerProxy proxy = new ServerProxy(getApplicationContext().getString(R.string.server_url));
	    	final AccountRow account = (AccountRow) spnProviders.getSelectedItem();
	    	
	    	ContentAccessResponse response;
    		if (search.equals("") || search == null) {
    			response = proxy.getContentAccess(account.userID, groupID, search, sort, direction, pageSize, pageNum);
    		} else {
    			response = proxy.getContentAccess(account.userID, null, search, sort, direction, pageSize, pageNum);
    		}
    		if (response == null) {
    			messageHandler.sendMessage(Utils.getMessage("Error communicating with server. Check your internet connection."));
    		} else {
    			Message updateMsg = new Message();
	    		updateMsg.what = updateListViewFlag;
	    		updateMsg.obj = response;
	    		
	    		// updateListViewFlag appends the page to the adapter of the top list view.
	    		// removeProgressBar then removes the placeholder and attaches a fresh
	    		// EndlessScrollListener, whose counters start at zero.
	    		bindItemsHandler.sendMessage(updateMsg);
	    		// Both messages go to one handler in this order, so the page is appended before
	    		// the placeholder is removed and the new listener attached, and that listener sees
	    		// the larger row count.
	    		bindItemsHandler.sendEmptyMessage(removeProgressBar);
    		}
    		return null;
	    }
	}
	
	/**
	 * Requests the next page when the user scrolls to within one row of the end. loading starts
	 * true and turns false at the first callback that has visible rows and a total above
	 * previousTotal, so a list not yet laid out cannot trigger a load.
	 */
	private class EndlessScrollListener implements AbsListView.OnScrollListener {

        private int previousTotal = 0;
        private boolean loading = true;
        
        public EndlessScrollListener() {
        }
        
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (loading) {
                        if (visibleItemCount != 0 && totalItemCount > previousTotal) {
                                loading = false;
                                previousTotal = totalItemCount;
                        }
                }
                
                // Example: with 30 rows and 10 visible, 30 - 10 <= firstVisibleItem + 1 needs
                // firstVisibleItem of at least 19. With maxPageNum 3, pageNum goes 1 to 2 and 2 to
                // 3, so pages 2 and 3 are fetched and then paging stops.
                if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + 1) && pageNum < maxPageNum) {
                        // Raised before addItems so Pager asks for the next page; loading = true
                        // then blocks further triggers from this listener until the page arrives
                        // and a fresh listener is attached.
                        pageNum++;
                        addItems();
                        loading = true;
                }
        }

        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
	}
	
	/**
	 * A ListView that also stores the query and paging state it was loaded with, so onKeyDown can
	 * copy them back into the activity when it becomes the top list again. The constructors only
	 * pass through to ListView.
	 */
	private class PagingListView extends ListView {

		public String groupID;
		public ArrayList<LibraryItem> items;
		public String sort = "title", direction = "asc";
		/**
		 * pageNum here counts pages appended to this list; bindItemsHandler raises it for each
		 * page Pager adds.
		 */
		public int pageNum = 1, maxPageNum = 5;
		
		public PagingListView(Context context) {
			super (context);
		}
		
		public PagingListView(Context context, AttributeSet attrs) {
			super (context, attrs);
		}
		
		public PagingListView(Context context, AttributeSet attrs, int defStyle) {
			super (context, attrs, defStyle);
		}
	}
	
	/**
	 * One row: a group, a content item, or, with both null, the "Loading More Content"
	 * placeholder; the adapter checks group first.
	 */
	private class LibraryItem {
		
		public Group group;
		public ContentAccessItem contentAccessItem;
		
		public LibraryItem(Group g, ContentAccessItem c) {
			this.group = g;
			this.contentAccessItem = c;
		}
	}
	
	private class LibraryItemAdapter extends ArrayAdapter<LibraryItem> {
		
	  private int resource;

	  public LibraryItemAdapter(Context context, int resource, List<LibraryItem> items) {
	    super(context, resource, items);
	    this.resource = resource;
	  }

	  /**
	   * Each row is a LinearLayout wrapping the inflated resource. Recycled rows are reused, so
	   * every child's visibility is set again for the row kind, since the view may last have shown
	   * a different kind.
	   */
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    LinearLayout newView;
	    LibraryItem item = getItem(position);

	    if (convertView == null) {
	      // inflate a new view
	      newView = new LinearLayout(getContext());

	      LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	      vi.inflate(resource, newView, true);

	      // Tag the thumbnail with its image url
	      ImageView img = (ImageView) newView.findViewById(R.id.ivThumbnail);
	      // Group and placeholder rows leave the tag unchanged.
	      if (item.contentAccessItem != null) img.setTag(item.contentAccessItem.ThumbnailUrl);

	    }
	    else {
	      // view already defined, update icon
	      newView = (LinearLayout) convertView;
	      ImageView img = (ImageView) newView.findViewById(R.id.ivThumbnail);
	      if (item.contentAccessItem != null) img.setTag(item.contentAccessItem.ThumbnailUrl);
	      img.setVisibility(View.GONE);
	      newView.requestLayout();
	      newView.invalidate();
	    }

	    ImageView ivThumbnail = (ImageView) newView.findViewById(R.id.ivThumbnail);
	    // The thumbnail starts hidden and is shown below only for a bitmap already in the cache;
	    // otherwise the view, list and URL go to the async loader.
	    ivThumbnail.setVisibility(View.GONE);
		TextView tvTitle = (TextView) newView.findViewById(R.id.tvTitle);
		ImageView ivIcon = (ImageView) newView.findViewById(R.id.ivIcon);
		TextView tvDetails = (TextView) newView.findViewById(R.id.tvDetails);
		TextView tvAttributes = (TextView) newView.findViewById(R.id.tvAttributes);
		TextView tvLabel = (TextView) newView.findViewById(R.id.tvLabel);
		ProgressBar pbLoading = (ProgressBar) newView.findViewById(R.id.pbLoading);
		
		if (item.group != null) {
			ivThumbnail.setVisibility(View.GONE);
			tvAttributes.setVisibility(View.GONE);
			tvLabel.setVisibility(View.GONE);
			
			String s = "Items";
			// Singular only for exactly one: 1 gives "1 Item", while 0 and 2 give "0 Items" and "2
			// Items".
			if (item.group.ContentCount == 1) s = "Item";
			
			tvTitle.setText(item.group.Title);
			ivIcon.setImageResource(R.drawable.folder);
			tvDetails.setText(item.group.ContentCount + " " + s);
			tvDetails.setVisibility(View.VISIBLE);
			ivIcon.setVisibility(View.VISIBLE);
			pbLoading.setVisibility(View.GONE);
			
		} else if (item.contentAccessItem != null){
			ImageLoadData asyncLoad = null;
			ImageCache imageCache = ImageCache.getInstance(getContext());
			Bitmap thumbnail = imageCache.getImage(item.contentAccessItem.ThumbnailUrl);
			if (thumbnail == null) {
				try {
					asyncLoad = new ImageLoadData(ivThumbnail, (ListView)parent, item.contentAccessItem.ThumbnailUrl);
					ImageCache.attemptAsyncLoad(asyncLoad);
				} catch (Exception e) {
					ivThumbnail.setImageResource(R.drawable.picture_not_found);
				}
			} else {
				ivThumbnail.setImageBitmap(thumbnail);
				ivThumbnail.setVisibility(View.VISIBLE);
			}
				
			tvTitle.setText(item.contentAccessItem.Title);
			// Label and value pairs come from parseContentAttributes, given the client's
			// LibraryListAttributes preference and this item's attributes.
			List<Pair<String, String>> items = Session.parseContentAttributes(Session.appInfo.ClientPreferences.LibraryListAttributes, item.contentAccessItem.ContentAttributes, null);
			String attrString = "";
			for (int i = 0; i < items.size(); i++) {
				// Each pair becomes "label <b>value</b><br/>", rendered below with Html.fromHtml.
				attrString += items.get(i).first + " <b>" + items.get(i).second + "</b><br/>";
			}
			// Drops the five-character "<br/>" after the last pair: "Size <b>2</b><br/>" becomes
			// "Size <b>2</b>"; an empty string is left as it is.
			if (attrString.length() > 6) attrString = attrString.substring(0, attrString.length() - 5);
			
			// The download check opens and closes the database on each call for a content row.
			DatabaseHelper dh = new DatabaseHelper(getApplicationContext());
			boolean showDL = dh.content.checkContentIsDownloaded(item.contentAccessItem.ContentID);
			dh.close();
			// The label text and its colour pair show whether content with this ContentID is
			// already downloaded.
			if (showDL) {
				tvLabel.setText("Downloaded");
				Utils.shadeTextView(tvLabel, 0xff06A203, 0xff1AC213);
			}
			else {
				tvLabel.setText("Not Downloaded");
				Utils.shadeTextView(tvLabel, 0xffD46400, 0xffF48413);
			}
			tvLabel.setVisibility(View.VISIBLE);
			tvDetails.setVisibility(View.GONE);
			ivIcon.setVisibility(View.GONE);
			tvAttributes.setText(Html.fromHtml(attrString));
			tvAttributes.setVisibility(View.VISIBLE);
			pbLoading.setVisibility(View.GONE);
		} else {
			
			// Placeholder row that bindItemsHandler adds while Pager is fetching.
			pbLoading.setVisibility(View.VISIBLE);
			ivThumbnail.setVisibility(View.GONE);
			tvAttributes.setVisibility(View.GONE);
			tvLabel.setVisibility(View.GONE);
			tvDetails.setVisibility(View.GONE);
			ivIcon.setVisibility(View.GONE);
			tvTitle.setText("Loading More Content");
		}
	    
	    // Return the view
	    return newView;
	  }
	}
	
	/**
	 * what codes for bindItemsHandler; any other value, such as the 0 that Loader sends, builds a
	 * new list.
	 */
	private static final int updateListViewFlag = 1;
	private static final int addProgressBar = 2;
	private static final int removeProgressBar = 3;
	/**
	 * Shows the text that Utils packed into the message in an alert. Like the other handlers it is
	 * created with the activity on the UI thread, so messages sent from doInBackground are handled
	 * there.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			new AlertDialog.Builder(Library.this)
			.setTitle("Message")
			.setMessage(Utils.getString(msg))
			.setPositiveButton("OK", null)
			.show();
		}
	};
	private Handler bindItemsHandler = new Handler() {
		
		// The placeholder row now in the top list, or null; it keeps addProgressBar and
		// removeProgressBar from adding or removing twice.
		LibraryItem loadingPosition = null;
		
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == updateListViewFlag) {
				
				// Pages always go to the list at the end of the flipper, the top one, and only
				// content rows are appended; groups come only with page one.
				LibraryItemAdapter currentAdapter = (LibraryItemAdapter)((ListView)flipper.getChildAt(flipper.getChildCount() - 1)).getAdapter();
				
				for (ContentAccessItem content : ((ContentAccessResponse)msg.obj).Content) {
					currentAdapter.add(new LibraryItem (null, content));
					currentAdapter.notifyDataSetChanged();
				}
				
				((PagingListView)flipper.getChildAt(flipper.getChildCount() - 1)).pageNum += 1; 
				
			} else if (msg.what == addProgressBar) {
				
				if (loadingPosition == null) {
					LibraryItemAdapter currentAdapter = (LibraryItemAdapter)((ListView)flipper.getChildAt(flipper.getChildCount() - 1)).getAdapter();
					((ListView)flipper.getChildAt(flipper.getChildCount() - 1)).setOnScrollListener(null);
					loadingPosition = new LibraryItem(null, null);
					currentAdapter.add(loadingPosition);
					currentAdapter.notifyDataSetChanged();
				}
				
			} else if (msg.what == removeProgressBar) {
				
				if (loadingPosition != null) {
					LibraryItemAdapter currentAdapter = (LibraryItemAdapter)((ListView)flipper.getChildAt(flipper.getChildCount() - 1)).getAdapter();
					currentAdapter.remove(loadingPosition);
					loadingPosition = null;
					((ListView)flipper.getChildAt(flipper.getChildCount() - 1)).setOnScrollListener(new EndlessScrollListener());
				}
				
			} else {
				// Default branch: wraps the items list and copies the current query and paging
				// fields into a new PagingListView.
				LibraryItemAdapter groupAdapter = new LibraryItemAdapter(Library.this, R.layout.library_items, items);
				
				final PagingListView listView = new PagingListView(Library.this);
				listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				listView.groupID = groupID;
				listView.sort = sort;
				listView.direction = direction;
				listView.items = items;
				listView.maxPageNum = maxPageNum;
				listView.pageNum = pageNum;
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						LibraryItem item = (LibraryItem) listView.getItemAtPosition(position);
						
						// Clicking a group sets groupID and loads it as a new list stacked above
						// this one.
						if (item.group != null) {
							groupID = item.group.GroupID;
							loadItems();
						}
						else if (item.contentAccessItem != null) {
							Intent intent = new Intent(Library.this, LibraryDetails.class);
							intent.putParcelableArrayListExtra("contentAttributes", item.contentAccessItem.ContentAttributes);
							intent.putExtra("contentID", item.contentAccessItem.ContentID);
							intent.putExtra("ThumbnailURL", item.contentAccessItem.ThumbnailUrl);
							intent.putExtra("Title", item.contentAccessItem.Title);
							intent.putExtra("activationAllowed", item.contentAccessItem.ActivationAllowed);
							// For "streaming" (any case) and "URL" types, serverUrl is the part of
							// DirectDownloadUrl before the last "public/api/content"; any other
							// type passes the full URL as packageUrl.
							if (item.contentAccessItem.DistributionType.toLowerCase().equals("streaming")){
								String serverUrl = item.contentAccessItem.DirectDownloadUrl.substring(0, item.contentAccessItem.DirectDownloadUrl.lastIndexOf("public/api/content"));
								intent.putExtra("serverUrl", serverUrl);
								intent.putExtra("Type","streaming");		
							}
							else if (item.contentAccessItem.DistributionType.equalsIgnoreCase("URL")){
								String serverUrl = item.contentAccessItem.DirectDownloadUrl.substring(0, item.contentAccessItem.DirectDownloadUrl.lastIndexOf("public/api/content"));
								intent.putExtra("serverUrl", serverUrl);
								intent.putExtra("Type","URL");		
							}
							else {
								intent.putExtra("packageUrl", item.contentAccessItem.DirectDownloadUrl);
								intent.putExtra("Type", "package");
							}
							startActivity(intent);
						}
					}
					
				});
				listView.setOnScrollListener(new EndlessScrollListener());
				listView.setAdapter(groupAdapter);
				// With no rows, tvNoItems is shown as this list's empty view.
				listView.setEmptyView(tvNoItems);
				// Appended at the end, the new list becomes the top and is displayed.
				flipper.addView(listView, flipper.getChildCount());
				flipper.setDisplayedChild(flipper.getChildCount() - 1);
				
				if (doNotKeepViewFlag) {
					// Index count - 2 is the list that was on top before this one was added.
					flipper.removeViewAt(flipper.getChildCount() - 2);
					doNotKeepViewFlag = false;
				}
			
				listView.requestFocus();
				listView.invalidate();
				
				
			}

		}
	};
	/**
	 * Shows viewMain after each Loader run; the provider bar appears only with two or more
	 * accounts and stays hidden with one or none.
	 */
	private Handler setVisibilityHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			viewMain.setVisibility(View.VISIBLE);
			if (spnProviders.getCount() < 2) {
				viewProviders.setVisibility(View.GONE);
			} else {
				viewProviders.setVisibility(View.VISIBLE);
			}
		}
	};
}
