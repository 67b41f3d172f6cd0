/*
 * Drives route-based RTPI in Robolectric. RTPIActivity's "Route" button starts RouteListActivity,
 * whose pages are stepped through: route list, direction buttons, stops and map. Picking a stop
 * there starts an RTPIActivity that must list departures. The loads are asynchronous, so the tests
 * wait on adapters or toasts. One test holds the AsyncTask runnables and runs them in a chosen
 * order. reset clears the static allRoutesList and grants location, so no permission request
 * screen is among the started activities.
 */
package com.zalvira.wearei3;

import static com.zalvira.wearei3.Screens.soap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Point;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.zalvira.wearei3.activities.RTPIActivity;
import com.zalvira.wearei3.activities.RouteListActivity;
import com.zalvira.wearei3.dataobjects.Route;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** RTPI by route: the route list, a route's directions, its stops, their map, live departures. */
@RunWith(RobolectricTestRunner.class)
public class RouteDeparturesTest {

    @Before
    public void reset() {
        // allRoutesList is static and outlives a test. One test fills it by hand, so it is cleared
        // before each test.
        ZalviRaHelper.allRoutesList = null;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * findViewsWithText matches ignoring case and by containment, so the Button text is compared
     * exactly. If no Button matches, an AssertionError is thrown.
     */
    private static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) if (v instanceof Button && ((Button) v).getText().toString().equals(text)) { v.performClick(); return; }
        throw new AssertionError("no button " + text);
    }

    /**
     * Builds row i's view and returns its item_title text.
     */
    private static String row(ListView list, int i) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.item_title)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static RouteListActivity openRoutes(RTPIActivity rtpi) {
        click(rtpi, "Route");
        return Screens.next(rtpi, RouteListActivity.class);
    }

    /**
     * Takes the RTPIActivity started from the given activity and waits for its list to load. It
     * checks the title names the stop and that at least one departure row is shown.
     */
    private static RTPIActivity departures(Activity from, String stop) {
        RTPIActivity details = Screens.next(from, RTPIActivity.class);
        ListView rows = details.findViewById(R.id.resultsLV);
        Screens.waitFor(() -> rows.getAdapter() != null);
        assertEquals("Stop " + stop, text(details, R.id.rtpi_title));
        assertTrue(rows.getAdapter().getCount() > 0);
        return details;
    }

    /**
     * Covers the whole route path: the route list with its search, then Route 15 outbound stops,
     * then departures reached from a map balloon and again from the stop list. Finally accented
     * names are served in the route and stop answers.
     */
    @Test
    public void routeDirectionStopsMapAndDepartures() throws Exception {
        RTPIActivity rtpi = Robolectric.buildActivity(RTPIActivity.class).setup().get();
        RouteListActivity routes = openRoutes(rtpi);
        ListView list = routes.findViewById(R.id.resultsLV);
        // Listed as soon as they arrive; the Nitelink N4 is left out.
        Screens.waitFor(() -> list.getAdapter() != null);
        assertEquals(Arrays.asList("Route 7", "Route 15", "Route 46a"), Arrays.asList(row(list, 0), row(list, 1), row(list, 2)));
        assertEquals(3, list.getAdapter().getCount());
        ((EditText) routes.findViewById(R.id.searchtext)).setText("4");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Route 46a", row(list, 0));
        click(routes, "All routes");
        assertEquals(3, list.getAdapter().getCount());
        // Typing again brings the all-routes button back.
        ((EditText) routes.findViewById(R.id.searchtext)).setText("4");
        // The all-routes button is shown again once new text is typed after a reset.
        assertTrue(routes.findViewById(R.id.buttonAllRoutes).isShown());
        click(routes, "All routes");
        assertEquals(3, list.getAdapter().getCount());

        // Row 1 is Route 15; its direction page shows the route as title and the inbound
        // destination on its button.
        shadowOf(list).performItemClick(1);
        assertEquals("Route 15", text(routes, R.id.textview));
        assertEquals("Towards Church Avenue", text(routes, R.id.buttonInbound));
        routes.findViewById(R.id.buttonOutbound).performClick();
        ListView stops = routes.findViewById(R.id.stopResultsLV);
        Screens.waitFor(() -> stops.getAdapter() != null);
        assertEquals("Towards Park Gate", text(routes, R.id.stopsTitle));
        // The outbound list has 10 stops, from 1012 through 1007.
        assertEquals(10, stops.getAdapter().getCount());
        assertEquals("1012", row(stops, 0));
        assertEquals("1007", row(stops, 9));

        // The map centres on the first stop; its pin opens a balloon, and the balloon the departures.
        click(routes, "Show on map");
        // Running the looper lets the map fragment attach before its map is requested.
        ShadowLooper.idleMainLooper();
        SupportMapFragment fragment = (SupportMapFragment) routes.getSupportFragmentManager().findFragmentById(R.id.mapFragment);
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(m -> map[0] = m);
        ShadowLooper.idleMainLooper();
        View wrapper = routes.findViewById(R.id.mapLayoutWrapper);
        // The camera target is the first stop's point, so the pin is there.
        Point pin = map[0].getProjection().toScreenLocation(map[0].getCameraPosition().target);
        // 20 px above the point lands on the pin's body.
        Screens.tap(wrapper, pin.x, pin.y - 20);
        View balloon = (View) fragment.getView().getTag();
        assertEquals("Stop 1012", ((TextView) balloon.findViewById(R.id.balloon_item_title)).getText().toString());
        // Aims at the balloon's centre: x at pin.x, and y at the pin's point minus 22dp (22 ×
        // density) minus half the balloon's height. Example: density 2 and a 100 px balloon give
        // pin.y − 44 − 50.
        Screens.tap(wrapper, pin.x, pin.y - 22 * routes.getResources().getDisplayMetrics().density - balloon.getHeight() / 2f);
        departures(routes, "1012");

        // buttonLeft leaves the map for the stop list, where row 2 is 1010.
        routes.findViewById(R.id.buttonLeft).performClick();
        shadowOf(stops).performItemClick(2);
        departures(routes, "1010");

        // Accented names across the answers' first 1024 bytes read whole: a route's direction, then its stops.
        String routesUrl = ZalviRaHelper.rtpiGetRoutesIncNiteLink_MobileFareCalcUrl, stopsUrl = ZalviRaHelper.rtpiGetStopDataByRouteAndDirectionUrl;
        // Clearing the cached routes makes the next route list come from the served answer.
        ZalviRaHelper.allRoutesList = null;
        ZalviRaHelper.rtpiGetRoutesIncNiteLink_MobileFareCalcUrl = Screens.serveAcross1k(soap("GetRoutesIncNiteLink_MobileFareCalc", "<Route><Number>75</Number>"
                + "<OutboundTowards>Park Gate</OutboundTowards><InboundTowards>Dún Laoghaire</InboundTowards></Route>"));
        RouteListActivity again;
        try {
            again = openRoutes(rtpi);
            Screens.waitFor(() -> ((ListView) again.findViewById(R.id.resultsLV)).getAdapter() != null);
        } finally {
            ZalviRaHelper.rtpiGetRoutesIncNiteLink_MobileFareCalcUrl = routesUrl;
        }
        // The served answer has one route, so it is row 0.
        shadowOf((ListView) again.findViewById(R.id.resultsLV)).performItemClick(0);
        assertEquals("Towards Dún Laoghaire", text(again, R.id.buttonInbound));
        // The stop answer is served only for the inbound click; the route URL has already been
        // restored.
        ZalviRaHelper.rtpiGetStopDataByRouteAndDirectionUrl = Screens.serveAcross1k(soap("GetStopDataByRouteAndDirection", "<Stop><StopNumber>2001</StopNumber>"
                + "<Latitude>53.29</Latitude><Longitude>-6.13</Longitude><Route>75</Route><Direction>I</Direction><Address>Dún Laoghaire Pier</Address>"
                + "<Location>Harbour Road</Location></Stop>"));
        ListView againStops = again.findViewById(R.id.stopResultsLV);
        try {
            again.findViewById(R.id.buttonInbound).performClick();
            Screens.waitFor(() -> againStops.getAdapter() != null);
        } finally {
            ZalviRaHelper.rtpiGetStopDataByRouteAndDirectionUrl = stopsUrl;
        }
        // The subtitle joins the address and location with ", ".
        assertEquals("Dún Laoghaire Pier, Harbour Road",
                ((TextView) againStops.getAdapter().getView(0, null, againStops).findViewById(R.id.item_subtitle)).getText().toString());
    }

    /**
     * From the stops page, Back and buttonLeft each step back one page. Cancel then finishes the
     * route list and returns to RTPIActivity.
     */
    @Test
    public void backAndCancelStepBackThroughThePages() {
        RTPIActivity rtpi = Robolectric.buildActivity(RTPIActivity.class).setup().get();
        RouteListActivity routes = openRoutes(rtpi);
        ListView list = routes.findViewById(R.id.resultsLV);
        Screens.waitFor(() -> list.getAdapter() != null);
        // Row 2 is Route 46a, whose inbound stops start at 1025.
        shadowOf(list).performItemClick(2);
        routes.findViewById(R.id.buttonInbound).performClick();
        ListView stops = routes.findViewById(R.id.stopResultsLV);
        Screens.waitFor(() -> stops.getAdapter() != null);
        assertEquals("Towards Western Road", text(routes, R.id.stopsTitle));
        assertEquals("1025", row(stops, 0));

        // The key event is sent to onKeyDown directly, and the direction page shows again.
        routes.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(routes.findViewById(R.id.buttonOutbound).isShown());
        assertEquals("Towards Sea View", text(routes, R.id.buttonOutbound));
        routes.findViewById(R.id.buttonLeft).performClick();
        assertTrue(list.isShown());
        assertEquals(3, list.getAdapter().getCount());

        // Cancel finishes RouteListActivity; returnResult hands its result back to rtpi, whose
        // main layout shows.
        click(routes, "Cancel");
        assertTrue(routes.isFinishing());
        Screens.returnResult(routes, rtpi);
        assertTrue(rtpi.findViewById(R.id.rtpi_main_layout).isShown());
    }

    /**
     * Two stop loads run out of order, and only the outbound stops of the last choice are shown.
     */
    @Test
    public void onlyTheLastChosenDirectionsStopsAreListed() {
        RTPIActivity rtpi = Robolectric.buildActivity(RTPIActivity.class).setup().get();
        RouteListActivity routes = openRoutes(rtpi);
        ListView list = routes.findViewById(R.id.resultsLV);
        Screens.waitFor(() -> list.getAdapter() != null);
        shadowOf(list).performItemClick(1);

        // The inbound stops arrive after the user has turned to outbound: they are not listed.
        ArrayList<Runnable> fetches = new ArrayList<>();
        // The executor collects each AsyncTask's runnable instead of running it: index 0 is the
        // inbound load, index 1 the outbound load.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        routes.findViewById(R.id.buttonInbound).performClick();
        // The inbound load finishes before outbound is chosen, but its result is handed over only
        // when the looper runs.
        fetches.get(0).run();
        routes.findViewById(R.id.buttonOutbound).performClick();
        ShadowLooper.idleMainLooper();
        // After the inbound result is handed over, the direction page is still shown rather than
        // inbound stops.
        assertTrue(routes.findViewById(R.id.buttonOutbound).isShown());
        fetches.get(1).run();
        // The outbound result then fills the stop list, whose first row is 1012.
        ShadowLooper.idleMainLooper();
        assertEquals("Towards Park Gate", text(routes, R.id.stopsTitle));
        assertEquals("1012", row(routes.findViewById(R.id.stopResultsLV), 0));
    }

    /**
     * A search with no match hides the list and shows the empty text. A route with no stops in a
     * direction shows a toast and stays on the direction page.
     */
    @Test
    public void noMatchShowsHintAndRouteWithoutStopsShowsToast() {
        RTPIActivity rtpi = Robolectric.buildActivity(RTPIActivity.class).setup().get();
        RouteListActivity routes = openRoutes(rtpi);
        ListView list = routes.findViewById(R.id.resultsLV);
        Screens.waitFor(() -> list.getAdapter() != null);
        ((EditText) routes.findViewById(R.id.searchtext)).setText("99");
        assertEquals(View.GONE, list.getVisibility());
        assertTrue(routes.findViewById(R.id.empty).isShown());
        assertEquals("No routes match your search.", text(routes, R.id.empty));
        // Finishes this route list, so the next openRoutes starts a fresh RouteListActivity.
        routes.finish();

        // A kept route that the service no longer has stops for.
        Route gone = new Route("99", "1", "Nowhere", "Somewhere", "");
        gone._inboundTowards = "Nowhere";
        // With allRoutesList already set, the route list shows this single route, and no wait is
        // needed before clicking row 0.
        ZalviRaHelper.allRoutesList = new ArrayList<>(Arrays.asList(gone));
        routes = openRoutes(rtpi);
        ListView kept = routes.findViewById(R.id.resultsLV);
        shadowOf(kept).performItemClick(0);
        // Resetting the toasts makes the next toast the one from the inbound click, whose text
        // uses _inboundTowards.
        ShadowToast.reset();
        routes.findViewById(R.id.buttonInbound).performClick();
        Screens.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Sorry, there are no stops Towards Nowhere", ShadowToast.getTextOfLatestToast());
        assertTrue(routes.findViewById(R.id.buttonInbound).isShown());
    }
}
