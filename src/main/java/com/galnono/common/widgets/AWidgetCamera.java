/*
 * Base for camera widgets. It sets the device icon, adds two configuration menu entries, and shows
 * a live snapshot popover while a pointer hovers over the widget. The first entry marks this
 * camera as its group's camera, stored in the default shared preferences under the group's unique
 * id plus "_CAM". The second writes an NFC tag for this camera. The hover handler owns the two
 * popup fields: it creates both on hover enter and clears both on hover exit, and a null popup
 * means none is showing.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.galnono.common.IHConfig;
import com.galnono.common.IHUtils;
import com.galnono.common.NfcWriteActivity;
import com.galnono.common.R;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.camera.CameraHelper;
import com.galnono.common.camera.SnapImageView;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.common.Popover;
import com.galnono.common.devices.DevCamera;
import com.galnono.common.groups.GroupedDevicesView;
import com.galnono.common.menu.CheckableItem;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.SimpleItem;

import java.util.List;

/**
 * Common base for all GalnoNo widgets displaying cameras.
 */
public abstract class AWidgetCamera extends IHWidget {
    /**
     * Log tag for the hover popup's debug messages and any other logging from this class.
     */
    private static final String TAG = "IH_AWidgetCamera";

    // Context
    Context ctx = null;

    // Popup in case of hover
    private Popover mFloatingPopup = null;
    /**
     * Image shown inside the hover popover. It is non-null only while mFloatingPopup is, so exit
     * can stop its refresh before both are dropped.
     */
    private SnapImageView mFloatingImage = null;

    /**
     * Camera widget ctor
     * @param context Context
     */
    public AWidgetCamera(Context context) {
        super(context);
        // Both constructors keep the context in ctx; this class itself always reads the context
        // through getContext().
        ctx = context;
    }

    /**
     * Camera widget ctor
     * @param context Context
     * @param attrs Attributes
     */
    public AWidgetCamera(Context context, AttributeSet attrs) {
        super(context, attrs);
        ctx = context;
    }

    @Override
    public void changeIcons(int iconSetIndex) {
        ImageView icon = (ImageView) findViewById(R.ViewIds.device_icon);
        // A camera has a single state, so only icon 0 of the chosen icon set is used.
        icon.setImageResource(IHMain.listIcon(iconSetIndex, 0));
    }
    @Override
    public void changeIcons(Bitmap icon, int iconSetIndex) {
        // Bitmaps for any index other than 0 are ignored, matching the single icon used above.
        if (iconSetIndex == 0) {
            ((ImageView)findViewById(R.ViewIds.device_icon)).setImageBitmap(icon);
        }
    }
    @Override
    public void changeIcons(String url) {
        ImageView main_icon = (ImageView)findViewById(R.ViewIds.device_icon);
        // Picasso treats a width of 0 as "keep the aspect ratio", so the image is scaled only to
        // the widget height from computeHeight().
        Picasso.with(getContext())
                .load(url)
                .resize(0, computeHeight())
                .into(main_icon);
    }

