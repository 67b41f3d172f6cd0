/*
 * Drives the fare calculator in Robolectric from start to result. Each test reaches a
 * FareCalculatorActivity and fills its four cells in order: route, direction, boarding stop and
 * alighting stop. Each cell is filled through a RouteListForResultActivity picker whose result
 * goes back with returnResult. The test then presses calculate and reads the results list as
 * "|"-joined row texts. Route lists and URLs are kept in static ZalviRaHelper fields, which
 * outlive a test. reset clears the cached fare route list. A test that points a URL field at a
 * serveAcross1k answer puts the old value back in a finally block.
 */
package com.zalvira.wearei3;

import static com.zalvira.wearei3.Screens.next;
import static com.zalvira.wearei3.Screens.returnResult;
import static com.zalvira.wearei3.Screens.soap;
import static com.zalvira.wearei3.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.zalvira.wearei3.activities.BaseMapActivity;
import com.zalvira.wearei3.activities.FareCalculatorActivity;
import com.zalvira.wearei3.activities.RTPIActivity;
import com.zalvira.wearei3.activities.RouteListForResultActivity;
import com.zalvira.wearei3.activities.TimetablesActivity;
import com.zalvira.wearei3.activities.WebActivity;
import com.zalvira.wearei3.dataobjects.Stop;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The fare calculator against the operator stand-in: route, direction, stops by list or map, calculate. */
@RunWith(RobolectricTestRunner.class)
public class FareCalculatorTest {

