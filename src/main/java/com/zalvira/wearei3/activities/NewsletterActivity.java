/*
 * Newsletter screen built on WebActivity: overrides supply the start URL, the title and the header
 * icons. The left button toggles the navigation drawer, the right button reloads the current page,
 * and Back broadcasts a finish before the default handling.
 */
package com.zalvira.wearei3.activities;

import android.os.Bundle;
import android.view.View;

import com.zalvira.wearei3.ZalviRaHelper;
import com.zalvira.wearei3.MainApplication;
import com.zalvira.wearei3.R;
import com.zalvira.wearei3.navigation.NavigationDrawerHelper;

public class NewsletterActivity extends WebActivity {

    public void buttonLeftClick(View v) {
        NavigationDrawerHelper.toggleDrawer(navigationDrawer);
    }

    public void buttonRightClick(View v) {
        // Reloads the URL the WebView is showing, so refresh stays on the current page rather than
        // the start URL.
        this.loadUrl(this.webView.getUrl());
    }

    public void onBackPressed() {
        if (this.progressBar != null) this.progressBar.setVisibility(View.INVISIBLE);
        // Sent before super.onBackPressed.
        this.sendFinishActivityBroadcast();
        super.onBackPressed();
    }

    @Override
    protected String getScreenTitle() {
        return this.getResources().getString(R.string.newsletter_title);
    }

    @Override
    protected boolean keepOriginalTitle() {
        return true;
    }

    protected String getStartUrl() {
        return ZalviRaHelper.newsletterUrl;
    }

    /**
     * The base setup runs first, then the left icon is replaced with the menu icon.
     */
    protected void setHeaderButtons() {
        super.setHeaderButtons();
        this.leftButton.setImageDrawable(this.getResources().getDrawable(R.drawable.menu_button_selector));
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainApplication mainApplication = (MainApplication) this.getApplication();
        mainApplication.getDefaultTracker();
        // The right button is made visible here as refresh.
        this.leftButton.setImageDrawable(this.getResources().getDrawable(R.drawable.menu_button_selector));
        this.rightButton.setImageDrawable(this.getResources().getDrawable(R.drawable.header_refresh_button_selector));
        this.rightButton.setVisibility(View.VISIBLE);
    }
}