    /**
     * Get a list of the available configuration menu items.
     * @return A List of DialogItem
     */
    @Override
    public List<DialogItem> getConfigurationMenuItems() {
        // Starts from the superclass items and appends to that list, so the shared entries come
        // first.
        List<DialogItem> items = super.getConfigurationMenuItems();
        items.add(new CheckableItem() {
                      @Override
                      public String getName(Context context) {
                          return context.getString(R.StringIds.menu_showasgroup);
                      }
                      @Override
                      public boolean isChecked(Context context, View view) {
                          SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                          // The grouping view is looked for at the grandparent, not the direct
                          // parent. A camera outside a group fails the instanceof test, and the
                          // item stays unchecked.
                          ViewParent vParent = getParent();
                          if (vParent != null) {
                              vParent = vParent.getParent(); // Two parents above, for cams in groups
                              if ((vParent != null) && vParent instanceof GroupedDevicesView) {
                                  // The stored value is the chosen camera's unique id. The
                                  // comparison ignores case, and a missing key (null) means no
                                  // camera is chosen.
                                  String id = prefs.getString(((GroupedDevicesView)vParent).getGroup().getUniqueId() + "_CAM", null);
                                  if ( (id != null) && (id.equalsIgnoreCase(mDevice.getUniqueId())) ) {
                                    return true;
                                  }
                              }
                          }

                          return false;
                      }
                      @Override
                      public boolean onClick(IHDevActivity activity, View view) {
                          ViewParent vParent = getParent();
                          if (vParent != null) {
                              vParent = vParent.getParent(); // Two parents above, for cams in groups
                              if ((vParent != null) && vParent instanceof GroupedDevicesView) {
                                  GroupedDevicesView gdView = (GroupedDevicesView)vParent;
                                  // Toggles using the stored preference rather than any cached
                                  // state. If this camera is already the group's camera, the
                                  // choice is cleared; otherwise this camera becomes it.
                                  if (isChecked(activity, view)) {
                                      CameraHelper.clearGroupedDevicesCamera(activity, gdView);
                                  } else {
                                      CameraHelper.setGroupedDevicesCamera(activity, gdView, (DevCamera)mDevice, true);
                                  }
                              }
                          }
                          // Reports the click as handled even when the widget is not inside a
                          // group and nothing changed.
                          return true;
                      }
                  });

        // NFC
        if (IHConfig.nfcAvailable) {
            // Added only when the device supports NFC, so the menu has one item fewer otherwise.
            items.add(new SimpleItem() {
                @Override
                public String getName(Context context) {
                    return context.getString(R.StringIds.nfc_configuretag);
                }

                @Override
                public boolean onClick(IHDevActivity activity, View view) {
                    Intent toNfc = new Intent(activity, NfcWriteActivity.class);
                    // The NFC writer activity receives an action type and this device's unique id
                    // as extras to describe what the tag should trigger.
                    toNfc.putExtra("actiontype", 2);
                    toNfc.putExtra("actionuid", mDevice.getUniqueId());
                    activity.startActivity(toNfc);
                    return true;
                }
            });
        }
        return items;
    }

    /**
     * Post-creation setup of widget.
     */
    @Override
    public void setupWidget() {
        // On hover, the camera image is shown in a popover.
        setOnHoverListener(new OnHoverListener(){
            @Override
            public boolean onHover(View v, MotionEvent event) {
                GalnoNoApplication iha = (GalnoNoApplication) getContext().getApplicationContext();
                // The current device activity supplies rootLayout, which both sizes the popover
                // and hosts it.
                final IHDevActivity da = iha.getIhMain().getCurrentIHDevActivity();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_HOVER_ENTER:
                        // Repeated hover-enter events while a popup exists only reapply the
                        // highlight; they do not build a second popup.
                        if (mFloatingPopup == null) {
                            IHUtils.logDebug(TAG, "Creating hover popup...");
                            mFloatingImage = new SnapImageView(getContext());
                            mFloatingImage.setCamera((DevCamera)mDevice, false);

                            int width = 0;
                            int height = 0;
                            View rootLayout = da.findViewById(R.ViewIds.rootLayout);
                            // The popover is always 4:3, sized from the shorter screen axis. A
                            // portrait 1080x1920 root gives width 540 and height 405. A landscape
                            // 1920x1080 root gives height 540 and width 720.
                            if (rootLayout.getHeight() > rootLayout.getWidth()) {
                                width = rootLayout.getWidth() / 2;
                                height = width * 3 / 4;
                            } else {
                                height = rootLayout.getHeight() / 2;
                                width = height * 4 / 3;
                            }

                            mFloatingPopup = new Popover(getContext(), mFloatingImage);
                            mFloatingPopup.setContentSizeForViewInPopover(new Point(width, height));
                            // The popover is placed inside rootLayout and anchored to this
                            // widget's frame on screen.
                            mFloatingPopup.showInViewGroup((ViewGroup) da.findViewById(R.ViewIds.rootLayout), Popover.getViewFrame(v), 15, true);
                            // Refreshing starts only after the popup is shown, and it is stopped
                            // on hover exit.
                            mFloatingImage.startRefresh();
                        }
                        // Gray background marks the hovered widget; exit resets it to transparent.
                        v.setBackgroundColor(Color.GRAY);
                        break;
                    case MotionEvent.ACTION_HOVER_EXIT:
                        v.setBackgroundColor(Color.TRANSPARENT);
                        if (mFloatingPopup != null) {
                            if (mFloatingImage != null) {
                                mFloatingImage.stopRefresh();
                            }
                            // Removing the popup from rootLayout and nulling both fields lets the
                            // next hover enter build a fresh popup.
                            ViewGroup parent = (ViewGroup)da.findViewById(R.ViewIds.rootLayout);
                            if (parent != null) {
                                parent.removeView(mFloatingPopup);
                            }
                            mFloatingPopup = null;
                            mFloatingImage = null;
                        }
                        break;
                }
                // Returning false leaves the hover event unconsumed, so other handlers still
                // receive it.
                return false;
            }
        });
    }

}
