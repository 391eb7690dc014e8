/*
 * Ties a SeekBar on the dashboard to one slider element (type 2) of a virtual device. setupWidget
 * finds the element from the "elementid" parameter and remembers its name and value. It also
 * attaches a listener: when the user lets go of the bar, it asks for confirmation if needed and
 * sends the bar's progress with setDimValueFromUI under that element name. updateWidget re-reads
 * the name and value and moves the bar to match. configure lets the user pick among the type-2
 * elements, and edit mode turns the bar off.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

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

public class WidgetVirtualDash4 extends IHDashDeviceWidget implements ICustomizableIcon, IWidgetConfigurable {

	public WidgetVirtualDash4(Context context) {
		this(context,null);
	}

	public WidgetVirtualDash4(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_virtual_dash_4 ;
	public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_virtual_dash4;
	private static final String PARAM_VIRTUALDASH4ID = "elementid";
	/**
	 * Null until setDevice casts the device; every method that walks the elements checks it first.
	 */
	private DevVirtual devVirt;
	/**
	 * Id of the chosen element, compared case-insensitively. While it is null no element matches,
	 * so VirtualName stays null.
	 */
	private String mLabelId= null;

	/**
	 * Element name, not caption: setDimValueFromUI receives it, and the confirmation text shows
	 * it.
	 */
	private String VirtualName;
	/**
	 * Kept as a string and turned into bar progress with Integer.parseInt: "40" gives progress 40,
	 * and a non-numeric value throws NumberFormatException.
	 */
	private String VirtualCurrentValue;

	@Override
	public void setDevice(IHDevice device) {
		super.setDevice(device);
		devVirt = (DevVirtual) this.mDevice;
	}

	@Override
	public void enterEditMode(View.OnTouchListener touchListener) {
		// The bar is disabled before the base class enters edit mode, so dragging in edit mode
		// cannot start a release that sends a value.
		SeekBar seekbar = (SeekBar) findViewById(ResourceIds.ViewIds.VirtualSeekBar);
		if (seekbar != null) {
			seekbar.setEnabled(false);
		}
		super.enterEditMode(touchListener);
	}

	/**
	 * Counts the type-2 elements. configure sizes its arrays with this count, so its fill loop
	 * must use the same type test.
	 */
	public int getSizeElement(){
		int size=0;
		if (devVirt != null){
			List<DevVirtual.VirtualElement> elements = devVirt.getElements();
			for (final DevVirtual.VirtualElement element : elements) {
				// type 2: slider (dimmer) elements
				if (element.getType() == 2) {
					size++;
				}

			}
		}
		return size;
	}

	@Override
	public boolean isActionWidget() {
		return true;
	}

	@Override
	public void setupWidget() {
		super.setupWidget();
		// Label
		if(this.mParams.get(PARAM_VIRTUALDASH4ID) != null)
			mLabelId = this.mParams.get(PARAM_VIRTUALDASH4ID);

		// In demo mode no listener is attached, so moving the bar sends nothing.
		if (!isDemoMode()) {
			DashboardActivity act = (DashboardActivity) activity;
			if (devVirt != null) {
				List<DevVirtual.VirtualElement> elements = devVirt
						.getElements();
				for (final DevVirtual.VirtualElement element : elements) {
					if (element.getId().equalsIgnoreCase(mLabelId)) {
						// Init the widget display value
						VirtualName = element.getName();
						VirtualCurrentValue = element.getValue();
						break;
					}
				}
			}

			// Declared final so the listener and its confirmation callbacks can read the bar's
			// progress.
			final SeekBar seekBar = (SeekBar) findViewById(ResourceIds.ViewIds.VirtualSeekBar);

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				// Acts only on release, so one drag sends one value; the start and change
				// callbacks do nothing.
				public void onStopTrackingTouch(final SeekBar seekBar) {
					// A null name means no element matched the configured id, so an error toast is
					// shown instead of sending.
					if (VirtualName != null) {
						// Event
						askConfirmationIfNeeded(
								getDeviceConfirmText(mDevice.getName()+ " - "+VirtualName),
								new IDashAction() {
									@Override
									public void performAction() {
										trackWidgetAction();
										// The value is sent and then confirmed with a toast
										// showing the device name and the progress.
										devVirt.setDimValueFromUI(
												VirtualName,
												seekBar.getProgress());
										Toast.makeText(
												getContext(),
												getContext()
														.getString(
																ResourceIds.StringIds.toast_dimmer,
																mDevice.getName(),
																seekBar.getProgress()),
												Toast.LENGTH_SHORT).show();

									}

									@Override
									public void cancelAction() {
										// On cancel the bar goes back to the last value read; if
										// no value was read, the moved position stays.
										if (VirtualCurrentValue != null) {
											seekBar.setProgress(Integer
													.parseInt(VirtualCurrentValue));
										}
									}
								});

					}else {
						Toast.makeText(
								activity.getApplicationContext(),
								ResourceIds.StringIds.widget_virtual_dash4_error,
								Toast.LENGTH_LONG).show();
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				public void onProgressChanged(SeekBar seekBar, int progress,
											  boolean fromUser) {

				}
			});
		}
	}
	@Override
	public void updateWidget() {
		super.updateWidget();
		if (devVirt != null)
		{
			List<DevVirtual.VirtualElement> elements = devVirt.getElements();
			for (final DevVirtual.VirtualElement element : elements) {
				// Re-read on every update. If nothing matches, the previous name and value are
				// kept.
				if (element.getId().equalsIgnoreCase(mLabelId)) {
					VirtualName = element.getName();
					VirtualCurrentValue = element.getValue();
					break;
				}
			}

			SeekBar seekBar = (SeekBar) findViewById(ResourceIds.ViewIds.VirtualSeekBar);
			// The bar moves only when a value is known; a null value leaves its position alone.
			if(VirtualCurrentValue !=null) {
				seekBar.setProgress(Integer.parseInt(VirtualCurrentValue));

			}

			updateUIElements();
		}

	}
	@Override
	public void changeIconDefault() {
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
			if (state == 0) {
				mIHm.getDashIconsPicassoDownloader().load(imageUri).noFade().into(deviceIcon);
			}
		}
	}
	@Override
	public void configure() {

		String[] listVirtual = new String[getSizeElement()];
		final String[] LabelsId = new String[getSizeElement()];
		int i=0;
		if (devVirt != null) {
			List<DevVirtual.VirtualElement> elements = devVirt.getElements();
			for (final DevVirtual.VirtualElement element : elements) {
				// Must match the type test in getSizeElement, which sized these arrays.
				if(element.getType() == 2){
					listVirtual[i] = element.getName()+" : ("+element.getCaption()+")";
					LabelsId[i] = element.getId();
					i++;
				}

			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(ResourceIds.StringIds.menu_choosevirtualslider);
		builder.setIcon(ResourceIds.DrawableRes.ic_iso_black_48dp);

		builder.setItems(listVirtual, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				mLabelId = LabelsId[item];
				setDashWidgetParam(PARAM_VIRTUALDASH4ID, mLabelId);
				// Saving and reloading the dashboard makes setupWidget pick up the new element id.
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
		// Adds a menu entry that opens the slider picker in configure.
		items.add(new IconItem() {
			@Override
			public int getIconResource() {
				return ResourceIds.DrawableRes.ic_iso_black_48dp;
			}

			@Override
			public String getName(Context context) {
				return context.getString(ResourceIds.StringIds.menu_choosevirtualslider);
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
