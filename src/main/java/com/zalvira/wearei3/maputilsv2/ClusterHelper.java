/*
 * Chooses which stops get map markers by keeping those inside the visible bounds and thinning them
 * by on-screen distance. The background task checks each visible stop in list order against the
 * points already kept. A stop is dropped when it falls within clusterMinimumPixelDistance of any
 * kept point, and at zoom above maxClusterZoomLevel every visible stop is kept. Each kept stop
 * becomes a MarkerOptions carrying the stop as a JSON snippet. It is published as progress, and
 * the task returns all kept stops mapped by their options. Pixel distance comes from projecting
 * latitude and longitude into a fixed Mercator pixel grid and scaling by zoom.
 */
package com.zalvira.wearei3.maputilsv2;

import android.os.AsyncTask;
import android.util.Log;

import com.zalvira.wearei3.R;
import com.zalvira.wearei3.dataobjects.Stop;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ClusterHelper {

	/**
	 * Kept stops must be more than this many pixels apart at the current zoom; a distance of
	 * exactly 50 still counts as clusterable.
	 */
	public static float clusterMinimumPixelDistance = 50;
	public static final Integer maxClusterZoomLevel = 16; //Do not cluster stops at zoom level 17 or higher

	/**
	 * Pairs the options for one marker with its stop, so progress updates can carry both.
	 */
	public static class ClusteredMarker {
		private final MarkerOptions markerOptions;
		private final Stop stop;

		public ClusteredMarker(MarkerOptions markerOptions, Stop stop) {

			this.markerOptions = markerOptions;
			this.stop = stop;
		}
		public MarkerOptions getMarkerOptions() {
			return markerOptions;
		}
		public Stop getStop() {
			return stop;
		}
	}

	public static class PrepareClusteredMapMarkerOptionsTask extends AsyncTask<Object, ClusteredMarker, HashMap<MarkerOptions, Stop>> {

		private HashMap<MarkerOptions, Stop> backgroundMarkerHolder;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected HashMap<MarkerOptions, Stop> doInBackground(Object... params) {
			// The params must be given in this order: bounds, projection, stop list, zoom level. A
			// wrong type throws ClassCastException in the background.
			LatLngBounds bounds = (LatLngBounds) params[0];
			Projection mapProjection = (Projection) params[1];
			List<Stop> allStopsList = (List<Stop>) params[2];
			Integer mapViewZoomLevel = (Integer) params[3];

			backgroundMarkerHolder = new HashMap<MarkerOptions, Stop>();

			List<Stop> visibleStopsList = new ArrayList<Stop>();
			List<LatLng> keptPoints = new ArrayList<LatLng>();

			// A null stop list yields an empty map with no progress published.
			if (allStopsList != null) {

				Log.v("ClusterHelper", "---------------------------------------------------------------------------");
				Log.v("ClusterHelper", "DrawPoints mapViewZoomLevel is < stopMapDefaultZoom.");
				Log.v("ClusterHelper", "allStopsList Size is: " + allStopsList.size());
				Log.v("ClusterHelper", "---------------------------------------------------------------------------");

				// Lets draw all the points on the screen for visible markers only
				for (int idx = 0; idx < allStopsList.size(); idx++) {
					// Coordinates are stored as strings; a non-numeric value throws
					// NumberFormatException and ends the task.
					double currentLatitude = Double.parseDouble(allStopsList.get(idx)._latitude);
					double currentLongitude = Double.parseDouble(allStopsList.get(idx)._longitude);

					LatLng currentPoint = new LatLng(currentLatitude, currentLongitude);

					if (IsCurrentPointVisible(bounds, currentPoint)) {
						visibleStopsList.add(allStopsList.get(idx));
					}
				}
			}

			Log.v("ClusterHelper", "DrawPoints visibleStopsList Size after IsCurrentPointVisible: " + visibleStopsList.size());

			// Let's see if any of the current markers in the visible range are clustered
			if (visibleStopsList.size() > 0) {
				BitmapDescriptor ic = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_pin_blue);
				Gson gson = new GsonBuilder().create();

				for (int idx = 0; idx < visibleStopsList.size(); idx++) {
					double currentLatitude = Double.parseDouble(visibleStopsList.get(idx)._latitude);
					double currentLongitude = Double.parseDouble(visibleStopsList.get(idx)._longitude);

					LatLng currentPoint = new LatLng(currentLatitude, currentLongitude);

					// The approach is greedy, so the result depends on list order: the first stop
					// in a crowded area is kept and later neighbours are dropped.
					if (keptPoints.size() == 0 || !IsMarkerClusterable(currentPoint, keptPoints, mapViewZoomLevel)) {
						keptPoints.add(currentPoint);
						Stop stop = visibleStopsList.get(idx);
						MarkerOptions markerOptions = new MarkerOptions()
								.position(currentPoint)
								.title(stop._description)
								.snippet(gson.toJson(stop))
								.icon(ic);

						backgroundMarkerHolder.put(markerOptions, stop);

						ClusteredMarker cm = new ClusteredMarker(markerOptions, stop);
						// Each kept marker is published as soon as it is chosen, before the whole
						// list is done.
						publishProgress(cm);
					}
				}
			}

			Log.v("ClusterHelper", "DrawPoints keptPoints Size after IsOverLayItemClusterable: " + keptPoints.size());

			return backgroundMarkerHolder;
		}

		@Override
		protected void onCancelled() {

		}

	}

	public static boolean IsCurrentPointVisible(LatLngBounds bounds, LatLng currentPoint){
		return bounds.contains(currentPoint);
	}

	/**
	 * Checks the candidate against every kept point and stops at the first one that is close
	 * enough.
	 */
	public static boolean IsMarkerClusterable(LatLng currentPoint, List<LatLng> previousPoints, int currentZoomLevel) {

		if (currentZoomLevel > maxClusterZoomLevel) {
			return false;
		}

		for (int i = 0; i < previousPoints.size(); i++) {
			LatLng previousPoint = previousPoints.get(i);

			int pixelDistance = getPixelDistance(
					currentPoint.latitude, currentPoint.longitude, 
					previousPoint.latitude, previousPoint.longitude, currentZoomLevel);

			if (pixelDistance <= clusterMinimumPixelDistance) {
				return true;
			}
		}

		return false;
	}

	// Convert to map pixels based on zoom level
	static int OFFSET = 268435456;
	static double RADIUS = 85445659.4471;
	static double pi = Math.PI;

	public static double lonToX(double lon) {
		// Longitude maps linearly onto the grid's x axis around the OFFSET centre.
		return Math.round(OFFSET + RADIUS * lon * pi / 180);
	}

	public static double latToY(double lat) {
		// Mercator projection: y = OFFSET − RADIUS·ln((1+sin φ)/(1−sin φ))/2, so north is smaller
		// y.
		return Math.round(OFFSET - RADIUS *
				Math.log((1 + Math.sin(lat * pi / 180)) /
						(1 - Math.sin(lat * pi / 180))) / 2);
	}

	public static int getPixelDistance(double lat1, double lon1, double lat2, double lon2, int zoom) {
		double x1 = lonToX(lon1);
		double y1 = latToY(lat1);

		double x2 = lonToX(lon2);
		double y2 = latToY(lat2);

		// The cast applies before the shift, so the distance is truncated to an int first. Each
		// zoom step below 21 then halves it. Example: at zoom 16 the shift is 5, so a grid
		// distance of 1600 becomes 50, which counts as clusterable.
		return (int) Math.sqrt(Math.pow((x1 - x2), 2) + Math.pow((y1 - y2), 2)) >> (21 - zoom);
	}

}
