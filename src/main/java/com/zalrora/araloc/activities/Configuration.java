/*
 * Shows storage, provider and version settings and lets the user pick how many megabytes of the SD
 * card to allocate locally. onCreate builds the views only when Session.chainDown is false, fills
 * them through bindData and attaches a seek bar listener. That listener previews values while
 * dragging and saves one on release. onPause sets isPaused, so onResume refreshes the screen from
 * the SD card, preferences and database on return, while the first resume after onCreate does not
 * bind a second time.
 */
package com.zalrora.araloc.activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cisco.tklviewer.araloc.R;
import com.zalrora.araloc.components.Session;
import com.zalrora.araloc.data.DatabaseHelper;
import com.zalrora.araloc.support.Preferences;
import com.zalrora.araloc.support.Utils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class Configuration extends AralocActivity {
  private SeekBar sbStorage;
  
  private TextView tvStorage;
  private TextView tvUsing;
  private TextView tvMax;
  private TextView tvProviders;
  private TextView tvVersion;
  private TextView tvCopyright;
  /**
   * Whole numbers with grouping, so 2048 shows as "2,048"; df_decimal keeps up to two decimals, so
   * 1234.567 shows as "1,234.57".
   */
  private DecimalFormat df = new DecimalFormat("#,##0");
  private DecimalFormat df_decimal = new DecimalFormat("#,##0.##");
  /**
   * Set in onPause and cleared in onResume, so bindData reruns only after the activity was paused.
   */
  private Boolean isPaused = false;
  
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(!Session.chainDown){
			setContentView(R.layout.configuration);
			setTitle("Configuration Settings");
			
			sbStorage = (SeekBar)findViewById(R.id.sbStorage);
			tvStorage = (TextView)findViewById(R.id.tvStorage);
			tvUsing = (TextView)findViewById(R.id.tvUsing);
			tvMax = (TextView)findViewById(R.id.tvMax);
			tvProviders = (TextView)findViewById(R.id.tvProviders);
			tvVersion = (TextView)findViewById(R.id.tvVersion);
			tvCopyright = (TextView)findViewById(R.id.tvCopyright);
			 LinearLayout llogoPath = (LinearLayout)findViewById(R.id.llogoPath);
			 Drawable logo_bg_color = getResources().getDrawable(R.string.logo_back);
			 llogoPath.setBackgroundDrawable(logo_bg_color);
			
			bindData();

			sbStorage.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Saved only when the thumb is released, not on every step of a drag.
					Preferences.setLocalStorageAllocation(getApplicationContext(), seekBar.getProgress());
				}
				
				public void onStartTrackingTouch(SeekBar seekBar) { }
				
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
					tvStorage.setText(df.format(progress));
				}
			});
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
		if(isPaused) {
			bindData();
			isPaused = false;
		}
	}
	
	private void bindData(){
		File sdcard = Utils.getSDCardDirectory(getApplicationContext());
		if(sdcard != null){
			double totalSize = Utils.getTotalSizeInMegaBytes(sdcard);
			// The bar's range is the card's total size in whole megabytes, truncated, so 15523.7
			// MB gives a maximum of 15523.
			sbStorage.setMax((int)totalSize);
			
			// The saved allocation is applied after setMax because ProgressBar clamps progress
			// into 0..max, so a value above the card size shows as the maximum.
			sbStorage.setProgress(Preferences.getLocalStorageAllocation(getApplicationContext()));
			tvStorage.setText(df.format(sbStorage.getProgress()));
			
			tvUsing.setText(df_decimal.format(Utils.getSizeInMegaBytes(sdcard)));
			tvMax.setText(df.format((int)totalSize));
		}
		else{
			// Without a card the bar is disabled and the saved allocation is left unchanged.
			sbStorage.setEnabled(false);
			tvStorage.setText("SD Card Not Detected - 0");
		}
		
		DatabaseHelper dh = new DatabaseHelper(getApplicationContext());
		int numProviders = dh.clients.getAll().size();
		dh.close();
		String providers;
		
		// Only exactly one gives the singular, so zero reads "from 0 Providers".
		if(numProviders == 1){
			providers = "Provider";
		}
		else{
			providers = "Providers";
		}
		
		tvProviders.setText("from " + df.format(numProviders) + " " + providers);
		
		tvVersion.setText(getString(R.string.app_name) + " Viewer (v" + Utils.getVersionName(getApplicationContext()) + ")");
		
		String copyright = getString(R.string.copyright);
		
		if(copyright == null || copyright.equals("")){
			tvCopyright.setVisibility(View.GONE);
		}
		else{
			Calendar cal = new GregorianCalendar();
			tvCopyright.setText("©" + cal.get(Calendar.YEAR) + " " + getString(R.string.copyright));
		}
	}
}
