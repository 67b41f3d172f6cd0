/*
 * Holds one route: its number and direction labels, a list of stops, separate outbound and inbound
 * pattern, origin, destination and via strings, a description and three flags. The full
 * constructor sets every field, and the short constructor fills the rest with defaults.
 * getRouteOperation reads the two pattern fields to say which directions the route runs in, and
 * toString gives the number alone.
 */
package com.zalvira.wearei3.dataobjects;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class Route {

    public String _number;
    public String _seqNumber;
    public String _towards;
    public String _from;
    public String _direction;
    public List<Stop> _stops;
    /**
     * The initializer is overwritten in every constructor; the short one passes true.
     */
    public boolean _isStaged = true;
    public String _outboundPattern;
    public String _outboundFrom;
    public String _outboundTowards;
    public String _outboundVia;
    public String _inboundPattern;
    public String _inboundFrom;
    public String _inboundTowards;
    public String _inboundVia;
    public String _description;
    public boolean _isXpresso = false;
    public boolean _isNitelink = false;
    public boolean _isMinimumFare = false;

    public Route(String number, String seqNumber, String towards, String from, String direction, List<Stop> stops, boolean isStages, String _outboundPattern, String _outboundFrom, String _outboundTowards, String _outboundVia, String _inboundPattern, String _inboundFrom, String _inboundTowards, String _inboundVia, String description, boolean isXpresso, boolean isNitelink, boolean isMinimumFare) {
        _number = number;
        _seqNumber = seqNumber;
        _towards = towards;
        _from = from;
        _direction = direction;
        _stops = stops;
        _isStaged = isStages;
        this._outboundPattern = _outboundPattern;
        this._outboundFrom = _outboundFrom;
        this._outboundTowards = _outboundTowards;
        this._outboundVia = _outboundVia;
        this._inboundPattern = _inboundPattern;
        this._inboundFrom = _inboundFrom;
        this._inboundTowards = _inboundTowards;
        this._inboundVia = _inboundVia;
        _description = description;
        _isXpresso = isXpresso;
        _isNitelink = isNitelink;
        _isMinimumFare = isMinimumFare;
    }

    public Route(String number, String seqNumber, String towards, String from, String direction) {
        // Defaults are an empty mutable stop list, staged true, all pattern, endpoint, via and
        // description fields null, and all three flags false, so getRouteOperation returns
        // NoneSpecified.
        this(number, seqNumber, towards, from, direction, new ArrayList<Stop>(), true, null, null, null, null, null, null, null, null, null, false, false, false);
    }

    public String toString() {
        return String.format("%s", this._number);
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, and the chain tests both-set first, then each
     * one alone. For example, outbound "A" with inbound "" gives OutboundOnly, outbound null with
     * inbound "B" gives InboundOnly, and both null gives NoneSpecified.
     */
    public RouteDirectionOperation getRouteOperation() {
        return !TextUtils.isEmpty(this._outboundPattern) && !TextUtils.isEmpty(this._inboundPattern)?RouteDirectionOperation.BothDirections:(!TextUtils.isEmpty(this._outboundPattern) && TextUtils.isEmpty(this._inboundPattern)?RouteDirectionOperation.OutboundOnly:(!TextUtils.isEmpty(this._inboundPattern) && TextUtils.isEmpty(this._outboundPattern)?RouteDirectionOperation.InboundOnly:RouteDirectionOperation.NoneSpecified));
    }
}
