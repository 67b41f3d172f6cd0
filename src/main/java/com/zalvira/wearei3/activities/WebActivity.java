/*
 * Shows a web page or inline HTML in a WebView under a header bar, with a back/forward toolbar
 * underneath. onCreate sets up the views, then picks the title and start source: intent extras win
 * over the getScreenTitle and getStartUrl hooks. It configures the WebView and starts the load.
 * Subclasses customise the screen through the protected hooks; setHeaderButtons runs after every
 * finished page. The progress bar shows when a load starts and hides once progress reaches 50 or
 * the page finishes.
 */
package com.zalvira.wearei3.activities;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.zalvira.wearei3.ZalviRaHelper;
import com.zalvira.wearei3.MainApplication;
import com.zalvira.wearei3.R;
import com.zalvira.wearei3.navigation.NavigationDrawerHelper;

/**
 * Suppresses the lint warning for the setJavaScriptEnabled(true) call in onCreate.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebActivity extends BaseActivity {
	protected String callingActivity;
	protected DrawerLayout navigationDrawer;
	protected WebView webView;
	protected ProgressBar progressBar;
	protected ImageButton leftButton;
	protected ImageButton rightButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before any findViewById call below, or those lookups find
		// nothing.
		setContentView(R.layout.web_view);

		// Obtain the shared Tracker instance for Analytics
		MainApplication application = (MainApplication) getApplication();
		application.getDefaultTracker();

		// Obtain the main navigation drawer object
		navigationDrawer = NavigationDrawerHelper.getNavigationDrawer(this);

		leftButton = (ImageButton) findViewById(R.id.buttonLeft);
		rightButton = (ImageButton) findViewById(R.id.buttonRight);
		// Hidden by default; a subclass can show it again after calling super.onCreate.
		rightButton.setVisibility(View.INVISIBLE);

		if(getIntent().hasExtra("CALLING_ACTIVITY")) {
			callingActivity = getIntent().getStringExtra("CALLING_ACTIVITY");
		}

		TextView headerTitle = (TextView) findViewById(R.id.textview);

		// Hide the subtitle bar text label
		TextView rbs = (TextView)findViewById(R.id.buttonRight_subtitle);
		rbs.setVisibility(View.GONE);

		// Update the header drawable
		((ImageButton)findViewById(R.id.buttonLeft)).setImageDrawable(getResources().getDrawable(R.drawable.back_button));
		((ImageButton)findViewById(R.id.buttonLeft)).setBackgroundDrawable(getResources().getDrawable(R.drawable.black_button));

		// A TITLE_MESSAGE extra overrides the hook's title, and a null hook result becomes "".
		String title = getScreenTitle() != null ? getScreenTitle() : "";
		if(getIntent().hasExtra("TITLE_MESSAGE")) {
			title = getIntent().getStringExtra("TITLE_MESSAGE");
		}

		// Same precedence as the title: a WEBVIEW_URL extra replaces the hook's URL.
		String startUrl = getStartUrl() != null ? getStartUrl() : "";
		if(getIntent().hasExtra("WEBVIEW_URL")) {
			startUrl = getIntent().getStringExtra("WEBVIEW_URL");
		}

		// Used only when the start URL is blank, as the load step at the end of onCreate shows.
		String htmlContent = getIntent().getStringExtra("HTML_CONTENT");

		// Initialise progressbar control
		progressBar = (ProgressBar) this.findViewById(R.id.progress_bar);
		progressBar.getIndeterminateDrawable()
				.setColorFilter(ContextCompat.getColor(this, R.color.black_colour), PorterDuff.Mode.SRC_IN);

		headerTitle.setText(title);

		// Initialise the web view component
		webView = (WebView) findViewById(R.id.webView);

		// Set the web view settings
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setBuiltInZoomControls(true);

		// Enable DOM storage
		webView.getSettings().setDomStorageEnabled(true);
		
		// Set the user-agent string
		String userAgentString = webView.getSettings().getUserAgentString();
		String userAgentSuffix = getString(R.string.user_agent_suffix);
		String appVersionString = ZalviRaHelper.getAppVersion(this);
		// Appends a token to the default agent, e.g. "<default> <suffix>/<version>".
		webView.getSettings().setUserAgentString(String.format("%s %s/%s", userAgentString, userAgentSuffix, appVersionString));
		
		// Set the web chrome client
		webView.setWebChromeClient(new WebChromeClient() {
			// Hides the bar at half progress rather than waiting for 100.
			public void onProgressChanged(WebView view, int progress) {
				if(progress >= 50 && progressBar != null) {
					progressBar.setVisibility(View.INVISIBLE);
				}
			}
		});

		final ImageButton btnWebBack = (ImageButton)findViewById(R.id.webToolbar_btnBack);
		final ImageButton btnWebForward = (ImageButton)findViewById(R.id.webToolbar_btnForward);

		btnWebBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("WebActivity", "Go Back clicked!");
				webView.goBack();
			};
		});

		btnWebForward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("WebActivity", "Go Forward clicked!");
				webView.goForward();
			};
		});

		// Both start disabled until the first onPageFinished reads the WebView history.
		btnWebBack.setEnabled(false);
		btnWebForward.setEnabled(false);

		// Set the web view client
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

				try {
					// Show progress bar
					if(progressBar != null) progressBar.setVisibility(View.VISIBLE);

					// Installs, on each page start, a chrome client that behaves like the one set
					// in onCreate.
					view.setWebChromeClient(new WebChromeClient() {
						public void onProgressChanged(WebView view, int progress) {
							if(progress >= 50 && progressBar != null) {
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
				try {
					// Hide progress bar
					if(progressBar != null) progressBar.setVisibility(ProgressBar.INVISIBLE);
				} catch(Exception e) {
					e.printStackTrace();
				}

				// Update the web view title
				if(!keepOriginalTitle()) headerTitle.setText(view.getTitle());

				// Enabled state follows the history, and each icon is then chosen from that state,
				// so the two always match.
				btnWebBack.setEnabled(view.canGoBack());
				btnWebForward.setEnabled(view.canGoForward());

				if (btnWebBack.isEnabled()) {
					btnWebBack.setImageResource(R.drawable.web_left_active);
				} else {
					btnWebBack.setImageResource(R.drawable.web_left);
				}

				if (btnWebForward.isEnabled()) {
					btnWebForward.setImageResource(R.drawable.web_right_active);
				} else {
					btnWebForward.setImageResource(R.drawable.web_right);
				}

				// Runs last, so an override can replace the back icon set by the default
				// implementation.
				setHeaderButtons();
			}
		});

		// Load the start URL
		if (startUrl != null && !startUrl.trim().equals("")) {
			// The URL wins over HTML. Whitespace-only values count as blank, and if both are blank
			// nothing loads.
			loadUrl(startUrl);
		} else if (htmlContent != null && !htmlContent.trim().equals("")) {
			// Relative links and resources inside the HTML resolve against the app's assets
			// folder.
			webView.loadDataWithBaseURL("file:///android_asset/", htmlContent, "text/html", "UTF-8", null);
		}
	}

	/**
	 * Shows the progress bar before starting the load, so subclasses can reuse this to reload a
	 * page.
	 */
	protected void loadUrl(String url) {
		// Show the progress bar
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}

		Log.d("WebActivity", "Loading URL: " + url);
		webView.loadUrl(url);
	}

	protected void setHeaderButtons() {
		// Update the header drawable
		leftButton.setImageDrawable(getResources()
				.getDrawable(R.drawable.back_button));
	}

	/**
	 * With these defaults and no extras, the header is empty and no page loads.
	 */
	protected String getScreenTitle() {
		return "";
	}

	protected String getStartUrl() {
		return "";
	}

	/**
	 * False lets each finished page's title replace the header text.
	 */
	protected boolean keepOriginalTitle() {
		return false;
	}

	public void buttonLeftClick(View v) {
		// Calls the superclass directly, so any onBackPressed override in a subclass is skipped.
		super.onBackPressed();
	}

	/**
	 * These lifecycle overrides only delegate to the superclass.
	 */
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
}
