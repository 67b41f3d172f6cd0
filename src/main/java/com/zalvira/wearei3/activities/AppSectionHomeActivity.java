/*
 * Adds to BaseActivity a rule for subclasses that report being at home level: they send the exit
 * broadcast whenever they are backed out of or finished, before the normal back or finish handling
 * runs.
 */
package com.zalvira.wearei3.activities;

public abstract class AppSectionHomeActivity extends BaseActivity {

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
