/*
 * Shows the dashboard pages in a drag-sort list so the user can reorder or remove them. The
 * ArrayAdapter is built on the same pages list it receives, so drops and removals change that list
 * directly. OK renumbers each page's index from its list position, then has the activity sort and
 * persist the dashboards. Cancel only closes the dialog.
 */
package com.galnono.common.dashboards;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnono.common.ResourceIds;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.analytics.AnalyticsTracker;
import com.mobeta.android.dslv.DragSortListView;

import java.util.List;

public class DashPageReorderDialog extends android.support.v7.app.AlertDialog {

    /**
     * Created in onCreate; both listeners use it, so they depend on onCreate having run.
     */
    private PageAdapter adapter;
    private List<DashDefinition> pages = null;
    private DashboardActivity activity = null;

    public DashPageReorderDialog(DashboardActivity act, List<DashDefinition> pageList) {
        super(act);
        activity = act;
        pages = pageList;
    }

    /**
     * Moves an item by removing it and reinserting it at the target. For example, pages A,B,C,D
     * with drop(0,2) become B,C,D after the removal and B,C,A,D after the insert.
     */
    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            DashDefinition item = adapter.getItem(from);
            adapter.remove(item);
            adapter.insert(item, to);
        }
    };

    /**
     * Removing through the adapter also removes the page from the shared pages list.
     */
    private DragSortListView.RemoveListener removeListener = new DragSortListView.RemoveListener() {
        @Override
        public void remove(int which) {
            adapter.remove(adapter.getItem(which));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Not cancelable, so the dialog closes only through its two buttons.
        setCancelable(false);
        setTitle(ResourceIds.StringIds.dash_reorgpages);
        setIcon(ResourceIds.DrawableRes.ic_screen_share_black_48dp);

        LayoutInflater layoutInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout)layoutInflater.inflate(ResourceIds.LayoutIds.dialog_movedashpage, null);

        // The layout must contain a DragSortListView with the id android.R.id.list.
        DragSortListView lv = (DragSortListView)layout.findViewById(android.R.id.list);
        lv.setDropListener(dropListener);
        lv.setRemoveListener(removeListener);

        setButton(BUTTON_NEGATIVE, activity.getResources().getString(android.R.string.cancel), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        setButton(BUTTON_POSITIVE, "OK", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                AnalyticsTracker.getInstance().trackPageOrder();

                // Set page indexes to reorganized indexes in list
                int index = 0;
                // Writes the new order into the pages. After the drop example above, B gets 0, C
                // gets 1, A gets 2 and D gets 3.
                for (DashDefinition item : pages) {
                    item.setIndex(index);
                    index++;
                }

                // Save changes.
                activity.sortPages();
                activity.persistDashboards();

                dialogInterface.dismiss();
            }
        });

        int v10dp = (int)IHUtils.dpToPixels(10.0F, getContext());
        setView(layout, v10dp, 0, v10dp, 0);
        // Attaching the adapter after setView and before super.onCreate lets the list appear
        // already filled.
        adapter = new PageAdapter(pages);
        lv.setAdapter(adapter);
        super.onCreate(savedInstanceState);
    }

    private class PageAdapter extends ArrayAdapter<DashDefinition> {
        /**
         * The same list held by the superclass, so a position here matches the row being drawn.
         */
        List<DashDefinition> items = null;
        public PageAdapter(List<DashDefinition> values) {
            super(activity,
                    ResourceIds.LayoutIds.dashpage_moveitem,
                    ResourceIds.ViewIds.text,
                    values);
            items = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The superclass inflates the row and fills the text view from toString(). The page
            // name then overwrites that text.
            View itemView = super.getView(position, convertView, parent);
            TextView textView = (TextView)itemView.findViewById(ResourceIds.ViewIds.text);
            // If anything fails here, the stack trace is printed and the row keeps the
            // superclass's text.
            try {
                textView.setText(items.get(position).getName());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return itemView;
        }
    }
}
