/*
 * Each header row is built from the platform's two-line list item, with the header's icon to the
 * left of its title and the summary row hidden when there is no summary text.
 */
package com.galnono.common.conf;

import android.content.Context;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Header list of the settings screen: one row per header given (PrefsActivity leaves out the
 * ones it hides), with the header's icon, title and summary.
 */
public class PrefsHeaderAdapter extends ArrayAdapter<PreferenceActivity.Header> {

    public PrefsHeaderAdapter(Context context, List<PreferenceActivity.Header> headers) {
        super(context, 0, headers);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row still holds the previous header's text, icon and summary visibility, so
        // every one of them is set again below.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        PreferenceActivity.Header header = getItem(position);
        TextView title = (TextView) view.findViewById(android.R.id.text1);
        TextView summary = (TextView) view.findViewById(android.R.id.text2);

        title.setText(header.getTitle(getContext().getResources()));
        // An iconRes of 0 puts no drawable, which also clears an icon left on a recycled row.
        title.setCompoundDrawablesWithIntrinsicBounds(header.iconRes, 0, 0, 0);
        CharSequence summaryText = header.getSummary(getContext().getResources());
        summary.setText(summaryText);
        // VISIBLE must be set again, since a recycled row may have been hidden for an earlier
        // header.
        summary.setVisibility(TextUtils.isEmpty(summaryText) ? View.GONE : View.VISIBLE);
        return view;
    }
}
