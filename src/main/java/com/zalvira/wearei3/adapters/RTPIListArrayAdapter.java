/*
 * Binds real-time departure entries to rows of list_item_rtpi, showing the line name, the
 * destination and the minutes until departure. getView reuses or inflates a row, then computes the
 * wait as the gap between the entry's response timestamp and its expected departure time. Both are
 * parsed after being cut to their first 19 characters. The view fields point only at the last
 * bound row.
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
import com.zalvira.wearei3.dataobjects.StopData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RTPIListArrayAdapter extends ArrayAdapter<StopData> {

    private static final String tag = "RTPIListArrayAdapter";

    private TextView rootBus;
    private TextView rootDestination;
    private TextView rootTime;
    private List<StopData> items = new ArrayList<StopData>();

    public RTPIListArrayAdapter(Context context, int textViewResourceId, List<StopData> items) {
        super(context, textViewResourceId, items);
        this.items = items;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public StopData getItem(int index) {
        // Past the end this gives null, so getView leaves the row as it was.
        return this.items.size() > index ? this.items.get(index) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            Log.d(tag, "Starting XML Row Inflation ... ");
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.list_item_rtpi, parent, false);
            Log.d(tag, "Successfully completed XML Row Inflation!");
        }

        StopData stopData = getItem(position);
        if (stopData != null) {
            this.rootBus = (TextView) row.findViewById(R.id.item_bus);
            this.rootDestination = (TextView) row.findViewById(R.id.item_destination);
            this.rootTime = (TextView) row.findViewById(R.id.item_time);

            this.rootBus.setText(stopData._monitoredVehicleJourney_PublishedLineName);
            this.rootDestination.setText(stopData._monitoredVehicleJourney_DestinationName);

            // A timestamp that cannot be parsed, or is shorter than 19 characters, leaves the time
            // view empty, so a recycled row shows no other departure's time.
            try {
                // Timestamps are ISO-8601; keep only the "yyyy-MM-dd HH:mm:ss" part
                String cleanDateCurrent = stopData._serviceDelivery_ResponseTimestamp.substring(0, 19).replace("T", " ");
                // Both cut strings are parsed in the device's default zone, so any offset removed
                // by the substring is ignored. The difference is right when both timestamps carry
                // the same offset.
                SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                Date currentDate = dateformat.parse(cleanDateCurrent);

                String cleanDateExpected = stopData._monitoredCall_ExpectedDepartureTime.substring(0, 19).replace("T", " ");
                Date expectedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(cleanDateExpected);

                if (currentDate != null && expectedDate != null) {
                    long diffTotalTime = expectedDate.getTime() - currentDate.getTime();
                    // Integer division truncates toward zero. A gap of 150000 ms gives 150 s and 2
                    // minutes, shown as "2 mins". A gap of 59 s gives 0, and a departure already
                    // past gives zero or less, so both show "Due".
                    long diffInMinutes = (diffTotalTime / 1000) / 60;
                    if (diffInMinutes < 1) {
                        this.rootTime.setText("Due");
                    } else {
                        this.rootTime.setText(Integer.toString((int) diffInMinutes) + " mins");
                    }
                }
            } catch (ParseException | StringIndexOutOfBoundsException e) {
                e.printStackTrace();
                this.rootTime.setText("");
            }
        }

        return row;
    }

}
