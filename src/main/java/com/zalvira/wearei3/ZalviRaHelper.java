/*
 * Holds the app's process-wide configuration and shared state as static members of one class. A
 * first static block switches on the fixed environment constant and calls one config method, which
 * fills every service and web URL field. A second static block builds the ordered list of app
 * sections, each pairing a key, a title string, an icon and an activity class. The rest is
 * constants shared between screens (intent extra keys, broadcast actions, request/result code
 * pairs and view positions) and mutable static fields that carry selected stops, routes, fare
 * results and loaded lists from one screen to the next. A few utilities compute a planar distance,
 * keep only the digits of a string, read the installed version name and optionally append
 * timestamped lines to a file on external storage.
 */
package com.zalvira.wearei3;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import com.zalvira.wearei3.activities.AboutActivity;
import com.zalvira.wearei3.activities.FareCalculatorActivity;
import com.zalvira.wearei3.activities.NewsActivity;
import com.zalvira.wearei3.activities.NewsletterActivity;
import com.zalvira.wearei3.activities.RTPIActivity;
import com.zalvira.wearei3.activities.RoutePlannerActivity;
import com.zalvira.wearei3.activities.TimetablesActivity;
import com.zalvira.wearei3.activities.WhatsOnActivity;
import com.zalvira.wearei3.dataobjects.Fare;
import com.zalvira.wearei3.dataobjects.Option;
import com.zalvira.wearei3.dataobjects.Route;
import com.zalvira.wearei3.dataobjects.Stop;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ZalviRaHelper {
    /**
     * Read by the first static block to pick a URL set and by logToFile to refuse file logging.
     * Because it is final, switching environment means editing this line and rebuilding. It must
     * stay declared above that static block: static initialization runs in source order, so
     * declared below it, the switch would see null and throw a NullPointerException.
     */
    public static final Environment environment = Environment.LIVE;

    /**
     * Boxed flag that is true each time the class is first loaded in a process; no code in this
     * class ever sets it, so only outside callers change it.
     */
    public static Boolean applicationStarting = true;

//<editor-fold desc="Navigation & application section selection">

    public static int previousView = 0;

    /**
     * Asks the package manager for this app's own PackageInfo, looked up by the context's package
     * name with no extra flags (0), and returns its versionName. If the lookup throws
     * NameNotFoundException, the message is logged under the tag getAppVersion and "Unknown" is
     * returned instead.
     */
    public static String getAppVersion(Context context) {
        String version = "Unknown";

        try
        {
            PackageInfo pinfo = null;
            pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            version = pinfo.versionName;

        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e("getAppVersion", String.format("Error occurred whilst getting the app version: %s", e.getMessage()));

            version = "Unknown";
        }

        return version;
    }

    /**
     * Returns the shared list that the second static block fills, not a copy, so an add or remove
     * made by any caller changes the sections every other screen sees.
     */
    public static List<AppSection> getAppSections(Context context) {
        return appSections;
    }

    //</editor-fold>

//<editor-fold desc="RTPI Navigation section">

    public static final String INTENT_EXTRA_FROM_NAVIGATION_BAR = "FROM_NAVIGATION_BAR";

//</editor-fold>

//<editor-fold desc="Route Planner Activities Section Codes">
    public static final int RP_STOPSFROM_REQUESTCODE = 7;
    /**
     * Each route-planner request code equals its result code (7, 6, 9, 8, 11), and none reuses an
     * RTPI value below (1 to 5 and 10). Together the eleven request codes are exactly the distinct
     * values 1 to 11, so a result handler comparing against them cannot confuse a route-planner
     * sub-screen with an RTPI one.
     */
    public static final int RP_STOPSFROM_RESULTCODE = 7;
    public static final int RP_STOPSTO_REQUESTCODE = 6;
    public static final int RP_STOPSTO_RESULTCODE = 6;
    public static final int RP_FAVFROM_REQUESTCODE = 9;
    public static final int RP_FAVFROM_RESULTCODE = 9;
    public static final int RP_FAVTO_REQUESTCODE = 8;
    public static final int RP_FAVTO_RESULTCODE = 8;
    public static final int RP_MAP_REQUESTCODE = 11;
    public static final int RP_MAP_RESULTCODE = 11;
    /**
     * The value 9 lies just past the RTPI view positions 0 to 8 declared below, so it differs from
     * each of them.
     */
    public static final int RP_MAP_VIEW_INDEX = 9;
//</editor-fold>

//<editor-fold desc="Real-Time Passenger Information Activities Section Codes">
    public static final int RTPI_SEARCH_VIEW_INDEX = 0;
    /**
     * The RTPI view positions are declared out of numeric order, so read the values, not the line
     * order: search 0, info 1, favourites 2, details 3, map 4, stops 5, routes 6, address 7,
     * near-me 8.
     */
    public static final int RTPI_FAVOURITES_VIEW_INDEX = 2;
    public static final int RTPI_INFO_VIEW_INDEX = 1;
    public static final int RTPI_DETAILS_VIEW_INDEX = 3;
    public static final int RTPI_MAP_VIEW_INDEX = 4;
    public static final int RTPI_STOPS_VIEW_INDEX = 5;
    public static final int RTPI_ROUTES_VIEW_INDEX = 6;
    public static final int RTPI_ADDRESS_VIEW_INDEX = 7;
    public static final int RTPI_NEARME_VIEW_INDEX = 8;
    /**
     * These four form a separate 0-to-3 numbering for the routes views and share values with the
     * positions above (search is 0 in both sets). Compare them only against other positions from
     * this same group.
     */
    public static final int RTPI_ROUTES_SEARCH_VIEW_INDEX = 0;
    public static final int RTPI_ROUTES_MAP_VIEW_INDEX = 3;
    public static final int RTPI_ROUTES_DIRECTION_VIEW_INDEX = 1;
    public static final int RTPI_ROUTES_STOPS_VIEW_INDEX = 2;

    /**
     * Mutable position kept between screens; like the other previous-view fields it starts at 0,
     * the same value as RTPI_SEARCH_VIEW_INDEX.
     */
    public static int RTPIpreviousView = 0;
    /**
     * Each RTPI request code equals its result code; see the route-planner pairs above for how the
     * two sets divide the values 1 to 11.
     */
    public static final int RTPI_STOP_REQUESTCODE = 1;
    public static final int RTPI_STOP_RESULTCODE = 1;
    public static final int RTPI_ROUTE_REQUESTCODE = 2;
    public static final int RTPI_ROUTE_RESULTCODE = 2;
    public static final int RTPI_ADDRESS_REQUESTCODE = 3;
    public static final int RTPI_ADDRESS_RESULTCODE = 3;
    public static final int RTPI_NEARME_REQUESTCODE = 4;
    public static final int RTPI_NEARME_RESULTCODE = 4;
    public static final int RTPI_MAP_REQUESTCODE = 10;
    public static final int RTPI_MAP_RESULTCODE = 10;
    public static final int RTPI_ROUTESTOP_REQUESTCODE = 5;
    public static final int RTPI_ROUTESTOP_RESULTCODE = 5;

    /**
     * Starts at 0 on every class load, so a value stored here is lost when the process restarts.
     */
    public static int RoutePlannerpreviousView = 0;

//</editor-fold>

//<editor-fold desc="Intents Section">

    public static final String INTENT_BROADCAST_STOP_ROUTES_DOWNLOAD_FINISHED = "STOP_ROUTES_DOWNLOAD_FINISHED";

    // The amount of time to snooze on the splashscreen prior to navigating to the appropriate activity
    public static final long SPLASHTIME = 3000l;

    /**
     * Intent extra keys. Sender and receiver must both use these constants, because a mistyped
     * literal key just reads back as a missing extra (null for a string).
     */
    public static final String INTENT_EXTRA_CALLING_ACTIVITY = "CALLING_ACTIVITY";
    public static final String INTENT_EXTRA_STOP_NUMBER = "STOP_NUMBER";
    public static final String INTENT_EXTRA_TIMETABLE_ROUTE_NUMBER = "ROUTE_NUMBER";
    public static final String INTENT_EXTRA_SEARCH_TERM = "SEARCH_TERM";

    /**
     * Unlike the other keys, this action string carries the package name as a prefix, so any
     * receiver must register for the full string.
     */
    public static final String INTENT_BROADCAST_ACTION_EXIT_APP = "com.zalvira.wearei3.EXIT_APP";
//</editor-fold>

    //<editor-fold desc="URL Section">

    public static String websiteRootUrl;

    //<editor-fold desc="Data Service Urls">
    public static String rpGetAllDestinationsUrl;
    /**
     * Every URL field in this group is declared without a value and set by whichever config method
     * the first static block runs. Each of the six config methods assigns all 21 URL fields, so
     * none is left null after class loading.
     */
    public static String rpGetDestinationsUrl;
    public static String rpGetRoutePlans;
    public static String rtpiGetAllDestinationsUrl;
    public static String rtpiGetDestinationsUrl;
    public static String rtpiGetRealTimeStopDataUrl;
    public static String rtpiGetRoutesServicedByStopNumberUrl;
    public static String rtpiGetRoutesUrl;
    public static String rtpiGetRoutesIncNiteLink_MobileFareCalcUrl;
    public static String rtpiGetStopDataByRouteAndDirectionUrl;
    public static String rtpiGetStopDataByRouteAndDirection_MobileFareCalcUrl;
    public static String newsUrl;
    public static String rpHelpUrl;
    public static String rtpiHelpUrl;
    /**
     * Every config sets this to a path ending in .ashx with no query string, and
     * rtpiMapHandlerDefaultParams begins with '?', so the two can be joined by plain
     * concatenation.
     */
    public static String rtpiMapHandlerUrl;
    public static String timetablesUrl;
    /**
     * Has four %s slots that String.format fills by position. Passing fewer than four arguments
     * throws MissingFormatArgumentException; the flat-fare variant below has a single slot.
     */
    public static String fareCalcUrl;
    public static String fareCalcUrl_FlatFareRoute;
    //</editor-fold>

    //<editor-fold desc="QueryString Parameters">
    public static String rtpiMapHandlerDefaultParams = "?ne=53.650000,-6.000000&sw=53.050000,-6.700000&zoom=13&czoom=16&rjson=false";

    // Default map settings
    public static final Double stopMapDefaultLatitude = 53.344104d;
    public static final Double stopMapDefaultLongitude = -6.267494d;
    public static final Integer stopMapDefaultZoom = 16;
    //</editor-fold>

    //</editor-fold>

    public static final String WEB_VIEW_TITLE_MESSAGE = "TITLE_MESSAGE";
    public static final String WEB_VIEW_WEBVIEW_URL_MESSAGE = "WEBVIEW_URL";
    public static final String WEB_VIEW_HTML_CONTENT_MESSAGE = "HTML_CONTENT";

    /**
     * Starts as an empty string rather than null, so it can be used as search text without a null
     * check.
     */
    public static String fareCalcRouteListSearchText = "";

    public static String fareStages = "";
    /**
     * Starts as an empty list, unlike fareNotes and fareCalcErrorMessages further down, which
     * start null and need a null check before use.
     */
    public static List<String> fareCalcSpecialStageNotes = new ArrayList<String>();
    public static String LEAP_CARD_WEBSITE_URL = "http://www.leapcard.ie";

    /**
     * Declared empty here and then overwritten by every config method. This only works because
     * these initializers sit above the first static block: Java runs field initializers and static
     * blocks in source order, so moving this line or newsletterUrl below that block would reset
     * the configured value to empty.
     */
    public static String whatsOnLandingUrl = "";
    /**
     * Every config method's whatsOnLandingUrl already ends with this same path segment.
     */
    public static String whatsOnLandingUrlPostfix = "/bus-it-to-events/";
    public static String newsletterUrl = "";

    // Global logger options
    private static boolean logToFileEnabled = false;
    /**
     * Starts at 0 on every class load; no code in this class changes it.
     */
    public static int mapInfoWindowOnTouchCount = 0;

    static {
        // Runs once, when the class is first initialized. An environment value that none of the
        // cases names reaches the default branch, and the RuntimeException escapes class
        // initialization. The JVM then reports an ExceptionInInitializerError, and every later use
        // of the class fails with NoClassDefFoundError.
        switch (environment) {
            case DEV:
                useDevConfig();
                break;
            case QA:
                useQAConfig();
                break;
            case UAT:
                useUATConfig();
                break;
            case STAGING1:
                useStaging1Config();
                break;
            case STAGING2:
                useStaging2Config();
                break;
            case LIVE:
                useLiveConfig();
                break;
            default:
                throw new RuntimeException("Unexpected environment type: " + environment.toString());
        }
    }

    /**
     * Has no value until the static block just below runs, which happens immediately after the
     * environment block because static initialization follows source order.
     */
    public static  List<AppSection> appSections;

    static {
        // The order of the adds below is the iteration order callers get: real-time info first,
        // then route planner, fare calculator, timetables, news, what's on and newsletter, with
        // about last, eight entries in all.
        appSections = new ArrayList<AppSection>();

        // Each entry takes a string key, an R.string id, an R.drawable id and an activity class.
        // The eight keys are all different but mix lower case and camel case, and String
        // comparison is case-sensitive, so a lookup must match the exact spelling, for example
        // "whatsOn".
        AppSection rtpiSection = new AppSection("rtpi", R.string.rtpi_item, R.drawable.ic_rtpi, RTPIActivity.class);
        appSections.add(rtpiSection);
        AppSection routePlannerSection = new AppSection("routeplanner", R.string.routeplanner_item, R.drawable.ic_journey, RoutePlannerActivity.class);
        appSections.add(routePlannerSection);
        AppSection fareCalculatorSection = new AppSection("farecalculator", R.string.farecalc_title, R.drawable.ic_euro, FareCalculatorActivity.class);
        appSections.add(fareCalculatorSection);

        AppSection timetablesSection = new AppSection("timetables", R.string.timetables_item, R.drawable.ic_timetables, TimetablesActivity.class);
        appSections.add(timetablesSection);

        AppSection newsSection = new AppSection("news", R.string.news_item, R.drawable.ic_news, NewsActivity.class);
        appSections.add(newsSection);
        AppSection whatsOnSection = new AppSection("whatsOn", R.string.whats_on_title, R.drawable.ic_whats_on, WhatsOnActivity.class);
        appSections.add(whatsOnSection);
        AppSection newsletterSection = new AppSection("newsletter", R.string.newsletter_title, R.drawable.ic_newsletter, NewsletterActivity.class);
        appSections.add(newsletterSection);

        AppSection aboutSection = new AppSection("aboutThisApp", R.string.about_this_app_title, R.drawable.ic_about, AboutActivity.class);
        appSections.add(aboutSection);
    }

//<editor-fold desc="Utility Functions">

    public static double FindDistance(float x1, float y1, float x2, float y2) {
        // Straight-line distance between (x1, y1) and (x2, y2), in whatever unit the coordinates
        // use. For (0, 0) and (3, 4), the deltas are -3 and -4, 9 + 16 = 25, and the square root
        // gives 5.0. The squares and their sum are computed in float and only widened to double
        // for Math.sqrt, so the result carries float precision.
        float deltaX = x1 - x2;
        float deltaY = y1 - y2;

        double distance = Math.sqrt(deltaX*deltaX + deltaY*deltaY);
        return distance;
    }

    /* Returns all the digits found in the string, joined together in order */
    public static String GetNumbersFromString(String string){

        // For example, "Stop 12a3" gives "123", a string with no digits gives "", and a null
        // argument throws NullPointerException at string.length().
        String number = "";

        for(int i=0; i<string.length(); i++){

            // Character.isDigit accepts any Unicode decimal digit, not only the ASCII 0 to 9, so
            // digits from other scripts are kept too.
            if(Character.isDigit(string.charAt(i))){

                number += string.charAt(i);

            }
        }

        return number;
    }


    // Appends a timestamped line to a log file on external storage
    public static void logToFile(Context context, String logText) {

        // Two gates run before any I/O: this private flag, which is false as declared, and the
        // environment check below. The method reaches the storage code only when the flag is true
        // and the environment is not LIVE.
        if (!logToFileEnabled) {
            return;
        }

        // If we are in the live environment, do not write to the log file
        if (ZalviRaHelper.environment == Environment.LIVE) {
            return;
        }

        // The outer try catches anything thrown from here on, including an exception from flush or
        // close in the finally block, and only logs its message to logcat under the tag logToFile.
        try {
            if (isExternalStorageWritable()) {

                // Builds a ZalviRa folder under the external storage root. mkdirs returns false
                // both when the folder already exists and when creation fails, and that result is
                // ignored, so a real failure only shows up when FileWriter fails to open the file
                // and the inner catch runs.
                File dlbsdcard = new File(android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/ZalviRa/");
                dlbsdcard.mkdirs();
                String path = dlbsdcard.getAbsolutePath();
                String filePath = String.format("%s/ZalviRa_Log.txt", path);

                // Declared outside the try so the finally block can reach it. If the FileWriter
                // constructor throws, it stays null and the null check skips flush and close.
                BufferedWriter fw = null;
                try {
                    // Create file
                    // Open in Append mode, so we don't delete current data
                    fw = new BufferedWriter(new FileWriter(filePath, true));

                    // Format the text so we know when each message was written
                    logText = String.format("%s: %s", DateFormat.format("dd/MM/yyyy hh:mm:ss aa", new Date()).toString(), logText);

                    // The prefix uses a 12-hour clock (hh) with an AM/PM marker (aa), and each
                    // call adds exactly one line, ended by newLine with the platform line
                    // separator.
                    fw.append(logText);
                    fw.newLine();
                } catch (IOException ioEx) {
                    // On a write failure, the already timestamped text goes to logcat and a long
                    // toast shows the exception message. Toast.makeText needs a thread with a
                    // Looper; if it throws here, the outer catch handles it.
                    Log.e("logToFile", logText);
                    Toast.makeText(context,
                            String.format("Error logging to file: %s", ioEx.getMessage()), Toast.LENGTH_LONG)
                            .show();
                } finally {
                    if(fw != null) {
                        fw.flush();
                        fw.close();
                    }
                }
            } else {
                // Storage is not mounted: the text is logged without a timestamp, because the
                // prefix is only added inside the inner try, and a toast reports that external
                // storage was not available.
                Log.e("logToFile", logText);
                Toast.makeText(context,
                        String.format("Error logging to file: External storage was not available."), Toast.LENGTH_LONG)
                        .show();
            }
        }catch(Exception e){
            Log.e("logToFile", e.getMessage());
        }
    }

    /* Checks if external storage is mounted */
    private static boolean isExternalStorageWritable() {
        // Only MEDIA_MOUNTED counts as writable; a read-only mount (MEDIA_MOUNTED_READ_ONLY) or
        // any other state returns false.
        String state = android.os.Environment.getExternalStorageState();
        if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

//</editor-fold>

//<editor-fold desc="Variables Section">

    // Route Planner Data variables
    public static Stop selectedRPStopFrom = null;
    /**
     * The route-planner selections all start null, so every reader must handle a missing stop or
     * option.
     */
    public static Stop selectedRPStopTo = null;
    public static Option selectedRPOption = null;

    // RTPI Data variables
    public static Stop selectedRTPIStop = null;
    /**
     * The RTPI selections start null, and the two search texts below start as empty strings.
     */
    public static Route selectedRTPIRoute = null;
    public static String stopListSearchText = "";
    public static String routeListSearchText = "";

    /**
     * Starts null and changes only by assignment from outside this class; the stored list is
     * shared by every screen in the process.
     */
    public static List<Stop> routeListFilteredStops = null;

    /**
     * These full lists all start null. Whatever list is assigned is the same object for every
     * reader, so changing its contents affects every screen that holds it.
     */
    public static List<Stop> rpAllStopsList = null;
    public static List<Route> allRoutesList = null;
    public static List<Stop> allStopsList = null;

    /**
     * Starts at 0; this class puts no limit on which values it may hold.
     */
    public static int comingFrom = 0;

//</editor-fold>

    private static void useDevConfig(){
        // Each config method assigns the same 21 fields in the same order. A new URL field
        // therefore has to be added to all six methods, or it stays null (or keeps its declared
        // default) in the environments that leave it out. Here the .asmx service paths use port
        // 3334, while pages, .ashx handlers and the fare API use the default HTTP port.
        websiteRootUrl = "http://10.1.30.17";

        rpGetAllDestinationsUrl = "http://10.1.30.17:3334/ZalviRaRoutePlannerService.asmx?op=GetAllDestinations";
        rpGetDestinationsUrl = "http://10.1.30.17:3334/ZalviRaRoutePlannerService.asmx?op=GetDestinations";
        rpGetRoutePlans = "http://10.1.30.17:3334/ZalviRaRoutePlannerService.asmx?op=GetRoutePlans";
        rtpiGetAllDestinationsUrl = "http://10.1.30.17:3334/ZalviRaRTPIService.asmx?op=GetAllDestinations";
        rtpiGetDestinationsUrl = "http://10.1.30.17:3334/ZalviRaRTPIService.asmx?op=GetDestinations";
        rtpiGetRealTimeStopDataUrl = "http://10.1.30.17:3334/ZalviRaRTPIService.asmx?op=GetRealTimeStopData_ForceLineNoteVisit";
        rtpiGetRoutesServicedByStopNumberUrl = "http://10.1.30.17:3334/ZalviRaRTPIService.asmx?op=GetRoutesServicedByStopNumber";
        rtpiGetRoutesUrl = "http://10.1.30.17:3334/ZalviRaRTPIService.asmx?op=GetRoutes";
        rtpiGetRoutesIncNiteLink_MobileFareCalcUrl = "http://10.1.30.17:3334/ZalviRaRTPIService.asmx?op=GetRoutesIncNiteLink_MobileFareCalc";
        rtpiGetStopDataByRouteAndDirectionUrl = "http://10.1.30.17:3334/ZalviRaRTPIService.asmx?op=GetStopDataByRouteAndDirection";
        rtpiGetStopDataByRouteAndDirection_MobileFareCalcUrl = "http://10.1.30.17:3334/ZalviRaRTPIService.asmx?op=GetStopDataByRouteAndDirection_MobileFareCalc";
        newsUrl = "http://10.1.30.17/Templates/Public/RoutePlannerService/NewsHandler.ashx?pageid=27";

        rpHelpUrl = "http://10.1.30.17/en/Route-Planner/Route-Planner-Help/";
        rtpiHelpUrl = "http://10.1.30.17/en/RTPI/RTPI-Help-Page/";
        rtpiMapHandlerUrl = "http://10.1.30.17/Templates/Public/RoutePlannerService/RTPIMapHandler.ashx";
        timetablesUrl = "http://10.1.30.17/Your-Journey1/Timetables/";
        fareCalcUrl = "http://10.1.30.17/api/FareCalculateService/%s/%s/%s/%s?format=xml";
        fareCalcUrl_FlatFareRoute = "http://10.1.30.17/api/FareCalculateService/%s?format=xml";
        whatsOnLandingUrl = "http://10.1.30.17/bus-it-to-events/";
        newsletterUrl = "http://10.1.30.17/Templates/Public/DataCaptureForm/data_capture_mobile.html";
    }

    /**
     * Some QA service URLs name port 80 explicitly and others leave it out; for http both forms
     * reach the same port.
     */
    private static void useQAConfig(){
        // Unlike the DEV, staging and live roots, the QA and UAT roots end with '/'. Keep this in
        // mind when joining websiteRootUrl with a path that already starts with '/'.
        websiteRootUrl = "http://rtpi.qa01.vendor-iis.example/";
        rpGetAllDestinationsUrl = "http://webservice.qa01.vendor-iis.example:80/ZalviRaRoutePlannerService.asmx?op=GetAllDestinations";
        rpGetDestinationsUrl = "http://webservice.qa01.vendor-iis.example:80/ZalviRaRoutePlannerService.asmx?op=GetDestinations";
        rpGetRoutePlans = "http://webservice.qa01.vendor-iis.example:80/ZalviRaRoutePlannerService.asmx?op=GetRoutePlans";
        rtpiGetAllDestinationsUrl = "http://webservice.qa01.vendor-iis.example/ZalviRaRTPIService.asmx?op=GetAllDestinations";
        rtpiGetDestinationsUrl = "http://webservice.qa01.vendor-iis.example/ZalviRaRTPIService.asmx?op=GetDestinations";
        rtpiGetRealTimeStopDataUrl = "http://webservice.qa01.vendor-iis.example/ZalviRaRTPIService.asmx?op=GetRealTimeStopData_ForceLineNoteVisit";
        rtpiGetRoutesServicedByStopNumberUrl = "http://webservice.qa01.vendor-iis.example/ZalviRaRTPIService.asmx?op=GetRoutesServicedByStopNumber";
        rtpiGetRoutesUrl = "http://webservice.qa01.vendor-iis.example/ZalviRaRTPIService.asmx?op=GetRoutes";
        rtpiGetRoutesIncNiteLink_MobileFareCalcUrl = "http://webservice.qa01.vendor-iis.example:80/ZalviRaRTPIService.asmx?op=GetRoutesIncNiteLink_MobileFareCalc";
        rtpiGetStopDataByRouteAndDirectionUrl = "http://webservice.qa01.vendor-iis.example/ZalviRaRTPIService.asmx?op=GetStopDataByRouteAndDirection";
        rtpiGetStopDataByRouteAndDirection_MobileFareCalcUrl = "http://webservice.qa01.vendor-iis.example:80/ZalviRaRTPIService.asmx?op=GetStopDataByRouteAndDirection_MobileFareCalc";
        newsUrl = "http://rtpi.qa01.vendor-iis.example/Templates/Public/RoutePlannerService/NewsHandler.ashx?pageid=27";

        rpHelpUrl = "http://rtpi.qa01.vendor-iis.example/en/Route-Planner/Route-Planner-Help/";
        rtpiHelpUrl = "http://rtpi.qa01.vendor-iis.example/en/RTPI/RTPI-Help-Page/";
        rtpiMapHandlerUrl = "http://rtpi.qa01.vendor-iis.example/Templates/Public/RoutePlannerService/RTPIMapHandler.ashx";
        timetablesUrl = "http://rtpi.qa01.vendor-iis.example/Your-Journey1/Timetables/";
        fareCalcUrl = "http://rtpi.qa01.vendor-iis.example/api/FareCalculateService/%s/%s/%s/%s?format=xml";
        fareCalcUrl_FlatFareRoute = "http://rtpi.qa01.vendor-iis.example/api/FareCalculateService/%s?format=xml";
        whatsOnLandingUrl = "http://rtpi.qa01.vendor-iis.example/bus-it-to-events/";
        newsletterUrl = "http://rtpi.qa01.vendor-iis.example/Templates/Public/DataCaptureForm/data_capture_mobile.html";
    }

    /**
     * Same layout as QA, with one host for the .asmx services and another for pages, handlers and
     * the fare API, and no explicit ports.
     */
    private static void useUATConfig(){
        websiteRootUrl = "http://site.uat.vendor-demo.example/";
        rpGetAllDestinationsUrl = "http://webservice.uat.vendor-demo.example/ZalviRaRoutePlannerService.asmx?op=GetAllDestinations";
        rpGetDestinationsUrl = "http://webservice.uat.vendor-demo.example/ZalviRaRoutePlannerService.asmx?op=GetDestinations";
        rpGetRoutePlans = "http://webservice.uat.vendor-demo.example/ZalviRaRoutePlannerService.asmx?op=GetRoutePlans";
        rtpiGetAllDestinationsUrl = "http://webservice.uat.vendor-demo.example/ZalviRaRTPIService.asmx?op=GetAllDestinations";
        rtpiGetDestinationsUrl = "http://webservice.uat.vendor-demo.example/ZalviRaRTPIService.asmx?op=GetDestinations";
        rtpiGetRealTimeStopDataUrl = "http://webservice.uat.vendor-demo.example/ZalviRaRTPIService.asmx?op=GetRealTimeStopData_ForceLineNoteVisit";
        rtpiGetRoutesServicedByStopNumberUrl = "http://webservice.uat.vendor-demo.example/ZalviRaRTPIService.asmx?op=GetRoutesServicedByStopNumber";
        rtpiGetRoutesUrl = "http://webservice.uat.vendor-demo.example/ZalviRaRTPIService.asmx?op=GetRoutes";
        rtpiGetRoutesIncNiteLink_MobileFareCalcUrl = "http://webservice.uat.vendor-demo.example/ZalviRaRTPIService.asmx?op=GetRoutesIncNiteLink_MobileFareCalc";
        rtpiGetStopDataByRouteAndDirectionUrl = "http://webservice.uat.vendor-demo.example/ZalviRaRTPIService.asmx?op=GetStopDataByRouteAndDirection";
        rtpiGetStopDataByRouteAndDirection_MobileFareCalcUrl = "http://webservice.uat.vendor-demo.example/ZalviRaRTPIService.asmx?op=GetStopDataByRouteAndDirection_MobileFareCalc";
        newsUrl = "http://site.uat.vendor-demo.example/Templates/Public/RoutePlannerService/NewsHandler.ashx?pageid=27";

        rpHelpUrl = "http://site.uat.vendor-demo.example/en/Route-Planner/Route-Planner-Help/";
        rtpiHelpUrl = "http://site.uat.vendor-demo.example/en/RTPI/RTPI-Help-Page/";
        rtpiMapHandlerUrl = "http://site.uat.vendor-demo.example/Templates/Public/RoutePlannerService/RTPIMapHandler.ashx";
        timetablesUrl = "http://site.uat.vendor-demo.example/Your-Journey1/Timetables/";
        fareCalcUrl = "http://site.uat.vendor-demo.example/api/FareCalculateService/%s/%s/%s/%s?format=xml";
        fareCalcUrl_FlatFareRoute = "http://site.uat.vendor-demo.example/api/FareCalculateService/%s?format=xml";
        whatsOnLandingUrl = "http://site.uat.vendor-demo.example/bus-it-to-events/";
        newsletterUrl = "http://site.uat.vendor-demo.example/Templates/Public/DataCaptureForm/data_capture_mobile.html";
    }

    private static void useStaging1Config(){
        websiteRootUrl = "http://staging.transit-operator.example";
        rpGetAllDestinationsUrl = "http://stagingrtpi.vendor-servers.example/ZalviRaRoutePlannerService.asmx?op=GetAllDestinations";
        rpGetDestinationsUrl = "http://stagingrtpi.vendor-servers.example/ZalviRaRoutePlannerService.asmx?op=GetDestinations";
        rpGetRoutePlans = "http://stagingrtpi.vendor-servers.example/ZalviRaRoutePlannerService.asmx?op=GetRoutePlans";
        rtpiGetAllDestinationsUrl = "http://stagingrtpi.vendor-servers.example/ZalviRaRTPIService.asmx?op=GetAllDestinations";
        rtpiGetDestinationsUrl = "http://stagingrtpi.vendor-servers.example/ZalviRaRTPIService.asmx?op=GetDestinations";
        rtpiGetRealTimeStopDataUrl = "http://stagingrtpi.vendor-servers.example/ZalviRaRTPIService.asmx?op=GetRealTimeStopData_ForceLineNoteVisit";
        rtpiGetRoutesServicedByStopNumberUrl = "http://stagingrtpi.vendor-servers.example/ZalviRaRTPIService.asmx?op=GetRoutesServicedByStopNumber";
        rtpiGetRoutesUrl = "http://stagingrtpi.vendor-servers.example/ZalviRaRTPIService.asmx?op=GetRoutes";
        rtpiGetRoutesIncNiteLink_MobileFareCalcUrl = "http://stagingrtpi.vendor-servers.example/ZalviRaRTPIService.asmx?op=GetRoutesIncNiteLink_MobileFareCalc";
        rtpiGetStopDataByRouteAndDirectionUrl = "http://stagingrtpi.vendor-servers.example/ZalviRaRTPIService.asmx?op=GetStopDataByRouteAndDirection";
        rtpiGetStopDataByRouteAndDirection_MobileFareCalcUrl = "http://stagingrtpi.vendor-servers.example/ZalviRaRTPIService.asmx?op=GetStopDataByRouteAndDirection_MobileFareCalc";
        newsUrl = "http://staging.transit-operator.example/Templates/Public/RoutePlannerService/NewsHandler.ashx?pageid=27";

        rpHelpUrl = "http://staging.transit-operator.example/en/Route-Planner/Route-Planner-Help/";
        rtpiHelpUrl = "http://staging.transit-operator.example/en/RTPI/RTPI-Help-Page/";
        rtpiMapHandlerUrl = "http://staging.transit-operator.example/Templates/Public/RoutePlannerService/RTPIMapHandler.ashx";
        timetablesUrl = "http://staging.transit-operator.example/Your-Journey1/Timetables/";
        fareCalcUrl = "http://staging.transit-operator.example/api/FareCalculateService/%s/%s/%s/%s?format=xml";
        fareCalcUrl_FlatFareRoute = "http://staging.transit-operator.example/api/FareCalculateService/%s?format=xml";
        whatsOnLandingUrl = "http://staging.transit-operator.example/bus-it-to-events/";
        newsletterUrl = "http://staging.transit-operator.example/Templates/Public/DataCaptureForm/data_capture_mobile.html";
    }

    /**
     * Uses the same service URLs as the STAGING1 method above and differs only in the website
     * host, which serves root, news, help, map handler, timetables, fare API, what's on and
     * newsletter.
     */
    private static void useStaging2Config(){
        websiteRootUrl = "http://staging.vendor-servers.example";
        rpGetAllDestinationsUrl = "http://stagingrtpi.vendor-servers.example/ZalviRaRoutePlannerService.asmx?op=GetAllDestinations";
        rpGetDestinationsUrl = "http://stagingrtpi.vendor-servers.example/ZalviRaRoutePlannerService.asmx?op=GetDestinations";
        rpGetRoutePlans = "http://stagingrtpi.vendor-servers.example/ZalviRaRoutePlannerService.asmx?op=GetRoutePlans";
        rtpiGetAllDestinationsUrl = "http://stagingrtpi.vendor-servers.example/ZalviRaRTPIService.asmx?op=GetAllDestinations";
        rtpiGetDestinationsUrl = "http://stagingrtpi.vendor-servers.example/ZalviRaRTPIService.asmx?op=GetDestinations";
        rtpiGetRealTimeStopDataUrl = "http://stagingrtpi.vendor-servers.example/ZalviRaRTPIService.asmx?op=GetRealTimeStopData_ForceLineNoteVisit";
        rtpiGetRoutesServicedByStopNumberUrl = "http://stagingrtpi.vendor-servers.example/ZalviRaRTPIService.asmx?op=GetRoutesServicedByStopNumber";
        rtpiGetRoutesUrl = "http://stagingrtpi.vendor-servers.example/ZalviRaRTPIService.asmx?op=GetRoutes";
        rtpiGetRoutesIncNiteLink_MobileFareCalcUrl = "http://stagingrtpi.vendor-servers.example/ZalviRaRTPIService.asmx?op=GetRoutesIncNiteLink_MobileFareCalc";
        rtpiGetStopDataByRouteAndDirectionUrl = "http://stagingrtpi.vendor-servers.example/ZalviRaRTPIService.asmx?op=GetStopDataByRouteAndDirection";
        rtpiGetStopDataByRouteAndDirection_MobileFareCalcUrl = "http://stagingrtpi.vendor-servers.example/ZalviRaRTPIService.asmx?op=GetStopDataByRouteAndDirection_MobileFareCalc";
        newsUrl = "http://staging.vendor-servers.example/Templates/Public/RoutePlannerService/NewsHandler.ashx?pageid=27";

        rpHelpUrl = "http://staging.vendor-servers.example/en/Route-Planner/Route-Planner-Help/";
        rtpiHelpUrl = "http://staging.vendor-servers.example/en/RTPI/RTPI-Help-Page/";
        rtpiMapHandlerUrl = "http://staging.vendor-servers.example/Templates/Public/RoutePlannerService/RTPIMapHandler.ashx";
        timetablesUrl = "http://staging.vendor-servers.example/Your-Journey1/Timetables/";
        fareCalcUrl = "http://staging.vendor-servers.example/api/FareCalculateService/%s/%s/%s/%s?format=xml";
        fareCalcUrl_FlatFareRoute = "http://staging.vendor-servers.example/api/FareCalculateService/%s?format=xml";
        whatsOnLandingUrl = "http://staging.vendor-servers.example/bus-it-to-events/";
        newsletterUrl = "http://staging.vendor-servers.example/Templates/Public/DataCaptureForm/data_capture_mobile.html";
    }

    /**
     * This is the set the class loads as written, because the environment constant is LIVE. The
     * services share one host and every other URL uses the website host, with no explicit ports.
     */
    private static void useLiveConfig(){
        websiteRootUrl = "http://www.transit-operator.example";
        rpGetAllDestinationsUrl = "http://rtpi.transit-operator.example/ZalviRaRoutePlannerService.asmx?op=GetAllDestinations";
        rpGetDestinationsUrl = "http://rtpi.transit-operator.example/ZalviRaRoutePlannerService.asmx?op=GetDestinations";
        rpGetRoutePlans = "http://rtpi.transit-operator.example/ZalviRaRoutePlannerService.asmx?op=GetRoutePlans";
        rtpiGetAllDestinationsUrl = "http://rtpi.transit-operator.example/ZalviRaRTPIService.asmx?op=GetAllDestinations";
        rtpiGetDestinationsUrl = "http://rtpi.transit-operator.example/ZalviRaRTPIService.asmx?op=GetDestinations";
        rtpiGetRealTimeStopDataUrl = "http://rtpi.transit-operator.example/ZalviRaRTPIService.asmx?op=GetRealTimeStopData_ForceLineNoteVisit";
        rtpiGetRoutesServicedByStopNumberUrl = "http://rtpi.transit-operator.example/ZalviRaRTPIService.asmx?op=GetRoutesServicedByStopNumber";
        rtpiGetRoutesUrl = "http://rtpi.transit-operator.example/ZalviRaRTPIService.asmx?op=GetRoutes";
        rtpiGetRoutesIncNiteLink_MobileFareCalcUrl = "http://rtpi.transit-operator.example/ZalviRaRTPIService.asmx?op=GetRoutesIncNiteLink_MobileFareCalc";
        rtpiGetStopDataByRouteAndDirectionUrl = "http://rtpi.transit-operator.example/ZalviRaRTPIService.asmx?op=GetStopDataByRouteAndDirection";
        rtpiGetStopDataByRouteAndDirection_MobileFareCalcUrl = "http://rtpi.transit-operator.example/ZalviRaRTPIService.asmx?op=GetStopDataByRouteAndDirection_MobileFareCalc";
        newsUrl = "http://www.transit-operator.example/Templates/Public/RoutePlannerService/NewsHandler.ashx?pageid=27";

        rpHelpUrl = "http://www.transit-operator.example/en/Route-Planner/Route-Planner-Help/";
        rtpiHelpUrl = "http://www.transit-operator.example/en/RTPI/RTPI-Help-Page/";
        rtpiMapHandlerUrl = "http://www.transit-operator.example/Templates/Public/RoutePlannerService/RTPIMapHandler.ashx";
        timetablesUrl = "http://www.transit-operator.example/Your-Journey1/Timetables/";
        fareCalcUrl = "http://www.transit-operator.example/api/FareCalculateService/%s/%s/%s/%s?format=xml";
        fareCalcUrl_FlatFareRoute = "http://www.transit-operator.example/api/FareCalculateService/%s?format=xml";
        whatsOnLandingUrl = "http://www.transit-operator.example/bus-it-to-events/";
        newsletterUrl = "http://www.transit-operator.example/Templates/Public/DataCaptureForm/data_capture_mobile.html";
    }

    //<editor-fold desc="Fare Calculator Section">

    public static List<Route> fareCalcAllRoutesList = null;

    /**
     * The boarding and alighting stop lists start null, like the other fare-calculator results
     * below.
     */
    public static List<Stop> fareCalcRouteListFilteredBoardingStops = null;
    public static List<Stop> fareCalcRouteListFilteredAlightingStops = null;

    /**
     * fareCalcFares, fareCalcErrorMessages and fareNotes start null, while
     * fareCalcSpecialStageNotes above starts as an empty list, so check each one according to how
     * it starts.
     */
    public static List<Fare> fareCalcFares = null;
    public static List<String> fareCalcErrorMessages = null;
    public static List<String> fareNotes = null;
    /**
     * The two single fares start null and stay that way until something outside this class assigns
     * them.
     */
    public static Fare fareCalcFirstFare = null;
    public static Fare fareCalcXpresso2Fare = null;

    /**
     * These three have no initializer, so Java leaves them null by default, the same as the
     * explicit nulls above.
     */
    public static Stop selectedFareCalculatorAlightingStop;
    public static Stop selectedFareCalculatorBoardingStop;
    public static Route selectedFareCalculatorRoute;

    //</editor-fold>

//<editor-fold desc="Close Application Variables">
    public static Boolean closeApplication = false;
//</editor-fold>

}
