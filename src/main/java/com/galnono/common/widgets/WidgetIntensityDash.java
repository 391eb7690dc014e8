/*
 * Shows a current-intensity reading as a hand swept over a half dial, with the value as text
 * beside it, and lets the user set the dial's min and max. setupWidget loads saved bounds from
 * mParams (not in demo mode) and then calls updateWidget. updateWidget reads the device's current
 * intensity, or a fixed sample of 20 when no device is bound, and passes it to setValue, which
 * animates the hand. The min/max menu dialog changes the bounds, redraws, writes the entered text
 * into the dashboard definition and persists it. currentAngle holds the last target angle, so each
 * rotation starts where the previous one ended.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.common.ResourceIds;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.dashboards.DashWidgetDef;
import com.galnono.common.devices.DevIntensity;
import com.galnono.common.devices.DevTeleInfo;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.IconItem;

import java.util.List;

public class WidgetIntensityDash extends IHDashSensorWidget {

	public static int	WIDGET_LAYOUTRESOURCE	= ResourceIds.LayoutIds.widget_intensity_dash;
	public static int			WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_electricity_dash_desc;
	/**
	 * setupWidget reads these keys and the min/max dialog writes them, so the two must stay equal
	 * for saved bounds to load again.
	 */
	protected static final String	PARAM_MINVALUE			= "min";
	protected static final String	PARAM_MAXVALUE			= "max";

	protected boolean valueToUse = false;
	private ImageView		ivHand;
	/**
	 * Set true on animation start and false on end; while true, setValue starts no new rotation,
	 * so a reading that arrives during a running 900 ms sweep does not move the hand.
	 */
	private boolean			handAnimating	= false;
	/**
	 * Degrees relative to the hand image: -90 is the low end of the dial, 0 the middle and 90 the
	 * high end.
	 */
	private float			currentAngle	= 0;

	/**
	 * Default range of 0 to 50, kept until saved params or the dialog replace it.
	 */
	private Double boundMin = 0.0;
	private Double boundMax = 50.0;
	
	public WidgetIntensityDash(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void changeIconDefault() {
		// Do nothing, static icon
	}

	public Double getBoundMax() {
		return boundMax;
	}

	public Double getBoundMin() {
		return boundMin;
	}

	@Override
	public List<DialogItem> getConfigurationMenuItems() {
		final List<DialogItem> items = super.getConfigurationMenuItems();

		// The min/max entry is offered only when a device is bound and it is not a DevTeleInfo.
		if (mDevice != null && !(mDevice instanceof DevTeleInfo)) {
			items.add(new IconItem() {
				@Override
				public int getIconResource() {
					return ResourceIds.DrawableRes.ic_perm_data_setting_black_48dp;
				}

				@Override
				public String getName(final Context context) {
					return context.getString(ResourceIds.StringIds.menu_minmax);

				}

				@Override
				public boolean onClick(final IHDevActivity activity, final View view) {
					final DashboardActivity act = (DashboardActivity) activity;
					final MinMaxDialog dlg = new MinMaxDialog(activity, boundMin, boundMax);
					dlg.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							final AlertDialog dlg = (AlertDialog) dialog;
							final TextView tvBoundMin = (TextView) dlg.findViewById(ResourceIds.ViewIds.value_min);
							final TextView tvBoundMax = (TextView) dlg.findViewById(ResourceIds.ViewIds.value_max);

							try {
								// Both fields are parsed before either bound is set, so a bad
								// number throws before anything is applied or persisted; the
								// dialog is still dismissed below.
								final double newMin = Double.parseDouble(tvBoundMin.getText().toString());
								final double newMax = Double.parseDouble(tvBoundMax.getText().toString());
								setBoundMin(newMin);
								setBoundMax(newMax);
								updateWidget();
								// Update & persistence
								final DashWidgetDef dwdef = act.findWidgetDefById(id);
								if (dwdef != null) {
									// The raw text is stored rather than the parsed double;
									// setupWidget parses it again on the next load.
									dwdef.params.put(PARAM_MINVALUE, tvBoundMin.getText().toString());
									dwdef.params.put(PARAM_MAXVALUE, tvBoundMax.getText().toString());
								}
								act.persistDashboards();
							} catch (Exception ex) {
								ex.printStackTrace();
							}

							dialog.dismiss();
						}
					});
					dlg.show();
					return true;
				}
			});
		}

		return items;
	}

	@Override
	public boolean isIconCustomizable() {
		return false;
	}

	public void setBoundMax(final Double andBoundMax) {
		boundMax = andBoundMax;
	}

	public void setBoundMin(final Double andBoundMin) {
		boundMin = andBoundMin;
	}

	protected void setValue(Double vitValue) {
		ivHand = (ImageView) findViewById(ResourceIds.ViewIds.img_hand);
		if (vitValue == null) {
			vitValue = 0d;
		}
		// lo and hi allow for swapped bounds, so clamping works whichever of min and max is
		// larger.
		double lo = Math.min(boundMin, boundMax);
		double hi = Math.max(boundMin, boundMax);
		if (vitValue < lo) {
			vitValue = lo;
		}
		if (vitValue > hi) {
			vitValue = hi;
		}
		final double span = boundMax - boundMin;
		// With min 0, max 50 and a reading of 20: 180*20/50 - 90 = -18. With swapped bounds (min
		// 50, max 0) the same reading gives 180*(20-50)/-50 - 90 = 18, so the dial reads in
		// reverse. A zero span parks the hand at -90.
		final float rot = span != 0 ? (float) (180 * (vitValue - boundMin) / span) - 90f : -90f;

		if (!handAnimating) {
			// Pivots at the horizontal centre and at 83.3% of the hand image's height.
			final RotateAnimation rotateAnim = new RotateAnimation(currentAngle, rot, Animation.RELATIVE_TO_SELF,
					.5f, Animation.RELATIVE_TO_SELF, .833f);

			rotateAnim.setInterpolator(new AccelerateDecelerateInterpolator());
			rotateAnim.setDuration(900L);
			rotateAnim.setFillEnabled(true);
			// The animation does not change the view's own rotation, so fill-after is what keeps
			// the hand at its end angle.
			rotateAnim.setFillAfter(true);
			rotateAnim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(final Animation animation) {
					handAnimating = false;
				}

				@Override
				public void onAnimationRepeat(final Animation animation) {
				}

				@Override
				public void onAnimationStart(final Animation animation) {
					handAnimating = true;
				}
			});

			if (ivHand != null) {
				ivHand.startAnimation(rotateAnim);
				// currentAngle moves only when a rotation actually starts on a present hand view.
				currentAngle = rot;
			}
		}
	}

	@Override
	public void setupWidget() {
		super.setupWidget();

		// Demo mode ignores saved bounds and keeps the defaults.
		if (mParams != null && !isDemoMode) {
			if (mParams.get(PARAM_MINVALUE) != null) {
				try {
					setBoundMin(Double.parseDouble(mParams.get(PARAM_MINVALUE)));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			if (mParams.get(PARAM_MAXVALUE) != null) {
				try {
					setBoundMax(Double.parseDouble(mParams.get(PARAM_MAXVALUE)));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		updateWidget();
	}

	@Override
	public void updateWidget() {
		// Returns early when drawn in the layout editor.
		if (isInEditMode()) {
			return;
		}
		final TextView tvValue = (TextView) findViewById(ResourceIds.ViewIds.elec_value);

		if (mDevice != null) {
			final DevIntensity dev		= (DevIntensity) mDevice;
			final Double intensity = dev.getCurIntensity();

			if (intensity != null) {
				setValue(intensity);
				// Shown with one decimal, for example 12.345 becomes 12.3, followed by the
				// device's intensity unit.
				tvValue.setText(String.format("%.1f", intensity) + " " + dev.getUnit(Unit.DATA_TYPE_INTENSITY).getValue());
			} else {
				tvValue.setText("??");
			}
		} else {
			// With no device bound, a sample value of 20 is used; with the default bounds the hand
			// goes to -18 and the text reads "20 A".
			final Double intensity = 20d;
			setValue(intensity);
			if (tvValue != null) {
				tvValue.setText(String.valueOf(intensity.intValue()) + " A");
			}
		}

		// Update common UI elements
		updateUIElements();
	}

	@Override
	public boolean validateDevice(final IHDevice device) {
		// Only DevIntensity is accepted, and updateWidget's cast depends on this.
		return device instanceof DevIntensity;
	}

}
