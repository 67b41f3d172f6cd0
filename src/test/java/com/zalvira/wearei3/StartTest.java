/*
 * Starts StartActivity as the launcher's first screen and checks what it starts and when. Looper
 * time moves only when the main looper is idled with a duration, so waiting three seconds that way
 * drives the splash's delayed start. The first test then builds the RTPIActivity from the started
 * intent, opens its drawer and compares its eight entries with ZalviRaHelper.appSections. The
 * second test checks that pressing Back during the wait, or a result returning to the splash,
 * leads to no further start.
 */
package com.zalvira.wearei3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.zalvira.wearei3.activities.RTPIActivity;
import com.zalvira.wearei3.activities.StartActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app as its launcher does: the splash, then the RTPI home and its drawer. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashOpensRtpiHomeWhoseDrawerListsTheSections() {
        StartActivity splash = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Nothing is started before the delay runs out.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(RTPIActivity.class.getName(), next.getComponent().getClassName());

        RTPIActivity rtpi = Robolectric.buildActivity(RTPIActivity.class, next).setup().get();
        assertTrue(rtpi.findViewById(R.id.rtpi_main_layout).isShown());
        TextView title = rtpi.findViewById(R.id.textview);
        System.out.println("RTPI home: " + title.getText());

        rtpi.findViewById(R.id.buttonLeft).performClick();
        DrawerLayout drawer = rtpi.findViewById(R.id.drawerLayout);
        // Nothing draws under Robolectric, so the drawer's slide is stepped as drawing would.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        ListView sections = rtpi.findViewById(R.id.drawerListView);
        assertEquals(8, sections.getAdapter().getCount());
        for (int i = 0; i < 8; i++) {
            // Entries must match appSections in both content and order.
            assertEquals(ZalviRaHelper.appSections.get(i), sections.getAdapter().getItem(i));
        }
    }

    @Test
    public void splashClosedOrReturnedToLaunchesNothingMore() {
        // Back within the three seconds: the splash closes and nothing opens after it.
        ActivityController<StartActivity> closed = Robolectric.buildActivity(StartActivity.class).setup();
        closed.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(closed.get().isFinishing());
        closed.pause().stop().destroy();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // getNextStartedActivity removes each intent it returns, so null means the closed splash
        // started nothing, even after three more seconds.
        assertNull(shadowOf(closed.get()).getNextStartedActivity());

        // The RTPI home returns: the splash resumes only to finish, and opens it no more.
        ActivityController<StartActivity> returned = Robolectric.buildActivity(StartActivity.class).setup();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Taking the RTPI intent here means the later check sees only starts that happen after the
        // result arrives.
        Intent rtpi = shadowOf(returned.get()).getNextStartedActivity();
        returned.pause().stop();
        // A cancelled result from the RTPI home makes the splash finish.
        shadowOf(returned.get()).receiveResult(rtpi, Activity.RESULT_CANCELED, null);
        assertTrue(returned.get().isFinishing());
        returned.restart().resume().pause().stop().destroy();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Resuming and waiting three more seconds starts nothing new.
        assertNull(shadowOf(returned.get()).getNextStartedActivity());
    }
}
