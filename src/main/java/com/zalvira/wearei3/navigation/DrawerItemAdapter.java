/*
 * Adapts a list of AppSection entries into navigation drawer rows with two layouts. The entry
 * whose activity class is exactly AboutActivity gets the about layout, and every other entry gets
 * the normal layout. getView inflates a row only when no recycled view is passed in. It caches the
 * row's image and text views in a ViewHolder stored as the view's tag, then fills both from the
 * AppSection at that position. getItemViewType and getViewTypeCount together make the list hand
 * back only recycled rows of the matching layout.
 */
package com.zalvira.wearei3.navigation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvira.wearei3.AppSection;
import com.zalvira.wearei3.R;
import com.zalvira.wearei3.activities.AboutActivity;

import java.util.List;

public class DrawerItemAdapter extends ArrayAdapter<AppSection> {

    private final int NORMAL_ROW = 0;
    private final int ABOUT_ROW = 1;

    /**
     * getCount, getItemViewType and getView all look up positions in this list.
     */
    private List<AppSection> items;
    private LayoutInflater inflater;

    public DrawerItemAdapter(Context context, int resourceId, List<AppSection> items) {
        super(context, resourceId, items);
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // This compares class references, so only AboutActivity itself gets the about row and any
        // other class, including a subclass, gets the normal row.
        if (items.get(position).getActivityClass() == AboutActivity.class){
            return ABOUT_ROW;
        } else {
            return NORMAL_ROW;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        ViewHolder viewHolder;

        // The type is read before inflation because a non-null convertView is taken to already
        // carry a ViewHolder for this same layout, which the framework ensures by recycling per
        // view type.
        int type = getItemViewType(position);
        if (v == null) {
            viewHolder = new ViewHolder();
            switch (type) {
                case NORMAL_ROW:
                    v = inflater.inflate(R.layout.nav_drawer_list_item, parent, false);
                    // Map view components to ViewHolder.
                    viewHolder.imageView = v.findViewById(R.id.navDrawerListItemImage);
                    viewHolder.textView = v.findViewById(R.id.navDrawerListItemTitle);
                    break;
                case ABOUT_ROW:
                    v = inflater.inflate(R.layout.nav_drawer_about_list_item, parent, false);
                    // Map view components to ViewHolder.
                    viewHolder.imageView = v.findViewById(R.id.navDrawerListItemImage);
                    viewHolder.textView = v.findViewById(R.id.navDrawerListItemTitle);
                    break;
            }
            // Storing the holder as the tag lets a recycled row skip both findViewById lookups.
            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) v.getTag();
        }
        AppSection item = items.get(position);
        // Fill Image.
        viewHolder.imageView.setImageResource(item.getImageResourceId());
        // Fill Text.
        viewHolder.textView.setText(item.getNameId());
        return v;
    }

    @Override
    public int getViewTypeCount() {
        // This must match the distinct values getItemViewType returns (0 and 1), and each type
        // must lie below this count.
        return 2;
    }

    private static class ViewHolder{
        public TextView textView;
        public ImageView imageView;
    }
}
