/*
 * Adds nothing to BrowseActivity; onCreate only calls the superclass.
 */
package com.zalrora.araloc.activities;

import android.os.Bundle;

public class FAQ extends BrowseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
