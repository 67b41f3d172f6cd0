/*
 * Runs the real-time stop screens inside one activity. SwitchViews shows one page of a
 * ViewAnimator, sets the header buttons for it and starts that page's work: loading the help page,
 * listing favourites, fetching arrivals or updating the map. For values 6–9 it launches a search
 * activity instead. Arrivals come from a SOAP POST in RTPIServiceTask, whose onPostExecute hands
 * the response to UpdateDetailsView. The map page draws the selected stop plus clustered stops
 * from a cached or downloaded list, but only after onMapReady has set _map and the map container
 * has a non-zero size. Pages and other activities coordinate through static fields in
 * ZalviRaHelper: selectedRTPIStop names the stop, and RTPIpreviousView tells the back handlers
 * where to go from details.
 */
package com.zalvira.wearei3.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.zalvira.wearei3.ZalviRaHelper;
import com.zalvira.wearei3.FavouritesDbAdapter;
import com.zalvira.wearei3.MainApplication;
import com.zalvira.wearei3.R;
import com.zalvira.wearei3.adapters.RTPIListArrayAdapter;
import com.zalvira.wearei3.dataobjects.Stop;
import com.zalvira.wearei3.dataobjects.StopData;
import com.zalvira.wearei3.dataobjects.StopType;
import com.zalvira.wearei3.helpers.PrefsHelper;
import com.zalvira.wearei3.maputilsv2.BalloonInfoWindow;
import com.zalvira.wearei3.maputilsv2.ClusterHelper;
import com.zalvira.wearei3.maputilsv2.MapLayoutWrapper;
import com.zalvira.wearei3.maputilsv2.OnInfoWindowTouchListener;
import com.zalvira.wearei3.navigation.NavigationDrawerHelper;
import com.zalvira.wearei3.parsers.GetRealTimeStopDataServiceParser;
import com.zalvira.wearei3.parsers.StopHandlerServiceParser;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Hosts the real-time stop screens as pages of one ViewAnimator. viewIndex 0–4 match the order in
 * which onCreate adds the children: search, information, favourites, details and map. Values 6–9
 * start other search activities. On the details page, back navigation chooses its target from
 * ZalviRaHelper.RTPIpreviousView, so every path into details must set that value first.
 */
public class RTPIActivity extends AppSectionHomeMapActivity implements OnMapReadyCallback, ViewTreeObserver.OnGlobalLayoutListener {

	//	Activity Vars
	private ViewAnimator animator;
    /**
     * Container of the map page; its measured width and height decide whether map work runs now or
     * waits for onGlobalLayout.
     */
    private LinearLayout mapView;
	/**
	 * Shown by each network task's onPreExecute and by page loads in the help WebView; hidden when
	 * they finish and on every back action.
	 */
	private ProgressBar progressBar;
	private DrawerLayout navigationDrawer;
	/**
	 * Stops handed to DrawPoints and the clustering task. It is replaced as a whole by GetStops
	 * (copy of the shared cache) or updateMapView (parsed server list), never edited in place
	 * here.
	 */
	private List<Stop> stopList = new ArrayList<Stop>();

	/**
	 * Current page or action. SwitchViews branches on this field, not on its argument, so every
	 * caller sets it before calling SwitchViews(viewIndex).
	 */
	private int viewIndex = 0;

    //  Map Vars
    private final HashMap<Marker, Stop> markerHolder = new HashMap<>();
	/**
	 * Recreated in onMapReady and again on each SwitchViews while Play services are available, so
	 * each page switch starts with a fresh balloon.
	 */
	private BalloonInfoWindow stopMapInfoWindow;
	/**
	 * Initialised in onMapReady with the map and a 24dp offset converted to pixels.
	 */
	private MapLayoutWrapper mapLayoutWrapper;
	/**
	 * The clustering run last started by DrawPoints; it is kept so the next DrawPoints can cancel
	 * it before starting another.
	 */
	private ClusterHelper.PrepareClusteredMapMarkerOptionsTask clusterTask;
	/**
	 * Map zoom seen by the last DrawPoints pass. A different zoom on the next pass clears every
	 * marker so clusters are rebuilt for the new scale; it starts at 0 until onMapReady reads the
	 * real zoom.
	 */
	private float currentZoomLevel = 0;
	/**
	 * Favourites database helper, opened in onCreate and closed in onDestroy. Every favourites
	 * query, insert, rename, delete and reorder goes through it.
	 */
	private FavouritesDbAdapter mDbHelper;
	
	//	Information Page Vars
	private WebView infoWebView;
	/**
	 * Created in onCreate and reused by MyWebViewClient.onReceivedError. GetRTPIInformation
	 * replaces it with its own dialog, and later web errors then reuse that one.
	 */
	private AlertDialog alertDialog;
	
	//	Detail Page Vars 
	private LinearLayout detailsView;
	/**
	 * Detail-page sections. SwitchViews hides all five on every switch, and only UpdateDetailsView
	 * shows them again, chosen from the parsed response.
	 */
	private RelativeLayout infoLayout;
	private RelativeLayout refreshLayout;
	private Button showMapButton;
	private ListView resultsList;
	private TextView noResultsText;

	/**
	 * Line-note panel state read by the panel's click listener to pick expand or collapse; each
	 * UpdateDetailsView run sets it back to false.
	 */
	boolean isLineNoteExpanded = false;
	boolean didLayoutLineNote = false;
	final int animationDuration = 300;
	
	/**
	 * Format string with one %s. checkPlayServices fills it to build the preference key that
	 * records the update prompt has been shown.
	 */
	private final static String PLAY_SERVICES_ERROR_DIALOG_PROMPT = "GooglePlayErrorDialogPrompt_v%s";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;


	/**
	 * Draws the pin for the selected stop, then starts background clustering of all stops in the
	 * visible region. With no stop selected, only the clustered stops are drawn.
	 */
	private void DrawPoints() {
		// Nothing is drawn until onMapReady has stored the map.
		if(_map != null) {
			// At an unchanged zoom, existing markers stay and the containsValue checks below skip
			// stops already drawn. Clearing the map and markerHolder together keeps every key in
			// the holder pointing at a marker that is still on the map.
			if(currentZoomLevel != _map.getCameraPosition().zoom) {
				_map.clear();
				markerHolder.clear();
			}

			// Read before the task starts so the zoom passed to clustering, truncated to int,
			// matches the one just compared.
			currentZoomLevel = _map.getCameraPosition().zoom;

			// Visible bounds and projection are taken on the main thread at call time and handed
			// to the background task; camera moves after this start a new DrawPoints pass.
			LatLngBounds bounds = _map.getProjection().getVisibleRegion().latLngBounds;

			Projection projection = _map.getProjection();

			// Gson serialises the whole Stop into the marker snippet, so each pin carries its stop
			// as a JSON string.
			Gson gson = new GsonBuilder().create();

			// Linear search for the selected stop; it is the only stop this loop pins, and the
			// loop stops at its first match.
			for (int i = 0; i < stopList.size(); i++) {
				Stop data = stopList.get(i);

				// With no selection every stop is skipped, so only the clustered markers below get
				// drawn.
				if(ZalviRaHelper.selectedRTPIStop == null || !data._stopNumber.equals(ZalviRaHelper.selectedRTPIStop._stopNumber)) {
					continue;
				}

				// At the same zoom the pin from an earlier pass is still on the map.
				if(markerHolder.containsValue(data)) {
					break;
				}

				// A non-numeric coordinate string makes parseDouble throw NumberFormatException
				// out of DrawPoints.
				double lat = (Double.parseDouble(data._latitude));
				double lng = (Double.parseDouble(data._longitude));

				LatLng ll = new LatLng(lat,lng);
				Marker marker = _map.addMarker(new MarkerOptions()
						.position(ll)
						.title(data._description)
						.snippet(gson.toJson(data))
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_pin_green)));
				// Recording the pin lets both clustering callbacks see the stop through
				// containsValue and not draw it a second time.
				markerHolder.put(marker, data);

				break;
			}

			Log.v("StopMapActivity", "Kicking off AsyncTask for clustering of map pins.");

			// After cancel, AsyncTask delivers no further progress and calls onCancelled instead
			// of onPostExecute, so a run for an older camera position adds no markers.
			if(clusterTask != null && !clusterTask.isCancelled()) {
				clusterTask.cancel(true);
			}

			// Both overridden callbacks run on the main thread, which is why they can touch _map
			// and markerHolder directly.
			clusterTask = new ClusterHelper.PrepareClusteredMapMarkerOptionsTask() {
				@Override
				protected void onProgressUpdate(ClusterHelper.ClusteredMarker... values) {
					// Each published progress value carries one clustered marker, so markers
					// appear one by one while the task works.
					ClusterHelper.ClusteredMarker clusteredMarker = values[0];

					//	Only add the marker if its stop is not already on the map
					if(!markerHolder.containsValue(clusteredMarker.getStop())) {
						Marker addedMarker = _map.addMarker(clusteredMarker.getMarkerOptions());
						markerHolder.put(addedMarker, clusteredMarker.getStop());
					}
				}

				@Override
				protected void onPostExecute(HashMap<MarkerOptions, Stop> markerHashMap) {
					// Final batch from the task. A stop already added by a progress update, or by
					// the selected-stop pin, fails the containsValue check and is not added twice.
					for(Map.Entry<MarkerOptions, Stop> markerOptionsStopEntry : markerHashMap.entrySet()) {
						//	Only add the marker if its stop is not already on the map
						if(!markerHolder.containsValue(markerOptionsStopEntry.getValue())) {
							Marker addedMarker = _map.addMarker(markerOptionsStopEntry.getKey());
							markerHolder.put(addedMarker, markerOptionsStopEntry.getValue());
						}
					}
				}
			};

