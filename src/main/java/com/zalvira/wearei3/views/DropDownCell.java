/*
 * Acts as one selectable cell of the fare calculator drop-down. It inflates a layout with a
 * default text panel and three hidden panels, for a route, a direction and a stop. Each setter
 * stores its object, hides the default panel and shows its own panel with formatted text. Setters
 * do not hide the other panels, so clear is the way back to a single default panel. The enabled
 * flag decides whether touches drive the background selector and fire performClick, and
 * setDropDownEnabled also picks the background drawable and text colour.
 */
package com.zalvira.wearei3.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvira.wearei3.R;
import com.zalvira.wearei3.dataobjects.Route;
import com.zalvira.wearei3.dataobjects.Stop;

/**
 * Individual cell layout for the fare calc drop down
 *
 */
public class DropDownCell extends FrameLayout {

    /**
     * Gates touch handling in onTouchEvent. It starts from the dropDownEnabled XML attribute and
     * changes only through setDropDownEnabled.
     */
    private Boolean enabled;
    /**
     * Shared by the route and direction setters, so setting a direction replaces a stored route,
     * and the other way round.
     */
    private Route fareCalculatorRoute;
    private Stop fareCalculatorStop;
    private String defaultText;
    private TextView directionTextView;
    private TextView routeTextView;
    private TextView stop1TextView;
    private TextView stop2TextView;
    private TextView defaultTextView;
    /**
     * Holds the drawable whose state the touch handlers set. It starts as the XML background and
     * is replaced whenever setDropDownEnabled runs.
     */
    private Drawable mBackgroundSelector;

    public DropDownCell(Context context, AttributeSet attrs) {

        super(context, attrs);

        // only get the enable attribute from the XML, the rest is fixed
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.DropDownCell, 0, 0);
        try {
            // Reads the dropDownEnabled attribute. If it is absent, the cell starts
            // enabled.
            this.enabled = a.getBoolean(R.styleable.DropDownCell_dropDownEnabled, true);
        } finally {
            a.recycle();
        }

        // Holds whatever background the super constructor applied from the XML. This can be null
        // when none was declared, which is why every use checks for null.
        mBackgroundSelector = getBackground();

        // Attaching to root makes the inflated panels children of this cell, so the findViewById
        // calls here and in the other methods resolve inside it.
        LayoutInflater.from(context).inflate(R.layout.farecalc_dropdown_cell, this, true);

        // Sets View's own enabled state only; it does not swap the background or text colour the
        // way setDropDownEnabled does.
        this.setEnabled(this.enabled);

