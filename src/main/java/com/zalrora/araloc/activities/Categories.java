/*
 * Shows the catalog providers in a spinner and the categories of the selected provider, and opens
 * Catalog for a chosen category. onResume starts the first load when the spinner is empty. The
 * Loader task fetches providers on a background thread, reusing Session.providers when already
 * set, then fetches categories for the first or the selected provider. Results reach the screen
 * through main-thread handlers that bind the spinner and list, show an error dialog or set
 * visibility. As in Catalog, a showing progress dialog keeps a second load from starting.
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
import com.zalrora.araloc.objects.CatalogCategoriesResponse;
import com.zalrora.araloc.objects.CatalogCategory;
import com.zalrora.araloc.objects.CatalogProvider;
import com.zalrora.araloc.objects.CatalogProvidersResponse;
import com.zalrora.araloc.support.Utils;

import java.util.ArrayList;
import java.util.List;

public class Categories extends AralocActivity {
	private String serverUrl;
	/**
	 * Read from resources and sent only with the providers request; a provider's ClientID, not
	 * this value, selects the categories.
	 */
	private String clientId;
	
	private ProgressDialog dlgLoading;
	/**
	 * Replaced by Loader on the background thread and bound by bindCategoriesHandler; it starts
	 * empty.
	 */
	private ArrayList<CatalogCategory> categories = new ArrayList<CatalogCategory>();
	
	private View viewMain;
	private View viewProviders;
	private ListView lvCategoryItems;
	private Spinner spnProviders;
	private TextView tvNoInternet;
	private TextView tvNoItems;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// When chainDown is set the layout and fields stay null, so onResume would fail on them;
		// onDestroy checks dlgLoading.
		if(!Session.chainDown) {
			setContentView(R.layout.categories);
			setTitle("Catalog");

			dlgLoading = new ProgressDialog(this);

			viewMain = findViewById(R.id.viewMain);
			viewProviders = findViewById(R.id.viewProviders);
			spnProviders = (Spinner) findViewById(R.id.spnProviders);
			tvNoInternet = (TextView) findViewById(R.id.tvNoInternet);
			tvNoItems = (TextView) findViewById(R.id.tvNoItems);
			lvCategoryItems = (ListView) findViewById(R.id.lvCategoryItems);

			// Choosing a provider reloads its categories through loadItems, which does nothing
			// while a load is already running.
			spnProviders.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					loadItems();
				}
				public void onNothingSelected(AdapterView<?> parent) { }
			});
			lvCategoryItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {		
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					viewCategory((CatalogCategory)lvCategoryItems.getItemAtPosition(position));
				}
			});

			serverUrl = getString(R.string.server_url);
			clientId = getString(R.string.client_id);
		}
	}
    
	@Override
    protected void onResume() {
		super.onResume();
		
		// This check runs on every resume, so coming back online shows the list again without
		// restarting the activity.
		if(!Utils.isInternetConnected(this)) {
			viewProviders.setVisibility(View.GONE);
			tvNoInternet.setVisibility(View.VISIBLE);
			lvCategoryItems.setVisibility(View.GONE);
		}
		else {
			tvNoInternet.setVisibility(View.GONE);
			lvCategoryItems.setVisibility(View.VISIBLE);
			
        	// Load the providers and/or the first set of categories
        	if(spnProviders.getCount() == 0) {
        		loadItems();
        	}
        	else {
        		// With providers already bound nothing is fetched; only the visibility is
        		// recomputed.
        		setVisibilityHandler.sendEmptyMessage(0);
        	}
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		
		// dlgLoading is null when onCreate skipped setup, hence the null check.
		if(dlgLoading != null && dlgLoading.isShowing())
			dlgLoading.dismiss();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.layout.tab_menu, menu);
		return true;
	}

	private void loadItems() {
		// A showing dialog means a load is running, so this call is dropped; the main view stays
		// hidden until setVisibilityHandler runs.
		if(!dlgLoading.isShowing()) {
			viewMain.setVisibility(View.INVISIBLE);
			new Loader().execute();
		}
	}

	private void viewCategory(CatalogCategory categoryItem) {
		// Categories with no content do not open; tapping them does nothing.
		if(categoryItem.ContentCount > 0) {
			Intent intent = new Intent(this, Catalog.class);
			// These extras are what Catalog reads for its title and its server request; the
			// ClientID comes from the provider selected in the spinner.
			intent.putExtra("clientID", ((CatalogProvider)spnProviders.getSelectedItem()).ClientID);
			intent.putExtra("catalogCategoryTitle", categoryItem.Title);
			intent.putExtra("catalogCategoryID", categoryItem.CatalogCategoryID);
			startActivity(intent);
		}
	}

	// Event handler that receives the data for the list of
	// Providers
	private Handler bindProvidersHandler = new Handler() {
		public void handleMessage(Message message) {
			// The provider row stays invisible until setVisibilityHandler decides whether it is
			// shown.
			viewProviders.setVisibility(View.INVISIBLE);
			tvNoItems.setVisibility(View.GONE);

			// ArrayAdapter labels each spinner entry with the provider's toString value.
			ArrayAdapter<CatalogProvider> providerAdapter = new ArrayAdapter<CatalogProvider>(Categories.this, android.R.layout.simple_spinner_item, Session.providers);            
			providerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnProviders.setAdapter(providerAdapter);
			
			// With no providers the row is removed and the no-items text is shown instead.
			if(Session.providers.size() == 0) {
				viewProviders.setVisibility(View.GONE);
				tvNoItems.setVisibility(View.VISIBLE);
			}
		}
	};
	
	// Event handler that receives the data for the list of
	// Categories
	private Handler bindCategoriesHandler = new Handler() {
		public void handleMessage(Message message) {
			CategoryAdapter categoryAdapter = new CategoryAdapter(
					Categories.this,
					R.layout.category_items,
					categories);			

			lvCategoryItems.setAdapter(categoryAdapter);
			// The empty view makes the list show tvNoItems itself when it has no categories.
			lvCategoryItems.setEmptyView(tvNoItems);
			
			if(categories.size() < 1) {
        		tvNoItems.setVisibility(View.VISIBLE);
        	}
        	else {
        		tvNoItems.setVisibility(View.GONE);
        	}
			
			// If the number of providers is less than 2, there's no need to show
			// the list
			if(spnProviders.getCount() < 2) {
        		viewProviders.setVisibility(View.GONE);
        	}
		}
	};
	
	// Event handler that sets the visibility of all the objects
	private Handler setVisibilityHandler = new Handler() {
		public void handleMessage(Message message) {
			viewMain.setVisibility(View.VISIBLE);
			
			// The spinner shows only when there is a choice, e.g. one provider hides the row while
			// three providers show it.
			if(spnProviders.getCount() < 2) {
				viewProviders.setVisibility(View.GONE);
			}
			else {
				viewProviders.setVisibility(View.VISIBLE);
			}
		}
	};
	
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message message) {
			// The dialog text is read back with Utils.getString from the message Loader built with
			// Utils.getMessage.
			new AlertDialog.Builder(Categories.this)
				.setTitle("Message")
				.setMessage(Utils.getString(message))
				.setPositiveButton("OK", null)
				.show();	
		}
	};

	// Task that load the providers list and categories list
	private class Loader extends AsyncTask<String, Void, Void> {
		protected void onPreExecute() {
			dlgLoading.setCancelable(false);
			dlgLoading.setMessage("Loading");
			dlgLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dlgLoading.show();
		}

		protected Void doInBackground(String... args) {
			ServerProxy proxy = new ServerProxy(serverUrl);
			
			// clientID stays null when the provider list is empty, and the categories request is
			// then sent with null.
			String clientID = null;
			
			// We'll have to load the providers first 
			if(spnProviders.getCount() == 0) {
				// Providers are fetched once and kept in Session.providers, so a later instance of
				// this screen reuses them.
				if(Session.providers == null) {
					CatalogProvidersResponse response = proxy.getCatalogProviders(clientId);
					
					if(response == null) {
						messageHandler.sendMessage(Utils.getMessage("Error communicating with server. Check your internet connection."));
						// Ends without loading categories; the main view shows again behind the
						// error dialog.
						setVisibilityHandler.sendEmptyMessage(0);
						return null;
					}
					else {
						Session.providers = response.CatalogProviders;
					}
				}
				
				// On a first load the first provider is used, matching the spinner's default
				// selection at position 0 after binding.
				if(Session.providers.size() > 0)
					clientID = Session.providers.get(0).ClientID;
				
				bindProvidersHandler.sendEmptyMessage(0);
			}
			else {
				// Later loads use the spinner's current choice.
				clientID = ((CatalogProvider)spnProviders.getSelectedItem()).ClientID;
			}

			CatalogCategoriesResponse response = proxy.getCatalogCategories(clientID);

			// On failure the previous categories stay bound; the error dialog and the visibility
			// update are posted in that order.
			if(response == null) {
				messageHandler.sendMessage(Utils.getMessage("Error communicating with server. Check your internet connection."));
				setVisibilityHandler.sendEmptyMessage(0);
			}
			else {
				categories = response.CatalogCategories;

				// Binding is posted before the visibility update, so the list and empty text are
				// set before the screen is shown.
				bindCategoriesHandler.sendEmptyMessage(0);
				setVisibilityHandler.sendEmptyMessage(0);
			}

			return null;
		}

		protected void onPostExecute(Void result) {
			dlgLoading.dismiss();
		}
	}


	// Adapter class for the Categories list
	private class CategoryAdapter extends ArrayAdapter<CatalogCategory> {
		private int resource;

		public CategoryAdapter(Context context, int resource, List<CatalogCategory> items) {
			super(context, resource, items);
			this.resource = resource;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CatalogCategory category = getItem(position);

			LinearLayout view;
			if (convertView == null) {
				view = new LinearLayout(getContext());

				LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				vi.inflate(resource, view, true);
			} 
			else {
				view = (LinearLayout) convertView;
			}

			TextView tvCategoryTitle = (TextView) view.findViewById(R.id.tvCategoryTitle);
			TextView tvCategoryDetails = (TextView) view.findViewById(R.id.tvCategoryDetails);
			// Singular only for exactly one, e.g. 1 gives "1 Item", while 0 and 5 give "0 Items"
			// and "5 Items".
			String label = category.ContentCount == 1 ? "Item" : "Items";

			tvCategoryTitle.setText(category.Title);
			tvCategoryDetails.setText(category.ContentCount + " " + label);

			return view;
		}
	}
}
