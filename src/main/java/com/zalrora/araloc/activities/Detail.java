/*
 * Shows one catalog item as a list whose first row is a title pane and whose other rows are
 * name/value attributes, plus Preview and Buy buttons that open Browse with "title" and "url"
 * extras. The item comes from Session.catalogItem, while the title, attributes, thumbnail and
 * content ID come from the starting intent's extras. The Buy handler either opens the item's
 * e-commerce URL directly or, with two or more payment providers, offers a dialog with one button
 * per provider. After wiring, the local content table and the item's flags decide whether each
 * button stays enabled and what Buy says.
 */
package com.zalrora.araloc.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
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
import com.zalrora.araloc.components.Session;
import com.zalrora.araloc.data.ContentRow;
import com.zalrora.araloc.data.DatabaseHelper;
import com.zalrora.araloc.objects.ContentAttribute;
import com.zalrora.araloc.objects.PaymentProvider;
import com.zalrora.araloc.support.Utils;

import java.util.ArrayList;
import java.util.List;

public class Detail extends AralocActivity {
	private ListView lvCatalogDetails;
	
	/**
	 * Sentinel key for the title pane row; getView compares row keys to it ignoring case.
	 */
	private String titlePaneId = "titlePaneId";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(!Session.chainDown){ 
			setContentView(R.layout.detail);
			
			setTitle(getIntent().getStringExtra("Title"));
			
			Button btnPreview = (Button)findViewById(R.id.btnPreview);
			Button btnBuyNow = (Button)findViewById(R.id.btnBuyNow);
			
			lvCatalogDetails = (ListView)findViewById(R.id.lvCatalogDetails);
			
			this.bindData();
			
			btnBuyNow.setOnClickListener(new View.OnClickListener() {
				@SuppressWarnings("unchecked")
				public void onClick(View v) {
					final Intent intent = new Intent(v.getContext(), Browse.class);
					
					if(Session.catalogItem.Price <= 0){
						intent.putExtra("title", "Get Now");
					}
					else{
						intent.putExtra("title", "Buy Now");
					}
					
					// Zero or one payment provider falls through to the single e-commerce URL
					// below.
					if(Session.catalogItem.PaymentProviders.size() >= 2){
						LinearLayout layout = new LinearLayout(Detail.this);
						
						layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						layout.setOrientation(LinearLayout.VERTICAL);
						
						// Every provider button shares the one final intent, setting its url extra
						// just before starting it.
						for(final PaymentProvider provider : Session.catalogItem.PaymentProviders) {
							Button button = new Button(Detail.this);
							button.setText(provider.ProviderName);
							button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
							button.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									intent.putExtra("url", provider.Url);
									
									startActivity(intent);
								}
							});
							layout.addView(button);
						}
						new AlertDialog.Builder(Detail.this).setView(layout).setTitle("Select Payment Option").show();
					}
					else{
						intent.putExtra("url", Session.catalogItem.EcommerceUrl);
						
						startActivity(intent);
					}
				}
			});
			
			btnPreview.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(v.getContext(), Browse.class);
					
					intent.putExtra("title", "Preview");
					intent.putExtra("url", Session.catalogItem.PreviewUrl);
					
					startActivity(intent);
				}
			});
			
			DatabaseHelper dh = new DatabaseHelper(getApplicationContext());
			
			ContentRow content = dh.content.get(Session.catalogItem.ContentID);
			
			dh.close();
			
			if(content != null){ // already owned (exact same product)
				btnBuyNow.setText("Already Have");
				btnBuyNow.setEnabled(false);
			}
			else if(Session.catalogItem.Discontinued){
				btnBuyNow.setText("Discontinued");
				btnBuyNow.setEnabled(false);
			}
			else if(Session.catalogItem.Price <= 0){ // freeware
				btnBuyNow.setText("Get Now");
			}
			
			if(Session.catalogItem.PreviewUrl == null || Session.catalogItem.PreviewUrl.length() == 0){
				btnPreview.setEnabled(false);
			}
			
			// Runs after the labels are set, so an item with no e-commerce URL is disabled even
			// when it reads "Get Now".
			if(Session.catalogItem.EcommerceUrl == null || Session.catalogItem.EcommerceUrl.length() == 0){
				btnBuyNow.setEnabled(false);
			}
		}
	}
	
	private void bindData(){
		Pair<String,String> titlePane = new Pair<String,String>(titlePaneId, null);
		List<Pair<String,String>> details = getDetails();
		
		// Put at index 0 so the title pane is always the first row; the list from getDetails must
		// allow insertion.
		details.add(0,titlePane);
		
		ContentAdapter conAdapter = new ContentAdapter(this, R.layout.content_detail_items, details);

		lvCatalogDetails.setAdapter(conAdapter);
		
		lvCatalogDetails.setDivider(null);
	}
	
	private List<Pair<String,String>> getDetails(){
		ArrayList<ContentAttribute> ca = getIntent().getParcelableArrayListExtra("contentAttributes");
		// Passes the catalog detail attribute list from the client preferences and the attributes
		// sent in the intent to Session.parseContentAttributes, with null as its third argument.
		return Session.parseContentAttributes(Session.appInfo.ClientPreferences.CatalogDetailAttributes, ca, null);
		
	}

	private class ContentAdapter extends ArrayAdapter<Pair<String,String>> {

        private int resource;

        public ContentAdapter(Context context, int resource, List<Pair<String,String>> items) {
                super(context, resource, items);
                this.resource = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                LinearLayout view;
                
                Pair<String,String> item = getItem(position);

                // New rows wrap the inflated layout in a LinearLayout, which keeps the cast of
                // recycled rows below valid.
                if (convertView == null) {
                        view = new LinearLayout(getContext());
                        LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        vi.inflate(resource, view, true);
                } else {
                        view = (LinearLayout) convertView;
                }

                
                TextView tvDetailValue = (TextView)view.findViewById(R.id.tvDetailValue);
                TextView tvActivationStatus = (TextView)view.findViewById(R.id.tvActivationStatus);
                ImageView ivContentImage = (ImageView)view.findViewById(R.id.ivContentImage);
                
                // Both branches set the visibility of the status and image views because a
                // recycled row may have been either kind.
                if(item.first.equalsIgnoreCase(titlePaneId)){
                	ivContentImage.setImageBitmap((Bitmap)getIntent().getParcelableExtra("thumbnailUrl"));
                	tvDetailValue.setText(Html.fromHtml("<b>" + getIntent().getStringExtra("Title") + "</b>"));
                	
                	DatabaseHelper dh = new DatabaseHelper(getApplicationContext());
            		// Opens and closes the database each time the title pane is bound, to show the
            		// current download state.
            		boolean showDL = dh.content.checkContentIsDownloaded(getIntent().getStringExtra("contentID"));
            		dh.close();
            		
            		if(showDL){
            			tvActivationStatus.setText("Downloaded");
            			// Downloaded is shaded green and Not Downloaded orange, each passed as two
            			// colors to Utils.shadeTextView.
            			Utils.shadeTextView(tvActivationStatus, Color.rgb(6, 162, 3), Color.rgb(26, 194, 19));
                	}
                	else {
                		tvActivationStatus.setText("Not Downloaded");
                		Utils.shadeTextView(tvActivationStatus, Color.rgb(212, 100, 0), Color.rgb(244, 132, 19));
                	}
            		
            		tvActivationStatus.setVisibility(View.VISIBLE);
            		ivContentImage.setVisibility(View.VISIBLE);
                }
                else{
                	// Attribute rows render as HTML: the name in bold, a line break, then the
                	// value.
                	String displayString = "<b>" + item.first + "</b><br/>" + item.second;
                	tvDetailValue.setText(Html.fromHtml(displayString));
                	tvActivationStatus.setVisibility(View.GONE);
            		ivContentImage.setVisibility(View.GONE);
                }

                return view;
        }
	}
}
