/*
 * Binds routes to rows of list_item_route, labelling each with "Route " followed by the route's
 * number, so a number of 46A reads "Route 46A". getView reuses a recycled row or inflates a new
 * one, then looks up the route by position through getItem.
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
import com.zalvira.wearei3.dataobjects.Route;

import java.util.ArrayList;
import java.util.List;

public class RouteListArrayAdapter extends ArrayAdapter<Route> {

    private static final String tag = "RouteListArrayAdapter";

    private TextView rootTitle;
    private TextView rootSubtitle;
    private List<Route> items = new ArrayList<Route>();

    public RouteListArrayAdapter(Context context, int textViewResourceId, List<Route> items) {
        super(context, textViewResourceId, items);
        // The adapter keeps this list and reads its size and elements directly, so the count and
        // the rows follow its current contents.
        this.items = items;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Route getItem(int index) {
        // Returns null for positions at or beyond the list size; getView then leaves a recycled
        // row's title unchanged.
        return this.items.size() > index ? this.items.get(index) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            Log.d(tag, "Starting XML Row Inflation ... ");
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.list_item_route, parent, false);
            Log.d(tag, "Successfully completed XML Row Inflation!");
        }

        Route route = getItem(position);
        if (route != null) {
            this.rootTitle = (TextView) row.findViewById(R.id.item_title);
            this.rootTitle.setText("Route " + route._number);
        }

        return row;
    }

}
