/*
 * Lists six deployment environments, from DEV through to LIVE.
 */
package com.zalvira.wearei3;

public enum Environment {
    DEV,
    QA,
    UAT,
    STAGING1,
    STAGING2,
    LIVE,
}
