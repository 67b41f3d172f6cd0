/*
 * Runs the route planner screen as a ViewAnimator of pages (search, help, favourites, details, map
 * and a stop-list page), where viewIndex picks the page that SwitchViews shows and decides what
 * the header buttons do. The chosen start and end stops and the fetched plan live in static fields
 * of ZalviRaHelper, which the stop list and real-time screens also read and write. A search moves
 * to the details page, where RoutePlannerServiceTask posts a SOAP request off the main thread and
 * UpdateDetailsView parses the reply and keeps the first option. The map page pins that option's
 * stages, records each marker's stop in markerHolder and fits the camera to them once both the map
 * and its layout are ready. Favourites come from a local database opened in onCreate and closed in
 * onDestroy.
 */
package com.zalvira.wearei3.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.zalvira.wearei3.ZalviRaHelper;
import com.zalvira.wearei3.FavouritesDbAdapter;
import com.zalvira.wearei3.MainApplication;
import com.zalvira.wearei3.R;
import com.zalvira.wearei3.adapters.RoutePlannerArrayAdapter;
import com.zalvira.wearei3.dataobjects.Option;
import com.zalvira.wearei3.dataobjects.Route;
import com.zalvira.wearei3.dataobjects.Stage;
import com.zalvira.wearei3.dataobjects.Stop;
import com.zalvira.wearei3.dataobjects.StopType;
import com.zalvira.wearei3.maputilsv2.BalloonInfoWindow;
import com.zalvira.wearei3.maputilsv2.MapLayoutWrapper;
import com.zalvira.wearei3.maputilsv2.OnInfoWindowTouchListener;
import com.zalvira.wearei3.navigation.NavigationDrawerHelper;
import com.zalvira.wearei3.parsers.GetRoutePlansServiceParser;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * 
 * Route Planner Activity
 *
 */
public class RoutePlannerActivity extends AppSectionHomeMapActivity implements OnMapReadyCallback, ViewTreeObserver.OnGlobalLayoutListener
{
	// 0=Search View, 1=Help View, 2=Favorites View, 3=Details View, 4=Map View, 5/6=Stop List
	private int viewIndex=0;
	
    /**
     * Found in the activity layout by id in onCreate; its getMapAsync call is what later delivers
     * onMapReady, so _map stays null until that callback has run.
     */
    private SupportMapFragment mapFragment;
    /**
     * Static, so it outlives this instance. SwitchViews(2) sets it to null each time the
     * favourites page opens, and a tap on a row fills it before it is copied into the start or end
     * stop.
     */
    public static Stop selectedRPFav;
    /**
     * Holds only the most recent service task; GetRoutePlanInformation creates a new one for every
     * fetch, because an AsyncTask instance can be executed just once.
     */
    private RoutePlannerServiceTask task = null;
    /**
     * Shown for pages 0 to 4 and hidden for the stop list indexes 5 and 6; returning to search
     * through onActivityResult shows it again.
     */
    private View headerLayout;
    private LinearLayout mainLayout;
    private ProgressBar progressBar;
    /**
     * Pages inflated in onCreate and added to the animator in the order search, info, favourites,
     * details, map, stop list, so each animator child index matches the viewIndex value that shows
     * it.
     */
    private LinearLayout detailsView;
    private LinearLayout favouritesView;
    private LinearLayout stopsListViewLayout;
    private ScrollView searchView;
    private ScrollView infoView;
    private RelativeLayout mapView;
    /**
     * Taken from NavigationDrawerHelper in onCreate and toggled by the left header button while
     * the search page is showing.
     */
    private DrawerLayout navigationDrawer;
    /**
     * Parts of the details page that PopulateRoutePlanList and SwitchViews(3) show or hide
     * together, depending on whether ZalviRaHelper.selectedRPOption holds a plan.
     */
    private ListView resultsList;
    private TextView noResultsText;
    private Button showMapButton;
    private RelativeLayout infoLayout;
    /**
     * Opened in onCreate before any page can query favourites, closed in onDestroy; the favourites
     * list, the add-favourite button and the context menu all go through it.
     */
    private FavouritesDbAdapter mDbHelper;
    /**
     * Lives inside the map page layout; onMapReady initialises it with the map and 22 dp converted
     * to pixels before the balloon info window is built on top of it.
     */
    private MapLayoutWrapper mapLayoutWrapper;
    /**
     * Rebuilt in every onMapReady call with StopType.Rtpi and installed as the map's info window
     * adapter, so it renders the window for each tapped marker.
     */
    private BalloonInfoWindow stopMapInfoWindow;

    /**
     * Created in code rather than taken from the layout; setDisplayedChild is called with
     * viewIndex, so the order of addView calls in onCreate must match the index values.
     */
    private ViewAnimator animator; 
	/**
	 * Created in onCreate so it is never null, then replaced by the missing-stop and
	 * search-validation dialogs; MyWebViewClient.onReceivedError reuses whatever instance is
	 * current.
	 */
	private AlertDialog alertDialog;
	private WebView infoWebView;
    /**
     * Set when the user chooses Use favourite from the From or To dialog; the favourites page then
     * puts the tapped row straight into that end instead of asking. Both flags are cleared by the
     * clear button and after a pick.
     */
    private Boolean isSelectingFromFavourite = false;
    private Boolean isSelectingToFavourite = false;
    /**
     * Maps each marker drawn on the map to the stop behind it. It is cleared whenever the map is
     * cleared, read by the info-window tap to find the stop, and read by animateMapToMarkerBounds
     * to build the camera bounds.
     */
    private HashMap<Marker, Stop> markerHolder = new HashMap<>();
    
    /**
     * Set when the map page is requested before onMapReady has delivered the map; onMapReady then
     * draws the plan once and clears the flag.
     */
    private boolean awaitingMapLoadToRefreshMap = false;

