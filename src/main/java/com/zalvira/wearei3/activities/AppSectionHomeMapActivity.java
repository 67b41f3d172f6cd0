/*
 * Applies the same home-level exit rule on top of BaseMapActivity: when the subclass says it is at
 * home level, back and finish send the exit broadcast before the normal handling runs.
 */
package com.zalvira.wearei3.activities;

public abstract class AppSectionHomeMapActivity extends BaseMapActivity {

    protected abstract boolean isActivityAtHomeLevel();

    @Override
    public void onBackPressed() {
        if (isActivityAtHomeLevel())
            sendFinishActivityBroadcast();

        super.onBackPressed();
    }

    @Override
    public void finish() {
        if (isActivityAtHomeLevel())
            sendFinishActivityBroadcast();

        super.finish();
    }
}
