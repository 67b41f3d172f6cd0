package com.zalvira.wearei3.maputilsv2;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

/**
 * Touch listener for a view inside a map info window. The map shows the window as it was drawn,
 * so every change of the pressed state redraws it through marker.showInfoWindow(). A press that
 * is released inside the touched view calls onClickConfirmed with the marker given to setMarker.
 */
public abstract class OnInfoWindowTouchListener implements View.OnTouchListener {

	private final View view;
	private final Drawable normalBackground;
	private final Drawable pressedBackground;
	private Marker marker;
	private boolean pressed = false;

	/**
	 * Either drawable may be null, which leaves the view's background as it is for that state.
	 */
	public OnInfoWindowTouchListener(View view, Drawable normalBackground, Drawable pressedBackground) {
		this.view = view;
		this.normalBackground = normalBackground;
		this.pressedBackground = pressedBackground;
	}

	public void setMarker(Marker marker) {
		this.marker = marker;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean inside = event.getX() >= 0 && event.getY() >= 0
				&& event.getX() < v.getWidth() && event.getY() < v.getHeight();

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				setPressed(inside);
				break;
			case MotionEvent.ACTION_UP:
				if (setPressed(false) && inside) {
					onClickConfirmed(view, marker);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				setPressed(false);
				break;
		}
		return true;
	}

	/**
	 * Returns whether the view was pressed before.
	 */
	private boolean setPressed(boolean pressed) {
		boolean wasPressed = this.pressed;
		if (wasPressed != pressed) {
			this.pressed = pressed;
			Drawable background = pressed ? pressedBackground : normalBackground;
			if (background != null) {
				view.setBackground(background);
			}
			if (marker != null && marker.isInfoWindowShown()) {
				marker.showInfoWindow();
			}
		}
		return wasPressed;
	}

	protected abstract void onClickConfirmed(View v, Marker marker);
}
