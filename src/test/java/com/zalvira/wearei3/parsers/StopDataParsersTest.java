/*
 * Checks the two stop-data parsers against SOAP bodies built from small XML fragments: the
 * real-time parser, which yields StopData items, and the route-and-direction parser, which yields
 * Stop items. The departure and stop helpers build the fragments, and each check passes them
 * through soap with an operation name, calls parse, then reads getList. Every parse uses a new
 * parser, so a list from one answer cannot carry into the next check. An answer with no elements
 * must give an empty list, and malformed XML must throw.
 */
package com.zalvira.wearei3.parsers;

import static com.zalvira.wearei3.Screens.soap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zalvira.wearei3.dataobjects.Stop;
import com.zalvira.wearei3.dataobjects.StopData;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StopDataParsersTest {

    /**
     * The response timestamp shared by every departure fragment; the first test checks that it
     * reaches the item's _serviceDelivery_ResponseTimestamp.
     */
    private static final String TS = "<ServiceDelivery_ResponseTimestamp>2024-05-01T10:05:00+01:00</ServiceDelivery_ResponseTimestamp>";

    /**
     * Builds one StopData element with a fixed destination and fixed flags, so only the line name,
     * the expected time and the line note tell two departures apart.
     */
    private static String departure(String line, String time, String note) {
        return "<StopData>" + TS + "<MonitoredVehicleJourney_PublishedLineName>" + line + "</MonitoredVehicleJourney_PublishedLineName>"
                + "<MonitoredVehicleJourney_DestinationName>Park Gate</MonitoredVehicleJourney_DestinationName>"
                + "<MonitoredVehicleJourney_Monitored>true</MonitoredVehicleJourney_Monitored>"
                + "<MonitoredVehicleJourney_InCongestion>false</MonitoredVehicleJourney_InCongestion>"
                + "<MonitoredCall_ExpectedDepartureTime>" + time + "</MonitoredCall_ExpectedDepartureTime><LineNote>" + note + "</LineNote></StopData>";
    }

    /**
     * Builds one Stop element; extra goes in just before the closing tag, so the fare-form check
     * can add StageNumber and IsStagePoint while the plain check adds nothing.
     */
    private static String stop(String number, String extra) {
        return "<Stop><StopNumber>" + number + "</StopNumber><Latitude>53.34</Latitude><Longitude>-6.26</Longitude><Route>15</Route>"
                + "<Direction>O</Direction><Address>Main Street</Address><Location>City Centre</Location>" + extra + "</Stop>";
    }

    @Test
    public void realTimeGivesOneItemPerDepartureOrTheNoteAlone() throws Exception {
        GetRealTimeStopDataServiceParser parser = new GetRealTimeStopDataServiceParser();
        // The first departure has an empty note and the second has a note; the asserts show that
        // each note stays on its own item.
        parser.parse(soap("GetRealTimeStopData_ForceLineNoteVisit",
                departure("15", "2024-05-01T10:06:00+01:00", "") + departure("7", "2024-05-01T10:20:00+01:00", "Route 7 runs by day.")));
        List<StopData> list = parser.getList();
        assertEquals(2, list.size());
        assertEquals("2024-05-01T10:05:00+01:00", list.get(0)._serviceDelivery_ResponseTimestamp);
        assertEquals("15", list.get(0)._monitoredVehicleJourney_PublishedLineName);
        assertEquals("Park Gate", list.get(0)._monitoredVehicleJourney_DestinationName);
        assertEquals("2024-05-01T10:06:00+01:00", list.get(0)._monitoredCall_ExpectedDepartureTime);
        assertEquals("", list.get(0)._lineNote);
        assertEquals("Route 7 runs by day.", list.get(1)._lineNote);

        parser = new GetRealTimeStopDataServiceParser();
        // An element with only a timestamp and a note still gives one item, and the journey fields
        // it lacks read as empty strings rather than null.
        parser.parse(soap("GetRealTimeStopData_ForceLineNoteVisit", "<StopData>" + TS + "<LineNote>Nothing runs now.</LineNote></StopData>"));
        assertEquals(1, parser.getList().size());
        assertEquals("", parser.getList().get(0)._monitoredVehicleJourney_DestinationName);
        assertEquals("Nothing runs now.", parser.getList().get(0)._lineNote);
    }

    @Test
    public void realTimeUnknownStopIsEmptyAndBrokenXmlThrows() throws Exception {
        GetRealTimeStopDataServiceParser parser = new GetRealTimeStopDataServiceParser();
        // With no StopData element at all the list is empty, and no exception is thrown.
        parser.parse(soap("GetRealTimeStopData_ForceLineNoteVisit", ""));
        assertTrue(parser.getList().isEmpty());
        // An unclosed LineNote and an empty string are both malformed, and parse must throw on
        // each.
        assertThrows(Exception.class, () -> new GetRealTimeStopDataServiceParser().parse("<StopData><LineNote>x</StopData>"));
        assertThrows(Exception.class, () -> new GetRealTimeStopDataServiceParser().parse(""));
    }

    @Test
    public void routeStopsKeepRouteOrderWithStagesOnlyInTheFareForm() throws Exception {
        GetStopDataByRouteAndDirectionServiceParser parser = new GetStopDataByRouteAndDirectionServiceParser();
        parser.parse(soap("GetStopDataByRouteAndDirection", stop("1012", "") + stop("1011", "")));
        List<Stop> list = parser.getList();
        assertEquals(2, list.size());
        assertEquals("1012", list.get(0)._stopNumber);
        assertEquals("1011", list.get(1)._stopNumber);
        // The description is Address and Location joined by a comma and a space.
        assertEquals("Main Street, City Centre", list.get(0)._description);
        assertEquals("O", list.get(0)._direction);
        // This answer has no StageNumber element, so the stage number stays null.
        assertNull(list.get(0)._stageNumber);

        parser = new GetStopDataByRouteAndDirectionServiceParser();
        // The fare-form operation, with stage elements in each stop, fills the stage fields; the
        // text "true" and "false" become the boolean _isStagePoint.
        parser.parse(soap("GetStopDataByRouteAndDirection_MobileFareCalc",
                stop("1012", "<StageNumber>1</StageNumber><IsStagePoint>true</IsStagePoint>")
                        + stop("1011", "<StageNumber>1</StageNumber><IsStagePoint>false</IsStagePoint>")));
        list = parser.getList();
        assertEquals("1", list.get(0)._stageNumber);
        assertTrue(list.get(0)._isStagePoint);
        assertFalse(list.get(1)._isStagePoint);
    }

    @Test
    public void routeStopsUnknownRouteIsEmptyAndBrokenXmlThrows() throws Exception {
        GetStopDataByRouteAndDirectionServiceParser parser = new GetStopDataByRouteAndDirectionServiceParser();
        parser.parse(soap("GetStopDataByRouteAndDirection", ""));
        assertTrue(parser.getList().isEmpty());
        // An unclosed StopNumber is malformed, so parse must throw.
        assertThrows(Exception.class, () -> new GetStopDataByRouteAndDirectionServiceParser().parse("<Stop><StopNumber>1</Stop>"));
    }
}
