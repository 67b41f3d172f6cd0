/*
 * Runs the news section as one long sequence: the list from the RSS answer, an item's page, back
 * to the list, refresh, a failed refresh, the list kept for a new screen, and an accented title.
 * Later steps depend on the list loaded by earlier ones, so the order matters.
 * ZalviRaHelper.newsUrl is changed for two steps and restored in finally blocks, so a failing wait
 * cannot leave other tests pointed at the wrong address.
 */
package com.zalvira.wearei3.sections;

import static com.zalvira.wearei3.Screens.waitFor;
import static com.zalvira.wearei3.sections.NavigationTest.back;
import static com.zalvira.wearei3.sections.NavigationTest.home;
import static com.zalvira.wearei3.sections.NavigationTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvira.wearei3.R;
import com.zalvira.wearei3.Screens;
import com.zalvira.wearei3.ZalviRaHelper;
import com.zalvira.wearei3.activities.NewsActivity;
import com.zalvira.wearei3.activities.RTPIActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** News: the list from the stand-in's RSS, an item's page, refresh, and the kept list. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    /**
     * Reads the text of the TextView with the given id inside v.
     */
    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheRssItemsAndEachOpensItsPage() throws Exception {
        // newsList is static and is cleared first; otherwise a list kept by an earlier test could
        // fill the adapter at once.
        ReflectionHelpers.setStaticField(NewsActivity.class, "newsList", null);
        RTPIActivity rtpi = home();
        NewsActivity news = pick(rtpi, 4, NewsActivity.class);
        ListView list = news.findViewById(R.id.newsList);
        // The list loads asynchronously, so the test waits until an adapter is set.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());
        // Rows are laid out here so that getChildAt returns views to read.
        shadowOf(list).populateItems();
        assertEquals("New timetable for route 15", text(list.getChildAt(0), R.id.item_title));
        // The list shows only the date, while the item's page shows the full pubDate with its
        // time.
        assertEquals("Mon, 06 May 2024", text(list.getChildAt(0), R.id.item_date));
        assertEquals("Fri, 03 May 2024", text(list.getChildAt(1), R.id.item_date));

        // Clicking item 1 shows its page in the same screen, with the body loaded into the WebView
        // as data.
        shadowOf(list).performItemClick(1);
        assertEquals("Route 7 diversion at Dock Street", text(news.getWindow().getDecorView(), R.id.newsTitle));
        assertEquals("Fri, 03 May 2024 14:30:00 GMT", text(news.getWindow().getDecorView(), R.id.newsDate));
        WebView body = news.findViewById(R.id.newsBody);
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data
                .contains("Route 7 is diverted at Dock Street while road works continue."));
        // The left button takes the page back to the list.
        news.findViewById(R.id.buttonLeft).performClick();
        assertTrue(list.isShown());

        shadowOf(list).performItemClick(2);
        assertEquals("Nitelink N4 fares", text(news.getWindow().getDecorView(), R.id.newsTitle));
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("The N4 flat fare is unchanged this year."));
        // Back from an item's page returns to the list and finishes neither News nor the RTPI
        // screen.
        back(news);
        assertTrue(list.isShown());
        assertFalse(news.isFinishing());
        assertFalse(rtpi.isFinishing());

        // Refresh shows the kept list at once, then the list from the new answer.
        news.findViewById(R.id.buttonRight).performClick();
        // The adapter in place before the answer arrives; waiting for a different adapter shows
        // that the new answer has been applied.
        ListAdapter kept = list.getAdapter();
        waitFor(() -> list.getAdapter() != kept);
        assertEquals(3, list.getAdapter().getCount());

        // A refresh that cannot reach the server says so and keeps the list.
        String url = ZalviRaHelper.newsUrl;
        // A loopback address with no news served on it drives the network-error path.
        ZalviRaHelper.newsUrl = "http://127.0.0.1:9/news";
        try {
            news.findViewById(R.id.buttonRight).performClick();
            waitFor(() -> ShadowToast.shownToastCount() > 0);
        } finally {
            ZalviRaHelper.newsUrl = url;
        }
        assertEquals("News: Error accessing the network", ShadowToast.getTextOfLatestToast());
        // The failed refresh leaves the three items shown before it.
        assertEquals(3, list.getAdapter().getCount());

        // A news screen opened again shows the list it has, before any answer comes.
        NewsActivity again = Robolectric.buildActivity(NewsActivity.class).setup().get();
        ListView againList = again.findViewById(R.id.newsList);
        // The count is read at once, with no wait, so these three items must come from the list
        // kept by the earlier load.
        assertEquals(3, againList.getAdapter().getCount());

        // An accented title across the answer's first 1024 bytes reads whole.
        ZalviRaHelper.newsUrl = Screens.serveAcross1k("<rss version=\"2.0\"><channel><title>News</title><item><title>Dún Laoghaire stop moves</title>"
                + "<link>http://www.transit-operator.example/news/stop</link><description>From Monday.</description>"
                + "<pubDate>Mon, 13 May 2024 09:00:00 GMT</pubDate></item></channel></rss>");
        try {
            again.findViewById(R.id.buttonRight).performClick();
            // The new answer has a single item, so a count of one shows it has replaced the old
            // list.
            waitFor(() -> againList.getAdapter().getCount() == 1);
        } finally {
            ZalviRaHelper.newsUrl = url;
        }
        // The whole title is compared, so a character broken at the 1024-byte boundary would fail
        // here.
        assertEquals("Dún Laoghaire stop moves", text(againList.getChildAt(0), R.id.item_title));
    }
}
