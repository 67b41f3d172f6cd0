/*
 * Checks the fare calculator's DropDownCell and the row adapters for route-plan stages and
 * departures. A single activity serves as the context for every view. The adapter tests fill a
 * row, then hand the same view back to getView for another item, to show that no text from the
 * earlier item survives the reuse.
 */
package com.zalvira.wearei3.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvira.wearei3.R;
import com.zalvira.wearei3.Screens;
import com.zalvira.wearei3.adapters.RTPIListArrayAdapter;
import com.zalvira.wearei3.adapters.RoutePlannerArrayAdapter;
import com.zalvira.wearei3.dataobjects.Stage;
import com.zalvira.wearei3.dataobjects.StopData;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

/** The fare calculator's drop-down cell, and the rows of the route plan and of the departures. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * One activity built per test instance, used as the context for cells, adapters and list
     * parents.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * A null text adds no attribute, so the cell is built with no text at all.
     */
    private DropDownCell cell(String text) {
        AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        if (text != null) attrs.addAttribute(android.R.attr.text, text);
        return new DropDownCell(activity, attrs.build());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void cellTakesItsLabelFromAStringOrLiteralTextAndATapWithoutBackground() {
        // An @string reference resolves to the resource text, a literal is kept as it is, and with
        // no text attribute the label is empty.
        assertEquals(activity.getString(R.string.farecalc_route_validation_err),
                text(cell("@string/farecalc_route_validation_err"), R.id.textDefault));
        assertEquals("Choose a stop", text(cell("Choose a stop"), R.id.textDefault));
        assertEquals("", text(cell(null), R.id.textDefault));

        DropDownCell cell = cell("Choose a stop");
        boolean[] clicked = {false};
        cell.setOnClickListener(v -> clicked[0] = true);
        // A tap at 5,5 inside the cell must reach its click listener.
        Screens.tap(cell, 5, 5);
        assertTrue(clicked[0]);
    }

    /**
     * A walk stage with a fixed start at stop 1012; only the destination's stop number and stop
     * type vary.
     */
    private static Stage walk(String toStopNo, String toStopType) {
        return new Stage("0", "Walk", "Main Street", "1012", "53.34", "-6.26", "BusStop",
                "Central Station", toStopNo, "53.35", "-6.25", toStopType, "120");
    }

    @Test
    public void recycledPlanRowShowsNoOtherStagesDirections() {
        RoutePlannerArrayAdapter adapter = new RoutePlannerArrayAdapter(activity, R.layout.list_item_stage,
                Arrays.asList(walk("1020", "BusStop"), walk("CNLLY", "TrainStation")));
        ListView parent = new ListView(activity);
        // A walk to a bus stop names both stops; 120 is given in metres.
        View row = adapter.getView(0, null, parent);
        assertEquals("Walk approximately 120 metres from Main Street, Stop 1012 to Central Station, Stop 1020",
                text(row, R.id.item_description));
        // Reused for a walk whose destination type is TrainStation, the row's description becomes
        // empty instead of keeping the first stage's text.
        adapter.getView(1, row, parent);
        assertEquals("", text(row, R.id.item_description));
    }

    private static StopData departure(String line, String expected) {
        // Every departure shares the 10:05 timestamp, and only the line and the expected time
        // vary.
        return new StopData("2024-05-01T10:05:00+01:00", line, "Park Gate", "true", "false", expected, "");
    }

    @Test
    public void recycledDepartureRowShowsNoOtherDeparturesTime() {
        RTPIListArrayAdapter adapter = new RTPIListArrayAdapter(activity, R.layout.list_item_rtpi, Arrays.asList(
                departure("15", "2024-05-01T10:12:00+01:00"), departure("7", "Wednesday 10:20 approx"), departure("46A", "")));
        ListView parent = new ListView(activity);
        View row = adapter.getView(0, null, parent);
        // 10:12 expected, measured against the 10:05 timestamp, gives 7 mins.
        assertEquals("7 mins", text(row, R.id.item_time));
        // Reused for a time that is not in the timestamp's format, the row shows the new line and
        // an empty time.
        adapter.getView(1, row, parent);
        assertEquals("7", text(row, R.id.item_bus));
        assertEquals("", text(row, R.id.item_time));

        // The row is filled with the first departure again, then reused for an empty time, which
        // also leaves the time blank.
        adapter.getView(0, row, parent);
        adapter.getView(2, row, parent);
        assertEquals("46A", text(row, R.id.item_bus));
        assertEquals("", text(row, R.id.item_time));
    }
}
