package com.zalvira.wearei3.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.zalvira.wearei3.ZalviRaHelper;
import com.zalvira.wearei3.MainApplication;
import com.zalvira.wearei3.R;
import com.zalvira.wearei3.navigation.NavigationDrawerHelper;

public class TimetablesActivity extends BaseActivity {

	public static final String LOG_TAG = "TimetablesController";

	private String callingActivity;
	private boolean openedFromNavigationBar = false;
	private DrawerLayout navigationDrawer;

	private WebView webView;
	private ProgressBar progressBar;
	private String routeTimetableUrlSuffix;
	private ImageButton leftButton;
	private ImageButton rightButton;
	
	private AlertDialog alertDialog;

	/**
	 * Shows the progress bar, loads the timetable URL for this screen and sets the left button
	 * icon to match. With a route suffix the URL is timetablesUrl plus "All-Timetables/<route>/",
	 * and the button becomes a back arrow; without one the base URL loads, and the menu icon is
	 * set only when opened from the navigation bar. Failures are logged and reported with a toast.
	 */
	private void LoadUrl() {
		try {
			// Show progress bar
			if (progressBar != null) progressBar.setVisibility(View.VISIBLE);

			String url;
			if (TextUtils.isEmpty(routeTimetableUrlSuffix)) {
				url = ZalviRaHelper.timetablesUrl;
				if (openedFromNavigationBar) {
					leftButton.setImageDrawable(getResources().getDrawable(R.drawable.menu_button_selector));
				}
			} else {
				url = ZalviRaHelper.timetablesUrl + routeTimetableUrlSuffix;
				leftButton.setImageDrawable(getResources().getDrawable(R.drawable.back_button));
			}
			webView.loadUrl(url);
			webView.getSettings().setDefaultFontSize(12);
		} catch (Exception e) {
			Log.e(LOG_TAG, "updateView Error: " + e.getMessage());
			Log.e(LOG_TAG, "updateView Error: " + e.getStackTrace());
			Toast.makeText(TimetablesActivity.this, "Dublin Bus: Error accessing the network", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onBackPressed() {
		// Hide the progressbar	     
		if(progressBar != null) progressBar.setVisibility(ProgressBar.INVISIBLE);
		
		String url = webView.getUrl();
		
		// The activity finishes on its entry page: the base timetables URL, compared ignoring
		// case, or a URL ending with the route suffix, or any page with no WebView history to
		// step back in. Any other page steps back in WebView history instead.
		if (!webView.canGoBack() || (url != null && url.equalsIgnoreCase(ZalviRaHelper.timetablesUrl)) || 
			(!TextUtils.isEmpty(routeTimetableUrlSuffix) && (url != null && url.endsWith(routeTimetableUrlSuffix)))) 
		{
			// Clear memory cache
			webView.clearCache(true);
			
			// If opened from Navigation Bar, send broadcast
			if (openedFromNavigationBar) {
				// Only sent when opened from the navigation bar.
				super.sendFinishActivityBroadcast();
			}
			
			// Finish the Activity
			super.onBackPressed();
		} else {
			webView.goBack();
		}
	}

	public void buttonLeftClick(View v) {
		// Toggles the drawer only on the exact base URL, compared case-sensitively, and only when
		// opened from the navigation bar. Everywhere else this acts as back.
		if (ZalviRaHelper.timetablesUrl.equals(webView.getUrl()) && openedFromNavigationBar) {
			NavigationDrawerHelper.toggleDrawer(navigationDrawer);
		} else {
			onBackPressed();
		}
	}

	public void buttonRightClick(View v) {
		LoadUrl();
	}

	/** Called when the activity's configuration is changed
	 * @param	newConfig The new device configuration
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/** Called when the activity is first created */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Initialise calling activity
		Intent intent = getIntent();
		if(intent.hasExtra("CALLING_ACTIVITY")) {
			callingActivity = intent.getStringExtra("CALLING_ACTIVITY");
		}

		// Initialise opened from navigation bar flag
		if(intent.hasExtra("FROM_NAVIGATION_BAR")) {
			openedFromNavigationBar = intent.getBooleanExtra("FROM_NAVIGATION_BAR", false);
		}

		// Initialise routeId parameter
		if(intent.hasExtra("ROUTE_NUMBER")) {
			// For a ROUTE_NUMBER of "46A" the suffix is "All-Timetables/46A/". It is appended to
			// timetablesUrl and also used to recognise the entry page in onBackPressed.
			routeTimetableUrlSuffix = String.format("All-Timetables/%s/", intent.getStringExtra("ROUTE_NUMBER"));
		}

		// Hide the window title.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.timetables_main_view);

		// Initialise progressbar control
		progressBar = (ProgressBar) this.findViewById(R.id.progress_bar);
		progressBar.getIndeterminateDrawable()
				.setColorFilter(ContextCompat.getColor(this, R.color.black_colour), PorterDuff.Mode.SRC_IN);

		// Obtain the shared Tracker instance for Analytics
		MainApplication application = (MainApplication) getApplication();
		application.getDefaultTracker();

		// Obtain the main navigation drawer object
		navigationDrawer = NavigationDrawerHelper.getNavigationDrawer(this);

		// Update top-bar title
		TextView subTitle = (TextView) findViewById(R.id.textview);
		subTitle.setText(getString(R.string.timetables_item));

		// Update header left button image and background
		leftButton = (ImageButton)findViewById(R.id.buttonLeft);

		int imageResource = openedFromNavigationBar ? R.drawable.menu_button_selector : R.drawable.back_button;
		leftButton.setImageDrawable(getResources().getDrawable(imageResource));
		leftButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.black_button));

		// Update header button image
		rightButton = (ImageButton)findViewById(R.id.buttonRight);

		rightButton.setImageDrawable(getResources().getDrawable(R.drawable.header_refresh_button_selector));
		TextView rightButtonSubtitle = (TextView)findViewById(R.id.buttonRight_subtitle);
		rightButtonSubtitle.setVisibility(View.GONE);
		
		// Create the Alert Dialog
		alertDialog = new AlertDialog.Builder(this).create();

		// Initialise webview control and load URL
		webView = (WebView) findViewById(R.id.timetablesWebView);		

		// Clear the WebView cache
		webView.clearCache(true);
		
		// Configure the WebView behaviour
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);

