/*
 * Serves as the base for map screens. It holds the optional GoogleMap and joins the same
 * exit-broadcast scheme as the non-map base activity. When a stop-routes download finishes, it
 * reopens the info window of the clicked stop marker. The exit receiver lives from onResume until
 * the broadcast arrives or onDestroy, while the download receiver is registered only between
 * onResume and onPause. It also handles the fine-location permission: setMyLocationEnabled turns
 * on the map's location layer once the permission is held, and otherwise requests it or explains
 * how to grant it in settings.
 */
package com.zalvira.wearei3.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalvira.wearei3.dataobjects.Stop;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

@SuppressLint("Registered")
public class BaseMapActivity extends AppCompatActivity {

    /**
     * Null until a subclass sets it, so every use here checks for null first.
     */
    @Nullable
    protected GoogleMap _map;

    /**
     * Request code checked in onRequestPermissionsResult to recognise the location request made
     * here.
     */
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 10;

    private final BroadcastReceiver exitAppReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            unregisterReceiver();
            finish();
        }
    };

    /**
     * Only read in this class; it is protected so subclasses can store the marker whose info
     * window should be refreshed. Its snippet must hold a Stop serialised as JSON.
     */
    protected Marker currentClickedMarker = null;

    private final BroadcastReceiver rtpiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The stop number arrives as a string extra and is compared with the number in the
            // Stop parsed from the marker.
            String stopNumber = intent.getStringExtra("STOP_NUMBER");

            Log.d("receiver", "Received broadcast message for stopNumber: " + stopNumber);

            if (currentClickedMarker != null) {

                Gson gson = new GsonBuilder().create();
                // Gson returns null for an empty or null snippet, and a null result skips the
                // refresh.
                Stop stop = gson.fromJson(currentClickedMarker.getSnippet(), Stop.class);

                if (stop != null && stop._stopNumber.equals(stopNumber)) {
                    // Showing the info window again re-renders it, so it can reflect the finished
                    // download.
                    currentClickedMarker.showInfoWindow();
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(exitAppReceiver,
                new IntentFilter("com.zalvira.wearei3.EXIT_APP"));
        LocalBroadcastManager.getInstance(this).registerReceiver(rtpiReceiver,
                new IntentFilter("STOP_ROUTES_DOWNLOAD_FINISHED"));
    }

    @Override
    protected void onPause() {
        // Only the download receiver is dropped on pause. The exit receiver stays registered, so a
        // paused map screen still closes on exit.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(rtpiReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver();
        super.onDestroy();
    }

    protected void sendFinishActivityBroadcast() {
        Log.d("AppSectionHomeActivity", "Sending broadcast");
        Intent intent = new Intent();
        intent.setAction("com.zalvira.wearei3.EXIT_APP");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(exitAppReceiver);
    }

    /**
     * Converts dp to whole pixels, rounding to the nearest: 10 dp at density 2.625 gives 26.25 +
     * 0.5 = 26.75, which truncates to 26.
     */
    public static int getPixelsFromDp(Context context, float dp) {

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        return (int) (dp * metrics.density + 0.5f);
    }

    /**
     * Has three outcomes. If the permission is held, the location layer is turned on when the map
     * exists. If a request was declined before, the settings alert is shown. Otherwise the system
     * dialog is requested with the code that onRequestPermissionsResult checks.
     */
    protected void setMyLocationEnabled() {
        // check for permission and if not yet granted request it
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (_map != null) {
                _map.setMyLocationEnabled(true);
            }
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                showLocationPermissionAlert();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            }

        }
    }

    /**
     * The OK button opens this app's details page in system settings, where the permission can be
     * granted by hand.
     */
    private void showLocationPermissionAlert() {
        AlertDialog alertDialog;
        alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setMessage("Please grant the location permission");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (dialog, which) -> {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", BaseMapActivity.this.getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        });
        alertDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // The permission is checked directly instead of being read from grantResults. Any other
        // request code, or a denial, ends in the settings alert.
        if (requestCode == PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION &&
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (_map != null) {
                _map.setMyLocationEnabled(true);
            }
        } else {
            showLocationPermissionAlert();
        }
    }
}
