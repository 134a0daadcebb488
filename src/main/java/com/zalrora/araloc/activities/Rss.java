/*
 * Lists RSS catalog feeds from the server named by string resources, grouped by catalog provider
 * chosen in a spinner. A Loader task fetches providers once, caching them in Session.providers,
 * and then the feeds of the selected provider, or of the first provider on the first load. Results
 * reach the views through handlers: one binds the providers, one binds the feeds, and one reveals
 * the main view and shows the provider picker only when there are at least two providers. A
 * loading dialog that is showing also blocks a second load, and tapping a feed opens Articles with
 * its title and URL.
 */
package com.zalrora.araloc.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cisco.tklviewer.araloc.R;
import com.zalrora.araloc.components.ServerProxy;
import com.zalrora.araloc.components.Session;
import com.zalrora.araloc.objects.CatalogFeed;
import com.zalrora.araloc.objects.CatalogFeedsResponse;
import com.zalrora.araloc.objects.CatalogProvider;
import com.zalrora.araloc.objects.CatalogProvidersResponse;
import com.zalrora.araloc.support.Utils;

import java.util.ArrayList;
import java.util.List;

public class Rss extends AralocActivity {
	/**
	 * Read from string resources in onCreate; clientId is the app's id used to fetch providers,
	 * unlike the per-provider ClientID used for feeds.
	 */
	private String serverUrl;
	private String clientId;
	
	private ProgressDialog dlgLoading;
	
	private View viewMain;
	private View viewProviders;
	private Spinner spnProviders;
	private TextView tvNoInternet;
	private TextView tvNoItems;
	private ListView lvFeedItems;
	
