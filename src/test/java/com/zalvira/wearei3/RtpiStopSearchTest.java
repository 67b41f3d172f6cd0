/*
 * Tests how the RTPI screen finds a stop through StopListActivity, by number or by address, and
 * shows its live departures. It also provides static helpers that RtpiFavouritesTest imports.
 * These find views by text and flatten list rows into "text|text|" strings. They also open the
 * stop list the RTPI screen has just started, type a filter, pick the first row and hand the
 * result back, then wait for details or the empty message. Static ZalviRaHelper fields carry state
 * between screens, so reset clears them, and tests that swap the departure service's URL restore
 * it in finally.
 */
package com.zalvira.wearei3;

import static com.zalvira.wearei3.Screens.soap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalvira.wearei3.activities.RTPIActivity;
import com.zalvira.wearei3.activities.RoutePlannerActivity;
import com.zalvira.wearei3.activities.StopListActivity;
import com.zalvira.wearei3.activities.StopMapActivity;
import com.zalvira.wearei3.dataobjects.Stop;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Live departures for a stop found by number or by address (stop list, details, refresh, back). */
@RunWith(RobolectricTestRunner.class)
public class RtpiStopSearchTest {

    @Before
    public void reset() {
        // Cached stop lists, filter text, selected stop and previous view go back to their empty
        // values, so each test starts as a fresh app would.
        ZalviRaHelper.allStopsList = null;
        ZalviRaHelper.rpAllStopsList = null;
        ZalviRaHelper.stopListSearchText = "";
        ZalviRaHelper.selectedRTPIStop = null;
        ZalviRaHelper.RTPIpreviousView = 0;
    }

    /** The visible view whose text holds the given text (the last one found). */
    static View view(Activity a, String text) {
        return view(a.getWindow().getDecorView(), text);
    }

    /**
     * findViewsWithText collects views whose text contains the given text, ignoring case; the last
     * match is returned, and no match throws IndexOutOfBoundsException.
     */
    static View view(View root, String text) {
        ArrayList<View> out = new ArrayList<>();
        root.findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
        return out.get(out.size() - 1);
    }

    /** Each row's visible, non-empty texts, joined by "|". */
    static List<String> rows(Activity a, int listId) {
        ListView lv = a.findViewById(listId);
        List<String> rows = new ArrayList<>();
        // Header views are skipped, and a hidden list yields an empty list at once. getView with a
        // null convertView builds each row anew, so rows off screen are read too.
        for (int i = lv.getHeaderViewsCount(); lv.getVisibility() == View.VISIBLE && i < lv.getAdapter().getCount(); i++) rows.add(texts(lv.getAdapter().getView(i, null, lv)));
        return rows;
    }

    private static String texts(View v) {
        // A visible, non-empty TextView gives its text plus "|"; for example, a row holding
        // "Stop", "1020" and "Western Road, Westbury" gives "Stop|1020|Western Road, Westbury|".
        if (v instanceof TextView) return v.getVisibility() == View.VISIBLE && ((TextView) v).length() > 0 ? ((TextView) v).getText() + "|" : "";
        String s = "";
        // Children are visited in order; a view that is neither text nor group adds nothing.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
        return s;
    }

    static StopListActivity openList(Activity from) {
        StopListActivity list = Screens.next(from, StopListActivity.class);
        // The stop list fills its adapter after loading its stops, so rows are not read until an
        // adapter exists.
        Screens.waitFor(() -> ((ListView) list.findViewById(R.id.resultsLV)).getAdapter() != null);
        return list;
    }

    static void type(StopListActivity list, String typed) {
        ((EditText) list.findViewById(R.id.searchtext)).setText(typed);
    }

    /** Types the text, picks the first row and hands the choice back to the RTPI screen. */
    static void pick(StopListActivity list, String typed, RTPIActivity rtpi) {
        type(list, typed);
        // Item 0 is the first row left by the filter just typed.
        shadowOf((ListView) list.findViewById(R.id.resultsLV)).performItemClick(0);
        Screens.returnResult(list, rtpi);
    }

