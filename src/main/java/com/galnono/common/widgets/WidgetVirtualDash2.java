/*
 * Dashboard widget that triggers one chosen button element of a Virtual device. The chosen element
 * id is kept in the dash parameter "elementid". configure lets the user pick among the device's
 * type-1 elements, stores the id, and reloads the dashboard definitions. setupWidget reads the id
 * back, finds the matching element, and shows its caption on the button. A tap asks for
 * confirmation if needed, then sends a CustomAction with the element's id and caption to the
 * device through setStatusFromUI. Both configure and setupWidget read devVirt, which only
 * setDevice fills; without it the list is empty and no element matches.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.common.CustomAction;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevVirtual;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.IconItem;

import java.util.List;

public class WidgetVirtualDash2 extends IHDashDeviceWidget implements ICustomizableIcon, IWidgetConfigurable {

    /**
     * Key under which the selected element id is saved in the widget's dash parameters.
     */
    private static final String PARAM_VIRTUALDASH2ID = "elementid";

    /**
     * Layout resource.
     */
    public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_virtual_dash_2;

    /**
     * Description text resource.
     */
    public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_virtual_dash2;

    /**
     * Id of the selected element; null until it is loaded from the parameters or picked in
     * configure.
     */
    private String mLabelId = null;

    /**
     * the Virtual Id
     */
    private String VirtualiD;
    /**
     * the Virtual Name
     */
    private String VirtualName;
    /**
     * DevVirtual.
     */
    private DevVirtual devVirt;

    public WidgetVirtualDash2(Context ctx) {
        this(ctx, null);
    }

    public WidgetVirtualDash2(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    @Override
    public void changeIconDefault() {
        // Custom image first, then custom URL, then the theme's Virtual dash icon, with custom
        // icons at index 0.
        if (customDefaultIconImage() != null) {
            changeIcons(IHUtils.iconUriForName(getContext(), customDefaultIconImage()), 0);
        } else if (customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
        } else {
            changeIcons(mIHm.mCurIcons.DEV_VIRTUAL.dash);
        }
    }

    @Override
    public void changeIcons(int iconId) {
        if (iconUnChanged(iconId)) {
            return;
        }

        ImageView icon = (ImageView) findViewById(ResourceIds.ViewIds.icon);
        if (icon != null) {
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(iconId, 0)).noFade().into(icon);
        }
    }

    @Override
    public void changeIcons(Uri iconUri, int iconIndex) {
        if (iconUnChanged(iconUri, iconIndex)) {
            return;
        }

        ImageView icon = (ImageView) findViewById(ResourceIds.ViewIds.icon);
        // Only index 0 updates the image; other indexes leave it as it is.
        if ((icon != null) && (iconIndex == 0)) {
            mIHm.getDashIconsPicassoDownloader().load(iconUri).noFade().into(icon);
        }
    }

    @Override
    public void configure() {
        // The array size and the fill loop use the same type-1 filter, so every slot is filled and
        // the positions line up. For example, elements of types 1, 2, 1 give size 2, with the
        // first and third elements at positions 0 and 1.
        final int sizeelements = getSizeElement();
        final String[] theLabels = new String[sizeelements];
        final String[] theLabelsId = new String[sizeelements];
        if (devVirt != null) {
            int curidx = 0;
            for (DevVirtual.VirtualElement curEl : devVirt.getElements()) {
                if (curEl.getType() == 1) { //only Button
                    // Each picker label has the form "name : (caption)".
                    theLabels[curidx] = curEl.getName() + " : (" + curEl.getCaption() + ")";
                    theLabelsId[curidx] = curEl.getId();
                    curidx++;
                }
            }
        }
        AlertDialog.Builder aBuilder = new AlertDialog.Builder(getContext());
        aBuilder.setTitle(ResourceIds.StringIds.menu_choosevirtualbutton);
        aBuilder.setIcon(ResourceIds.DrawableRes.ic_iso_black_48dp);
        aBuilder.setItems(theLabels,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // The clicked position indexes the parallel id array. The id is saved as a
                        // parameter, then the definitions are saved and reloaded so the widget is
                        // rebuilt with the new choice.
                        mLabelId = theLabelsId[item];
                        setDashWidgetParam(PARAM_VIRTUALDASH2ID, mLabelId);
                        saveAndReloadDashDefs();
                        dialog.dismiss();
                    }
                });
        // With no device or no button elements, the list is empty and only this Close button is
        // offered.
        aBuilder.setNeutralButton(ResourceIds.StringIds.menu_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        final AlertDialog theDialog = aBuilder.create();
        theDialog.show();
    }

    @Override
    public List<DialogItem> getConfigurationMenuItems() {
        // Extends the base class's menu list with an entry that opens the button picker.
        List<DialogItem> items = super.getConfigurationMenuItems();
        items.add(new IconItem() {
            @Override
            public int getIconResource() {
                return ResourceIds.DrawableRes.ic_iso_black_48dp;
            }

            @Override
            public String getName(Context ctx) {
                return ctx.getString(ResourceIds.StringIds.menu_choosevirtualbutton);
            }

            @Override
            public boolean onClick(IHDevActivity activity, View v) {
                configure();
                return true;
            }
        });
        return items;
    }

    /**
     * Counts the device's type-1 elements; returns 0 when no Virtual device is set.
     */
    public int getSizeElement() {
        int sizeelements = 0;
        if (devVirt != null) {
            for (DevVirtual.VirtualElement curEl : devVirt.getElements()) {
                if (curEl.getType() == 1) { //only Button
                    sizeelements++;
                }
            }
        }
        return sizeelements;
    }

    @Override
    public boolean isActionWidget() {
        return true;
    }

    @Override
    public void setDevice(IHDevice dev) {
        super.setDevice(dev);
        // Caches the device as a DevVirtual; the cast throws if another device type is set.
        devVirt = (DevVirtual) mDevice;
    }

    @Override
    public void setupWidget() {
        super.setupWidget();

        // A saved id, if present, replaces the current mLabelId; otherwise the previous value is
        // kept.
        if (mParams.get(PARAM_VIRTUALDASH2ID) != null) {
            mLabelId = mParams.get(PARAM_VIRTUALDASH2ID);
        }

        // Handle click on the widget when the Virtual button exists
        TextView virtbutton = (TextView) findViewById(ResourceIds.ViewIds.Virtualbutton);
        if (!isDemoMode() && (virtbutton != null)) {
            final DashboardActivity dashact = (DashboardActivity) activity;
            String CaptionClick = null;
            if (devVirt != null) {
                for (DevVirtual.VirtualElement curEl : devVirt.getElements()) {
                    // Matches by id ignoring case and stops at the first hit; the match is not
                    // limited to type-1 elements. With mLabelId null no element matches, because
                    // equalsIgnoreCase(null) is false.
                    if (curEl.getId().equalsIgnoreCase(mLabelId)) {
                        virtbutton.setText(curEl.getCaption());
                        VirtualName = curEl.getName();
                        VirtualiD = curEl.getId();
                        CaptionClick = curEl.getCaption();
                        break;
                    }
                }
            }
            // The caption is copied into a final local so the click listener can capture it; it
            // stays null if nothing matched.
            final String sCaption = CaptionClick;
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // VirtualName is only set by a successful match, so null here means no element
                    // was chosen, which leads to the error toast.
                    if (VirtualName != null) {
                        askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName() + " - " + sCaption), new IDashAction() {
                            @Override
                            public void cancelAction() {
                            }

                            @Override
                            public void performAction() {
                                trackWidgetAction();
                                // The action carries the element id and caption, and the toast
                                // names which button was sent.
                                CustomAction virtCust = new CustomAction(VirtualiD, sCaption);
                                devVirt.setStatusFromUI(virtCust);
                                Toast.makeText(activity.getApplicationContext(), "Clicked Button : " + sCaption + " (" + VirtualName + ")", Toast.LENGTH_LONG).show();
                            }
                        });
                    } else   //no virtual element selected
                    {
                        Toast.makeText(activity.getApplicationContext(), ResourceIds.StringIds.widget_virtual_dash2_error, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    @Override
    public void updateWidget() {
        super.updateWidget();
        updateUIElements();
    }
}
