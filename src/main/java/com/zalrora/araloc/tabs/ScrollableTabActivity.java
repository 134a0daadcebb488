package com.zalrora.araloc.tabs;

import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.cisco.tklviewer.araloc.R;

import java.util.ArrayList;

/**
 * Tab host: a horizontally scrolling bar of tab buttons at the bottom and, above it, the window of
 * the selected tab's activity, run through the LocalActivityManager.
 */
public class ScrollableTabActivity extends ActivityGroup {

	private class Tab {
		String title;
		int imageId;
		int selectedImageId;
		int tabsPerScreen;
		Intent intent;
	}

	private final ArrayList<Tab> tabs = new ArrayList<Tab>();
	private final ArrayList<Button> buttons = new ArrayList<Button>();
	private LinearLayout bottomMenu;
	private ViewGroup contentViewLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabs);
		bottomMenu = (LinearLayout) findViewById(R.id.bottomMenu);
		contentViewLayout = (ViewGroup) findViewById(R.id.contentViewLayout);
		findViewById(R.id.bottomBar).setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] { getResources().getColor(R.color.tab_top), getResources().getColor(R.color.tab_bottom) }));
	}

	/**
	 * Adds a tab. selectedImageId is the image shown while the tab is selected (0: imageId as well);
	 * tabsPerScreen is how many tabs share the width of the screen, more of them scroll.
	 */
	public void addTab(String title, int imageId, int selectedImageId, int tabsPerScreen, Intent intent) {
		Tab tab = new Tab();
		tab.title = title;
		tab.imageId = imageId;
		tab.selectedImageId = selectedImageId == 0 ? imageId : selectedImageId;
		tab.tabsPerScreen = Math.max(1, tabsPerScreen);
		tab.intent = intent;
		tabs.add(tab);
	}

	/**
	 * Builds the tab bar and shows the tab at selectedIndex.
	 */
	public void commit(int selectedIndex) {
		bottomMenu.removeAllViews();
		buttons.clear();
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		for (int i = 0; i < tabs.size(); i++) {
			final int index = i;
			Tab tab = tabs.get(i);
			Button button = new Button(this);
			button.setText(tab.title);
			button.setGravity(Gravity.CENTER);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showTab(index);
				}
			});
			bottomMenu.addView(button, new LinearLayout.LayoutParams(screenWidth / Math.min(tab.tabsPerScreen, tabs.size()),
					ViewGroup.LayoutParams.WRAP_CONTENT));
			buttons.add(button);
		}
		showTab(Math.min(Math.max(selectedIndex, 0), tabs.size() - 1));
	}

	private void showTab(int index) {
		for (int i = 0; i < buttons.size(); i++) {
			Tab tab = tabs.get(i);
			Button button = buttons.get(i);
			button.setSelected(i == index);
			button.setBackgroundResource(i == index ? R.drawable.tab_bar_highlight : R.drawable.tab_bar);
			button.setCompoundDrawablesWithIntrinsicBounds(0, i == index ? tab.selectedImageId : tab.imageId, 0, 0);
		}
		Window window = getLocalActivityManager().startActivity("tab" + index, tabs.get(index).intent);
		contentViewLayout.removeAllViews();
		contentViewLayout.addView(window.getDecorView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}
}
