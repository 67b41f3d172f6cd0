package com.zalvira.wearei3.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.zalvira.wearei3.ZalviRaHelper;
import com.zalvira.wearei3.MainApplication;
import com.zalvira.wearei3.R;
import com.zalvira.wearei3.navigation.NavigationDrawerHelper;

public class WhatsOnActivity extends WebActivity {

	@Override
	public void buttonLeftClick(View v) {
		String url = webView.getUrl();
		// A null or empty URL, the landing URL or a URL ending with the landing postfix (both
		// compared ignoring case) opens the drawer. Any other page goes back.
		if (!TextUtils.isEmpty(url) && !url.equalsIgnoreCase(ZalviRaHelper.whatsOnLandingUrl) &&
				!url.toLowerCase().endsWith(ZalviRaHelper.whatsOnLandingUrlPostfix.toLowerCase())) {
			onBackPressed();
		} else {
			NavigationDrawerHelper.toggleDrawer(navigationDrawer);
		}
	}

	public void buttonRightClick(View v) {
		// Reloads the page currently shown, not the landing URL.
		loadUrl(webView.getUrl());
	}

	@Override
	public void onBackPressed() {
		if(progressBar != null) progressBar.setVisibility(View.INVISIBLE);

		String url = webView.getUrl();
		// Same landing test as buttonLeftClick, where a null or empty URL also counts as landing.
		// From the landing page the finish broadcast is always sent, then the activity finishes.
		if (TextUtils.isEmpty(url) || url.equalsIgnoreCase(ZalviRaHelper.whatsOnLandingUrl) ||
				(url.toLowerCase().endsWith(ZalviRaHelper.whatsOnLandingUrlPostfix.toLowerCase()))) {
			// Clear memory cache
			webView.clearCache(true);

			// Send the finish activity broadcast
			sendFinishActivityBroadcast();

			// Finish the Activity
			super.onBackPressed();
		} else {
			webView.goBack();
		}
	}

	@Override
	protected String getScreenTitle() {
		return getResources().getString(R.string.whats_on_title);
	}

	@Override
	protected String getStartUrl() {
		return ZalviRaHelper.whatsOnLandingUrl;
	}

	@Override
	protected void setHeaderButtons() {
		super.setHeaderButtons();

		String url = webView.getUrl();
		// The base class has just set a back arrow; only landing pages switch it to the menu icon.
		if (url.equalsIgnoreCase(ZalviRaHelper.whatsOnLandingUrl) ||
				(url.toLowerCase().endsWith(ZalviRaHelper.whatsOnLandingUrlPostfix.toLowerCase()))) {
			leftButton.setImageDrawable(getResources().getDrawable(R.drawable.menu_button_selector));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Let the parent do the initialisation
		super.onCreate(savedInstanceState);

		// Obtain the shared Tracker instance for Analytics
		MainApplication application = (MainApplication) getApplication();
		application.getDefaultTracker();	

		// Update the header drawable
		leftButton.setImageDrawable(getResources().getDrawable(R.drawable.menu_button_selector));
		rightButton.setImageDrawable(getResources().getDrawable(R.drawable.header_refresh_button_selector));
		rightButton.setVisibility(View.VISIBLE);
	}

	@Override
	protected boolean keepOriginalTitle() {
		return true;
	}
}
