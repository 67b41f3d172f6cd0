/*
 * Robolectric tests for the stop map screens: the near-me map opened from the RTPI home, and the
 * map page of a stop's RTPI details. Each test finds the GoogleMap through the SupportMapFragment
 * and taps pins at their projected screen points. It reads the balloon, which the screen keeps as
 * the map fragment's tag, and checks the texts. ZalviRaHelper holds the stop and route lists, the
 * search text and the service URLs in static fields, so reset clears them before each test. Tests
 * that swap a URL restore it in a finally block. The tap helpers read the map field, so showMap
 * must have run first.
 */
package com.zalvira.wearei3;

import static com.zalvira.wearei3.Screens.soap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.zalvira.wearei3.activities.BaseMapActivity;
import com.zalvira.wearei3.activities.RTPIActivity;
import com.zalvira.wearei3.activities.RouteListActivity;
import com.zalvira.wearei3.activities.StopMapActivity;
import com.zalvira.wearei3.dataobjects.Stop;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Stops on the map: near me (StopMapActivity) and the RTPI details' map page, against the stand-ins' network.json. */
@RunWith(RobolectricTestRunner.class)
public class StopMapTest {

    // Stops of network.json.
    static final LatLng CENTRAL_STATION = new LatLng(53.3498, -6.2603), BRIDGE_STREET = new LatLng(53.3472, -6.2625),
            WESTERN_ROAD = new LatLng(53.345, -6.29), CATHEDRAL_ROAD = new LatLng(53.3452, -6.27),
            BUS_DEPOT = new LatLng(53.3462, -6.261), // no route serves it
            CANAL_BRIDGE = new LatLng(53.333, -6.263);

    /**
     * Filled by showMap's getMapAsync callback; tapPin, tapBalloon and the camera checks
     * dereference it, so every test calls showMap, directly or through nearMe, before using them.
     */
    GoogleMap map;

    /**
     * The lists live in static fields and would otherwise carry over between tests; several tests
     * wait for allStopsList to turn non-null, which only proves a fresh download if it starts as
     * null.
     */
    @Before
    public void reset() {
        ZalviRaHelper.allStopsList = null;
        ZalviRaHelper.allRoutesList = null;
        // Cleared so that search text left by an earlier test cannot carry into this one.
        ZalviRaHelper.routeListSearchText = "";
        map = null;
    }

