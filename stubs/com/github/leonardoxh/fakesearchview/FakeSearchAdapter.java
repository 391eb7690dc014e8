/*
 * Stand-in for FakeSearchView's FakeSearchAdapter: keeps the full list and shows the items that
 * match the query (SearchItem.match, or for other items a case-insensitive substring of
 * toString()); an empty query shows them all. Subclasses supply getView.
 */
package com.github.leonardoxh.fakesearchview;

import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

public abstract class FakeSearchAdapter<T> extends BaseAdapter implements Filterable {

    private final List<T> all;
    private List<T> shown;
    private Filter filter;

    public FakeSearchAdapter(List<T> items) {
        this.all = items;
        this.shown = items;
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public T getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private static boolean matches(Object item, CharSequence query) {
        if (item instanceof SearchItem) {
            return ((SearchItem) item).match(query);
        }
        return String.valueOf(item).toLowerCase().contains(query.toString().toLowerCase());
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence query) {
                    List<T> result = new ArrayList<>();
                    synchronized (all) {
                        for (T item : all) {
                            if (query == null || query.length() == 0 || matches(item, query)) {
                                result.add(item);
                            }
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = result;
                    results.count = result.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence query, FilterResults results) {
                    shown = (List<T>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
        return filter;
    }
}
