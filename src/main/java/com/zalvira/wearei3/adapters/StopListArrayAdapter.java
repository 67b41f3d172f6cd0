/*
 * Binds stops to rows of list_item_stop, which hold two layouts in one row. Bus stops show a stop
 * label, the stop number and a subtitle, while other places show a single place-of-interest title.
 * getView chooses the layout from isBusStop, points stopDescriptionOrAddress at whichever text
 * view is visible, then writes the description or the address into it, adding a stage suffix for
 * stage points. The view fields hold only the views of the last bound row.
 */
package com.zalvira.wearei3.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalvira.wearei3.R;
import com.zalvira.wearei3.dataobjects.Stop;

import java.util.ArrayList;
import java.util.List;

public class StopListArrayAdapter extends ArrayAdapter<Stop> {

    private static final String tag = "StopListArrayAdapter";

    private TextView stopType;
    private TextView stopTitle;
    private TextView stopSubTitle;
    private TextView placeOfInterestTitle;
    /**
     * The visible text view of the current row, set by the branch below before any text is
     * written.
     */
    private TextView stopDescriptionOrAddress;
    private List<Stop> items = new ArrayList<Stop>();

    public StopListArrayAdapter(Context context, int textViewResourceId, List<Stop> items) {
        super(context, textViewResourceId, items);
        this.items = items;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Stop getItem(int index) {
        // Null past the end, and getView then leaves the recycled row as it was.
        return this.items.size() > index ? this.items.get(index) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            Log.d(tag, "Starting XML Row Inflation ... ");
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.list_item_stop, parent, false);
            Log.d(tag, "Successfully completed XML Row Inflation!");
        }

        Stop stop = getItem(position);
        if (stop != null) {
            this.stopType = (TextView) row.findViewById(R.id.item_stop_title);
            this.stopTitle = (TextView) row.findViewById(R.id.item_title);
            this.stopSubTitle = (TextView) row.findViewById(R.id.item_subtitle);
            this.placeOfInterestTitle = (TextView) row.findViewById(R.id.item_place_of_interest_title);

            // Visibility is set on all four views in both branches because a recycled row may come
            // from the other kind of stop.
            if (!stop.isBusStop()) {
                this.stopType.setVisibility(View.GONE);
                this.stopTitle.setVisibility(View.GONE);
                this.stopSubTitle.setVisibility(View.GONE);
                this.placeOfInterestTitle.setVisibility(View.VISIBLE);
                stopDescriptionOrAddress = this.placeOfInterestTitle;
            } else {
                this.stopType.setVisibility(View.VISIBLE);
                this.stopType.setText(R.string.stop);
                this.stopTitle.setVisibility(View.VISIBLE);
                this.stopTitle.setText(stop._stopNumber);
                this.stopSubTitle.setVisibility(View.VISIBLE);
                this.placeOfInterestTitle.setVisibility(View.GONE);
                stopDescriptionOrAddress = this.stopSubTitle;
            }
            // The description wins when it is non-empty, otherwise the address is used. With
            // neither, the text is empty, and a stage point then shows only the ", <stage label>
            // <n>" part.
            String stopDesc = "";
            if (stop._description != null && stop._description.length() > 0) {
                stopDesc = stop._description;
            } else if (stop._address != null && stop._address.length() > 0) {
                stopDesc = stop._address;
            }
            // Stage points append the farecalc_stop_stage string and the stage number after a
            // comma, so description "<desc>" with stage 5 gives "<desc>, <stage label> 5"; other
            // stops show the text alone.
            stopDescriptionOrAddress.setText(
                    stop._isStagePoint ?
                            String.format("%s, %s %s",
                                    stopDesc,
                                    this.getContext().getString(R.string.farecalc_stop_stage),
                                    stop._stageNumber)
                            :
                            stopDesc);
        }

        return row;
    }

}
