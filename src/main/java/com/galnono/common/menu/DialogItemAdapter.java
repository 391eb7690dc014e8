/*
 * Backs a list dialog with DialogItem models: getView picks a row layout from each item's
 * interface type, and onClick forwards the chosen position to that item together with the activity
 * and view given at construction. The same view is also passed to isChecked, so check states can
 * depend on it.
 */
package com.galnono.common.menu;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.galnono.common.activities.IHDevActivity;

import java.util.List;

public class DialogItemAdapter extends BaseAdapter implements DialogInterface.OnClickListener {
    private IHDevActivity activity;
    private List<DialogItem> items;
    private View view;

    public DialogItemAdapter(View view, IHDevActivity activity, List<DialogItem> items) {
        this.activity = activity;
        this.view = view;
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int i) {
        return items.get(i);
    }

    public long getItemId(int i) {
        return 0L;
    }

    /**
     * Inflates a new row on every call without reusing convertView. The instanceof order matters:
     * IconItem is tested before SimpleItem and IconMultiChoiceItem before CheckableItem, because
     * each extends the later type and would otherwise lose its icon. Each item must implement
     * SimpleItem or CheckableItem so that some branch sets textview before setText.
     */
    public View getView(int i, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView textview = null;
        DialogItem modelItem = items.get(i);
        CheckedTextView checkTextView = null;
        if (modelItem instanceof IconItem) {
            textview = (TextView) inflater.inflate(android.R.layout.select_dialog_item, null);
            int iconResource = ((IconItem) modelItem).getIconResource();
            // Only positive resource ids add an icon at the left; zero or below leaves the row
            // text-only. The padding is in pixels.
            if (iconResource > 0) {
                textview.setCompoundDrawablesWithIntrinsicBounds(iconResource, 0, 0, 0);
                textview.setCompoundDrawablePadding(5);
            }
        } else if (modelItem instanceof SimpleItem) {
            textview = (TextView) inflater.inflate(android.R.layout.select_dialog_item, null);
        }  else if (modelItem instanceof IconMultiChoiceItem) {
            textview = checkTextView = (CheckedTextView) inflater.inflate(android.R.layout.select_dialog_multichoice, null);
            int iconResource = ((IconMultiChoiceItem) modelItem).getIconResource();
            if (iconResource > 0) {
                textview.setCompoundDrawablesWithIntrinsicBounds(iconResource, 0, 0, 0);
                textview.setCompoundDrawablePadding(5);
            }
            checkTextView.setChecked(((CheckableItem) modelItem).isChecked(activity, view));
        } else if (modelItem instanceof CheckableItem) {
            textview = checkTextView = (CheckedTextView) inflater.inflate(android.R.layout.select_dialog_multichoice, null);
            checkTextView.setChecked(((CheckableItem) modelItem).isChecked(activity, view));
        }

        textview.setText(modelItem.getName(activity));
        return textview;
    }

    /**
     * which is the clicked row's position, so it indexes items in list order; the boolean the item
     * returns is ignored.
     */
    public void onClick(DialogInterface dialog, int which) {
        DialogItem item = items.get(which);
        item.onClick(activity, view);
    }
}
