/*
 * Base for security sensor widgets. It shows the tripped state through an icon ViewSwitcher and a
 * two-text TextSwitcher, offers an arm/bypass button that may require a PIN, and adds an
 * acknowledge menu entry. setupWidget must run first: it assigns ts, which updateWidget
 * dereferences, and then performs the first update. hasInvertedIcon swaps which icon and text mean
 * "tripped" everywhere the state is displayed. The arm button label is flipped at click time and
 * restored from the device's real armed state when a PIN is refused or cancelled.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.squareup.picasso.Picasso;
import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.PinDialog;
import com.galnono.common.common.ResultCallback;
import com.galnono.common.devices.ASecuritySensor;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.SimpleItem;

import java.util.List;

/**
 * Common base for all GalnoNo security sensor widgets.
 */
public abstract class AWidgetSecuritySensor extends IHWidget {
    /**
     * Log tag for the warning logged when the PIN dialog cannot be shown.
     */
    private static final String TAG = "IH_AWidgetSecuritySensor";
    
    // Context
    Context ctx = null;

    // UI elements
    TextSwitcher ts = null;

    /**
     * Security sensor widget ctor.
     * @param context Context
     */
    public AWidgetSecuritySensor(Context context) {
        super(context);
        // ctx is later cast to IHDevActivity for the PIN dialog, so arming with a PIN requires the
        // widget to be built with that activity as its context.
        ctx = context;
    }

    /**
     * Security sensor widget ctor.
     * @param context Context
     * @param attrs Attributes
     */
    public AWidgetSecuritySensor(Context context, AttributeSet attrs) {
        super(context, attrs);
        ctx = context;
    }

    /**
     * The toast text follows isArmed() as read right after the change is requested.
     */
    private void showArmToast() {
        // Reads isArmed() at toast time and formats the device name into the chosen message.
        Toast.makeText(getContext(),
                getContext().getString(((ASecuritySensor) mDevice)
                                .isArmed() ? R.StringIds.toast_arm : R.StringIds.toast_bypass,
                        mDevice.getName()), Toast.LENGTH_SHORT).show();
    }

    /**
     * Update the text of the arm button based on the current status of the device.
     */
    private void updateArmButton() {
        Button bt = (Button)findViewById(R.ViewIds.arm_button);
        // The lookup can return null when the layout has no arm button, in which case nothing is
        // updated.
        if (bt != null) {
            bt.setText(getContext().getString(
                    ((ASecuritySensor)mDevice).isArmed() ? R.StringIds.armbutton_armed : R.StringIds.armbutton_bypassed));
        }
    }

    @Override
    public void changeIcons(int iconSetIndex) {
        ImageView iconTrip = (ImageView) findViewById(R.ViewIds.icon_trip);
        ImageView iconNoTrip = (ImageView) findViewById(R.ViewIds.icon_notrip);

        // Trip icon uses index 1 and the no-trip icon index 0 of the same icon set.
        iconTrip.setImageResource(IHMain.listIcon(iconSetIndex, 1));
        iconNoTrip.setImageResource(IHMain.listIcon(iconSetIndex, 0));
        int layoutSize = computeHeight();
        // Both icons are made square at computeHeight(), and only when that height is positive and
        // differs. For example, a height of 96 with the trip icon at 64 sets both icons to 96x96.
        // Skipping the unchanged case avoids a needless layout pass.
        if (layoutSize > 0) {
            if ((iconTrip.getLayoutParams().height != layoutSize)
                    || (iconNoTrip.getLayoutParams().height != layoutSize)) {
                iconTrip.getLayoutParams().height = layoutSize;
                iconTrip.getLayoutParams().width = layoutSize;
                iconTrip.requestLayout();
                iconNoTrip.getLayoutParams().height = layoutSize;
                iconNoTrip.getLayoutParams().width = layoutSize;
                iconNoTrip.requestLayout();
            }
        }
    }

