/*
 * Presents a searchable list of stops and returns the chosen one to the activity that started it.
 * onResume clears the search, then either refilters the stop list cached in a ZalviRaHelper static
 * field or, when that list is null or empty, runs StopsServiceTask to post a SOAP request on a
 * background thread. The task's onPostExecute hands the response to updateView, which parses,
 * sorts and caches it before filtering and display. Each edit of the search field refilters the
 * cached list into stopListFilteredStops and rebuilds the ListView, and tapping a row stores the
 * stop in a ZalviRaHelper field chosen by the search type, then finishes. The CALLING_ACTIVITY
 * extra picks which cached list and service address are used.
 */
package com.zalvira.wearei3.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.core.content.ContextCompat;

import com.zalvira.wearei3.ZalviRaHelper;
import com.zalvira.wearei3.MainApplication;
import com.zalvira.wearei3.R;
import com.zalvira.wearei3.adapters.StopListArrayAdapter;
import com.zalvira.wearei3.dataobjects.Stop;
import com.zalvira.wearei3.dataobjects.StopComparator;
import com.zalvira.wearei3.navigation.NavigationDrawerHelper;
import com.zalvira.wearei3.parsers.GetDestinationsServiceParser;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Lets the user pick a stop from a list shared through ZalviRaHelper. The CALLING_ACTIVITY extra
 * selects which list (route planner or RTPI), and the SEARCH_TYPE extra selects which field
 * receives the choice.
 */
public class StopListActivity extends BaseActivity {
    public static final String LOG_TAG = "StopListActivity";

    /**
     * Sent as the soapaction header on every request built by getStringContent.
     */
    private static final String SOAP_ACTION = "http://zalvira.ie/GetAllDestinations";

    private static final int MIN_CHARS_SEARCH = 1;

    private static final String SEARCH_STRING = "SEARCH_STRING";

    private EditText mSearchText;

    /**
     * Parsed from the SEARCH_TYPE extra and left at -1 when it is absent; returnResult acts only
     * for the values 1, 3, 6 and 7.
     */
    private int mSearchType;

    private Context mContext;

    /**
     * Fully qualified class name of the starting activity, compared with the RoutePlannerActivity
     * and RTPIActivity names to choose the cached list and the service URL; the empty default
     * matches neither.
     */
    private String callingActivity = "";

    /**
     * Rows currently shown; the click listener indexes it by tap position, so it must hold exactly
     * what the adapter was built from.
     */
    private List<Stop> stopListFilteredStops = new ArrayList<>();

    /**
     * Holds the results view at index 0 and the loading view at index 1; each showNext is paired
     * with a showPrevious so the results view is shown again after a refilter.
     */
    private ViewSwitcher switcher;

    private LinearLayout mainLayout;

    private TextView noResultsText;

    private TextView loadingText;

    static final int TIMEOUT = 10000;

    static final int SERVICE_TIMEOUT = 15000;

    /**
     * Most recent fetch, replaced whenever onResume starts a new one.
     */
    private StopsServiceTask task = null;

    private ProgressBar progressBar;

