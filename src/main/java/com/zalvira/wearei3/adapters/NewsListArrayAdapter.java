/*
 * Binds news items to rows of list_item_news, showing each item's title, a shortened publication
 * date and a plain-text summary. getView reuses or inflates a row, fetches the item by position,
 * and passes its description through formatDescription to strip the HTML. The view fields hold
 * only the views of the last bound row.
 */
package com.zalvira.wearei3.adapters;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalvira.wearei3.R;
import com.zalvira.wearei3.dataobjects.NewsItem;

import java.util.ArrayList;
import java.util.List;

public class NewsListArrayAdapter extends ArrayAdapter<NewsItem> {

    private static final String tag = "NewsListArrayAdapter";

    private TextView rootTitle;
    private TextView rootDate;
    private TextView rootSubtitle;
    private List<NewsItem> items = new ArrayList<NewsItem>();

    public NewsListArrayAdapter(Context context, int textViewResourceId, List<NewsItem> items) {
        super(context, textViewResourceId, items);
        this.items = items;

    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public NewsItem getItem(int index) {
        // Positions at or past the list size give null, and getView then returns the row
        // untouched.
        return this.items.size() > index ? this.items.get(index) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            Log.d(tag, "Starting XML Row Inflation ... ");
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.list_item_news, parent, false);
            Log.d(tag, "Successfully completed XML Row Inflation!");
        }

        NewsItem item = getItem(position);
        if (item != null) {
            this.rootTitle = (TextView) row.findViewById(R.id.item_title);
            this.rootDate = (TextView) row.findViewById(R.id.item_date);
            this.rootSubtitle = (TextView) row.findViewById(R.id.item_subtitle);

            this.rootTitle.setText(item._title);
            String javaDate = item._pubDate;
            // Strings longer than 12 characters lose their last 13, which trims a trailing "
            // HH:mm:ss GMT" (space, an eight-character time, space, a three-letter zone) down to
            // the day part. Strings of 12 characters or fewer are shown whole.
            if (javaDate.length() > 12) {
                javaDate = javaDate.substring(0, javaDate.length() - 4 - 9);
            }
            this.rootDate.setText(javaDate);

            String subTitle = this.formatDescription(item._description);
            this.rootSubtitle.setText(subTitle);
        }

        return row;
    }

    private String formatDescription(String description) {

        // fromHtml turns markup and entities into styled text, and toString drops the styling.
        // Embedded images leave replacement characters that are removed next, and the newlines are
        // dropped so the summary reads as one run of text.
        String result = Html.fromHtml(description).toString();
        result = result.replace("\uFFFC", ""); //Object Replacement Character
        result = result.replace("&nbsp", "");
        result = result.replace("\n", "");

        return result;
    }

}