    @Override
    public void changeIcons(Bitmap icon, int iconType) {
        ImageView targetView = null;
        // Type 0 targets the no-trip icon and type 2 the trip icon. Any other type leaves
        // targetView null, so the bitmap is dropped.
        if (iconType == 0) {
            targetView = (ImageView) findViewById(R.ViewIds.icon_notrip);
        } else if (iconType == 2) {
            targetView = (ImageView)findViewById(R.ViewIds.icon_trip);
        }
        if (targetView != null) {
            int layoutSize = computeHeight();
            if (layoutSize > 0) {
                // Only the target icon is resized here, using the same positive-height and
                // changed-height test as above.
                if (targetView.getLayoutParams().height != layoutSize) {
                    targetView.getLayoutParams().height = layoutSize;
                    targetView.getLayoutParams().width = layoutSize;
                    targetView.requestLayout();
                }
            }
            targetView.setImageBitmap(icon);
        }
    }
    @Override
    public void changeIcons(String url) {
        ImageView iconTrip = (ImageView)findViewById(R.ViewIds.icon_trip);
        ImageView iconNoTrip = (ImageView)findViewById(R.ViewIds.icon_notrip);
        int layoutSize = computeHeight();
        // The same URL is loaded into both icons, so tripped and idle look alike unless the views
        // are switched.
        Picasso.with(getContext())
                .load(url)
                .resize(0, layoutSize)
                .into(iconTrip);
        Picasso.with(getContext())
                .load(url)
                .resize(0, layoutSize)
                .into(iconNoTrip);
        // Sizing mirrors changeIcons(int): it happens only for a positive height and when either
        // icon differs.
        if (layoutSize > 0) {
            if ((iconTrip.getLayoutParams().height != layoutSize)
                    || (iconNoTrip.getLayoutParams().height != layoutSize)) {
                iconTrip.getLayoutParams().height = layoutSize;
                iconTrip.getLayoutParams().width = layoutSize;
                iconTrip.requestLayout();
                iconNoTrip.getLayoutParams().height = layoutSize;
                iconNoTrip.getLayoutParams().width = layoutSize;
                iconNoTrip.requestLayout();
            }
        }
    }

    /**
     * Get the items to display in the root menu of the widget.
     * @return List of DialogItem.
     */
    @Override
    public List<DialogItem> getRootMenuItems() {
        List<DialogItem> items = super.getRootMenuItems();

        // Manual ack
        if (((ASecuritySensor)mDevice).isAckable()) {
            // The entry is built when the menu is assembled, so it appears only if the sensor is
            // both ackable and tripped at that moment.
            if (((ASecuritySensor)mDevice).isTripped()) {
                items.add(new SimpleItem() {
                    @Override
                    public String getName(Context context) {
                        return context.getString(R.StringIds.menu_ackalert);
                    }

                    @Override
                    public boolean onClick(IHDevActivity activity, View view) {
                        ((ASecuritySensor) mDevice).acknowledgeAlert();
                        ((ASecuritySensor) mDevice).setTripped(false);
                        // After acknowledging, the tripped flag is also cleared on the device
                        // object so the widget stops showing the alert.
                        return true;
                    }
                });
            }
        }
        return items;
    }

