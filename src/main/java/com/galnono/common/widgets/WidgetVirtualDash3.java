/*
 * Shows one text element of a virtual device on the dashboard, picked by the user from the
 * device's type-3 elements. setDevice keeps the device as a DevVirtual. setupWidget reads the
 * chosen element id from the "elementid" widget parameter and shows that element's caption.
 * updateWidget then puts the element's current value in the same label whenever that value is
 * non-null. configure fills a pick list, stores the chosen id and reloads the dashboard, and the
 * configuration menu gets an entry that opens it.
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

import com.galnono.common.ResourceIds;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevVirtual;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.IconItem;

import java.util.List;

public class WidgetVirtualDash3 extends IHDashDeviceWidget implements ICustomizableIcon, IWidgetConfigurable {

	public WidgetVirtualDash3(Context context) {
		this(context,null);
	}

	public WidgetVirtualDash3(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_virtual_dash_3 ;
	public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_virtual_dash3;
	private static final String PARAM_VIRTUALDASH3ID = "elementid";
	/**
	 * Null until setDevice runs; every method that walks the elements checks it first.
	 */
	private DevVirtual devVirt;
	/**
	 * Id of the chosen element, compared case-insensitively with element ids. While it is null no
	 * element matches, since equalsIgnoreCase(null) returns false.
	 */
	private String mLabelId= null;

	/**
	 * Caption of the matched element. Because it is a field, it keeps the last match across
	 * setupWidget calls.
	 */
	private String VirtualName;

	@Override
	public void setDevice(IHDevice device) {
		super.setDevice(device);
		// The cast throws ClassCastException for any device that is not a DevVirtual.
		devVirt = (DevVirtual) this.mDevice;
	}

	/**
	 * Counts the type-3 elements; for types 3, 2, 3 it returns 2. configure sizes both of its
	 * arrays with this count, so its fill loop must use the same type test or it indexes past the
	 * end.
	 */
	public int getSizeElement(){
		int size=0;
		if (devVirt != null){
			List<DevVirtual.VirtualElement> elements = devVirt.getElements();
			for (final DevVirtual.VirtualElement element : elements) {
				// type 3: label elements
				if (element.getType() == 3) {
					size++;
				}

			}
		}
		return size;
	}

	@Override
	public void setupWidget() {
		super.setupWidget();

		// Label
		if(this.mParams.get(PARAM_VIRTUALDASH3ID) != null)
			mLabelId = this.mParams.get(PARAM_VIRTUALDASH3ID);

		TextView lbl = (TextView) findViewById(ResourceIds.ViewIds.virtualLabel);

		// In demo mode, or when the layout has no label view, the label is left untouched.
		if (!isDemoMode() && lbl != null) {
			DashboardActivity act = (DashboardActivity) activity;
			if (devVirt != null) {
				List<DevVirtual.VirtualElement> elements = devVirt
						.getElements();
				for (final DevVirtual.VirtualElement element : elements) {
					if (element.getId().equalsIgnoreCase(mLabelId)) {
						// Init the widget display value
						lbl.setText(element.getCaption());
						VirtualName = element.getCaption();

						break;
					}
				}
			}

			// Set again after the loop, so if nothing matched this time the label shows the
			// caption kept from an earlier match.
			lbl.setText(VirtualName);
		}
	}
	@Override
	public void updateWidget() {
		super.updateWidget();
		if (devVirt != null)
		{
			// Label
			TextView lbl = (TextView) findViewById(ResourceIds.ViewIds.virtualLabel);
			List<DevVirtual.VirtualElement> elements = devVirt.getElements();
			for (final DevVirtual.VirtualElement element : elements) {
				if (element.getId().equalsIgnoreCase(mLabelId)) {
					// Init the widget display value
					if(element.getValue() != null) {

						lbl.setText(element.getValue());

						break;
					}
				}
			}

			// Runs only when a device is set, after the label text is refreshed.
			updateUIElements();
		}

	}
	@Override
	public void changeIconDefault() {
		// Priority order: a custom image name first, then a custom URL, then the default
		// virtual-device dash icon.
		if (customDefaultIconImage() != null) {
			changeIcons(IHUtils.iconUriForName(getContext(), customDefaultIconImage()), 0);
		} else if (customDefaultIconUrl() != null) {
			changeIcons(Uri.parse(customDefaultIconUrl()), 0);
		} else {
			changeIcons(mIHm.mCurIcons.DEV_VIRTUAL.dash);
		}
	}
	@Override
	public void changeIcons(int newiconidx) {

		// Returns without reloading when iconUnChanged reports this index.
		if (iconUnChanged(newiconidx)) return;

		ImageView icon = (ImageView) findViewById(ResourceIds.ViewIds.icon);

		if (icon != null)
			mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(newiconidx,0)).noFade().into(icon);
	}

	@Override
	public void changeIcons(Uri imageUri, int state) {

		if (iconUnChanged(imageUri, state)) return;

		ImageView deviceIcon = (ImageView) findViewById(ResourceIds.ViewIds.icon);

		if (deviceIcon != null) {
			// Only state 0 loads an image; any other state leaves the icon as it is.
			if (state == 0) {
				mIHm.getDashIconsPicassoDownloader().load(imageUri).noFade().into(deviceIcon);
			}
		}
	}
	@Override
	public void configure() {

		// Both arrays share one size and one index i, so pick-list position n maps to LabelsId[n].
		String[] listVirtual = new String[getSizeElement()];
		final String[] LabelsId = new String[getSizeElement()];
		int i=0;
		if (devVirt != null) {
			List<DevVirtual.VirtualElement> elements = devVirt.getElements();
			for (final DevVirtual.VirtualElement element : elements) {
				if(element.getType() == 3){
					// An element named "Temp" with caption "Kitchen" is listed as "Temp :
					// (Kitchen)".
					listVirtual[i] = element.getName()+" : ("+element.getCaption()+")";
					LabelsId[i] = element.getId();
					i++;
				}

			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(ResourceIds.StringIds.menu_choosevirtuallabel);
		builder.setIcon(ResourceIds.DrawableRes.ic_iso_black_48dp);

		builder.setItems(listVirtual, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				mLabelId = LabelsId[item];
				// The id is stored as a widget parameter and the dashboard is saved and reloaded,
				// so the next setupWidget reads the new id.
				setDashWidgetParam(PARAM_VIRTUALDASH3ID, mLabelId);
				saveAndReloadDashDefs();

				dialog.dismiss();
			}
		});

		builder.setNeutralButton(ResourceIds.StringIds.menu_close, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public List<DialogItem> getConfigurationMenuItems() {

		List<DialogItem> items = super.getConfigurationMenuItems();
		// Adds a menu entry that opens the element picker in configure.
		items.add(new IconItem() {
			@Override
			public int getIconResource() {
				return ResourceIds.DrawableRes.ic_iso_black_48dp;
			}

			@Override
			public String getName(Context context) {
				return context.getString(ResourceIds.StringIds.menu_choosevirtuallabel);
			}

			@Override
			public boolean onClick(IHDevActivity activity, View view) {
				configure();
				return true;
			}
		});
		return items;
	}

}
