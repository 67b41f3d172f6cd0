/*
 * Declares an empty marker interface that has no methods at all.
 */
package com.zalvira.wearei3.navigation;

public interface IFinishAllActivitiesListener {
}