    /**
     * Runs before each test. fareCalcAllRoutesList is static, so without this a list loaded by an
     * earlier test, including one built from a served answer, would be picked from here.
     */
    @Before
    public void reset() {
        // A null list here makes pickRoute's waitFor depend on this test's own load.
        ZalviRaHelper.fareCalcAllRoutesList = null;
        // The stop map asks for this permission; granted, no request screen joins the started ones.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Fills the form one cell at a time. Before each pick, calculate must name the first empty
     * cell: route, then direction, then boarding, then alighting. Stops are chosen from lists and
     * from a search, and the result rows are checked.
     */
    @Test
    public void stagedFareFromTheDrawerByLists() {
        RTPIActivity rtpi = Robolectric.buildActivity(RTPIActivity.class).setup().get();
        ListView sections = rtpi.findViewById(R.id.drawerListView);
        // Finds the drawer position of the fare calculator section. If no section has that class,
        // get throws IndexOutOfBoundsException rather than looping forever.
        int i = 0;
        while (ZalviRaHelper.appSections.get(i).getActivityClass() != FareCalculatorActivity.class) i++;
        // Position and id are both i; no row view is passed.
        sections.performItemClick(null, i, i);
        FareCalculatorActivity fare = next(rtpi, FareCalculatorActivity.class);

        // With nothing chosen, route is the first cell reported.
        assertCalculateSays(fare, R.string.farecalc_route_validation_err);
        pickRoute(fare, "15");
        assertCalculateSays(fare, R.string.farecalc_direction_validation_err);
        RouteListForResultActivity picker = open(fare, R.id.cell_bus_direction);
        // The outbound button shows three lines: "From", then the destination, then "Via".
        assertEquals("From Church Avenue To\nPark Gate\nVia City Centre", ((Button) picker.findViewById(R.id.buttonOutbound)).getText());
        picker.findViewById(R.id.buttonOutbound).performClick();
        returnResult(picker, fare);
        assertCalculateSays(fare, R.string.farecalc_boardingstop_validation_err);

        picker = open(fare, R.id.cell_boarding_stop);
        ListView stops = picker.findViewById(R.id.stopResultsLV);
        // The stop list fills after an asynchronous load, so its adapter is null until then.
        waitFor(() -> stops.getAdapter() != null);
        // The route's last stop, 1007, is offered neither in the list nor when searching.
        assertEquals("[1012, 1011, 1010, 1001, 1002, 1003, 1004, 1005, 1006]", numbers(stops));
        ((EditText) page(picker).findViewById(R.id.stop_search_text)).setText("100");
        // The search results are read from the picker's current page; they are not read from the
        // stops ListView held above.
        assertEquals("[1001, 1002, 1003, 1004, 1005, 1006]", numbers(page(picker).findViewById(R.id.stopResultsLV)));
        // Row 0 of the search is 1001, which becomes the boarding stop.
        pick(page(picker).findViewById(R.id.stopResultsLV), 0, picker, fare);
        assertCalculateSays(fare, R.string.farecalc_alightingstop_validation_err);

        picker = open(fare, R.id.cell_alighting_stop);
        ListView after = page(picker).findViewById(R.id.stopResultsLV);
        // Only stops after 1001 are offered here, and 1007, left out of the boarding list, now
        // appears as the last one.
        assertEquals("[1002, 1003, 1004, 1005, 1006, 1007]", numbers(after));
        // Row 3 of [1002, 1003, 1004, 1005, …] is 1005.
        pick(after, 3, picker, fare);

        List<String> rows = calculate(fare);
        // Row 0 shows the route, the stage count and each stop with its stage number: boarding
        // 1001 at stage 2, alighting 1005 at stage 4.
        assertEquals("Route 15|Stages (3)|Church Avenue - Park Gate|Boarding at|2|Stop 1001|Central Station, City Centre"
                + "|Alighting at|4|Stop 1005|Canal Bridge, Southside", rows.get(0));
        assertEquals("Fare - €2.60|Fare for 3 to 4 stages", rows.get(1));
        // subList(4, 7) excludes its end, so it covers exactly the three fare category rows 4, 5
        // and 6.
        assertEquals("[Adult Cash|€2.60, Adult Leap|€2.00, Child Cash|€1.10]", rows.subList(4, 7).toString());
        assertEquals("Fares are single journey fares.\n\nChildren under 5 travel free with a fare-paying adult.", rows.get(7));

        ((ViewGroup) results(fare).getAdapter().getView(2, null, null)).getChildAt(0).performClick();
        // The first child of results row 2 starts a WebActivity whose WEBVIEW_URL extra is checked
        // here.
        assertEquals("http://www.leapcard.ie", started(fare, WebActivity.class).getStringExtra("WEBVIEW_URL"));
        // buttonLeft takes the animator back to child 0, the form.
        fare.findViewById(R.id.buttonLeft).performClick();
        assertEquals(0, animator(fare).getDisplayedChild());

        // A new boarding stop past the alighting one: cancelling the alighting picker leaves no alighting stop.
        picker = open(fare, R.id.cell_boarding_stop);
        // Row 8 of the unsearched boarding list [1012, 1011, 1010, 1001, …, 1006] is 1006. That
        // stop lies past the chosen alighting stop 1005.
        pick(page(picker).findViewById(R.id.stopResultsLV), 8, picker, fare);
        picker = open(fare, R.id.cell_alighting_stop);
        // Cancel returns no stop, so the alighting cell shows its validation text rather than
        // 1005.
        button(picker, "Cancel").performClick();
        returnResult(picker, fare);
        assertEquals("Stop 1006", ((TextView) fare.findViewById(R.id.cell_boarding_stop).findViewById(R.id.textStop1)).getText());
        assertEquals(fare.getString(R.string.farecalc_alightingstop_validation_err), text(fare.findViewById(R.id.cell_alighting_stop)));
    }

    /**
     * Picks the route 7 inbound stops by tapping map pins and balloons instead of list rows. It
     * then follows the results' timetable link.
     */
    @Test
    public void stopsPickedOnTheMapAndMinimumFareTimetableLink() {
        FareCalculatorActivity fare = Robolectric.buildActivity(FareCalculatorActivity.class).setup().get();
        pickRoute(fare, "7");
        RouteListForResultActivity picker = open(fare, R.id.cell_bus_direction);
        picker.findViewById(R.id.buttonInbound).performClick();
        returnResult(picker, fare);
        picker = open(fare, R.id.cell_boarding_stop);
        // The filtered boarding stops are a static list filled by the stop load; the test waits
        // for it before reading a stop to tap.
        waitFor(() -> ZalviRaHelper.fareCalcRouteListFilteredBoardingStops != null);
        pickOnMap(picker, ZalviRaHelper.fareCalcRouteListFilteredBoardingStops.get(0), fare);
        picker = open(fare, R.id.cell_alighting_stop);
        // Index 1 of the alighting list is the second stop after the boarding one.
        pickOnMap(picker, ZalviRaHelper.fareCalcRouteListFilteredAlightingStops.get(1), fare);

        List<String> rows = calculate(fare);
        assertEquals("Route 7|Stages (1)|Point Square - University Road|Boarding at|1|Stop 1033|Point Square, Docklands"
                + "|Alighting at|2|Stop 1010|Quay Road, Northside", rows.get(0));
        // The timetable link in results row 2 starts TimetablesActivity with the route number as
        // ROUTE_NUMBER.
        results(fare).getAdapter().getView(2, null, null).findViewById(R.id.timetableLinkText).performClick();
        assertEquals("7", started(fare, TimetablesActivity.class).getStringExtra("ROUTE_NUMBER"));
    }

    /**
     * N4 is a flat-fare route: direction and stops are marked "Not required" and calculate works
     * with the route alone. Clear then empties every cell.
     */
    @Test
    public void flatFareRouteNeedsNoStopsAndClearEmptiesTheForm() {
        FareCalculatorActivity fare = Robolectric.buildActivity(FareCalculatorActivity.class).setup().get();
        pickRoute(fare, "N4");
        // Each cell is checked for its "Not required" text and then tapped.
        for (int cell : new int[] {R.id.cell_bus_direction, R.id.cell_boarding_stop, R.id.cell_alighting_stop}) {
            assertEquals("Not required", ((TextView) fare.findViewById(cell).findViewById(R.id.textDefault)).getText());
            tap(fare.findViewById(cell));
        }
        // None of them opens the picker.
        assertNull(shadowOf(fare).getNextStartedActivity());

        List<String> rows = calculate(fare);
        // pickRoute lowercases the typed text for the route label, so "N4" shows as "Route n4".
        assertEquals("Route n4|Nitelink Central Station - Orchard Lane", rows.get(0));
        assertEquals("Fare - €6.60|Fare for Any distance\nNitelink flat fare", rows.get(1));
        // Back leaves the results before the form is cleared.
        fare.onBackPressed();

        // Clear puts every cell back to its validation text, as checked below.
        button(fare, "Clear").performClick();
        // Each entry is a cell id, the validation text it should show, and the help text its
        // button opens.
        int[][] cells = {{R.id.cell_bus_route, R.string.farecalc_route_validation_err, R.string.farecalc_btn_route_help},
                {R.id.cell_bus_direction, R.string.farecalc_direction_validation_err, R.string.farecalc_btn_direction_help},
                {R.id.cell_boarding_stop, R.string.farecalc_boardingstop_validation_err, R.string.farecalc_btn_boardingstop_help},
                {R.id.cell_alighting_stop, R.string.farecalc_alightingstop_validation_err, R.string.farecalc_btn_alightingstop_help}};
        // The help button is child 1 of the cell's parent. dialogMessage reads the help text from
        // the latest dialog and dismisses it.
        for (int[] c : cells) {
            View cell = fare.findViewById(c[0]);
            assertEquals(fare.getString(c[1]), text(cell));
            ((ViewGroup) cell.getParent()).getChildAt(1).performClick();
            assertEquals(fare.getString(c[2]), dialogMessage());
        }

        // buttonRight shows the information page inside this activity; its title and the URL
        // loaded in its WebView are checked.
        fare.findViewById(R.id.buttonRight).performClick();
        assertEquals("Information", ((TextView) fare.findViewById(R.id.textview)).getText());
        assertEquals("http://www.zalvira.ie/en/Fare-Calculator/How-to-use/", shadowOf(fare.<android.webkit.WebView>findViewById(R.id.webview)).getLastLoadedUrl());
    }

    /**
     * Serves an answer containing an accented name from each of three services in turn. These are
     * the route list, the route's stops and the fare. The test checks that the name shows intact.
     * A service with no fare must then show its error message as a toast.
     */
    @Test
    public void accentedNamesAcrossTheAnswersFirst1kReadWhole() throws Exception {
        FareCalculatorActivity fare = Robolectric.buildActivity(FareCalculatorActivity.class).setup().get();

        // The route list: the picked route's direction reads whole.
        String url = ZalviRaHelper.rtpiGetRoutesIncNiteLink_MobileFareCalcUrl;
        // The served route list has a single route, so searching "45" leaves exactly the one row
        // pickRoute requires.
        ZalviRaHelper.rtpiGetRoutesIncNiteLink_MobileFareCalcUrl = Screens.serveAcross1k(soap("GetRoutesIncNiteLink_MobileFareCalc", "<Route><Number>45</Number>"
                + "<IsStaged>true</IsStaged><OutboundPattern>45:O</OutboundPattern><OutboundFrom>Dún Laoghaire</OutboundFrom><OutboundTowards>Park Gate</OutboundTowards>"
                + "</Route>"));
        // The URL is restored in finally even if pickRoute fails, so the other tests see the
        // original.
        try {
            pickRoute(fare, "45");
        } finally {
            ZalviRaHelper.rtpiGetRoutesIncNiteLink_MobileFareCalcUrl = url;
        }
        RouteListForResultActivity picker = open(fare, R.id.cell_bus_direction);
        assertEquals("From Dún Laoghaire To\nPark Gate", ((Button) picker.findViewById(R.id.buttonOutbound)).getText());
        picker.findViewById(R.id.buttonOutbound).performClick();
        returnResult(picker, fare);

        // The route's stops: the boarding list shows the accented address whole.
        url = ZalviRaHelper.rtpiGetStopDataByRouteAndDirection_MobileFareCalcUrl;
        // The stop answer is served only while the boarding picker loads; the alighting picker
        // below is opened after the URL is restored.
        ZalviRaHelper.rtpiGetStopDataByRouteAndDirection_MobileFareCalcUrl = Screens.serveAcross1k(soap("GetStopDataByRouteAndDirection_MobileFareCalc",
                "<Stop><StopNumber>1001</StopNumber><Latitude>53.2944</Latitude><Longitude>-6.1339</Longitude><Route>45</Route><Direction>O</Direction>"
                + "<Address>Dún Laoghaire Pier</Address><Location>Harbour</Location><StageNumber>1</StageNumber><IsStagePoint>false</IsStagePoint></Stop>"
                + "<Stop><StopNumber>1002</StopNumber><Latitude>53.2950</Latitude><Longitude>-6.1400</Longitude><Route>45</Route><Direction>O</Direction>"
                + "<Address>Park Gate</Address><Location>Harbour</Location><StageNumber>2</StageNumber><IsStagePoint>false</IsStagePoint></Stop>"));
        try {
            picker = open(fare, R.id.cell_boarding_stop);
            ListView stops = picker.findViewById(R.id.stopResultsLV);
            waitFor(() -> stops.getAdapter() != null);
            // The row is read through text, which joins the label, the stop number and "Address,
            // Location".
            assertEquals("Stop|1001|Dún Laoghaire Pier, Harbour", text(stops.getAdapter().getView(0, null, stops)));
            pick(stops, 0, picker, fare);
        } finally {
            ZalviRaHelper.rtpiGetStopDataByRouteAndDirection_MobileFareCalcUrl = url;
        }
        picker = open(fare, R.id.cell_alighting_stop);
        pick(page(picker).findViewById(R.id.stopResultsLV), 0, picker, fare);

        // The fare: its note reads whole.
        url = ZalviRaHelper.fareCalcUrl;
        // The fare URL is the served base plus a path with four %s slots, taking the same shape as
        // the value it replaces.
        ZalviRaHelper.fareCalcUrl = Screens.serveAcross1k("<FareCalculation><Fares><Fare><Cost>1.70</Cost><FareCategoryName>Adult Cash</FareCategoryName>"
                + "<OuterSuburbanDetails>1 to 2 stages</OuterSuburbanDetails></Fare></Fares><FareNotes><Note>Dún Laoghaire fares include the harbour levy.</Note>"
                + "</FareNotes></FareCalculation>") + "/api/FareCalculateService/%s/%s/%s/%s?format=xml";
        List<String> rows;
        try {
            rows = calculate(fare);
        } finally {
            ZalviRaHelper.fareCalcUrl = url;
        }
        // The fare note is the last row of the results.
        assertEquals("Dún Laoghaire fares include the harbour levy.", rows.get(rows.size() - 1));

        // An answer with no fare: its error message shows, and the form keeps its menu and info buttons.
        fare.findViewById(R.id.buttonLeft).performClick();
        // The toast count is recorded first, so the wait below ends only on a toast shown after
        // this calculate.
        int toasts = ShadowToast.shownToastCount();
        ZalviRaHelper.fareCalcUrl = Screens.serveAcross1k("<FareCalculation><ErrorMessage>No fare is set between Dún Laoghaire stops.</ErrorMessage>"
                + "</FareCalculation>") + "/api/FareCalculateService/%s/%s/%s/%s?format=xml";
        try {
            button(fare, fare.getString(R.string.farecalc_calculate_your_fare)).performClick();
            waitFor(() -> ShadowToast.shownToastCount() > toasts);
        } finally {
            ZalviRaHelper.fareCalcUrl = url;
        }
        assertEquals("No fare is set between Dún Laoghaire stops.", ShadowToast.getTextOfLatestToast());
        // With no fare, the animator stays on child 0, the form, and the info button stays
        // visible.
        assertEquals(0, animator(fare).getDisplayedChild());
        assertEquals(View.VISIBLE, fare.findViewById(R.id.buttonRight).getVisibility());
    }

    /**
     * Taps one pixel inside the view's top left corner.
     */
    private static void tap(View v) {
        Screens.tap(v, 1, 1);
    }

    /**
     * Taps a form cell and returns the picker activity that the tap starts.
     */
    private static RouteListForResultActivity open(FareCalculatorActivity fare, int cell) {
        tap(fare.findViewById(cell));
        return next(fare, RouteListForResultActivity.class);
    }

    /**
     * Opens the route picker, waits for the route list, filters by the typed text and requires
     * exactly one match. It picks that row and checks that the route cell shows it.
     */
    private static void pickRoute(FareCalculatorActivity fare, String typed) {
        RouteListForResultActivity picker = open(fare, R.id.cell_bus_route);
        ListView routes = picker.findViewById(R.id.resultsLV);
        waitFor(() -> routes.getAdapter() != null);
        ((EditText) picker.findViewById(R.id.searchtext)).setText(typed);
        assertEquals(1, routes.getAdapter().getCount());
        pick(routes, 0, picker, fare);
        assertEquals("Route " + typed.toLowerCase(), ((TextView) fare.findViewById(R.id.textRoute)).getText());
    }

    /**
     * Takes the next activity started from the given activity and checks its class. If nothing was
     * started, the intent is null and getComponent throws.
     */
    private static Intent started(Activity from, Class<?> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Clicks the row, which sets the picker's result, then returns that result to the form.
     */
    private static void pick(AdapterView<?> list, int position, Activity picker, Activity fare) {
        list.performItemClick(null, position, position);
        returnResult(picker, fare);
    }

    /** Shows the page's stops on the map, taps the stop's pin, then its balloon's select link. */
    private static void pickOnMap(RouteListForResultActivity picker, Stop stop, FareCalculatorActivity fare) {
        // Switches the picker's current page to the map.
        page(picker).findViewById(R.id.buttonShowMap).performClick();
        SupportMapFragment fragment = (SupportMapFragment) picker.getSupportFragmentManager().findFragmentById(R.id.mapFragment);
        GoogleMap[] map = new GoogleMap[1];
        // The callback stores the map in a one-element array because a lambda can only assign to
        // an effectively final variable. idleMainLooper runs the queued callback.
        fragment.getMapAsync(m -> map[0] = m);
        ShadowLooper.idleMainLooper();
        LatLng at = new LatLng(Double.parseDouble(stop._latitude), Double.parseDouble(stop._longitude));
        Point pin = map[0].getProjection().toScreenLocation(at);
        // Tapping 5 px above the pin's point lands on the pin's body, which opens its balloon.
        Screens.tap(fragment.getView(), pin.x, pin.y - 5);
        // The shown balloon view is read from the map view's tag.
        View balloon = (View) fragment.getView().getTag();
        assertEquals("Stop " + stop._stopNumber, ((TextView) balloon.findViewById(R.id.balloon_item_title)).getText());
        View select = balloon.findViewById(R.id.balloon_view_fare_calc_action);
        // The pin's screen point is read again because the view may have moved when the marker was
        // tapped.
        pin = map[0].getProjection().toScreenLocation(at);
        // The tap lands inside the select link. MapLayoutWrapper places the balloon's top left
        // corner at (pin.x − width/2, pin.y − 22dp − height), and the link's offset plus 1 is
        // added to that. Example: pin (300, 400), balloon 200×100, 22dp = 44 px, link at (10, 60).
        // That puts the origin at (200, 256) and the tap at (211, 317), which the wrapper moves
        // back to (11, 61).
        Screens.tap(picker.findViewById(R.id.mapLayoutWrapper), pin.x - balloon.getWidth() / 2f + select.getLeft() + 1,
                pin.y - BaseMapActivity.getPixelsFromDp(picker, 22) - balloon.getHeight() + select.getTop() + 1);
        returnResult(picker, fare);
    }

    /**
     * Presses calculate on an incomplete form and checks that the dialog shows the expected
     * validation text.
     */
    private static void assertCalculateSays(FareCalculatorActivity fare, int message) {
        button(fare, fare.getString(R.string.farecalc_calculate_your_fare)).performClick();
        assertEquals(fare.getString(message), dialogMessage());
    }

    /**
     * Reads the message of the latest dialog and dismisses the dialog, so that it is no longer
     * shown when the next step runs.
     */
    private static String dialogMessage() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        return message;
    }

    /** Calculates; gives the shown texts of each row of the results. */
    private static List<String> calculate(FareCalculatorActivity fare) {
        button(fare, fare.getString(R.string.farecalc_calculate_your_fare)).performClick();
        // The animator's child 1 is the results list; calculate switches to it only once the fare
        // has loaded.
        waitFor(() -> animator(fare).getDisplayedChild() == 1);
        List<String> rows = new ArrayList<>();
        ListView results = results(fare);
        // Each row view is built with the list as its parent and flattened by text.
        for (int i = 0; i < results.getAdapter().getCount(); i++) rows.add(text(results.getAdapter().getView(i, null, results)));
        return rows;
    }

    /**
     * The ViewAnimator is the last child of the form's main layout.
     */
    private static ViewAnimator animator(FareCalculatorActivity fare) {
        ViewGroup main = fare.findViewById(R.id.farecalc_main_layout);
        return (ViewAnimator) main.getChildAt(main.getChildCount() - 1);
    }

    private static ListView results(FareCalculatorActivity fare) {
        return (ListView) animator(fare).getChildAt(1);
    }

    /**
     * The picker's pages, among them the route list, the stops and the map, are children of the
     * animator that is the first child of routes_list_layout. The page currently shown is
     * returned.
     */
    private static View page(RouteListForResultActivity picker) {
        return ((ViewAnimator) ((ViewGroup) picker.findViewById(R.id.routes_list_layout)).getChildAt(0)).getCurrentView();
    }

    /** The button that shows the label, as the user finds it. */
    private static View button(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches text ignoring case and by containment. The next line keeps
        // only Buttons whose text equals the label exactly. get(0) throws if none is left.
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(v -> !(v instanceof Button) || !((Button) v).getText().toString().equals(label));
        return found.get(0);
    }

    /**
     * Gives the stop numbers of the list's items in list order, formatted as by List.toString,
     * such as "[1001, 1002]".
     */
    private static String numbers(ListView stops) {
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < stops.getAdapter().getCount(); i++) numbers.add(((Stop) stops.getAdapter().getItem(i))._stopNumber);
        return numbers.toString();
    }

    /** The shown texts under the view, joined by "|"; lists inside are left out. */
    private static String text(View v) {
        // A view that is not visible, or any AdapterView, contributes nothing. Its empty string is
        // dropped below, so a hidden view adds no "|".
        if (v.getVisibility() != View.VISIBLE || v instanceof AdapterView) return "";
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        List<String> texts = new ArrayList<>();
        // The loop also requires a ViewGroup, so a view that is neither a TextView nor a ViewGroup
        // gives "".
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts.add(text(((ViewGroup) v).getChildAt(i)));
        texts.removeIf(String::isEmpty);
        return String.join("|", texts);
    }
}