    static void waitForDetails(RTPIActivity rtpi) {
        // Either details or the empty message ends the wait, so a stop with no departures also
        // counts as loaded.
        Screens.waitFor(() -> rtpi.findViewById(R.id.infolayout).isShown() || rtpi.findViewById(R.id.empty).isShown());
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void byStopNumberAndByAddressShowsDeparturesRefreshesAndGoesBack() throws IOException {
        RTPIActivity rtpi = Robolectric.buildActivity(RTPIActivity.class).setup().get();
        view(rtpi, "Stop number").performClick();
        StopListActivity list = openList(rtpi);
        // The unfiltered list holds 23 stops; typing "102" leaves 6.
        assertEquals(23, rows(list, R.id.resultsLV).size());
        type(list, "102");
        assertEquals(6, rows(list, R.id.resultsLV).size());
        assertEquals("Stop|1020|Western Road, Westbury|", rows(list, R.id.resultsLV).get(0));
        pick(list, "1020", rtpi);
        waitForDetails(rtpi);
        assertEquals("Stop 1020", text(rtpi, R.id.rtpi_title));
        assertEquals("Western Road, Westbury", text(rtpi, R.id.rtpi_subtitle));
        assertTrue(text(rtpi, R.id.rtpi_refreshdate).matches("Data Refreshed at \\d\\d:\\d\\d"));
        List<String> departures = rows(rtpi, R.id.resultsLV);
        assertTrue(departures.size() >= 6);
        // Each row is line, destination and either minutes or "Due".
        for (String row : departures) assertTrue(row, row.matches("46A\\|Sea View\\|(\\d+ mins|Due)\\|"));

        // The old adapter is kept so the wait ends only when the refresh installs a new one.
        ListAdapter before = ((ListView) rtpi.findViewById(R.id.resultsLV)).getAdapter();
        view(rtpi, "Refresh").performClick();
        Screens.waitFor(() -> ((ListView) rtpi.findViewById(R.id.resultsLV)).getAdapter() != before);
        assertTrue(rows(rtpi, R.id.resultsLV).get(0).startsWith("46A|Sea View|"));

        rtpi.findViewById(R.id.buttonLeft).performClick();
        list = openList(rtpi);
        // Going back reopens the list with the caller's search type: "1" after a number search,
        // "3" after an address search below.
        assertEquals("1", list.getIntent().getStringExtra("SEARCH_TYPE"));
        assertEquals(23, rows(list, R.id.resultsLV).size());
        view(list, "Cancel").performClick();
        Screens.returnResult(list, rtpi);
        // With no stop shown, the right button is labelled Favourites again.
        assertEquals("Favourites", text(rtpi, R.id.buttonRight_subtitle));

        view(rtpi, "Address").performClick();
        list = openList(rtpi);
        type(list, "zzz");
        // No match empties the rows and shows the empty view with its hint.
        assertTrue(rows(list, R.id.resultsLV).isEmpty() && list.findViewById(R.id.empty).isShown());
        assertEquals(list.getString(R.string.stops_noitems_hint), text(list, R.id.empty));
        type(list, "road");
        assertEquals(7, rows(list, R.id.resultsLV).size());
        pick(list, "quay", rtpi);
        waitForDetails(rtpi);
        assertEquals("Stop 1010", text(rtpi, R.id.rtpi_title));
        assertTrue(rows(rtpi, R.id.resultsLV).stream().anyMatch(r -> r.matches("15\\|(Park Gate|Church Avenue)\\|.*")));
        rtpi.findViewById(R.id.buttonLeft).performClick();
        list = openList(rtpi);
        assertEquals("3", list.getIntent().getStringExtra("SEARCH_TYPE"));

        // An accented destination across the answer's first 1024 bytes reads whole.
        String url = ZalviRaHelper.rtpiGetRealTimeStopDataUrl;
        // serveAcross1k counts the ASCII characters before "ú" and puts 1023 minus that count
        // spaces in front. The two UTF-8 bytes of "ú" then sit at offsets 1023 and 1024, across
        // the first 1024 bytes.
        ZalviRaHelper.rtpiGetRealTimeStopDataUrl = Screens.serveAcross1k(soap("GetRealTimeStopData_ForceLineNoteVisit", "<StopData>"
                + "<ServiceDelivery_ResponseTimestamp>2024-05-13T09:00:00+01:00</ServiceDelivery_ResponseTimestamp>"
                + "<MonitoredVehicleJourney_PublishedLineName>46A</MonitoredVehicleJourney_PublishedLineName>"
                + "<MonitoredVehicleJourney_DestinationName>Dún Laoghaire</MonitoredVehicleJourney_DestinationName>"
                + "<MonitoredCall_ExpectedDepartureTime>2024-05-13T09:05:00+01:00</MonitoredCall_ExpectedDepartureTime></StopData>"));
        try {
            pick(list, "western", rtpi);
            waitForDetails(rtpi);
        } finally {
            // Restored in finally, so a failed wait does not leave the static URL pointing at this
            // test's server for later tests.
            ZalviRaHelper.rtpiGetRealTimeStopDataUrl = url;
        }
        // The departure is five minutes after the answer's timestamp, 09:00 to 09:05, and the
        // destination keeps its accent.
        assertEquals(Arrays.asList("46A|Dún Laoghaire|5 mins|"), rows(rtpi, R.id.resultsLV));
    }

    @Test
    public void unknownStopNoStopAndFailedCallShowTheirMessages() {
        // A cached list that still holds a stop the operator no longer serves.
        ZalviRaHelper.allStopsList = new ArrayList<>(Arrays.asList(
                new Stop("1099", "BusStop", "53.35", "-6.26", "Old Depot, City Centre", "old depot, city centre"),
                new Stop("1020", "BusStop", "53.345", "-6.29", "Western Road, Westbury", "western road, westbury")));
        // The screen is built after the list is set, so the stop list uses this two-stop cache
        // rather than loading its own.
        RTPIActivity rtpi = Robolectric.buildActivity(RTPIActivity.class).setup().get();
        view(rtpi, "Stop number").performClick();
        pick(openList(rtpi), "1099", rtpi);
        waitForDetails(rtpi);
        assertEquals("Stop 1099", text(rtpi, R.id.rtpi_title));
        // A stop with no departures shows its title and the no-results message in place of the
        // list.
        assertTrue(rtpi.findViewById(R.id.empty).isShown());
        assertEquals(rtpi.getString(R.string.no_results), text(rtpi, R.id.empty));
        assertFalse(rtpi.findViewById(R.id.resultsLV).isShown());

        String url = ZalviRaHelper.rtpiGetRealTimeStopDataUrl;
        // A local address where the call fails, so the network error path runs.
        ZalviRaHelper.rtpiGetRealTimeStopDataUrl = "http://127.0.0.1:1/ZalviRaRTPIService.asmx";
        try {
            rtpi.findViewById(R.id.buttonLeft).performClick();
            // Earlier toasts are cleared so the wait ends only on one from this call.
            ShadowToast.reset();
            pick(openList(rtpi), "1020", rtpi);
            Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("City Transit: Error accessing the network", ShadowToast.getTextOfLatestToast());
        } finally {
            ZalviRaHelper.rtpiGetRealTimeStopDataUrl = url;
        }

        ZalviRaHelper.selectedRTPIStop = null;
        // A search type with no selected stop shows an error dialog rather than details.
        Robolectric.buildActivity(RTPIActivity.class, new Intent().putExtra("SEARCH_TYPE", 1)).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("No valid stop selected", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void searchWorksOnTheMapsStopsAndIgnoresTextTypedForAnotherCaller() {
        RTPIActivity rtpi = Robolectric.buildActivity(RTPIActivity.class).setup().get();
        view(rtpi, "Near me").performClick();
        // The map screen loads allStopsList itself; the wait below needs it loaded before going
        // back.
        StopMapActivity map = Screens.next(rtpi, StopMapActivity.class);
        Screens.waitFor(() -> ZalviRaHelper.allStopsList != null && !ZalviRaHelper.allStopsList.isEmpty());
        map.findViewById(R.id.buttonLeft).performClick();
        Screens.returnResult(map, rtpi);
        view(rtpi, "Address").performClick();
        StopListActivity list = openList(rtpi);
        type(list, "road");
        // The address search still finds 7 rows, so it works on the stops the map loaded.
        assertEquals(7, rows(list, R.id.resultsLV).size());
        pick(list, "1020", rtpi);
        waitForDetails(rtpi);

        RoutePlannerActivity planner = Robolectric.buildActivity(RoutePlannerActivity.class).setup().get();
        planner.findViewById(R.id.rpFromButton).performClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        // The route planner's first choice opens the stop list with all 23 rows, even though the
        // RTPI search left filter text behind.
        assertEquals(23, rows(openList(planner), R.id.resultsLV).size());
    }
}
