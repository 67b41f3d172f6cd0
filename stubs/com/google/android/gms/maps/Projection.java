// Stand-in for Google Maps' Projection: Web Mercator around the camera target, centred in the map's view.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final double worldSize, targetX, targetY;
    private final float centreX, centreY;
    private final int width, height;

    // worldSize: pixels around the world at this zoom; padding: left, top, right, bottom.
    Projection(LatLng target, double worldSize, int width, int height, int[] padding) {
        this.worldSize = worldSize;
        this.targetX = x(target.longitude);
        this.targetY = y(target.latitude);
        this.width = width;
        this.height = height;
        this.centreX = padding[0] + (width - padding[0] - padding[2]) / 2f;
        this.centreY = padding[1] + (height - padding[1] - padding[3]) / 2f;
    }

    // Share of the world's width west of the longitude, and of its height north of the latitude.
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh((1 - 2 * y) * Math.PI)));
    }

    public Point toScreenLocation(LatLng point) {
        return new Point((int) Math.round(centreX + (x(point.longitude) - targetX) * worldSize),
                (int) Math.round(centreY + (y(point.latitude) - targetY) * worldSize));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(latitude(targetY + (point.y - centreY) / worldSize),
                (targetX + (point.x - centreX) / worldSize) * 360 - 180);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, height)),
                fromScreenLocation(new Point(width, 0))));
    }
}
