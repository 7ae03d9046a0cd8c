package com.fensavo.TravelHawaiiAppFree;

import android.os.Bundle;

/** The A-Z index: the index page shown in the page screen */
public class IndexScreen extends TravelApp {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A url the caller gives wins; the index page is set before super.onCreate runs.
		if (getIntent().getStringExtra("url") == null) {
			getIntent().putExtra("url", ((myApplication) getApplication()).getIndexAZFile());
		}
		super.onCreate(savedInstanceState);
	}
}
