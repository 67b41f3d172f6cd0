/*
 * Holds one arrival entry for a stop: response timestamp, line name, destination, the monitored
 * and congestion values, expected departure time and a note, all kept as raw strings with no
 * parsing.
 */
package com.zalvira.wearei3.dataobjects;

public class StopData {

    public String _serviceDelivery_ResponseTimestamp;
    public String _monitoredVehicleJourney_PublishedLineName;
    public String _monitoredVehicleJourney_DestinationName;
    public String _monitoredVehicleJourney_Monitored;
    public String _monitoredVehicleJourney_InCongestion;
    public String _monitoredCall_ExpectedDepartureTime;
    public String _lineNote;

    public StopData(String serviceDelivery_ResponseTimestamp, String monitoredVehicleJourney_PublishedLineName,
                    String monitoredVehicleJourney_DestinationName, String monitoredVehicleJourney_Monitored, String monitoredVehicleJourney_InCongestion,
                    String monitoredCall_ExpectedDepartureTime, String lineNote) {
        _serviceDelivery_ResponseTimestamp = serviceDelivery_ResponseTimestamp;
        _monitoredVehicleJourney_PublishedLineName = monitoredVehicleJourney_PublishedLineName;
        _monitoredVehicleJourney_DestinationName = monitoredVehicleJourney_DestinationName;
        _monitoredVehicleJourney_Monitored = monitoredVehicleJourney_Monitored;
        _monitoredVehicleJourney_InCongestion = monitoredVehicleJourney_InCongestion;
        _monitoredCall_ExpectedDepartureTime = monitoredCall_ExpectedDepartureTime;
        _lineNote = lineNote;
    }

    public String toString()
    {
        // Shows just "line,destination"; the other fields are left out.
        return String.format("%s,%s", this._monitoredVehicleJourney_PublishedLineName, this._monitoredVehicleJourney_DestinationName);
    }

}
