/*
 * Builds a progress dialog for downloads and syncs from the download layout, with a determinate
 * bar, a spinner for unknown sizes, a percentage and a size readout. Callers call setMax before
 * setProgress, because setMax both sets the bar's range and stores the formatted total that
 * setProgress prints. setForSync hides the size and message texts. setCancelButton wires a visible
 * button to cancel the dialog.
 */
package com.zalrora.araloc.activities;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cisco.tklviewer.araloc.R;
import com.zalrora.araloc.support.Utils;

import java.text.DecimalFormat;

public class OpenDialog extends Dialog {
	private ProgressBar pbProgress;
	private ProgressBar pbUnknownSize;
	private TextView tvProgressCurrent;
	private TextView tvPercentage;
	private TextView tvMessage;
	private Button btnCancel;
	private LinearLayout llProgressBar;
	
	/**
	 * df prints whole numbers, df_decimal up to two decimals for the total, and df_zero always two
	 * decimals for the current amount; all three group thousands.
	 */
	private DecimalFormat df = new DecimalFormat("#,##0");
	private DecimalFormat df_decimal = new DecimalFormat("#,##0.##");
	private DecimalFormat df_zero = new DecimalFormat("#,##0.00");
	
	/**
	 * Total size text built once in setMax and reused on every setProgress call.
	 */
	private String progressMax;
	
	public OpenDialog(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Without a title the title-bar feature is dropped before init sets the content view, which is
	 * the order the window requires.
	 */
	public OpenDialog(Context context, boolean hasTitle) {
		super(context);
		if (!hasTitle) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		init(context);
	}
	
	private void init(Context context) {
		setContentView(R.layout.download);		

		pbProgress = (ProgressBar)findViewById(R.id.pbProgress);
		pbUnknownSize = (ProgressBar)findViewById(R.id.pbUnknownSize);
		tvProgressCurrent = (TextView)findViewById(R.id.tvProgressCurrent);
		tvPercentage = (TextView)findViewById(R.id.tvPercentage);
		tvMessage = (TextView)findViewById(R.id.tvMessage);
		btnCancel = (Button)findViewById(R.id.btnCancel);
		llProgressBar = (LinearLayout)findViewById(R.id.llProgressBar);
		
		tvProgressCurrent.setVisibility(View.VISIBLE);
		tvMessage.setVisibility(View.VISIBLE);
	}
	
	public void setCancelButton() {
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}			
		});
		btnCancel.setVisibility(View.VISIBLE);
	}
	
	public void setMessage(String message) {
		tvMessage.setText(message);
	}
	
	public void setForSync() {
		tvProgressCurrent.setVisibility(View.GONE);
		tvMessage.setVisibility(View.GONE);
	}
	
	public void setMax(int max) {
		// A max of 0 means the size is unknown, so the determinate bar row is hidden and the
		// indeterminate spinner shown instead.
		if (max == 0) {
			llProgressBar.setVisibility(View.GONE);
			pbUnknownSize.setVisibility(View.VISIBLE);
		}
		else {
			llProgressBar.setVisibility(View.VISIBLE);
			pbUnknownSize.setVisibility(View.GONE);
		}
		
		pbProgress.setMax(max);
		progressMax = df_decimal.format(Utils.convertBytesToMegaBytes(max));
	}
	
	/**
	 * Updates the bar, the rounded percentage and a "current/total MB" line; the current value is
	 * given in bytes, like max.
	 */
	public void setProgress(int total) {
		pbProgress.setProgress(total);
		tvPercentage.setText(df.format(getPercent(total)) + "%");
		tvProgressCurrent.setText(df_zero.format(Utils.convertBytesToMegaBytes(total)) + "/" + progressMax + "MB");
	}
	
	/**
	 * Divides as doubles and rounds, so 512 of 2048 gives 25.0 and then 25.
	 */
	private int getPercent(double total) {
		double percent = total/pbProgress.getMax()*100;
		return (int)Math.round(percent);
	}

}
