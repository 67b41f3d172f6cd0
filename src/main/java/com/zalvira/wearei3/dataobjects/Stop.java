/*
 * Holds one stop, with four constructors that fill different subsets of its public fields. The
 * first two set a type and a description. The last two set route, direction, address and location
 * and build _description from address and location; the last also adds stage data. Fields a
 * constructor does not take stay null, or false. isBusStop and isType read _type, so stops from
 * the address-based constructors, where _type is null, count as bus stops.
 */
package com.zalvira.wearei3.dataobjects;

import android.text.TextUtils;

public class Stop {

    public String _stopNumber;
    public String _type;
    public String _latitude;
    public String _longitude;
    public String _description;
    /**
     * Set only by the six-argument constructor; null otherwise.
     */
    public String _descriptionLower;
    public String _route;
    public String _direction;
    public String _address;
    public String _location;
    public String _stageNumber;
    public boolean _isStagePoint;

    public Stop(String stopNumber, String type, String latitude, String longitude, String description) {
        _stopNumber = stopNumber;
        _type = type;
        _latitude = latitude;
        _longitude = longitude;
        _description = description;
    }

    public Stop(String stopNumber, String type, String latitude, String longitude, String description, String descriptionLower) {
        _stopNumber = stopNumber;
        _type = type;
        _latitude = latitude;
        _longitude = longitude;
        _description = description;
        _descriptionLower = descriptionLower;
    }

    public Stop(String stopNumber, String latitude, String longitude, String route, String direction, String address, String location) {
        _stopNumber = stopNumber;
        _latitude = latitude;
        _longitude = longitude;
        _route = route;
        _direction = direction;
        _address = address;
        _location = location;
        // Joined as "address, location"; a null part appears as the text "null".
        _description = _address + ", " + _location;
    }

    public Stop(String stopNumber, String latitude, String longitude, String route, String direction, String address, String location, String stageNumber, boolean IsStagePoint) {
        _stopNumber = stopNumber;
        _latitude = latitude;
        _longitude = longitude;
        _route = route;
        _direction = direction;
        _address = address;
        _location = location;
        _description = _address + ", " + _location;
        _stageNumber = stageNumber;
        _isStagePoint = IsStagePoint;
    }

    public String toString() {
        return String.format("%s,%s", this._stopNumber, this._description);
    }

    public boolean isBusStop() {
        // Null or empty type counts as a bus stop, and otherwise the match ignores case, so
        // "busstop" also passes.
        boolean result = TextUtils.isEmpty(this._type) || this._type.equalsIgnoreCase("BusStop");
        return result;
    }

    public boolean isType(String type) {
        // A null _type never matches, even when type is null too.
        boolean result = this._type != null && this._type.equalsIgnoreCase(type);
        return result;
    }
}
