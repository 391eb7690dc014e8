/*
 * Abstract base for dashboard clock widgets that adds three configuration menu entries: a timezone
 * chooser, a show-date toggle and a show-timezone toggle. Each choice is stored as a string param
 * in the widget's DashWidgetDef, fetched from the owning DashboardActivity by widget id, and the
 * dashboard config is then saved. Picking a timezone also sets the timezone field, clears mTime
 * and calls onTimeChanged so the subclass redraws at once. The two toggles instead call
 * notifyDataChanged on the activity. updateWidget does nothing at this level.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.dashboards.DashWidgetDef;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.IconItem;
import com.galnono.common.menu.IconMultiChoiceItem;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public abstract class ADashWidgetClock extends IHDashGenericWidget {
	protected static final String TAG = "IH_WidgetClock";
	
	/**
	 * Keys into mParams and def.params; all values are stored as strings.
	 */
	protected static final String PARAM_SHOWDATE = "showdate";
	protected static final String PARAM_SHOWTZ = "showtz";
	protected static final String PARAM_TZ = "tz";	
	
	/**
	 * Cached calendar for the displayed time; subclasses must handle null, since a timezone change
	 * sets it to null.
	 */
	protected Calendar mTime = null;
	/**
	 * Holds the last ID picked in the dialog: "AUTO" or a java.util.TimeZone ID.
	 */
	protected String timezone = null;

	public ADashWidgetClock(Context context) {
		this(context, null);
	}

	public ADashWidgetClock(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void setupWidget() {
		super.setupWidget();
	}

	/**
	 * Subclasses redraw here; it is called right after a timezone pick, while mTime is still null.
	 */
	protected abstract void onTimeChanged();

	@Override
	public void updateWidget() {	}
	
	@Override
	public List<DialogItem> getConfigurationMenuItems() {
		// First, the common items.
		List<DialogItem> items = super.getConfigurationMenuItems();

		// Then specific items
		items.add(new IconItem() {
			@Override
			public String getName(Context ctx) {
				return ctx.getString(ResourceIds.StringIds.menu_settimezone);
			}
			
			@Override
			public int getIconResource() {
				return ResourceIds.DrawableRes.ic_edit_location_black_48dp;
			}

			@Override
			public boolean onClick(IHDevActivity _activity, View v) {
				// Choose a timezone
				final DashboardActivity act = (DashboardActivity) _activity;
				AlertDialog.Builder b = new AlertDialog.Builder(getContext());
				b.setTitle(ResourceIds.StringIds.timezone);

				// Retrieve list of all timezones
				String currentTZ = mParams.get(PARAM_TZ);
				// With no stored param, the dialog preselects the Automatic entry.
				if (currentTZ == null) currentTZ = "AUTO";

				final String[] tzIDs;
				final String[] tzNames;
				String[] ids = TimeZone.getAvailableIDs();
				// Both arrays are one longer than the system list: slot 0 is "AUTO", and system ID
				// i sits at i+1, so 600 available IDs give 601 entries.
				tzIDs = new String[ids.length + 1];
				tzNames = new String[ids.length + 1];
				tzIDs[0] = "AUTO";
				tzNames[0] = _activity.getString(ResourceIds.StringIds.automatic);
				int currentItem = 0;
				for (int i=0; i<ids.length; i++) {
					TimeZone tz = TimeZone.getTimeZone(ids[i]);
					tzIDs[i+1] = ids[i];
					// The shown name is just the zone ID, because getTimeZone is given an ID from
					// the available list.
					tzNames[i+1] = tz.getID();
				}
				// Get current TZ value
				for (int i=0; i< tzIDs.length; i++) {
					if (tzIDs[i].equals(currentTZ)) { currentItem = i; break; }
				}

				b.setSingleChoiceItems(tzNames, currentItem, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which indexes tzIDs directly, because names and IDs share the same
						// positions.
						DashWidgetDef def = act.getWidgetDef(id);
						if (def != null) {
							def.params.put(PARAM_TZ, tzIDs[which] );
							timezone = tzIDs[which];
						} else {
							IHUtils.logErrorMessage(TAG, "Could not save timezone pref");
						}
						// The config is saved even when no widget definition was found.
						act.saveDashboardConfig();

						mTime = null; // Reset time in case TZ has changed
						onTimeChanged(); // Update clock
					    dialog.dismiss();
					}
				});
				
				AlertDialog sdialog = b.create();
				
    			sdialog.setOnDismissListener(dialogDismissListener);
    			// The popup count is raised before show; closing the dialog goes through the
    			// inherited dialogDismissListener.
    			_activity.incrementPopups();
    			sdialog.show();
    			
				return true;
			}
		});
		
		items.add(new IconMultiChoiceItem() {
			@Override
			public String getName(Context c) {
				return c.getString(ResourceIds.StringIds.menu_showdate);
			}

			@Override
			public int getIconResource() {
				return ResourceIds.DrawableRes.ic_event_available_black_48dp;
			}

			@Override
			public boolean onClick(IHDevActivity activity, View v) {
				DashboardActivity dashactivity = (DashboardActivity) ADashWidgetClock.this.activity;
				DashWidgetDef def = dashactivity.getWidgetDef(ADashWidgetClock.this.id);
				if (def != null) {
					// Stores the opposite of the current state, so each click toggles; isChecked
					// reads the value back from the same params.
					def.params.put(PARAM_SHOWDATE, isChecked(activity, v) ? "false" : "true");
				}
				dashactivity.saveDashboardConfig();
				dashactivity.notifyDataChanged();
				return true;
			}
			
			@Override
			public boolean isChecked(Context ctx, View v) {
				// The date shows by default: only the exact value "false" hides it, and any other
				// string counts as shown.
				boolean indexisTrue = true;
				DashWidgetDef def = ((DashboardActivity) ADashWidgetClock.this.activity).getWidgetDef(ADashWidgetClock.this.id);
				if (def != null) {
					String checkedstr = def.params.get(PARAM_SHOWDATE);
					if ( checkedstr != null )
						indexisTrue = checkedstr.equals("false") ? false : true;
				}
				return indexisTrue;
			};

		});
		
		items.add(new IconMultiChoiceItem() {
			@Override
			public String getName(Context c) {
				return c.getString(ResourceIds.StringIds.menu_showtz);
			}
			
			@Override
			public int getIconResource() {
				return ResourceIds.DrawableRes.ic_place_black_48dp;
			}

			@Override
			public boolean onClick(IHDevActivity activity, View v) {
				DashboardActivity dashactivity = (DashboardActivity) ADashWidgetClock.this.activity;
				DashWidgetDef def = dashactivity.getWidgetDef(ADashWidgetClock.this.id);
				if (def != null) {
					def.params.put(PARAM_SHOWTZ, isChecked(activity, v) ? "false" : "true");
				}
				dashactivity.saveDashboardConfig();
				dashactivity.notifyDataChanged();
				return true;
			}
			
			@Override
			public boolean isChecked(Context ctx, View v) {
				// The timezone is hidden by default: only the exact value "true" shows it, so a
				// missing or other value reads as unchecked.
				boolean indexisTrue = false;
				DashWidgetDef def = ((DashboardActivity) ADashWidgetClock.this.activity).getWidgetDef(ADashWidgetClock.this.id);
				if (def != null) {
					String checkedstr = def.params.get(PARAM_SHOWTZ);
					if ( checkedstr != null )
						indexisTrue = checkedstr.equals("true") ? true : false;
				}
				return indexisTrue;
			};

		});
		
		return items;
	}
}