        // set the default text from the android:text attribute, a string resource or literal text
        int attribute = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0);
        this.defaultText = attribute != 0 ? getResources().getString(attribute) : attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
        this.defaultTextView = (TextView)this.findViewById(R.id.textDefault);
        this.defaultTextView.setText(this.defaultText);

        // Must come after inflation and after defaultTextView is assigned, because it resizes that
        // view too.
        this.setTextSizes();
    }

    /**
     * Caches the four panel text views. On low and medium density screens only, it sets smaller
     * sizes, scaled units by TextView default; all other densities keep the layout's own sizes.
     */
    private void setTextSizes() {

        this.routeTextView = (TextView)this.findViewById(R.id.textRoute);
        this.directionTextView = (TextView)this.findViewById(R.id.textDirection);
        this.stop1TextView = (TextView)this.findViewById(R.id.textStop1);
        this.stop2TextView = (TextView)this.findViewById(R.id.textStop2);

        // get the DPI
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int dpi = metrics.densityDpi;

        switch(dpi) {
            case DisplayMetrics.DENSITY_LOW:
            case DisplayMetrics.DENSITY_MEDIUM:
                this.defaultTextView.setTextSize(15);
                this.routeTextView.setTextSize(15);
                this.directionTextView.setTextSize(13);
                this.stop1TextView.setTextSize(13);
                this.stop2TextView.setTextSize(12);
                break;
        }
    }

    /**
     * Changes only the shown text, not defaultText, so a later clear brings back the original
     * text.
     */
    public void setTextToNotRequired() {
        TextView defaultTextView = (TextView)this.findViewById(R.id.textDefault);
        defaultTextView.setText(R.string.farecalc_not_required);
    }

    /**
     * Taking down and up events here means child views never see them; they go to this cell's
     * onTouchEvent, so the whole cell acts as one touch target.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                return true;
        }
        return false;
    }


    /**
     * Down shows the pressed state, up shows selected and clicks, and outside or cancel go back to
     * enabled; move events change nothing. It returns true even when disabled, so touches are
     * consumed and never reach the parent.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();

        // only respond if the cell is enabled, if not, don't do a thing
        if(this.enabled) {
            if (action == MotionEvent.ACTION_DOWN) {
                if (mBackgroundSelector != null)
                    mBackgroundSelector.setState(PRESSED_ENABLED_STATE_SET);
                invalidate();
            } else if (action == MotionEvent.ACTION_UP) {
                if (mBackgroundSelector != null)
                    mBackgroundSelector.setState(SELECTED_STATE_SET);
                invalidate();
                // Runs after the selected state is set, so a click listener already sees the cell
                // drawn as selected.
                performClick();
            } else if (action == MotionEvent.ACTION_OUTSIDE
                    || action == MotionEvent.ACTION_CANCEL) {
                if (mBackgroundSelector != null)
                    mBackgroundSelector.setState(ENABLED_STATE_SET);
                invalidate();
            }
        }
        return true; // should always return true
    }

    /**
     * Called when the view's drawable state changes; passes it on to the background selector.
     *
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Copies the view's own drawable state into the selector. Any view state change can
        // therefore overwrite the state onTouchEvent set.
        if (mBackgroundSelector != null && getDrawableState() != null)
            mBackgroundSelector.setState(getDrawableState());

        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mBackgroundSelector != null) {
            // Keeps the background drawn over the whole cell as its size changes.
            mBackgroundSelector.setBounds(0, 0, w, h);
        }
    }

    public Boolean getDropDownEnabled() { return this.enabled; }

    /**
     * Swaps both the selector drawable and the default text colour to match the flag, then
     * installs the drawable as background. setBackground needs API 16, so older versions use the
     * deprecated setter. View.setEnabled is not called here.
     */
    public void setDropDownEnabled(Boolean enabled) {
        Log.d("DropDownCell", "SetEnabled: " + enabled);
        this.enabled = enabled;
        TextView text = (TextView)findViewById(R.id.textDefault);
        if(!enabled) {
            mBackgroundSelector = getResources().getDrawable(R.drawable.dropdown_cell_state_disabled);
            text.setTextColor(getResources().getColor(R.color.fare_calc_btn_disabled_colour));
        } else {
            mBackgroundSelector = getResources().getDrawable(R.drawable.farecalc_dropdown_cell_selector);
            text.setTextColor(getResources().getColor(R.color.black_colour));
        }
        // compatibility for lower levels
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(mBackgroundSelector);
        } else {
            //noinspection deprecation
            setBackgroundDrawable(mBackgroundSelector);
        }
        invalidate();
        requestLayout();
    }

    public Route getFareCalculatorRoute() {
        return this.fareCalculatorRoute;
    }

    public void setFareCalculatorRoute(Route route) {
        this.fareCalculatorRoute = route;

        // hide the default layout and show the Route layout
        RelativeLayout defaultLayout = (RelativeLayout) this.findViewById(R.id.cellDefault);
        defaultLayout.setVisibility(View.GONE);

        LinearLayout routeLayout = (LinearLayout) this.findViewById(R.id.cellRoute);
        routeLayout.setVisibility(View.VISIBLE);

        final TextView text = (TextView)findViewById(R.id.textRoute);
        // Shows the route number after "Route ", for example "Route 46A".
        text.setText("Route " + route._number);

    }

    /**
     * Returns the same field as getFareCalculatorRoute, whichever setter filled it last.
     */
    public Route getFareCalculatorDirection() {
        return this.fareCalculatorRoute;
    }

    public void setFareCalculatorDirection(Route route) {
        this.fareCalculatorRoute = route;

        // hide the default layout and show the Direction layout
        RelativeLayout defaultLayout = (RelativeLayout) this.findViewById(R.id.cellDefault);
        defaultLayout.setVisibility(View.GONE);

        LinearLayout directionLayout = (LinearLayout) this.findViewById(R.id.cellDirection);
        directionLayout.setVisibility(View.VISIBLE);

        final TextView text = (TextView)findViewById(R.id.textDirection);
        String line1;

        // Direction "I" uses the inbound from, towards and via fields; any other value uses
        // outbound. For example, inbound from A to B via C gives the three lines "From A", "To B",
        // "Via C", and an empty via gives just the first two.
        if(this.fareCalculatorRoute._direction.equals("I")) {
            line1 = String.format("From %s\nTo %s", route._inboundFrom, route._inboundTowards);
            if(!TextUtils.isEmpty(route._inboundVia)) {
                line1 = String.format("%s\nVia %s", line1, route._inboundVia);
            }
        } else {
            line1 = String.format("From %s\nTo %s", route._outboundFrom, route._outboundTowards);
            if(!TextUtils.isEmpty(route._outboundVia)) {
                line1 = String.format("%s\nVia %s", line1, route._outboundVia);
            }
        }
        text.setText(line1);
    }

    public Stop getFareCalculatorStop() {
        return this.fareCalculatorStop;
    }

    public void setFareCalculatorStop(Stop stop) {
        this.fareCalculatorStop = stop;

        // hide the default layout and show the stop layout
        RelativeLayout defaultLayout = (RelativeLayout) this.findViewById(R.id.cellDefault);
        defaultLayout.setVisibility(View.GONE);

        LinearLayout stopLayout = (LinearLayout) this.findViewById(R.id.cellStop);
        stopLayout.setVisibility(View.VISIBLE);

        // Puts the stop number on the first line and the stop's description on the second.
        final TextView text1 = (TextView)findViewById(R.id.textStop1);
        text1.setText("Stop " + stop._stopNumber);

        final TextView text2 = (TextView)findViewById(R.id.textStop2);
        text2.setText(stop._description);
    }

    /**
     * Drops both stored objects, empties and hides all three panels, then shows the default panel
     * again. Restoring defaultText also undoes setTextToNotRequired.
     */
    public void clear() {
        // remove any stored objects
        this.fareCalculatorRoute = null;
        this.fareCalculatorStop = null;

        // clear all the text in the sub cells
        TextView stopTextView1 = (TextView)findViewById(R.id.textStop1);
        stopTextView1.setText("");
        TextView stopTextView2 = (TextView)findViewById(R.id.textStop2);
        stopTextView2.setText("");
        TextView routeTextView = (TextView)findViewById(R.id.textRoute);
        routeTextView.setText("");
        TextView directionTextView = (TextView)findViewById(R.id.textDirection);
        directionTextView.setText("");

        // hide all the sub cells
        LinearLayout stopLayout = (LinearLayout) this.findViewById(R.id.cellStop);
        stopLayout.setVisibility(View.GONE);
        LinearLayout routeLayout = (LinearLayout) this.findViewById(R.id.cellRoute);
        routeLayout.setVisibility(View.GONE);
        LinearLayout directionLayout = (LinearLayout) this.findViewById(R.id.cellDirection);
        directionLayout.setVisibility(View.GONE);

        // restore the default cell
        RelativeLayout defaultLayout = (RelativeLayout) this.findViewById(R.id.cellDefault);
        defaultLayout.setVisibility(View.VISIBLE);
        TextView text = (TextView)findViewById(R.id.textDefault);
        text.setText(this.defaultText);
    }
}
