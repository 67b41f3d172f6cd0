/*
 * Shows a stop's details in a map marker's info window and fills in the routes serving that stop
 * from a SOAP call made in the background. getInfoWindow decodes the Stop from the marker's JSON
 * snippet, fills the shared balloon view and starts a route fetch. The fetch runs only while
 * routesString is empty. When the fetch ends, onPostExecute stores the formatted routes only if
 * the fetched stop is still the current one, then sends a local broadcast naming the stop. A
 * redraw of the window then shows the stored text. routesString is one value shared by every
 * marker, so resetRoutesString must clear it before another stop's routes can be fetched.
 */
package com.zalvira.wearei3.maputilsv2;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalvira.wearei3.ZalviRaHelper;
import com.zalvira.wearei3.R;
import com.zalvira.wearei3.dataobjects.Route;
import com.zalvira.wearei3.dataobjects.RouteComparator;
import com.zalvira.wearei3.dataobjects.Stop;
import com.zalvira.wearei3.dataobjects.StopType;
import com.zalvira.wearei3.parsers.GetRoutesServiceParser;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class BalloonInfoWindow implements GoogleMap.InfoWindowAdapter {

	public View balloonView;
	private MapLayoutWrapper mapLayoutWrapper;
	/**
	 * The marker shown by the previous getInfoWindow call, used to decide whether the close-button
	 * listener can be reused.
	 */
	private Marker previousMarker;
	private Context context;
	/**
	 * The stop decoded from the marker most recently shown; the background task compares its
	 * number with the number it fetched.
	 */
	private Stop stop;
	public OnInfoWindowTouchListener infoButtonListener;
	public StopType stopType;

	/**
	 * Cached route text for the current stop; empty means no result is stored yet, so a fetch may
	 * start.
	 */
	private String routesString;
	private RoutesServicedByStopNumberServiceTask routesTask = null;
	public TextView balloon_view_fare_calc_action;

	public BalloonInfoWindow(Context context, MapLayoutWrapper mapLayoutWrapper, StopType stopType) {
		this.context = context;
		this.mapLayoutWrapper = mapLayoutWrapper;
		this.stopType = stopType;
		this.balloonView = LayoutInflater.from(this.context).inflate(R.layout.balloon_overlay, null);
		this.balloon_view_fare_calc_action = balloonView.findViewById(R.id.balloon_view_fare_calc_action);
	}

	/**
	 * Returning a full view makes the map use it as the whole window, so getInfoContents is not
	 * consulted. The steps run in order: setupInfoWindow must still see the old previousMarker, so
	 * previousMarker is assigned last.
	 */
	public View getInfoWindow(Marker marker) {
		Gson gson = new GsonBuilder().create();
		stop = gson.fromJson(marker.getSnippet(), Stop.class);

		mapLayoutWrapper.setMarkerWithInfoWindow(marker, balloonView);

		setupInfoWindow(marker);

		getRoutes();

		previousMarker = marker;

		return balloonView;
	}

	private void setupInfoWindow(Marker marker) {

		// Get the Title View Object and update its content
		TextView balloon_item_title = (TextView) balloonView.findViewById(R.id.balloon_item_title);
		balloon_item_title.setVisibility(View.VISIBLE);
		balloon_item_title.setText("Stop " + stop._stopNumber);

		// Get the Snippet View Object and update its content
		TextView balloon_item_snippet = (TextView) balloonView.findViewById(R.id.balloon_item_snippet);
		balloon_item_snippet.setVisibility(View.VISIBLE);
		balloon_item_snippet.setText(stop._description);

		// Get the Routes View Object and update its content
		TextView balloon_item_routes = (TextView) balloonView.findViewById(R.id.balloon_item_routes);
		balloon_item_routes.setVisibility(View.VISIBLE);
		// Until a fetch result is stored, a placeholder is shown; a later redraw picks up the
		// stored text.
		if (TextUtils.isEmpty(routesString)) {
			balloon_item_routes.setText("Getting Routes...");
		} else {
			balloon_item_routes.setText(routesString);
		}

		// Stops of the Rtpi type hide the fare-calculator action; every other type shows it.
		int visibility = stopType == StopType.Rtpi ? View.GONE : View.VISIBLE;
		balloon_view_fare_calc_action.setVisibility(visibility);

		// The close-button listener is kept only while the same marker is shown again. Any other
		// marker gets a new listener bound to it.
		if ((this.previousMarker != null && this.previousMarker == marker) && this.infoButtonListener != null) {
			return;
		}

		Button btn = (Button) this.balloonView.findViewById(R.id.close_img_button);
		// The listener swaps between the normal and hover close drawables and, once a click is
		// confirmed, hides the bound marker's window if it is open.
		this.infoButtonListener = new OnInfoWindowTouchListener(btn,
				this.context.getResources().getDrawable(R.drawable.balloon_overlay_close),
				this.context.getResources().getDrawable(R.drawable.balloon_overlay_close_hover)) {
			@Override
			protected void onClickConfirmed(View v, Marker marker) {
				Log.d("BalloonInfoWindow", "You clicked marker with Stop Number: " + BalloonInfoWindow.this.stop._stopNumber);

				if (marker != null && marker.isInfoWindowShown()) {
					marker.hideInfoWindow();
				}
			}
		};

		this.infoButtonListener.setMarker(marker);
		btn.setOnTouchListener(this.infoButtonListener);
	}

	/**
	 * Binds the marker to the listener and attaches it to the whole balloon view, so a touch
	 * anywhere on the window reaches it.
	 */
	public void setRealTimeBubbleListener(OnInfoWindowTouchListener listener, Marker marker) {

		listener.setMarker(marker);

		if (balloonView != null) {
			balloonView.setOnTouchListener(listener);
		}
	}

	/**
	 * Same binding as above, but only the fare-calculator text view receives touches.
	 */
	public void setFareCalculatorListener(OnInfoWindowTouchListener infoButtonListener, Marker marker) {
		infoButtonListener.setMarker(marker);

		if (balloon_view_fare_calc_action != null) {
			balloon_view_fare_calc_action.setOnTouchListener(infoButtonListener);
		}

	}

	public View getInfoContents(Marker marker) {
		return null;
	}

	/**
	 * No fetch runs without a stop number, or when route text is already cached. This keeps
	 * repeated redraws from starting duplicate requests.
	 */
	private void getRoutes() {
		if (stop == null || TextUtils.isEmpty(stop._stopNumber)) {
			return;
		}

		if (!TextUtils.isEmpty(routesString)) {
			return;
		}

		routesTask = new RoutesServicedByStopNumberServiceTask(context);
		// From Honeycomb on, plain execute runs tasks one at a time, so the thread pool lets this
		// fetch run alongside other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			routesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, stop._stopNumber);
		} else {
			routesTask.execute(stop._stopNumber);
		}
	}

	public void resetRoutesString() {
		this.routesString = "";
	}

	/**
	 * Sorts routes with RouteComparator and keeps each route number once, in first-seen order.
	 * Example: sorted numbers 39, 39, 46A give "Serving Routes: 39, 46A". An empty or null list
	 * gives the no-info text, and any exception gives the error text.
	 */
	private void updateRoutesString(String response) {
		try {

			Log.v("BalloonInfoWindow", "Response: " + response);

			GetRoutesServiceParser parser = new GetRoutesServiceParser();
			parser.simpleParse(response);

			List<Route> routesList = parser.getList();

			if (routesList != null && routesList.size() > 0) {

				List<String> routeNumbers = new ArrayList<String>();
				List<String> finalRoutesList = new ArrayList<String>();

				Collections.sort(routesList, new RouteComparator());

				for (Route r : routesList) {
					routeNumbers.add(r._number);
				}

				// remove Duplicate entries
				LinkedHashSet<String> tempHashSet = new LinkedHashSet<String>();
				tempHashSet.addAll(routeNumbers);
				finalRoutesList.addAll(tempHashSet);

				this.routesString = "Serving Routes: ";

				// A comma separator follows every entry except the last.
				for (int i = 0; i < finalRoutesList.size(); i++) {
					if (i == finalRoutesList.size() - 1) {
						this.routesString = this.routesString + finalRoutesList.get(i);
					} else {
						this.routesString = this.routesString + finalRoutesList.get(i) + ", ";
					}
				}
			} else {
				this.routesString = "No route info available.";
			}
		} catch (Exception e) {
			Log.e("BalloonInfoWindow", "updateView Error: " + e.getMessage());
			Log.e("BalloonInfoWindow", "updateView Error: " + e.getStackTrace());

			this.routesString = "Error retrieving route info.";
		}
	}

	/**
	 * One task per fetch; its result is applied on the UI thread in onPostExecute.
	 */
	private class RoutesServicedByStopNumberServiceTask extends AsyncTask<String, Void, String> {

		private Context context = null;
		private String stopNumber = null;

		public RoutesServicedByStopNumberServiceTask(Context context) {
			this.context = context;
		}

		/**
		 * Any exception from the call becomes an empty response, so the task always finishes and
		 * its broadcast is still sent.
		 */
		private String getResults(String stopNumber) {
			try {
				return this.CallService(stopNumber);
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		}

		/**
		 * Wraps the stop number in a SOAP envelope through the %s slot and posts it with the
		 * matching soapaction header. It returns the body as UTF-8 text, or an empty string if the
		 * protocol or I/O fails.
		 */
		public String CallService(String stopNumber) {
			String response = "";

			String SOAP_ACTION = "http://zalvira.ie/GetRoutesServicedByStopNumber";

			String SOAP_BODY = String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + 
					"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
					"<soap:Body>" + 
					"<GetRoutesServicedByStopNumber xmlns=\"http://zalvira.ie/\">" +
					"<stopId>%s</stopId>" +
					"</GetRoutesServicedByStopNumber>" +
					"</soap:Body>" + 
					"</soap:Envelope>", 
					stopNumber); 

			DefaultHttpClient httpClient = new DefaultHttpClient();
			// Connection Timeout
			HttpParams params = httpClient.getParams();
			// 25 seconds to connect and 30 seconds between reads before the call fails.
			HttpConnectionParams.setConnectionTimeout(params, 25000);
			HttpConnectionParams.setSoTimeout(params, 30000);
			HttpProtocolParams.setUseExpectContinue(httpClient.getParams(), true);

			HttpPost httpPost = new HttpPost(ZalviRaHelper.rtpiGetRoutesServicedByStopNumberUrl);

			httpPost.setHeader("soapaction", SOAP_ACTION);
			httpPost.setHeader("Content-Type", "text/xml; charset=utf-8");

			HttpResponse httpResponse = null;
			HttpEntity httpEntity = null;

			try {
				StringEntity entity = new StringEntity(SOAP_BODY);
				httpPost.setEntity(entity);

				httpResponse = httpClient.execute(httpPost);
				httpEntity = httpResponse.getEntity();

				InputStream in = null;
				if (httpEntity != null) {
					in = httpEntity.getContent();
				}

				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] b = new byte[1024];

				// Copies the body in 1 KB chunks until read returns -1 at the end of the stream.
				for (int n; (n = in.read(b)) != -1;) {
					out.write(b, 0, n);
				}

				response = out.toString("UTF-8");
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// The client is created per call, so its connection manager is shut down whether
				// or not the request succeeded.
				httpClient.getConnectionManager().shutdown();
			}

			return response;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {

			// Kept so onPostExecute can tell whether the user has moved to another stop since the
			// request began.
			this.stopNumber = params[0];
			return this.getResults(params[0]);
		}

		@Override
		protected void onPostExecute(String response) {

			// Runs on the UI thread after the fetch. The routes are kept only while their stop is
			// still the one opened most recently, and the broadcast carries the fetched stop's number.
			if (stopNumber.equals(stop._stopNumber)) {
				updateRoutesString(response);
			}

			// Sent even when the result was discarded or the call failed, with the number of the
			// stop that was fetched.
			Intent completeIntent = new Intent("STOP_ROUTES_DOWNLOAD_FINISHED");
			completeIntent.putExtra("STOP_NUMBER", stopNumber);
			LocalBroadcastManager.getInstance(this.context).sendBroadcast(completeIntent);
		}
	}
}
