// Stand-in for CommonsWare's MergeAdapter: views and adapters in the order added; added views are not enabled.
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MergeAdapter extends BaseAdapter {

    private final List<Object> pieces = new ArrayList<>();

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public void addView(View view) {
        pieces.add(view);
        notifyDataSetChanged();
    }

    public void addAdapter(ListAdapter adapter) {
        pieces.add(adapter);
        adapter.registerDataSetObserver(observer);
        notifyDataSetChanged();
    }

    private static int count(Object piece) {
        return piece instanceof View ? 1 : ((ListAdapter) piece).getCount();
    }

    // The piece holding position, and position within it in at[0].
    private Object find(int position, int[] at) {
        for (Object piece : pieces) {
            int n = count(piece);
            if (position < n) {
                at[0] = position;
                return piece;
            }
            position -= n;
        }
        throw new IndexOutOfBoundsException();
    }

    @Override
    public int getCount() {
        int total = 0;
        for (Object piece : pieces) total += count(piece);
        return total;
    }

    @Override
    public Object getItem(int position) {
        int[] at = new int[1];
        Object piece = find(position, at);
        return piece instanceof View ? piece : ((ListAdapter) piece).getItem(at[0]);
    }

    @Override
    public long getItemId(int position) {
        // Gives the merged position as the id, unlike CommonsWare's MergeAdapter, which passes on
        // the id from the adapter holding that position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] at = new int[1];
        Object piece = find(position, at);
        return piece instanceof View ? (View) piece : ((ListAdapter) piece).getView(at[0], convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
        int total = 1;
        for (Object piece : pieces) {
            if (piece instanceof ListAdapter) total += ((ListAdapter) piece).getViewTypeCount();
        }
        return total;
    }

    // Added views are never recycled; each adapter's types follow those of the adapters before it.
    @Override
    public int getItemViewType(int position) {
        int offset = 0;
        for (Object piece : pieces) {
            int n = count(piece);
            if (piece instanceof ListAdapter) {
                ListAdapter adapter = (ListAdapter) piece;
                if (position < n) {
                    int type = adapter.getItemViewType(position);
                    return type < 0 ? AdapterView.ITEM_VIEW_TYPE_IGNORE : offset + type;
                }
                offset += adapter.getViewTypeCount();
            } else if (position == 0) {
                return AdapterView.ITEM_VIEW_TYPE_IGNORE;
            }
            position -= n;
        }
        return AdapterView.ITEM_VIEW_TYPE_IGNORE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        int[] at = new int[1];
        Object piece = find(position, at);
        return !(piece instanceof View) && ((ListAdapter) piece).isEnabled(at[0]);
    }
}