    Activity showMap(Activity activity) {
        // Runs pending main-thread work, such as fragment transactions, before the map fragment is
        // looked up.
        ShadowLooper.idleMainLooper();
        ((SupportMapFragment) ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.mapFragment)).getMapAsync(m -> map = m);
        // getMapAsync may deliver the map later, so the test waits until the callback has stored
        // it.
        Screens.waitFor(() -> map != null);
        return activity;
    }

    /**
     * Builds the RTPI home, presses its near-me button and returns the StopMapActivity that click
     * started, with map already set.
     */
    StopMapActivity nearMe() {
        RTPIActivity rtpi = Robolectric.buildActivity(RTPIActivity.class).setup().get();
        rtpi.rtpiNearMeButtonClick(null);
        return (StopMapActivity) showMap(Screens.next(rtpi, StopMapActivity.class));
    }

    /** Taps the stop's pin once it is drawn and returns the balloon's texts once its routes have arrived. */
    String tapPin(Activity activity, LatLng stop) {
        // The tap is retried inside the wait because the pin may not be drawn yet; the point is
        // projected again on each try since the camera can move between tries, and 5 px above the
        // anchor lands on the pin image, which a default marker draws above its anchor.
        Screens.waitFor(() -> {
            Point q = map.getProjection().toScreenLocation(stop);
            Screens.tap(activity.findViewById(R.id.mapLayoutWrapper), q.x, q.y - 5);
            return balloon(activity) != null;
        });
        // While the routes download is pending, the routes line starts with "Getting", so the test
        // waits for it to change before reading.
        Screens.waitFor(() -> !text(balloon(activity), R.id.balloon_item_routes).startsWith("Getting"));
        View b = balloon(activity);
        // Joins title, snippet and routes with " | ", e.g. "Stop 1001 | Central Station, City
        // Centre | Serving Routes: n4, 15".
        return text(b, R.id.balloon_item_title) + " | " + text(b, R.id.balloon_item_snippet) + " | " + text(b, R.id.balloon_item_routes);
    }

    /** Taps the shown balloon, which sits offsetDp above its marker. */
    void tapBalloon(Activity activity, LatLng stop, int offsetDp) {
        // The balloon's centre lies offsetDp, converted to pixels, plus half its own height above
        // the marker's point; e.g. a 22 dp offset at density 1 and a 60 px tall balloon give a tap
        // at q.y − 22 − 30.
        Point q = map.getProjection().toScreenLocation(stop);
        Screens.tap(activity.findViewById(R.id.mapLayoutWrapper), q.x,
                q.y - BaseMapActivity.getPixelsFromDp(activity, offsetDp) - balloon(activity).getHeight() / 2f);
    }

    /**
     * Returns null while no balloon is shown, which tapPin uses as the sign that its tap has not
     * yet hit a pin.
     */
    static View balloon(Activity activity) {
        return (View) activity.findViewById(R.id.mapLayoutWrapper).findViewById(R.id.mapFragment).getTag();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Whether no stop has more than one pin on the map. */
    static boolean onePinPerStop(StopMapActivity stopMap) {
        // markerHolder, read by reflection, maps each pin to its Stop; if the set of distinct
        // Stops (by Stop's equals and hashCode) is as large as the map, no stop is under two
        // markers.
        Map<Marker, Stop> pins = ReflectionHelpers.getField(stopMap, "markerHolder");
        return new HashSet<>(pins.values()).size() == pins.size();
    }

    @Test
    public void nearMeWithoutFixShowsStopsAtDefaultCentreAndBalloonOpensDepartures() throws IOException {
        // The permission is granted but no last known location is set, so the map has no fix and
        // must fall back to the default centre.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        StopMapActivity stopMap = nearMe();
        Screens.waitFor(() -> ZalviRaHelper.allStopsList != null);
        // A 1e-9 tolerance makes this an exact comparison apart from double rounding.
        assertEquals(ZalviRaHelper.stopMapDefaultLatitude, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(ZalviRaHelper.stopMapDefaultLongitude, map.getCameraPosition().target.longitude, 1e-9);

        assertEquals("Stop 1001 | Central Station, City Centre | Serving Routes: n4, 15", tapPin(stopMap, CENTRAL_STATION));
        assertEquals("Stop 1020 | Western Road, Westbury | Serving Routes: 46a", tapPin(stopMap, WESTERN_ROAD));
        // The taps move the camera, which redraws the pins, and no stop may end up with a second
        // marker.
        assertTrue(onePinPerStop(stopMap));
        // On the near-me map the balloon sits 22 dp above its pin; tapping it opens that stop's
        // RTPI details as a new activity.
        tapBalloon(stopMap, WESTERN_ROAD, 22);

        RTPIActivity details = Screens.next(stopMap, RTPIActivity.class);
        ListView departures = details.findViewById(R.id.resultsLV);
        Screens.waitFor(() -> departures.getAdapter() != null);
        assertEquals("Stop 1020", text(details.getWindow().getDecorView(), R.id.rtpi_title));

        // Accented names across the answers' first 1024 bytes read whole: a stop of the map's answer, a route of its balloon's.
        String stops = ZalviRaHelper.rtpiMapHandlerUrl, routes = ZalviRaHelper.rtpiGetRoutesServicedByStopNumberUrl;
        // Both service URLs are replaced with ones serving these bodies; the originals are kept so
        // the finally block can restore them for later tests.
        ZalviRaHelper.rtpiMapHandlerUrl = Screens.serveAcross1k("<points><point stopnumber=\"1026\" lat=\"53.3441\" lng=\"-6.2675\" address=\"Pier Road, Dún Laoghaire\" routes=\"7\"/></points>");
        ZalviRaHelper.rtpiGetRoutesServicedByStopNumberUrl = Screens.serveAcross1k(soap("GetRoutesServicedByStopNumber", "<Route><Number>Dún Laoghaire 7</Number>"
                + "<Towards>Dún Laoghaire</Towards></Route>"));
        // Dropping the cached stop list makes the new near-me map download its stops again, this
        // time from the swapped URL.
        ZalviRaHelper.allStopsList = null;
        try {
            // The routes text shows lowercased, so "Dún Laoghaire 7" must survive both decoding
            // and lowercasing to read "dún laoghaire 7".
            assertEquals("Stop 1026 | Pier Road, Dún Laoghaire | Serving Routes: dún laoghaire 7", tapPin(nearMe(), new LatLng(53.3441, -6.2675)));
        } finally {
            ZalviRaHelper.rtpiMapHandlerUrl = stops;
            ZalviRaHelper.rtpiGetRoutesServicedByStopNumberUrl = routes;
        }
    }

    @Test
    public void nearMeWithFixZoomsToTheUserAndPinsEveryStopInView() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(53.3485);
        here.setLongitude(-6.2614);
        here.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The shadow LocationManager reports this fix as the GPS provider's last known location,
        // which the map should centre on.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        StopMapActivity stopMap = nearMe();
        // The camera move and the stop download are waited for together, so both have happened
        // before the assertions read them.
        Screens.waitFor(() -> map.getCameraPosition().zoom == ZalviRaHelper.stopMapDefaultZoom && ZalviRaHelper.allStopsList != null);
        assertEquals(53.3485, map.getCameraPosition().target.latitude, 1e-9);
        // Bridge Street lies within clustering distance of Central Station, so only this zoom pins it.
        assertEquals("Stop 1002 | Bridge Street, City Centre | Serving Routes: 15", tapPin(stopMap, BRIDGE_STREET));
        // No route serves Bus Depot, so its balloon shows the no-route message instead of a route
        // list.
        assertEquals("Stop 1100 | Bus Depot, City Centre | No route info available.", tapPin(stopMap, BUS_DEPOT));
        // Each tap centres the map on the pin at the same zoom.
        assertTrue(onePinPerStop(stopMap));
    }

    @Test
    public void refusedLocationShowsTheAlertWhoseOkOpensTheAppSettings() {
        // No permission is granted here, so opening the map must request it.
        StopMapActivity stopMap = nearMe();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(stopMap).getLastRequestedPermission().requestedPermissions[0]);
        // Feeding the screen's own request code back with a denial simulates the user refusing the
        // request.
        stopMap.onRequestPermissionsResult(shadowOf(stopMap).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("Please grant the location permission", text(alert.getWindow().getDecorView(), android.R.id.message));
        ((androidx.appcompat.app.AlertDialog) alert).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted before checking which activity was started.
        ShadowLooper.idleMainLooper();
        // The alert's OK button starts the system's app-details settings screen.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(stopMap).getNextStartedActivity().getAction());
    }

    /** A first visit: the details come from the route list, so no screen has fetched the stops yet. */
    @Test
    public void detailsMapShowsTheStopsAroundTheSelectedOneAndTheirBalloonsOpenDetails() throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        RTPIActivity home = Robolectric.buildActivity(RTPIActivity.class).setup().get();
        home.rtpiRouteButtonClick(null);
        RouteListActivity routes = Screens.next(home, RouteListActivity.class);
        // Route buttons need the route list, so the test waits for it to arrive first.
        Screens.waitFor(() -> ZalviRaHelper.allRoutesList != null);
        routes.buttonAllRoutesClick(null);
        shadowOf((ListView) routes.findViewById(R.id.resultsLV)).performItemClick(1); // 15
        routes.buttonOutboundClick(null);
        ListView routeStops = routes.findViewById(R.id.stopResultsLV);
        Screens.waitFor(() -> routeStops.getAdapter() != null);
        shadowOf(routeStops).performItemClick(5); // 1003 College Green
        RTPIActivity rtpi = Screens.next(routes, RTPIActivity.class);
        ListView departures = rtpi.findViewById(R.id.resultsLV);
        Screens.waitFor(() -> departures.getAdapter() != null);

        // The map is a page of the same RTPI activity, so showMap is called on rtpi itself.
        rtpi.findViewById(R.id.buttonShowOnMap).performClick();
        showMap(rtpi);
        // The details map opens at exactly zoom 14, compared with no tolerance.
        assertEquals(14, map.getCameraPosition().zoom, 0);
        assertEquals("Stop 1022 | Cathedral Road, Old Town | Serving Routes: 46a", tapPin(rtpi, CATHEDRAL_ROAD));
        // On the details map the balloon sits 24 dp above its pin, not the 22 dp of the near-me
        // map.
        tapBalloon(rtpi, CATHEDRAL_ROAD, 24);
        assertEquals("Stop 1022", text(rtpi.getWindow().getDecorView(), R.id.rtpi_title));
        // The balloon switches this same RTPI screen to stop 1022 instead of starting a new
        // activity.
        assertNull(shadowOf(rtpi).getNextStartedActivity());

        // An accented stop name across the answer's first 1024 bytes reads whole.
        String url = ZalviRaHelper.rtpiMapHandlerUrl;
        // Only the map URL is swapped here; the finally block restores it so later tests use the
        // usual answer.
        ZalviRaHelper.rtpiMapHandlerUrl = Screens.serveAcross1k("<points><point stopnumber=\"1026\" lat=\"53.3475\" lng=\"-6.27\" address=\"Pier Road, Dún Laoghaire\" routes=\"7\"/></points>");
        try {
            rtpi.findViewById(R.id.buttonShowOnMap).performClick();
            assertEquals("Stop 1026 | Pier Road, Dún Laoghaire | No route info available.", tapPin(rtpi, new LatLng(53.3475, -6.27)));
        } finally {
            ZalviRaHelper.rtpiMapHandlerUrl = url;
        }
    }

    /** Redraws at the same zoom (a pan, a return to the page) keep one pin per stop, also once another RTPI screen has cleared the selected stop. */
    @Test
    public void detailsMapRedrawsKeepOnePinPerStopAndNeedNoSelectedStop() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<RTPIActivity> screen = Robolectric.buildActivity(RTPIActivity.class).setup();
        RTPIActivity rtpi = screen.get();
        // The stop search helpers pick stop 1003 from the stop list and wait until its details are
        // shown.
        rtpi.rtpiStopNumberButtonClick(null);
        RtpiStopSearchTest.pick(RtpiStopSearchTest.openList(rtpi), "1003", rtpi);
        RtpiStopSearchTest.waitForDetails(rtpi);
        rtpi.findViewById(R.id.buttonShowOnMap).performClick();
        showMap(rtpi);
        // Waits for the screen's clustering task to finish, so markers from a redraw still in
        // progress are not counted, then counts the map's markers at Cathedral Road's exact
        // coordinates.
        LongSupplier cathedralRoadPins = () -> {
            Screens.waitFor(() -> ((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(rtpi, "clusterTask")).getStatus() == AsyncTask.Status.FINISHED);
            List<Marker> pins = ReflectionHelpers.getField(map, "markers");
            return pins.stream().filter(m -> m.getPosition().latitude == CATHEDRAL_ROAD.latitude && m.getPosition().longitude == CATHEDRAL_ROAD.longitude).count();
        };
        tapPin(rtpi, CATHEDRAL_ROAD); // the camera pans to the pin at the same zoom
        assertEquals(1, cathedralRoadPins.getAsLong());

        // While this screen is stopped, a second RTPI screen goes through its stop-number button;
        // restarting this one redraws its map, which must still give a single pin.
        screen.pause().stop();
        Robolectric.buildActivity(RTPIActivity.class).setup().get().rtpiStopNumberButtonClick(null);
        screen.restart().resume();
        assertEquals(1, cathedralRoadPins.getAsLong());
    }

    @Test
    public void aStopOpenedBeforeTheLastOnesRoutesArriveShowsItsOwnRoutes() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        StopMapActivity stopMap = nearMe();
        List<String> finished = new ArrayList<>();
        // Records the stop number of each routes-download-finished broadcast, so the test can see
        // which downloads completed.
        LocalBroadcastManager.getInstance(stopMap).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finished.add(intent.getStringExtra("STOP_NUMBER"));
            }
        }, new IntentFilter(ZalviRaHelper.INTENT_BROADCAST_STOP_ROUTES_DOWNLOAD_FINISHED));
        tapPin(stopMap, CENTRAL_STATION);
        // The first stop's download has already finished; clearing the list leaves only the next
        // two downloads to be counted.
        finished.clear();

        Point q = map.getProjection().toScreenLocation(WESTERN_ROAD);
        // Western Road's pin is tapped without waiting for its routes, so its download can still
        // be running when Canal Bridge is tapped.
        Screens.tap(stopMap.findViewById(R.id.mapLayoutWrapper), q.x, q.y - 5);
        assertEquals("Stop 1005 | Canal Bridge, Southside | Serving Routes: 15", tapPin(stopMap, CANAL_BRIDGE));
        Screens.waitFor(() -> finished.size() == 2);
        // The two downloads may finish in either order, so the list is sorted before it is
        // compared.
        Collections.sort(finished);
        assertEquals("[1005, 1020]", finished.toString());
        // Whichever answer arrived last, the open balloon keeps Canal Bridge's own routes.
        assertEquals("Serving Routes: 15", text(balloon(stopMap), R.id.balloon_item_routes));
    }
}
