/*
 * Lets the user pick a fare-calculator route, its direction, a boarding stop or an alighting stop.
 * It hands the choice back to the calling activity by writing it into static fields of
 * ZalviRaHelper, then calling setResult and finish. Five pages sit in one ViewAnimator in this
 * order: route search, directions, boarding stops, alighting stops and map. The START_VIEW_INDEX
 * extra picks which page opens. Two AsyncTasks post SOAP requests for the route list and for a
 * route's stops, and the parsed lists are cached in ZalviRaHelper. Later launches, the stop pages
 * and the maps all read from that cache, so what one launch stores, the next one sees.
 */
package com.zalvira.wearei3.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.zalvira.wearei3.ZalviRaHelper;
import com.zalvira.wearei3.MainApplication;
import com.zalvira.wearei3.R;
import com.zalvira.wearei3.adapters.RouteListArrayAdapter;
import com.zalvira.wearei3.adapters.StopListArrayAdapter;
import com.zalvira.wearei3.dataobjects.Route;
import com.zalvira.wearei3.dataobjects.RouteComparator;
import com.zalvira.wearei3.dataobjects.RouteDirectionOperation;
import com.zalvira.wearei3.dataobjects.Stop;
import com.zalvira.wearei3.dataobjects.StopType;
import com.zalvira.wearei3.maputilsv2.BalloonInfoWindow;
import com.zalvira.wearei3.maputilsv2.MapLayoutWrapper;
import com.zalvira.wearei3.maputilsv2.OnInfoWindowTouchListener;
import com.zalvira.wearei3.navigation.NavigationDrawerHelper;
import com.zalvira.wearei3.parsers.GetRoutesServiceParser;
import com.zalvira.wearei3.parsers.GetStopDataByRouteAndDirectionServiceParser;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * One instance serves whichever page the caller asks for, and most user actions end it. The caller
 * reads the selected route, direction or stop from ZalviRaHelper once this activity returns.
 */
public class RouteListForResultActivity extends BaseMapActivity implements OnMapReadyCallback {
    /**
     * Holds the activity itself. Anonymous listeners and inner classes use it for intents and
     * system services, where "this" would mean the listener.
     */
    private Context mContext;

    public static final String LOG_TAG = "RouteListForResult";
    private View headerLayout;
    private LinearLayout mainLayout, searchLayout, directionsLayout, boardingStopsLayout, alightingStopsLayout, mapLayout;
    private EditText routeSearchText, boardingStopSearchText, alightingStopSearchText;
    private ProgressBar searchProgressBar, boardingProgressBar;
    private ViewAnimator animator;
    private ViewSwitcher switcher;
    private TextView noResultsText, loadingText;
    private int mSearchType;


    /**
     * The shared boarding list minus the route's last stop. It is the fixed source that each
     * boarding search refilters from.
     */
    private List<Stop> boardingStopsUnfilteredList = new ArrayList<>();

    /**
     * Backing list of the boarding ListView adapter. The filter clears and refills it in place, so
     * item-click positions always index the rows as they are shown.
     */
    private List<Stop> boardingStopsFilteredList = new ArrayList<>();
    /**
     * Rebuilt by updateAlightingStopsView from the stops after the boarding stop.
     * filterAlightingStopsList then refills it in place from the shared alighting copy.
     */
    private List<Stop> alightingStopsFilteredList = new ArrayList<>();;

    /**
     * Created afresh each time a show-map button runs, tagged with the boarding or alighting
     * StopType. That tag later decides which selection a fare-calculator link tap writes. Markers
     * exist only after it has been created.
     */
    private BalloonInfoWindow stopMapInfoWindow;
    private Button showMapBoardingStopButton, showMapAlightingStopButton, allRoutesButton;
    private SupportMapFragment mapFragment;
    private MapLayoutWrapper mapLayoutWrapper;
    private ProgressBar progressBar;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Hold the most recently started route and stop fetches. Each new fetch replaces the reference
     * and does not cancel the previous task.
     */
    private RoutesServiceTask task = null;
    private RouteStopsServiceTask task2 = null;
    /**
     * Current page index, from 0 to 4, in the order the pages are added to the animator.
     * SwitchViews sets up the header from this field rather than from its argument, so callers
     * assign it before switching.
     */
    private int viewIndex = 0;
    /**
     * Resolves a tapped marker back to its Stop. It is cleared together with _map.clear() so that
     * markers from an earlier plot never resolve.
     */
    private HashMap<Marker,Stop> markerHolder = new HashMap<Marker,Stop>();