    /**
     * Hides the soft keyboard using the window token of the search field.
     */
    private void HideKeyboard() {
        InputMethodManager mgr = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // A freshly created View has no window token, so use the search field's token
        View view = mSearchText != null ? mSearchText : new View(this);
        mgr.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Keeps each stop whose number contains the search text or whose lowercased description
     * contains it, preserving the cached order. An empty search keeps every stop, since
     * contains("") is true. For a search of "Quay", the text becomes "quay" and matches a
     * description "Eden Quay". Any exception, such as a null cached list or an unknown calling
     * activity, is logged and leaves the result empty or partial.
     */
    private void filterStopsList(){
        try
        {
            // Cleared first so repeated calls do not pile up earlier matches.
            this.stopListFilteredStops.clear();

            String searchText = ZalviRaHelper.stopListSearchText.toLowerCase();
            List<Stop> stopsList = getStopsList();

            for(int i=0;i<stopsList.size();i++){
                Stop s = stopsList.get(i);

                // The stop number is compared without lowercasing, unlike the description.
                if (s._stopNumber.contains(searchText))
                    this.stopListFilteredStops.add(s);
                else if (s._description.toLowerCase().contains(searchText))
                    this.stopListFilteredStops.add(s);
            }
        }
        catch(Exception e)
        {
            Log.e("filterStopsList", "Error Message: " + e.getMessage());
        }
    }

    /**
     * Home resets the previous-view statics and opens StartActivity without finishing this one;
     * back returns RESULT_OK with an empty intent and finishes, so the caller receives no stop.
     */
    private void handleOnBackButton(int keyCode)
    {
        Log.v(LOG_TAG, "handleOnBackButton keyCode: " + keyCode);

        if (this.progressBar != null) {
            this.progressBar.setVisibility(View.INVISIBLE);
        }

        if (keyCode == KeyEvent.KEYCODE_HOME)
        {
            ZalviRaHelper.previousView = 0;
            ZalviRaHelper.RTPIpreviousView = 0;
            Intent intent = new Intent(this.getApplicationContext(), StartActivity.class);
            startActivity(intent);

        }
        else
        {
            Intent result = new Intent();
            setResult(RESULT_OK, result);
            finish();
        }
    }

    /**
     * Builds a new adapter over stopListFilteredStops on every call; an empty or null list hides
     * the ListView and shows the hint text instead.
     */
    private void populateList(){
        ListView resultsList  = findViewById(R.id.resultsLV);
        TextView emptyView = findViewById(R.id.empty);
        emptyView.setText(R.string.stops_noitems_hint);

        if (this.stopListFilteredStops != null && this.stopListFilteredStops.size() > 0) {
            StopListArrayAdapter adapter = new StopListArrayAdapter(this.getApplicationContext(), R.layout.list_item_stop, this.stopListFilteredStops);

            // The listener reads stopListFilteredStops at tap time, so a tap always maps to the
            // rows of the latest filter.
            resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    HideKeyboard();
                    returnResult(stopListFilteredStops.get(position));
                }
            });

            resultsList.setAdapter(adapter);

