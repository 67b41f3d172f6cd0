/*
 * Which directions a route runs in, as getRouteOperation derives it.
 */
package com.zalvira.wearei3.dataobjects;

public enum RouteDirectionOperation {

    OutboundOnly,
    InboundOnly,
    BothDirections,
    NoneSpecified

}