    /**
     * Post-creation setup of the security widget.
     */
    @Override
    public void setupWidget() {

        ((TextView)findViewById(R.ViewIds.device_name)).setText(mDevice.getName());
        ts = (TextSwitcher)findViewById(R.ViewIds.trip_value);
        // ts is assigned before updateWidget(false), which reads it. The animations are attached
        // only afterwards, so the initial text choice appears without sliding.
        ts.setMeasureAllChildren(false);
        updateWidget(false);

        Animation in = AnimationUtils.loadAnimation(getContext(),android.R.anim.slide_in_left);
        Animation out = AnimationUtils.loadAnimation(getContext(),android.R.anim.slide_out_right);
        ts.setInAnimation(in);
        ts.setOutAnimation(out);

        // Icon changes fade while text changes slide.
        ViewSwitcher vs = (ViewSwitcher)findViewById(R.ViewIds.iconswitcher);
        vs.setInAnimation(AnimationUtils.loadAnimation(getContext(),android.R.anim.fade_in));
        vs.setOutAnimation(AnimationUtils.loadAnimation(getContext(),android.R.anim.fade_out));

        final Button armButton = (Button)findViewById(R.ViewIds.arm_button);
        // Non-armable sensors hide the button and show a spacer in its place so the layout keeps
        // its shape.
        if (((ASecuritySensor)mDevice).isArmable()) {
            armButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ASecuritySensor ss = ((ASecuritySensor) mDevice);
                    // The label is flipped before the change is confirmed; a refused or cancelled
                    // PIN restores it through updateArmButton.
                    if (ss.isArmed()) {
                        armButton.setText(getContext().getString(R.StringIds.armbutton_bypassed));
                    } else {
                        armButton.setText(getContext().getString(R.StringIds.armbutton_armed));
                    }

                    // A PIN is needed when disarming an armed sensor with pinToDisarm set, or
                    // arming an unarmed one with pinToArm set. Since && binds tighter than ||,
                    // these two cases are separate.
                    boolean b = ss.isArmed() && ss.isPinToDisarm() || !ss.isArmed() && ss.isPinToArm();
                    if (b) {
                        final PinDialog ppd = new PinDialog((IHDevActivity)ctx);
                        ppd.setOnResultListener(new ResultCallback() {
                            @Override
                            public void onResult(boolean r, String result) {
                                if (r) {
                                    // On a correct PIN, the opposite state is requested with the
                                    // entered PIN and the toast is shown; otherwise the label is
                                    // reset from the actual state.
                                    ss.setArmedFromUI(!ss.isArmed(), result);
                                    showArmToast();
                                } else {
                                    updateArmButton();
                                }
                            }
                        });
                        ppd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog also resets the label, since no state
                                // change was requested.
                                updateArmButton();
                            }
                        });

                        try {
                            // A failure to show the dialog is logged and not rethrown, so the
                            // click handler does not crash the UI.
                            ppd.show();
                        } catch (Exception e) {
                            IHUtils.logWarnWithError(TAG, "Error shoing popup", e);
                        }
                    } else {
                        // Without a PIN requirement, the state is toggled directly through the
                        // one-argument setter.
                        ss.setArmedFromUI(!ss.isArmed());
                        showArmToast();
                    }
                }
            });
        } else {
            armButton.setVisibility(View.GONE);
            findViewById(R.ViewIds.armspacer).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Update the whole widget.
     */
    @Override
    public void updateWidget() {
        // External refreshes pass true; setupWidget's first update passes false.
        updateWidget(true);
    }


    /**
     * Updates the widget display.
     * @param withAnim Not used by this implementation
     */
    public void updateWidget(boolean withAnim) {
        final ASecuritySensor mSecuritySensor = ((ASecuritySensor)mDevice);

        ViewSwitcher vs = (ViewSwitcher)findViewById(R.ViewIds.iconswitcher);
        if (vs != null) {
            boolean tr = mSecuritySensor
                    .isTripped();

            // Chooses which icon child to show. Normally tripped maps to child 0 and idle to child
            // 1; an inverted icon swaps them. For example, a tripped sensor without inversion
            // shows child 0.
            int targetChild = tr ? (hasInvertedIcon() ? 1 : 0) : (hasInvertedIcon() ? 0 : 1);
            // Switching only when the child differs prevents replaying the fade on every refresh.
            if (vs.getDisplayedChild() != targetChild) {
                vs.setDisplayedChild(targetChild);
            }
        }

        // The switcher holds two texts, so showPrevious and showNext each toggle between them. The
        // check against the current view makes repeated updates with an unchanged state do
        // nothing.
        if (mSecuritySensor.isTripped() != hasInvertedIcon() && ts.getCurrentView() == findViewById(R.ViewIds.text_notrip)) {
            ts.showPrevious();
        } else if (mSecuritySensor.isTripped() == hasInvertedIcon() && ts.getCurrentView() == findViewById(R.ViewIds.text_trip)) {
            ts.showNext();
        }

        // The label is refreshed only for armable sensors, whose button is visible.
        if (((ASecuritySensor)mDevice).isArmable()) {
            updateArmButton();
        }

        // The shared element refresh and unknown-status handling run last, after this class has
        // set its own views.
        updateUIElements();
        handleUnknownStatus();
    }

}