    /**
     * Stores the map in _map, removes old markers, sets up the balloon info window and a marker
     * click listener, and finally draws a plan that was requested before the map existed.
     */
    @Override
    public void onMapReady(GoogleMap map)
    {
        _map = map;

        // Emptied alongside map.clear so the holder keeps no Marker keys that are no longer on the
        // map, which would otherwise widen the camera bounds.
        markerHolder.clear();
        
        // clear all overlays
        map.clear();

        setMyLocationEnabled();

        //used for showing balloon on selected marker
        mapLayoutWrapper.init(map, getPixelsFromDp(getApplicationContext(), 22));
        // The balloon becomes the info window adapter, so every marker's window on this map is
        // drawn by it.
        stopMapInfoWindow = new BalloonInfoWindow(this, mapLayoutWrapper, StopType.Rtpi);
        map.setInfoWindowAdapter(stopMapInfoWindow);
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // The balloon touch listener is rebuilt only when the tapped marker differs from
                // the last one; tapping the same marker again keeps its listener and the routes
                // text already loaded.
                if(currentClickedMarker == null || (currentClickedMarker != null && currentClickedMarker != marker))
                {
                    // Drops any info button listener set for an earlier marker so that, on the new
                    // balloon, only the bubble listener reacts to touches.
                    stopMapInfoWindow.infoButtonListener = null;

                    // custom touch listener which deals with the pressed state of the balloon
                    stopMapInfoWindow.setRealTimeBubbleListener(new OnInfoWindowTouchListener(stopMapInfoWindow.balloonView,
                            getResources().getDrawable(R.drawable.balloon_overlay_unfocused),
                            getResources().getDrawable(R.drawable.balloon_overlay_focused)) {
                        @Override
                        protected void onClickConfirmed(View v, Marker marker) {
                            // A confirmed tap on the bubble opens the real-time screen for the
                            // stop recorded against this marker in markerHolder.
                            onInfoWindow_RTPIBubbleClick(marker);
                        }
                    }, marker);
                    stopMapInfoWindow.resetRoutesString();
                    currentClickedMarker = marker;
                }

                // Returning false keeps the map's default marker handling, which centres the
                // marker and opens its info window through the balloon adapter.
                return false;
            }
        });

        // Covers the case where SwitchViews(4) or onResume asked for the map page before this
        // callback; the plan is drawn now and the flag reset so it is not drawn again.
        if(awaitingMapLoadToRefreshMap)
        {
            UpdateMapView();
            awaitingMapLoadToRefreshMap = false;
        }

    } //onMapReady()

    /**
     * Only markers recorded in markerHolder have a stop. A tap on any other marker is ignored. The
     * stop is handed over through the static ZalviRaHelper.selectedRTPIStop, not through the
     * intent. SEARCH_TYPE 11 is the same value onCreate looks for in saved state to reopen the map
     * view.
     */
    public void onInfoWindow_RTPIBubbleClick(Marker marker){
        Stop stop = markerHolder.get(marker);
        if(stop != null) {
            Log.d("RoutePlannerActivity", "User tapped info window for stop number: " + stop._stopNumber);

            ZalviRaHelper.selectedRTPIStop = stop;

            Intent intent = new Intent(this, RTPIActivity.class);
            intent.putExtra("SEARCH_TYPE", 11);

            this.startActivity(intent);
        }
    }

    /**
     * Adds a marker for each stop on the route except the stops whose number equals the stage's
     * start or end number, because the caller has already pinned those with green, yellow or red
     * icons. Each stop is serialised to JSON as the marker snippet and recorded in markerHolder so
     * taps and the camera bounds can find it.
     */
    private void AddRouteStopsOverlays(Route route, String fromStopNo, String toStopNo)
    {
        // The icon is chosen from the route number text, case-insensitively: a number containing
        // luas gets the luas icon, one containing dart gets the dart icon, and anything else, for
        // example 46A, keeps this blue pin.
        BitmapDescriptor stopMapIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_pin_blue);

        Gson gson = new GsonBuilder().create();

        // get route type
        if (route._number.toLowerCase().contains("luas"))
        {
            stopMapIcon = BitmapDescriptorFactory.fromResource(R.drawable.icon_luas);
        }
        else if (route._number.toLowerCase().contains("dart"))
        {
            stopMapIcon = BitmapDescriptorFactory.fromResource(R.drawable.icon_dart);
        }

        Stop stop;
        Marker stopMapMarker;

        // The size is read once before the loop; the route's stop list is not changed while
        // markers are added.
        int routeStopsCount = route._stops.size();
        for (int i = 0; i < routeStopsCount; i++)
        {
            // overlays for stops on route (except start and end stops)
            stop = route._stops.get(i);
            // Stop numbers are compared as strings with equals; a stop matching either end is
            // skipped so it is not drawn twice under the caller's coloured pin.
            if (!(stop._stopNumber.equals(fromStopNo)) && !(stop._stopNumber.equals(toStopNo)))
            {
                // Coordinates arrive as strings; a value that does not parse throws
                // NumberFormatException, which propagates to the catch in UpdateMapView and its
                // error toast.
                double latitude = Double.parseDouble(stop._latitude);
                double longitude = Double.parseDouble(stop._longitude);
                LatLng routeStopLatLng = new LatLng(latitude, longitude);

                stopMapMarker = _map.addMarker(new MarkerOptions()
                        .position(routeStopLatLng).title(stop._description)
                        .snippet(gson.toJson(stop)).icon(stopMapIcon));

                // Recording the stop lets onInfoWindow_RTPIBubbleClick open the real-time screen
                // for it and lets animateMapToMarkerBounds include it.
                markerHolder.put(stopMapMarker, stop);
            }
        }
    }

    /**
     * The service is called only when no plan is cached. SwitchViews(0) clears
     * ZalviRaHelper.selectedRPOption, so a new search always fetches. Going back from the map to
     * the details view keeps the cached plan and makes no second request.
     */
    private void GetRoutePlanInformation()
    {
        if ((ZalviRaHelper.selectedRPOption == null)){
            if((ZalviRaHelper.selectedRPStopFrom != null) && (ZalviRaHelper.selectedRPStopTo != null))
            {
                // A fresh task each time, since an AsyncTask runs once; onPreExecute shows the
                // progress bar and onPostExecute passes the reply to UpdateDetailsView.
                task = new RoutePlannerServiceTask(this);
                task.execute("");
            }else{
                // Without both stops there is nothing to send, so a one-button dialog is shown
                // instead; it replaces the shared alertDialog field that MyWebViewClient also
                // uses.
                alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle("Route Planner");
                alertDialog.setMessage("No valid stops selected");
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,"OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        return;
                    }
                });
                alertDialog.show();
            }
        }
    }

    /**
     * Shows the progress bar before the help page starts loading; MyWebViewClient shows it again
     * in onPageStarted and hides it in onPageFinished.
     */
    private void LoadUrl()
    {
        if (progressBar!=null)
        {
            // Make progess bar visible.
            progressBar.setVisibility(View.VISIBLE);
        }
        infoWebView.loadUrl("http://www.zalvira.ie/en/Route-Planner/Route-Planner-Help/");
    }

    /**
     * Fills the details list with the stages of the cached option, or, when no option is cached,
     * hides the list, the info header and the map button and shows the no-results text instead.
     */
    private void PopulateRoutePlanList()
    {
        // get list view
        if(ZalviRaHelper.selectedRPOption != null)
        {
            // The adapter is built over the option's stage list with the application context and
            // the list_item_stage row layout.
            RoutePlannerArrayAdapter stAdapter = new RoutePlannerArrayAdapter(this.getApplicationContext(),
                    R.layout.list_item_stage, ZalviRaHelper.selectedRPOption._stages);
            // set adapter
            ListView listView = (ListView) this.detailsView.findViewById(R.id.resultsLV);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                }
            });
            listView.setAdapter(stAdapter);

            // With a plan present the info header, the list and the Show on map button become
            // visible together and the empty text is hidden.
            this.infoLayout.setVisibility(View.VISIBLE);
            this.noResultsText.setVisibility(View.GONE);
            this.resultsList.setVisibility(View.VISIBLE);
            this.showMapButton.setVisibility(View.VISIBLE);
        }
        else
        {
            // Without a plan every result part is hidden, so the map button cannot open a map with
            // nothing to draw.
            this.infoLayout.setVisibility(View.GONE);
            this.noResultsText.setVisibility(View.VISIBLE);
            this.resultsList.setVisibility(View.GONE);
            this.showMapButton.setVisibility(View.GONE);
        }
    }

    // ***** navigation button events ***** //
    public void buttonLeftClick(View v)
    {
        // Left header button: on search it toggles the navigation drawer; help, favourites and
        // details go back to search; the map goes back to details. Stop list indexes 5 and 6 fall
        // to the default case and do nothing. An Exception thrown while switching is caught and
        // ignored.
        Log.v("RoutePlannerController", "buttonLeftClick viewIndex: " + this.viewIndex);
        try
        {
            switch(this.viewIndex)
            {
                default:
                    break;
                case 0:

                    NavigationDrawerHelper.toggleDrawer(this.navigationDrawer);
                    break;
                case 1:
                    this.viewIndex = 0;
                    SwitchViews(this.viewIndex);
                    break;
                case 2:
                    this.viewIndex = 0;
                    SwitchViews(this.viewIndex);
                    break;
                case 3:
                    this.viewIndex = 0;
                    SwitchViews(this.viewIndex);
                    break;
                case 4:
                    this.viewIndex = 3;
                    SwitchViews(this.viewIndex);
                    break;
            }
        }
        catch (Exception e) { }
    }

    /**
     * Right header button: on search it opens favourites in browse mode, on details it tries to
     * save both chosen stops as favourites, and on the other pages it does nothing.
     */
    public void buttonRightClick(View v)
    {
        Log.v("RoutePlannerController", "buttonRightClick viewIndex: " + this.viewIndex);
        try
        {
            switch(this.viewIndex)
            {
                default:
                    break;
                case 0:
                    // navigate to favourites
                    this.viewIndex=2;
                    SwitchViews(viewIndex);
                    break;
                case 1:
                    break;
                case 2:
                    break;
                case 3:

                    // add favourites
                    if ((ZalviRaHelper.selectedRPStopFrom != null) && (ZalviRaHelper.selectedRPStopTo != null))
                    {
                        // get existing favourites - only add if not already added
                        Cursor fromCursor = mDbHelper.fetchFavouriteByStopNumber(Integer.parseInt(ZalviRaHelper.selectedRPStopFrom._stopNumber));
                        // The count is read before the cursor is closed; above zero means this
                        // stop number is already saved. Integer.parseInt on the stop number runs
                        // first, and a non-numeric number throws into the outer catch, ending the
                        // handler without any alert and without checking the end stop.
                        int fromCount = fromCursor.getCount();
                        fromCursor.close();
                        if (fromCount > 0)
                        {
                            this.showAlert("Your Favourites", "Stop " + ZalviRaHelper.selectedRPStopFrom._stopNumber + " has already been added to your favourites.");
                        }
                        else
                        {
                            // A stop for which isBusStop returns false is not saved; the user is
                            // told why using the stop's description.
                            if (!ZalviRaHelper.selectedRPStopFrom.isBusStop()) {
                                showAlert("Your Favourites",
                                        String.format("%s is not a bus stop and cannot be added as a favourite.", ZalviRaHelper.selectedRPStopFrom._description));
                            }
                            else {
                                // Saves the number, description and the two coordinate strings of
                                // the start stop as a new favourite row.
                                long savedId = mDbHelper.createFavourite(Integer.parseInt(ZalviRaHelper.selectedRPStopFrom._stopNumber),
                                        ZalviRaHelper.selectedRPStopFrom._description,
                                        ZalviRaHelper.selectedRPStopFrom._latitude,
                                        ZalviRaHelper.selectedRPStopFrom._longitude);
                                // A result of -1 is treated as failure, in which case no
                                // confirmation dialog appears.
                                if (savedId != -1)  {
                                    showAlert("Favourite Added", "Stop " + ZalviRaHelper.selectedRPStopFrom._stopNumber + " has been added to your favourites.");
                                }
                            }
                        }
                        // get existing favourites - only add if not already added
                        Cursor toCursor = mDbHelper.fetchFavouriteByStopNumber(Integer.parseInt(ZalviRaHelper.selectedRPStopTo._stopNumber));
                        // The end stop goes through the same lookup, bus-stop check and save
                        // independently, so one tap can show up to two dialogs, one per stop.
                        int toCount = toCursor.getCount();
                        toCursor.close();
                        if (toCount > 0)
                        {
                            this.showAlert("Your Favourites", "Stop " + ZalviRaHelper.selectedRPStopTo._stopNumber + " has already been added to your favourites.");
                        }
                        else
                        {
                            if (!ZalviRaHelper.selectedRPStopTo.isBusStop()) {
                                showAlert("Your Favourites",
                                        String.format("%s is not a bus stop and cannot be added as a favourite.", ZalviRaHelper.selectedRPStopTo._description));
                            }
                            else {

                                long savedId = mDbHelper.createFavourite(Integer.parseInt(ZalviRaHelper.selectedRPStopTo._stopNumber),
                                        ZalviRaHelper.selectedRPStopTo._description,
                                        ZalviRaHelper.selectedRPStopTo._latitude,
                                        ZalviRaHelper.selectedRPStopTo._longitude);

                                // The end stop's confirmation has the title Your Favourites, while
                                // the start stop's uses Favourite Added.
                                if (savedId != -1) {
                                    showAlert("Your Favourites", "Stop " + ZalviRaHelper.selectedRPStopTo._stopNumber + " has been added to your favourites.");
                                }
                            }
                        }
                    }
                    break;

            }
        }
        catch (Exception e) { }

    }

    /**
     * Builds a new one-button dialog on each call rather than reusing the alertDialog field, so
     * two alerts in a row are both shown.
     */
    private void showAlert(String title, String message)
    {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,"OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                return;
            }
        });
        alertDialog.show();
    }

    // ***** from button click ***** //
    public void rpFromButtonClick(View v)
    {
        // Offers find a stop, use a favourite or cancel; the position of the chosen item in the
        // items array selects the case below, so the array order and the cases must stay aligned.
        try
        {
            // initalise selection options
            final CharSequence[] items = {this.getString(R.string.rp_findstop_item), this.getString(R.string.rp_usefav_item), this.getString(R.string.rp_cancel_item)};
            // The dialog builder is bound to this activity, which must still be showing when the
            // dialog appears.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Travelling From");
            builder.setItems(items, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int item)
                {
                    switch (item)
                    {
                        default:
                            break;
                        case 0:
                            // launch stopslistactivity
                            viewIndex=5;
                            SwitchViews(viewIndex);								
                            break;
                        case 1:
                            // The flag makes the favourites page put the tapped row straight into
                            // the start stop and return to search.
                            isSelectingFromFavourite = true;
                            // switch to favourites
                            viewIndex=2;
                            SwitchViews(viewIndex);								
                            break;									
                        case 2:
                            dialog.cancel();
                            break;
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
        catch (Exception e) { }

    }

    // ***** to button click ***** //
    public void rpToButtonClick(View v)
    {
        // Same as the From dialog, except that find a stop opens index 6, which passes SEARCH_TYPE
        // 6 to the stop list, and use a favourite sets the flag for the end stop.
        try
        {
            // initalise selection options
            final CharSequence[] items = {this.getString(R.string.rp_findstop_item), this.getString(R.string.rp_usefav_item), this.getString(R.string.rp_cancel_item)};
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Going To");
            builder.setItems(items, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int item)
                {
                    switch (item)
                    {
                        default:
                            break;
                        case 0:
                            // launch stopslistactivity
                            viewIndex=6;
                            SwitchViews(viewIndex);								
                            break;
                        case 1:
                            // The flag makes the favourites page put the tapped row straight into
                            // the end stop and return to search.
                            isSelectingToFavourite = true;
                            // switch to favourites
                            viewIndex=2;
                            SwitchViews(viewIndex);								
                            break;									
                        case 2:
                            dialog.cancel();
                            break;
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
        catch (Exception e) { }

    }

    // ***** clear button click ***** //
    public void rpClearButtonClick(View v)
    {
        // Resets both buttons to the placeholder text that rpSearchButtonClick treats as no
        // choice, then drops both chosen stops and both favourite flags, so the next pick starts
        // clean.
        try
        {
            ((Button)this.findViewById(R.id.rpFromButton)).setText(R.string.rp_enterstop_item);
            ((Button)this.findViewById(R.id.rpToButton)).setText(R.string.rp_enterstop_item);
            // clear selected stops
            ZalviRaHelper.selectedRPStopFrom = null;
            ZalviRaHelper.selectedRPStopTo = null;
            // clear flags 
            this.isSelectingFromFavourite = false;
            this.isSelectingToFavourite = false;					
        }
        catch (Exception e) { }
    }

    // ***** search button click ***** //
    public void rpSearchButtonClick(View v)
    {
        // Validation reads the button text, not the ZalviRaHelper stops: text that is empty or
        // equals the placeholder string means no stop has been chosen. Only when both buttons pass
        // does it move to the details page, where GetRoutePlanInformation checks the stops
        // themselves.
        try
        {
            Button fromButton = (Button)this.findViewById(R.id.rpFromButton);
            Button toItButton = (Button)this.findViewById(R.id.rpToButton);

            // contentEquals compares the placeholder's characters with the button's CharSequence,
            // so the check matches even when getText returns a styled text type rather than a
            // String.
            if ((fromButton.getText() == null) || (fromButton.getText().length() == 0) || (fromButton.getText() == "") || this.getString(R.string.rp_enterstop_item).contentEquals(fromButton.getText()))
            {
                // initalise dialog
                this.alertDialog = new AlertDialog.Builder(this).create();
                // set dialog message
                this.alertDialog.setTitle("Search Validation");
                this.alertDialog.setMessage("Please select your starting point");
                this.alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,"OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        return;
                    }
                });
                this.alertDialog.show();
                return;
            }
            else if ((toItButton.getText() == null) || (toItButton.getText().length() == 0) || (toItButton.getText() == "") || this.getString(R.string.rp_enterstop_item).contentEquals(toItButton.getText()))
            {
                // initalise dialog
                this.alertDialog = new AlertDialog.Builder(this).create();
                // set dialog message
                this.alertDialog.setTitle("Search Validation");
                this.alertDialog.setMessage("Please select your destination");
                this.alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,"OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        return;
                    }
                });
                this.alertDialog.show();
                return;
            }
            else
            {
                // process details
                this.viewIndex=3;
                // Index 3 shows the details page, which triggers the route plan fetch through
                // GetRoutePlanInformation.
                SwitchViews(viewIndex);
            }
        }
        catch (Exception e) { }
    }

    /**
     * Opens the map page from the details list; the pop-up touch counter in ZalviRaHelper is
     * zeroed first so counting starts again for this map.
     */
    public void buttonShowOnMapClick(View v)
    {
        try
        {
            //reset map pop up count when changing views
            ZalviRaHelper.mapInfoWindowOnTouchCount = 0;

            this.viewIndex = 4;
            SwitchViews(this.viewIndex);
            return;
        }
        catch (Exception e){}
    }

    /**
     * Opens the help page; SwitchViews(1) calls LoadUrl, so the web page is loaded again every
     * time this page is shown.
     */
    public void onInfoButtonClick(View v)
    {
        this.viewIndex = 1;
        SwitchViews(this.viewIndex);
    }


    /**
     * Sets the header title and the left and right button images for the page in this.viewIndex,
     * runs that page's side effects, then shows the matching animator child.
     */
    private void SwitchViews(Integer viewIndex)
    {
        ImageButton buttonLeft = (ImageButton) findViewById(R.id.buttonLeft);
        ImageButton buttonRight = (ImageButton) findViewById(R.id.buttonRight);
        TextView buttonRightSubtitle = (TextView) findViewById(R.id.buttonRight_subtitle);

        // The switch reads the field, not the parameter; every caller assigns the field first and
        // passes that same value, so both agree.
        switch(this.viewIndex)
        {
            default: break;

            case 0:

                this.headerLayout.setVisibility(View.VISIBLE);
                TextView textView = (TextView) findViewById(R.id.textview);
                textView.setText(this.getString(R.string.routeplanner_item));

                // Search is the home level, so the left button shows the menu icon that opens the
                // drawer and the right button shows the favourites star with its Favourites
                // subtitle.
                buttonLeft.setImageDrawable(getResources().getDrawable(R.drawable.menu_button_selector));
                buttonLeft.setBackgroundDrawable(getResources().getDrawable(R.drawable.black_button));

                buttonRight.setImageDrawable(getResources().getDrawable(R.drawable.favourite_button));
                buttonRight.setBackgroundDrawable(getResources().getDrawable(R.drawable.black_button));

                buttonRightSubtitle.setVisibility(View.VISIBLE);
                buttonRightSubtitle.setText("Favourites");

                //clear selected route plan
                ZalviRaHelper.selectedRPOption = null;

                break;

            // Help page: the right button gets a placeholder image and no background, so it looks
            // empty, matching buttonRightClick, which ignores index 1.
            case 1:
                headerLayout.setVisibility(View.VISIBLE);
                TextView textView1 = (TextView) findViewById(R.id.textview);
                textView1.setText("Information");

                buttonLeft.setImageDrawable(getResources().getDrawable(R.drawable.back_button));
                buttonLeft.setBackgroundDrawable(getResources().getDrawable(R.drawable.black_button));

                // Setting the background to null removes the black button shape so only the
                // placeholder image remains.
                buttonRight.setImageDrawable(getResources().getDrawable(R.drawable.placeholder_button));
                buttonRight.setBackgroundDrawable(null);
                buttonRightSubtitle.setVisibility(View.GONE);

                LoadUrl();

                break;

            // Favourites page: the title reads Select Favourite while a start or end pick is
            // pending and Favourites when browsing; the second check below sets the browse title
            // after the list is rebuilt.
            case 2:
                this.headerLayout.setVisibility(View.VISIBLE);
                TextView titleView2 = (TextView)this.findViewById(R.id.textview);

                if ((this.isSelectingFromFavourite) || (this.isSelectingToFavourite) ){
                    titleView2.setText("Select Favourite");
                }

                buttonLeft.setImageDrawable(getResources().getDrawable(R.drawable.back_button));
                buttonLeft.setBackgroundDrawable(getResources().getDrawable(R.drawable.black_button));

                buttonRight.setImageDrawable(getResources().getDrawable(R.drawable.placeholder_button));
                buttonRight.setBackgroundDrawable(null);
                buttonRightSubtitle.setVisibility(View.GONE);

                // Clears the previous pick before the list is rebuilt, so a row tap is the only
                // thing that can set it again.
                selectedRPFav = null;
                this.fillFavouritesData();

                if (!this.isSelectingFromFavourite && !this.isSelectingToFavourite) {
                    titleView2.setText("Favourites");
                }

                break;

            // Details page: the right button becomes Add, which buttonRightClick handles by saving
            // both stops as favourites.
            case 3:

                this.headerLayout.setVisibility(View.VISIBLE);
                TextView titleView3 = (TextView)this.findViewById(R.id.textview);
                titleView3.setText(this.getString(R.string.routeplanner_item));

                buttonLeft.setImageDrawable(getResources().getDrawable(R.drawable.back_button));
                buttonLeft.setBackgroundDrawable(getResources().getDrawable(R.drawable.black_button));

                buttonRight.setImageDrawable(getResources().getDrawable(R.drawable.favourite_button));
                buttonRight.setBackgroundDrawable(getResources().getDrawable(R.drawable.black_button));

                buttonRightSubtitle.setVisibility(View.VISIBLE);
                buttonRightSubtitle.setText("Add");

                // With no cached plan every result part is hidden while the request runs, so
                // neither a stale list nor the no-results text shows; PopulateRoutePlanList later
                // picks which to show.
                if (ZalviRaHelper.selectedRPOption == null){
                    this.infoLayout.setVisibility(View.GONE);
                    this.noResultsText.setVisibility(View.GONE);
                    this.showMapButton.setVisibility(View.GONE);
                    this.resultsList.setVisibility(View.GONE);
                }

                // Runs after the views are set up so the progress bar and result parts are in
                // place when the task reports back.
                GetRoutePlanInformation();

                break;
            // Map page: the left button goes back to details and the right button is blank.
            case 4:
		        this.headerLayout.setVisibility(View.VISIBLE);
		        TextView titleView4 = (TextView)this.findViewById(R.id.textview);
		        titleView4.setText(this.getString(R.string.routeplanner_item));

                buttonLeft.setImageDrawable(getResources().getDrawable(R.drawable.back_button));
                buttonLeft.setBackgroundDrawable(getResources().getDrawable(R.drawable.black_button));

                buttonRight.setImageDrawable(getResources().getDrawable(R.drawable.placeholder_button));
                buttonRight.setBackgroundDrawable(null);
                buttonRightSubtitle.setVisibility(View.GONE);

                if(_map != null) {
                    UpdateMapView();
                }
                else
                {
                    //Wait until map is ready, will need to refresh the map view once it's ready
                    awaitingMapLoadToRefreshMap = true;
                }

                break;

            // The header is hidden while the stop list activity is on top; onActivityResult
            // returns to index 0, whose case shows the header again.
            case 5:
                this.headerLayout.setVisibility(View.GONE);
                Intent intent1 = new Intent(this.getApplicationContext(), StopListActivity.class);
                intent1.putExtra("CALLING_ACTIVITY", this.getClass().getName());
                // SEARCH_TYPE is passed here as the string 7 for the start stop and 6 for the end
                // stop; these strings are the only difference between the two launches.
                intent1.putExtra("SEARCH_TYPE", "7");
                // Both launches use request code 0; onActivityResult tells the start stop from the
                // end stop by the result code instead.
                startActivityForResult(intent1, 0);
                break;

            case 6:
                this.headerLayout.setVisibility(View.GONE);
                Intent intent = new Intent(this.getApplicationContext(), StopListActivity.class);
                intent.putExtra("CALLING_ACTIVITY", this.getClass().getName());
                intent.putExtra("SEARCH_TYPE", "6");
                startActivityForResult(intent, 0);
                break;
        }

        // Index 6 is past the last of the six children, and ViewAnimator shows child 0 for an
        // index at or past the child count, so the search page sits behind the launched stop list.
        this.animator.setDisplayedChild(viewIndex.intValue());
    }

    // ***** on activity result ***** //
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.v("RoutePlannerController","---------------------------------------------------------------------------");
        Log.v("RoutePlannerController","onActivityResult");
        Log.v("RoutePlannerController","requestCode: " + requestCode);
        Log.v("RoutePlannerController","resultCode: " + resultCode);
        Log.v("RoutePlannerController","---------------------------------------------------------------------------");
        // The result code set by the stop list says which end was chosen: RP_STOPSFROM_RESULTCODE
        // updates the From button and RP_STOPSTO_RESULTCODE the To button. The stop itself is
        // already in ZalviRaHelper. A bus stop numbered 123 on Main Street shows as (Stop 123)
        // Main Street; other stops show the description only.
        try
        {
            // The null check guards against the start result code arriving without a chosen stop,
            // in which case the button keeps its old text.
            if ((resultCode == ZalviRaHelper.RP_STOPSFROM_RESULTCODE) && (ZalviRaHelper.selectedRPStopFrom != null))
            {
                Button fromButton = (Button)this.findViewById(R.id.rpFromButton);
                if (ZalviRaHelper.selectedRPStopFrom.isBusStop()) {
                    fromButton.setText(String.format("(Stop %s) %s",
                            ZalviRaHelper.selectedRPStopFrom._stopNumber,
                            ZalviRaHelper.selectedRPStopFrom._description));
                }
                else {
                    fromButton.setText(ZalviRaHelper.selectedRPStopFrom._description);
                }
            }

            if ((resultCode == ZalviRaHelper.RP_STOPSTO_RESULTCODE) && (ZalviRaHelper.selectedRPStopTo != null))
            {
                Button toItButton = (Button)this.findViewById(R.id.rpToButton);
                if (ZalviRaHelper.selectedRPStopTo.isBusStop()) {
                    toItButton.setText(String.format("(Stop %s) %s",
                            ZalviRaHelper.selectedRPStopTo._stopNumber,
                            ZalviRaHelper.selectedRPStopTo._description));
                }
                else {
                    toItButton.setText(ZalviRaHelper.selectedRPStopTo._description);
                }
            }

            // Any result, including a cancelled pick, lands back on search, which also shows the
            // header hidden for the stop list.
            this.viewIndex = 0;
            SwitchViews(this.viewIndex);
        }
        catch (Exception e) { }
    }

    // ***** handle route plans service response ***** //
    private void UpdateDetailsView(String serviceResponse)
    {
        // Parses the SOAP reply, writes the start and end subtitles, keeps the first option when
        // there is one, and refreshes the list. An empty option list leaves selectedRPOption null,
        // so PopulateRoutePlanList shows the no-results text. Any exception on the way, such as
        // from parsing, ends in the catch with a network error toast.
        try
        {
            GetRoutePlansServiceParser serviceParser;
            Log.v("RoutePlannerController","UpdateDetailsView Response: " + serviceResponse);
            serviceParser = new GetRoutePlansServiceParser();
            // The parser is created fresh for each reply and its list is read straight after
            // parsing.
            serviceParser.parse(serviceResponse);

            // get option list
            List<Option> options = serviceParser.getList();

            Log.v("RoutePlannerController","UpdateDetailsView options Size: " + options.size());

            // get from subtitle view
            TextView fromText = (TextView)this.detailsView.findViewById(R.id.rp_from_subtitle);
            // For a bus stop the subtitle reads, for example, Main Street, Stop Number 123; for
            // any other stop it shows just the description.
            if (ZalviRaHelper.selectedRPStopFrom.isBusStop())
                fromText.setText(String.format("%s, Stop Number %s",
                    ZalviRaHelper.selectedRPStopFrom._description,
                    ZalviRaHelper.selectedRPStopFrom._stopNumber));
            else
                fromText.setText(ZalviRaHelper.selectedRPStopFrom._description);

            // get to subtitle view
            TextView toText = (TextView)this.detailsView.findViewById(R.id.rp_to_subtitle);
            // The end subtitle follows the same rule as the start subtitle.
            if (ZalviRaHelper.selectedRPStopTo.isBusStop())
                toText.setText(String.format("%s, Stop Number %s",
                    ZalviRaHelper.selectedRPStopTo._description,
                    ZalviRaHelper.selectedRPStopTo._stopNumber));
            else
                toText.setText(ZalviRaHelper.selectedRPStopTo._description);

            // check for valid options 
            if ((options != null) && (options.size() > 0))
            {
                // when we have route plans then take the first
                ZalviRaHelper.selectedRPOption = options.get(0);
            }

            // update list view
            PopulateRoutePlanList();
        }
        catch (Exception e)
        {
            // Log error
            Log.e("RoutePlannerController","updateView Error: " + e.getMessage());
            Log.e("RoutePlannerController","updateView Error: " + e.getStackTrace());
            // show network error
            Toast.makeText(this, "Dublin Bus: Error accessing the network", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Redraws the map for the cached option. After clearing, it moves the camera to the default
     * point, then pins the stages: with one stage a green start, a red end and the route's other
     * stops; with several stages a green start for step 0, yellow switch pins in between and red
     * at the step equal to the stage count minus one. It then fits the camera to every recorded
     * marker. Any exception, such as an unparsable coordinate or step number, is caught and
     * reported with a toast.
     */
    private void UpdateMapView()
    {
        try
        {
            // clear all map overlays
            _map.clear();
            // Emptied together with the map so the bounds fit only the markers drawn in this pass.
            markerHolder.clear();

            // With no option the map stays empty and the camera is not moved.
            if(ZalviRaHelper.selectedRPOption == null)
                return;

            // bounds tracking values
            double leftLatitude, leftLongitude, rightLatitude, rightLongitude, startLongitude, fromLatitude, fromLongitude, toLatitude, toLongitude;
            leftLatitude = 0.0;
            rightLatitude = 99.0;
            leftLongitude = -99.0;
            rightLongitude = 0.0;
            startLongitude = 0.0;

            fromLatitude = 0.0;
            fromLongitude = 0.0;
            toLatitude = 0.0;
            toLongitude = 0.0;

            Gson gson = new GsonBuilder().create();

            // The stage count decides between the single-stage branch and the loop, and marks the
            // last step: step number equals stagesCount minus one.
            int stagesCount = ZalviRaHelper.selectedRPOption._stages.size();

            // Starts from the default position zoomed out by four levels, so the map shows the
            // area before the animated fit to the markers.
            CameraUpdate p = CameraUpdateFactory.newLatLngZoom(new LatLng(ZalviRaHelper.stopMapDefaultLatitude, ZalviRaHelper.stopMapDefaultLongitude), ZalviRaHelper.stopMapDefaultZoom - 4);
            _map.moveCamera(p);

            // Single-stage plan: both end markers come from the stage's own from and to fields,
            // not from the route's stops.
            if (stagesCount == 1)
            {
                // A null stage skips the end pins but still reaches the route check below.
                Stage stage = ZalviRaHelper.selectedRPOption._stages.get(0);
                if (stage != null)
                {
                    BitmapDescriptor startMapIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_pin_green);
                    BitmapDescriptor endMapIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_pin_red);

                    // All four coordinates are parsed before any marker is added, so a bad value
                    // adds nothing for this stage.
                    fromLatitude = Double.parseDouble(stage._fromLatitude);
                    fromLongitude = Double.parseDouble(stage._fromLongitude);
                    toLatitude = Double.parseDouble(stage._toLatitude);
                    toLongitude = Double.parseDouble(stage._toLongitude);

                    LatLng fromLatLng = new LatLng(fromLatitude, fromLongitude);
                    LatLng toLatLng = new LatLng(toLatitude, toLongitude);

                    // set start overlay
                    Stop stop = new Stop(stage._fromStopNo,stage._fromStopType,stage._fromLatitude,stage._fromLongitude,stage._fromAddress, stage._fromAddress.toLowerCase());
                    Marker stopMapMarker = _map.addMarker(new MarkerOptions()
                                .position(fromLatLng).title(stop._description)
                                .snippet(gson.toJson(stop)).icon(startMapIcon));

                    markerHolder.put(stopMapMarker, stop);

                    // set end overlay
                    stop = new Stop(stage._toStopNo,stage._toStopType,stage._toLatitude,stage._toLongitude,stage._toAddress, stage._toAddress.toLowerCase());

                    stopMapMarker = _map.addMarker(new MarkerOptions()
                            .position(toLatLng).title(stop._description)
                            .snippet(gson.toJson(stop)).icon(endMapIcon));

                    markerHolder.put(stopMapMarker, stop);
                }

                // routes
                if (stage._routes.size() > 0)
                {
                    // Only the first route of the stage is drawn; further routes in the stage's
                    // list are not shown.
                    AddRouteStopsOverlays(stage._routes.get(0), stage._fromStopNo, stage._toStopNo);
                }

                // Fits the camera now if the map page has a size, or after its next layout pass.
                triggerMapAnimateToMarkerBounds();
            }
            else
            {
                // Green marks the journey start, red the final stop and yellow each point where
                // one stage hands over to the next.
                BitmapDescriptor startMapIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_pin_green);
                BitmapDescriptor endMapIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_pin_red);
                BitmapDescriptor switchMapIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_pin_yellow);

                // Each stage is handled by its step number, not its position in the list: 0 is the
                // start, 1 is either the last stage of a two-stage plan or a middle one, and
                // higher steps are later stages. For three stages, steps 0, 1 and 2 give a green
                // start, a yellow switch and a red end.
                for (int i = 0; i < stagesCount; i++)
                {
                    Stage stage = ZalviRaHelper.selectedRPOption._stages.get(i);

                    // A null stage is skipped, so no marker is added for it.
                    if (stage != null)
                    {
                        // check step number
                        if (Integer.parseInt(stage._stepNo) == 0)
                        {
                            // start
                            // set start overlay
                            fromLatitude = Double.parseDouble(stage._fromLatitude);
                            startLongitude = Double.parseDouble(stage._fromLongitude);
                            LatLng fromLatLng = new LatLng(fromLatitude, startLongitude);

                            // get left and right
                            if ((fromLatitude <= leftLatitude) && (fromLatitude < rightLatitude))
                            {
                                rightLatitude = fromLatitude;
                            }

                            // routes
                            if (stage._routes.size() <= 0)
                            {
                                // walking stage - use the stage start as marker
                                Stop stop = new Stop(stage._fromStopNo,stage._fromStopType,stage._fromLatitude,stage._fromLongitude,stage._fromAddress,stage._fromAddress.toLowerCase());

                                Marker stopMapMarker = _map.addMarker(new MarkerOptions()
                                        .position(fromLatLng).title(stop._description)
                                        .snippet(gson.toJson(stop)).icon(startMapIcon));

                                markerHolder.put(stopMapMarker, stop);
                            }
                            else
                            {
                                // With route stops present, the start pin takes the route's first
                                // stop for its title and snippet but stays at the stage's from
                                // position.
                                if (stage._routes.get(0)._stops.size() > 0)
                                {
                                    // use the first stop on the route
                                    Stop stop = stage._routes.get(0)._stops.get(0);
                                    Marker stopMapMarker = _map.addMarker(new MarkerOptions()
                                            .position(fromLatLng).title(stop._description)
                                            .snippet(gson.toJson(stop)).icon(startMapIcon));

                                    markerHolder.put(stopMapMarker, stop);
                                }
                                else
                                {
                                    Stop stop = new Stop(stage._fromStopNo, stage._fromStopType, stage._fromLatitude, stage._fromLongitude, stage._fromAddress, stage._fromAddress.toLowerCase());

                                    Marker stopMapMarker = _map.addMarker(new MarkerOptions()
                                            .position(fromLatLng).title(stop._description)
                                            .snippet(gson.toJson(stop)).icon(startMapIcon));

                                    markerHolder.put(stopMapMarker, stop);
                                }

                                // The remaining route stops are pinned in blue, luas or dart
                                // style, skipping those numbered like the stage's two ends.
                                AddRouteStopsOverlays(stage._routes.get(0), stage._fromStopNo, stage._toStopNo);
                            }

                            // Records the start latitude for the later bounds comparisons in this
                            // loop.
                            leftLatitude = fromLatitude;
                        }
                        else if (Integer.parseInt(stage._stepNo) == 1)
                        {
                            // second step
                            if (Integer.parseInt(stage._stepNo) == (stagesCount - 1))
                            {
                                // second step is also the last
                                toLatitude = Double.parseDouble(stage._toLatitude);
                                // Two-stage plan: this stage carries the red end pin, and its
                                // coordinates are parsed before the route branch chooses a stop.
                                toLongitude = Double.parseDouble(stage._toLongitude);
                                LatLng toLatLng = new LatLng(toLatitude, toLongitude);
                                fromLatitude = Double.parseDouble(stage._fromLatitude);
                                fromLongitude = Double.parseDouble(stage._fromLongitude);

                                if (stage._routes.size() <= 0)
                                {
                                    // walking stage - use the stage end as marker
                                    Stop stop = new Stop(stage._toStopNo, stage._toStopType, stage._toLatitude, stage._toLongitude, stage._toAddress, stage._toAddress.toLowerCase());

                                    Marker stopMapMarker = _map.addMarker(new MarkerOptions()
                                            .position(toLatLng).title(stop._description)
                                            .snippet(gson.toJson(stop)).icon(endMapIcon));

                                    markerHolder.put(stopMapMarker, stop);
                                }
                                else
                                {
                                    Stop stop = null;
                                    // With two or more route stops, the first becomes the yellow
                                    // switch pin and the last the red end, both placed at the
                                    // stops' own coordinates rather than the stage's.
                                    if (stage._routes.get(0)._stops.size() > 1)
                                    {
                                        // first stop on the route is the switch point
                                        stop = stage._routes.get(0)._stops.get(0);
                                        LatLng stopLatLng = new LatLng(Double.parseDouble(stop._latitude), Double.parseDouble(stop._longitude));

                                        Marker stopMapMarker = _map.addMarker(new MarkerOptions()
                                                .position(stopLatLng).title(stop._description)
                                                .snippet(gson.toJson(stop)).icon(switchMapIcon));

                                        markerHolder.put(stopMapMarker, stop);

                                        // last stop on the route is the end
                                        stop = stage._routes.get(0)._stops.get(stage._routes.get(0)._stops.size() - 1);
                                        stopLatLng = new LatLng(Double.parseDouble(stop._latitude), Double.parseDouble(stop._longitude));

                                        stopMapMarker = _map.addMarker(new MarkerOptions()
                                                .position(stopLatLng).title(stop._description)
                                                .snippet(gson.toJson(stop)).icon(endMapIcon));

                                        markerHolder.put(stopMapMarker, stop);
                                    }
                                    else
                                    {
                                        // With zero or one route stop only the red end is pinned:
                                        // the stage's to fields when the route has no stops, the
                                        // single stop otherwise.
                                        if (stage._routes.get(0)._stops.size() == 0)
                                        {
                                            // no stops
                                            stop = new Stop(stage._toStopNo, stage._toStopType, stage._toLatitude, stage._toLongitude, stage._toAddress, stage._toAddress.toLowerCase());
                                        }
                                        else
                                        {
                                            // just get the last stop
                                            stop = stage._routes.get(0)._stops.get(stage._routes.get(0)._stops.size() - 1);
                                        }

                                        LatLng stopLatLng = new LatLng(Double.parseDouble(stop._latitude), Double.parseDouble(stop._longitude));

                                        Marker stopMapMarker = _map.addMarker(new MarkerOptions()
                                                .position(stopLatLng).title(stop._description)
                                                .snippet(gson.toJson(stop)).icon(endMapIcon));

                                        markerHolder.put(stopMapMarker, stop);

                                    }
                                    // Route stops between the stage's two ends are added after the
                                    // end markers.
                                    AddRouteStopsOverlays(stage._routes.get(0), stage._fromStopNo, stage._toStopNo);
                                }
                            }
                            else
                            {
                                // set start overlay
                                fromLatitude = Double.parseDouble(stage._fromLatitude);
                                // Middle step 1 of a plan with three or more stages: a yellow
                                // switch pin marks where this stage begins.
                                fromLongitude = Double.parseDouble(stage._fromLongitude);
                                LatLng fromLatLng = new LatLng(fromLatitude, fromLongitude);

                                // get left and right
                                if ((fromLatitude <= leftLatitude) && (fromLatitude < rightLatitude))
                                {
                                    rightLatitude = fromLatitude;
                                }

                                // A walking stage takes its yellow pin from the stage's own from
                                // fields.
                                if (stage._routes.size() <= 0)
                                {
                                    // walking stage - use the stage start as marker
                                    Stop stop = new Stop(stage._fromStopNo, stage._fromStopType, stage._fromLatitude, stage._fromLongitude, stage._fromAddress, stage._fromAddress.toLowerCase());

                                    Marker stopMapMarker = _map.addMarker(new MarkerOptions()
                                            .position(fromLatLng).title(stop._description)
                                            .snippet(gson.toJson(stop)).icon(switchMapIcon));

                                    markerHolder.put(stopMapMarker, stop);
                                }
                                else
                                {
                                    Stop stop = null;
                                    // Both the several-stops and one-stop cases use the route's
                                    // first stop at its own coordinates; only a route with no
                                    // stops falls back to the stage's from fields.
                                    if (stage._routes.get(0)._stops.size() > 1)
                                    {
                                        // first stop on the route is the switch point
                                        stop = stage._routes.get(0)._stops.get(0);
                                    }
                                    else if (stage._routes.get(0)._stops.size() == 0)
                                    {
                                        // no stops
                                        stop = new Stop(stage._fromStopNo, stage._fromStopType, stage._fromLatitude, stage._fromLongitude, stage._fromAddress, stage._fromAddress.toLowerCase());
                                    }
                                    else
                                    {
                                        stop = stage._routes.get(0)._stops.get(0);
                                    }

                                    // The position comes from the chosen stop, so it can differ
                                    // from the stage's from coordinates parsed above.
                                    LatLng stopLatLng = new LatLng(Double.parseDouble(stop._latitude), Double.parseDouble(stop._longitude));

                                    Marker stopMapMarker = _map.addMarker(new MarkerOptions()
                                            .position(stopLatLng).title(stop._description)
                                            .snippet(gson.toJson(stop)).icon(switchMapIcon));

                                    markerHolder.put(stopMapMarker, stop);

                                    AddRouteStopsOverlays(stage._routes.get(0), stage._fromStopNo, stage._toStopNo);
                                }

                                // Records this stage's start latitude for the bounds comparisons
                                // of later stages.
                                leftLatitude = fromLatitude;
                            }
                        }
                        else
                        {
                            // later stages - the last one gets the end pin
                            BitmapDescriptor lineMapIcon;

                            // A step equal to the stage count minus one gets red, for example step
                            // 3 of 4; lower steps get yellow.
                            if (Integer.parseInt(stage._stepNo) == (stagesCount - 1))
                            {
                                lineMapIcon = endMapIcon;
                            }
                            else
                            {
                                lineMapIcon = switchMapIcon;
                            }

                            // Both ends of the stage are parsed before any marker; later stages
                            // place their pins at the stage's positions, not the route stops'.
                            toLatitude = Double.parseDouble(stage._toLatitude);
                            toLongitude = Double.parseDouble(stage._toLongitude);
                            LatLng toLatLng = new LatLng(toLatitude, toLongitude);
                            fromLatitude = Double.parseDouble(stage._fromLatitude);
                            fromLongitude = Double.parseDouble(stage._fromLongitude);
                            LatLng fromLatLng = new LatLng(fromLatitude, fromLongitude);

                            // get left and right
                            if (toLatitude > leftLatitude)
                            {
                                leftLatitude = toLatitude;
                            }

                            if (Integer.parseInt(stage._stepNo) == (stagesCount - 1))
                            {
                                // Last stage with a route: red at the stage's to position and
                                // yellow at its from position, titled from the route's last and
                                // first stops, or from the stage fields when the route has no
                                // stops.
                                if (stage._routes.size() > 0)
                                {
                                    Stop stop;
                                    Stop fromStop;

                                    // An empty route list would leave no last or first stop to
                                    // read, so both pins are built from the stage's own fields.
                                    if (stage._routes.get(0)._stops.size() == 0)
                                    {
                                        // no stops on route
                                        stop = new Stop(stage._toStopNo, stage._toStopType, stage._toLatitude, stage._toLongitude, stage._toAddress, stage._toAddress.toLowerCase());
                                        fromStop = new Stop(stage._fromStopNo, stage._fromStopType, stage._fromLatitude, stage._fromLongitude, stage._fromAddress, stage._fromAddress.toLowerCase());
                                    }
                                    else
                                    {
                                        // last and first stops on the route
                                        stop = stage._routes.get(0)._stops.get(stage._routes.get(0)._stops.size() - 1);
                                        fromStop = stage._routes.get(0)._stops.get(0);
                                    }

                                    // The red pin goes first and the yellow start pin second; both
                                    // are recorded in markerHolder for taps and bounds.
                                    Marker stopMapMarker = _map.addMarker(new MarkerOptions()
                                            .position(toLatLng).title(stop._description)
                                            .snippet(gson.toJson(stop)).icon(lineMapIcon));

                                    markerHolder.put(stopMapMarker, stop);

                                    stopMapMarker = _map.addMarker(new MarkerOptions()
                                            .position(fromLatLng).title(fromStop._description)
                                            .snippet(gson.toJson(fromStop)).icon(switchMapIcon));

                                    markerHolder.put(stopMapMarker, fromStop);

                                    AddRouteStopsOverlays(stage._routes.get(0), stage._fromStopNo, stage._toStopNo);

                                    // These comparisons use the start longitude from step 0,
                                    // recorded when the first stage was handled.
                                    if (startLongitude > leftLongitude)
                                    {
                                        leftLongitude = startLongitude;
                                    }
                                    if (startLongitude >= rightLongitude)
                                    {
                                        rightLongitude = startLongitude;
                                    }
                                }
                                else
                                {
                                    // walking stage - add end marker
                                    Stop stop = new Stop(stage._toStopNo, stage._toStopType, stage._toLatitude, stage._toLongitude, stage._toAddress, stage._toAddress.toLowerCase());

                                    // A last walking stage gets a red pin at its end and a yellow
                                    // pin at its start, both built from the stage fields.
                                    Marker stopMapMarker = _map.addMarker(new MarkerOptions()
                                            .position(toLatLng).title(stop._description)
                                            .snippet(gson.toJson(stop)).icon(lineMapIcon));

                                    markerHolder.put(stopMapMarker, stop);

                                    // add start switch marker
                                    stop = new Stop(stage._fromStopNo, stage._fromStopType, stage._fromLatitude, stage._fromLongitude, stage._fromAddress, stage._fromAddress.toLowerCase());

                                    stopMapMarker = _map.addMarker(new MarkerOptions()
                                            .position(fromLatLng).title(stop._description)
                                            .snippet(gson.toJson(stop)).icon(switchMapIcon));

                                    markerHolder.put(stopMapMarker, stop);
                                }
                            }
                            else if (stage._routes.size() > 0)
                            {
                                // last stop on the route
                                Stop stop = stage._routes.get(0)._stops.get(stage._routes.get(0)._stops.size()-1);

                                Marker stopMapMarker = _map.addMarker(new MarkerOptions()
                                        .position(toLatLng).title(stop._description)
                                        .snippet(gson.toJson(stop)).icon(lineMapIcon));

                                markerHolder.put(stopMapMarker, stop);

                                // first stop on the route
                                stop = stage._routes.get(0)._stops.get(0);

                                stopMapMarker = _map.addMarker(new MarkerOptions()
                                        .position(fromLatLng).title(stop._description)
                                        .snippet(gson.toJson(stop)).icon(switchMapIcon));

                                markerHolder.put(stopMapMarker, stop);

                                AddRouteStopsOverlays(stage._routes.get(0), stage._fromStopNo, stage._toStopNo);

                                if (startLongitude > leftLongitude)
                                {
                                    leftLongitude = startLongitude;
                                }
                                if (startLongitude >= rightLongitude)
                                {
                                    rightLongitude = startLongitude;
                                }
                            }
                            else
                            {
                                // A middle walking stage adds only a yellow pin at its start; its
                                // end is pinned by the following stage.
                                Stop stop = new Stop(stage._fromStopNo,stage._fromStopType,stage._fromLatitude,stage._fromLongitude, stage._fromAddress, stage._fromAddress.toLowerCase());

                                Marker stopMapMarker = _map.addMarker(new MarkerOptions()
                                        .position(fromLatLng).title(stop._description)
                                        .snippet(gson.toJson(stop)).icon(switchMapIcon));

                                markerHolder.put(stopMapMarker, stop);
                            }

                            // set previous values
                            if (fromLongitude > leftLongitude)
                            {
                                leftLongitude = fromLongitude;
                            }
                            if (fromLongitude >= rightLongitude)
                            {
                                rightLongitude = fromLongitude;
                            }
                            if (toLatitude < rightLatitude)
                            {
                                rightLatitude = toLatitude;
                            }
                            if (toLongitude > leftLongitude)
                            {
                                leftLongitude = toLongitude;
                            }
                            if (toLongitude >= rightLongitude)
                            {
                                rightLongitude = toLongitude;
                            }
                        }
                    }
                }

                // Fits the camera to every stage's pins, or waits for layout if the map view has
                // no size yet.
                if (stagesCount > 0)
                    triggerMapAnimateToMarkerBounds();
            }
        }
        catch (Exception e)
        {
            // Log error
            Log.e("RoutePlannerController","updateView Error: " + e.getMessage());
            Log.e("RoutePlannerController","updateView Error: " + e.getStackTrace());
            // show network error
            Toast.makeText(this, "Dublin Bus: Error accessing the network", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * newLatLngBounds with padding needs the map's size, so the animation runs at once only when
     * the map page already has a width and height; before its first layout this activity registers
     * itself as a global layout listener instead.
     */
    private void triggerMapAnimateToMarkerBounds()
    {
        // A zero width or height means the map page has not been measured yet, typically when it
        // has just been switched in.
        if ((this.mapView.getWidth() != 0) && (this.mapView.getHeight() != 0))
        {
            // map sized known - do animate
            animateMapToMarkerBounds();
        }
        else
        {
            // map not loaded yet - use layout observer
            if(this.mapView.getViewTreeObserver().isAlive())
            {
                // onGlobalLayout runs the animation after the next layout pass and then
                // unregisters itself.
                this.mapView.getViewTreeObserver().addOnGlobalLayoutListener(this);
            }
        }
    }

    /**
     * Fires after the next layout pass, when the map page has its size, and removes itself so
     * later layouts do not refit the camera.
     */
    @Override
    public void onGlobalLayout()
    {
        animateMapToMarkerBounds();
        // Releases before Jelly Bean only have the older removeGlobalOnLayoutListener name, so the
        // API level picks which method to call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        {
            // remove old deprecated
            //noinspection deprecation
            mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
        else
        {
            // remove new
            mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }

    /**
     * Builds bounds that include every marker in markerHolder and animates the camera to them.
     * LatLngBounds.Builder.build throws IllegalStateException when nothing was included, so at
     * least one marker must be recorded before this runs.
     */
    public void animateMapToMarkerBounds()
    {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (Map.Entry<Marker,Stop> entry : markerHolder.entrySet())
        {
            // include the position of each marker
            builder.include(entry.getKey().getPosition());
        }

        // Bounds are built from the markers actually drawn, so walking stages, switch points and
        // route stops all count.
        LatLngBounds bounds = builder.build();

        // Twenty pixels keep the outermost pins from touching the map's edges.
        int padding = 20; // offset from edges of the map in pixels
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);

        _map.animateCamera(cu);
    }

    // ***** update search view with selected stops ***** //
    private void UpdateSearchView()
    {
        // check selected from
        if(ZalviRaHelper.selectedRPStopFrom != null)
        {
            // update stop button
            Button stopButton = (Button)this.searchView.findViewById(R.id.rpFromButton);
            // Writes a chosen stop onto its button in the same format as onActivityResult, for
            // example (Stop 123) Main Street for a bus stop; a null stop leaves its button
            // unchanged.
            if (ZalviRaHelper.selectedRPStopFrom.isBusStop()) {
                stopButton.setText(String.format("(Stop %s) %s",
                        ZalviRaHelper.selectedRPStopFrom._stopNumber,
                        ZalviRaHelper.selectedRPStopFrom._description));
            }
            else{
                stopButton.setText(ZalviRaHelper.selectedRPStopFrom._description);
            }
        }

        // check selected to
        if (ZalviRaHelper.selectedRPStopTo != null)
        {
            // update stop button
            Button stopButton = (Button)this.searchView.findViewById(R.id.rpToButton);
            if (ZalviRaHelper.selectedRPStopTo.isBusStop()) {
                stopButton.setText(String.format("(Stop %s) %s",
                        ZalviRaHelper.selectedRPStopTo._stopNumber,
                        ZalviRaHelper.selectedRPStopTo._description));
            }
            else{
                stopButton.setText(ZalviRaHelper.selectedRPStopTo._description);
            }
        }
    }

    // ****** Get favourites helper ****** //
    private void fillFavouritesData()
    {
        // Rebuilds the favourites list from the database on every call. Delete, rename and move
        // actions call it again to refresh. SimpleCursorAdapter needs an _id column, and the id
        // passed to onItemClick and to the context menu handlers is that row id. Cursor columns
        // are read by position here and in handleFavouriteMenuItem, so the favourites query must keep its
        // column order.
        ListView list = (ListView) this.findViewById(R.id.rpFavList);
        // The empty text is shown in place of the list when the database has no favourites.
        TextView emptyList = (TextView) this.findViewById(R.id.rpFavEmpty);

        // The cursor backs the list adapter, so it stays open after this method returns.
        Cursor favsCursor = mDbHelper.fetchAllFavourites();
        // startManagingCursor ties the cursor to the activity lifecycle, so it is deactivated and
        // closed with the activity instead of being closed here.
        this.startManagingCursor(favsCursor);
        // define display fields
        String[] from = new String[] { "displayName", "title" };
        // define view identifiers
        int[] to = new int[] { R.id.item_title,R.id.item_subtitle};
        // set list adapter
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // The id passed in is the row id from the cursor's _id column, so the row is fetched
            // again by id instead of by list position.
            public void onItemClick(AdapterView<?> adapter, View view,
                                    int pos, long id){
                // A second cursor is fetched on each tap and handed to the activity to manage as
                // well.
                final Cursor favsCursor = mDbHelper.fetchFavourite(id);
                startManagingCursor(favsCursor);
                // A row deleted since the list was built gives an empty cursor, and the tap then
                // does nothing.
                if(favsCursor.getCount() > 0)
                {
                    favsCursor.moveToFirst();

                    // Builds the picked stop from the row's columns by position, with an empty
                    // second argument; column 2 also titles the choice dialog below.
                    selectedRPFav = new Stop(favsCursor.getString(1), "", favsCursor.getString(4),favsCursor.getString(3),favsCursor.getString(2));

                    // In pick mode the stop goes straight into the waiting end and the search page
                    // returns; otherwise a dialog asks whether to use it as the start or the end.
                    if (isSelectingFromFavourite){
                        ZalviRaHelper.selectedRPStopFrom = selectedRPFav;
                        UpdateSearchView();

                        // flip back to search view
                        isSelectingFromFavourite = false;
                        viewIndex=0;
                        SwitchViews(viewIndex);
                    }
                    else if (isSelectingToFavourite){
                        ZalviRaHelper.selectedRPStopTo = selectedRPFav;
                        UpdateSearchView();

                        // flip back to search view
                        isSelectingToFavourite = false;
                        viewIndex=0;
                        SwitchViews(viewIndex);
                    }
                    else {

                        // The order of these items matches the cases below: from, to, cancel.
                        final CharSequence[] items = {getString(R.string.rp_from_item),getString(R.string.rp_to_item) , getString(R.string.rp_cancel_item)};

                        AlertDialog.Builder builder = new AlertDialog.Builder(RoutePlannerActivity.this);
                        // The title comes from the managed cursor, which is still open when the
                        // dialog is built.
                        builder.setTitle(favsCursor.getString(2));
                        builder.setItems(items, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int item) {

                                // Either choice writes the stop into one end, refreshes the search
                                // buttons and returns to search, clearing the matching favourite
                                // flag.
                                switch (item) {
                                    default:
                                        break;
                                    case 0:
                                        ZalviRaHelper.selectedRPStopFrom = selectedRPFav;
                                        UpdateSearchView();
                                        // flip back to search view
                                        isSelectingFromFavourite = false;
                                        viewIndex = 0;
                                        SwitchViews(viewIndex);
                                        break;
                                    case 1:
                                        ZalviRaHelper.selectedRPStopTo = selectedRPFav;
                                        UpdateSearchView();
                                        // flip back to search view
                                        isSelectingToFavourite = false;
                                        viewIndex = 0;
                                        SwitchViews(viewIndex);
                                        break;
                                    case 2:
                                        dialog.cancel();
                                        break;
                                }
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
	      }
	    });
	    
        // The adapter maps the displayName and title columns to each row's title and subtitle
        // views.
        SimpleCursorAdapter favouritesAdapter = new SimpleCursorAdapter(this, R.layout.list_item_favourite, favsCursor, from, to);
        // The click listener is attached before the adapter, so it is already in place for the
        // rows just loaded.
        list.setAdapter(favouritesAdapter);
        // register for context menu
        this.registerForContextMenu(list);
        // check size
        if (favsCursor.getCount() > 0)
        {
            // hide empty list text
            emptyList.setVisibility(View.GONE);
            // ensure list visible
            list.setVisibility(View.VISIBLE);
        }
        else
        {
            // show empty list text
            emptyList.setVisibility(View.VISIBLE);
            // set list not visible
            list.setVisibility(View.GONE);
        }
    }

    /**
     * Every context item is handed to handleFavouriteMenuItem, which also returns the result.
     */
    @Override
	public boolean onContextItemSelected(MenuItem item)
    {
        return handleFavouriteMenuItem(item);
    }

    /**
     * Handles the favourites context menu: 1 deletes, 2 opens a rename dialog, 3 and 4 move the
     * row up or down, and each change rebuilds the list. Item 5, Cancel, matches no case and just
     * closes the menu. The value returned is whatever the superclass handler gave, not whether a
     * case ran.
     */
    public boolean handleFavouriteMenuItem(MenuItem item)
    {
        // The superclass sees the item first, before any favourite is changed.
        boolean found = super.onContextItemSelected(item);

        // The item ids are the ones added in onCreateContextMenu; the row comes from the menu
        // info's id, which is the list row id.
        switch (item.getItemId())
        {
            case 1:
            {
                // use position to get array item
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                // Perform delete of entry using identifier
                mDbHelper.deleteFavourite(info.id);
                // Update message list.
                fillFavouritesData();
                break;

            }
            case 2:
            {
                // use position to get array item
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                Log.v("RoutePlannerController","onContextItemSelected row id: " + info.id);
                // get cursor
                Cursor cursor = mDbHelper.fetchFavourite(info.id);
                // The rename dialog opens only if the row still exists. Closing the cursor right
                // after the dialog is built works because the dialog keeps only the row id and the
                // text already copied from column 6 into the input field.
                if(cursor.getCount() > 0)
                {
                    // move to first
                    cursor.moveToFirst();
                    // get stop from cursor
                    final Stop stop = new Stop(cursor.getString(1),"",cursor.getString(3),cursor.getString(4),cursor.getString(2));

                    // initalise input builder
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // initialise id for capture during dialog functions
                    final long id = info.id;
                    // set dialog title
                    builder.setTitle("Edit Stop " + stop._stopNumber);
                    // set dialog text prompt
                    builder.setMessage("Edit Stop Name");
                    // define input
                    final EditText input = new EditText(this);
                    // set default text
                    input.setText(cursor.getString(6));
                    // set input field in to view
                    builder.setView(input);
                    // define positive button
                    builder.setPositiveButton("Save", new DialogInterface.OnClickListener()
                    {
                        // Saves whatever text is in the field, an empty name included, and
                        // rebuilds the list so the new name shows.
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // get the entered text
                            Editable displayName = input.getText();
                            // update the displayname in the favourites table
                            mDbHelper.renameFavourite(id, displayName.toString());
                            // update the favourite data
                            fillFavouritesData();
                            return;
                        }
                    });

                    // define negative button
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            return;
                        }
                    });
                    // display modal
                    builder.show();

                }
                // Closed whether or not a row was found.
                cursor.close();
                break;
            }
            case 3:
                {
                    // use position to get array item
                    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

                    // What happens at the top or bottom of the list is decided by moveUpFavourite;
                    // the list is rebuilt either way.
                    mDbHelper.moveUpFavourite(info.id);
                    fillFavouritesData();
                    break;
                }
            case 4:
            {
                // use position to get array item
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

                // Moves the row down through the database, then rebuilds the list to show the new
                // order.
                mDbHelper.moveDownFavourite(info.id);
                fillFavouritesData();
                break;
            }
        }
        return found;
    }

    /**
     * Sets up the screen in order: no title bar, the layout, the drawer, cleared stops, the shared
     * dialog, the open database, the six pages added to the animator in viewIndex order, the async
     * map load, the tinted progress bar, and finally the starting page.
     */
    @Override
	public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must be called before setContentView, so it sits between the
        // superclass call and the layout.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.setContentView(R.layout.rp_main_view);

        //Obtain the shared Tracker instance.
        MainApplication application = (MainApplication) getApplication();
        // The call is made for its side effect; the returned tracker is not stored.
        application.getDefaultTracker();

        // The drawer must exist before SwitchViews so the left button on search has something to
        // toggle.
        this.navigationDrawer = NavigationDrawerHelper.getNavigationDrawer(this);

        // reset selected stops
        ZalviRaHelper.selectedRPStopFrom = null;
        // Each new instance starts with no stops chosen, even though these static fields would
        // otherwise survive from an earlier visit.
        ZalviRaHelper.selectedRPStopTo = null;

        // header layout view
        this.headerLayout = this.findViewById(R.id.header);
        // initalise dialog
        this.alertDialog = new AlertDialog.Builder(this).create();

        // initalise local db
        this.mDbHelper = new FavouritesDbAdapter(this);
        // Opened before SwitchViews can reach fillFavouritesData, which queries it.
        this.mDbHelper.open();

        // initalise flipper
        this.animator = new ViewAnimator(this);

        // initalise main layout
        this.mainLayout = (LinearLayout)this.findViewById(R.id.rp_main_layout);

        // ***** search view ***** //
        this.searchView = (ScrollView)View.inflate(this, R.layout.rp_search_view, null);

        // ***** info view ***** //
        this.infoView = (ScrollView)View.inflate(this, R.layout.info_view, null);

        // The help WebView lives inside the inflated info page, so it is looked up there rather
        // than in the activity layout.
        this.infoWebView = (WebView) this.infoView.findViewById(R.id.webview);

        // JavaScript and zoom are enabled for the help page; wide viewport with overview mode
        // scales the page down to fit the screen width.
        this.infoWebView.getSettings().setJavaScriptEnabled(true);
        this.infoWebView.getSettings().setSupportZoom(true);
        this.infoWebView.getSettings().setBuiltInZoomControls(true);
        this.infoWebView.getSettings().setLoadWithOverviewMode(true);
        this.infoWebView.getSettings().setUseWideViewPort(true);
        this.infoWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // MyWebViewClient drives the progress bar during loads and keeps link taps inside this
        // WebView.
        this.infoWebView.setWebViewClient(new MyWebViewClient());

        // ***** favourites view ***** //
        this.favouritesView = (LinearLayout)View.inflate(this, R.layout.rp_favourites_view, null);

        // ***** details view ***** //
        this.detailsView = (LinearLayout)View.inflate(this, R.layout.rp_details_view, null);

        // wire up detail view controls
        this.infoLayout = (RelativeLayout) this.detailsView.findViewById(R.id.infolayout);
        // Looked up inside the inflated details page before it is attached to the animator.
        this.noResultsText = (TextView) this.detailsView.findViewById(R.id.empty);
        this.showMapButton = (Button) this.detailsView.findViewById(R.id.buttonShowOnMap);
        this.resultsList = (ListView) this.detailsView.findViewById(R.id.resultsLV);

        // ***** map view ***** //
        this.mapView = (RelativeLayout)View.inflate(this, R.layout.rp_map_view, null);

        // ### add in list of stops views ### //
        this.stopsListViewLayout = (LinearLayout)View.inflate(this, R.layout.stops_list_view, null);

        // wire up map view layout wrapper
        this.mapLayoutWrapper = (MapLayoutWrapper)this.mapView.findViewById(R.id.mapLayoutWrapper);

        // Found through the fragment manager in the content view set above, then asked for its map
        // asynchronously.
        this.mapFragment = (SupportMapFragment) getSupportFragmentManager()
            .findFragmentById(R.id.mapFragment);

        // the onMapReady is used to configure the map
        this.mapFragment.getMapAsync(this);

        // ***** add views to animator ***** //
        this.animator.addView(this.searchView);
        // The order of these calls fixes the child indexes 0 to 5 that viewIndex refers to.
        this.animator.addView(this.infoView);
        this.animator.addView(this.favouritesView);
        this.animator.addView(this.detailsView);
        this.animator.addView(this.mapView);
        // ### add in list of stops views ### //
        this.animator.addView(this.stopsListViewLayout);

        // tint progress bar
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // SRC_IN keeps the spinner's shape and replaces its colour with black_colour.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this,R.color.black_colour), PorterDuff.Mode.SRC_IN);

        // ***** add animation to layout ***** //
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT,  ViewGroup.LayoutParams.FILL_PARENT);
        // FILL_PARENT lets the animator fill the whole main layout.
        this.mainLayout.addView(this.animator, params);

        // A saved SEARCH_TYPE of 11 reopens the map page; any other value, including a missing
        // key, which getInt reads as 0, starts on search.
        if(savedInstanceState != null)
        {
            int searchTypeTag = savedInstanceState.getInt("SEARCH_TYPE");

            if (searchTypeTag == 11) {
                viewIndex = 4;
            }
        }

        // show view
        this.SwitchViews(this.viewIndex);

    }


    @Override
    public void onStart()
    {
        super.onStart();
    }

    /**
     * Back on the map page, for example after returning from the real-time screen, the markers are
     * redrawn, or the redraw is deferred until onMapReady if the map is not ready yet.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (this.viewIndex == 4)
        {
            if(_map != null) {
                UpdateMapView();
            }
            else
            {
                //Wait until map is ready, will need to refresh the map view once it's ready
                awaitingMapLoadToRefreshMap = true;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * Closes the favourites database opened in onCreate after the superclass teardown.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        mDbHelper.close();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // The ids given here are the cases in handleFavouriteMenuItem, and the last argument sets the order
        // of the entries. The menu is registered for the favourites list in fillFavouritesData.
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, 1, 0, R.string.fav_menu_delete);
        menu.add(0, 2, 1, R.string.fav_menu_rename);
        menu.add(0, 3, 2, R.string.fav_menu_move_up);
        menu.add(0, 4, 3, R.string.fav_menu_move_down);
        menu.add(0, 5, 4, "Cancel");
    }

    /**
     * Back and Home are consumed here and sent to handleOnBackButton; every other key goes to the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        Log.v("RoutePlannerController","onKeyDown keyCode: " + keyCode);
        if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME)){            
            handleOnBackButton(keyCode);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Goes to the same targets as buttonLeftClick. The stop list indexes 5 and 6 also return to
     * search. At the search view, the app home screen is started and this activity finishes with
     * RESULT_CANCELED. Each case records the view it left in ZalviRaHelper.previousView and
     * RoutePlannerpreviousView.
     */
    private void handleOnBackButton(int keyCode)
    {
        Log.v("RoutePlannerController","handleOnBackButton: " + keyCode);

        // Hides the progress bar in case a fetch or page load left it showing.
        if (this.progressBar!=null)
        {
            // hide progress bar
            this.progressBar.setVisibility(View.INVISIBLE);
        }

        // finish does not return early; the switch below still runs, so Home on an inner page also
        // switches views on the way out.
        if ((keyCode == KeyEvent.KEYCODE_HOME))
        	this.finish();
                
        switch(this.viewIndex)
        {
	        default: break;
	        // From search the app home screen is started and this activity finishes with a
	        // cancelled result.
	        case 0:
	        	ZalviRaHelper.previousView = 0;
                ZalviRaHelper.RoutePlannerpreviousView=0;
	       		//using linear layout, need to go to DB home screen on back from home level
	       		Intent intent = new Intent(this, ZalviRaActivity.class);
	       		startActivity(intent);
	            this.setResult(RESULT_CANCELED);
                this.finish();
	        	break;
	        // The help WebView keeps no back history of its own here, so back leaves the page for
	        // search.
	        case 1:
	        	this.viewIndex = 0;
               	ZalviRaHelper.previousView = 1;
                ZalviRaHelper.RoutePlannerpreviousView=1;

                // don't have a back history in the webview so using this instead
                this.SwitchViews(viewIndex);

	        	break;
	        case 2:
	        	this.viewIndex = 0;
               	ZalviRaHelper.previousView = 2;
                ZalviRaHelper.RoutePlannerpreviousView=2;
                this.SwitchViews(viewIndex);
	        	break;
	        case 3:
	        	this.viewIndex = 0;
               	ZalviRaHelper.previousView = 3;
                ZalviRaHelper.RoutePlannerpreviousView=3;
                this.SwitchViews(viewIndex);
	        	break;
	        // Back from the map returns to details, which finds the plan still cached.
	        case 4:
	        	this.viewIndex = 3;
               	ZalviRaHelper.previousView = 4;
                ZalviRaHelper.RoutePlannerpreviousView=4;
                this.SwitchViews(viewIndex);
	        	break;
            // The stop list pages return to search, the same target as onActivityResult.
            case 5:
                this.viewIndex = 0;
                ZalviRaHelper.previousView = 5;
                ZalviRaHelper.RoutePlannerpreviousView=5;
                this.SwitchViews(viewIndex);
                break;
            case 6:
                this.viewIndex = 0;
                ZalviRaHelper.previousView = 6;
                ZalviRaHelper.RoutePlannerpreviousView=6;
                this.SwitchViews(viewIndex);
                break;
           }
    }
    
    /**
     * Reports true only while the search page is showing.
     */
    @Override
    protected boolean isActivityAtHomeLevel() {
        if( this.viewIndex == 0){
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * Fetches the route plans off the main thread: doInBackground posts the SOAP request, and
     * onPostExecute runs on the main thread and passes the reply to UpdateDetailsView. The context
     * argument is not kept.
     */
    private class RoutePlannerServiceTask extends AsyncTask<String, Void, String>
    {
        public RoutePlannerServiceTask(Context context)
        {
        }

        /**
         * Turns an unexpected exception from CallService into null; CallService itself returns an
         * empty string when the HTTP call fails with a protocol or I/O error.
         */
        private String getResults()
        {
            try
            {
                return this.CallService();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Fills the envelope with the start and end stop numbers, posts it with a 25 second
         * connect timeout and a 30 second read timeout, and reads the whole body as UTF-8. The
         * client's connection manager is shut down in finally on every path.
         */
        public String CallService()
        {
            String soapEnvelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " + "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" + "<soap:Body><GetRoutePlans xmlns=\"http://zalvira.ie/\">" + "<startStopNumber>%s</startStopNumber>" + "<endStopNumber>%s</endStopNumber>" + "</GetRoutePlans></soap:Body></soap:Envelope>";

            // The placeholders are filled in order: start stop number, then end stop number. For
            // stops 123 and 456 the body carries startStopNumber 123 and endStopNumber 456 inside
            // GetRoutePlans.
            soapEnvelope = String.format(soapEnvelope, ZalviRaHelper.selectedRPStopFrom._stopNumber, ZalviRaHelper.selectedRPStopTo._stopNumber);

			// A new client per request; its connection manager is shut down in the finally block
			// below.
			DefaultHttpClient httpClient = new DefaultHttpClient();
			// set timeout
			HttpParams httpParameters = httpClient.getParams();
			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 25000;
			// 25000 ms is the limit for establishing the connection; the 30000 ms socket timeout
			// below limits each wait for data.
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 30000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			// Expect: 100-continue lets the server refuse the request before the body is sent.
			HttpProtocolParams.setUseExpectContinue(httpClient.getParams(), true);
			// The endpoint comes from ZalviRaHelper.rpGetRoutePlans.
			HttpPost httpPost = new HttpPost(ZalviRaHelper.rpGetRoutePlans);

			// The SOAP 1.1 action header and the text/xml content type tell the service which
			// operation this body calls.
			httpPost.setHeader("soapaction", "http://zalvira.ie/GetRoutePlans");
			httpPost.setHeader("Content-Type", "text/xml; charset=utf-8");

			StringEntity se;
			try {
				se = new StringEntity(soapEnvelope);
				httpPost.setEntity(se);

				// The response entity is read whatever the HTTP status, so an error page's body is
				// returned as the reply too.
				HttpEntity responseEntity = httpClient.execute(httpPost).getEntity();
				InputStream instream = null;

				if (responseEntity != null) 
					instream = responseEntity.getContent();

				ByteArrayOutputStream data = new ByteArrayOutputStream();
				// Reads in 1 KB chunks until read returns -1 at the end of the stream.
				byte[] buffer = new byte[1024];
				int readChars=0;

				// fill buffer
				while ((readChars= instream.read(buffer)) != -1) 
				{
					data.write(buffer, 0, readChars);
				}
				// Decoded as UTF-8, matching the charset declared in the request header.
				String responseString = data.toString("UTF-8");
				return responseString;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// close DefaultClient
				httpClient.getConnectionManager().shutdown();
			}
			// return empty
			return "";
        }

        @Override
        protected String doInBackground(String[] params)
        {
            return this.getResults();
        }

        /**
         * Runs on the main thread, so it can touch views; it hides the spinner before updating the
         * details page.
         */
        @Override
        protected void onPostExecute(String result)
        {
            try
            {
                // hide progress bar
                if (RoutePlannerActivity.this.progressBar != null)
                {
                    RoutePlannerActivity.this.progressBar.setVisibility(View.INVISIBLE);
                }

                RoutePlannerActivity.this.UpdateDetailsView(result);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Runs on the main thread before doInBackground, so the spinner is visible while the
         * request is in flight.
         */
        @Override
        protected void onPreExecute()
        {
            if (RoutePlannerActivity.this.progressBar!=null)
            {
                // show progress bar
                RoutePlannerActivity.this.progressBar.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Ties the help page's load events to the shared progress bar and shows load errors in the
     * shared dialog.
     */
    final class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {

            super.onPageFinished(view, url);

            try {
                if (RoutePlannerActivity.this.progressBar != null) {
                    // hide progress bar
                    RoutePlannerActivity.this.progressBar.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // important support for page loading progress bar
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            // Shows the spinner for every page start, including links opened within the help page.
            super.onPageStarted(view, url, favicon);

            try {

                if (RoutePlannerActivity.this.progressBar != null) {
                    // show progress bar
                    RoutePlannerActivity.this.progressBar.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Reports a load failure with the WebView's description text in the shared dialog.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {

            // Reuses the alertDialog field, so a later error replaces the title, message and
            // button of the same dialog instance.
            RoutePlannerActivity.this.alertDialog.setTitle("Error");

            RoutePlannerActivity.this.alertDialog.setMessage(description);

            RoutePlannerActivity.this.alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,"OK", new DialogInterface.OnClickListener(){

                public void onClick(DialogInterface dialog, int which) {

                    return;

                }

            });

            RoutePlannerActivity.this.alertDialog.show();

        }

        /**
         * Loads each tapped link in this same WebView and returns true so the platform does not
         * hand the link to another app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            view.loadUrl(url);

            return true;

        }

    }



}
