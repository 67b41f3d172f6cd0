/*
 * Tests feed hand-built XML strings to the destinations, routes, route plan and news parsers and
 * check the fields each one fills. destination and stage build the repeated elements, and indented
 * reformats a document so that whitespace between tags is exercised too. Malformed or incomplete
 * input must raise a RuntimeException.
 */
package com.zalvira.wearei3.parsers;

import static com.zalvira.wearei3.Screens.soap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zalvira.wearei3.dataobjects.NewsItem;
import com.zalvira.wearei3.dataobjects.Option;
import com.zalvira.wearei3.dataobjects.Route;
import com.zalvira.wearei3.dataobjects.Stop;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The destinations, routes, route plan and news parsers, on plain and on indented XML. */
@RunWith(RobolectricTestRunner.class)
public class ServiceParsersTest {

    /**
     * A SOAP answer, wrapped by Screens.soap, listing two destinations.
     */
    private static final String DESTINATIONS = soap("GetAllDestinations", destination("1012", "Main Street, City Centre") + destination("1020", "Western Road, Westbury"));

    private static String destination(String number, String description) {
        return "<Destination><StopNumber>" + number + "</StopNumber><Type>BusStop</Type><Longitude>-6.26</Longitude>"
                + "<Latitude>53.34</Latitude><Description>" + description + "</Description></Destination>";
    }

    /** The same document with a line break and indent between every two tags. */
    private static String indented(String xml) {
        // Replaces every "><" with a line break and four spaces, e.g. "<a><b>" becomes "<a>\n
        // <b>".
        return xml.replace("><", ">\n    <");
    }

    /**
     * Checks every field of the first stop, then only the number and lowercased description of the
     * second.
     */
    private static void assertDestinations(List<Stop> list) {
        assertEquals(2, list.size());
        assertEquals("1012", list.get(0)._stopNumber);
        assertEquals("BusStop", list.get(0)._type);
        assertEquals("53.34", list.get(0)._latitude);
        assertEquals("-6.26", list.get(0)._longitude);
        assertEquals("Main Street, City Centre", list.get(0)._description);
        assertEquals("1020", list.get(1)._stopNumber);
        // The lowercase field is the description in lower case.
        assertEquals("western road, westbury", list.get(1)._descriptionLower);
    }

    /**
     * The timeout fails the test if a parse never finishes on either form of the document.
     */
    @Test(timeout = 20000)
    public void destinationsFillEveryFieldOnPlainAndIndentedXml() {
        GetDestinationsServiceParser parser = new GetDestinationsServiceParser();
        // A new parser is used for each run, so each list comes from one parse only.
        parser.simpleParse(DESTINATIONS);
        assertDestinations(parser.getList());
        parser = new GetDestinationsServiceParser();
        parser.simpleParse(indented(DESTINATIONS));
        assertDestinations(parser.getList());

        parser = new GetDestinationsServiceParser();
        // simpleParse3 must give the same stops as simpleParse on both the plain and the indented
        // form.
        parser.simpleParse3(DESTINATIONS);
        assertDestinations(parser.getList());
        parser = new GetDestinationsServiceParser();
        parser.simpleParse3(indented(DESTINATIONS));
        assertDestinations(parser.getList());
    }

    @Test
    public void destinationsBrokenXmlOrAStopWithoutDescriptionThrows() {
        // The second Destination here leaves StopNumber unclosed, so the XML is malformed.
        assertThrows(RuntimeException.class, () -> new GetDestinationsServiceParser().simpleParse3(
                "<Destinations>" + destination("1012", "Main Street") + "<Destination><StopNumber>1020</Destination></Destinations>"));
        // The second Destination here is well-formed but has only a stop number.
        assertThrows(RuntimeException.class, () -> new GetDestinationsServiceParser().simpleParse3(
                "<Destinations>" + destination("1012", "Main Street") + "<Destination><StopNumber>1020</StopNumber></Destination></Destinations>"));
    }