		// Set the WebView caching properties
		webView.getSettings().setAppCacheEnabled(false);		
		webView.getSettings().setAppCacheMaxSize(1L);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

		// Set the WebView render priority and cache mode
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		// Set the WebView chrome client
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// The bar is hidden once the page is half loaded, before onPageFinished runs.
				if(progress >= 50 && progressBar != null) {
					progressBar.setVisibility(View.INVISIBLE);
				}
			}
		});

		// Set the WebView client
		webView.setWebViewClient(new TimetablesWebViewClient());

		// The WebView is configured above on every start. A fresh start loads the URL; a
		// recreation restores the history saved by onSaveInstanceState instead.
		if (savedInstanceState == null) {
			// Load the Timetables URL
			LoadUrl();
		} else {
			webView.restoreState(savedInstanceState);
		}
	}

	final class TimetablesWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			try {
				// Show progress bar
				if (progressBar != null) progressBar.setVisibility(View.VISIBLE);

				// A fresh chrome client with the same 50% rule is installed at the start of every
				// page.
				view.setWebChromeClient(new WebChromeClient() {
					public void onProgressChanged(WebView view, int progress) {
						if (progress >= 50 && progressBar != null) {
							progressBar.setVisibility(View.INVISIBLE);
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {		
			super.onPageFinished(view, url);

			while(view.zoomOut());	

			try {
				// Hide progress bar
				if (progressBar != null) progressBar.setVisibility(ProgressBar.INVISIBLE);
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			// Back arrow on every page except the exact base URL, which gets the menu icon only
			// when opened from the navigation bar, as buttonLeftClick toggles the drawer only then.
			if (!view.getUrl().equals(ZalviRaHelper.timetablesUrl) || !openedFromNavigationBar) {
				leftButton.setImageDrawable(getResources().getDrawable(R.drawable.back_button));
			} else {
				leftButton.setImageDrawable(getResources().getDrawable(R.drawable.menu_button_selector));
			}
		}

		/**
		 * One dialog is shared by all errors, and each error overwrites its title, message and
		 * button. The OK button only dismisses it.
		 */
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			// Handle the error
			alertDialog.setTitle("Error");
			alertDialog.setMessage(description);
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					return;
				}
			});
			
			// Display the alert
			alertDialog.show();
		}
		
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			while(view.zoomOut());
			// Returning the default result lets the WebView load the link itself rather than hand
			// it to another app.
			return super.shouldOverrideUrlLoading(view, url);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}	

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves WebView history into the bundle that onCreate passes to restoreState.
		webView.saveState(outState);
		super.onSaveInstanceState(outState);
	}
}