	/**
	 * Replaced by each successful feed fetch and bound by bindFeedsHandler.
	 */
	private ArrayList<CatalogFeed> feeds = new ArrayList<CatalogFeed>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rss);
		setTitle("Rss");
		
		dlgLoading = new ProgressDialog(this);
		viewMain = findViewById(R.id.viewMain);
		viewProviders = findViewById(R.id.viewProviders);
		spnProviders = (Spinner)findViewById(R.id.spnProviders);
		tvNoInternet = (TextView)findViewById(R.id.tvNoInternet);
		tvNoItems = (TextView)findViewById(R.id.tvNoItems);
		lvFeedItems = (ListView)findViewById(R.id.lvFeedItems);
		
		spnProviders.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				loadItems();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {		}
		});
		
		lvFeedItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				CatalogFeed feedItem = (CatalogFeed)lvFeedItems.getItemAtPosition(position);
				viewFeed(feedItem);							
			}
		});
		
		serverUrl = getString(R.string.server_url);
		clientId = getString(R.string.client_id);
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		// Without internet the picker and list are hidden and a notice shown; with it, the first
		// resume loads data while later resumes only reapply visibility.
		if (!Utils.isInternetConnected(this)) {
			viewProviders.setVisibility(View.GONE);
			tvNoInternet.setVisibility(View.VISIBLE);
			lvFeedItems.setVisibility(View.GONE);
		}
		else {
			tvNoInternet.setVisibility(View.GONE);
			lvFeedItems.setVisibility(View.VISIBLE);
			
			if (spnProviders.getCount() == 0) {
				loadItems();
			}
			else {
				setVisibilityHandler.sendEmptyMessage(0);
			}
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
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
	
	private void loadItems() {
		// The showing loading dialog marks a load in progress, so a spinner selection arriving
		// meanwhile is dropped; the main view stays invisible until setVisibilityHandler runs.
		if (!dlgLoading.isShowing()) {
			viewMain.setVisibility(View.INVISIBLE);
			new Loader().execute();
		}
	}
	
	private void viewFeed(CatalogFeed feedItem) {
		Intent intent = new Intent(this, Articles.class);
		intent.putExtra("catalogFeedTitle", feedItem.Title);
		intent.putExtra("catalogFeedUrl", feedItem.Url);
		startActivity(intent);
	}

	/**
	 * Renders each feed as title and URL, wrapping the inflated row in a new LinearLayout and
	 * reusing recycled rows as they are.
	 */
	private class FeedAdapter extends ArrayAdapter<CatalogFeed> {
		private int resource;

		public FeedAdapter(Context context, int resource, List<CatalogFeed> items) {
			super(context, resource, items);
			this.resource = resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout view;

			CatalogFeed feed = getItem(position);

			if (convertView == null) {
				view = new LinearLayout(getContext());
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				vi.inflate(this.resource, view, true);
			}
			else {
				view = (LinearLayout) convertView;
			}

			TextView tvCatalogFeedTitle = (TextView) view.findViewById(R.id.tvCatalogFeedTitle);
			TextView tvCatalogFeedUrl = (TextView) view.findViewById(R.id.tvCatalogFeedUrl);

			tvCatalogFeedTitle.setText(feed.Title);
			tvCatalogFeedUrl.setText(feed.Url);

			return view;
		}
	}	
	
	private Handler bindProvidersHandler = new Handler() {
		// Keeps the picker invisible until setVisibilityHandler decides on it; with no providers,
		// the picker is removed and the empty label shown.
		public void handleMessage(Message message) {
			viewProviders.setVisibility(View.INVISIBLE);
			tvNoItems.setVisibility(View.GONE);
			ArrayAdapter<CatalogProvider> providerAdapter = new ArrayAdapter<CatalogProvider>(Rss.this, android.R.layout.simple_spinner_item, Session.providers);		
			providerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnProviders.setAdapter(providerAdapter);	
			if (Session.providers.size() == 0) {
				viewProviders.setVisibility(View.GONE);
				tvNoItems.setVisibility(View.VISIBLE);
			}
		}
	};
	
	private Handler bindFeedsHandler = new Handler() {
		public void handleMessage(Message message) {
			FeedAdapter feedAdapter = new FeedAdapter(Rss.this, R.layout.rss_items, feeds);
			lvFeedItems.setAdapter(feedAdapter);
			lvFeedItems.setEmptyView(tvNoItems);
			// An empty feed list shows the no-items label, and fewer than two providers leaves
			// nothing to pick, so the picker is hidden.
			if (feeds.size() < 1) {
				tvNoItems.setVisibility(View.VISIBLE);
			}
			else {
				tvNoItems.setVisibility(View.GONE);
			}
			if (spnProviders.getCount() < 2) {
				viewProviders.setVisibility(View.GONE);
			}
		}
	};

	private Handler setVisibilityHandler = new Handler() {
		// Always reveals the main view; the picker is shown only with two or more providers.
		public void handleMessage(Message message) {
			viewMain.setVisibility(View.VISIBLE);
			if (spnProviders.getCount() < 2) {
				viewProviders.setVisibility(View.GONE);
			}
			else {
				viewProviders.setVisibility(View.VISIBLE);
			}
		}
	};
	
	/**
	 * Shows a non-cancelable spinner dialog, fetches in the background, and dismisses the dialog
	 * when done.
	 */
	private class Loader extends AsyncTask<String, Void, Void> {
		@Override
		protected void onPreExecute() {
			dlgLoading.setCancelable(false);
			dlgLoading.setMessage("Loading");
			dlgLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dlgLoading.show();
		}
		
		@Override
		protected Void doInBackground(String... args) {
			ServerProxy proxy = new ServerProxy(serverUrl);		
			
			String clientID = null;
			
			// load providers
			if (spnProviders.getCount() == 0) {
				// Providers are fetched only when the session has none cached; a null response
				// posts an error, reveals the view and stops before any feed is requested.
				if (Session.providers == null) {
					CatalogProvidersResponse response = proxy.getCatalogProviders(clientId);
					if (response == null) {
						messageHandler.sendMessage(Utils.getMessage("Error communicating with server. Check your internet connection."));
						setVisibilityHandler.sendEmptyMessage(0);
						return null;
					}
					Session.providers = response.CatalogProviders;
				}
				
				if (Session.providers.size() > 0)
				{
					clientID =  Session.providers.get(0).ClientID; // load the first provider selected
				}
					
				bindProvidersHandler.sendEmptyMessage(0);
			}
			else {
				// On later loads the feeds follow the provider currently selected in the spinner.
				clientID = ((CatalogProvider)spnProviders.getSelectedItem()).ClientID;
			}
				
			// If the provider list is empty, clientID is still null here and is passed unchanged.
			CatalogFeedsResponse response = proxy.getCatalogFeeds(clientID);
			
			if (response == null) {
				messageHandler.sendMessage(Utils.getMessage("Error communicating with server. Check your internet connection."));
				setVisibilityHandler.sendEmptyMessage(0);
			}
			else {
				// The feeds are bound before the view is revealed, because both handlers post
				// their messages to the same main-thread queue in this order.
				feeds = response.CatalogFeeds;
				bindFeedsHandler.sendEmptyMessage(0);
				setVisibilityHandler.sendEmptyMessage(0);
			}
            return null;

		}
		
		protected void onPostExecute(Void result) {
            dlgLoading.dismiss();
		}
	}
	
	/**
	 * Shows the text packed into the message by Utils.getMessage in an alert with a single OK
	 * button.
	 */
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message message) {
			new AlertDialog.Builder(Rss.this).setTitle("Message").setMessage(Utils.getString(message))
				.setPositiveButton("OK", null).show();
		}
	};
    
}
