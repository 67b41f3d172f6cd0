/*
 * Sorts stops by _stopNumber parsed as an Integer, so "9" comes before "10", unlike text order; a
 * non-numeric or null number throws NumberFormatException.
 */
package com.zalvira.wearei3.dataobjects;

import java.util.Comparator;

public class StopComparator implements Comparator<Stop> {

    public int compare(Stop left, Stop right) {
        return Integer.valueOf(left._stopNumber).compareTo(Integer.valueOf(right._stopNumber));
    }
}
