/*
 * Tests the RTPI screen's favourites under Robolectric. The first test adds two stops from their
 * details and checks the message for a repeated add. It then reorders, renames, deletes and opens
 * favourites through the long-press menu. The second test checks that destroying the screen closes
 * its favourites database. It borrows RtpiStopSearchTest's static helpers and reset, and uses
 * Screens to hand results between activities.
 */
package com.zalvira.wearei3;

import static com.zalvira.wearei3.RtpiStopSearchTest.openList;
import static com.zalvira.wearei3.RtpiStopSearchTest.pick;
import static com.zalvira.wearei3.RtpiStopSearchTest.rows;
import static com.zalvira.wearei3.RtpiStopSearchTest.text;
import static com.zalvira.wearei3.RtpiStopSearchTest.view;
import static com.zalvira.wearei3.RtpiStopSearchTest.waitForDetails;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalvira.wearei3.activities.RTPIActivity;
import com.zalvira.wearei3.activities.StopListActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Favourite stops: add the shown stop, list them, change them through the long-press menu, open one. */
@RunWith(RobolectricTestRunner.class)
public class RtpiFavouritesTest {

    private RTPIActivity rtpi;

    @Before
    public void reset() {
        // Calling the other class's @Before clears the static ZalviRaHelper state before the
        // activity is built, so a stop or view left by an earlier test cannot change what this
        // screen shows first.
        new RtpiStopSearchTest().reset();
        rtpi = Robolectric.buildActivity(RTPIActivity.class).setup().get();
    }

    private String addShownStop() {
        // Only meaningful once a stop's details are shown, which is why each call in the test
        // follows waitForDetails; the returned text is the message of the dialog the click opens.
        rtpi.findViewById(R.id.buttonRight).performClick();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Long-presses the row and picks the menu item; returns the menu's items. */
    private List<String> menu(int row, int item) {
        ListView favs = rtpi.findViewById(R.id.rtpiFavList);
        // Runs 100 ms of looper time so the list lays out its rows; getChildAt only reaches rows
        // that have been laid out as children.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        favs.getChildAt(row).performLongClick();
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        List<String> items = new ArrayList<>();
        // The labels are copied before the click, so the caller gets the menu as it was shown.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) items.add(menu.getAdapter().getItem(i).toString());
        shadowOf(menu).performItemClick(item);
        // Lets the chosen action (move, delete or the rename dialog) take effect before rows are
        // read.
        ShadowLooper.idleMainLooper();
        return items;
    }

    @Test
    public void addListChangeAndOpenFavourites() {
        view(rtpi, "Stop number").performClick();
        pick(openList(rtpi), "1020", rtpi);
        waitForDetails(rtpi);
        assertEquals("Stop 1020 has been added to your favourites.", addShownStop());
        // Adding the same stop again only changes the message; the favourites list later holds
        // just two rows.
        assertEquals("Stop 1020 has already been added to your favourites.", addShownStop());
        rtpi.findViewById(R.id.buttonLeft).performClick();
        pick(openList(rtpi), "1002", rtpi);
        waitForDetails(rtpi);
        assertEquals("Stop 1002 has been added to your favourites.", addShownStop());
        rtpi.findViewById(R.id.buttonLeft).performClick();
        // Opening and cancelling the stop list leaves the home with no stop shown, so the right
        // button then opens Favourites instead of adding one.
        StopListActivity list = openList(rtpi);
        view(list, "Cancel").performClick();
        Screens.returnResult(list, rtpi);

        rtpi.findViewById(R.id.buttonRight).performClick();
        assertEquals("Favourites", text(rtpi, R.id.textview));
        assertEquals(Arrays.asList("Stop 1020|Western Road, Westbury|", "Stop 1002|Bridge Street, City Centre|"), rows(rtpi, R.id.rtpiFavList));
        // Menu indexes are Delete 0, Rename 1, Move Up 2, Move Down 3, Cancel 4; Move Down on row
        // 0 puts 1002 first.
        assertEquals(Arrays.asList("Delete", "Rename", "Move Up", "Move Down", "Cancel"), menu(0, 3));
        assertEquals(Arrays.asList("Stop 1002|Bridge Street, City Centre|", "Stop 1020|Western Road, Westbury|"), rows(rtpi, R.id.rtpiFavList));
        // Move Up on the top row and then Move Down on the bottom row leave the order unchanged,
        // as the next check shows.
        menu(0, 2);
        menu(1, 3);
        assertEquals("Stop 1002|Bridge Street, City Centre|", rows(rtpi, R.id.rtpiFavList).get(0));
        menu(1, 2);
        assertEquals("Stop 1020|Western Road, Westbury|", rows(rtpi, R.id.rtpiFavList).get(0));

        // Rename on row 1, which is Stop 1002 at this point.
        menu(1, 1);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        // The text lookup matches by contained text, so the title is found by a prefix and then
        // compared in full.
        assertEquals("Edit Stop 1002", ((TextView) view(rename.getWindow().getDecorView(), "Edit Stop 1")).getText().toString());
        ((EditText) view(rename.getWindow().getDecorView(), "Stop 1002")).setText("Work");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The new name replaces only the first text; the address stays.
        assertEquals("Work|Bridge Street, City Centre|", rows(rtpi, R.id.rtpiFavList).get(1));
        // Deleting row 0 removes Stop 1020.
        menu(0, 0);
        assertEquals(Arrays.asList("Work|Bridge Street, City Centre|"), rows(rtpi, R.id.rtpiFavList));

        shadowOf((ListView) rtpi.findViewById(R.id.rtpiFavList)).performItemClick(0);
        waitForDetails(rtpi);
        // The details title shows the stop number, not the saved name.
        assertEquals("Stop 1002", text(rtpi, R.id.rtpi_title));
        assertEquals("Bridge Street, City Centre", text(rtpi, R.id.rtpi_subtitle));
        assertTrue(rows(rtpi, R.id.resultsLV).get(0).startsWith("15|"));
        // Left from details opened through a favourite returns to the Favourites view.
        rtpi.findViewById(R.id.buttonLeft).performClick();
        assertEquals("Favourites", text(rtpi, R.id.textview));
    }

    @Test
    public void closingTheScreenClosesTheFavouritesDatabase() {
        ActivityController<RTPIActivity> screen = Robolectric.buildActivity(RTPIActivity.class).setup();
        // The open database is taken from the private fields before destruction, since the test
        // must check it afterwards.
        SQLiteDatabase favourites = ReflectionHelpers.getField(ReflectionHelpers.getField(screen.get(), "mDbHelper"), "mDb");
        screen.pause().stop().destroy();
        assertFalse(favourites.isOpen());
    }
}