    /**
     * Builds every page up front and wires their listeners. It then shows the requested page and
     * loads or rebuilds that page's data.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.routes_list_view);


        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.getIndeterminateDrawable()
                .setColorFilter(ContextCompat.getColor(this, R.color.black_colour), PorterDuff.Mode.SRC_IN);

        MainApplication application = (MainApplication) getApplication();
        application.getDefaultTracker();

        NavigationDrawerHelper.getNavigationDrawer(this);
        mContext = this;

        // The default "-1" parses to -1 when there are no extras. A missing SEARCH_TYPE key gives
        // null and also leaves -1. A non-numeric value makes Integer.parseInt throw.
        String searchTypeString = "-1";
        Bundle extras;
        if (savedInstanceState == null)
        {
            mSearchType = -1;
        }
        if (mSearchType == -1)
        {
            extras = getIntent().getExtras();
        }
        else
            extras = null;
        if (extras != null) {
            searchTypeString = extras.getString("SEARCH_TYPE");
        }

        int searchType = -1;
        if (searchTypeString != null)
            searchType = Integer.parseInt(searchTypeString);

        // Defaults to 0, the route search page. Values 2 and 3 also trigger the stop loading at
        // the end of this method.
        viewIndex = getIntent().getIntExtra("START_VIEW_INDEX", 0);
        mSearchType = searchType;

        // The animator is created in code, and its five children are added further down in page
        // order.
        animator = new ViewAnimator(this);
        headerLayout = (View) findViewById(R.id.header);
        mainLayout = (LinearLayout) findViewById(R.id.routes_list_layout);
        searchLayout = (LinearLayout) View.inflate(this, R.layout.fare_calc_routes_search_view, null);

        routeSearchText = (EditText) searchLayout.findViewById(R.id.searchtext);
        searchProgressBar = (ProgressBar) searchLayout.findViewById(R.id.progress_bar);
        searchProgressBar.getIndeterminateDrawable()
                .setColorFilter(ContextCompat.getColor(this, R.color.black_colour), PorterDuff.Mode.SRC_IN);
        // The raw input type brings up a numeric keyboard while keeping the field's existing key
        // listener.
        routeSearchText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        routeSearchText.setHint(getString(R.string.route_search_hint));
        // Each edit swaps the results list for the loading view, refilters, rebuilds the list and
        // swaps back. All of this runs synchronously on the UI thread.
        routeSearchText.addTextChangedListener(new TextWatcher()
        {
                public void afterTextChanged(Editable text) {
                    if (routeSearchText.getText().length() >= 0) {
                        // switcher is created only further down in onCreate. This still works
                        // because the watcher runs on later text changes, such as the one onResume
                        // makes, after onCreate has finished.
                        switcher.showNext();
                        // The search text is kept in ZalviRaHelper so it outlives this activity.
                        // onResume writes it back into the field, which fires this watcher again.
                        ZalviRaHelper.fareCalcRouteListSearchText = routeSearchText.getText().toString().trim();
                        // filterRoutesList must run first, because populateRoutesList displays
                        // whatever it left in routeListFilteredRoutes.
                        filterRoutesList();
                        populateRoutesList();
                        switcher.showPrevious();

                    }
                    else
                    {
                        populateRoutesList();
                    }
                }
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after){
            }
            public void onTextChanged(CharSequence charSequence, int start, int before, int count)
            {
            }
        });
        // Returns true for every action, so the IME never applies its own default behaviour. Done
        // also hides the keyboard.
        routeSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard();
                }
                return true;
            }
        });

        // Child 0 is the results view and child 1 the loading view. showNext and showPrevious
        // toggle between them around each refilter.
        switcher = new ViewSwitcher(this);
        View resultsView = View.inflate(this, R.layout.resultslist_view, null);
        noResultsText = ((TextView)resultsView.findViewById(R.id.empty));
        noResultsText.setText(getString(R.string.farecalc_routes_no_items_try_again_hint));

        View loadingView = View.inflate(this, R.layout.loading_view, null);
        loadingText = ((TextView)loadingView.findViewById(R.id.loading));
        loadingText.setText(getString(R.string.routes_search_loading));

        // Added results first, so the results view is what the switcher shows by default.
        switcher.addView(resultsView);
        switcher.addView(loadingView);
        // The switcher goes inside the search page, so populateRoutesList can reach resultsLV and
        // the empty text through the activity's findViewById once the animator is attached.
        searchLayout.addView(switcher, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        directionsLayout = (LinearLayout) View.inflate(this, R.layout.routes_direction_view, null);
        // Both stop pages inflate the same layout, so their ids repeat. The alighting code looks
        // views up through alightingStopsLayout, while the boarding list lookup in
        // populateBoardingStopsList goes through the activity.
        boardingStopsLayout = (LinearLayout) View.inflate(this, R.layout.fare_calc_stops_view, null);
        alightingStopsLayout = (LinearLayout) View.inflate(this, R.layout.fare_calc_stops_view, null);
        showMapBoardingStopButton = ((Button)boardingStopsLayout.findViewById(R.id.buttonShowMap));
        showMapBoardingStopButton.setVisibility(View.VISIBLE);
        showMapAlightingStopButton = ((Button)alightingStopsLayout.findViewById(R.id.buttonShowMap));
        showMapAlightingStopButton.setVisibility(View.VISIBLE);
        boardingProgressBar = (ProgressBar)boardingStopsLayout.findViewById(R.id.progress_bar);
        boardingProgressBar.getIndeterminateDrawable()
                .setColorFilter(ContextCompat.getColor(this, R.color.black_colour), PorterDuff.Mode.SRC_IN);
        boardingStopSearchText = (EditText) boardingStopsLayout.findViewById(R.id.stop_search_text);
        boardingStopSearchText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        // The boarding search reuses the route page's switcher for its loading flip. It filters on
        // the trimmed query and then rebuilds the boarding list.
        boardingStopSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                if (boardingStopSearchText.getText().length() >= 0) {
                    switcher.showNext();
                    filterBoardingStopsList(boardingStopSearchText.getText().toString().trim());
                    populateBoardingStopsList();
                    switcher.showPrevious();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }
        });

        boardingStopSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard();
                }
                return true;
            }
        });
        alightingStopSearchText = (EditText) alightingStopsLayout.findViewById(R.id.stop_search_text);
        alightingStopSearchText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        // Same flow as the boarding watcher, but it filters the shared alighting copy.
        alightingStopSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                if (alightingStopSearchText.getText().length() >= 0) {
                    switcher.showNext();
                    filterAlightingStopsList(alightingStopSearchText.getText().toString().trim());
                    populateAlightingStopsList();
                    switcher.showPrevious();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }
        });
        alightingStopSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard();
                }
                return true;
            }
        });

        // getMapAsync delivers the map to onMapReady later. Until then _map is null, and both
        // show-map handlers do nothing.
        mapLayout = (LinearLayout)View.inflate(this, R.layout.fare_calc_routes_map_view, null);
        mapLayoutWrapper = (MapLayoutWrapper) mapLayout.findViewById(R.id.mapLayoutWrapper);
        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapFragment);
        mapFragment.getMapAsync(this);

        // This insertion order fixes the page indices used by viewIndex, START_VIEW_INDEX and
        // SwitchViews.
        animator.addView(searchLayout);
        animator.addView(directionsLayout);
        animator.addView(boardingStopsLayout);
        animator.addView(alightingStopsLayout);
        animator.addView(mapLayout);

        // Buttons from inflated layouts are wired here to the same public handlers a layout could
        // name.
        showMapBoardingStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonShowMapBoardingStopsClick(v);
            }
        });
        showMapAlightingStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonShowMapAlightingStopsClick(v);
            }
        });

        // The animator must be attached before SwitchViews. Otherwise populateRoutesList could not
        // find the result views through the activity.
        mainLayout.addView(animator, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Log.d(LOG_TAG,"Initial view index: " + viewIndex);
        SwitchViews(viewIndex);
        // The boarding page fetches stops only when the shared cache is null or empty. Otherwise
        // it rebuilds from the cache left by an earlier launch for the same route.
        if (viewIndex == 2) {
            if (ZalviRaHelper.fareCalcRouteListFilteredBoardingStops == null || ZalviRaHelper.fareCalcRouteListFilteredBoardingStops.size() == 0) {
                task2 = new RouteStopsServiceTask(this);
                task2.execute("");
            }
            else
                updateBoardingStopsView();
        }
        else if (viewIndex == 3)
            updateAlightingStopsView();
    }





    /**
     * Toggles all three spinners together. INVISIBLE keeps their layout space, so the page does
     * not shift when loading ends.
     */
    private void showProgressBar(boolean show)
    {
        if (progressBar != null)
            progressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        if (searchProgressBar != null)
            searchProgressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        if (boardingProgressBar != null)
            boardingProgressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Both direction buttons start hidden and are revealed according to the route's
     * RouteDirectionOperation. NoneSpecified throws, and the catch below logs it, so that route
     * ends up with neither button. Any other failure, such as no selected route, is logged the
     * same way.
     */
    private void BindDirectionView()
    {
        try
        {
            ((TextView)this.headerLayout.findViewById(R.id.textview)).setText(R.string.farecalc_title);
            Button btnInbound = ((Button) directionsLayout.findViewById(R.id.buttonInbound));
            Button btnOutbound = ((Button) directionsLayout.findViewById(R.id.buttonOutbound));
            
            btnInbound.setVisibility(View.GONE);
            btnOutbound.setVisibility(View.GONE);
            RouteDirectionOperation operation = ZalviRaHelper.selectedFareCalculatorRoute.getRouteOperation();
            if(operation == RouteDirectionOperation.NoneSpecified)
            {
                throw new RuntimeException(String.format("No direction operation has been specified for route %s.",ZalviRaHelper.selectedFareCalculatorRoute._number));
            }
            if(operation == RouteDirectionOperation.BothDirections || operation == RouteDirectionOperation.InboundOnly)
            {
                btnInbound.setVisibility(View.VISIBLE);
                btnInbound.setText(buildDirectionButtonText(ZalviRaHelper.selectedFareCalculatorRoute._inboundFrom, ZalviRaHelper.selectedFareCalculatorRoute._inboundTowards, ZalviRaHelper.selectedFareCalculatorRoute._inboundVia));
            }
            if(operation == RouteDirectionOperation.BothDirections || operation == RouteDirectionOperation.OutboundOnly)
            {
                btnOutbound.setVisibility(View.VISIBLE);
                btnOutbound.setText(buildDirectionButtonText(ZalviRaHelper.selectedFareCalculatorRoute._outboundFrom, ZalviRaHelper.selectedFareCalculatorRoute._outboundTowards,ZalviRaHelper.selectedFareCalculatorRoute._outboundVia));
            }
        }
        catch(Exception e)
        {
            Log.v("BindDirectionView","Response: " + e.getMessage());
        }
    }

    /**
     * Builds the label from a format string whose third placeholder exists only when via is
     * non-empty. For from "A", towards "B" and via "C" the label is "From A To\nB\nVia C". With an
     * empty via it is "From A To\nB", because String.format ignores the unused extra argument.
     */
    private String buildDirectionButtonText(String from, String towards, String via)
    {
        Object []params = new String[]{from,towards,via};
        StringBuilder builder = new StringBuilder();
        builder.append("From %s To\n%s");
        if(!TextUtils.isEmpty(via))
            builder.append("\nVia %s");
        return String.format(builder.toString(),params);
    }

    /**
     * Stores the map and clears any markers together with their lookup entries. It then installs
     * the marker and map-click listeners that drive the info window.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        _map = map;
        markerHolder.clear();
        _map.clear();

        setMyLocationEnabled();
        mapLayoutWrapper.init(_map, BaseMapActivity.getPixelsFromDp(getApplicationContext(),22));
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // The listeners are rebound only when a different marker is tapped, so repeat taps
                // on the same marker keep its current bubble state. Returning false lets the map
                // carry out its default marker behaviour.
                if (currentClickedMarker == null || currentClickedMarker != marker) {
                    stopMapInfoWindow.infoButtonListener = null;
                    stopMapInfoWindow.setRealTimeBubbleListener(new OnInfoWindowTouchListener(stopMapInfoWindow.balloonView, getResources().getDrawable(R.drawable.balloon_overlay_unfocused), getResources().getDrawable(R.drawable.balloon_overlay_focused)) {

                        @Override
                        protected void onClickConfirmed(View v, Marker marker) {
                            onInfoWindow_RTPIBubbleClick(marker);
                        }
                    }, marker);

                    stopMapInfoWindow.setFareCalculatorListener(new OnInfoWindowTouchListener(stopMapInfoWindow.balloonView, null, null) {
                        @Override
                        protected void onClickConfirmed(View v, Marker marker) {
                            onInfoWindow_FareCalculatorLinkClick(marker);
                        }
                    }, marker);
                    stopMapInfoWindow.resetRoutesString();
                    currentClickedMarker = marker;
                }
                return false;
            }
        });
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Forgetting the marker means the next tap on that same marker rebinds its
                // listeners again.
                currentClickedMarker = null;
            }
        });
    }

    /**
     * Opens real-time info for the tapped stop and leaves this activity running underneath. A
     * marker with no entry in markerHolder is ignored.
     */
    public void onInfoWindow_RTPIBubbleClick(Marker currentMarker) {
        Stop currentStop = markerHolder.get(currentMarker);
        if (currentStop != null) {
            Log.d(LOG_TAG, "User tapped info window for stop number: " + currentStop._stopNumber);

            ZalviRaHelper.selectedRTPIStop = currentStop;
            Intent intent = new Intent(mContext, RTPIActivity.class);
            intent.putExtra("SEARCH_TYPE", 11);
            startActivity(intent);
        }
    }

    /**
     * The info window's StopType decides whether the tapped stop becomes the boarding or the
     * alighting selection. Other stop types fall through and do nothing.
     */
    public void onInfoWindow_FareCalculatorLinkClick(Marker currentMarker) {
        Stop currentStop = markerHolder.get(currentMarker);
        if (currentStop != null) {
            Log.d(LOG_TAG, "User tapped info window for stop number: " + currentStop._stopNumber);

            switch (stopMapInfoWindow.stopType)
            {
                case FareCalculatorBoarding:
                {
                    ZalviRaHelper.selectedFareCalculatorBoardingStop = currentStop;

                    Intent resultIntent = new Intent();
                    // Returns result code 10 rather than RESULT_OK. The caller can tell a map pick
                    // from a list pick, which returns RESULT_OK.
                    setResult(10, resultIntent);
                    finish();
                    break;
                }
                case FareCalculatorAlighting:
                {
                    ZalviRaHelper.selectedFareCalculatorAlightingStop = currentStop;

                    Intent resultIntent = new Intent();
                    setResult(10, resultIntent);
                    finish();

                    break;
                }
            }
        }
    }

    /**
     * Uses the decor view's window token, so the keyboard closes whichever field has focus.
     */
    private void hideKeyboard()
    {
        ((InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }


    /**
     * Sets up the header by viewIndex and then shows page index. It then makes sure the route list
     * is loaded, which happens on every switch, the map page included. A cached non-empty list
     * with no search text is copied into the filter and shown, and a null or empty cache starts a
     * fetch. For example, switching to page 4 with 120 cached routes and no search text copies all
     * 120 into the hidden search page.
     */
    private void SwitchViews(Integer index)
    {
        Log.v("RouteListActivity", "SwitchViews index: " + index);
        TextView rightButtonSubtitle = (TextView)headerLayout.findViewById(R.id.buttonRight_subtitle);
        switch(viewIndex) {
            case 0:
            {
                headerLayout.setVisibility(View.GONE);
                ImageButton buttonLeft = (ImageButton)headerLayout.findViewById(R.id.buttonLeft);
                buttonLeft.setImageDrawable(getResources().getDrawable(R.drawable.back_button));
                buttonLeft.setBackgroundDrawable(getResources().getDrawable(R.drawable.black_button));

                rightButtonSubtitle.setVisibility(View.VISIBLE);
                rightButtonSubtitle.setText("Favourites");

                ImageButton buttonRight = (ImageButton)headerLayout.findViewById(R.id.buttonRight);
                buttonRight.setImageDrawable(getResources().getDrawable(R.drawable.placeholder_button));
                buttonRight.setBackgroundDrawable(null);
                break;
            }
            case 1:
            {
                headerLayout.setVisibility(View.VISIBLE);
                ImageButton buttonLeft = (ImageButton)headerLayout.findViewById(R.id.buttonLeft);
                buttonLeft.setImageDrawable(getResources().getDrawable(R.drawable.back_button));
                buttonLeft.setBackgroundDrawable(getResources().getDrawable(R.drawable.black_button));

                rightButtonSubtitle.setVisibility(View.GONE);


                ImageButton buttonRight = (ImageButton)headerLayout.findViewById(R.id.buttonRight);
                buttonRight.setImageDrawable(getResources().getDrawable(R.drawable.placeholder_button));
                buttonRight.setBackgroundDrawable(null);


                TextView directionTitle = ((TextView)this.directionsLayout.findViewById(R.id.directionTitle));
                directionTitle.setText(String.format(getString(R.string.farecalc_direction_title), ZalviRaHelper.selectedFareCalculatorRoute._number));
                BindDirectionView();
                break;
            }
            case 2:
            {
                headerLayout.setVisibility(View.GONE);
                break;
            }
            case 3:
            {
                headerLayout.setVisibility(View.GONE);
                break;
            }
            case 4:
            {
                headerLayout.setVisibility(View.VISIBLE);
                ImageButton buttonLeft = (ImageButton)headerLayout.findViewById(R.id.buttonLeft);
                buttonLeft.setImageDrawable(getResources().getDrawable(R.drawable.back_button));
                buttonLeft.setBackgroundDrawable(getResources().getDrawable(R.drawable.black_button));

                rightButtonSubtitle.setVisibility(View.GONE);


                ImageButton buttonRight = (ImageButton)headerLayout.findViewById(R.id.buttonRight);
                buttonRight.setImageDrawable(getResources().getDrawable(R.drawable.placeholder_button));
                buttonRight.setBackgroundDrawable(null);

                break;
            }
            default:
            {
                rightButtonSubtitle.setVisibility(View.GONE);
            }
        }
        animator.setDisplayedChild(index.intValue());
        if (ZalviRaHelper.fareCalcAllRoutesList != null)
        {
            if (ZalviRaHelper.fareCalcAllRoutesList.size() != 0)
            {
                // With saved search text it leaves the filtered list alone, because onResume puts
                // the text back and the watcher refilters. The saved text must be non-null here.
                if (ZalviRaHelper.fareCalcRouteListSearchText.length() > 0)
                    return;
                this.routeListFilteredRoutes = new ArrayList<>(ZalviRaHelper.fareCalcAllRoutesList);
                this.populateRoutesList();
            }
            else
            {
                this.task = new RoutesServiceTask(this);
                this.task.execute(new String[]{""});
            }
        }
        else
        {
            this.task = new RoutesServiceTask(this);
            this.task.execute(new String[]{""});
        }
    }

    /**
     * Backing list of the routes adapter. It is replaced by copies or cleared and refilled, and
     * the item click indexes into it.
     */
    private List<Route> routeListFilteredRoutes = new ArrayList<>();
    /**
     * Keeps routes whose number contains the saved search text, ignoring case. Search "4" keeps
     * "4", "14" and "46A", while an empty search keeps every route because indexOf("") is 0. Any
     * failure, such as a null cache, is logged and leaves the list empty.
     */
    private void filterRoutesList()
    {
        try
        {

            this.routeListFilteredRoutes.clear();
            String searchText = ZalviRaHelper.fareCalcRouteListSearchText.toLowerCase();
            for (int i = 0; i < ZalviRaHelper.fareCalcAllRoutesList.size(); i++)
            {
                Route route = ZalviRaHelper.fareCalcAllRoutesList.get(i);
                if (route._number.toLowerCase().indexOf(searchText) >= 0)
                {
                    this.routeListFilteredRoutes.add(route);
                }
            }
        }
        catch(Exception e)
        {
            Log.e("filterRoutesList", "Error Message: " + e.getMessage());
        }
    }
    /**
     * keyCode is not used. Back and Home both cancel the activity.
     */
    private void handleOnBackButton(int keyCode) {
        this.showProgressBar(false);
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * With nothing to show, the hint depends on the cache. A non-empty cache means the filter
     * matched nothing, and an absent or empty cache means loading failed. A fresh adapter is built
     * on each call.
     */
    private void populateRoutesList()
    {
        ListView listView = (ListView)findViewById(R.id.resultsLV);
        TextView emptyTextView = (TextView)findViewById(R.id.empty);
        if (this.routeListFilteredRoutes == null || this.routeListFilteredRoutes.size() <= 0) {
            listView.setVisibility(View.GONE);
            if (ZalviRaHelper.fareCalcAllRoutesList != null && ZalviRaHelper.fareCalcAllRoutesList.size() != 0)
            {
                emptyTextView.setText(R.string.farecalc_routes_no_items_hint);
            }
            else
                emptyTextView.setText(R.string.farecalc_routes_no_items_try_again_hint);
            emptyTextView.setVisibility(View.VISIBLE);
        }
        else
        {
            RouteListArrayAdapter adapter = new RouteListArrayAdapter(this.getApplicationContext(), R.layout.list_item_route, this.routeListFilteredRoutes);
            listView.setOnItemClickListener(new ListView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The route and the cleared stop data are set before finish, so the caller
                    // reads a route with no stale stops from the previous route.
                    ZalviRaHelper.selectedFareCalculatorRoute = RouteListForResultActivity.this.routeListFilteredRoutes.get(position);
                    clearStopData();
                    hideKeyboard();
                    setResult(RESULT_OK);
                    finish();
                }
            });
            listView.setAdapter(adapter);
            listView.setVisibility(View.VISIBLE);
            emptyTextView.setVisibility(View.GONE);
        }
    }

    /**
     * The parsed list is shared through ZalviRaHelper. The boarding page, the alighting page and
     * both maps are built from it.
     */
    private void parseBoardingStops(String response)
    {
        try
        {
            Log.v("parseBoardingStops","Response: " + response);
            GetStopDataByRouteAndDirectionServiceParser parser = new GetStopDataByRouteAndDirectionServiceParser();
            parser.parse(response);
            // Stores the full parsed list, last stop included. The boarding page drops that stop,
            // while the alighting page and the alighting map use every stop after the boarding
            // one.
            ZalviRaHelper.fareCalcRouteListFilteredBoardingStops = parser.getList();
            updateBoardingStopsView();
        }
        catch (Exception e)
        {
            Log.e("RouteListActivity", "updateView Error: " + e.getMessage());
            e.printStackTrace();
            // A parse failure only shows a toast, and the boarding page keeps whatever it showed
            // before.
            Toast.makeText(this, "Dublin Bus: Error accessing the network", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Copies the shared list, so dropping the last stop here leaves the shared list whole. Stops
     * [A, B, C] give a boarding list of [A, B]. onCreate calls this only for a non-empty cache.
     * From parseBoardingStops, an empty parse would make remove(-1) throw, and that method's catch
     * would show its toast.
     */
    private void updateBoardingStopsView() {
        boardingStopSearchText.setHint(R.string.farecalc_boarding_stops_search_hint);
        boardingStopsUnfilteredList =  new ArrayList<>(ZalviRaHelper.fareCalcRouteListFilteredBoardingStops);
        // The last stop of the route is not offered for boarding
        boardingStopsUnfilteredList.remove(boardingStopsUnfilteredList.size() - 1);
        // A route with a single stop leaves nothing to board at, so a toast appears instead of a
        // list.
        if(boardingStopsUnfilteredList.size() > 0)
        {
            boardingStopsFilteredList = new ArrayList<>(boardingStopsUnfilteredList);
            populateBoardingStopsList();
        }
        else
        {
            if(ZalviRaHelper.selectedFareCalculatorRoute._direction == "I")
                Toast.makeText(this, "Sorry, there are no stops towards " + ZalviRaHelper.selectedFareCalculatorRoute._from,Toast.LENGTH_LONG).show();
            else
                Toast.makeText(this, "Sorry, there are no stops towards " + ZalviRaHelper.selectedFareCalculatorRoute._towards,Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the boarding list only when there is a source list. The adapter shows the filtered
     * list, and an empty filter result swaps in the empty text. The subtitle is refreshed on every
     * call from the route number and the towards text of the selected direction.
     */
    private void populateBoardingStopsList()
    {
        if (this.boardingStopsUnfilteredList != null && this.boardingStopsUnfilteredList.size() > 0) {
            StopListArrayAdapter adapter = new StopListArrayAdapter(this.getApplicationContext(), R.layout.list_item_stop, this.boardingStopsFilteredList);
            // Looked up through the activity rather than boardingStopsLayout, even though the
            // alighting page reuses this id.
            ListView listView = (ListView)findViewById(R.id.stopResultsLV);
            listView.setOnItemClickListener(new ListView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    hideKeyboard();
                    // position indexes the same filtered list the adapter displays, so the chosen
                    // row and the stored stop match.
                    ZalviRaHelper.selectedFareCalculatorBoardingStop = boardingStopsFilteredList.get(position);
                    setResult(RESULT_OK);
                    finish();
                }
            });
            listView.setAdapter(adapter);
            TextView emptyTextView = (TextView)this.boardingStopsLayout.findViewById(R.id.empty);
            if (this.boardingStopsFilteredList.size() > 0)
            {
                listView.setVisibility(View.VISIBLE);
                emptyTextView.setVisibility(View.GONE);
            }
            else
            {
                listView.setVisibility(View.GONE);
                emptyTextView.setVisibility(View.VISIBLE); }
        }
        ((TextView)this.boardingStopsLayout.findViewById(R.id.stopsSubTitle)).setText((ZalviRaHelper.selectedFareCalculatorRoute._direction.equals("I")) ? String.format(getString(R.string.farecalc_stops_sub_title), ZalviRaHelper.selectedFareCalculatorRoute._number, ZalviRaHelper.selectedFareCalculatorRoute._inboundTowards) : String.format(getString(R.string.farecalc_stops_sub_title), ZalviRaHelper.selectedFareCalculatorRoute._number, ZalviRaHelper.selectedFareCalculatorRoute._outboundTowards));
        this.showMapBoardingStopButton.setVisibility(View.VISIBLE);
    }

    private void filterBoardingStopsList(String query) {
        try
        {
            // Every keystroke refilters from the page's boarding list (without the route's last
            // stop), so removing characters brings stops back.
            this.boardingStopsFilteredList.clear();
            String searchText = query.toLowerCase();
            for (int i = 0; i < this.boardingStopsUnfilteredList.size(); i++)
            {
                Stop currentStop = this.boardingStopsUnfilteredList.get(i);
                // A stop matches on its number or its description, as stopMatchesFilter decides.
                if (stopMatchesFilter(currentStop, searchText))
                {
                    this.boardingStopsFilteredList.add(currentStop);
                }
            }
        }
        catch (Exception exception)
        {
            Log.e("filterBoardingStopsList", "Error Message: " + exception.getMessage());
        }
    }

    /**
     * Refilters from the shared alighting copy that updateAlightingStopsView stored, so deleting
     * characters brings stops back. If that copy is null the exception is logged and the list
     * stays empty.
     */
    private void filterAlightingStopsList(String query) {
        try
        {
            this.alightingStopsFilteredList.clear();
            String searchText = query.toLowerCase();
            for (int i = 0; i < ZalviRaHelper.fareCalcRouteListFilteredAlightingStops.size(); i++)
            {
                Stop currentStop = ZalviRaHelper.fareCalcRouteListFilteredAlightingStops.get(i);
                if (stopMatchesFilter(currentStop, searchText))
                {
                    this.alightingStopsFilteredList.add(currentStop);
                }
            }
        }
        catch (Exception exception)
        {
            Log.e("filterBoardingStopsList", "Error Message: " + exception.getMessage());
        }
    }

    /**
     * filter must already be lower-case, as both callers ensure. "12" matches stop number "1234"
     * or any description containing "12", and an empty filter matches every stop.
     */
    private boolean stopMatchesFilter(Stop stop, String filter)
    {
        return (stop._stopNumber.toLowerCase().indexOf(filter) >= 0) || (stop._description.toLowerCase().indexOf(filter) >= 0);
    }

    /**
     * Boarding stops [A, B, C, D] with B selected give [C, D]. A boarding stop that is last, or
     * not in the list, gives an empty list and a toast. Stops are matched by stop number, and
     * everything after the first match is kept.
     */
    private void updateAlightingStopsView()
    {
        alightingStopSearchText.setHint(R.string.farecalc_alighting_stops_search_hint);
        try
        {
            // A new list replaces the field. The adapter of the previous build keeps its old list
            // until populateAlightingStopsList installs a new adapter.
            this.alightingStopsFilteredList = new ArrayList<>();
            Boolean foundBoarding = false;
            // Alighting stops are the stops after the selected boarding stop
            for (int i = 0; i < ZalviRaHelper.fareCalcRouteListFilteredBoardingStops.size(); i++) {
                Stop currentStop = ZalviRaHelper.fareCalcRouteListFilteredBoardingStops.get(i);
                if (foundBoarding.booleanValue() == true) {
                    alightingStopsFilteredList.add(currentStop);
                }
                if (currentStop._stopNumber.equals(ZalviRaHelper.selectedFareCalculatorBoardingStop._stopNumber)) {
                    foundBoarding = true;
                }
            }
            if (alightingStopsFilteredList.size() <= 0)
            {
                if (ZalviRaHelper.selectedFareCalculatorRoute._direction == "I")
                    Toast.makeText(this, "Sorry, there are no stops towards " + ZalviRaHelper.selectedFareCalculatorRoute._from + " after Stop "
                            + ZalviRaHelper.selectedFareCalculatorBoardingStop._stopNumber, Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(this, "Sorry, there are no stops towards " + ZalviRaHelper.selectedFareCalculatorRoute._towards + " after Stop "
                            + ZalviRaHelper.selectedFareCalculatorBoardingStop._stopNumber, Toast.LENGTH_LONG).show();
            } else {
                // Stored as a separate copy so that later filtering, which clears the instance
                // list, still has the full set to refilter from.
                ZalviRaHelper.fareCalcRouteListFilteredAlightingStops = new ArrayList<>(alightingStopsFilteredList);
                populateAlightingStopsList();
            }
        }
        catch (Exception exception)
        {
            Log.e("RouteListActivity", "updateView Error: " + exception.getMessage());
            exception.printStackTrace();
            // Reached, for example, when there is no cached boarding list or no selected boarding
            // stop.
            Toast.makeText(this, "Dublin Bus: Error calculating alighting stops", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Unlike the boarding page, this lists whenever the instance list is non-null and scopes every
     * lookup to alightingStopsLayout. The subtitle is refreshed from the selected route on each
     * call.
     */
    private void populateAlightingStopsList()
    {
        if (this.alightingStopsFilteredList != null) {
            StopListArrayAdapter adapter = new StopListArrayAdapter(this.getApplicationContext(), R.layout.list_item_stop, this.alightingStopsFilteredList);
            ListView listView = (ListView)alightingStopsLayout.findViewById(R.id.stopResultsLV);
            listView.setOnItemClickListener(new ListView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    hideKeyboard();
                    ZalviRaHelper.selectedFareCalculatorAlightingStop = alightingStopsFilteredList.get(position);
                    setResult(RESULT_OK);
                    finish();
                }
            });
            listView.setAdapter(adapter);
            TextView emptyTextView = (TextView)alightingStopsLayout.findViewById(R.id.empty);
            if (alightingStopsFilteredList.size() > 0) {
                listView.setVisibility(View.VISIBLE);
                emptyTextView.setVisibility(View.GONE);
            }
            else
            {
                listView.setVisibility(View.GONE);
                emptyTextView.setVisibility(View.VISIBLE); }
        }
        ((TextView)alightingStopsLayout.findViewById(R.id.stopsSubTitle)).setText(ZalviRaHelper.selectedFareCalculatorRoute._direction.equals("I") ? String.format(getString(R.string.farecalc_stops_sub_title), ZalviRaHelper.selectedFareCalculatorRoute._number, ZalviRaHelper.selectedFareCalculatorRoute._inboundTowards) : String.format(getString(R.string.farecalc_stops_sub_title), ZalviRaHelper.selectedFareCalculatorRoute._number, ZalviRaHelper.selectedFareCalculatorRoute._outboundTowards));
        this.showMapAlightingStopButton.setVisibility(View.VISIBLE);
    }

    /**
     * Builds an intent for cls with FLAG_ACTIVITY_REORDER_TO_FRONT, which brings an existing
     * instance forward instead of stacking a new one.
     */
    private static Intent getIntent(Context context, Class<?> cls)
    {
        Intent intent = new Intent(context, cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }

    /**
     * Parses the route response, sorts it with RouteComparator and caches it for later launches.
     * It then shows the full sorted list without applying any saved search text.
     */
    private void updateView(String response)
    {
        try
        {
            Log.v("RouteListActivity", "Response: " + response);
            GetRoutesServiceParser parser = new GetRoutesServiceParser();
            parser.simpleParse(response);
            List<Route> list = parser.getList();
            Collections.sort(list, new RouteComparator());
            ZalviRaHelper.fareCalcAllRoutesList = list;
            this.routeListFilteredRoutes = new ArrayList<Route>(ZalviRaHelper.fareCalcAllRoutesList);
            populateRoutesList();
        }
        catch (Exception e)
        {
            Log.e("RouteListActivity", "updateView Error: " + e.getMessage());
            e.printStackTrace();
            Toast.makeText(this, "Dublin Bus: Error accessing the network", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Cancels without touching any shared selection.
     */
    public void buttonCancelClick(View view)
    {
        Log.v("RouteListActivity", "---------------------------------------------------------------------------");
        Log.v("RouteListActivity", "buttonCancelClick");
        Log.v("RouteListActivity", "---------------------------------------------------------------------------");
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Sets the direction on the shared route object the caller reads. Stops are cleared because
     * they depend on the direction, so the next boarding page fetches afresh. Like the other click
     * handlers, its View parameter fits the signature that layout onClick attributes require.
     */
    public void buttonInboundClick(View view)
    {
        ZalviRaHelper.selectedFareCalculatorRoute._direction = "I";
        clearStopData();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Header back button, which cancels from any page.
     */
    public void buttonLeftClick(View view) {
        Log.v("RouteListActivity", "buttonLeftClick viewIndex: " + viewIndex);
        setResult(RESULT_CANCELED);
        finish();
    }

    public void buttonOutboundClick(View view)
    {
        ZalviRaHelper.selectedFareCalculatorRoute._direction = "O";
        clearStopData();
        setResult(RESULT_OK);
        finish();
    }

    public void buttonRightClick(View view) {
    }

    /**
     * Plots every boarding stop except the last and tracks the bounding box of what it plots. It
     * then centres the camera on the box midpoint, four zoom levels out from the default stop
     * zoom, and switches to the map page. With 5 stops, indices 0 to 3 get markers and index 4
     * triggers the camera step. An empty list plots nothing and stays on the current page.
     */
    public void buttonShowMapBoardingStopsClick(View view)
    {
        if (checkPlayServices() && _map != null) {
            _map.clear();
            markerHolder.clear();
            TextView tvText = (TextView)headerLayout.findViewById(R.id.buttonRight_subtitle);
            tvText.setVisibility(View.GONE);

            if (ZalviRaHelper.fareCalcRouteListFilteredBoardingStops != null) {
                double maxLat = 0.0D;
                // minLat starts at 99 so the first real latitude replaces it.
                double minLat = 99.0D;
                double minlong = 0.0D;
                double maxlong = -99.0D;
                Gson gson = new GsonBuilder().create();


                stopMapInfoWindow = new BalloonInfoWindow(this, mapLayoutWrapper, StopType.FareCalculatorBoarding);
                _map.setInfoWindowAdapter(stopMapInfoWindow);


                // The last stop of the route is not plotted as a boarding stop
                for (int i = 0; i <= (ZalviRaHelper.fareCalcRouteListFilteredBoardingStops.size()-1); i++) {
                    if (i >= (ZalviRaHelper.fareCalcRouteListFilteredBoardingStops.size()-1)) {
                        LatLng center = new LatLng((maxLat + minLat)/2, (maxlong + minlong)/2);
                        // The zoom is derived from the shared default stop zoom minus 4 to fit a
                        // whole route.
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(center, ZalviRaHelper.stopMapDefaultZoom.intValue() - 4);
                        _map.animateCamera(cameraUpdate);
                        ((TextView) this.headerLayout.findViewById(R.id.textview)).setText(R.string.farecalc_title);
                        setMapSubTitle(getString(R.string.farecalc_boarding_stop_map_sub_title));
                        viewIndex = 4;
                        SwitchViews(viewIndex);
                        return;
                    }
                    Stop currentStop =  ZalviRaHelper.fareCalcRouteListFilteredBoardingStops.get(i);
                    double currlat = Double.parseDouble( currentStop._latitude);
                    double currlong = Double.parseDouble( currentStop._longitude);
                    LatLng coordinates = new LatLng(currlat, currlong);
                    if (currlat > maxLat)
                        maxLat = currlat;
                    if (currlat < minLat)
                        minLat = currlat;
                    if (currlong > maxlong)
                        maxlong = currlong;
                    if (currlong < minlong)
                        minlong = currlong;
                    // Each marker carries the stop serialised to JSON as its snippet, which the
                    // info window can render. markerHolder keeps the Stop object for taps.
                    Marker marker = _map.addMarker(new MarkerOptions().position(coordinates).title(currentStop._description).snippet(gson.toJson(currentStop)).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_pin_blue)));
                    markerHolder.put(marker, currentStop);
                }
            }
        }
    }

    /**
     * Plots every alighting stop. The loop runs one step past the last index, and that extra step
     * does the camera move and page switch. With an empty list, that step runs at once with no
     * markers.
     */
    public void buttonShowMapAlightingStopsClick(View view)
    {
        if (checkPlayServices() && _map != null) {
            _map.clear();
            markerHolder.clear();
            TextView tvText = (TextView)headerLayout.findViewById(R.id.buttonRight_subtitle);
            tvText.setVisibility(View.GONE);

            if (ZalviRaHelper.fareCalcRouteListFilteredAlightingStops != null) {
                double maxLat = 0.0D;
                double minLat = 99.0D;
                double minlong = 0.0D;
                double maxlong = -99.0D;
                Gson gson = new GsonBuilder().create();


                stopMapInfoWindow = new BalloonInfoWindow(this, mapLayoutWrapper, StopType.FareCalculatorAlighting);
                _map.setInfoWindowAdapter(stopMapInfoWindow);


                for (int i = 0; i <= (ZalviRaHelper.fareCalcRouteListFilteredAlightingStops.size()); i++) {
                    if (i >= (ZalviRaHelper.fareCalcRouteListFilteredAlightingStops.size())) {
                        LatLng center = new LatLng((maxLat + minLat)/2, (maxlong + minlong)/2);
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(center, ZalviRaHelper.stopMapDefaultZoom.intValue() - 4);
                        _map.animateCamera(cameraUpdate);
                        ((TextView) headerLayout.findViewById(R.id.textview)).setText(R.string.farecalc_title);
                        setMapSubTitle(getString(R.string.farecalc_alighting_stop_map_sub_title));
                        viewIndex = 4;
                        SwitchViews(viewIndex);
                        return;
                    }
                    Stop currentStop =  ZalviRaHelper.fareCalcRouteListFilteredAlightingStops.get(i);
                    double currlat = Double.parseDouble( currentStop._latitude);
                    double currlong = Double.parseDouble( currentStop._longitude);
                    LatLng coordinates = new LatLng(currlat, currlong);
                    if (currlat > maxLat)
                        maxLat = currlat;
                    if (currlat < minLat)
                        minLat = currlat;
                    if (currlong > maxlong)
                        maxlong = currlong;
                    if (currlong < minlong)
                        minlong = currlong;
                    Marker marker = _map.addMarker(new MarkerOptions().position(coordinates).title(currentStop._description).snippet(gson.toJson(currentStop)).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_pin_blue)));
                    markerHolder.put(marker, currentStop);
                }
            }
        }
    }

    /**
     * Returns true only when Play services are available. For a user-resolvable error it shows a
     * dialog whose OK button only dismisses it. For any other error it finishes the activity
     * without setting a result, which the caller sees as RESULT_CANCELED.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability gaa = GoogleApiAvailability.getInstance();
        int resultCode = gaa.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (gaa.isUserResolvableError(resultCode)) {
                AlertDialog dialog = new AlertDialog.Builder(RouteListForResultActivity.this).create();
                dialog.setTitle("Show on Map");
                dialog.setMessage("To view stops on a map, you must update Google Play Services on your device");
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialogInterface, int which) {}
                        });
                dialog.show();
            } else {
                Log.i("GoogleApiAvailability", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Resets all shared stop state, so a boarding page opened later fetches the new route's stops
     * instead of using the cache.
     */
    private void clearStopData() {
        ZalviRaHelper.fareCalcRouteListFilteredBoardingStops = null;
        ZalviRaHelper.fareCalcRouteListFilteredAlightingStops = null;
        ZalviRaHelper.selectedFareCalculatorBoardingStop = null;
        ZalviRaHelper.selectedFareCalculatorAlightingStop = null;
    }

    /**
     * heading is a format string taking the route number and then the towards text. Here the
     * direction code is compared ignoring case.
     */
    private void setMapSubTitle(String heading) {
        TextView mapSubtitle = (TextView)this.mapLayout.findViewById(R.id.map_subtitle);
        String towards = ZalviRaHelper.selectedFareCalculatorRoute._direction.equalsIgnoreCase("I") ? ZalviRaHelper.selectedFareCalculatorRoute._inboundTowards : ZalviRaHelper.selectedFareCalculatorRoute._outboundTowards;
        mapSubtitle.setText(String.format(heading,ZalviRaHelper.selectedFareCalculatorRoute._number,towards));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Putting the saved search text back fires the route watcher, which refilters and repopulates
     * the list. It happens only when routes are cached and there is text to restore.
     */
    protected void onResume()
    {
        super.onResume();
        if (ZalviRaHelper.fareCalcAllRoutesList != null && ZalviRaHelper.fareCalcRouteListSearchText.length() > 0) {
            routeSearchText.setText(ZalviRaHelper.fareCalcRouteListSearchText);
        }
    }

    protected void onPause()
    {
        super.onPause();
        Log.v("RouteListActivity", "onPause");
    }

    protected void onStop()
    {
        super.onStop();
        Log.v("RouteListActivity", "onStop");
    }

    protected void onDestroy()
    {
        super.onDestroy();
        Log.v("RouteListActivity", "onDestroy");
    }

    /**
     * Back and Home both cancel, and returning true stops the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME))
        {
            this.handleOnBackButton(keyCode);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Replaces the stored intent so later getIntent calls see the new extras. onCreate does not
     * run again, so the page already built stays as it is.
     */
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * onPreExecute shows the spinners on the UI thread, doInBackground runs the SOAP call off it,
     * and onPostExecute hides the spinners and hands the body to updateView. The constructor
     * ignores its context.
     */
    private class RoutesServiceTask
            extends AsyncTask<String, Void, String>
    {
        public RoutesServiceTask(Context context)
        {
        }

        /**
         * Exceptions that CallService does not catch itself, such as a runtime failure while
         * reading, end here, and the result is null.
         */
        private String getResults()
        {
            try
            {
                return CallService();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Posts a SOAP envelope with an empty filter and returns the response body decoded as
         * UTF-8. A protocol or I/O error returns an empty string.
         */
        public String CallService()
        {
            String from = "";
            String message = String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><GetRoutesIncNiteLink_MobileFareCalc xmlns=\"http://zalvira.ie/\"><filter>%s</filter></GetRoutesIncNiteLink_MobileFareCalc></soap:Body></soap:Envelope>", from);

            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpParams httpParams = httpclient.getParams();
            // The timeouts are in milliseconds: 10 seconds to connect and 25 seconds of socket
            // inactivity.
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            HttpConnectionParams.setSoTimeout(httpParams, 25000);
            HttpProtocolParams.setUseExpectContinue(httpclient.getParams(), true);
            HttpPost httppost = new HttpPost(ZalviRaHelper.rtpiGetRoutesIncNiteLink_MobileFareCalcUrl);
            // The soapaction header names the same operation as the body element, which SOAP 1.1
            // servers use to dispatch the request.
            httppost.setHeader("soapaction", "http://zalvira.ie/GetRoutesIncNiteLink_MobileFareCalc");
            httppost.setHeader("Content-Type", "text/xml; charset=utf-8");
            try
            {
                StringEntity se = new StringEntity(message);
                httppost.setEntity(se);
                HttpEntity entity = httpclient.execute(httppost).getEntity();

                InputStream is = null;
                if (entity != null)
                {
                    is = entity.getContent();
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // Reads in 1024-byte chunks until read returns -1, copying only the count read
                // each time.
                for (;;)
                {
                    int i = is.read(buffer);
                    if (-1 == i) {
                        break;
                    }
                    body.write(buffer, 0, i);
                }
                return body.toString("UTF-8");
            }
            catch (ClientProtocolException e)
            {
                e.printStackTrace();
                return "";
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return "";
            }
            finally
            {
                // Runs on every path, including the early returns, so each call releases its own
                // client's connections.
                httpclient.getConnectionManager().shutdown();
            }
        }

        @Override
        protected String doInBackground(String[] params)
        {
            return getResults();
        }

        /**
         * Runs on the UI thread, so the view updates in updateView are made there. Anything those
         * updates throw is only printed.
         */
        @Override
        protected void onPostExecute(String data)
        {
            try
            {
                RouteListForResultActivity.this.showProgressBar(false);
                RouteListForResultActivity.this.updateView(data);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute()
        {
            RouteListForResultActivity.this.showProgressBar(true);
        }
    }

    /**
     * Follows the same task flow as the route fetch, but the stop body goes to parseBoardingStops.
     * Here getResults returns an empty string rather than null on an unexpected exception.
     */
    private class RouteStopsServiceTask
            extends AsyncTask<String, Void, String>
    {
        public RouteStopsServiceTask(Context context)
        {
        }

        private String getResults()
        {
            try
            {
                return CallService();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return "";
        }

        public String CallService()
        {
            // The route number and direction are read from the shared selection when the
            // background work starts, not when the task is created.
            String message = String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><GetStopDataByRouteAndDirection_MobileFareCalc xmlns=\"http://zalvira.ie/\"><route>%s</route><direction>%s</direction></GetStopDataByRouteAndDirection_MobileFareCalc ></soap:Body></soap:Envelope>", ZalviRaHelper.selectedFareCalculatorRoute._number, ZalviRaHelper.selectedFareCalculatorRoute._direction);

            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpParams httpParams = httpclient.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            HttpConnectionParams.setSoTimeout(httpParams, 25000);
            HttpProtocolParams.setUseExpectContinue(httpclient.getParams(), true);
            HttpPost httppost = new HttpPost(ZalviRaHelper.rtpiGetStopDataByRouteAndDirection_MobileFareCalcUrl);
            httppost.setHeader("soapaction", "http://zalvira.ie/GetStopDataByRouteAndDirection_MobileFareCalc");
            httppost.setHeader("Content-Type", "text/xml; charset=utf-8");
            try
            {
                StringEntity se = new StringEntity(message);
                httppost.setEntity(se);
                HttpEntity entity = httpclient.execute(httppost).getEntity();

                InputStream is = null;
                if (entity != null)
                {
                    is = entity.getContent();
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (;;)
                {
                    int i = is.read(buffer);
                    if (-1 == i) {
                        break;
                    }
                    body.write(buffer, 0, i);
                }
                return body.toString("UTF-8");
            }
            catch (ClientProtocolException e)
            {
                e.printStackTrace();
                return "";
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            finally
            {
                httpclient.getConnectionManager().shutdown();
            }
            // An IOException falls through to here and also yields an empty string.
            return "";
        }

        @Override
        protected String doInBackground(String[] params)
        {
            return getResults();
        }

        @Override
        protected void onPostExecute(String data)
        {
            try
            {
                RouteListForResultActivity.this.showProgressBar(false);
                // The parse also rebuilds the boarding page, so the list appears as soon as the
                // fetch completes.
                RouteListForResultActivity.this.parseBoardingStops(data);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute()
        {
            RouteListForResultActivity.this.showProgressBar(true);
        }
    }

    protected boolean isRouteDisplayed() {
        return  false;
    }
}
