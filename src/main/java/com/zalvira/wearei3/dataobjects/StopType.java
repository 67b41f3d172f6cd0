/*
 * Three roles in which a stop can be chosen, kept as plain constants.
 */
package com.zalvira.wearei3.dataobjects;

public enum StopType {

    Rtpi,
    FareCalculatorBoarding,
    FareCalculatorAlighting

}
