/*
 * Shows the catalog items of one category and lets the user search them and act on each item.
 * onCreate wires the views, takes the title from the launching intent and calls updateUI, which
 * starts a Loader task. The task calls the server on a background thread with the intent's
 * clientID and catalogCategoryID and the current searchText, then posts to two main-thread
 * handlers that bind the list and reveal the screen. A showing progress dialog marks a load in
 * progress, so updateUI starts no second one. Tapping a row opens Detail; the long-press menu also
 * offers preview and buy or get pages opened in Browse.
 */
package com.zalrora.araloc.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cisco.tklviewer.araloc.R;
import com.zalrora.araloc.components.ImageCache;
import com.zalrora.araloc.components.ServerProxy;
import com.zalrora.araloc.components.Session;
import com.zalrora.araloc.data.ContentRow;
import com.zalrora.araloc.data.DatabaseHelper;
import com.zalrora.araloc.data.ImageLoadData;
import com.zalrora.araloc.objects.CatalogItem;
import com.zalrora.araloc.objects.CatalogItemsResponse;
import com.zalrora.araloc.support.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class Catalog extends AralocActivity {	
	private String serverUrl;
	/**
	 * Text of the last search sent to the server; it starts empty, which is what the first load
	 * sends, and search compares against it so the same text does not reload.
	 */
	private String searchText = "";
	private ProgressDialog dlgLoading;
	/**
	 * Replaced by Loader on its background thread and read by both handlers and the adapter on the
	 * main thread; it starts empty so the handlers have a list even if the first request fails.
	 */
	private ArrayList<CatalogItem> items = new ArrayList<CatalogItem>();
	
	private View viewMain;
	private EditText etSearch;
	private Button btnSearch;
	private TextView tvNoItems;
	private ListView lvCatalogItems;
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.catalog);
        setTitle("Catalog");
        
        dlgLoading = new ProgressDialog(this);
        
        viewMain = findViewById(R.id.viewMain);
        etSearch = (EditText) findViewById(R.id.etSearch);
        btnSearch = (Button) findViewById(R.id.btnSearch);
        tvNoItems = (TextView) findViewById(R.id.tvNoItems);
        lvCatalogItems = (ListView) findViewById(R.id.lvCatalogItems);
        
        etSearch.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// The listener sees both the down and the up event for Enter; after the first call
				// has stored the text, the second finds it unchanged and does nothing. Returning
				// false lets the EditText handle the key as well.
				if(keyCode==KeyEvent.KEYCODE_ENTER)     
	            {
	                search();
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
        
        lvCatalogItems.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {		
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
				// The row under the long press is found by the adapter position the menu info
				// carries; onContextItemSelected repeats the same lookup.
				CatalogItem catalogItem = (CatalogItem)lvCatalogItems.getItemAtPosition(info.position);

				menu.setHeaderTitle(catalogItem.Title);
				
				// The helper is opened only for this lookup and closed before the menu is built; a
				// non-null row for the item's ContentID disables the buy entry below.
				DatabaseHelper dh = new DatabaseHelper(getApplicationContext());
				ContentRow content = dh.content.get(catalogItem.ContentID);
				dh.close();
				
				// Each entry's id is its MenuAction ordinal, which onContextItemSelected maps back
				// through MenuAction.values().
				menu.add(0, MenuAction.View.ordinal(), 0, MenuAction.View.toString());
				if(catalogItem.PreviewUrl == null || catalogItem.PreviewUrl.length() == 0)
					menu.add(0, MenuAction.Preview.ordinal(), 0, MenuAction.Preview.toString()).setEnabled(false);
				else
					menu.add(0, MenuAction.Preview.ordinal(), 0, MenuAction.Preview.toString());
				
				String buyNowText = MenuAction.BuyNow.toString();
				// A price of zero or less relabels the entry, e.g. Price 0 gives "Get Now" while
				// Price 4.99 keeps "Buy Now"; onContextItemSelected makes the same choice for the
				// page title.
				if(catalogItem.Price <= 0)
					buyNowText = "Get Now";
				// The entry stays visible but disabled when the item already has a local content
				// row, is discontinued or has no ecommerce URL.
				if(content != null || catalogItem.Discontinued || catalogItem.EcommerceUrl == null || catalogItem.EcommerceUrl.length() == 0)
					menu.add(0, MenuAction.BuyNow.ordinal(), 0, buyNowText).setEnabled(false);
				else
					menu.add(0, MenuAction.BuyNow.ordinal(), 0, buyNowText);
			}			
		});
        lvCatalogItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				viewDetail((CatalogItem)lvCatalogItems.getItemAtPosition(position));
			}
		});
        
        serverUrl = getString(R.string.server_url);
        
        Intent intent = getIntent();
        // Replaces the title set above with the category title Categories puts in the intent; this
        // expects the launching intent to carry extras.
        setTitle(intent.getExtras().getString("catalogCategoryTitle"));
                
        updateUI();
    }
    
    protected void onDestroy() {
		super.onDestroy();
		
		// A dialog still showing when the activity is destroyed would leak its window, so it is
		// dismissed here.
		if(dlgLoading.isShowing())
			dlgLoading.dismiss();
	}

    private void updateUI() {
    	// A showing dialog means a Loader is still running; calls made meanwhile are dropped
    	// rather than queued.
    	if(!dlgLoading.isShowing()) {
			// The list stays hidden until setVisibilityHandler shows it after the results are
			// bound.
			viewMain.setVisibility(View.INVISIBLE);
	        new Loader().execute();
		}
    }
    
    private void search() {
		// Offline, only the empty-state text changes and searchText is kept, so the same query can
		// be retried once connected.
		if(!Utils.isInternetConnected(this)) {
			tvNoItems.setText("No internet connection detected.");
		}
		else if(!etSearch.getText().toString().equals(searchText)) {
			InputMethodManager imm = (InputMethodManager)getSystemService(
				      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
			
			searchText = etSearch.getText().toString();
			updateUI();
		}
    }
    
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		CatalogItem catalogItem = (CatalogItem)lvCatalogItems.getItemAtPosition(info.position);
		
		// The item id is the ordinal assigned in onCreateContextMenu; every constant has a case,
		// and the method always reports the selection as handled.
		switch(MenuAction.values()[item.getItemId()]) {
			case View:
				viewDetail(catalogItem);
				break;
				
			case Preview:
				Intent previewIntent = new Intent(Catalog.this, Browse.class);
				previewIntent.putExtra("title", "Preview");
				previewIntent.putExtra("url", catalogItem.PreviewUrl);
				startActivity(previewIntent);
				break;
				
			case BuyNow:
				Intent buyNowIntent = new Intent(Catalog.this, Browse.class);
				// Same price rule as the menu label: zero or less titles the page "Get Now".
				if(catalogItem.Price <= 0)
					buyNowIntent.putExtra("title", "Get Now");
				else
					buyNowIntent.putExtra("title", "Buy Now");
				buyNowIntent.putExtra("url", catalogItem.EcommerceUrl);
				startActivity(buyNowIntent);
				break;
		}
		return true;
	}
    
    private void viewDetail(CatalogItem catalogItem) {
    	// Detail receives the whole item through the static Session field as well as through the
    	// extras below.
    	Session.catalogItem = catalogItem;
    	Intent intent = new Intent(Catalog.this, Detail.class);
    	intent.putParcelableArrayListExtra("contentAttributes", catalogItem.ContentAttributes);
    	intent.putExtra("contentID", catalogItem.ContentID);
    	// Despite its key, this extra holds the Bitmap that ImageCache returns for the thumbnail
    	// URL, or null when the item has no URL.
    	intent.putExtra("thumbnailUrl", catalogItem.ThumbnailUrl == null ? null : ImageCache.getInstance(this).getImage(catalogItem.ThumbnailUrl));
    	intent.putExtra("Title", catalogItem.Title);
    	startActivity(intent);
    }
    
    /**
     * Labels shown in the context menu; the ordinals serve as menu item ids.
     */
    private enum MenuAction {
		View {
			public String toString() { 
				return "View Detail"; 
			}
		}, 
		Preview {
			public String toString() { 
				return "Preview"; 
			} 
		},
		BuyNow {
			public String toString() { 
				return "Buy Now"; 
			} 
		}
	}
    
    /**
     * Created on the main thread with the activity, so messages Loader sends from its background
     * thread are handled on the UI thread, where views may be touched. Each load builds a new
     * adapter over the current items list.
     */
    private Handler bindItemsHandler = new Handler() {
        public void handleMessage(Message message) {
        	CatalogAdapter itemAdapter = new CatalogAdapter(
    				Catalog.this,
    				R.layout.catalog_items,
    				items);			
        	
			lvCatalogItems.setAdapter(itemAdapter);			
        }
    };
    
    /**
     * A new instance is created for each load, since an AsyncTask runs only once.
     */
    private class Loader extends AsyncTask<String, Void, Void> {
		protected void onPreExecute() {
			// Not cancelable, so the dialog goes away only through onPostExecute or onDestroy,
			// which keeps the guard in updateUI accurate.
			dlgLoading.setCancelable(false);
			dlgLoading.setMessage("Loading");
			dlgLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dlgLoading.show();
		}
		
		protected Void doInBackground(String... params) {
			ServerProxy proxy = new ServerProxy(serverUrl);
			
			// The request parameters come from the extras Categories put in the intent.
			Intent intent = getIntent();
			Bundle data = intent.getExtras(); 
			
			CatalogItemsResponse response = proxy.getCatalogItems(
					data.getString("clientID"), 
					data.getString("catalogCategoryID"), 
					searchText);
			
			// On a failed request or a response without items, the previous list is kept and shown
			// again.
			if(response != null && response.CatalogItems != null)
				items = response.CatalogItems;
			
			// Both messages go to handlers on the same main-thread queue, so the list is bound
			// before the screen is made visible.
			bindItemsHandler.sendEmptyMessage(0);
			setVisibilityHandler.sendEmptyMessage(0);
			
			return null;
	    }
		
		protected void onPostExecute(Void result) {
			dlgLoading.dismiss();
		}
	}
    
    private Handler setVisibilityHandler = new Handler() {
		public void handleMessage(Message message) {
			// Empty results show the no-items text; the main view becomes visible either way.
			if(items.size() == 0)
        		tvNoItems.setVisibility(View.VISIBLE);
        	else
        		tvNoItems.setVisibility(View.GONE);
        	viewMain.setVisibility(View.VISIBLE);
		}
	};
    
    private class CatalogAdapter extends ArrayAdapter<CatalogItem> {
    	private int resource;

    	public CatalogAdapter(Context context, int resource, List<CatalogItem> items) {
    		super(context, resource, items);
    		this.resource = resource;
    	}


    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		// Whole numbers with grouping for vote counts, e.g. 12345 shows as 12,345; two
    		// decimals for prices, e.g. 1234.5 shows as 1,234.50.
    		DecimalFormat df = new DecimalFormat("#,##0");
    		DecimalFormat df_decimal = new DecimalFormat("#,##0.00");
    		
    		CatalogItem item = getItem(position);

    		LinearLayout view;
    		// A new row wraps the inflated layout in a LinearLayout, which is why a recycled
    		// convertView can be cast back to LinearLayout.
    		if (convertView == null) {
    			view = new LinearLayout(getContext());

    			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			vi.inflate(resource, view, true);
    		} 
    		else {
    			view = (LinearLayout) convertView;
    		}

    		ImageView ivThumbnail = (ImageView) view.findViewById(R.id.ivThumbnail);
    		TextView tvCatalogItemTitle = (TextView) view.findViewById(R.id.tvCatalogItemTitle);
    		TextView tvPrice = (TextView) view.findViewById(R.id.tvPrice);
    		View viewRatings = view.findViewById(R.id.viewRatings);
    		TextView tvThumbsUp = (TextView) view.findViewById(R.id.tvThumbsUp);
    		TextView tvThumbsDown = (TextView) view.findViewById(R.id.tvThumbsDown);

    		// Any exception while getting the thumbnail is swallowed, leaving the image empty; the
    		// text fields below are still bound.
    		try {
    			// A recycled row shows no other item's image. The thumbnail is downloaded and
    			// scaled to 100dp wide in the background by ImageCache, which sets it on the row
    			// while the row's tag is still its URL.
    			ivThumbnail.setImageBitmap(null);
    			ivThumbnail.setTag(item.ThumbnailUrl);
    			Bitmap resizedThumbnail = ImageCache.getInstance(getContext()).getImage(item.ThumbnailUrl);

    			if (resizedThumbnail != null)
    				ivThumbnail.setImageBitmap(resizedThumbnail);
    			else
    				ImageCache.attemptAsyncLoad(new ImageLoadData(ivThumbnail, (ListView) parent, item.ThumbnailUrl));
    		} 
    		catch(Exception e) { }

    		tvCatalogItemTitle.setText(item.Title);
    		// A price of zero or less shows "FREE"; otherwise e.g. 9.5 shows as "$9.50".
    		if(item.Price <= 0)
    			tvPrice.setText("FREE");
    		else
    			tvPrice.setText("$" + df_decimal.format(item.Price));
    		tvThumbsUp.setText(df.format(item.Rating.VotedUp));
    		tvThumbsDown.setText(df.format(item.Rating.VotedDown));
    		
    		// Ratings are hidden unless the session's client preference is the text "true" in any
    		// letter case.
    		if(!Session.appInfo.ClientPreferences.EnableRatings.equalsIgnoreCase("true"))
    			viewRatings.setVisibility(View.GONE);

    		return view;
    	}
    }
}
