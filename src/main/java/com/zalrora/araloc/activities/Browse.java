/*
 * Opens a web page using the behaviour of BrowseActivity.
 */
package com.zalrora.araloc.activities;

import android.os.Bundle;

public class Browse extends BrowseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);   
    }
}
