package com.zalvira.wearei3.dataobjects;

import java.util.ArrayList;
import java.util.List;

/**
 * One leg of a route plan, with its values kept as the strings read. _routes starts empty and the
 * parser adds the routes of a bus leg to it.
 */
public class Stage {

    public String _stepNo;
    public String _travelMode;
    public String _fromAddress;
    public String _fromStopNo;
    public String _fromLatitude;
    public String _fromLongitude;
    public String _fromStopType;
    public String _toAddress;
    public String _toStopNo;
    public String _toLatitude;
    public String _toLongitude;
    public String _toStopType;
    public String _earthDistance;
    public List<Route> _routes = new ArrayList<Route>();

    public Stage(String stepNo, String travelMode, String fromAddress, String fromStopNo, String fromLatitude, String fromLongitude, String fromStopType, String toAddress, String toStopNo, String toLatitude, String toLongitude, String toStopType, String earthDistance) {
        _stepNo = stepNo;
        _travelMode = travelMode;
        _fromAddress = fromAddress;
        _fromStopNo = fromStopNo;
        _fromLatitude = fromLatitude;
        _fromLongitude = fromLongitude;
        _fromStopType = fromStopType;
        _toAddress = toAddress;
        _toStopNo = toStopNo;
        _toLatitude = toLatitude;
        _toLongitude = toLongitude;
        _toStopType = toStopType;
        _earthDistance = earthDistance;
    }
}
