/*
 * Drives the navigation drawer, the back key and the shortcut screen through Robolectric, and
 * supplies helpers that the other section tests import. home builds the RTPI screen with no stop
 * selected. pick clicks a drawer row and takes the screen it started through next. leftOpensDrawer
 * taps the header's left button and pumps the looper until the drawer's slide can finish, and back
 * sends a full key press. These helpers rely on the drawer's row positions matching the order of
 * ZalviRaHelper.appSections.
 */
package com.zalvira.wearei3.sections;

import static com.zalvira.wearei3.Screens.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.zalvira.wearei3.R;
import com.zalvira.wearei3.ZalviRaHelper;
import com.zalvira.wearei3.activities.AboutActivity;
import com.zalvira.wearei3.activities.NewsActivity;
import com.zalvira.wearei3.activities.RTPIActivity;
import com.zalvira.wearei3.activities.ZalviRaActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The drawer on every section's home, the exit broadcast, and the RTPI shortcut. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    static RTPIActivity home() {
        // The selected stop is a static field, so it is cleared first; otherwise a stop left by an
        // earlier test would shape the new screen.
        ZalviRaHelper.selectedRTPIStop = null;
        return Robolectric.buildActivity(RTPIActivity.class).setup().get();
    }

    /** Picks a section in the drawer of the given screen and starts the screen it opens. */
    static <T extends Activity> T pick(Activity from, int section, Class<T> type) {
        shadowOf((ListView) from.findViewById(R.id.drawerListView)).performItemClick(section);
        return next(from, type);
    }

    /** Taps the header's left button and steps the drawer's slide, as drawing would. */
    static boolean leftOpensDrawer(Activity a) {
        a.findViewById(R.id.buttonLeft).performClick();
        DrawerLayout drawer = a.findViewById(R.id.drawerLayout);
        // Fifty steps of 20 ms advance about one second of clock, and computeScroll moves the
        // drawer once per step as a drawn frame would; with fewer steps the drawer could still be
        // sliding when isDrawerOpen is read.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
        return drawer.isDrawerOpen(Gravity.START);
    }

    static void back(Activity a) {
        // A down event followed by an up event makes one whole press; the looper is then idled so
        // that any finishing posted by the key handling has run before the asserts.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void eachSectionPickedInTheDrawerOpensWithItsOwnDrawer() {
        RTPIActivity rtpi = home();
        // Rows 1 to 7; each screen's class comes from appSections at the same index, so pick can
        // cast to it, and the simple name in the message shows which section failed.
        for (int i = 1; i < 8; i++) {
            Activity section = pick(rtpi, i, ZalviRaHelper.appSections.get(i).getActivityClass().asSubclass(Activity.class));
            assertTrue(section.getClass().getSimpleName(), leftOpensDrawer(section));
        }
    }

    @Test
    public void backOnAHomeScreenClosesEveryOpenScreen() {
        RTPIActivity rtpi = home();
        // Row 4 opens News, and row 7 of News's own drawer opens About, so three screens are open
        // when back is pressed.
        NewsActivity news = pick(rtpi, 4, NewsActivity.class);
        AboutActivity about = pick(news, 7, AboutActivity.class);
        // Back on About finishes all three screens, not only About.
        back(about);
        assertTrue(about.isFinishing());
        assertTrue(news.isFinishing());
        assertTrue(rtpi.isFinishing());
    }

    @Test
    public void shortcutOpensRtpiOnlyForSearchType11() {
        ZalviRaActivity shortcut;
        // An intent with no extra and one with SEARCH_TYPE 1 both end the shortcut screen without
        // starting anything.
        for (Intent other : new Intent[] {new Intent(), new Intent().putExtra("SEARCH_TYPE", 1)}) {
            shortcut = Robolectric.buildActivity(ZalviRaActivity.class, other).setup().get();
            assertTrue(shortcut.isFinishing());
            assertNull(shadowOf(shortcut).getNextStartedActivity());
        }

        shortcut = Robolectric.buildActivity(ZalviRaActivity.class, new Intent().putExtra("SEARCH_TYPE", 11)).setup().get();
        assertTrue(shortcut.isFinishing());
        // Cleared before next builds the RTPI screen, because the field is static.
        ZalviRaHelper.selectedRTPIStop = null;
        RTPIActivity rtpi = next(shortcut, RTPIActivity.class);
        // The search type 11 is passed on to the RTPI screen's intent.
        assertEquals(11, rtpi.getIntent().getIntExtra("SEARCH_TYPE", 0));
        assertTrue(rtpi.findViewById(R.id.rtpi_main_layout).isShown());
        assertFalse(rtpi.isFinishing());
    }
}
