/*
 * Robolectric tests walk the route planner screen: choosing From and To from a stop list or a
 * favourite, running the search and reading each plan row's description. They also check the
 * plan's map page, saving a favourite and clearing the form. The helpers all work on the rp field,
 * which each test sets before calling findStop, search, mapFragment, onMap or at. onMap projects a
 * coordinate through the map and tests that it falls inside the map view's bounds. Service answers
 * come from ZalviRaHelper URLs, and the test that swaps the plans URL restores it in a finally
 * block.
 */
package com.zalvira.wearei3.activities;

import static com.zalvira.wearei3.Screens.soap;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Point;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.zalvira.wearei3.FavouritesDbAdapter;
import com.zalvira.wearei3.R;
import com.zalvira.wearei3.Screens;
import com.zalvira.wearei3.ZalviRaHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The route planner: From and To by stop list or favourite, the plan's legs, its map, saving and clearing. */
@RunWith(RobolectricTestRunner.class)
public class RoutePlannerTest {

    /**
     * The two rows expected from 1030 to 1007: a bus to the change stop 1010, then a bus on to
     * 1007; three tests check against it.
     */
    static final List<String> PLAN_1030_1007 = asList(
            "Take bus (7 Towards Point Square): from University Road, Northwest, Stop 1030 to Quay Road, Northside, Stop 1010",
            "Take bus (15 Towards Park Gate): from Quay Road, Northside, Stop 1010 to Park Gate, Riverside, Stop 1007");

    RoutePlannerActivity rp;

    @Before
    public void reset() {
        // RTPI's stop search may have left a filter (StopListActivity reads it when it loads).
        ZalviRaHelper.stopListSearchText = "";
    }

