/*
 * Shows the articles of one RSS feed whose URL and title arrive as intent extras, and opens a
 * tapped article in Browse. onCreate builds the list and calls updateUI, which hides the main view
 * and starts Loader. Loader shows a spinner, parses the feed off the main thread into the articles
 * field, then signals two handlers that bind the adapter and reveal the view. The dialog doubles
 * as a busy flag, so only one load runs at a time.
 */
package com.zalrora.araloc.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cisco.tklviewer.araloc.R;
import com.zalrora.araloc.components.RssParser;
import com.zalrora.araloc.components.Session;
import com.zalrora.araloc.objects.RssArticle;

import java.util.ArrayList;
import java.util.List;

public class Articles extends AralocActivity {
	/**
	 * Created in onCreate and read by updateUI as a guard; while it is showing, a load is already
	 * in progress.
	 */
	private ProgressDialog dlgLoading;
	
	private View viewMain;
	private ListView lvArticleItems;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // When Session.chainDown is set no view is built, so dlgLoading stays null; onDestroy
        // checks for that.
        if(!Session.chainDown) {
        	setContentView(R.layout.articles);
		
			dlgLoading = new ProgressDialog(this);
			
			viewMain = findViewById(R.id.viewMain);
			lvArticleItems = (ListView)findViewById(R.id.lvArticleItems);
			
			lvArticleItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> a, View v, int position, long id) {
					// The list holds RssArticle objects, so the clicked item is passed straight to
					// viewArticle.
					viewArticle((RssArticle)lvArticleItems.getItemAtPosition(position));
				}
			});
			
			Intent intent = getIntent();
        	Bundle extras = intent.getExtras();
			setTitle(extras.getString("catalogFeedTitle"));
			
			updateUI();
        }
    }
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    
	    if(dlgLoading != null && dlgLoading.isShowing()) {
	    	dlgLoading.dismiss();
	    }
	}
	
	/**
	 * Needs dlgLoading and viewMain set, so it may only run after onCreate has built the view.
	 */
	private void updateUI() {
		if(!dlgLoading.isShowing()) {
			// The view stays hidden until setVisibilityHandler runs, so a list that is still empty
			// is never shown.
			viewMain.setVisibility(View.INVISIBLE);

			new Loader().execute();
		}
	}
	
	private void viewArticle(RssArticle articleItem) {
        Intent intent = new Intent(this, Browse.class);
        intent.putExtra("title", articleItem.Title);
        intent.putExtra("url", articleItem.Url);
        startActivity(intent);
    }
	
	private class Loader extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
        	dlgLoading.setCancelable(false);
	    	dlgLoading.setMessage("Loading");
	    	dlgLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    	dlgLoading.show();
        }

		@Override
		protected Void doInBackground(String... params) {
			Intent intent = getIntent();
			Bundle extras = intent.getExtras();
			String catalogFeedUrl = extras.getString("catalogFeedUrl");
			
			// Runs on the background thread; the result is only stored here, and the UI is touched
			// later through the handlers.
			articles = RssParser.parseFeed(catalogFeedUrl);
			// Both handlers are created with the activity on the main thread, so their
			// handleMessage runs there. Messages are sent in order: bind the list, then show it.
			bindArticlesHandler.sendEmptyMessage(0);
        	setVisibilityHandler.sendEmptyMessage(0);

			return null;
		}

        @Override
        protected void onPostExecute(Void result) {
        	dlgLoading.dismiss();
        }
	}
	
	private ArrayList<RssArticle> articles;
	private Handler bindArticlesHandler = new Handler() {
		public void handleMessage(Message msg) {        	
			ArticleAdapter itemAdapter = new ArticleAdapter(Articles.this, R.layout.article_items, articles);
			lvArticleItems.setAdapter(itemAdapter);
        }
    };

    private Handler setVisibilityHandler = new Handler() {
		public void handleMessage(Message msg) {        	
			viewMain.setVisibility(View.VISIBLE);
        }
    };
	
    /**
     * Each row is a new LinearLayout that holds the inflated row layout, or a recycled row when
     * one is offered.
     */
    private class ArticleAdapter extends ArrayAdapter<RssArticle> {
    	private int resource;
    	
        public ArticleAdapter(Context context, int resource, List<RssArticle> items) {
        	super(context, resource, items);
        	this.resource = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	RssArticle article = getItem(position);
        	
        	LinearLayout view;
            if(convertView == null) {
                view = new LinearLayout(getContext());
                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // With attachToRoot set to true, the layout is placed inside the wrapper, so every
                // row is a LinearLayout and the cast of convertView below holds.
                vi.inflate(resource, view, true);
            } else {
            	view = (LinearLayout) convertView;
            }
            
            TextView tvArticleTitle = (TextView)view.findViewById(R.id.tvArticleTitle);
    		TextView tvArticleUrl = (TextView)view.findViewById(R.id.tvArticleUrl);
    		
    		tvArticleTitle.setText(article.Title);
    		// The second field shows the article's Description, not its Url.
    		tvArticleUrl.setText(article.Description);
    		
            return view;
        }
    }
}
