package com.galnono.common.conf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Spinner adapter of the SQBlaster wizard's remote packages, shown by name. The list is the
 * wizard's own, so notifyDataSetChanged() shows its changes.
 */
final class FileListAdapter extends BaseAdapter implements SpinnerAdapter {

    private final Context context;
    private final List<com.b.a.a.a_2> files;

    /**
     * @param listener the spinner's selection listener; the wizard sets it on the spinner itself
     */
    FileListAdapter(Context context, List<com.b.a.a.a_2> files, AdapterView.OnItemSelectedListener listener) {
        this.context = context;
        this.files = files;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public com.b.a.a.a_2 getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return files.get(position).a();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return row(position, convertView, parent, android.R.layout.simple_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return row(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
    }

    private View row(int position, View convertView, ViewGroup parent, int layout) {
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(layout, parent, false));
        view.setText(files.get(position).b());
        return view;
    }
}
