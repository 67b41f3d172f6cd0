/*
 * Shows transit stops on a Google map and opens a real-time screen when the user taps a stop's
 * info window. onCreate asks for the map asynchronously, and onMapReady then wires the listeners
 * and calls GetStops. GetStops fetches stops over HTTP on a background AsyncTask only if the
 * shared static ZalviRaHelper.allStopsList is empty. updateView parses the XML reply into that
 * list and calls DrawPoints. DrawPoints adds single pins at or above stopMapDefaultZoom, and below
 * it uses a background clustering task. markerHolder links each drawn Marker to its Stop, both to
 * find the stop on a tap and to avoid drawing the same stop twice.
 */
package com.zalvira.wearei3.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zalvira.wearei3.ZalviRaHelper;
import com.zalvira.wearei3.MainApplication;
import com.zalvira.wearei3.R;
import com.zalvira.wearei3.dataobjects.Stop;
import com.zalvira.wearei3.dataobjects.StopType;
import com.zalvira.wearei3.maputilsv2.BalloonInfoWindow;
import com.zalvira.wearei3.maputilsv2.ClusterHelper;
import com.zalvira.wearei3.maputilsv2.MapLayoutWrapper;
import com.zalvira.wearei3.maputilsv2.OnInfoWindowTouchListener;
import com.zalvira.wearei3.navigation.NavigationDrawerHelper;
import com.zalvira.wearei3.parsers.StopHandlerServiceParser;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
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
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class StopMapActivity extends BaseMapActivity implements OnMapReadyCallback {

    private StopHandlerServiceTask task = null;
    private SupportMapFragment mapFragment;
    private BalloonInfoWindow stopMapInfoWindow;
    private ProgressBar progressBar;
    private RelativeLayout stopMapLayout;
    private MapLayoutWrapper mapLayoutWrapper;
    private TextView noResultsText;
    /**
     * Keyed by map Marker, with the Stop it represents as the value. containsValue scans all
     * values, so each duplicate check costs one pass over the drawn markers. It is emptied
     * whenever _map is cleared, because the cleared Marker keys no longer exist on the map.
     */
    private HashMap<Marker, Stop> markerHolder = new HashMap<Marker, Stop>();
    /**
     * Holds the most recent clustering task so that DrawPoints can cancel it before starting
     * another. A cancelled AsyncTask does not get its onPostExecute called.
     */
    private ClusterHelper.PrepareClusteredMapMarkerOptionsTask clusterTask;
    /**
     * Set to true once initMyLocation has obtained a location fix, after which location changes no
     * longer move the camera.
     */
    private boolean userLocationZoomed = false;
    /**
     * Zoom seen on the last draw. DrawPoints compares it with the live camera zoom to decide
     * whether existing markers must be wiped.
     */
    private float currentZoomLevel = 0;

    ////////////////////////////////////////////////////////////////////////////////////////
    // NEW MAP SDK METHODS

    /** Called when the map is ready. */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // _map must be assigned before any listener below fires, because DrawPoints and
        // initMyLocation both read it.
        _map = googleMap; //Get map obj
        // DP to pixels :)
        float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 26, getResources().getDisplayMetrics());
        // 26dp of top padding keeps the map controls and the camera centre clear of whatever
        // overlays the top of the map.
        _map.setPadding(0, (int) pixels, 0,0);
        // make sure the markerHolder is empty
        markerHolder.clear();
        // Default to STOP_MAP_DEFAULT_ZOOM -4
        CameraUpdate mapDefaultLocation = CameraUpdateFactory.newLatLngZoom(new LatLng(ZalviRaHelper.stopMapDefaultLatitude, ZalviRaHelper.stopMapDefaultLongitude), (ZalviRaHelper.stopMapDefaultZoom.intValue() - 4));
        // Starts four zoom levels out from the default, e.g. a default of 16 gives 12. That is
        // below the pin threshold, so the first draw clusters.
        _map.moveCamera(mapDefaultLocation);
        // store the map zoom level
        currentZoomLevel = _map.getCameraPosition().zoom;
        // set the my location listener
        googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                // Only the first successful fix zooms to the user; later fixes are ignored so the
                // user's own panning is not undone.
                if(!userLocationZoomed){
                    userLocationZoomed = initMyLocation();
                }
            }
        });
        // reset map
        _map.clear();
        // set the user's location
        setMyLocationEnabled();
        // init the layout wrapper and set the y offset in pixels
        this.mapLayoutWrapper.init(_map, BaseMapActivity.getPixelsFromDp(getApplicationContext(), 22));
        // init the balloon info window
        stopMapInfoWindow = new BalloonInfoWindow(this, mapLayoutWrapper, StopType.Rtpi);
        _map.setInfoWindowAdapter(stopMapInfoWindow);
        // set on marker click listener to change the info window content
        _map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                // Rebuilds the bubble's touch listener only for a newly tapped marker, so the
                // listener always targets the marker whose window is showing. Returning false
                // keeps the map's default behaviour of showing the info window.
                if ((currentClickedMarker == null) || (currentClickedMarker != marker)) {
                    stopMapInfoWindow.infoButtonListener = null;
                    stopMapInfoWindow.setRealTimeBubbleListener(new OnInfoWindowTouchListener(stopMapInfoWindow.balloonView, getResources().getDrawable(R.drawable.balloon_overlay_unfocused), getResources().getDrawable(R.drawable.balloon_overlay_focused)) {
                        @Override
                        protected void onClickConfirmed(View v, Marker marker) {
                            onInfoWindow_RTPIBubbleClick(marker);
                        }
                    }, marker);
                    // reset the routes string
                    stopMapInfoWindow.resetRoutesString();
                    currentClickedMarker = marker;
                }
                return false;
            }
        });
        // set the map click listener to forget the clicked marker
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Forgetting the marker makes a later tap on the same marker rebuild its listener.
                currentClickedMarker = null;
            }
        });
        // set on camera change listener to redraw the points
        _map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // re-draw the points
                DrawPoints();
                // store the map zoom level
                currentZoomLevel = _map.getCameraPosition().zoom;
            }
        });
        // load stops
        GetStops();
    }

    /**
     * Looks up the tapped marker's Stop. The lookup gives null for markers not in markerHolder,
     * and then nothing happens. The stop is handed over through the static selectedRTPIStop rather
     * than the intent, and only the search type travels as an extra.
     */
    public void onInfoWindow_RTPIBubbleClick(Marker marker)
    {
        Stop stop = markerHolder.get(marker);
        if (stop != null) {
            Log.d("StopMapActivity", "User tapped info window for stop number: " + stop._stopNumber);
            ZalviRaHelper.selectedRTPIStop = stop;

            Intent i = new Intent (this, RTPIActivity.class);
            i.putExtra("SEARCH_TYPE", 11);

            startActivity(i);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // MAP SPECIFIC METHODS

    private void DrawPoints() {
        // With a null or empty list the map layout is hidden and the no-results text shown
        // instead.
        if (ZalviRaHelper.allStopsList != null && ZalviRaHelper.allStopsList.size() > 0) {
            // only clear the markers when the zoom level has changed
            if(currentZoomLevel != _map.getCameraPosition().zoom){
                _map.clear();
                markerHolder.clear();
            }
            // set the map zoom level
            currentZoomLevel = _map.getCameraPosition().zoom;
            // Get the map bounds, used for cluster
            LatLngBounds mapBounds = _map.getProjection().getVisibleRegion().latLngBounds;
            Projection projection = _map.getProjection();

            // check zoom level, we need to start clustering soon
            if (_map.getCameraPosition().zoom >= ZalviRaHelper.stopMapDefaultZoom.intValue()) {
                // Zoom level matches, it's time for pins!!!!
                Log.v("StopMapActivity", "---------------------------------------------------------------------------");
                Log.v("StopMapActivity", "DrawPoints mapViewZoomLevel is >= stopMapDefaultZoom." );
                Log.v("StopMapActivity", "mapViewZoomLevel is: " + _map.getCameraPosition().zoom);
                Log.v("StopMapActivity", "currentZoomLevel is: " + currentZoomLevel);
                Log.v("StopMapActivity", "stopMapDefaultZoom is: " + ZalviRaHelper.stopMapDefaultZoom.intValue());
                Log.v("StopMapActivity", "allStopsList Size is: " + ZalviRaHelper.allStopsList.size());
                Log.v("StopMapActivity", "---------------------------------------------------------------------------");
                // loop through list and get add markers
                Gson gson = new GsonBuilder().create();
                for (int i = 0 ; i < ZalviRaHelper.allStopsList.size() ; i++) {
                    // A coordinate string that is not a number throws NumberFormatException out of
                    // DrawPoints. When called from updateView, that method's catch shows the error
                    // toast.
                    double geoLat = Double.parseDouble(ZalviRaHelper.allStopsList.get(i)._latitude);
                    double geoLon = Double.parseDouble(ZalviRaHelper.allStopsList.get(i)._longitude);
                    LatLng geoPoint = new LatLng(geoLat, geoLon);
                    // Is the marker visible and not on the map yet?
                    if (ClusterHelper.IsCurrentPointVisible(mapBounds, geoPoint) && !markerHolder.containsValue(ZalviRaHelper.allStopsList.get(i))) {
                        Stop stop = ZalviRaHelper.allStopsList.get(i);
                        Marker newMarker = _map.addMarker(new MarkerOptions()
                                .position(geoPoint)
                                .title(stop._description)
                                .snippet(gson.toJson(stop))
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_pin_blue)));
                        // store the marker for click event lookups
                        markerHolder.put(newMarker, stop);
                    }
                }
            }
            else{
                Log.v("StopMapActivity", "Kicking off AsyncTask for clustering of map pins.");
                //Cluster the pins, if we are not in a valid zoom level
                // Cancel any cluster task that is still running.
                if(clusterTask != null && !clusterTask.isCancelled()){
                    clusterTask.cancel(true);
                }
                // Prepare the clusterTask manger
                clusterTask = new ClusterHelper.PrepareClusteredMapMarkerOptionsTask(){
                    @Override
                    protected void onProgressUpdate(ClusterHelper.ClusteredMarker... items) {
                        ClusterHelper.ClusteredMarker item = items[0];
                        if (!markerHolder.containsValue(item.getStop())) {
                            Marker newMarker = _map.addMarker(item.getMarkerOptions());
                            markerHolder.put(newMarker, item.getStop());
                        }
                    }
                    @Override
                    protected void onPostExecute(HashMap<MarkerOptions, Stop> stops ) {
                        // add the markers not already on the map
                        for (Map.Entry<MarkerOptions,Stop> entry : stops.entrySet()) {
                            if (!markerHolder.containsValue(entry.getValue())) {
                                Marker newMarker = _map.addMarker(entry.getKey());
                                markerHolder.put(newMarker, entry.getValue());
                            }
                        }
                    }
                };
                // kick off the task
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                {
                    clusterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mapBounds, projection, ZalviRaHelper.allStopsList, Integer.valueOf((int) currentZoomLevel));
                }
                else
                {
                    clusterTask.execute(mapBounds, projection, ZalviRaHelper.allStopsList, Integer.valueOf((int) currentZoomLevel));
                }
            }
            // Reached only with a non-empty list, so the map stays visible even while clustering
            // is still running.
            noResultsText.setVisibility(View.GONE);
            stopMapLayout.setVisibility(View.VISIBLE);
        }
        else {
            noResultsText.setVisibility(View.VISIBLE);
            stopMapLayout.setVisibility(View.GONE);
        }
    }

    private void GetStops() {

        // Fetches only when no stops are cached in the shared static list. The "" argument is
        // ignored by doInBackground.
        if (ZalviRaHelper.allStopsList == null || ZalviRaHelper.allStopsList.size() == 0) {
            task =  new StopHandlerServiceTask(this);
            task.execute( new String[] {""} );

        }
    }

    /**
     * Reached from onKeyDown for BACK and HOME. It hides the spinner, and HOME also opens
     * StartActivity before the finish.
     */
    private void handleOnBackButton(int keyCode)
    {
        Log.v("StopMapActivity", "---------------------------------------------------------------------------");
        Log.v("StopMapActivity", "handleOnBackButton keyCode: " + keyCode);
        Log.v("StopMapActivity", "---------------------------------------------------------------------------");

        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }

        if (keyCode == KeyEvent.KEYCODE_HOME) {
            startActivity(new Intent(getApplicationContext(), StartActivity.class));
        }

        if (keyCode == KeyEvent.KEYCODE_S) {
            if (_map.getMapType() != GoogleMap.MAP_TYPE_SATELLITE) {
                _map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);

            }
            else {
                _map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

            }
        }

        if (keyCode == KeyEvent.KEYCODE_Z) {
            _map.getUiSettings().setZoomControlsEnabled(true);
        }

        // Every path through this method ends the activity with RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Returns false when the map is missing, fine location permission is absent or no fix exists
     * yet, so the caller retries on the next location change. It returns true for any fix, even
     * one outside the box, and then the camera simply stays where it is.
     */
    private boolean initMyLocation() {

        Location myLastLocation = null;
        if (_map != null && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            myLastLocation = _map.getMyLocation();
        }

        if (myLastLocation == null) {
            // no location available
            return false;
        }
        else {
            double geoLat = myLastLocation.getLatitude();
            double geoLon = myLastLocation.getLongitude();

            Log.v("Current geoLat", String.valueOf(geoLat));
            Log.v("Current geoLon", String.valueOf(geoLon));

            // The camera moves only when the fix lies strictly inside latitude 53.03–53.65 and
            // longitude -6.70 to -6.00. For example, 53.40, -6.50 qualifies and 53.70 does not.
            if ((geoLat > 53.03 && geoLat < 53.65) && (geoLon > -6.70 && geoLon < -6.00)) {

                Log.v("Current Geo Point", "IS visible");
                // we should set our zoom level to STOP_MAP_DEFAULT_ZOOM
                currentZoomLevel = ZalviRaHelper.stopMapDefaultZoom.floatValue();
                CameraUpdate location = CameraUpdateFactory.newLatLngZoom(new LatLng(geoLat, geoLon), ZalviRaHelper.stopMapDefaultZoom.floatValue());

                _map.animateCamera(location, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onCancel() {
                        // nothing here
                    }
                    @Override
                    public void onFinish() {
                        // Redraws after arriving, which at the default zoom produces single pins.
                        DrawPoints();
                    }
                });
            }
            else {
                Log.v("Current Geo Point", "IS NOT visible");
            }
        }
        return true;
    }

    /**
     * Parses the service's XML into Stop objects. A null list leaves the cached stops and the map
     * unchanged. Any exception from parsing or drawing is logged and shown as a long toast.
     */
    private void updateView(String xmlString) {

        try {
            Log.v("StopMapActivity", "Response: " + xmlString);

            StopHandlerServiceParser parser = new StopHandlerServiceParser();
            parser.simpleParse(xmlString);
            List<Stop> stops = parser.getList();
            if (stops != null) {

                Log.v("StopMapActivity", "updateView stops Size: " + stops.size());

                // Stored in the static shared list, so later visits to this screen skip the
                // network fetch.
                ZalviRaHelper.allStopsList = stops;
                DrawPoints();
            }
        }
        catch (Exception e) {
            Log.e("StopMapActivity", "updateView Error: " + e.getMessage());
            Log.e("StopMapActivity", "updateView Error: " + e.getStackTrace());
            Toast.makeText(this, "Dublin Bus: Error accessing the network", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handler for the layout's left button: closes the screen with RESULT_CANCELED.
     */
    public void buttonLeftClick(View view)
    {
        Log.v("StopMapActivity", "---------------------------------------------------------------------------");
        Log.v("StopMapActivity", "buttonLeftClick");
        Log.v("StopMapActivity", "---------------------------------------------------------------------------");
        setResult(RESULT_CANCELED);
        finish();
    }

    public void buttonRightClick(View view)
    {

    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // Override methods from Activity

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below can find its views.
        setContentView(R.layout.stopmap_main);

        MainApplication application = (MainApplication) getApplication();
        application.getDefaultTracker();

        // Initialise the Navigation Drawer
        NavigationDrawerHelper.getNavigationDrawer(this);

        Log.v("StopMapActivity", "---------------------------------------------------------------------------");
        Log.v("StopMapActivity", "onCreate Called");
        Log.v("StopMapActivity", "---------------------------------------------------------------------------");

        noResultsText = ((TextView)findViewById(R.id.empty));
        noResultsText.setVisibility(View.GONE);

        stopMapLayout = ((RelativeLayout)findViewById(R.id.stopmap_layout));
        stopMapLayout.setVisibility(View.VISIBLE);

        ((TextView)findViewById(R.id.textview)).setText(getString(R.string.stops_nearme_title));


        ImageButton leftButton = ((ImageButton)findViewById(R.id.buttonLeft));
        leftButton.setImageDrawable(getResources().getDrawable(R.drawable.back_button));
        leftButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.black_button));

        ImageButton rightButton = ((ImageButton)findViewById(R.id.buttonRight));
        rightButton.setImageDrawable(getResources().getDrawable(R.drawable.placeholder_button));
        rightButton.setBackgroundDrawable(null);

        ((TextView)findViewById(R.id.buttonRight_subtitle)).setVisibility(View.GONE);

        // The wrapper comes from inside stopMapLayout and must exist before onMapReady calls its
        // init.
        mapLayoutWrapper = ((MapLayoutWrapper) stopMapLayout.findViewById(R.id.mapLayoutWrapper));
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFragment);
        // onMapReady runs later with the map, so _map is null until then.
        mapFragment.getMapAsync(this);

        progressBar = ((ProgressBar)findViewById(R.id.progress_bar));
        // Tints the indeterminate spinner black using SRC_IN.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.black_colour), android.graphics.PorterDuff.Mode.SRC_IN);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        Log.v("StopMapActivity", "onKeyDown keyCode: " + keyCode);

        // BACK and HOME are consumed and end the activity; other keys go to the default handling.
        if ((keyCode==KeyEvent.KEYCODE_BACK) || (keyCode==KeyEvent.KEYCODE_HOME)) {
            handleOnBackButton(keyCode);
            return true;
        }
        else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-centres on the user at each resume once the map exists. The result is ignored, so
        // this happens whatever userLocationZoomed holds.
        if (_map != null){
            initMyLocation();
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // AsyncTasks

    private class StopHandlerServiceTask extends AsyncTask<String, Void, String> {

        /**
         * The context argument is not kept.
         */
        StopHandlerServiceTask(Context context){
            //Does nothing
        }

        /**
         * Turns any exception from the call into an empty string, which then reaches updateView on
         * the UI thread.
         */
        private String getResults() {

            try {
                return CallService();
            }
            catch(Exception e) {

                e.printStackTrace();
                return "";
            }
        }

        /**
         * Posts to the handler URL plus its default query and returns the body decoded as UTF-8.
         * Connecting may take up to 25s and each read may wait up to 30s. Protocol and I/O errors
         * give an empty string.
         */
        String CallService() {

            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpParams params = httpclient.getParams();
            HttpConnectionParams.setConnectionTimeout(params, 25000);
            HttpConnectionParams.setSoTimeout(params, 30000);
            HttpProtocolParams.setUseExpectContinue(httpclient.getParams(), true);

            ByteArrayOutputStream body = new ByteArrayOutputStream();
            String urlString = ZalviRaHelper.rtpiMapHandlerUrl + ZalviRaHelper.rtpiMapHandlerDefaultParams;
            HttpPost httppost = new HttpPost(urlString);
            httppost.setHeader("Content-Type", "text/xml; charset=utf-8");

            try {
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();

                // With no response entity the stream stays null and the read below throws, which
                // getResults turns into an empty string.
                InputStream is = null;
                if (entity != null) {
                    is = entity.getContent();
                }

                int count;
                byte[] buffer = new byte[1024];
                // Copies the response into memory in 1KB chunks until the stream reports end of
                // input.
                while ((count = is.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                }
                return body.toString("UTF-8");

            } catch (ClientProtocolException e) {

                e.printStackTrace();
                return "";

            } catch (IOException e) {

                e.printStackTrace();
                return "";

            } finally {
                // Shuts the client's connections down on every exit path, since a new client is
                // created per call.
                httpclient.getConnectionManager().shutdown();
            }
        }

        @Override
        protected String doInBackground(String... params) {

            // Runs off the UI thread; the String argument is not used.
            return getResults();
        }

        @Override
        protected void onPostExecute(String result) {
            try {

                // Runs on the UI thread, so updateView may touch the map and views. The spinner is
                // hidden afterwards whether or not parsing succeeded.
                updateView(result);
            }
            catch (Exception e) {

                e.printStackTrace();
            }

            if (progressBar != null) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        protected void onPreExecute() {

            // Shows the spinner before the request starts; onPostExecute hides it again.
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }
}