            resultsList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        else{
            resultsList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Type 1 stores the stop as selectedRTPIStop with RTPI_STOP_RESULTCODE, 3 stores it there with
     * RTPI_ADDRESS_RESULTCODE, 7 stores selectedRPStopFrom and 6 stores selectedRPStopTo. The
     * original intent is returned unchanged, so the caller must read the stop from the
     * ZalviRaHelper field. For any other type a tap does nothing.
     */
    private void returnResult(Stop selectedStop){
        if (this.mSearchType == 1){
            ZalviRaHelper.selectedRTPIStop = selectedStop;
            setResult(ZalviRaHelper.RTPI_STOP_RESULTCODE, getIntent());
            finish();
        }

        if (this.mSearchType == 3){
            ZalviRaHelper.selectedRTPIStop = selectedStop;
            setResult(ZalviRaHelper.RTPI_ADDRESS_RESULTCODE, getIntent());
            finish();
        }

        if (this.mSearchType == 7){
            ZalviRaHelper.selectedRPStopFrom = selectedStop;
            setResult(ZalviRaHelper.RP_STOPSFROM_RESULTCODE, getIntent());
            finish();
        }

        if (this.mSearchType == 6){
            ZalviRaHelper.selectedRPStopTo = selectedStop;
            setResult(ZalviRaHelper.RP_STOPSTO_RESULTCODE, getIntent());
            finish();
        }
    }

    /**
     * Parses the SOAP response, sorts and caches the stops, then filters and displays them. An
     * exception anywhere in these steps shows a network-error toast; if it happens before
     * setStopsList, the cached list stays as it was.
     */
    private void updateView(String GetDestinationsResults)
    {
        try
        {
            Log.v(LOG_TAG, "Response: " + GetDestinationsResults);
            GetDestinationsServiceParser GetDestinationsSP = new GetDestinationsServiceParser();
            GetDestinationsSP.simpleParse3(GetDestinationsResults);

            List<Stop> stopsList = GetDestinationsSP.getList();
            // Sorting before caching means every later filter, which keeps list order, yields rows
            // in StopComparator order.
            Collections.sort(stopsList, new StopComparator());

            // For an unrecognised caller this cancels and finishes the activity instead of
            // caching.
            setStopsList(stopsList);

            filterStopsList();
            populateList();

        } catch (Exception e) {
            Log.e(LOG_TAG, "updateView Error: " + e.getMessage());
            Log.e(LOG_TAG, "updateView Error: " + e.getStackTrace());
            Toast.makeText(this,
                    "Dublin Bus: Error accessing the network", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Overwrites the file at the fixed path with the given text; an IOException is only printed.
     */
    public void writeAlert(String text) {
        FileWriter fstream;
        try {
            fstream = new FileWriter("/sdcard/alert.txt");
            fstream.write(text);
            fstream.flush();
            /* Close the file */
            fstream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Ends the activity with RESULT_OK and an empty intent, the same outcome as the back key.
     */
    public void buttonCancelClick(View v) {
        Intent result = new Intent();
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
    }

    /**
     * The layout must be set before any findViewById call. The search type then configures the
     * field: type 1 gets a phone keypad with the stop hint, type 3 gets the address hint.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.stops_list_view);
        progressBar = findViewById(R.id.progress_bar);
        progressBar.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(this, R.color.black_colour),
                PorterDuff.Mode.SRC_IN);

        MainApplication application = (MainApplication) getApplication();
        application.getDefaultTracker();
        NavigationDrawerHelper.getNavigationDrawer(this);

        mSearchText = findViewById(R.id.searchtext);


        mContext = this;
        int searchType = -1;
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            this.callingActivity = extras.getString("CALLING_ACTIVITY", "");

            // A non-numeric SEARCH_TYPE makes parseInt throw, so onCreate fails.
            if (extras.getString("SEARCH_TYPE") != null)
                searchType = Integer.parseInt(extras.getString("SEARCH_TYPE", "-1"));
        }

        this.mSearchType = searchType;

        if (searchType == 1) {
            mSearchText.setHint(getString(R.string.stops_search_hint));
            mSearchText.setInputType(InputType.TYPE_CLASS_PHONE);
        }

        if (searchType == 3) {
            mSearchText.setHint(getString(R.string.address_search_hint));
        }

        // Every edit, including the setText("") in onResume, flips to the loading view, refilters
        // and repopulates, then flips back.
        mSearchText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                switcher.showNext();
                // The trimmed text goes into the static field because filterStopsList reads the
                // search text from there, not from the view.
                ZalviRaHelper.stopListSearchText = mSearchText.getText().toString().trim();
                filterStopsList();
                populateList();
                switcher.showPrevious();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Returning true consumes every editor action; only Done also hides the keyboard.
        mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    HideKeyboard();
                }

                return true;
            }
        });

        // Must exist before onResume runs, because its setText fires the TextWatcher, which uses
        // the switcher.
        this.switcher = new ViewSwitcher(this);
        this.mainLayout = findViewById(R.id.stops_list_layout);

        // Added first, so it is the switcher's initial child; the loading view added next is
        // reached by showNext.
        View rv1 = View.inflate(this, R.layout.resultslist_view, null);
        noResultsText = rv1.findViewById(R.id.empty);
        noResultsText.setText(getString(R.string.no_results));

        View rv2 = View.inflate(this, R.layout.loading_view, null);
        loadingText = rv2.findViewById(R.id.loading);
        loadingText.setText(getString(R.string.stops_search_loading));

        switcher.addView(rv1);
        switcher.addView(rv2);
        mainLayout.addView(this.switcher, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    }

    /**
     * Back and home are consumed here and routed to handleOnBackButton; other keys get the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 4 = back key, 3 = home key
        if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME)) {
            handleOnBackButton(keyCode);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The search is cleared. A null or empty cached list triggers a network fetch. Otherwise
        // the cached list is refiltered without any network call.
        this.stopListFilteredStops.clear();
        ZalviRaHelper.stopListSearchText = "";
        List<Stop> stopList = getStopsList();

        if (stopList != null) {
            if (stopList.size() == 0) {
                // The fetch runs off the UI thread; its results reach updateView through
                // onPostExecute.
                this.task = new StopsServiceTask(this);
                this.task.execute(new String[]{""});

            }else{
                // setText fires the TextWatcher, which already filters and populates once; the
                // steps below repeat that with the same empty search.
                mSearchText.setText("");

                switcher.showNext();

                ZalviRaHelper.stopListSearchText = "";
                filterStopsList();
                populateList();

                switcher.showPrevious();
            }
        }
        else{
            this.task = new StopsServiceTask(this);
            this.task.execute(new String[]{""});
        }
    }

    /**
     * Returns the shared static list itself, which may be null before the first fetch; an
     * unrecognised caller throws RuntimeException.
     */
    private List<Stop> getStopsList() {

        if (this.callingActivity.equals(RoutePlannerActivity.class.getName())) {

            return ZalviRaHelper.rpAllStopsList;
        }
        else if (this.callingActivity.equals(RTPIActivity.class.getName())) {

            return ZalviRaHelper.allStopsList;
        }

        throw new RuntimeException(String.format("Unexpected calling activity: %s", this.callingActivity));
    }

    /**
     * Stores the list in the static field matching the caller; any other caller ends the activity
     * with RESULT_CANCELED.
     */
    private void setStopsList(List<Stop> value) {

        if (this.callingActivity.equals(RoutePlannerActivity.class.getName())) {

            ZalviRaHelper.rpAllStopsList = value;
        }
        else if (this.callingActivity.equals(RTPIActivity.class.getName())) {

            ZalviRaHelper.allStopsList = value;
        }
        else{
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Fetches every destination for the current caller. onPreExecute and onPostExecute run on the
     * UI thread and toggle the progress bar around doInBackground.
     */
    private class StopsServiceTask extends AsyncTask<String, Void, String> {
        private Context context = null;

        public StopsServiceTask(Context context){
        }

        /**
         * Turns any exception into an empty string, so onPostExecute always receives a non-null
         * result.
         */
        private String getResults() {
            try  {
                return CallService();
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }

        /**
         * Chooses the caller's service URL from ZalviRaHelper, throwing for any other caller.
         */
        private String getUrl(){
            if (callingActivity.equals(RoutePlannerActivity.class.getName())){
                return ZalviRaHelper.rpGetAllDestinationsUrl;
            }

            else if (callingActivity.equals(RTPIActivity.class.getName())){
                return ZalviRaHelper.rtpiGetAllDestinationsUrl;
            }

            else{
                throw new RuntimeException(String.format("Unexpected calling activity: %s", callingActivity.toString()));
            }
        }

        /**
         * Posts the XML as the body with the SOAP action and UTF-8 XML content type. On status 200
         * it returns the response text; any other status throws with the reason phrase. The
         * connection manager is shut down in the finally block on both paths.
         */
        public String getStringContent(String url, String requestXML, HashMap<String, String> headers) throws Exception {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost();
            URI uri = new URI(url);
            httpPost.setURI(uri);
            StringEntity reqEntity = new StringEntity(requestXML);
            httpPost.setEntity(reqEntity);
            httpPost.setHeader("soapaction", SOAP_ACTION);
            httpPost.setHeader("Content-Type", "text/xml; charset=UTF-8");

            try {
                HttpResponse httpResponse = httpclient.execute(httpPost);
                InputStream responseInputStream = httpResponse.getEntity().getContent();
                BufferedReader rd = new BufferedReader(new InputStreamReader(responseInputStream, "UTF-8"));

                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    StringBuilder content = new StringBuilder();
                    String line;
                    // Lines are joined without their line breaks, and reading stops at the end of
                    // the stream or at the first empty line.
                    while ((line = rd.readLine()) != null && line.length() != 0) {
                        content.append(line);
                    }

                    rd.close();
                    responseInputStream.close();

                    return content.toString();
                } else {
                    throw new Exception(httpResponse.getStatusLine().getReasonPhrase());
                }
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
        }

        /**
         * Builds a SOAP 1.2 envelope whose body is an empty GetAllDestinations element and posts
         * it; any failure is printed and an empty string is returned.
         */
        public String CallService() {
            String response = "";
            String requestXML = "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:dub=\"http://zalvira.ie/\"><soap:Header/><soap:Body><dub:GetAllDestinations/></soap:Body></soap:Envelope>";

            try
            {
                response = getStringContent(getUrl(), requestXML, null);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return response;
        }

        protected String doInBackground(String... urls) {
            return getResults();
        }

        /**
         * Hides the progress bar before updateView, which handles an empty result the same way as
         * any other response.
         */
        protected void onPostExecute(String results) {
            if ( progressBar != null)
            {
                progressBar.setVisibility(View.INVISIBLE);
            }

            updateView(results);
        }

        protected void onPreExecute() {
            if ( progressBar != null)
            {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }
}
