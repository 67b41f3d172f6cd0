/*
 * Checks the screens that show web pages: timetables, What's On, the newsletter, About's links and
 * the help pages. Each test opens its screen from the RTPI home through the drawer helpers, then
 * reads the URL last loaded into a WebView, the header title, or whether a screen is finishing.
 * Because the WebView shadow loads nothing, history is pushed by hand to set up going back within
 * the pages. The static selectedFareCalculatorRoute is set for the timetable link and cleared
 * afterwards.
 */
package com.zalvira.wearei3.sections;

import static com.zalvira.wearei3.Screens.next;
import static com.zalvira.wearei3.sections.NavigationTest.back;
import static com.zalvira.wearei3.sections.NavigationTest.home;
import static com.zalvira.wearei3.sections.NavigationTest.leftOpensDrawer;
import static com.zalvira.wearei3.sections.NavigationTest.pick;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvira.wearei3.R;
import com.zalvira.wearei3.ZalviRaHelper;
import com.zalvira.wearei3.activities.AboutActivity;
import com.zalvira.wearei3.activities.FareCalculatorActivity;
import com.zalvira.wearei3.activities.NewsletterActivity;
import com.zalvira.wearei3.activities.RTPIActivity;
import com.zalvira.wearei3.activities.RoutePlannerActivity;
import com.zalvira.wearei3.activities.TimetablesActivity;
import com.zalvira.wearei3.activities.WebActivity;
import com.zalvira.wearei3.activities.WhatsOnActivity;
import com.zalvira.wearei3.dataobjects.Route;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The web screens: timetables, What's On, newsletter, About's links and the help pages. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    /**
     * The base that most expected URLs build on; the route planner's and fare calculator's help
     * pages use a different host.
     */
    static final String SITE = "http://www.transit-operator.example";

    /**
     * Returns the URL last passed to loadUrl on the WebView with that id, as recorded by its
     * shadow.
     */
    static String loaded(Activity a, int id) {
        return shadowOf((WebView) a.findViewById(id)).getLastLoadedUrl();
    }

    /**
     * Reads the header title text.
     */
    static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.textview)).getText().toString();
    }

    @Test
    public void timetablesLoadTheListOrTheRoutesPage() {
        RTPIActivity rtpi = home();
        TimetablesActivity tt = pick(rtpi, 3, TimetablesActivity.class);
        // The timetable list; a route's page appends All-Timetables/<route>/ to it, for example
        // All-Timetables/15/ for route 15.
        String list = SITE + "/Your-Journey1/Timetables/";
        assertEquals(list, loaded(tt, R.id.timetablesWebView));
        WebView web = tt.findViewById(R.id.timetablesWebView);
        assertEquals(WebSettings.LOAD_NO_CACHE, web.getSettings().getCacheMode());
        // Two history entries give the list page one page behind it.
        shadowOf(web).pushEntryToHistory(list);
        shadowOf(web).pushEntryToHistory(list + "All-Timetables/7/");
        // With a page behind it, the left button goes back in the WebView; once the list is
        // showing, the same button opens the drawer.
        tt.findViewById(R.id.buttonLeft).performClick();
        assertEquals(list, web.getUrl());
        assertTrue(leftOpensDrawer(tt));

        // The fare calculator's link: back closes only the route's timetable.
        FareCalculatorActivity fares = pick(tt, 2, FareCalculatorActivity.class);
        // Route number 15 picks the timetable address ending in All-Timetables/15/.
        ZalviRaHelper.selectedFareCalculatorRoute = new Route("15", "1", "Docks", "Hill", "O");
        fares.onTimetableLinkClicked(null);
        TimetablesActivity route = next(fares, TimetablesActivity.class);
        assertEquals(list + "All-Timetables/15/", loaded(route, R.id.timetablesWebView));
        // Back on a route's timetable opened from the fare calculator finishes only that screen,
        // and the fare calculator stays open.
        back(route);
        assertTrue(route.isFinishing());
        assertFalse(fares.isFinishing());
        ZalviRaHelper.selectedFareCalculatorRoute = null;
    }

    @Test
    public void timetablesFromTheFareLinkShowBackOnTheListAndLeaveARedirectedPage() {
        FareCalculatorActivity fares = pick(home(), 2, FareCalculatorActivity.class);
        ZalviRaHelper.selectedFareCalculatorRoute = new Route("15", "1", "Docks", "Hill", "O");
        fares.onTimetableLinkClicked(null);
        fares.onTimetableLinkClicked(null);
        // The two link clicks started two timetable screens, which are taken in the order they
        // were started.
        TimetablesActivity route = next(fares, TimetablesActivity.class), redirected = next(fares, TimetablesActivity.class);
        ZalviRaHelper.selectedFareCalculatorRoute = null;
        String list = SITE + "/Your-Journey1/Timetables/";

        // The list reached from the route's page keeps the back arrow, as the button goes back there.
        WebView web = route.findViewById(R.id.timetablesWebView);
        // The route page comes first and the list second, so the list has the route page behind
        // it.
        shadowOf(web).pushEntryToHistory(list + "All-Timetables/15/");
        shadowOf(web).pushEntryToHistory(list);
        // Finishing the list page sets the header's left button, which shows the back arrow
        // because back leads to the route page.
        shadowOf(web).getWebViewClient().onPageFinished(web, list);
        assertEquals(R.drawable.back_button, shadowOf(((ImageButton) route.findViewById(R.id.buttonLeft)).getDrawable()).getCreatedFromResId());

        // A route's page that redirects has no page to go back to: back leaves it.
        shadowOf((WebView) redirected.findViewById(R.id.timetablesWebView)).pushEntryToHistory(list + "All-Timetables/15/Outbound/");
        back(redirected);
        assertTrue(redirected.isFinishing());
        assertFalse(fares.isFinishing());
    }

    @Test
    public void timetablesRecreatedBeforeTheirPageKeepTheirSetupAndLeaveOnLeft() {
        RTPIActivity rtpi = home();
        // Clicking row 3 and building from the started intent keeps the controller, so the test
        // can recreate the screen.
        shadowOf((ListView) rtpi.findViewById(R.id.drawerListView)).performItemClick(3);
        ActivityController<TimetablesActivity> tt =
                Robolectric.buildActivity(TimetablesActivity.class, shadowOf(rtpi).getNextStartedActivity()).setup();
        // Turned before the first page came: no history is kept, so the new screen has no URL.
        tt.recreate();
        WebView web = tt.get().findViewById(R.id.timetablesWebView);
        // The recreated screen sets up JavaScript, the no-cache mode and both clients again, even
        // though it has no URL.
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals(WebSettings.LOAD_NO_CACHE, web.getSettings().getCacheMode());
        assertNotNull(shadowOf(web).getWebViewClient());
        assertNotNull(shadowOf(web).getWebChromeClient());
        // With no page loaded, the left button finishes the screen.
        tt.get().findViewById(R.id.buttonLeft).performClick();
        assertTrue(tt.get().isFinishing());
    }

    @Test
    public void whatsOnGoesBackWithinItsPagesThenLeaves() {
        RTPIActivity rtpi = home();
        WhatsOnActivity on = pick(rtpi, 5, WhatsOnActivity.class);
        String start = SITE + "/bus-it-to-events/", event = SITE + "/events/concert/";
        assertEquals(start, loaded(on, R.id.webView));
        WebView web = on.findViewById(R.id.webView);
        shadowOf(web).pushEntryToHistory(start);
        shadowOf(web).pushEntryToHistory(event);
        // The right button reloads the current page, which is the last history entry.
        on.findViewById(R.id.buttonRight).performClick();
        assertEquals(event, loaded(on, R.id.webView));
        // The left button goes back to the start page without leaving; with no page behind, it
        // then opens the drawer.
        on.findViewById(R.id.buttonLeft).performClick();
        assertEquals(start, web.getUrl());
        assertFalse(on.isFinishing());
        assertTrue(leftOpensDrawer(on));
        // Back finishes What's On together with the RTPI screen under it.
        back(on);
        assertTrue(on.isFinishing());
        assertTrue(rtpi.isFinishing());
    }

    @Test
    public void newsletterReloadsAndLeaves() {
        RTPIActivity rtpi = home();
        NewsletterActivity letter = pick(rtpi, 6, NewsletterActivity.class);
        String start = SITE + "/Templates/Public/DataCaptureForm/data_capture_mobile.html";
        assertEquals(start, loaded(letter, R.id.webView));
        assertEquals("Newsletter", title(letter));
        // A single history entry; the right button reloads it.
        shadowOf((WebView) letter.findViewById(R.id.webView)).pushEntryToHistory(start + "?page=2");
        letter.findViewById(R.id.buttonRight).performClick();
        assertEquals(start + "?page=2", loaded(letter, R.id.webView));
        back(letter);
        assertTrue(letter.isFinishing());
        assertTrue(rtpi.isFinishing());
    }

    @Test
    public void aboutShowsTheVersionMailsAndOpensItsLinks() {
        AboutActivity about = pick(home(), 7, AboutActivity.class);
        // The version label shown on the About screen.
        assertEquals("VERSION 1.0", ((TextView) about.findViewById(R.id.aboutScreenDevelopedByTextView)).getText().toString());

        // With no app able to send mail, a dialog shows this message.
        about.onContactUsButtonClick(null);
        Dialog noMail = ShadowDialog.getLatestDialog();
        assertTrue(noMail.isShowing());
        assertEquals("No e-mail app is set up on this device.",
                ((TextView) noMail.findViewById(android.R.id.message)).getText().toString());
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "mail";
        mail.activityInfo.name = "Mail";
        // Registers a handler for a SEND intent of type plain/text, so the second click finds a
        // mail app and starts the intent.
        shadowOf(about.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("plain/text"), mail);
        about.onContactUsButtonClick(null);
        Intent sent = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertArrayEquals(new String[] {"info@transit-operator.example"}, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("App feedback (version 1.0)", sent.getStringExtra(Intent.EXTRA_SUBJECT));

        // The site button opens a WebActivity with no right button, and its left button finishes
        // only that screen.
        about.onZalviRaButtonClick(null);
        WebActivity site = next(about, WebActivity.class);
        assertEquals(SITE, loaded(site, R.id.webView));
        assertEquals("City Bus", title(site));
        assertFalse(site.findViewById(R.id.buttonRight).isShown());
        site.findViewById(R.id.buttonLeft).performClick();
        assertTrue(site.isFinishing());
        assertFalse(about.isFinishing());

        about.onPrivacyPolicyButtonClick(null);
        WebActivity privacy = next(about, WebActivity.class);
        assertEquals(SITE + "/privacy-policy/", loaded(privacy, R.id.webView));
        assertEquals("Privacy Policy", title(privacy));
    }

    @Test
    public void helpPagesLoadInTheirScreens() {
        RTPIActivity rtpi = home();
        // RTPI's help shows inside the RTPI screen itself: the title changes to Information, and
        // back restores Real Time Info.
        rtpi.onInfoButtonClick(null);
        assertEquals("Information", title(rtpi));
        assertEquals(SITE + "/en/RTPI/RTPI-Help-Page/", loaded(rtpi, R.id.webview));
        back(rtpi);
        assertEquals("Real Time Info", title(rtpi));

        RoutePlannerActivity planner = pick(rtpi, 1, RoutePlannerActivity.class);
        planner.onInfoButtonClick(null);
        // The route planner's help lives on a different host from SITE.
        assertEquals("http://www.zalvira.ie/en/Route-Planner/Route-Planner-Help/", loaded(planner, R.id.webview));

        FareCalculatorActivity fares = pick(rtpi, 2, FareCalculatorActivity.class);
        // On the fare calculator, the right button opens its help.
        fares.findViewById(R.id.buttonRight).performClick();
        assertEquals("Information", title(fares));
        assertEquals("http://www.zalvira.ie/en/Fare-Calculator/How-to-use/", loaded(fares, R.id.webview));
    }
}
