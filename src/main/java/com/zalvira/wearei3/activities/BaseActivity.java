/*
 * Lets activities close together. Each instance listens for a local exit broadcast and finishes
 * when it arrives, and sendFinishActivityBroadcast sends that broadcast. The receiver is
 * registered in onResume and removed either when the broadcast arrives or in onDestroy, so an
 * activity paused in the back stack still hears it.
 */
package com.zalvira.wearei3.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class BaseActivity extends AppCompatActivity {

    private BroadcastReceiver exitAppReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Removes the receiver before finishing, so this instance takes no further exit
            // broadcasts.
            unregisterReceiver();
            finish();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(exitAppReceiver,
                new IntentFilter("com.zalvira.wearei3.EXIT_APP"));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver();
        super.onDestroy();
    }

    protected void sendFinishActivityBroadcast() {
        Log.d("AppSectionHomeActivity.sendFinishActivityBroadcast", "Sending broadcast");
        Intent intent = new Intent();
        intent.setAction("com.zalvira.wearei3.EXIT_APP");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(exitAppReceiver);
    }
}