			// Runs on the pool executor so clustering does not queue behind other AsyncTasks on
			// the serial default. The four arguments go to the task as varargs in this order:
			// bounds, projection, stop list, zoom.
			clusterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bounds, projection, stopList, (int) currentZoomLevel);
		}
	}
	
	/**
	 * Starts the arrivals request for the selected stop; the response reaches UpdateDetailsView
	 * through RTPIServiceTask.onPostExecute. With no stop selected it shows a dialog and makes no
	 * request.
	 */
	private void GetRTPIInformation() {
		if(ZalviRaHelper.selectedRTPIStop != null) {	
	        // doInBackground ignores these params. The task reads selectedRTPIStop itself on the
	        // worker thread, so the stop requested is whichever is selected when CallService runs.
	        String[] params = { "" };
	        new RTPIServiceTask(this).execute(params);
		}
		else {
			// Replaces the dialog made in onCreate, so web-view errors shown later reuse this
			// instance.
			alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle("Real Time Information");
			alertDialog.setMessage("No valid stop selected");
			// The OK button does nothing; the dialog closes on its own when the button is pressed.
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				} });
			alertDialog.show();
		}
	}

	/**
	 * Feeds the map. If the shared cache has stops it copies them and draws at once; otherwise it
	 * asks the server for stops in the visible region, and updateMapView draws them when the reply
	 * arrives.
	 */
	private void GetStops() {
		if(ZalviRaHelper.allStopsList != null && ZalviRaHelper.allStopsList.size() > 0) {
			// Copied, so stopList and the shared cache are separate list objects.
			stopList = new ArrayList<Stop>(ZalviRaHelper.allStopsList);
			DrawPoints();
		}
		else {
			// With no map yet there are no bounds to send, so nothing is requested.
			if(_map != null) {
				LatLngBounds bounds = _map.getProjection().getVisibleRegion().latLngBounds;
				// Order sent: north-east latitude, north-east longitude, south-west latitude,
				// south-west longitude, then zoom.
				Object [] messageValues = {
					bounds.northeast.latitude,
					bounds.northeast.longitude,
					bounds.southwest.latitude,
					bounds.southwest.longitude,
					_map.getCameraPosition().zoom
				};
				new RTPIStopHandlerServiceTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, messageValues);
			}
		}
	}
	
	
	/**
	 * Map work needs a sized container, because GetStops and DrawPoints read the visible region
	 * from the map's projection. If either dimension is still 0, the work waits until
	 * onGlobalLayout fires.
	 */
	private void triggerMapUpdateOnContainerLayout() {
		if(mapView.getWidth() == 0 || mapView.getHeight() == 0) {
			// A dead observer throws on use, so the listener is only added to a live one.
			if (mapView.getViewTreeObserver().isAlive()) {
				mapView.getViewTreeObserver().addOnGlobalLayoutListener(this);
			}
		} else {
			// zoomToLocation runs first so that the camera is on the selected stop when GetStops
			// reads the visible bounds.
			zoomToLocation();
			GetStops();
		}
	}
	
	/**
	 * Called after every layout pass of the tree. The size check waits for the first pass that
	 * gives the map container a size, and the listener then removes itself so later layouts do not
	 * reload stops.
	 */
	@Override
	public void onGlobalLayout() {
		if (mapView.getWidth() > 0 && mapView.getHeight() > 0) {
			zoomToLocation();
			GetStops();
			
			// Below API 16 the removal method has the older name removeGlobalOnLayoutListener.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		}
	}

	/**
	 * Shows the spinner before loading; MyWebViewClient.onPageFinished hides it.
	 */
	private void LoadUrl() {
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
        // Called each time the information page opens, so the page is fetched again on every
        // visit.
        infoWebView.loadUrl("http://www.transit-operator.example/en/RTPI/RTPI-Help-Page/");
	}
	
	/**
	 * Opens the map page for the stop on the details page; the back actions from the map return to
	 * details.
	 */
	public void buttonShowOnMapClick(View v) {
		try {
			// Resets the shared info-window touch counter before the map is shown, as every back
			// path out of details also does.
			ZalviRaHelper.mapInfoWindowOnTouchCount = 0;
			viewIndex = ZalviRaHelper.RTPI_MAP_VIEW_INDEX; //	Map View
			SwitchViews(viewIndex);
			
		} catch (Exception e) {
			Log.d(RTPIActivity.class.getSimpleName(), e.getLocalizedMessage());
		}
	}
	
    /**
     * Runs on the main thread once getMapAsync has a map. Until then _map is null, and DrawPoints,
     * GetStops and zoomToLocation do nothing.
     */
    @Override
	public void onMapReady(GoogleMap map) {
		_map = map;
		// Starts with an empty map and holder so the two stay in step.
		markerHolder.clear();
		_map.clear();

		setMyLocationEnabled();

		// Baseline zoom, so the first camera-change DrawPoints pass only clears the map if the
		// zoom has really changed.
		currentZoomLevel = _map.getCameraPosition().zoom;

		// getPixelsFromDp turns the 24dp offset into pixels for the current screen density.
		mapLayoutWrapper.init(_map, getPixelsFromDp(getApplicationContext(), 24));
		stopMapInfoWindow = new BalloonInfoWindow(RTPIActivity.this, mapLayoutWrapper, StopType.Rtpi);
		map.setInfoWindowAdapter(stopMapInfoWindow);

		// Tapping a marker other than the current one re-attaches the bubble touch listener to
		// that marker, so a confirmed tap on the bubble opens details for it. Returning false
		// keeps the map's default behaviour of centring on the marker and showing its info window.
		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(final Marker clickedMarker) {
				if(currentClickedMarker == null || currentClickedMarker != clickedMarker) {
					//	New marker tapped
					stopMapInfoWindow.infoButtonListener = null;
					stopMapInfoWindow.setRealTimeBubbleListener(new OnInfoWindowTouchListener(stopMapInfoWindow.balloonView, getResources().getDrawable(R.drawable.balloon_overlay_focused), getResources().getDrawable(R.drawable.balloon_overlay_focused)) {
						@Override
						protected void onClickConfirmed(View v, Marker marker) {
							onInfoWindow_RTPIBubbleClick(marker);
						}
					}, clickedMarker);

					// The routes text held by the balloon is reset whenever a different marker is
					// tapped.
					stopMapInfoWindow.resetRoutesString();
				}

				currentClickedMarker = clickedMarker;

				return false;
			}
		});

		// Tapping bare map forgets the current marker, so tapping the same marker again
		// re-attaches its listener.
		map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng latLng) {
				currentClickedMarker = null;
			}

		});

		// Every camera move redraws. DrawPoints clears the map only when the zoom changed;
		// otherwise it just adds markers for stops newly in view.
		map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition cameraPosition) {
				DrawPoints();
				currentZoomLevel = _map.getCameraPosition().zoom;
			}
		});
	}

	/**
	 * Opens details for the stop behind the tapped bubble. If markerHolder has no entry for the
	 * marker, for example after a clear, nothing happens.
	 */
	public void onInfoWindow_RTPIBubbleClick(Marker marker) {
		Stop data = markerHolder.get(marker);
		if(data != null) {

			Log.d("RTPIActivity", "User tapped info window for stop number: " + data._stopNumber);

			// Selection is set before SwitchViews because the details branch reads it for the
			// title and the request.
			ZalviRaHelper.selectedRTPIStop = data;
			viewIndex = ZalviRaHelper.RTPI_DETAILS_VIEW_INDEX; //	Main & Detail View

			SwitchViews(viewIndex);

			// A back target of 0 makes the details back action fall to its default branch and
			// return to the search page.
			ZalviRaHelper.previousView = 0;
			ZalviRaHelper.RTPIpreviousView = 0;
		}
	}

	/**
	 * Leaves only the selected stop's pin on the map and moves the camera there; with no selection
	 * or no map it does nothing.
	 */
	private void zoomToLocation() {
		if(ZalviRaHelper.selectedRTPIStop != null) {
			if(_map != null) {

				// Clears the map and the holder together so that no holder key refers to a removed
				// marker.
				markerHolder.clear();
				_map.clear();

				double lat = (Double.parseDouble(ZalviRaHelper.selectedRTPIStop._latitude));
				double lng = (Double.parseDouble(ZalviRaHelper.selectedRTPIStop._longitude));
				LatLng ll = new LatLng(lat,lng);

				Gson gson = new GsonBuilder().create();

				Marker marker = _map.addMarker(new MarkerOptions()
						.position(ll)
						.title(ZalviRaHelper.selectedRTPIStop._description)
						.snippet(gson.toJson(ZalviRaHelper.selectedRTPIStop))
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_pin_green)));
				// The holder entry lets DrawPoints' containsValue checks see this stop and skip
				// drawing it again.
				markerHolder.put(marker, ZalviRaHelper.selectedRTPIStop);
				
				// Two zoom levels out from the default; for example, a default of 17 places the
				// camera at 15. The move also fires onCameraChange, which runs DrawPoints.
				_map.moveCamera(CameraUpdateFactory.newLatLngZoom(ll, ZalviRaHelper.stopMapDefaultZoom - 2));
			}
		}
	}
	
	
	/**
	 * Shows the help page; a back target of 0 is recorded for details.
	 */
	public void onInfoButtonClick(View v) {
		viewIndex = ZalviRaHelper.RTPI_INFO_VIEW_INDEX; //	Information
		SwitchViews(viewIndex);
		ZalviRaHelper.previousView = 0;
		ZalviRaHelper.RTPIpreviousView = 0;
	}

	/**
	 * Sets the header for the page in viewIndex and starts that page's work, or launches another
	 * activity for 6–9. It then shows child `index` and hides the detail sections. ViewAnimator
	 * maps any index at or past its five children back to child 0, so 5–9 leave the search page
	 * underneath.
	 */
	private void SwitchViews(Integer index) {
		Log.v("RTPIController", "SwitchViews viewIndex: " + viewIndex);

        // checkPlayServices may schedule a one-time update prompt or finish the activity, but the
        // rest of the method runs either way.
        boolean playServicesAvailable = checkPlayServices();
        if(playServicesAvailable && _map != null) {
			stopMapInfoWindow = new BalloonInfoWindow(RTPIActivity.this, mapLayoutWrapper, StopType.Rtpi);
			_map.setInfoWindowAdapter(stopMapInfoWindow);
		}

        // The header views belong to the activity layout, not to any animator page, so they are
        // shared by all pages.
        ImageButton leftButton = ((ImageButton) findViewById(R.id.buttonLeft));
        ImageButton rightButton = ((ImageButton) findViewById(R.id.buttonRight));
		TextView rightButtonText = ((TextView) findViewById(R.id.buttonRight_subtitle));

		switch(viewIndex) {
			case ZalviRaHelper.RTPI_SEARCH_VIEW_INDEX: //	Search Page
				((TextView) findViewById(R.id.textview)).setText(getString(R.string.rtpi_item));
				leftButton.setImageDrawable(getResources().getDrawable(R.drawable.menu_button_selector));
				leftButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.black_button));
				rightButton.setImageDrawable(getResources().getDrawable(R.drawable.favourite_button));
				rightButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.black_button));
				rightButtonText.setVisibility(View.VISIBLE);
				rightButtonText.setText("Favourites");
				break;
				
			case ZalviRaHelper.RTPI_INFO_VIEW_INDEX: //	Information Page
				((TextView) findViewById(R.id.textview)).setText("Information");
				leftButton.setImageDrawable(getResources().getDrawable(R.drawable.back_button));
				leftButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.black_button));
				rightButton.setImageDrawable(getResources().getDrawable(R.drawable.placeholder_button));
				rightButton.setBackgroundDrawable(null);
				rightButtonText.setVisibility(View.GONE);
				// Loaded on each visit; the spinner stays until the page finishes.
				LoadUrl();
				break;
				
			case ZalviRaHelper.RTPI_FAVOURITES_VIEW_INDEX:	//	Favourites Page
				((TextView) findViewById(R.id.textview)).setText("Favourites");
				leftButton.setImageDrawable(getResources().getDrawable(R.drawable.back_button));
				leftButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.black_button));
				rightButton.setImageDrawable(getResources().getDrawable(R.drawable.placeholder_button));
				rightButton.setBackgroundDrawable(null);
				rightButtonText.setVisibility(View.GONE);
				// Re-queries the database on each visit, so the list reflects renames and
				// reorders.
				fillFavouritesData();
				break;
				
			case ZalviRaHelper.RTPI_DETAILS_VIEW_INDEX:	//	Main & Detail View
				((TextView) findViewById(R.id.textview)).setText(getString(R.string.rtpi_item));
				leftButton.setImageDrawable(getResources().getDrawable(R.drawable.back_button));
				leftButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.black_button));
				rightButton.setImageDrawable(getResources().getDrawable(R.drawable.favourite_button));
				rightButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.black_button));
				rightButtonText.setVisibility(View.VISIBLE);
				rightButtonText.setText("Add");
				
				//	Hide and Reset LineNote Field
				RelativeLayout pnlLineNote = (RelativeLayout) detailsView.findViewById(R.id.pnlLineNote);
				((TextView) pnlLineNote.findViewById(R.id.item_linenote)).setText("");
				pnlLineNote.setVisibility(View.GONE);
				
				// With no selection the title keeps its previous text, and GetRTPIInformation
				// shows the no-stop dialog.
				if(ZalviRaHelper.selectedRTPIStop != null) {	
					TextView list_title = ((TextView) detailsView.findViewById(R.id.rtpi_title));
					TextView list_subtitle = ((TextView) detailsView.findViewById(R.id.rtpi_subtitle));												
					list_title.setText("Stop " + ZalviRaHelper.selectedRTPIStop._stopNumber);
					list_subtitle.setText(ZalviRaHelper.selectedRTPIStop._description);
				}
				
				// The request is asynchronous. The section hiding at the end of this method
				// therefore runs first, and the reply shows the sections later.
				GetRTPIInformation();
				break;
				
			case ZalviRaHelper.RTPI_MAP_VIEW_INDEX:	//	Map View
				((TextView) findViewById(R.id.textview)).setText(getString(R.string.rtpi_item));
				leftButton.setImageDrawable(getResources().getDrawable(R.drawable.back_button));
				leftButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.black_button));
				rightButton.setImageDrawable(getResources().getDrawable(R.drawable.placeholder_button));
				rightButton.setBackgroundDrawable(null);
				rightButtonText.setVisibility(View.GONE);

				// Map work waits for layout if the map page has not been measured yet.
				triggerMapUpdateOnContainerLayout();
				break;

			// Set up like the map page; setDisplayedChild then maps index 5 back to child 0.
			case 5:
				((TextView) findViewById(R.id.textview)).setText(getString(R.string.rtpi_item));
				leftButton.setImageDrawable(getResources().getDrawable(R.drawable.back_button));
				leftButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.black_button));
				rightButton.setImageDrawable(getResources().getDrawable(R.drawable.placeholder_button));
				rightButton.setBackgroundDrawable(null);
				rightButtonText.setVisibility(View.GONE);

				triggerMapUpdateOnContainerLayout();
				break;
		        
			// Each search activity reports back through onActivityResult, which picks the next
			// page from the result code alone.
			case 6:
				Intent stopListIntent = new Intent(getApplicationContext(), StopListActivity.class);
	            stopListIntent.putExtra("CALLING_ACTIVITY", getClass().getName());
	            stopListIntent.putExtra("SEARCH_TYPE", "1"); //	Stop Number
	            
	            startActivityForResult(stopListIntent, ZalviRaHelper.RTPI_STOP_REQUESTCODE); //  RequestCode
	            break;
			case 7:
				Intent routeListIntent = new Intent(getApplicationContext(), RouteListActivity.class);
	            routeListIntent.putExtra("SEARCH_TYPE", "2"); // Route
	            
	            startActivityForResult(routeListIntent, ZalviRaHelper.RTPI_ROUTE_REQUESTCODE); //  RequestCode
	            break;
			case 8:
				Intent addressListIntent = new Intent(getApplicationContext(), StopListActivity.class);
	            addressListIntent.putExtra("CALLING_ACTIVITY", getClass().getName());
	            addressListIntent.putExtra("SEARCH_TYPE", "3"); // Address
	            
	            startActivityForResult(addressListIntent, ZalviRaHelper.RTPI_ADDRESS_REQUESTCODE); //  RequestCode
	            break;
			// No break here, so control falls into default, which only breaks.
			case 9:
				Intent nearMeIntent = new Intent(getApplicationContext(), StopMapActivity.class);
				nearMeIntent.putExtra("SEARCH_TYPE", "4");
				
				startActivityForResult(nearMeIntent, ZalviRaHelper.RTPI_NEARME_REQUESTCODE);	//	RequestCode
			default:
				break;
		}
		
		// Uses the argument, while the switch above used the field; the two match for every caller
		// in this class.
		animator.setDisplayedChild(index);

        // Hidden on every switch, so a page change never shows results left over from an earlier
        // stop.
        infoLayout.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.GONE);
        showMapButton.setVisibility(View.GONE);
        resultsList.setVisibility(View.GONE);
        noResultsText.setVisibility(View.GONE);
	}
				
	/**
	 * Parses the arrivals response and chooses between three outcomes: a null list or an empty
	 * list shows only the no-results text, while a non-empty list shows the refresh time, the
	 * optional line note and the times list. Any exception, from parsing or from short fields,
	 * becomes a network-error toast.
	 */
	private void UpdateDetailsView(String response) {
		try {
			Log.v("RTPIController", "Response: " + response);
			
			GetRealTimeStopDataServiceParser parser = new GetRealTimeStopDataServiceParser();
	    	parser.parse(response);
	    	
	    	List<StopData> stops = parser.getList();
	    	
	    	if(stops != null) {
	    		if(stops.size() > 0)
	    		{
	    			//	Update Refresh Date
			    	TextView refreshedText = ((TextView) detailsView.findViewById(R.id.rtpi_refreshdate));
			    	// Only the first row's timestamp is used. For the form yyyy-MM-ddTHH:mm:ss,
			    	// characters 11 to 15 are HH:mm; a shorter string throws, and the catch below
			    	// shows the toast.
			    	refreshedText.setText("Data Refreshed at " + stops.get(0)._serviceDelivery_ResponseTimestamp.substring(11, 16));
	    			
			    	RelativeLayout pnlLineNote = (RelativeLayout) detailsView.findViewById(R.id.pnlLineNote);
			    	TextView linenoteText = ((TextView) pnlLineNote.findViewById(R.id.item_linenote));
			    	ImageView imgPreviewMask = (ImageView)pnlLineNote.findViewById(R.id.imgPreviewMask);
					RelativeLayout pnlMoreInfo = (RelativeLayout)pnlLineNote.findViewById(R.id.pnlMoreInfo);
					final ImageView imgMoreInfoArrow = (ImageView)pnlLineNote.findViewById(R.id.imgMoreInfoArrow);
					final TextView txtMoreInfo = (TextView)pnlLineNote.findViewById(R.id.txtMoreInfo);

	    			boolean showLinenoteText = false;
	    			boolean showTimes = false;
	    			// Each non-empty note overwrites the text, so the last row with a note wins.
	    			// Times are shown if any row has a destination.
	    			for(StopData st: stops) {
		    			if(!TextUtils.isEmpty(st._lineNote)) {
		    				if(linenoteText != null) {
		    					linenoteText.setText(st._lineNote);
		    				}
		    				showLinenoteText = true;
		    			}
		    			
	    				if(!TextUtils.isEmpty(st._monitoredVehicleJourney_DestinationName)) {
	    					showTimes = true;
		    			}
	    			}
	    			int linenoteTextVisibility = showLinenoteText ? View.VISIBLE : View.GONE;
	    			pnlLineNote.setVisibility(linenoteTextVisibility);

					// Each refresh starts collapsed with wrap_content and no tap-to-toggle, so the
					// measurements below are not limited by an earlier collapsed height.
					isLineNoteExpanded = false;
					imgPreviewMask.setVisibility(View.GONE);
					pnlMoreInfo.setVisibility(View.GONE);
					pnlLineNote.setOnClickListener(null);

					// Back to wrap_content so the measurements below see the note's full height,
					// not a height capped by an earlier collapse.
					pnlLineNote.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

					if(linenoteTextVisibility == View.VISIBLE) {
                        txtMoreInfo.setText(getResources().getString(R.string.more_info));

						// 5dp rounded to whole pixels; at 3x density it is 15 px. The widths and
						// paddings below are all in pixels.
						int fiveDpInPixels = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()));
						float textPadding = fiveDpInPixels;
						float border = fiveDpInPixels;
						float paddingInPixels = textPadding;

						// Sizes use the full screen width, not the parent's width. With 1080 px
						// and 15 px padding, the text is measured at 1080 − 30 = 1050 px; the
						// border term is multiplied by zero.
						float screenWidth = getResources().getDisplayMetrics().widthPixels;
						float textFieldWidth = screenWidth - (textPadding * 2) - (border * 0);

						// Exact width with unspecified height makes the measured height the full
						// wrapped height of the note.
						linenoteText.measure(View.MeasureSpec.makeMeasureSpec(Math.round(textFieldWidth), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
						// Measuring the whole panel at screen width gives the basis of the
						// expanded height.
						pnlLineNote.measure(View.MeasureSpec.makeMeasureSpec(Math.round(screenWidth), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
						// The mask is measured at exactly 35dp, which is 105 px at 3x density; its
						// measured height feeds the collapsed height.
						imgPreviewMask.measure(View.MeasureSpec.makeMeasureSpec(Math.round(screenWidth), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics())), View.MeasureSpec.EXACTLY));

						String lineNote = linenoteText.getText().toString();
						int paddingInPixelsInt = Math.round(paddingInPixels);
						int gravity = linenoteText.getGravity();
						float textSize = linenoteText.getTextSize();
						int linenoteTextMeasuredWidth = linenoteText.getMeasuredWidth();
						Typeface typeFace = linenoteText.getTypeface();

						// Twice the padding on each axis: with 15 px this gives 30 + 30 = 60 px
						// added to the expanded height.
						int marginTopAndBottom = (paddingInPixelsInt * 2);
						int marginLeftAndRight = (paddingInPixelsInt * 2);
						int padding = marginTopAndBottom + marginLeftAndRight;

						// Reference text of three short lines, with tall and descending letters,
						// measured in the same style and width. Its height is the threshold for
						// collapsing.
						float threeLinesHeight = getHeight("Ay\nBy\nCy", textSize, gravity, paddingInPixelsInt, linenoteTextMeasuredWidth, typeFace);
						float textHeight = getHeight(lineNote, textSize, gravity, paddingInPixelsInt, linenoteTextMeasuredWidth, typeFace);

						float collapsedHeight = threeLinesHeight + imgPreviewMask.getMeasuredHeight() - paddingInPixels;
						// Example: a panel measured at 440 px gives 440 + 60 = 500 px.
						float expandedHeight= pnlLineNote.getMeasuredHeight() + padding;

						Log.d("RTPIActivity", "Measured width of textbox: " + linenoteTextMeasuredWidth);
						Log.d("RTPIActivity", "Height of 3 Lines: " + threeLinesHeight);
						Log.d("RTPIActivity", "Height of line note text: " + textHeight);
						Log.d("RTPIActivity", "Padding: " + padding);
						Log.d("RTPIActivity", "Actual Height: " + expandedHeight);

						// Notes of three lines or fewer keep wrap_content, with no mask, no More
						// Info row and no click listener.
						if (textHeight > threeLinesHeight) {
							Log.d("RTPIActivity", "Measured height: " + pnlLineNote.getMeasuredHeight());
							imgPreviewMask.setVisibility(View.VISIBLE);
							pnlMoreInfo.setVisibility(View.VISIBLE);

							// toInt rounds the float, so 290.6 becomes 291 px.
							pnlLineNote.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, toInt(collapsedHeight)));
							// Drops animations left from an earlier refresh so the new height and
							// the arrow's angle take effect straight away.
							pnlLineNote.clearAnimation();
							imgMoreInfoArrow.clearAnimation();

							// The listener captures this refresh's two heights. Expand and
							// collapse animate between the same pair, and the arrow turns 0 to 180
							// and back.
							pnlLineNote.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {

									if (isLineNoteExpanded == false) {
										isLineNoteExpanded = true;

										txtMoreInfo.setText(getResources().getString(R.string.less_info));
										expandAnimate(pnlLineNote, collapsedHeight, expandedHeight);
										rotateAnimate(imgMoreInfoArrow, 0, 180);
									} else {
										isLineNoteExpanded = false;

										txtMoreInfo.setText(getResources().getString(R.string.more_info));
										collapseAnimate(pnlLineNote, expandedHeight, collapsedHeight);
										rotateAnimate(imgMoreInfoArrow, 180, 0);
									}

								}
							});
						}
					}
	    	
			    	// Rows exist but none has a destination, so the info and refresh rows are
			    	// shown with the no-results text and no list.
			    	if(!showTimes) {
						infoLayout.setVisibility(View.VISIBLE);
						refreshLayout.setVisibility(View.VISIBLE);
						resultsList.setVisibility(View.GONE);
						showMapButton.setVisibility(View.GONE);
						noResultsText.setVisibility(View.VISIBLE);
	
					} else {
						// The adapter gets every row, including rows without a destination.
						RTPIListArrayAdapter adapter = new RTPIListArrayAdapter(getApplicationContext(), R.layout.list_item_rtpi, stops);
			        	resultsList.setAdapter(adapter);				        	
	
						infoLayout.setVisibility(View.VISIBLE);
						refreshLayout.setVisibility(View.VISIBLE);
						resultsList.setVisibility(View.VISIBLE);
						showMapButton.setVisibility(View.VISIBLE);
						noResultsText.setVisibility(View.GONE);
					}
	    		} 
	    		else {
	    			// Empty list: only the no-results text is shown.
	    			infoLayout.setVisibility(View.GONE);
	    			refreshLayout.setVisibility(View.GONE);
	    			resultsList.setVisibility(View.GONE);
	    			showMapButton.setVisibility(View.GONE);
	    			noResultsText.setVisibility(View.VISIBLE);
	    		}
	    	}
	    	else {
    			infoLayout.setVisibility(View.GONE);
    			refreshLayout.setVisibility(View.GONE);
    			resultsList.setVisibility(View.GONE);
    			showMapButton.setVisibility(View.GONE);
    			noResultsText.setVisibility(View.VISIBLE);
	    	}
			
		}
		catch (Exception e) {	
			// Exceptions from parsing or layout all end here with the same network-error toast.
			Log.e("RTPIController", "updateView Error: " + e.getMessage());
			e.printStackTrace();
			Toast toast = Toast.makeText(RTPIActivity.this, "City Transit: Error accessing the network", Toast.LENGTH_LONG);
			toast.show();
		}
    }

	/**
	 * Measures the height a throwaway TextView needs for the text at the given pixel size,
	 * gravity, padding, width and typeface. The result includes the padding on top and bottom.
	 */
	public int getHeight(String text, float textSizeInPixels, int gravity, int padding, int widthInPixels, @Nullable Typeface typeFace) {
		Log.d("getHeight", "textSizeInPixels: " + textSizeInPixels);
		Log.d("getHeight", "padding: " + padding);

		if (typeFace != null) {
			Log.d("getHeight", "Typeface: " + typeFace.toString());
		}


		final TextView textView = new TextView(this);
		textView.setText(text);
		textView.setGravity(gravity);
		textView.setPadding(padding, padding, padding, padding);
		// Pixel units, because getTextSize returns pixels; passing the value as sp would scale it
		// a second time.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeInPixels);
		if (typeFace != null) {
			textView.setTypeface(typeFace);
		}
		// Exact width with unspecified height, as in the live measurement, so the two heights can
		// be compared.
		textView.measure(View.MeasureSpec.makeMeasureSpec(widthInPixels, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		Log.d("RTPIActivity", "Measured width of dynamic textbox: " + textView.getMeasuredWidth());
		Log.d("RTPIActivity", "Measured height of dynamic textbox: " + textView.getMeasuredHeight());

		return textView.getMeasuredHeight();
	}

	/**
	 * Rounds to the nearest int, with halves going up: 290.5 gives 291.
	 */
	public int toInt(float value) {
		return Math.round(value);
	}

	/**
	 * Animates the view's layout height from `from` to `to` over 300 ms by rewriting its
	 * LayoutParams on each frame. Example: from 290 to 500 at t = 0.5 gives 290 + 105 = 395.
	 */
	public void expandAnimate(final View v, final float from, final float to) {
		Log.d("RTPIActivity", "expandAnimate from " + from + " to " + to);
		Animation a = new Animation() {
		    @Override
		    protected void applyTransformation(float interpolatedTime, Transformation t) {
		    	ViewGroup.LayoutParams p = v.getLayoutParams();

		        // Both parts are truncated: a start of 290.7 contributes 290.
		        p.height = (int) from + (int) ((to - from) * interpolatedTime);
		        // Changing LayoutParams alone does not re-layout the view; requestLayout makes the
		        // new height apply.
		        v.requestLayout();
		    }

		    @Override
		    public boolean willChangeBounds() {
		        return true;
		    }
		};
		
		final int animationDuration = 300;
		a.setDuration(animationDuration);
		// AccelerateInterpolator computes t raised to twice the factor. With 0.5 that is t¹, so
		// the height changes at a constant rate.
		a.setInterpolator(new AccelerateInterpolator(0.5f));
		v.startAnimation(a);
	}
	
	/**
	 * Animates the height back down from `from` to `to` over 300 ms, with the same per-frame
	 * rewrite as expandAnimate.
	 */
	public void collapseAnimate(View v, final float from, final float to) {
		Log.d("RTPIActivity", "collapseAnimate from " + from + " to " + to);
		Animation a = new Animation() {
		    @Override
		    protected void applyTransformation(float interpolatedTime, Transformation t) {
		        // Height goes from the expanded height down to the collapsed height in px
				float collapseTo = to;
				// Example: from 500 to 290 at t = 0.25 gives 290 + (int)(210 × 0.75) = 290 + 157 =
				// 447; at t = 1 it ends at exactly 290.
				int nextHeight = (int) collapseTo + (int) ((from - collapseTo) * (1.0 - interpolatedTime));
				Log.d("RTPIActivity", "Next Height: " + nextHeight);
		        v.getLayoutParams().height = nextHeight;
		        v.requestLayout();
		    }

		    @Override
		    public boolean willChangeBounds() {
		        return true;
		    }
		};
		
		final int animationDuration = 300;
		a.setDuration(animationDuration);
		a.setInterpolator(new AccelerateInterpolator(0.5f));
		v.startAnimation(a);
	}
	
	/**
	 * Rotates the view about its centre. fillAfter with fill enabled keeps the end angle after the
	 * animation stops, so the arrow stays flipped while the note is expanded.
	 */
	public void rotateAnimate(View v, int startDegree, int endDegree) {
		RotateAnimation animate = new RotateAnimation(startDegree, endDegree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animate.setFillAfter(true);
		animate.setFillEnabled(true);

		final int animationDuration = 300;
		animate.setDuration(animationDuration);
		animate.setInterpolator(new AccelerateInterpolator(0.5f));
		v.startAnimation(animate);
	}
	
	
	/**
	 * Lists every favourite from the database, mapping the displayName and title columns to the
	 * two text views. Tapping a row makes that favourite the selected stop and opens details with
	 * back target 2, the favourites page.
	 */
	private void fillFavouritesData() {      

        // Get all of the rows from the database and create the item list
        ListView lv = ((ListView) findViewById(R.id.rtpiFavList));
        TextView emptyText = (TextView) findViewById(R.id.rtpiFavEmpty);
        Cursor favouritesCursor = mDbHelper.fetchAllFavourites();
        // The activity manages this cursor's lifecycle. A new managed cursor is added each time
        // the page is filled.
        startManagingCursor(favouritesCursor);
        String[] from = new String[] { "displayName", "title" };
        
        // Replaced on each fill, so only one click listener is active.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// SimpleCursorAdapter supplies the _id column as the item id, so `id` is the
				// database row id.
				Cursor favRow = mDbHelper.fetchFavourite(id);
				
	            startManagingCursor(favRow);
	            
	            // If the row is gone there is no selection and the page stays put.
	            if(favRow.getCount() > 0) {
	            	favRow.moveToFirst();
	
	            	// The stop is built from columns 1, 4, 3 and 2, with an empty second argument.
	            	ZalviRaHelper.selectedRTPIStop = new Stop(favRow.getString(1), "", favRow.getString(4), favRow.getString(3), favRow.getString(2));
	            	// Back from details then takes the default branch and returns to page 2, the
	            	// favourites list.
	            	ZalviRaHelper.previousView = 2; //Favourites
					ZalviRaHelper.RTPIpreviousView = 2;
	            	viewIndex = ZalviRaHelper.RTPI_DETAILS_VIEW_INDEX; //	Main & Detail View
	            	
	            	SwitchViews(viewIndex);
	            }
			}
        });
        
        // Now create a cursor adapter and set it to display using our row
        SimpleCursorAdapter favourites = 
          new SimpleCursorAdapter(this, R.layout.list_item_favourite, favouritesCursor, from, new int[]{ R.id.item_title, R.id.item_subtitle });
        
          lv.setAdapter(favourites);
          
          // Item ids 1–4 from onCreateContextMenu are handled in handleFavouriteMenuItem. Id 5 does nothing.
          this.registerForContextMenu(lv);    
          
          // Either the list or the empty text is visible, never both.
          if(favouritesCursor.getCount() > 0) {
        	  emptyText.setVisibility(View.GONE);
        	  lv.setVisibility(View.VISIBLE);
          }
          else {
        	  emptyText.setVisibility(View.VISIBLE);
        	  lv.setVisibility(View.GONE);
          }
	}


	/**
	 * Left header button: toggles the drawer on search, returns to search from info or favourites,
	 * returns to details from the map, and leaves details according to RTPIpreviousView.
	 */
	public void buttonLeftClick(View v) {
		
		Log.v("RTPIController", "--------------------------------------------------------------");
		Log.v("RTPIController", "buttonLeftClick RTPIpreviousView: " + ZalviRaHelper.RTPIpreviousView);
		Log.v("RTPIController", "buttonLeftClick viewIndex: " + viewIndex);
		Log.v("RTPIController", "--------------------------------------------------------------");
		
		try {
			// Hides the spinner even if a request is still running; that task's onPostExecute
			// hides it again.
			if(progressBar != null) {
				progressBar.setVisibility(View.INVISIBLE);
			}
	
			switch(viewIndex) {
			case ZalviRaHelper.RTPI_SEARCH_VIEW_INDEX: //	Search Page
				NavigationDrawerHelper.toggleDrawer(navigationDrawer);
				break;
			case ZalviRaHelper.RTPI_INFO_VIEW_INDEX:	//	Information Page
				// A back target of 1 records that the user left the information page.
				viewIndex = ZalviRaHelper.RTPI_SEARCH_VIEW_INDEX;

				ZalviRaHelper.previousView = 1; //	Information
				ZalviRaHelper.RTPIpreviousView = 1;
				
				SwitchViews(viewIndex);
				break;
			case ZalviRaHelper.RTPI_FAVOURITES_VIEW_INDEX:	//	Favourites Page
				viewIndex = ZalviRaHelper.RTPI_SEARCH_VIEW_INDEX;

				ZalviRaHelper.previousView = 2; //	Favourites
				ZalviRaHelper.RTPIpreviousView = 2;
				
				SwitchViews(viewIndex);
				break;
			case ZalviRaHelper.RTPI_DETAILS_VIEW_INDEX:	// Main & Detial Page
				// Target 6: relaunches the stop-number search through SwitchViews case 6, with the
				// search page shown underneath.
				if(ZalviRaHelper.RTPIpreviousView == 6) { //	Stop List
					ZalviRaHelper.previousView = 3; //	Details
					ZalviRaHelper.RTPIpreviousView = 3;
					ZalviRaHelper.mapInfoWindowOnTouchCount = 0;

					viewIndex = 6;
					SwitchViews(viewIndex);
				}
				else if(ZalviRaHelper.RTPIpreviousView == 7) { //	Route List
					ZalviRaHelper.previousView = 3; //	Details
					ZalviRaHelper.RTPIpreviousView = 3;
					ZalviRaHelper.mapInfoWindowOnTouchCount = 0;

					finish(); //	Exit Special Case
					SwitchViews(viewIndex);
				}
				else if(ZalviRaHelper.RTPIpreviousView == 8) { //	Stop List Address
					ZalviRaHelper.previousView = 3; //	Details
					ZalviRaHelper.RTPIpreviousView = 3;
					ZalviRaHelper.mapInfoWindowOnTouchCount = 0;

					viewIndex = 8;
					SwitchViews(viewIndex);
				}
				else if(ZalviRaHelper.RTPIpreviousView == 9) { //	Map Near Me
					ZalviRaHelper.previousView = 3; //	Details
					ZalviRaHelper.RTPIpreviousView = 3;
					ZalviRaHelper.mapInfoWindowOnTouchCount = 0;

					viewIndex = 9;
					SwitchViews(viewIndex);
				}
				else if(ZalviRaHelper.RTPIpreviousView == 10) {

					ZalviRaHelper.mapInfoWindowOnTouchCount = 0;

					finish(); //	Exit Special Case
				}
				else {
					viewIndex = ZalviRaHelper.RTPIpreviousView;
					ZalviRaHelper.previousView = 3; //	Details
					ZalviRaHelper.RTPIpreviousView = 3;
					
					SwitchViews(viewIndex);
				}
				
				break;
			case ZalviRaHelper.RTPI_MAP_VIEW_INDEX:	//	Map View
				// Returning to details runs the arrivals request again.
				viewIndex = ZalviRaHelper.RTPI_DETAILS_VIEW_INDEX; //	Details
				SwitchViews(viewIndex);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			Log.d(RTPIActivity.class.getSimpleName(), e.getLocalizedMessage());
		}
	}
	
	
	/**
	 * Right header button: on search it opens favourites; on details it saves the selected stop as
	 * a favourite unless one with the same stop number exists. It does nothing on other pages.
	 */
	public void buttonRightClick(View v) {
		try {
			Log.v("RTPIController", "buttonRightClick viewIndex: " + viewIndex);
			switch(viewIndex) {
			case ZalviRaHelper.RTPI_SEARCH_VIEW_INDEX: //	Search Page
				viewIndex = ZalviRaHelper.RTPI_FAVOURITES_VIEW_INDEX; //	Show Favourites Page
				SwitchViews(viewIndex);
				break;
				
			case ZalviRaHelper.RTPI_INFO_VIEW_INDEX: //	Information
				break;
				
			case ZalviRaHelper.RTPI_FAVOURITES_VIEW_INDEX:	//	Favourites
				break;
				
			case ZalviRaHelper.RTPI_DETAILS_VIEW_INDEX: // Main & Detail Page
				
				if(ZalviRaHelper.selectedRTPIStop != null) { 
					try {
						// A non-numeric stop number makes parseInt throw; the inner catch logs it
						// and no dialog appears.
						Cursor favouritesCursor = mDbHelper.fetchFavouriteByStopNumber(Integer.parseInt(ZalviRaHelper.selectedRTPIStop._stopNumber));
				        
				        if(favouritesCursor.getCount() > 0)	{

			        		AlertDialog existsDialog = new AlertDialog.Builder(this).create();
							existsDialog.setTitle("Your Favourites");
							existsDialog.setMessage("Stop " + ZalviRaHelper.selectedRTPIStop._stopNumber + " has already been added to your favourites.");
							existsDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {} });
							existsDialog.show();
				        } 
				        else { //	Add Stop Number to the favourites database
				        	long r = mDbHelper.createFavourite(Integer.parseInt(ZalviRaHelper.selectedRTPIStop._stopNumber), 
				        			ZalviRaHelper.selectedRTPIStop._description, 
				        			ZalviRaHelper.selectedRTPIStop._latitude, 
				        			ZalviRaHelper.selectedRTPIStop._longitude);
				        	
				        	// A result of -1 shows no confirmation.
				        	if(r != -1) {
				        		AlertDialog addedDialog = new AlertDialog.Builder(this).create();
								addedDialog.setTitle("Favourite Added");
								addedDialog.setMessage("Stop " + ZalviRaHelper.selectedRTPIStop._stopNumber + " has been added to your favourites.");
								addedDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {} });
								addedDialog.show();
							}
				        }
				        favouritesCursor.close();
					} catch (Exception e) {
						Log.d(RTPIActivity.class.getSimpleName(), e.getLocalizedMessage());

					}
					
				}
				break;
				
			default:
				break;
			}
		} catch (Exception e) {
			Log.d(RTPIActivity.class.getSimpleName(), e.getLocalizedMessage());

		}
	}
	
	/**
	 * Branches on resultCode only; requestCode is logged but not used. Each known search result
	 * records its back target and opens details. Code 10 opens details and keeps the current
	 * target, and any other code returns to search with the targets reset to 0.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {	
		Log.v("RTPIController", "---------------------------------------------------------------------------");
		Log.v("RTPIController", "onActivityResult");
		Log.v("RTPIController", "requestCode: " + requestCode);
		Log.v("RTPIController", "resultCode: " + resultCode);
		Log.v("RTPIController", "---------------------------------------------------------------------------");

		try {
			// Back target 6 makes back from details relaunch the stop-number search.
			if (resultCode == ZalviRaHelper.RTPI_STOP_RESULTCODE) { //  Stops List  		
				ZalviRaHelper.previousView = 6;  //	Stop List
				ZalviRaHelper.RTPIpreviousView = 6;
				
				viewIndex = ZalviRaHelper.RTPI_DETAILS_VIEW_INDEX;//	Details
				SwitchViews(viewIndex);
				
			}
			else if (resultCode == ZalviRaHelper.RTPI_ADDRESS_RESULTCODE) { // Stops Address
				ZalviRaHelper.previousView = 8;  //	Stop Address List
				ZalviRaHelper.RTPIpreviousView = 8;
				
				viewIndex = ZalviRaHelper.RTPI_DETAILS_VIEW_INDEX;//	Details
				SwitchViews(viewIndex);
			}
			else if (resultCode == ZalviRaHelper.RTPI_ROUTE_RESULTCODE) { //  Routes List
				ZalviRaHelper.previousView = 7;  // Routes List;
				ZalviRaHelper.RTPIpreviousView = 7;
				
				viewIndex = ZalviRaHelper.RTPI_DETAILS_VIEW_INDEX;//	Details
				SwitchViews(viewIndex);
			}
			else if (resultCode == ZalviRaHelper.RTPI_NEARME_RESULTCODE) { // Stops Map Near Me
				ZalviRaHelper.previousView = 9;  //	Stop Map
				ZalviRaHelper.RTPIpreviousView = 9;
				
				viewIndex = ZalviRaHelper.RTPI_DETAILS_VIEW_INDEX;//	Details
				SwitchViews(viewIndex);
			}
			else if (resultCode == 10) {
				viewIndex = ZalviRaHelper.RTPI_DETAILS_VIEW_INDEX;//	Details
				SwitchViews(viewIndex);
			}
			else {
				// Any other result code lands here, including codes from searches that return no
				// stop.
				viewIndex = ZalviRaHelper.RTPI_SEARCH_VIEW_INDEX; //	Search
				ZalviRaHelper.previousView = 0;
				ZalviRaHelper.RTPIpreviousView = 0;

				SwitchViews(viewIndex);
			}
		} catch (Exception e) {
			Log.d(RTPIActivity.class.getSimpleName(), e.getLocalizedMessage());
		}
	}
	
	@Override 
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		return handleFavouriteMenuItem(item);		
	}
	
	/**
	 * Runs the favourites actions for context-menu ids 1 to 4 and refills the list after each. Id
	 * 5, Cancel, matches no case. The return value is always the superclass's result.
	 */
	public boolean handleFavouriteMenuItem(MenuItem item){
		
		boolean blnReturn = true;
		blnReturn = super.onContextItemSelected(item);
		AdapterView.AdapterContextMenuInfo info;
	
		switch (item.getItemId()) {
	    
			case 1:	//	Delete
	        	// The menu was registered on a ListView, so the menu info is an
	        	// AdapterContextMenuInfo whose id is the database row id.
	        	info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	        	
	        	mDbHelper.deleteFavourite(info.id);
	        	
	            fillFavouritesData();
	            
	            break;
	            
	        case 2:	//	Rename
	        	final AdapterView.AdapterContextMenuInfo renameInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	        	
	        	Log.v("RTPIController", "onContextItemSelected row id: " + renameInfo.id);
	        	
	            Cursor favRow = mDbHelper.fetchFavourite(renameInfo.id);
	            
	            if(favRow.getCount() > 0) {
	            
	            favRow.moveToFirst();
	            
	            // The stop is built only for its number, which goes in the dialog title.
	            Stop favourite =  new Stop(favRow.getString(1), "", favRow.getString(3), favRow.getString(4), favRow.getString(2));
	            
	            AlertDialog.Builder alert = new AlertDialog.Builder(this);

			    alert.setTitle("Edit Stop " + favourite._stopNumber);            
			    alert.setMessage("Edit Stop Name");
			    
			    final EditText input = new EditText(this);

			    // Column 6 holds the current display name, the same column FavsAdapter shows as
			    // the title.
			    input.setText(favRow.getString(6));
			    alert.setView(input);

			    alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			      Editable newName = input.getText();
			      
			      // The row id comes from the final renameInfo captured when the menu item was
			      // chosen, not from the cursor, which is closed by then.
			      mDbHelper.renameFavourite(renameInfo.id, newName.toString());

			        fillFavouritesData();
			    } });
      
			    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {} });

			    alert.show();           
	            }
	            // The name was already copied into the EditText, so closing the cursor here does
	            // not affect the open dialog.
	            favRow.close();
	            
	    		break;
	    		
	        case 3:	//	Move Up
	        	info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	        	
	        	mDbHelper.moveUpFavourite(info.id);
	        	
	        	fillFavouritesData();
	        	
	        	break;
	    		
	        case 4:	//	Move Down
	        	info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	        	
	        	mDbHelper.moveDownFavourite(info.id);
	        	
	        	fillFavouritesData();
	        
	        	 break;
	    }
	    return blnReturn;
	}

	
	
	/**
	 * Requests arrivals again for the selected stop; the details sections stay as they are until
	 * the reply is rendered.
	 */
	public void buttonRefreshClick(View v) {
		try {
			GetRTPIInformation();
		} catch (Exception e) {
			Log.d(RTPIActivity.class.getSimpleName(), e.getLocalizedMessage());
		}
	}
	    
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		
		// requestWindowFeature must come before setContentView; the platform throws if it is
		// called after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.rtpi_main_view);

        ((MainApplication)getApplication()).getDefaultTracker();

		navigationDrawer = NavigationDrawerHelper.getNavigationDrawer(RTPIActivity.this);

		// Placeholder dialog for web-view errors, until GetRTPIInformation replaces it.
		alertDialog = new AlertDialog.Builder(this).create();
        mDbHelper = new FavouritesDbAdapter(this);
        // Opened before SwitchViews below, which may query favourites.
        mDbHelper.open();
        
        // The animator is built in code. The order of the addView calls below decides which page
        // each viewIndex value shows.
        animator = new ViewAnimator(this);

        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.rtpi_main_layout);

        ScrollView searchView = (ScrollView) View.inflate(this, R.layout.rtpi_search_view, null);

		ScrollView infoView = (ScrollView) View.inflate(this, R.layout.info_view, null);
        infoWebView = (WebView) infoView.findViewById(R.id.webview);          
        infoWebView.getSettings().setJavaScriptEnabled(true);
        infoWebView.getSettings().setSupportZoom(true);
        infoWebView.getSettings().setBuiltInZoomControls(true);
        infoWebView.getSettings().setLoadWithOverviewMode(true);
		infoWebView.getSettings().setUseWideViewPort(true);
        infoWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // MyWebViewClient keeps link navigation inside this WebView and drives the spinner.
        infoWebView.setWebViewClient(new MyWebViewClient());
        
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        Drawable progressBarDrawable = progressBar.getIndeterminateDrawable();
        // SRC_IN keeps the spinner's alpha shape and replaces its colour with black.
        progressBarDrawable.setColorFilter(ContextCompat.getColor(RTPIActivity.this, R.color.black_colour), PorterDuff.Mode.SRC_IN);
        
        LinearLayout favouritesView =  (LinearLayout) View.inflate(this, R.layout.rtpi_favourites_view, null);
        
        detailsView = (LinearLayout) View.inflate(this, R.layout.rtpi_details_view, null);
        infoLayout = (RelativeLayout) detailsView.findViewById(R.id.infolayout);
        refreshLayout = (RelativeLayout) detailsView.findViewById(R.id.refreshlayout);
        showMapButton = (Button) detailsView.findViewById(R.id.buttonShowOnMap);
        resultsList = (ListView) detailsView.findViewById(R.id.resultsLV);
    	noResultsText = ((TextView) detailsView.findViewById(R.id.empty));
        
    	// Arrival rows are for display only and do not react to taps.
    	resultsList.setClickable(false);
    	
    	LayoutInflater inflater = getLayoutInflater();
		ViewGroup header = (ViewGroup)inflater.inflate(R.layout.rtpi_listheader_view, resultsList, false);
		// The header is not selectable. It is added before UpdateDetailsView sets an adapter,
		// which older platform versions require.
		resultsList.addHeaderView(header, null, false);

        mapView = (LinearLayout) View.inflate(this, R.layout.rtpi_map_view, null);

		mapLayoutWrapper = (MapLayoutWrapper) mapView.findViewById(R.id.mapLayoutWrapper);

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFragment);
		// onMapReady is called back on the main thread; map actions before that do nothing because
		// _map is null.
		mapFragment.getMapAsync(this);


        animator.addView(searchView);
        animator.addView(infoView);
        animator.addView(favouritesView);
        animator.addView(detailsView);
        animator.addView(mapView);

		mainLayout.addView(animator, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// On re-creation from saved state the extras are not read, and viewIndex keeps its initial
		// 0.
		if(savedInstanceState == null)	{
			int extrasSearchType = -1;
			Bundle extras = getIntent().getExtras(); 
			if(extras!= null){    
				// A missing key, or a value stored under a non-int type, reads as 0, which matches
				// neither case below.
				extrasSearchType = extras.getInt("SEARCH_TYPE");
			}
				
			// Type 11 opens details for a stop already selected elsewhere, with back target 10 so
			// that back closes the activity.
			if (extrasSearchType == 11 && ZalviRaHelper.selectedRTPIStop != null)
			{
				ZalviRaHelper.previousView = 10; 
				ZalviRaHelper.RTPIpreviousView = 10;
				viewIndex = ZalviRaHelper.RTPI_DETAILS_VIEW_INDEX; //	Details
			}
		
			// Type 1 opens details with back target 7 so that back closes the activity; onResume
			// repeats this on every resume.
			if (extrasSearchType == 1) {
				ZalviRaHelper.previousView = 7; // Special Case
				ZalviRaHelper.RTPIpreviousView = 7;
				viewIndex = ZalviRaHelper.RTPI_DETAILS_VIEW_INDEX; //	Details 	
			}
		}

    	// Shows the starting page: search by default, or details for types 1 and 11.
    	SwitchViews(viewIndex);	
    }

	@Override
    public void onStart() {
        super.onStart();
    }
    
    /**
     * Returns true only when Play services report SUCCESS. A user-resolvable problem schedules a
     * one-time prompt to update, and any other problem finishes the activity; both return false.
     */
    private boolean checkPlayServices() {
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
	    int result = googleAPI.isGooglePlayServicesAvailable(this);
	    if (result != ConnectionResult.SUCCESS) {
	        if(googleAPI.isUserResolvableError(result)) {
				//	Prompt to update only once per prompt key
				String viewName = String.format(PLAY_SERVICES_ERROR_DIALOG_PROMPT, String.valueOf(30207));
				boolean hasViewed = PrefsHelper.getBoolean(viewName, false);
				if (hasViewed == false) {
					// The flag is stored before the delayed dialog appears, so the prompt counts
					// as shown even if the activity goes away during the delay.
					PrefsHelper.putBoolean(viewName, true);

					final Handler mHandler = new Handler();
					// The Handler posts to the creating thread's looper, which is the main thread
					// when called from SwitchViews, and shows the dialog after 3000 ms.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							AlertDialog updateDialog = new AlertDialog.Builder(RTPIActivity.this).create();
							updateDialog.setTitle(R.string.google_play_services_update_title);
							updateDialog.setMessage(getString(R.string.google_play_services_update_text));
							updateDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.google_play_services_cancel_button), new ErrorDialogClickListener());
							updateDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.google_play_services_update_button), new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									try {
										// The market scheme opens a store app; if no app handles
										// it, the web address is opened instead.
										startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")));
									} catch (ActivityNotFoundException anfe) {
										startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms")));
									}
								}
							});
							updateDialog.show();
						}
					}, 3000);
				}
	        } else {
				Log.i("GoogleApiAvailability", "This device is not supported.");
				// finish() only schedules closing; this method still returns false and SwitchViews
				// carries on.
				finish();
	        }
	        return false;
	    }
	    return true;
	}

	/**
	 * Empty on purpose: pressing a button on the dialog already closes it.
	 */
	class ErrorDialogClickListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			
		}
	}
	
	/**
	 * Static overload with parameters, separate from Activity.getIntent(), which the no-argument
	 * calls in this class use. REORDER_TO_FRONT brings a running instance of the target activity
	 * forward.
	 */
	private static Intent getIntent(Context context, Class<?> clazz) {
		Intent intent = new Intent(context, clazz);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);	
		return intent;
	}
	
    @Override
    protected void onResume() {
    	
        super.onResume();
		// Coming back to the map page re-runs the map update, waiting for layout if needed.
		if (viewIndex == ZalviRaHelper.RTPI_MAP_VIEW_INDEX) { // Map View
			ZalviRaHelper.mapInfoWindowOnTouchCount = 0;
			triggerMapUpdateOnContainerLayout();
		}
        	
        // onActivityResult runs before onResume, so with SEARCH_TYPE 1 this re-opens details with
        // back target 7 after any result has been handled.
        Bundle extras = getIntent().getExtras(); 
    	if(extras!= null) { 
			if (extras.getInt("SEARCH_TYPE") == 1) {
				ZalviRaHelper.previousView = 7;
				ZalviRaHelper.RTPIpreviousView = 7;
				viewIndex = ZalviRaHelper.RTPI_DETAILS_VIEW_INDEX; // Details
				SwitchViews(viewIndex);
			}
    	}
    }

	@Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closed after super.onDestroy, at the end of the activity; favourites must not be queried
        // after this.
        mDbHelper.close();
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }
    
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Item ids 1–4 match the cases in handleFavouriteMenuItem. The third argument sets the display
        // order.
        menu.add(0, 1, 0, R.string.fav_menu_delete);
        menu.add(0, 2, 1, R.string.fav_menu_rename);
        menu.add(0, 3, 2, R.string.fav_menu_move_up);
        menu.add(0, 4, 3, R.string.fav_menu_move_down);
        // Id 5 has no case in handleFavouriteMenuItem, so choosing it only closes the menu.
        menu.add(0, 5, 4, "Cancel");
    }
		
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.v("RTPIController", "onKeyDown keyCode: " + keyCode);
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_HOME:
			handleOnBackButton(keyCode);
			// Returning true consumes the key, so the default back behaviour of finishing the
			// activity does not run; handleOnBackButton decides.
			return true;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Like buttonLeftClick, except that back on the search page finishes the activity and details
	 * has no own cases for 6 and 8. Those fall to the default branch: a back target of 6 sets
	 * viewIndex to 6, and SwitchViews relaunches the stop-number search.
	 */
	private void handleOnBackButton(int keyCode)
	{
		Log.v("RTPIController", "handleOnBackButton: " + keyCode);
		
		if(progressBar != null) {
			progressBar.setVisibility(View.INVISIBLE);
		}
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME:
			finish();
			break;
		default:
			switch (viewIndex)
			{
			case ZalviRaHelper.RTPI_SEARCH_VIEW_INDEX: //	Search Page
				// Targets are reset to 0 before the activity closes.
				ZalviRaHelper.previousView = 0;
				ZalviRaHelper.RTPIpreviousView = 0;
				
				finish();
				break;
			case ZalviRaHelper.RTPI_INFO_VIEW_INDEX:	//Information Page
				viewIndex = ZalviRaHelper.RTPI_SEARCH_VIEW_INDEX;
				ZalviRaHelper.previousView = 1; //	Information
				ZalviRaHelper.RTPIpreviousView = 1;
				
				SwitchViews(viewIndex);
				break;
			case ZalviRaHelper.RTPI_FAVOURITES_VIEW_INDEX:	//Favourites Page 
				viewIndex = ZalviRaHelper.RTPI_SEARCH_VIEW_INDEX;
				ZalviRaHelper.previousView = 2; //	Favourites
				ZalviRaHelper.RTPIpreviousView = 2;
				
				SwitchViews(viewIndex);
				break;
			// Unlike buttonLeftClick, targets 6 and 8 go to the default branch below and do not
			// reset the touch counter.
			case ZalviRaHelper.RTPI_DETAILS_VIEW_INDEX:	//Detail Page
					if (ZalviRaHelper.RTPIpreviousView == 7) // Route List Special Case
					{
						ZalviRaHelper.previousView = 3; //	Details
						ZalviRaHelper.RTPIpreviousView = 3;
						ZalviRaHelper.mapInfoWindowOnTouchCount = 0;
						finish();
						SwitchViews(viewIndex);
					} else if (ZalviRaHelper.RTPIpreviousView == 9) // Stops Map Near Me
					{
						ZalviRaHelper.previousView = 3; //	Details
						ZalviRaHelper.RTPIpreviousView = 3;
						ZalviRaHelper.mapInfoWindowOnTouchCount = 0;

						viewIndex = 9;
						SwitchViews(viewIndex);
					} else if (ZalviRaHelper.RTPIpreviousView == 10) // Special Case
					{
						ZalviRaHelper.previousView = 3; //	Details
						ZalviRaHelper.RTPIpreviousView = 3;

						ZalviRaHelper.mapInfoWindowOnTouchCount = 0;

						finish();
						SwitchViews(viewIndex);
					} else {
						viewIndex = ZalviRaHelper.RTPIpreviousView;
						ZalviRaHelper.previousView = 3;
						ZalviRaHelper.RTPIpreviousView = 3;

						SwitchViews(viewIndex);
					}
				break;
			case ZalviRaHelper.RTPI_MAP_VIEW_INDEX:	//	Map View
				viewIndex = ZalviRaHelper.RTPI_DETAILS_VIEW_INDEX; //	Details
				SwitchViews(viewIndex);
				break;
			default:
				break;
			}
				
			break;
		}
	}

	public void rtpiStopNumberButtonClick(View v) {
		// The selection is cleared before the search starts; details after the result reads
		// selectedRTPIStop again.
		ZalviRaHelper.selectedRTPIStop = null;
		ZalviRaHelper.stopListSearchText = "";

		Intent intent = new Intent(getApplicationContext(), StopListActivity.class);
		intent.putExtra("CALLING_ACTIVITY", getClass().getName());
		intent.putExtra("SEARCH_TYPE", "1"); //	Stop Number

		// Request code 0 here, while SwitchViews case 6 uses RTPI_STOP_REQUESTCODE;
		// onActivityResult ignores request codes, so both behave alike.
		startActivityForResult(intent, 0); //  RequestCode
	}

	public void rtpiRouteButtonClick(View v) {
		ZalviRaHelper.selectedRTPIStop = null;
		ZalviRaHelper.routeListSearchText = "";
		// Route search state is reset so the route list starts empty.
		ZalviRaHelper.routeListFilteredStops = null;
		ZalviRaHelper.selectedRTPIRoute = null;

		Intent intent = new Intent(getApplicationContext(), RouteListActivity.class);
		intent.putExtra("SEARCH_TYPE", "2"); // Route

		startActivityForResult(intent, ZalviRaHelper.RTPI_ROUTE_REQUESTCODE); //  RequestCode
	}

	public void rtpiAddressButtonClick(View v) {
		ZalviRaHelper.selectedRTPIStop = null;
		ZalviRaHelper.stopListSearchText = "";

		Intent intent = new Intent(getApplicationContext(), StopListActivity.class);
		intent.putExtra("CALLING_ACTIVITY", getClass().getName());
		intent.putExtra("SEARCH_TYPE", "3"); // Address

		startActivityForResult(intent, ZalviRaHelper.RTPI_ADDRESS_REQUESTCODE); //  RequestCode
	}

	public void rtpiNearMeButtonClick(View v) {
		// The touch counter and the selection are reset before the near-me map opens.
		ZalviRaHelper.mapInfoWindowOnTouchCount = 0;
		ZalviRaHelper.selectedRTPIStop = null;

		Intent intent = new Intent(getApplicationContext(), StopMapActivity.class);
		intent.putExtra("SEARCH_TYPE", "4");

		startActivityForResult(intent, ZalviRaHelper.RTPI_NEARME_REQUESTCODE);	//	RequestCode
	}

	@Override
	protected boolean isActivityAtHomeLevel() {
		// True only on the search page.
		return viewIndex == ZalviRaHelper.RTPI_SEARCH_VIEW_INDEX;
	}
	
    /*
     * updateMapView
     * */
    private void updateMapView(String response)  {
        // Parses the stop list from the map handler. stopList is replaced only when the parser
        // returns a list, and points are drawn only when it has entries; errors become a
        // network-error toast.
        try  {
        	Log.v("RTPIController", "Response: " + response);

            StopHandlerServiceParser parser = new StopHandlerServiceParser();
            parser.parse(response);
            List stops = parser.getList();
            if (stops != null) {
                // Unchecked cast from a raw List; element types are not checked here, so a wrong
                // element type would only fail when DrawPoints reads it.
                stopList = (List<Stop>) stops;
                if (stopList != null && stopList.size() > 0) {
					DrawPoints();
				}
            }
        }
        catch (Exception e) {
            Log.e("RTPIController", "updateView Error: " + e.getMessage());
            e.printStackTrace();
            Toast toast = Toast.makeText(RTPIActivity.this, "City Transit: Error accessing the network", Toast.LENGTH_LONG);
            toast.show();
        }
    }
    
    /**
     * Drives the spinner from page start to page finish, shows load errors in the shared
     * alertDialog, and keeps every clicked link inside the WebView.
     */
    final class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
              
            try {
	            if(progressBar != null) {
	            	progressBar.setVisibility(View.INVISIBLE);
	            }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            try {
	            if(progressBar != null) {
	            	progressBar.setVisibility(View.VISIBLE);
	            }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
 
            alertDialog.setTitle("Error");
            alertDialog.setMessage(description);
            // The shared dialog is reused, so a later error overwrites the title and message of an
            // earlier one.
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new ErrorDialogClickListener());
            alertDialog.show();
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the link here and returning true keeps navigation in this WebView instead of
            // handing it to another app.
            view.loadUrl(url);  
            return true;
        }
    }

    /**
     * ArrayAdapter over titles whose rows are filled from the cursor row at the same position.
     * Each view's id is set from column 0, the title from column 6 and the subtitle from column 2,
     * so the cursor needs a row for every list position.
     */
    public class FavsAdapter extends ArrayAdapter<String> {
    	private Context _context;
    	private int _listItem;
    	private Cursor _cursor;
    	private ArrayList<String> _titleArrayList;
    	private int[] _arrayOfInt;

    	public FavsAdapter(Context context, int listItem, Cursor cursor, ArrayList<String> titleArrayList, int[] arrayOfInt) {
    		super(context, listItem, titleArrayList);
    		_context = context;
    		_listItem = listItem;
    		_cursor = cursor;
    		_titleArrayList = titleArrayList;
    		_arrayOfInt = arrayOfInt;
    	}

    	private FavsAdapter(Context context, int listItem) {
    		super(context, listItem);
    	}

    	@Override
    	@NonNull
    	public View getView(int position, View convertView, @NonNull ViewGroup parent) {
    		// Recycled views are reused; only a missing one is inflated.
    		if (convertView == null) {
    			LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			// Inflated with a null parent, so the root's layout parameters in the item layout
    			// are not applied.
    			convertView = inflater.inflate(R.layout.list_item_favourite, null);
    		}

    		Log.v("RTPIController", "getView position: " + position);
    		Log.v("RTPIController", "v id before: " + convertView.getId());

    		if (_cursor != null) {
    			TextView stopTitle = (TextView) convertView.findViewById(R.id.item_stop_title);
    			TextView title = (TextView) convertView.findViewById(R.id.item_title);
    			TextView subtitle = (TextView) convertView.findViewById(R.id.item_subtitle);

    			_cursor.moveToPosition(position);
    			// Rebinding a recycled view overwrites its id with the current row's column 0.
    			convertView.setId(_cursor.getInt(0));

    			Log.v("RTPIController", "v id after: " + convertView.getId());

    			// Null checks let the adapter work with item layouts that lack either text view.
    			if (title != null) {
    				title.setText(_cursor.getString(6));
    			}
    			if (subtitle != null) {
    				subtitle.setText(_cursor.getString(2));
    			}
    		}
    		return convertView;
    	}
    }
    
    
    
    /*
     * RTPIStopHandlerServiceTask
     * */
    private class RTPIStopHandlerServiceTask extends AsyncTask<Object, Void, String>  {

        /**
         * The context argument is not stored.
         */
        public RTPIStopHandlerServiceTask(Context c)  {
        }

        // automatically done on worker thread (separate from UI thread)
        private String getResults (Object[] messageValues)  {
            try  {
                // Any exception becomes an empty string, which updateMapView then parses.
                return (CallService(messageValues));
            }
            catch (Exception e)  {
                e.printStackTrace();
                return "";
            }
        }

        /**
         * Posts to the map-handler address built from two ZalviRaHelper fields, with no request
         * body, and returns the whole response body as UTF-8 text, or an empty string after
         * protocol or IO errors.
         */
        public String CallService (Object[] messageValues)  {

	        String results = "";
	        HttpClient httpclient = new DefaultHttpClient();
	        HttpParams httpParams = httpclient.getParams();
	        // Connect timeout of 25000 ms and read timeout of 30000 ms.
	        HttpConnectionParams.setConnectionTimeout(httpParams, 25000);
	        HttpConnectionParams.setSoTimeout(httpParams, 30000);
	        HttpProtocolParams.setUseExpectContinue(httpclient.getParams(), true);
	        HttpPost httppost = new HttpPost(ZalviRaHelper.rtpiMapHandlerUrl + ZalviRaHelper.rtpiMapHandlerDefaultParams);

	        httppost.setHeader("Content-Type", "text/xml; charset=utf-8");
	        
			try {
	           	HttpResponse response = httpclient.execute(httppost);
	            HttpEntity entity = response.getEntity();
	            InputStream is = null;
				// With no entity, `is` stays null and the read below throws NullPointerException;
				// that is not caught here, so getResults returns an empty string.
				if (entity != null) {
				     is = entity.getContent();
				}            
				
				final ByteArrayOutputStream body = new ByteArrayOutputStream();				
				int count = 0;
				
	            // The body is copied in 1 KB chunks until read returns -1 at end of stream.
	            byte[] bt = new byte[1024];
	            while(-1 != (count = is.read(bt))) {
	                body.write(bt, 0, count);
				}
							
				results = body.toString("UTF-8");
			} catch (ClientProtocolException e) {

				e.printStackTrace();
			} catch (IOException e) {

				e.printStackTrace();
			} finally {
	            // A new client is made on every call, so its connection manager is shut down each
	            // time, on success or failure.
	            httpclient.getConnectionManager().shutdown();
			}
	        
	        return results;
	    }
		
	    // can use UI thread here
		@Override
		protected void onPreExecute() {
			// Runs on the main thread before doInBackground.
			if(progressBar != null) {
				progressBar.setVisibility(ProgressBar.VISIBLE);
			}
		}
		
	    // automatically done on worker thread (separate from UI thread)
	    @Override
	    protected String doInBackground(final Object[] messageValues)  {
	        return getResults(messageValues);
	    }
	    
	    @Override
	    protected void onPostExecute(final String response)  {
	        try  {
		        if(progressBar != null) {
		        	progressBar.setVisibility(View.INVISIBLE);
		        }
	        
	            // On the main thread; updateMapView handles its own errors.
	            updateMapView(response);

	        }
	        catch (Exception e)  {
	            e.printStackTrace();
	        }
		}
	}
    
    /*
     * RTPIServiceTask
     * */
    private class RTPIServiceTask extends AsyncTask<String, Void, String>{

        /**
         * The context argument is not stored.
         */
        public RTPIServiceTask(Context c){
        }
        
        // automatically done on worker thread (separate from UI thread)
        private String getResults(){
            try {
                return(CallService());
            }
            catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }

        String CallService (){
            
            // The stop is read on the worker thread at call time. If the selection has become null
            // by then, this throws and getResults returns an empty string.
            Object [] messageValues = {ZalviRaHelper.selectedRTPIStop._stopNumber};
            
            // SOAP 1.1 envelope for the stop-data operation; the single %s receives the stop
            // number, and both force flags are sent as true.
            String messageFormat = 
            	"<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
            	"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
            	"<soap:Body>" +
            	"<GetRealTimeStopData_ForceLineNoteVisit xmlns=\"http://transit-operator.example/\">" +
            	"<stopId>%s</stopId>" +
            	"<forceRefresh>true</forceRefresh>" +
            	"<forceLineNoteVisit>true</forceLineNoteVisit>" +
            	"</GetRealTimeStopData_ForceLineNoteVisit>" +
            	"</soap:Body>" +
            	"</soap:Envelope>";

            String message = String.format(messageFormat, messageValues);
           
	        String results = "";
	        HttpClient httpclient = new DefaultHttpClient();
	        HttpParams httpParams = httpclient.getParams();
	        HttpConnectionParams.setConnectionTimeout(httpParams, 25000);
	        HttpConnectionParams.setSoTimeout(httpParams, 30000);
	        HttpProtocolParams.setUseExpectContinue(httpclient.getParams(), true);
	        HttpPost httppost = new HttpPost(ZalviRaHelper.rtpiGetRealTimeStopDataUrl);
							
			// SOAP 1.1 over HTTP names the operation in the SOAPAction header, matching the body
			// element.
			httppost.setHeader("soapaction", "http://transit-operator.example/GetRealTimeStopData_ForceLineNoteVisit");
	        httppost.setHeader("Content-Type", "text/xml; charset=utf-8");
	        
			try {
	            // Add your data			
	            StringEntity se = new StringEntity(message);
	
	            httppost.setEntity(se);
	            
	            // Execute HTTP Post Request			
				HttpResponse response = httpclient.execute(httppost);
	            HttpEntity entity = response.getEntity();
	            
	            InputStream is = null;
				if (entity != null) {
				     is = entity.getContent();
				}            
				
				final ByteArrayOutputStream body = new ByteArrayOutputStream();				
				int count = 0;
				
	            byte[] bt = new byte[1024];
	            while(-1 != (count = is.read(bt))) {
	                body.write(bt, 0, count);
				}
				
				// The whole body is decoded as UTF-8; on protocol or IO errors `results` stays
				// empty.
				results = body.toString("UTF-8");
			} catch (ClientProtocolException e) {

				e.printStackTrace();
			} catch (IOException e) {

				e.printStackTrace();
			} finally {
	            httpclient.getConnectionManager().shutdown();
			}
	        
	        return results;
	    }

        // can use UI thread here
        @Override
        protected void onPreExecute() {
               // Shows the spinner on the main thread before the request; onPostExecute hides it.
               try {
                    if (progressBar != null) {
                         progressBar.setVisibility(ProgressBar.VISIBLE);
                    }
               }
               catch (Exception e) {
                    e.printStackTrace();
               }
        }
        
        // automatically done on worker thread (separate from UI thread)
        @Override
        protected String doInBackground(String... params)  {
            // The params passed by GetRTPIInformation are not used.
            return getResults();
        }

        @Override
        protected void onPostExecute(String response)  {
            try  {
                if(progressBar != null) {
                	progressBar.setVisibility(View.INVISIBLE);
                }

				// Renders on the main thread. An empty string from a failed call gives no list,
				// and UpdateDetailsView shows its no-results or error state.
				UpdateDetailsView(response);
            }
            catch (Exception e)  {
                e.printStackTrace();
            }
        }
    }
      
}
