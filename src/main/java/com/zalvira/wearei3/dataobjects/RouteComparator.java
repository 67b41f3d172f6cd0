package com.zalvira.wearei3.dataobjects;

import com.zalvira.wearei3.ZalviRaHelper;

import java.util.Comparator;

/**
 * Orders routes by what ZalviRaHelper.GetNumbersFromString yields for each _number, compared as
 * Integers rather than as text.
 */
public class RouteComparator implements Comparator<Route> {

    public int compare(Route left, Route right) {
        return Integer.valueOf(ZalviRaHelper.GetNumbersFromString(left._number)).compareTo(Integer.valueOf(ZalviRaHelper.GetNumbersFromString(right._number)));
    }
}
