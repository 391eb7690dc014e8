/*
 * List-row lock control built on IHWidget, where a ToggleButton both shows and sets the lock
 * state. It has no confirmation step and no demo mode. setupWidget fills in the device name, syncs
 * through updateWidget and binds the toggle. updateWidget copies the DevLock status into the
 * toggle and the icon switcher. The changeIcons overloads fill the on and off views from a
 * resource index, a bitmap or a URL. They size the views as squares of computeHeight() when that
 * height is positive.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import com.squareup.picasso.Picasso;
import com.galnono.common.R;
import com.galnono.common.common.BgTextView;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevLock;

public class WidgetLockList extends IHWidget {

    /**
     * Holds true when the device last reported locked. A null status counts as false.
     */
    protected boolean valueToUse = false;

    public WidgetLockList(Context context) {
        super(context);
    }

    public WidgetLockList(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected int getDefaultIconIdx() {
        return mIHm.mCurIcons.DEV_LOCK.list;
    }

    @Override
    public void changeIcons(int iconIdx) {
        TextView tv_on = (TextView) findViewById(R.ViewIds.sw_value_on);
        TextView tv_off = (TextView) findViewById(R.ViewIds.sw_value_off);
        if (tv_on != null && tv_off != null) {
            tv_on.setBackgroundResource(IHMain.listIcon(iconIdx, 1));
            tv_off.setBackgroundResource(IHMain.listIcon(iconIdx, 0));
            // A height of zero or less leaves the layout size alone. Example: computeHeight 48
            // with current heights 48 and 40 resets both views to 48×48 and lays them out again.
            int height = computeHeight();
            if (height > 0) {
                if (tv_on.getLayoutParams().height != height || tv_off.getLayoutParams().height != height) {
                    tv_on.getLayoutParams().height = height;
                    tv_on.getLayoutParams().width = height;
                    tv_on.requestLayout();
                    tv_off.getLayoutParams().height = height;
                    tv_off.getLayoutParams().width = height;
                    tv_off.requestLayout();
                }
            }
        }
    }

    @Override
    public void changeIcons(Bitmap image, int status) {
        TextView tv_icon = null;
        // Status 0 targets the off view and status 2 the on view; other values do nothing.
        if (status == 0) {
            tv_icon = (TextView) findViewById(R.ViewIds.sw_value_off);
        } else if (status == 2) {
            tv_icon = (TextView) findViewById(R.ViewIds.sw_value_on);
        }
        if (tv_icon != null) {
            int height = computeHeight();
            if (height > 0) {
                if (tv_icon.getLayoutParams().height != height) {
                    tv_icon.getLayoutParams().height = height;
                    tv_icon.getLayoutParams().width =  height;
                    tv_icon.requestLayout();
                }
            }
            // The bitmap is set as the background, so it is stretched to the square size set
            // above.
            tv_icon.setBackgroundDrawable(new BitmapDrawable(getResources(), image));
        }
    }

    @Override
    public void changeIcons(String iconUrl) {
        BgTextView tv_on = (BgTextView) findViewById(R.ViewIds.sw_value_on);
        BgTextView tv_off = (BgTextView) findViewById(R.ViewIds.sw_value_off);
        if (tv_on != null && tv_off != null) {
            int height = computeHeight();
            // A width of 0 in resize lets Picasso keep the image's aspect ratio at the given
            // height. Both views receive the same image.
            Picasso.with(getContext()).load(iconUrl).resize(0, height).into(tv_on);
            Picasso.with(getContext()).load(iconUrl).resize(0, height).into(tv_off);
            if (height > 0) {
                if (tv_on.getLayoutParams().height != height || tv_off.getLayoutParams().height != height) {
                    tv_on.getLayoutParams().height = height;
                    tv_on.getLayoutParams().width = height;
                    tv_on.requestLayout();
                    tv_off.getLayoutParams().height = height;
                    tv_off.getLayoutParams().width = height;
                    tv_off.requestLayout();
                }
            }
        }
    }

    @Override
    public void setupWidget() {

        TextView tv_name = (TextView) findViewById(R.ViewIds.device_name);
        // Requires mDevice to be set before setup.
        tv_name.setText(mDevice.getName());

        // Syncs before the listener is bound, so the row first shows the device's state.
        updateWidget();

        ToggleButton tb = (ToggleButton) findViewById(R.ViewIds.toggleButton);
        tb.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                DevLock dev = (DevLock) mDevice;
                ToggleButton tb = (ToggleButton) v;
                // By the time onClick runs, the ToggleButton has already flipped, so isChecked is
                // the requested state: checked locks and unchecked unlocks. The command is sent at
                // once, with no confirmation.
                dev.setStatusFromUI(tb.isChecked());
                int idx_msg;
                if (tb.isChecked()) {
                    idx_msg = R.StringIds.toast_locked;
                } else {
                    idx_msg = R.StringIds.toast_unlocked;
                }
                Toast.makeText(getContext(), getContext().getString(idx_msg, dev.getName()),Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void updateWidget() {

        DevLock dev = (DevLock) mDevice;

        ToggleButton tb = (ToggleButton) findViewById(R.ViewIds.toggleButton);

        Boolean status = dev.getStatus();
        if (status != null && dev.getStatus()) {
            valueToUse = true;
        } else {
            valueToUse = false;
        }
        // setChecked does not fire the click listener, so syncing from the device never sends a
        // command back.
        tb.setChecked(valueToUse);

        ViewSwitcher iconswitcher = (ViewSwitcher)findViewById(R.ViewIds.iconswitcher);

        if (iconswitcher != null) {
            // Reads hasInvertedIcon() rather than a field. Locked gives child 1 and unlocked gives
            // child 0, and inversion swaps them.
            int iconIdx = (valueToUse?(hasInvertedIcon()?0:1):(hasInvertedIcon()?1:0));
            if (iconswitcher.getDisplayedChild() != iconIdx) {
                iconswitcher.setDisplayedChild(iconIdx);
            }
        }

        updateUIElements();
        handleUnknownStatus();
    }

}