    @Test
    public void plansAJourneyFromTheDrawer() {
        RTPIActivity rtpi = Robolectric.buildActivity(RTPIActivity.class).setup().get();
        // Drawer item 1 opens the route planner.
        shadowOf((ListView) rtpi.findViewById(R.id.drawerListView)).performItemClick(1);
        rp = Screens.next(rtpi, RoutePlannerActivity.class);

        // Searching with no start chosen shows a dialog instead of searching.
        rp.rpSearchButtonClick(null);
        assertEquals("Please select your starting point", message());
        rp.rpFromButtonClick(null);
        // In the From and To dialogs, item 0 leads to the stop list (completed by findStop) and
        // item 1 to the favourites.
        choose(0);
        findStop("1030");
        assertEquals("(Stop 1030) University Road, Northwest", text(rp.findViewById(R.id.rpFromButton)));
        rp.rpSearchButtonClick(null);
        assertEquals("Please select your destination", message());
        rp.rpToButtonClick(null);
        choose(0);
        findStop("1007");
        assertEquals("(Stop 1007) Park Gate, Riverside", text(rp.findViewById(R.id.rpToButton)));
        assertEquals(PLAN_1030_1007, search());
        assertEquals("University Road, Northwest, Stop Number 1030", text(rp.findViewById(R.id.rp_from_subtitle)));

        // On the plan page the right button saves the destination as a favourite, and a second
        // press reports it as already saved.
        rp.buttonRightClick(null);
        assertEquals("Stop 1007 has been added to your favourites.", message());
        rp.buttonRightClick(null);
        assertEquals("Stop 1007 has already been added to your favourites.", message());

        // The change stop's pin, then its balloon, which opens the stop's departures.
        rp.buttonShowOnMapClick(null);
        View mapView = mapFragment().getView();
        // Change stop 1010's coordinates; the tap lands 5 px above the pin's anchor, on its image.
        Point pin = at(53.354, -6.258);
        Screens.tap(mapView, pin.x, pin.y - 5);
        // The balloon is held as the map fragment view's tag.
        View balloon = (View) mapView.getTag();
        assertEquals("Stop 1010", text(balloon.findViewById(R.id.balloon_item_title)));
        pin = at(53.354, -6.258); // the map centred on the pin; the balloon sits 22dp above it
        // 22 dp is turned into pixels with the display density, then half the balloon's height is
        // added to reach its centre.
        Screens.tap(rp.findViewById(R.id.mapLayoutWrapper), pin.x, pin.y - 22 * rp.getResources().getDisplayMetrics().density - balloon.getHeight() / 2f);
        RTPIActivity details = Screens.next(rp, RTPIActivity.class);
        assertEquals("Stop 1010", text(details.findViewById(R.id.rtpi_title)));
        // The results list and its empty view share this parent; the test waits for either, since
        // the stop may have no departures.
        View departures = (View) details.findViewById(R.id.resultsLV).getParent();
        Screens.waitFor(() -> departures.findViewById(R.id.resultsLV).isShown() || departures.findViewById(R.id.empty).isShown());

        // Two presses of the left button lead back to the form, where Clear resets both buttons to
        // "Enter stop".
        rp.buttonLeftClick(null);
        rp.buttonLeftClick(null);
        rp.rpClearButtonClick(null);
        assertEquals("Enter stop", text(rp.findViewById(R.id.rpFromButton)));
        assertEquals("Enter stop", text(rp.findViewById(R.id.rpToButton)));

        // From through its button's "use a favourite", To through the favourites page.
        ListView favourites = rp.findViewById(R.id.rpFavList);
        rp.rpFromButtonClick(null);
        choose(1);
        // Choosing the favourites option switches the screen to a page titled "Select Favourite",
        // whose rows set From.
        assertEquals("Select Favourite", text(rp.findViewById(R.id.textview)));
        shadowOf(favourites).performItemClick(0);
        // The right button here opens the general "Favourites" page, where a row's dialog option 1
        // sets it as To.
        rp.buttonRightClick(null);
        assertEquals("Favourites", text(rp.findViewById(R.id.textview)));
        shadowOf(favourites).performItemClick(1);
        choose(1);
        assertEquals("(Stop 1030) University Road, Northwest", text(rp.findViewById(R.id.rpFromButton)));
        assertEquals("(Stop 1007) Park Gate, Riverside", text(rp.findViewById(R.id.rpToButton)));
        assertEquals(PLAN_1030_1007, search());

        rp.buttonLeftClick(null);
        // The info button loads the planner's help page into the screen's WebView.
        rp.onInfoButtonClick(null);
        assertEquals("http://www.zalvira.ie/en/Route-Planner/Route-Planner-Help/",
                shadowOf((WebView) rp.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void showsAWalkBetweenBusesAndSaysWhenThereIsNoPlan() throws Exception {
        rp = Robolectric.buildActivity(RoutePlannerActivity.class).setup().get();
        rp.rpFromButtonClick(null);
        choose(0);
        findStop("1030");
        rp.rpToButtonClick(null);
        choose(0);
        findStop("1025");
        // A walking stage between two buses is listed as its own row with its distance.
        assertEquals(asList(
                "Take bus (7 Towards Point Square): from University Road, Northwest, Stop 1030 to Point Square, Docklands, Stop 1033",
                "Walk approximately 296 metres from Point Square, Docklands, Stop 1033 to Harbour Road, Eastport, Stop 1024",
                "Take bus (46a Towards Sea View): from Harbour Road, Eastport, Stop 1024 to Sea View, Eastport, Stop 1025"), search());

        // The map fits the whole plan, drawn first and again once the map has its size.
        rp.buttonShowOnMapClick(null);
        // Both ends of the plan must project inside the map view's bounds.
        assertTrue(onMap(53.36, -6.28) && onMap(53.337, -6.23));
        rp.buttonLeftClick(null);
        // Leaving the map page and opening it again must fit the plan again.
        rp.buttonShowOnMapClick(null);
        assertTrue(onMap(53.36, -6.28) && onMap(53.337, -6.23));

        // A shorter plan's map fits its own pins only, not the last plan's end.
        rp.buttonLeftClick(null);
        rp.buttonLeftClick(null);
        rp.rpToButtonClick(null);
        choose(0);
        findStop("1010");
        // With To moved to the change stop, the plan is the first bus alone.
        assertEquals(asList(PLAN_1030_1007.get(0)), search());
        rp.buttonShowOnMapClick(null);
        assertTrue(onMap(53.36, -6.28) && onMap(53.354, -6.258));
        // The earlier plan's end must now lie outside the view.
        assertFalse(onMap(53.337, -6.23));

        rp.buttonLeftClick(null);
        rp.buttonLeftClick(null);
        rp.rpToButtonClick(null);
        choose(0);
        findStop("1041");
        // There is no plan to 1041: the rows are empty, the empty view shows its message and the
        // map button is hidden.
        assertEquals(asList(), search());
        assertEquals(View.VISIBLE, rp.findViewById(R.id.empty).getVisibility());
        assertEquals("No results found.", text(rp.findViewById(R.id.empty)));
        assertEquals(View.GONE, rp.findViewById(R.id.buttonShowOnMap).getVisibility());

        // A bus towards an accented place, across the answer's first 1024 bytes, reads whole.
        rp.buttonLeftClick(null);
        // The plans URL is swapped and restored in finally before the assertion runs, so a failing
        // parse cannot leak the swapped URL into later tests.
        String url = ZalviRaHelper.rpGetRoutePlans;
        ZalviRaHelper.rpGetRoutePlans = Screens.serveAcross1k(soap("GetRoutePlans", "<RoutePlan><From>University Road, Northwest</From>"
                + "<To>Orchard Lane, Northfield</To><Options><Option><Id>1</Id><Stages><Stage><StepNo>0</StepNo><TravelMode>TakeBus</TravelMode>"
                + "<FromAddress>University Road, Northwest</FromAddress><FromStopNo>1030</FromStopNo><FromLatitude>53.36</FromLatitude>"
                + "<FromLongitude>-6.28</FromLongitude><FromStopType>BusStop</FromStopType><ToAddress>Orchard Lane, Northfield</ToAddress>"
                + "<ToStopNo>1041</ToStopNo><ToLatitude>53.395</ToLatitude><ToLongitude>-6.245</ToLongitude><ToStopType>BusStop</ToStopType>"
                + "<EarthDistance>4537</EarthDistance><Routes><Route><Number>75:O</Number><SeqNumber>1</SeqNumber><Towards>Dún Laoghaire</Towards>"
                + "</Route></Routes></Stage></Stages></Option></Options></RoutePlan>"));
        List<String> plan;
        try {
            plan = search();
        } finally {
            ZalviRaHelper.rpGetRoutePlans = url;
        }
        // The route number "75:O" shows as "75": the part from the colon on is not shown.
        assertEquals(asList("Take bus (75 Towards Dún Laoghaire): from University Road, Northwest, Stop 1030 to Orchard Lane, Northfield, Stop 1041"), plan);
    }

    @Test
    public void aFavouritePickedInThePlannerIsSavedAgainWithItsCoordinates() {
        rp = Robolectric.buildActivity(RoutePlannerActivity.class).setup().get();
        // Adds favourite 1030 with its coordinates straight into the favourites database before it
        // is picked in the planner.
        FavouritesDbAdapter db = new FavouritesDbAdapter(rp);
        db.open();
        db.createFavourite(1030, "University Road, Northwest", "53.36", "-6.28");
        ListView favourites = rp.findViewById(R.id.rpFavList);
        rp.rpFromButtonClick(null);
        choose(1);
        shadowOf(favourites).performItemClick(0);
        // Removed meanwhile (e.g. on the RTPI favourites page), then saved again from the plan page.
        db.deleteFavourite(favourites.getAdapter().getItemId(0));
        rp.rpToButtonClick(null);
        choose(0);
        findStop("1007");
        assertEquals(PLAN_1030_1007, search());
        // Saving from the plan page must store the coordinates that were picked with the
        // favourite, not lose them.
        rp.buttonRightClick(null);
        Cursor saved = db.fetchFavouriteByStopNumber(1030);
        assertEquals("53.36", saved.getString(saved.getColumnIndex(FavouritesDbAdapter.KEY_LAT)));
        assertEquals("-6.28", saved.getString(saved.getColumnIndex(FavouritesDbAdapter.KEY_LNG)));
    }

    /**
     * Text of the message in the most recent dialog.
     */
    static String message() {
        return text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message));
    }

    /**
     * Clicks an item of the most recent AlertDialog's list.
     */
    static void choose(int item) {
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(item);
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /**
     * Waits for at least one row, since clicking row 0 needs one, and relies on the typed number
     * filtering the list so that row 0 is the wanted stop; the stop list's result is then handed
     * back to rp.
     */
    void findStop(String number) {
        StopListActivity list = Screens.next(rp, StopListActivity.class);
        ListView stops = list.findViewById(R.id.resultsLV);
        Screens.waitFor(() -> stops.getAdapter() != null && stops.getAdapter().getCount() > 0);
        ((EditText) list.findViewById(R.id.searchtext)).setText(number);
        shadowOf(stops).performItemClick(0);
        Screens.returnResult(list, rp);
    }

    /**
     * Waits for either the rows or the empty view; the loop reads the adapter only while the rows
     * are visible, so no results gives an empty list.
     */
    List<String> search() {
        rp.rpSearchButtonClick(null);
        ListView rows = rp.findViewById(R.id.resultsLV);
        Screens.waitFor(() -> rows.getVisibility() == View.VISIBLE || rp.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        List<String> texts = new ArrayList<>();
        for (int i = 0; rows.getVisibility() == View.VISIBLE && i < rows.getAdapter().getCount(); i++) {
            texts.add(text(rows.getAdapter().getView(i, null, rows).findViewById(R.id.item_description)));
        }
        return texts;
    }

    SupportMapFragment mapFragment() {
        // Runs pending main-thread work first so the map fragment is attached when it is looked
        // up.
        ShadowLooper.idleMainLooper();
        return (SupportMapFragment) rp.getSupportFragmentManager().findFragmentById(R.id.mapFragment);
    }

    boolean onMap(double lat, double lng) {
        View map = mapFragment().getView();
        Point p = at(lat, lng);
        // Bounds are inclusive, so a point on the view's edge counts as on the map.
        return p.x >= 0 && p.x <= map.getWidth() && p.y >= 0 && p.y <= map.getHeight();
    }

    Point at(double lat, double lng) {
        // A one-element array lets the callback store the map, since a lambda can only capture
        // effectively final variables; idling the looper runs the callback before map[0] is read.
        GoogleMap[] map = new GoogleMap[1];
        mapFragment().getMapAsync(m -> map[0] = m);
        ShadowLooper.idleMainLooper();
        return map[0].getProjection().toScreenLocation(new LatLng(lat, lng));
    }
}
