// Stand-in for the design library's NavigationView: a FrameLayout that inflates the menu named by
// its "menu" layout attribute and lists the menu's visible items (icon and title; a sub-menu as a
// header over its items). A tap on an item goes to the item-selected listener.
package android.support.design.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain FrameLayout holding a ListView of TextView rows with fixed sizes and colours. The design
 * library's NavigationView also supports header views, window insets, and item tint, text and
 * background attributes; none of these exist here.
 */
public class NavigationView extends android.widget.FrameLayout {

    /** Returns true when the tap was handled. */
    public interface OnNavigationItemSelectedListener {
        boolean onNavigationItemSelected(MenuItem item);
    }

    private final Menu mMenu;
    private final ItemAdapter mAdapter = new ItemAdapter();
    private OnNavigationItemSelectedListener mListener;
    /** The one highlighted item (0: none). */
    private int mCheckedId;
    private final Runnable mRefresh = new Runnable() {
        @Override
        public void run() {
            mAdapter.refresh();
        }
    };

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.colorBackground});
        setBackgroundColor(a.getColor(0, 0xffffffff));
        a.recycle();

        // A framework menu to inflate into
        mMenu = new PopupMenu(context, this).getMenu();
        int menuRes = 0;
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if ("menu".equals(attrs.getAttributeName(i))) {
                    menuRes = attrs.getAttributeResourceValue(i, 0);
                }
            }
        }
        if (menuRes != 0) {
            new MenuInflater(context).inflate(menuRes, mMenu);
        }

        ListView list = new ListView(context);
        list.setDivider(null);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MenuItem item = mAdapter.getItem(position);
                // Highlights the tapped item when the listener returns true and the item is
                // checkable or already checked. The design library's view checks an item only when
                // it is checkable.
                if (mListener != null && mListener.onNavigationItemSelected(item) && (item.isCheckable() || item.isChecked())) {
                    mCheckedId = item.getItemId();
                }
                mAdapter.refresh();
            }
        });
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mAdapter.refresh();
    }

    /** The menu; changes made to it show once the current UI work is done. */
    public Menu getMenu() {
        // The rows follow the menu only through this posted refresh, a tap or setCheckedItem. The
        // design library's view updates from the menu's own change callbacks.
        post(mRefresh);
        return mMenu;
    }

    public void setCheckedItem(int id) {
        MenuItem item = mMenu.findItem(id);
        if (item != null) {
            item.setChecked(true);
            mCheckedId = id;
        }
        mAdapter.refresh();
    }

    public void setNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
        mListener = listener;
    }

    /** Rows of the visible items, taken again on each refresh. */
    private class ItemAdapter extends BaseAdapter {
        private final List<MenuItem> mItems = new ArrayList<MenuItem>();
        private final List<Boolean> mHeaders = new ArrayList<Boolean>();

        void refresh() {
            mItems.clear();
            mHeaders.clear();
            add(mMenu);
            notifyDataSetChanged();
        }

        private void add(Menu menu) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (!item.isVisible()) {
                    continue;
                }
                SubMenu sub = item.getSubMenu();
                mItems.add(item);
                mHeaders.add(sub != null);
                if (sub != null) {
                    add(sub);
                }
            }
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public MenuItem getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mItems.get(position).getItemId();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return !mHeaders.get(position) && mItems.get(position).isEnabled();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            float density = context.getResources().getDisplayMetrics().density;
            TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
            MenuItem item = mItems.get(position);
            boolean header = mHeaders.get(position);
            int pad = Math.round(16 * density);
            row.setPadding(pad, 0, pad, 0);
            row.setMinHeight(Math.round((header ? 40 : 48) * density));
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setCompoundDrawablePadding(Math.round(32 * density));
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            row.setText(item.getTitle());
            Drawable icon = header ? null : item.getIcon();
            if (icon != null) {
                int size = Math.round(24 * density);
                icon.setBounds(0, 0, size, size);
            }
            row.setCompoundDrawablesRelative(icon, null, null, null);
            row.setAlpha(header || item.isEnabled() ? 1f : 0.38f);
            row.setBackgroundColor(!header && mCheckedId != 0 && item.getItemId() == mCheckedId ? 0x1f000000 : 0);
            return row;
        }
    }
}
