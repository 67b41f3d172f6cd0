/*
 * Shows news fetched from a web service as two pages in one ViewAnimator, a list page at child 0
 * and an item page at child 1, with viewIndex recording which one is shown. onCreate builds the
 * switcher and calls SwitchViews. On the list page, SwitchViews either binds the cached static
 * newsList or starts NewsListServiceTask. That task POSTs in the background, then on the UI thread
 * UpdateView parses the reply into newsList and PopulateNewsList binds it. Tapping a row stores it
 * in the static newsItem and switches to the item page, which renders it in a WebView. The header
 * buttons and the Back key read viewIndex to choose between the drawer, going back to the list and
 * finishing.
 */
package com.zalvira.wearei3.activities;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.zalvira.wearei3.ZalviRaHelper;
import com.zalvira.wearei3.MainApplication;
import com.zalvira.wearei3.R;
import com.zalvira.wearei3.adapters.NewsListArrayAdapter;
import com.zalvira.wearei3.dataobjects.NewsItem;
import com.zalvira.wearei3.navigation.NavigationDrawerHelper;
import com.zalvira.wearei3.parsers.NewsListServiceParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class NewsActivity extends AppSectionHomeActivity {

    public static final String LOG_TAG = "NewsController";
	
    /**
     * Both are in milliseconds: TIMEOUT limits connecting and SERVICE_TIMEOUT limits waiting for
     * data on the socket.
     */
    private static final int SERVICE_TIMEOUT	= 30000;
    private static final int TIMEOUT			= 25000;
	
	private AlertDialog	alertDialog;
    private LinearLayout mainLayout;
    private LinearLayout listView;
    private LinearLayout itemView;
    private ViewAnimator switcher;
    /**
     * A fresh task is assigned on each fetch, so this holds only the most recently started one.
     */
    private NewsListServiceTask task = null;
    private ProgressBar progressBar;
    /**
     * Looked up and configured on the first item display, then reused for later items.
     */
    private WebView webView = null;
	
    /**
     * Static, so a fetched list outlives this activity instance within the process; null means
     * nothing has been fetched yet, which makes SwitchViews fetch instead of binding.
     */
    private static List<NewsItem> newsList;
	/**
	 * Set by a list click and cleared by SwitchViews once rendered, so each tap is consumed by one
	 * display.
	 */
	private static NewsItem newsItem;
	/**
	 * Written on the background thread by doInBackground.
	 */
	private static String xmlLatestNews;
	
    /**
     * These match the order listView and itemView are added to switcher in onCreate, so they
     * double as child indices.
     */
    private static final int NEWS_LIST_VIEW_INDEX 	= 0;
    private static final int NEWS_ITEM_VIEW_INDEX 	= 1;
    /**
     * Page currently shown; read by the Back key, the left button and isActivityAtHomeLevel.
     */
    private int viewIndex=NEWS_LIST_VIEW_INDEX;

    private DrawerLayout navigationDrawer;
	
	private void GetLatestNews() {
        // The String argument is ignored by doInBackground; execute returns at once, so the log
        // below prints whatever an earlier fetch stored, null before the first completes.
        this.task = new NewsListServiceTask(this);
        this.task.execute(new String[] { null });
        Log.v(LOG_TAG, "Latest News: " + xmlLatestNews);
	}
	
	private void PopulateNewsList() {
		// The adapter wraps the same newsList the click handler indexes, so a row position maps
		// directly to its item.
		NewsListArrayAdapter nla = new NewsListArrayAdapter(getApplicationContext(), R.layout.list_item_news, newsList);
		ListView newsListView = (ListView)this.listView.findViewById(R.id.newsList);
		newsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				NewsActivity.newsItem = newsList.get(position);
		         // viewIndex is updated before switching so Back and the left button act on the
		         // item page.
		         NewsActivity.this.viewIndex=NEWS_ITEM_VIEW_INDEX;
		         NewsActivity.this.SwitchViews(Integer.valueOf(NEWS_ITEM_VIEW_INDEX));
			}
		});
		newsListView.setAdapter(nla);
	}

    /**
     * Sets the header buttons for the target page, fills that page, then shows child index. For
     * index 0 the left button is the menu and the right one is refresh; for index 1 the left is
     * back and the right is a placeholder.
     */
    private void SwitchViews(Integer index) {
        ImageButton btn1 = (ImageButton) findViewById(R.id.buttonLeft);
        ImageButton btn2 = (ImageButton) findViewById(R.id.buttonRight);
        // The subtitle is hidden on both pages.
        findViewById(R.id.buttonRight_subtitle).setVisibility(View.GONE);
        switch (index) {
        case NEWS_LIST_VIEW_INDEX:
            btn1.setImageDrawable(getResources().getDrawable(R.drawable.menu_button_selector));
            btn1.setBackgroundDrawable(null);
            btn2.setImageDrawable(getResources().getDrawable(R.drawable.header_refresh_button_selector));
            btn2.setBackgroundDrawable(getResources().getDrawable(R.drawable.black_button));
            // Only the first visit fetches; returning from an item reuses the cached list without
            // network.
            if (newsList == null) {
                GetLatestNews();
            } else {
                PopulateNewsList();
            }
            break;
        case NEWS_ITEM_VIEW_INDEX:
            btn1.setImageDrawable(getResources().getDrawable(R.drawable.back_button));
            btn1.setBackgroundDrawable(getResources().getDrawable(R.drawable.black_button));
            btn2.setImageDrawable(getResources().getDrawable(R.drawable.placeholder_button));
            btn2.setBackgroundDrawable(null);
            // Without a pending item, the title, date and WebView keep what they last showed.
            if (newsItem != null) {
                ((TextView)this.itemView.findViewById(R.id.newsTitle)).setText(newsItem._title);
                ((TextView)this.itemView.findViewById(R.id.newsDate)).setText(newsItem._pubDate);
                if (this.webView == null) {
                    webView = (WebView)this.itemView.findViewById(R.id.newsBody);
                    webView.getSettings().setDefaultFontSize(12);
                    webView.getSettings().setCacheMode(WebSettings.LOAD_NORMAL);
                }
                // The site root is the base URL, so relative links and images in the description
                // resolve against it; the description is placed as markup inside a page styled to
                // 320px width.
                webView.loadDataWithBaseURL(
                        ZalviRaHelper.websiteRootUrl,
                        "<html>"
                        + "<head><title></title>"
                        + "<style media=\"all\" type=\"text/css\">"
                        + "body{padding:0; margin:0; width:320px;} "
                        + "h2{background-color:#007F99; padding:5px 10px; margin:0; width:320px; color:#FFFFFF} "
                        + "p{padding:0px 5px;}"
                        + "</style>"
                        + "</head><body><p>"
                        + newsItem._description
                        + "</p></body></html>",
                        "text/html",
                        "utf-8",
                        null);
            }
            // Cleared on every item-page switch, whether or not an item was rendered.
            newsItem = null;
            break;
        }
        // Shown last, after the page content has been filled.
        switcher.setDisplayedChild(index);
    }
	
	/**
	 * Parses the response into the cached list. A null response, from a failed fetch, leaves the
	 * previous list on screen and, like any exception, becomes a network error toast.
	 */
	private void UpdateView(String response) {
		try {
			Log.v(LOG_TAG, "Response: " + response);
			NewsListServiceParser np = new NewsListServiceParser();
            np.parse(response);
			List<NewsItem> list = np.getList();
			if (response != null) {
				// Replaces the cache only on a non-null reply, so later list visits rebind this
				// list.
				newsList = list;
				PopulateNewsList();
			} else {
				Toast.makeText(this, "News: Error accessing the network", Toast.LENGTH_SHORT).show();
			}
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "UpdateView Error: " + e.getMessage());
			Toast.makeText(this, "News: Error accessing the network", Toast.LENGTH_SHORT).show();
		}
	}

    /**
     * onPreExecute shows the spinner, doInBackground fetches off the UI thread, and onPostExecute
     * hides the spinner and passes the text to UpdateView on the UI thread.
     */
    private class NewsListServiceTask extends AsyncTask<String, Void, String> {

        NewsListServiceTask(Context context)
        {
        }

        /**
         * Turns any exception from CallService into null, which UpdateView treats as a failed
         * fetch.
         */
        private String getResults()
        {
            try
            {
                String xml = CallService();
                return xml;
            }
            catch (Exception e) {
                Log.v("NewsListServiceTask", "getResults: " + e.getMessage());
                e.printStackTrace();
                return null;
            }
        }

        /**
         * POSTs to newsUrl and returns the body as text. A response without an entity gives "". If
         * execute throws, body stays null and the return line throws, which getResults turns into
         * null.
         */
        String CallService() throws IOException
        {
            InputStream is = null;
            ByteArrayOutputStream body = null;
            // A new client per call, shut down in the finally block, so no connection is kept
            // between fetches.
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpParams params = httpClient.getParams();
            HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, SERVICE_TIMEOUT);
            HttpProtocolParams.setUseExpectContinue(httpClient.getParams(), true);
            HttpPost httpRequest = new HttpPost(ZalviRaHelper.newsUrl);
            httpRequest.setHeader("Content-Type", "text/xml; charset=utf-8");
            try {
                HttpResponse response = httpClient.execute(httpRequest);
                HttpEntity entity = response.getEntity();
                body = new ByteArrayOutputStream();
                if (entity != null) {
                    is = entity.getContent();
                    // convert content stream to a String
                    byte [] buffer = new byte[1024];
                    // Copies in 1024-byte chunks until read returns -1 at end of stream.
                    for (int read = is.read(buffer); read != -1; read = is
                            .read(buffer)) {
                        body.write(buffer, 0, read);
                    }
                }
            } catch (IOException e) {
                // A failure partway through reading leaves the bytes already copied in body, which
                // are then returned as partial text.
                e.printStackTrace();
            } finally {
                // Runs on success and failure alike, shutting the client down before the stream is
                // closed.
                httpClient.getConnectionManager().shutdown();
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Decoded as UTF-8 whatever charset the response declares.
            return body.toString("UTF-8");
        }

        @Override
        protected String doInBackground(String[] params) {
            xmlLatestNews = getResults();
            Log.v("NewsListServiceTask", "doInBackground: " + xmlLatestNews);
            return xmlLatestNews;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Runs on the UI thread; an exception from UpdateView is caught here.
                if (progressBar != null) progressBar.setVisibility(View.INVISIBLE);
                UpdateView(result);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Home always finishes. On the list page Back also finishes; on the item page Back returns to
     * the list. Example: Home on the item page calls finish and leaves viewIndex at 1.
     */
    private void handleOnBackButton (int keyCode)
    {
        if (progressBar != null) progressBar.setVisibility(View.INVISIBLE);
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            finish();
        }
        switch (viewIndex) {
            case NEWS_LIST_VIEW_INDEX:
                finish();
                break;
            case NEWS_ITEM_VIEW_INDEX:
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    this.viewIndex = NEWS_LIST_VIEW_INDEX;
                    SwitchViews(Integer.valueOf(this.viewIndex));
                }
                break;
        }
    }
	
	/**
	 * On the list page it toggles the navigation drawer; on the item page it returns to the list.
	 */
	public void buttonLeftClick(View v) {
        if (progressBar != null) progressBar.setVisibility(View.INVISIBLE);
        switch (viewIndex) {
            case NEWS_LIST_VIEW_INDEX:
                NavigationDrawerHelper.toggleDrawer(navigationDrawer);
                break;
            case NEWS_ITEM_VIEW_INDEX:
                this.viewIndex = NEWS_LIST_VIEW_INDEX;
                SwitchViews(Integer.valueOf(this.viewIndex));
                break;
        }
    }

    public void buttonRightClick(View v)
    {
        // The fetch starts first; when a list is cached, SwitchViews shows it at once and
        // UpdateView replaces it when the reply arrives.
        GetLatestNews();
        this.viewIndex = NEWS_LIST_VIEW_INDEX;
        SwitchViews(Integer.valueOf(this.viewIndex));
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout must be set before the findViewById calls below.
        setContentView(R.layout.news_main_view);

        MainApplication mainApplication = (MainApplication) this.getApplication();
        mainApplication.getDefaultTracker();

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // Tints the indeterminate spinner with the black colour resource.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.black_colour), PorterDuff.Mode.SRC_IN);

        navigationDrawer = NavigationDrawerHelper.getNavigationDrawer(this);

        TextView textView = (TextView)findViewById(R.id.textview);
        textView.setText(getString(R.string.news_item));

        alertDialog = new AlertDialog.Builder(this).create();
        switcher = new ViewAnimator(this);
        mainLayout = (LinearLayout)findViewById(R.id.news_main_layout);
        // Inflated without a parent so they can be added to the switcher, list first to match
        // NEWS_LIST_VIEW_INDEX.
        listView = (LinearLayout)View.inflate(this, R.layout.news_list_view, null);
        itemView = (LinearLayout)View.inflate(this, R.layout.news_item_view, null);
        switcher.addView(listView);
        switcher.addView(itemView);
        mainLayout.addView(switcher, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        viewIndex = NEWS_LIST_VIEW_INDEX;
        // Either shows the cached list or starts the first fetch.
        SwitchViews(Integer.valueOf(viewIndex));
    }

    public void onStart()
	{
		super.onStart();
	}
	
	protected void onResume()
	{
		super.onResume();
	}
	
	protected void onPause()
	{
		super.onPause();
	}
	
	public void onStop()
	{
		super.onStop();

	}
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        Log.v(LOG_TAG, "onKeyDown keyCode: " + keyCode);
        // Back and Home are consumed here; every other key gets the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME))
        {
            handleOnBackButton(keyCode);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected boolean isActivityAtHomeLevel() {
        return viewIndex == NEWS_LIST_VIEW_INDEX;
    }
}