    @Test
    public void routesKeepTheirFieldsOnIndentedXmlAndBrokenXmlThrows() {
        GetRoutesServiceParser parser = new GetRoutesServiceParser();
        // The "true" texts of IsStaged and IsXpresso must become booleans.
        parser.simpleParse(indented("<Routes><Route><Number>15</Number><Towards>Park Gate</Towards><IsStaged>true</IsStaged>"
                + "<OutboundPattern>A</OutboundPattern><OutboundFrom>City Centre</OutboundFrom><IsXpresso>true</IsXpresso></Route></Routes>"));
        Route route = parser.getList().get(0);
        assertEquals("15", route._number);
        assertEquals("Park Gate", route._towards);
        assertEquals("A", route._outboundPattern);
        assertEquals("City Centre", route._outboundFrom);
        assertTrue(route._isStaged);
        assertTrue(route._isXpresso);

        // Number is left unclosed, so the routes XML is malformed.
        assertThrows(RuntimeException.class, () -> new GetRoutesServiceParser().simpleParse("<Routes><Route><Number>15</Route></Routes>"));
    }

    /**
     * Builds a stage from stop 1012 to stop 1020 with the given step, travel mode and routes XML,
     * placed just before the closing tag.
     */
    private static String stage(String step, String mode, String routes) {
        return "<Stage><StepNo>" + step + "</StepNo><TravelMode>" + mode + "</TravelMode><FromAddress>Main Street</FromAddress>"
                + "<FromStopNo>1012</FromStopNo><FromLatitude>53.34</FromLatitude><FromLongitude>-6.26</FromLongitude>"
                + "<FromStopType>BusStop</FromStopType><ToAddress>Western Road</ToAddress><ToStopNo>1020</ToStopNo>"
                + "<ToLatitude>53.345</ToLatitude><ToLongitude>-6.29</ToLongitude><ToStopType>BusStop</ToStopType>"
                + "<EarthDistance>120</EarthDistance>" + routes + "</Stage>";
    }

    @Test
    public void routePlanKeepsAWalkingStageWithoutRoutes() {
        GetRoutePlansServiceParser parser = new GetRoutePlansServiceParser();
        // The walking stage has no Routes element at all, and it must still be kept as a stage.
        parser.parse("<RoutePlan><From>Main Street</From><To>Park Gate</To><Options><Option><Id>1</Id><Stages>"
                + stage("0", "Walk", "")
                + stage("1", "TakeBus", "<Routes><Route><Number>15:O</Number><SeqNumber>1</SeqNumber><Towards>Park Gate</Towards></Route></Routes>")
                + "</Stages></Option></Options></RoutePlan>");
        Option option = parser.getList().get(0);
        assertEquals(2, option._stages.size());
        assertEquals("Walk", option._stages.get(0)._travelMode);
        // The parser keeps the route number as given, suffix included.
        assertEquals("15:O", option._stages.get(1)._routes.get(0)._number);
    }

    @Test
    public void newsItemWithoutADateIsKeptWithTheItemsAfterIt() {
        NewsListServiceParser parser = new NewsListServiceParser();
        // The first item has no pubDate element.
        parser.parse("<rss version=\"2.0\"><channel><title>News</title>"
                + "<item><title>Road works</title><link>http://example.org/1</link><description>Detour</description></item>"
                + "<item><title>New timetable</title><link>http://example.org/2</link><description>From May</description>"
                + "<pubDate>Wed, 01 May 2024 10:00:00 +0100</pubDate></item></channel></rss>");
        List<NewsItem> list = parser.getList();
        assertEquals(2, list.size());
        assertEquals("Road works", list.get(0)._title);
        assertEquals("Detour", list.get(0)._description);
        // A missing date gives an empty string rather than null, and the dated item after it is
        // still read.
        assertEquals("", list.get(0)._pubDate);
        assertEquals("New timetable", list.get(1)._title);
    }
}
