/*
 * Joins several adapters into one list, where each section is a header row followed by that
 * section's rows. The LinkedHashMap keeps sections in insertion order, which matches the order of
 * their titles in headers. Each lookup therefore walks the sections and subtracts each section's
 * size (its rows plus one for the header) until the position falls inside one.
 */
package com.galnono.common.groups;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.galnono.common.ResourceIds;

import java.util.LinkedHashMap;
import java.util.Map;

public class SectionedAdapter extends BaseAdapter {
	public final Map<String,Adapter> adapters = new LinkedHashMap<String,Adapter>();
	public final ArrayAdapter<String> headers;
	
	public SectionedAdapter(Context ctx) {
	    headers = new ArrayAdapter<String>(ctx, ResourceIds.LayoutIds.group_listheader);
	}
	
	public void addSection(String section, Adapter adapter) {
	    this.headers.add(section);
	    this.adapters.put(section, adapter);
	}
	
	/**
	 * For example, with sections A of 2 rows and B of 3 rows, position 0 is header A, 1–2 are A's
	 * rows 0–1, 3 is header B and 4–6 are B's rows 0–2; a position past the end gives null.
	 */
	public Object getItem(int position) {
	    for (Object section : this.adapters.keySet()) {
	        Adapter adapter = adapters.get(section);
	        int size = adapter.getCount() + 1;
	
	        if (position == 0) return section;
	        if (position < size) return adapter.getItem(position - 1);
	
	        position -= size;
	    }
	    return null;
	}
	
	public int getCount() {

	    int total = 0;
	    for (Adapter adapter : this.adapters.values())
	        total += adapter.getCount() + 1;
	    return total;
	}
	
	@Override
	public int getViewTypeCount() {
	    int total = 1;
	    for (Adapter adapter : this.adapters.values())
	        total += adapter.getViewTypeCount();
	    return total;
	}
	
	@Override
	public int getItemViewType(int position) {
	    // Type 0 is reserved for headers, and each section's types are shifted past those of the
	    // sections before it; with one type per section, A's rows get type 1 and B's rows get type
	    // 2.
	    int type = 1;
	    for (Object section : this.adapters.keySet()) {
	        Adapter adapter = adapters.get(section);
	        int size = adapter.getCount() + 1;
	
	        if (position == 0) return 0;
	        if (position < size) return type + adapter.getItemViewType(position - 1);
	
	        position -= size;
	        type += adapter.getViewTypeCount();
	    }
	    return -1;
	}
	
	public boolean isEnabled(int position) {
	    // Headers are type 0, so they can't be selected.
	    return (getItemViewType(position) != 0);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    int sectionnum = 0;
	    for (Object section : this.adapters.keySet()) {
	        Adapter adapter = adapters.get(section);
	        int size = adapter.getCount() + 1;
	
	        if (position == 0) return headers.getView(sectionnum, convertView, parent);
	        if (position < size) return adapter.getView(position - 1, convertView, parent);
	        position -= size;
	        sectionnum++;
	    }
	    return null;
	}
	
	@Override
	public long getItemId(int position) {
	    return position;
	}
}
