/*
 * Binds fare entries to list rows, one row per element of the list given to the constructor.
 * getView reuses a recycled row or inflates list_item_fare, stripes it by position, then fills in
 * the category name and the euro-prefixed cost from getItem. The title and price fields are
 * overwritten on each bind and point only at the views of the most recently filled row.
 */
package com.zalvira.wearei3.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalvira.wearei3.R;
import com.zalvira.wearei3.dataobjects.Fare;

import java.util.ArrayList;
import java.util.List;

public class FareListArrayAdapter extends ArrayAdapter<Fare> {

    private static final String tag = "FareListArrayAdapter";

    private TextView rootTitle;
    private TextView rootPrice;
    private List<Fare> items = new ArrayList<Fare>();
    private Context mCtx;

    public FareListArrayAdapter(Context context, int textViewResourceId, List<Fare> items) {
        super(context, textViewResourceId, items);
        this.mCtx = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Fare getItem(int index) {
        // Positions at or past the end yield null instead of throwing, and getView then leaves the
        // row's text as it was.
        return this.items.size() > index ? this.items.get(index) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.list_item_fare, parent, false);
        }

        // The stripe is set before the null check so every row, new or recycled, gets the colour
        // for its own position: 0, 2, 4 even and 1, 3 odd.
        if (position % 2 == 0)
            row.setBackgroundColor(mCtx.getResources().getColor(R.color.fare_calc_fare_row_even));
        else
            row.setBackgroundColor(mCtx.getResources().getColor(R.color.fare_calc_fare_row_odd));

        Fare fare = getItem(position);
        if (fare != null) {
            this.rootTitle = (TextView) row.findViewById(R.id.item_fare_title);
            this.rootPrice = (TextView) row.findViewById(R.id.item_fare_price);
            this.rootTitle.setText(fare.getFareCategoryName());
            this.rootPrice.setText("\u20ac" + fare.getCost());
        }

        return row;
    }
}
