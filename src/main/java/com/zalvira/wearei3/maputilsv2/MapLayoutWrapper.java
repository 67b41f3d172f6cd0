package com.zalvira.wearei3.maputilsv2;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Holds the map fragment. The map only draws an info window, so while one is shown, a touch that
 * starts on it is moved into the window's coordinates and handed to the window's view, so that the
 * balloon's buttons react. The window sits centred above its marker, bottomOffsetPixels (the pin's
 * height) above the marker's point. All other touches go to the map.
 */
public class MapLayoutWrapper extends RelativeLayout {

	private GoogleMap map;
	private int bottomOffsetPixels;
	private Marker marker;
	private View infoWindow;

	/**
	 * Where the window's top left corner was when the current touch started, or null when the
	 * touch goes to the map.
	 */
	private float[] windowOrigin;

	public MapLayoutWrapper(Context context) {
		super(context);
	}

	public MapLayoutWrapper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapLayoutWrapper(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void init(GoogleMap map, int bottomOffsetPixels) {
		this.map = map;
		this.bottomOffsetPixels = bottomOffsetPixels;
	}

	public void setMarkerWithInfoWindow(Marker marker, View infoWindow) {
		this.marker = marker;
		this.infoWindow = infoWindow;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			windowOrigin = null;
			if (map != null && marker != null && infoWindow != null && marker.isInfoWindowShown()) {
				Point point = map.getProjection().toScreenLocation(marker.getPosition());
				float left = point.x - infoWindow.getWidth() / 2f;
				float top = point.y - bottomOffsetPixels - infoWindow.getHeight();
				float x = ev.getX() - left, y = ev.getY() - top;
				if (x >= 0 && y >= 0 && x < infoWindow.getWidth() && y < infoWindow.getHeight()) {
					windowOrigin = new float[] { left, top };
				}
			}
		}

		if (windowOrigin == null) {
			return super.dispatchTouchEvent(ev);
		}

		MotionEvent copy = MotionEvent.obtain(ev);
		copy.offsetLocation(-windowOrigin[0], -windowOrigin[1]);
		infoWindow.dispatchTouchEvent(copy);
		copy.recycle();

		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			windowOrigin = null;
		}
		return true;
	}
}
