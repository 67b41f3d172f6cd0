/*
 * Runs a four-page route browser: search routes, pick a direction, list that direction's stops,
 * then show them on a map. Two AsyncTasks POST SOAP requests: one for the route list and one for a
 * route's stops. Their responses are parsed on the UI thread into static ZalviRaHelper fields
 * (allRoutesList, routeListFilteredStops), which the list and map code then read. Selections pass
 * the same way: a tapped route goes into selectedRTPIRoute and a tapped stop into
 * selectedRTPIStop, and then RTPIActivity is opened. The viewIndex field tracks the visible page,
 * and each back action steps one page toward the search page.
 */
package com.zalvira.wearei3.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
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
import com.google.android.gms.maps.model.BitmapDescriptor;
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
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Implements OnMapReadyCallback so the fragment's getMapAsync in onCreate reports the map here,
 * and OnGlobalLayoutListener so a camera move can wait until the map page has a measured size.
 */
public class RouteListActivity
        extends BaseMapActivity
        implements
        OnMapReadyCallback,
        ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Holds the pages in the order added in onCreate: search, directions, stops, map. SwitchViews
     * passes the ZalviRaHelper view-index constants straight to setDisplayedChild, so those
     * constants must follow this same order.
     */
    private ViewAnimator animator;
    /**
     * Set to this activity in onCreate; used for starting activities and for the input method
     * service.
     */
    private Context mContext;
    private ProgressBar progressBar;
    /**
     * Lives inside the search page, while progressBar comes from the activity layout;
     * showProgressBar toggles both together.
     */
    private ProgressBar searchProgressBar;
    private MapLayoutWrapper mapLayoutWrapper;
    private BalloonInfoWindow stopMapInfoWindow;

    private Button allRoutesButton;
    private EditText mSearchText;
    /**
     * Parsed from the intent's "SEARCH_TYPE" string extra in onCreate, and -1 when it is absent;
     * this class only stores it.
     */
    private int mSearchType;
    /**
     * The latest route-list download; SwitchViews replaces it whenever the shared route list is
     * missing or empty.
     */
    private RoutesServiceTask task;
    /**
     * The latest stop download; the direction buttons cancel it before starting a new one.
     */
    private RouteStopsServiceTask task2;
    private TextView loadingText;
    private TextView noResultsText;

    private LinearLayout mainLayout;
    private LinearLayout searchLayout;
    private LinearLayout directionsLayout;
    private LinearLayout stopsLayout;
    private LinearLayout mapLayout;

    private View headerLayout;
    /**
     * Child 0 is the results list and child 1 is the loading view; the TextWatcher flips to
     * loading and back around each refilter.
     */
    private ViewSwitcher switcher;
    /**
     * The subset of ZalviRaHelper.allRoutesList matching the search text. List row positions index
     * into it, so it must be the same list the current adapter was built from.
     */
    private List<Route> routeListFilteredRoutes;
    private int viewIndex;
    private Button showMapButton;
    /**
     * Maps each stop marker to its Stop so an info-window tap can find the stop;
     * buttonShowMapClick fills it and onMapReady clears it.
     */
    private HashMap<Marker, Stop> markerHolder;
    private SupportMapFragment mapFragment;


    /**
     * Starts on the search page with no tasks running and empty collections, before onCreate
     * builds any views.
     */
    public RouteListActivity() {
        this.routeListFilteredRoutes = new ArrayList<Route>();
        this.task = null;
        this.task2 = null;
        this.viewIndex = ZalviRaHelper.RTPI_ROUTES_SEARCH_VIEW_INDEX;
        this.markerHolder = new HashMap<>();
    }

    /**
     * Stores the map in _map, which buttonShowMapClick and animateMapToMarkerBounds depend on;
     * until this runs, _map stays null and the Show Map button does nothing. The map and
     * markerHolder are cleared together so no stale marker keeps a stop entry.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        _map = map;

        markerHolder.clear();
        map.clear();

        setMyLocationEnabled();

        // The wrapper is given a 22 dp offset, converted to pixels for this screen, before the
        // balloon adapter that uses it is created.
        mapLayoutWrapper.init(map, getPixelsFromDp(getApplicationContext(), 22.0F));
        stopMapInfoWindow = new BalloonInfoWindow(RouteListActivity.this, mapLayoutWrapper, StopType.Rtpi);
        map.setInfoWindowAdapter(stopMapInfoWindow);

        // Returning false leaves the map's default behaviour in place, so the info window still
        // opens and the camera still moves to the marker.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                                         @Override
                                         public boolean onMarkerClick(Marker newCurrentClickedMarker) {
                                             // The balloon is rebuilt only when a different marker
                                             // is tapped. A second tap on the same marker keeps
                                             // the existing touch listener unless a map click has
                                             // reset currentClickedMarker in between.
                                             if (currentClickedMarker == null || currentClickedMarker != newCurrentClickedMarker) {
                                                 stopMapInfoWindow.infoButtonListener = null;
                                                 // Binds a touch listener to the balloon view with
                                                 // unfocused and focused backgrounds; a confirmed
                                                 // click sends the tapped marker to
                                                 // onInfoWindow_RTPIBubbleClick.
                                                 stopMapInfoWindow.setRealTimeBubbleListener(new OnInfoWindowTouchListener(
                                                             stopMapInfoWindow.balloonView,
                                                             getResources().getDrawable(R.drawable.balloon_overlay_unfocused),
                                                             getResources().getDrawable(R.drawable.balloon_overlay_focused)) {
                                                         @Override
                                                         protected void onClickConfirmed(View v, Marker marker) {
                                                             onInfoWindow_RTPIBubbleClick(marker);
                                                         }
                                                     }, newCurrentClickedMarker);

                                                 stopMapInfoWindow.resetRoutesString();

                                                 currentClickedMarker = newCurrentClickedMarker;
                                             }

                                             return false;
                                         }
                                     }
        );

        // Clearing currentClickedMarker on any map tap makes the next marker tap rebuild the
        // balloon listener, even for the same marker.
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                                      @Override
                                      public void onMapClick(LatLng point) {
                                          currentClickedMarker = null;
                                      }
                                  }
        );
    }


    /**
     * Markers missing from markerHolder are ignored. For a known stop, the stop goes into the
     * shared selectedRTPIStop and RTPIActivity opens with integer SEARCH_TYPE 11, while
     * returnResult sends 1 for a list tap.
     */
    public void onInfoWindow_RTPIBubbleClick(Marker marker) {
        Stop stop = markerHolder.get(marker);

        if (stop != null) {
            Log.d("RouteListActivity", "User tapped info window for stop number: " + stop._stopNumber);
            ZalviRaHelper.selectedRTPIStop = stop;

            Intent i = new Intent(mContext, RTPIActivity.class);
            i.putExtra("SEARCH_TYPE", 11);// mark that the user clicked on the map
            startActivity(i);
        }
    }


    // --- Private Methods ---

    private void BindDirectionView() {
        // Fills the header title and the two direction buttons from the shared selectedRTPIRoute.
        // Any exception, such as no route being selected yet, is only logged, leaving the views as
        // they were.
        try {
            TextView txtSubject = (TextView) headerLayout.findViewById(R.id.textview);
            txtSubject.setText("Route " + ZalviRaHelper.selectedRTPIRoute._number);

            Button buttonInbound = (Button) directionsLayout.findViewById(R.id.buttonInbound);
            // A non-empty towards text such as "X" becomes the label "Towards X"; a null or empty
            // text hides that button, so a one-way route shows a single button.
            if (!TextUtils.isEmpty(ZalviRaHelper.selectedRTPIRoute._inboundTowards)) {
                buttonInbound.setText(String.format("Towards %s", ZalviRaHelper.selectedRTPIRoute._inboundTowards));
                buttonInbound.setVisibility(View.VISIBLE);
            } else {
                buttonInbound.setVisibility(View.GONE);
            }

            Button buttonOutbound = (Button) directionsLayout.findViewById(R.id.buttonOutbound);
            if (!TextUtils.isEmpty(ZalviRaHelper.selectedRTPIRoute._outboundTowards)) {
                buttonOutbound.setText(String.format("Towards %s", ZalviRaHelper.selectedRTPIRoute._outboundTowards));
                buttonOutbound.setVisibility(View.VISIBLE);
            } else {
                buttonOutbound.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.v("BindDirectionView", "Response: " + e.getMessage());
        }
    }


    private void HideKeyboard() {
        // Uses the search box's window token on every page, so the keyboard is hidden with the
        // same token wherever it was opened from.
        InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(INPUT_METHOD_SERVICE);
        View view = mSearchText;
        IBinder windowToken = view.getWindowToken();
        inputMethodManager.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
    }
    
    
    private void SwitchViews(Integer index) {
        // Styles the header from the viewIndex field rather than from the argument; every caller
        // sets viewIndex first and passes it, so both agree. It then shows page index in the
        // animator and makes sure the route list is loaded. Example: the first call from onCreate
        // finds allRoutesList null and starts a download.
        Log.v("RouteListActivity", "SwitchViews index: " + index);

        TextView txtSearchTitle = (TextView) headerLayout.findViewById(R.id.buttonRight_subtitle);

        // The search page hides the whole header; the other three pages show it with a back button
        // and a blank right button.
        switch (viewIndex) {
            case ZalviRaHelper.RTPI_ROUTES_SEARCH_VIEW_INDEX:
                headerLayout.setVisibility(View.GONE);
                ImageButton imageButtonRtpi = (ImageButton) headerLayout.findViewById(R.id.buttonLeft);
                imageButtonRtpi.setImageDrawable(getResources().getDrawable(R.drawable.back_button));
                imageButtonRtpi.setBackgroundDrawable(getResources().getDrawable(R.drawable.black_button));

                txtSearchTitle.setVisibility(View.VISIBLE);
                txtSearchTitle.setText("Favourites");

                ImageButton imageButtonRtpiRight = (ImageButton) headerLayout.findViewById(R.id.buttonRight);
                imageButtonRtpiRight.setImageDrawable(getResources().getDrawable(R.drawable.placeholder_button));
                imageButtonRtpiRight.setBackgroundDrawable(null);
                break;
            case ZalviRaHelper.RTPI_ROUTES_DIRECTION_VIEW_INDEX:
                headerLayout.setVisibility(View.VISIBLE);
                ImageButton imageButton1 = (ImageButton) headerLayout.findViewById(R.id.buttonLeft);
                imageButton1.setImageDrawable(getResources().getDrawable(R.drawable.back_button));
                imageButton1.setBackgroundDrawable(getResources().getDrawable(R.drawable.black_button));

                txtSearchTitle.setVisibility(View.GONE);

                ImageButton imageButton1Right = (ImageButton) headerLayout.findViewById(R.id.buttonRight);
                imageButton1Right.setImageDrawable(getResources().getDrawable(R.drawable.placeholder_button));
                imageButton1Right.setBackgroundDrawable(null);

                // Only the direction page rebinds its buttons here, so the labels follow whichever
                // route was tapped last.
                BindDirectionView();
                break;
            case ZalviRaHelper.RTPI_ROUTES_STOPS_VIEW_INDEX:
                headerLayout.setVisibility(View.VISIBLE);
                ImageButton imageButton2 = (ImageButton) headerLayout.findViewById(R.id.buttonLeft);
                imageButton2.setImageDrawable(getResources().getDrawable(R.drawable.back_button));
                imageButton2.setBackgroundDrawable(getResources().getDrawable(R.drawable.black_button));
                txtSearchTitle.setVisibility(View.GONE);

                ImageButton imageButton2Right = (ImageButton) headerLayout.findViewById(R.id.buttonRight);
                imageButton2Right.setImageDrawable(getResources().getDrawable(R.drawable.placeholder_button));
                imageButton2Right.setBackgroundDrawable(null);
                
                break;
            case ZalviRaHelper.RTPI_ROUTES_MAP_VIEW_INDEX:
                headerLayout.setVisibility(View.VISIBLE);
                ImageButton imageButton3 = (ImageButton) headerLayout.findViewById(R.id.buttonLeft);
                imageButton3.setImageDrawable(getResources().getDrawable(R.drawable.back_button));
                imageButton3.setBackgroundDrawable(getResources().getDrawable(R.drawable.black_button));
                txtSearchTitle.setVisibility(View.GONE);

                ImageButton imageButton3Right = (ImageButton) headerLayout.findViewById(R.id.buttonRight);
                imageButton3Right.setImageDrawable(getResources().getDrawable(R.drawable.placeholder_button));
                imageButton3Right.setBackgroundDrawable(null);
                break;
            default:
                txtSearchTitle.setVisibility(View.GONE);
                break;
        }

        animator.setDisplayedChild(index);
        
        // A null or empty shared list starts a new RoutesServiceTask on each page switch until a
        // download fills it.
        if (ZalviRaHelper.allRoutesList != null) {
            if (ZalviRaHelper.allRoutesList.size() != 0) {
                // setText with the empty remembered text fires the TextWatcher, which refilters
                // and so shows the full list again.
                if (ZalviRaHelper.routeListSearchText.length() <= 0) {
                    mSearchText.setText(ZalviRaHelper.routeListSearchText);
                }
            } else {
                task = new RoutesServiceTask(this);
                task.execute("");
            }
        } else {
            task = new RoutesServiceTask(this);
            task.execute("");
        }

    }


    /**
     * Refills routeListFilteredRoutes with routes whose _number contains routeListSearchText,
     * ignoring case. An empty text matches every route because indexOf("") is 0; text "4" keeps
     * "4", "14" and "46a". If allRoutesList is still null, the exception is logged and the list
     * stays empty.
     */
    private void filterRoutesList() {
        try {
            routeListFilteredRoutes.clear();

            String searchText = ZalviRaHelper.routeListSearchText.toLowerCase();

            for (int i = 0; i < ZalviRaHelper.allRoutesList.size(); ++i) {
                Route route = ZalviRaHelper.allRoutesList.get(i);
                String name = route._number.toLowerCase();

                int index = name.indexOf(searchText);

                // Check for at least substring match
                if (index >= 0) {
                    routeListFilteredRoutes.add(route);
                }
            }
        } catch (Exception e) {
            Log.e("filterRoutesList", "Error Message: " + e.getMessage());
        }
    }


    /**
     * Hides both spinners first. HOME resets the shared previous-view markers and opens
     * StartActivity. Any other key steps back one page (map to stops to direction to search), and
     * on the search page the activity finishes with RESULT_CANCELED.
     */
    private void handleOnBackButton(int keyCode) {
        showProgressBar(false);
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            ZalviRaHelper.previousView = 0;
            ZalviRaHelper.RTPIpreviousView = 0;
            Intent intent = new Intent(getApplicationContext(), StartActivity.class);
            startActivity(intent);
        } else {
            switch (viewIndex) {
                case ZalviRaHelper.RTPI_ROUTES_SEARCH_VIEW_INDEX:
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                    break;
                case ZalviRaHelper.RTPI_ROUTES_DIRECTION_VIEW_INDEX:
                    viewIndex = ZalviRaHelper.RTPI_ROUTES_SEARCH_VIEW_INDEX;
                    SwitchViews(viewIndex);
                    break;
                case ZalviRaHelper.RTPI_ROUTES_STOPS_VIEW_INDEX:
                    viewIndex = ZalviRaHelper.RTPI_ROUTES_DIRECTION_VIEW_INDEX;
                    SwitchViews(viewIndex);
                    break;
                case ZalviRaHelper.RTPI_ROUTES_MAP_VIEW_INDEX:
                    viewIndex = ZalviRaHelper.RTPI_ROUTES_STOPS_VIEW_INDEX;
                    SwitchViews(viewIndex);
                    break;
            }
        }
    }


    private void populateList() {
        // Builds a new adapter on each call over the current filtered list. An empty or null list
        // hides the ListView and shows the empty hint instead.
        ListView listView = (ListView) findViewById(R.id.resultsLV);
        TextView empty = (TextView) findViewById(R.id.empty);

        if (routeListFilteredRoutes != null && routeListFilteredRoutes.size() > 0) {
            RouteListArrayAdapter listAdapter = new RouteListArrayAdapter(getApplicationContext(), R.layout.list_item_route, routeListFilteredRoutes);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Position indexes routeListFilteredRoutes, the same list given to this
                    // adapter. The chosen route becomes the shared selectedRTPIRoute before the
                    // direction page binds from it.
                    ZalviRaHelper.selectedRTPIRoute = routeListFilteredRoutes.get(position);
                    HideKeyboard();
                    viewIndex = ZalviRaHelper.RTPI_ROUTES_DIRECTION_VIEW_INDEX;
                    SwitchViews(viewIndex);
                }
            });
            listView.setAdapter(listAdapter);
            listView.setVisibility(View.VISIBLE);
            empty.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
        }

    }


    private void populateStopsList() {
        // Reached from updateStopsView only after a non-empty parse. It binds the stops, titles
        // the page by direction, reveals Show Map and moves to the stops page.
        if (ZalviRaHelper.routeListFilteredStops != null) {
            StopListArrayAdapter listAdapter = new StopListArrayAdapter(
                            getApplicationContext(),
                            R.layout.list_item_stop,
                            ZalviRaHelper.routeListFilteredStops);

            ListView listView = (ListView) findViewById(R.id.stopResultsLV);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // A stop row tap passes that stop to returnResult, which opens the
                            // real-time screen.
                            Stop stop = ZalviRaHelper.routeListFilteredStops.get(position);
                            returnResult(stop);
                        }
                    }
            );

            listView.setAdapter(listAdapter);
        }

        TextView txtTitle = (TextView) stopsLayout.findViewById(R.id.stopsTitle);
        // Only "I" selects the inbound text; any other direction, including "O", uses the outbound
        // text.
        if (ZalviRaHelper.selectedRTPIRoute._direction.equals("I")) {
            txtTitle.setText("Towards " + ZalviRaHelper.selectedRTPIRoute._inboundTowards);
        } else {
            txtTitle.setText("Towards " + ZalviRaHelper.selectedRTPIRoute._outboundTowards);
        }

        TextView txtSubject = (TextView) headerLayout.findViewById(R.id.textview);
        txtSubject.setText("Route " + ZalviRaHelper.selectedRTPIRoute._number);

        showMapButton.setVisibility(View.VISIBLE);

        TextView txtSearchTitle = (TextView) headerLayout.findViewById(R.id.buttonRight_subtitle);
        txtSearchTitle.setVisibility(View.GONE);

        viewIndex = ZalviRaHelper.RTPI_ROUTES_STOPS_VIEW_INDEX;
        SwitchViews(viewIndex);
    }


    private void returnResult(Stop result) {
        // Stores the stop in the shared selectedRTPIStop before starting RTPIActivity with
        // SEARCH_TYPE 1, which marks a list tap rather than a map tap (11).
        ZalviRaHelper.selectedRTPIStop = result;

        Intent intent = new Intent(mContext, RTPIActivity.class);
        intent.putExtra("SEARCH_TYPE", 1);

        mContext.startActivity(intent);
    }


    private static Intent getIntent(Context context, Class<?> cls) {
        // This static two-argument overload adds REORDER_TO_FRONT. The no-argument getIntent()
        // called in onCreate is Activity's own method, not this one.
        Intent intent = new Intent(context, cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }


    private void updateStopsView(String s) {
        // Each response replaces the shared routeListFilteredStops. A non-empty result moves on to
        // the stops page. An empty one stays on the direction page and shows a toast, and a parse
        // exception shows a network error toast.
        try {
            Log.v("RouteListActivity", "Response: " + s);

            GetStopDataByRouteAndDirectionServiceParser getStopDataByRouteAndDirectionServiceParser = new GetStopDataByRouteAndDirectionServiceParser();
            getStopDataByRouteAndDirectionServiceParser.parse(s);
            ZalviRaHelper.routeListFilteredStops = getStopDataByRouteAndDirectionServiceParser.getList();

            if (ZalviRaHelper.routeListFilteredStops.size() > 0) {
                populateStopsList();
            } else {
                // Picks the button whose label names the chosen direction, giving a message such
                // as "Sorry, there are no stops Towards X".
                if (ZalviRaHelper.selectedRTPIRoute._direction == "I") {
                    Button buttonInbound = (Button) directionsLayout.findViewById(R.id.buttonInbound);
                    Toast.makeText(this, "Sorry, there are no stops " + buttonInbound.getText(), Toast.LENGTH_LONG).show();
                } else {
                    Button buttonOutbound = (Button) directionsLayout.findViewById(R.id.buttonOutbound);
                    Toast.makeText(this, "Sorry, there are no stops " + buttonOutbound.getText(), Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            Log.e("RouteListActivity", "updateView Error: " + e.getMessage());
            Log.e("RouteListActivity", "updateView Error: " + e.getStackTrace());

            Toast.makeText(this, "Dublin Bus: Error accessing the network", Toast.LENGTH_SHORT).show();
        }
    }


    private void updateView(String s) {
        // Parses the full route list, sorts it, and publishes it as the shared allRoutesList. It
        // then applies the current search text so the visible list matches what is typed. Any
        // exception shows a network error toast and leaves the previous shared list in place.
        try{
            Log.v("RouteListActivity", "Response: " + s);

            //----------------------------------------------
            GetRoutesServiceParser parser = new GetRoutesServiceParser();
            parser.simpleParse(s);
            List<Route> routeList = parser.getList();
            List<Route> sortedRoutes = new ArrayList<Route>();
            for (int i = 0; i < routeList.size(); i++) {
                // Drops null entries and any route whose number contains a lowercase "n"; from
                // "46a", "n4" and "7", only "46a" and "7" are kept.
                if (routeList.get(i) != null && !routeList.get(i)._number.contains("n")) {
                    sortedRoutes.add(routeList.get(i));
                }
            }
            
            // RouteComparator sets the display order; filterRoutesList keeps that order because it
            // scans in sequence.
            Collections.sort(sortedRoutes, new RouteComparator());
            ZalviRaHelper.allRoutesList = sortedRoutes;
            filterRoutesList();
            populateList();
            //----------------------------------------------
        } catch (Exception e) {
            Log.e("RouteListActivity", "updateView Error: " + e.getMessage());
            Log.e("RouteListActivity", "updateView Error: " + e.getStackTrace());

            Toast.makeText(this, "Dublin Bus: Error accessing the network", Toast.LENGTH_SHORT).show();
        }
    }

    // --- Events ---
    public void buttonAllRoutesClick(View view) {
        // Clearing the text fires the TextWatcher, which shows every route. The All Routes button
        // then stays hidden until text is typed again.
        mSearchText.setText("");

        allRoutesButton.setVisibility(View.GONE);
        HideKeyboard();
    }

    /**
     * Finishes with RESULT_OK and an empty intent, unlike the back paths, which report
     * RESULT_CANCELED.
     */
    public void buttonCancelClick(View view) {
        Intent intent = new Intent();
        setResult(Activity.RESULT_OK, intent);

        finish();
    }

    public void buttonInboundClick(View view) {
        // The direction must be set before the task starts, because CallService reads it on the
        // background thread. Each tap starts a new task and cancels the earlier one, so only the
        // last chosen direction's stops are shown.
        ZalviRaHelper.selectedRTPIRoute._direction = "I";
        if (task2 != null) {
            // cancel(false) does not interrupt a request in flight; AsyncTask then calls
            // onCancelled instead of onPostExecute, so that older response never reaches
            // updateStopsView.
            task2.cancel(false);
        }
        task2 = new RouteStopsServiceTask(this);
        task2.execute("");
    }

    public void buttonLeftClick(View view) {
        // Same one-page step back as handleOnBackButton, but without hiding spinners and without a
        // HOME branch.
        Log.v("RouteListActivity", "buttonLeftClick viewIndex: " + viewIndex);

        switch (viewIndex) {
            case ZalviRaHelper.RTPI_ROUTES_SEARCH_VIEW_INDEX:
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;
            case ZalviRaHelper.RTPI_ROUTES_DIRECTION_VIEW_INDEX:
                viewIndex = ZalviRaHelper.RTPI_ROUTES_SEARCH_VIEW_INDEX;
                SwitchViews(viewIndex);
                break;
            case ZalviRaHelper.RTPI_ROUTES_STOPS_VIEW_INDEX:
                viewIndex = ZalviRaHelper.RTPI_ROUTES_DIRECTION_VIEW_INDEX;
                SwitchViews(viewIndex);
                break;
            case ZalviRaHelper.RTPI_ROUTES_MAP_VIEW_INDEX:
                viewIndex = ZalviRaHelper.RTPI_ROUTES_STOPS_VIEW_INDEX;
                SwitchViews(viewIndex);
                break;
        }

    }

    public void buttonOutboundClick(View view) {
        // Mirrors buttonInboundClick with "O": the direction is set before the task starts, and
        // any earlier stop task is cancelled.
        ZalviRaHelper.selectedRTPIRoute._direction = "O";
        if (task2 != null) {
            task2.cancel(false);
        }
        task2 = new RouteStopsServiceTask(this);
        task2.execute("");
    }

    public void buttonRightClick(View view) {
        // Every listed page breaks without acting, so the right header button does nothing on any
        // page.
        switch (viewIndex) {
            case ZalviRaHelper.RTPI_ROUTES_DIRECTION_VIEW_INDEX:
            case ZalviRaHelper.RTPI_ROUTES_STOPS_VIEW_INDEX:
            case ZalviRaHelper.RTPI_ROUTES_MAP_VIEW_INDEX:
                break;
        }
    }

    public void buttonShowMapClick(View view) {
        // Runs only when Play Services are usable and onMapReady has supplied _map. It moves to
        // the map page, drops a blue marker for each loaded stop, and then positions the camera.
        ZalviRaHelper.mapInfoWindowOnTouchCount = 0;

        if (this.checkPlayServices() && _map != null) {
            _map.clear();

            TextView txtSearchTitle = (TextView) headerLayout.findViewById(R.id.buttonRight_subtitle);
            txtSearchTitle.setVisibility(View.GONE);

            TextView txtSubject = (TextView) headerLayout.findViewById(R.id.textview);
            txtSubject.setText("Route " + ZalviRaHelper.selectedRTPIRoute._number);

            viewIndex = ZalviRaHelper.RTPI_ROUTES_MAP_VIEW_INDEX;
            SwitchViews(viewIndex);

            if (ZalviRaHelper.routeListFilteredStops != null && ZalviRaHelper.routeListFilteredStops.size() > 0) {
                BitmapDescriptor blueMarker = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_pin_blue);
                Gson gson = new GsonBuilder().create();
                Stop stop;
                Marker marker;

                for (int i = 0; i < ZalviRaHelper.routeListFilteredStops.size(); ++i) {
                    stop = ZalviRaHelper.routeListFilteredStops.get(i);

                    // Stop coordinates are held as strings and parsed to doubles here for each
                    // marker.
                    double latitude = Double.parseDouble(stop._latitude);
                    double longitude = Double.parseDouble(stop._longitude);
                    LatLng position = new LatLng(latitude, longitude);

                    MarkerOptions markerOptions = new MarkerOptions()
                            .position(position)
                            .title(stop._description)
                            .snippet(gson.toJson(stop))
                            .icon(blueMarker);

                    marker = _map.addMarker(markerOptions);
                    markerHolder.put(marker, stop);
                }
            }

            // Called after SwitchViews, so the map page may not be laid out yet; the trigger
            // defers the camera move if needed.
            triggerMapAnimateToMarkerBounds();
        }
    }


    /**
     * check if Google Play Services are available on this device
     * @return false if Google Play Services are not available
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);

        // Both failure branches return false: a user-resolvable problem shows an OK-only dialog
        // and stays on the page, while an unsupported device finishes the activity.
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                AlertDialog dlg = new AlertDialog.Builder(this).create();

                dlg.setTitle("Show on Map");
                dlg.setMessage("To view stops on a map, you must update Google Play Services on your device");

                //add button and define events for button
                dlg.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // do nothing
                            }
                        });

                dlg.show();
            } else {
                Log.i("GoogleApiAvailability", "This device is not supported.");
                finish();
            }

            return false;
        }

        return true;
    }


    private void triggerMapAnimateToMarkerBounds() {
        // Right after the page switch the map layout can still measure 0 by 0. The move is then
        // deferred to onGlobalLayout; if the observer is no longer alive, no camera move happens.
        if (mapLayout.getWidth() == 0 || mapLayout.getHeight() == 0) {
            if (mapLayout.getViewTreeObserver().isAlive()) {
                mapLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
            }
        } else {
            animateMapToMarkerBounds();
        }
    }

    @Override
    public void onGlobalLayout() {
        // Waits for a non-zero size, animates once and removes itself, so later layouts do not
        // move the camera again. Before Jelly Bean the removal method has the older name.
        if (mapLayout.getWidth() > 0 && mapLayout.getHeight() > 0) {
            animateMapToMarkerBounds();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                mapLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                mapLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        }
    }


    /**
     * First move the map so that it is centered at the default place in Dublin city
     * and then smoothly animate to the first stop on the list
     */
    public void animateMapToMarkerBounds() {
        // set map to default location in Dublin city
        LatLng stopLocation = new LatLng(ZalviRaHelper.stopMapDefaultLatitude, ZalviRaHelper.stopMapDefaultLongitude);
        // Both camera updates use stopMapDefaultZoom minus 4, so the animation pans without
        // zooming. With no loaded stops, the map stays at the default point.
        _map.moveCamera(CameraUpdateFactory.newLatLngZoom(stopLocation, ZalviRaHelper.stopMapDefaultZoom - 4));

        if (ZalviRaHelper.routeListFilteredStops != null && ZalviRaHelper.routeListFilteredStops.size() > 0) {
            // now animate to first marker on the list
            Stop stop = ZalviRaHelper.routeListFilteredStops.get(0);
            double latitude = Double.parseDouble(stop._latitude);
            double longitude = Double.parseDouble(stop._longitude);
            
            CameraUpdate newPosition = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), ZalviRaHelper.stopMapDefaultZoom - 4);
            _map.animateCamera(newPosition);
        }
    }



    // --- Override Methods ---
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only delegates, so any configuration change is handled entirely by the base class.
        super.onConfigurationChanged(newConfig);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the page views in code: four inflated layouts go into the animator in index
        // order, and the animator fills the main layout. The map is requested asynchronously, and
        // the closing SwitchViews shows the search page and starts the route download if needed.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.routes_list_view);

        MainApplication application = (MainApplication) getApplication();
        application.getDefaultTracker();

        NavigationDrawerHelper.getNavigationDrawer(this);

        mContext = this;

        Bundle extras;
        // Extras are read only on a fresh start; a recreated activity keeps mSearchType at -1.
        if (savedInstanceState == null) {
            extras = null;
            mSearchType = -1;//not set we use navigation drawer

            if (mSearchType == -1) {//setup the route from default setting
                extras = getIntent().getExtras();
            }
        } else {
            extras = null;
        }

        // The extra arrives as a string and is parsed to an int, for example "3" becomes 3; a
        // missing extra gives -1.
        if (extras != null && extras.getString("SEARCH_TYPE") != null) {
            mSearchType = Integer.parseInt(extras.getString("SEARCH_TYPE"));//track the parent menu that called this route
        } else {
            mSearchType = -1;
        }

        animator = new ViewAnimator(this);

        headerLayout = findViewById(R.id.header);

        mainLayout = (LinearLayout) findViewById(R.id.routes_list_layout);

        searchLayout = (LinearLayout) View.inflate(this, R.layout.routes_search_view, null);

        allRoutesButton = (Button) searchLayout.findViewById(R.id.buttonAllRoutes);

        searchProgressBar = (ProgressBar) searchLayout.findViewById(R.id.progress_bar);
        // Tints the search spinner black with SRC_IN so only its drawn pixels change colour.
        searchProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.black_colour), android.graphics.PorterDuff.Mode.SRC_IN);

        mSearchText = (EditText) searchLayout.findViewById(R.id.searchtext);
        mSearchText.setHint(getString(R.string.route_search_hint));
        
        mSearchText.addTextChangedListener(new TextWatcher() {
            // Runs for every text change, including the programmatic setText calls in onResume,
            // SwitchViews and buttonAllRoutesClick. The trimmed text goes into the shared
            // routeListSearchText, then the list is refiltered and rebuilt. The loading view is
            // shown and hidden around that synchronous work.
            public void afterTextChanged(Editable editable) {
                //show loading view
                if (mSearchText.getText().length() >= 0) {
                    switcher.showNext();
                    
                    // Trimming makes " 46 " search as "46", and the stored text is what onResume
                    // restores later.
                    ZalviRaHelper.routeListSearchText = mSearchText.getText().toString().trim();
                    filterRoutesList();
                    populateList();    

                    switcher.showPrevious();
                }
                // Shows All Routes once any text is present; only buttonAllRoutesClick hides it
                // again.
                if (mSearchText.getText().length() > 0) {
                    if (allRoutesButton.getVisibility() == View.GONE) {
                        allRoutesButton.setVisibility(View.VISIBLE);
                    }
                }
            }
            

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }


            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        }     );
        
        mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
             // Returns true for every editor action, so the IME never handles one itself; only
             // DONE hides the keyboard.
             public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    HideKeyboard();
                }
                return true;
             }
         }
        );
        
        // Switches between the results list and the loading view inside the search page.
        switcher = new ViewSwitcher(this);
        
        // Setup Results list
        View resultsView = View.inflate(this, R.layout.resultslist_view, null);
        noResultsText = ((TextView) resultsView.findViewById(R.id.empty));
        noResultsText.setText(getString(R.string.routes_noitems_hint));

        // Setup Loading View
        View loadingView = View.inflate(this, R.layout.loading_view, null);
        loadingText = ((TextView) loadingView.findViewById(R.id.loading));
        loadingText.setText(getString(R.string.routes_search_loading));

        // Create Switcher
        switcher.addView(resultsView);
        switcher.addView(loadingView);

        // The switcher fills the rest of the search page below the search box.
        searchLayout.addView(switcher, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        directionsLayout = (LinearLayout) View.inflate(this, R.layout.routes_direction_view, null);

        stopsLayout = (LinearLayout) View.inflate(this, R.layout.routes_stops_view, null);
        showMapButton = (Button) stopsLayout.findViewById(R.id.buttonShowMap);
        // Hidden until populateStopsList has loaded stops, so the map is never opened for a route
        // with no stops.
        showMapButton.setVisibility(View.GONE);

        mapLayout = (LinearLayout) View.inflate(this, R.layout.routes_map_view, null);
        mapLayoutWrapper = (MapLayoutWrapper) mapLayout.findViewById(R.id.mapLayoutWrapper);
        
        // Setup Map fragment
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFragment);
        // onMapReady arrives later on the UI thread, and until then _map stays null.
        mapFragment.getMapAsync(this);
        
        // Setup Progress bar
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.black_colour), android.graphics.PorterDuff.Mode.SRC_IN);

        // Setup Views in Animator
        animator.addView(searchLayout);
        animator.addView(directionsLayout);
        animator.addView(stopsLayout);
        animator.addView(mapLayout);
        
        // The animator fills the main layout, so each page takes the full space below the header.
        mainLayout.addView(animator, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Shows the search page, and SwitchViews starts the route download when no list is cached.
        viewIndex = ZalviRaHelper.RTPI_ROUTES_SEARCH_VIEW_INDEX;
        SwitchViews(viewIndex);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // setText below fires the TextWatcher, which refills this list from the remembered text.
        routeListFilteredRoutes.clear();//always clear the filtered routes when the view is loaded
        
        // With no cached routes, the list stays cleared until the running download's updateView
        // refills it.
        if (ZalviRaHelper.allRoutesList !=null ){//data is loaded             
            mSearchText.setText(ZalviRaHelper.routeListSearchText);//show the search box with remembered text    
        }        
    }

    
    @Override
    protected void onPause () { 
        super.onPause();        
        // Logs only; no tasks are cancelled on pause, stop or destroy.
        Log.v("RouteListActivity", "onPause");
    }
    

    @Override
    protected void onStop() { 
        super.onStop();        
        Log.v("RouteListActivity", "onStop");
    }
    

    @Override
    protected void onDestroy() { 
        super.onDestroy();        
        Log.v("RouteListActivity", "onDestroy");
    }

    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both BACK and HOME are consumed here and routed to handleOnBackButton; other keys keep
        // their default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME)) {
            handleOnBackButton(keyCode);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


    private void showProgressBar(boolean show) {
        // INVISIBLE keeps the spinners' layout space, so hiding them does not shift the
        // surrounding views.
        if (progressBar != null) {
            progressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }

        if (searchProgressBar != null) {
            searchProgressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }


    /**
     * Fetches the stops for the shared selectedRTPIRoute in its current direction and hands the
     * raw SOAP text to updateStopsView on the UI thread. The constructor ignores its context; as
     * an inner class it reaches the activity directly.
     */
    private class RouteStopsServiceTask
        extends AsyncTask<String, Void, String>
    {

        public RouteStopsServiceTask(Context context) {
        }


        // --- Private Methods ---
        private String getResults() {
            // Any exception from CallService is printed and turned into an empty string, which
            // updateStopsView then parses.
            try {
                return CallService();
            } catch(Exception e) {
                e.printStackTrace();
            }

            return "";
        }


        public String CallService() {
            String requestXml;  

            // The route number and direction are inserted into the request body as they stand, for
            // example route "46a" with direction "I".
            requestXml = String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><GetStopDataByRouteAndDirection  xmlns=\"http://zalvira.ie/\"><route>%s</route><direction>%s</direction></GetStopDataByRouteAndDirection ></soap:Body></soap:Envelope>",
                    new Object[] {
                            ZalviRaHelper.selectedRTPIRoute._number,
                            ZalviRaHelper.selectedRTPIRoute._direction
            });

            String result = "";

            DefaultHttpClient httpClient = new DefaultHttpClient();

            HttpParams httpParameters = httpClient.getParams();
            // Allows 10 seconds to connect and 15 seconds between received data before a socket
            // timeout.
            HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
            HttpConnectionParams.setSoTimeout(httpParameters, 15000);
            // Sends the Expect: 100-continue header, so the server can answer before the body is
            // sent.
            HttpProtocolParams.setUseExpectContinue(httpClient.getParams(), true);

            HttpPost httpPost = new HttpPost(ZalviRaHelper.rtpiGetStopDataByRouteAndDirectionUrl);
            httpPost.setHeader("soapaction", "http://zalvira.ie/GetStopDataByRouteAndDirection");
            httpPost.setHeader("Content-Type", "text/xml; charset=utf-8");

            try {
                StringEntity stringEntity = new StringEntity(requestXml);
                httpPost.setEntity(stringEntity);

                //HTTP Response
                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity httpEntity = response.getEntity();

                InputStream is = null;

                if (httpEntity != null) {
                    is = httpEntity.getContent();
                }

                // Copies the body in 1 KB chunks until read returns -1, then decodes all of it as
                // UTF-8 at once.
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] b = new byte[1024];
                int read;

                while ((read = is.read(b)) != -1) {
                    body.write(b, 0, read);
                }

                result = body.toString("UTF-8");
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                httpClient.getConnectionManager().shutdown();
            }

            return result;
        }



        // --- Override Methods ---
        protected String doInBackground(String... params) {
            return getResults();
        }

        protected void onPostExecute(String result) {
            // Runs on the UI thread once doInBackground returns. It hides the spinners before
            // parsing so they never stay visible after a failure.
            try {
                showProgressBar(false);
                updateStopsView(result);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        protected void onPreExecute() {
            // Runs on the UI thread before the request starts and shows both spinners.
            showProgressBar(true);
        }
    }


    /**
     * Fetches every route with an empty filter and hands the raw SOAP text to updateView on the UI
     * thread. Unlike the stops task, getResults returns null rather than an empty string when
     * CallService throws.
     */
    private class RoutesServiceTask extends AsyncTask<String, Void, String>  {
        public RoutesServiceTask(Context context) {
        }


        // --- Private Methods ---
        private String getResults() {
            try {
                return CallService();
            } catch(Exception e) {
                e.printStackTrace();
            }

            return null;
        } 


        public String CallService() {
            String requestXml;       
            
            // The filter element is always formatted with an empty string, so the whole route list
            // is requested.
            requestXml = String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><GetRoutesIncNiteLink_MobileFareCalc xmlns=\"http://zalvira.ie/\"><filter>%s</filter></GetRoutesIncNiteLink_MobileFareCalc></soap:Body></soap:Envelope>", "");
            
            String result = "";

            DefaultHttpClient httpClient = new DefaultHttpClient();

            HttpParams httpParameters = httpClient.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
            // The read timeout is 25 seconds, longer than the 15 used for stops, probably because
            // the full route list is a larger response.
            HttpConnectionParams.setSoTimeout(httpParameters, 25000);
            HttpProtocolParams.setUseExpectContinue(httpClient.getParams(), true);

            HttpPost httpPost = new HttpPost(ZalviRaHelper.rtpiGetRoutesIncNiteLink_MobileFareCalcUrl);
            httpPost.setHeader("soapaction", "http://zalvira.ie/GetRoutesIncNiteLink_MobileFareCalc");
            httpPost.setHeader("Content-Type", "text/xml; charset=utf-8");

            try {
                StringEntity entity = new StringEntity(requestXml);
                httpPost.setEntity(entity);

                //HTTP Response
                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity httpEntity = response.getEntity();

                InputStream is = null;

                if (httpEntity != null) {
                    is = httpEntity.getContent();
                }

                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] b = new byte[1024];
                int n;
                while ((n = is.read(b)) != -1) {
                    body.write(b, 0, n);
                }

                result = body.toString("UTF-8");
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                return result;
            } catch (IOException e) {
                e.printStackTrace();
                return result;
            } finally {
                httpClient.getConnectionManager().shutdown();
            }

            return result;
        }


        // --- Override Methods ---
        protected String doInBackground(String... params) {
            return getResults();
        }


        protected void onPostExecute(String result) {
            // Hides the spinners, then parses; exceptions thrown from updateView are only printed.
            try {
                showProgressBar(false);
                updateView(result);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        protected void onPreExecute() {
            // Shows both spinners while the route list loads.
            showProgressBar(true);
        }
    }
}
