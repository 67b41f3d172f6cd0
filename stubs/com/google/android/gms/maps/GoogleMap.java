// Stand-in for Google Maps' GoogleMap: keeps markers, camera and projection over the fragment's view, whose taps it hit-tests.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final int[] padding = new int[4];
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private Marker infoWindowMarker;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;
    private OnCameraChangeListener onCameraChangeListener;
    private OnMyLocationChangeListener onMyLocationChangeListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
        showInfoWindow(null);
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    public Projection getProjection() {
        int[] size = size();
        return new Projection(target, 256 * metrics().density * Math.pow(2, zoom), size[0], size[1], padding);
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            // Before the view is laid out, this fits the box to the screen's size, where Google
            // Maps throws IllegalStateException because the map has no size yet.
            int[] size = size();
            LatLngBounds bounds = update.bounds;
            double west = Projection.x(bounds.southwest.longitude), east = Projection.x(bounds.northeast.longitude);
            double north = Projection.y(bounds.northeast.latitude), south = Projection.y(bounds.southwest.latitude);
            double unit = 256 * metrics().density;
            double fit = Math.min((size[0] - padding[0] - padding[2] - 2 * update.padding) / ((east - west) * unit),
                    (size[1] - padding[1] - padding[3] - 2 * update.padding) / ((south - north) * unit));
            zoom = (float) (Math.log(fit) / Math.log(2));
            target = new LatLng(Projection.latitude((north + south) / 2),
                    (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
        } else {
            if (update.target != null) target = update.target;
            if (!Float.isNaN(update.zoom)) zoom = update.zoom;
        }
        zoom = Float.isNaN(zoom) ? 2 : Math.max(2, Math.min(21, zoom));
        handler.post(() -> {
            if (onCameraChangeListener != null) onCameraChangeListener.onCameraChange(getCameraPosition());
        });
    }

    // The stand-in moves at once; the callback follows the camera change.
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, final CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) handler.post(callback::onFinish);
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    // The user's place is the newest last-known fix of the device's location providers.
    public void setMyLocationEnabled(boolean enabled) {
        // Enabling needs no location permission in this stub, which then just finds no location;
        // Google Maps throws SecurityException when no location permission is granted.
        myLocationEnabled = enabled;
        // Reports the location once, on enabling, whereas Google Maps keeps calling the listener
        // as the location changes.
        if (enabled) handler.post(() -> {
            Location location = getMyLocation();
            if (location != null && onMyLocationChangeListener != null) onMyLocationChangeListener.onMyLocationChange(location);
        });
    }

    public Location getMyLocation() {
        if (!myLocationEnabled) return null;
        LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        onMyLocationChangeListener = listener;
    }

    // For Marker: shows the marker's info window (null, or a marker no longer on the map, hides it). The window's view is measured and laid out
    // as it would be drawn, and kept as the tag of the map's view.
    public void showInfoWindow(Marker marker) {
        if (!markers.contains(marker)) marker = null;
        View window = null;
        if (marker != null && infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) window = infoWindowAdapter.getInfoContents(marker);
        }
        if (window == null && marker != null && marker.getTitle() != null) {
            TextView title = new TextView(view.getContext());
            title.setText(marker.getTitle());
            window = title;
        }
        if (window != null) {
            int[] size = size();
            window.measure(View.MeasureSpec.makeMeasureSpec(size[0], View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(size[1], View.MeasureSpec.AT_MOST));
            window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
        }
        infoWindowMarker = window == null ? null : marker;
        view.setTag(window);
    }

    // For Marker.
    public boolean isInfoWindowShown(Marker marker) {
        return marker != null && marker == infoWindowMarker;
    }

    // A finger lifted at (x, y) after going down at (downX, downY): a drag moves the map with it; a tap
    // hits the top marker whose pin (32dp wide, 32dp high above its point) holds it, or else the map.
    void touched(float downX, float downY, float x, float y) {
        Projection projection = getProjection();
        // The map moves by the whole drag only when the finger lifts, with no pinch or fling,
        // unlike Google Maps, which follows the finger as it moves.
        if (Math.hypot(x - downX, y - downY) > ViewConfiguration.get(view.getContext()).getScaledTouchSlop()) {
            Point centre = projection.toScreenLocation(target);
            moveCamera(CameraUpdateFactory.newLatLngZoom(projection.fromScreenLocation(
                    new Point(Math.round(centre.x - x + downX), Math.round(centre.y - y + downY))), zoom));
            return;
        }
        float half = 16 * metrics().density;
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            Point at = projection.toScreenLocation(marker.getPosition());
            if (Math.abs(x - at.x) <= half && y <= at.y && y >= at.y - 2 * half) {
                if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
                    moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), zoom));
                    marker.showInfoWindow();
                }
                return;
            }
        }
        showInfoWindow(null);
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(projection.fromScreenLocation(new Point(Math.round(x), Math.round(y))));
        }
    }

    private DisplayMetrics metrics() {
        return view.getResources().getDisplayMetrics();
    }

    // The view's size, or the screen's while the view has not been laid out.
    private int[] size() {
        if (view.getWidth() > 0 && view.getHeight() > 0) return new int[]{view.getWidth(), view.getHeight()};
        return new int[]{metrics().widthPixels, metrics().heightPixels};
    }
}
