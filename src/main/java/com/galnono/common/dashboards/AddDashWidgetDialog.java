/*
 * Lets the user pick a widget type and add it to the DashboardActivity's current page, through a
 * dialog with three tabs: generic, device and composite. The generic and composite tabs list
 * widget classes from WidgetManager in WidgetListAdapter rows. Each row shows a demo-mode preview
 * inflated from the class's static WIDGET_LAYOUTRESOURCE and a text from WIDGET_DESCRIPTION. The
 * device tab first shows a group/device tree from DeviceListAdapter; tapping a device swaps the
 * tree for a list of the widgets possible for it. Every widget tap stores selectedPosition and
 * calls addSelectedWidget, which uses the current tab index to choose the adapter, adds the widget
 * through DashboardPageFragment and dismisses. Changing tab resets the selection and brings the
 * device tree back.
 */
package com.galnono.common.dashboards;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.common.AspectLockedFrameLayout;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.common.ReclickableTabHost;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.groups.IHGroup;
import com.galnono.common.widgets.IHDashWidget;
import com.galnono.common.widgets.WidgetManager;

import java.util.ArrayList;

public class AddDashWidgetDialog extends AlertDialog
{
	/**
	 * Index into the adapter of whichever tab is current; -1 means nothing is selected. It is
	 * reset on every tab change.
	 */
	private int selectedPosition = -1;
	/**
	 * Holds the tag of the last tapped device row: a device unique id, or "X" for a row without a
	 * device. A tab change does not clear it.
	 */
	private String selectedDeviceId = null;
	private IHMain mainApp;
	private WidgetManager widgetManager;
	private String dashboardId;
	private DashboardActivity activity = null;
	/**
	 * Null until onCreate runs; addSelectedWidget does nothing while it is null.
	 */
	private ReclickableTabHost tabHost = null;

	public class WidgetListAdapter extends BaseAdapter
	{
		/**
		 * Stored as passed, not copied; a position from the list indexes straight into it.
		 */
		private ArrayList<Class<?>> widgetClasses;
		private Point screenSize = new Point();
		private SparseArray<View> viewCache;

		public WidgetListAdapter(Context context, ArrayList<Class<?>> widgetClasses)
		{
			this.widgetClasses = widgetClasses;
			this.viewCache = new SparseArray<View>();
			WindowManager lWManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display lDisplay = lWManager.getDefaultDisplay();
			lDisplay.getSize(screenSize);
		}

		/**
		 * Maps a list position back to its widget class; an index outside the list throws
		 * IndexOutOfBoundsException.
		 */
		public Class<?> getWidgetClass(int position)
		{
			return widgetClasses.get(position);
		}

		@Override
		public int getCount()
		{
			return this.widgetClasses.size();
		}

		@Override
		public Object getItem(int arg0)
		{
			return null;
		}

		@Override
		public long getItemId(int arg0)
		{
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			View rowView = convertView;
			// The cast assumes this adapter is attached to a ListView; the preview click handler
			// below needs it.
			final ListView list = (ListView) parent;

			if (rowView == null)
			{
				// First initialisation
				LayoutInflater lInflater = activity.getLayoutInflater();
				rowView = lInflater.inflate(ResourceIds.LayoutIds.dashwidget_listitem, null);
			} else
			{
				// A recycled row loses its old position mapping before it is stored under the new
				// one, so the click forwarding below finds the row now bound to a position.
				int lIndex = viewCache.indexOfValue(rowView);
				if (lIndex >= 0)
					viewCache.removeAt(lIndex);
			}

			// Resize item : screen height / 3.5
			int lItemHeight = (int) (Math.round((double) screenSize.y / 3.5));
			// Same sizing as the page chooser: 1920 px of screen height gives rows of 549 px.
			rowView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, lItemHeight));
			viewCache.put(position, rowView);

			AspectLockedFrameLayout alflContainer = (AspectLockedFrameLayout) rowView.findViewById(ResourceIds.ViewIds.alfl);
			alflContainer.removeAllViews();

			Resources lRes = activity.getResources();
			try
			{
				int layoutResource = (Integer) widgetClasses.get(position).getDeclaredField("WIDGET_LAYOUTRESOURCE").get(null);

				LayoutInflater inflater = activity.getLayoutInflater();
				// The root of WIDGET_LAYOUTRESOURCE must be an IHDashWidget; otherwise the cast
				// throws, and the catch leaves an empty preview.
				IHDashWidget tmpView = (IHDashWidget) inflater.inflate(layoutResource, null);
				tmpView.setDemoMode(true);
				// The preview takes taps itself, so its click is forwarded as an item click on
				// this row, with position as the id. The selection then takes the same path as a
				// tap elsewhere on the row.
				tmpView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						list.performItemClick(viewCache.get(position), position, position);
					}
				});

				// Add view to aspect locked frame layout
				alflContainer.setAspectRatio(1.3333);
				alflContainer.addView(tmpView);

				TextView text = (TextView) rowView.findViewById(ResourceIds.ViewIds.text1);
				text.setText(Html.fromHtml(lRes.getString(((Integer) widgetClasses.get(position).getDeclaredField("WIDGET_DESCRIPTION").get(null))
						.intValue())));
			} catch (Exception e)
			{
				e.printStackTrace();
			}

			return rowView;
		}

	}

	/**
	 * Groups are copied once at construction, so groups added later are not listed. Devices are
	 * fetched from each group on every call.
	 */
	public class DeviceListAdapter extends BaseExpandableListAdapter
	{
		private Context context;
		private IHMain mainApp;
		private ArrayList<IHGroup> groups = null;

		public DeviceListAdapter(Context context)
		{
			this.context = context;
			mainApp = ((GalnoNoApplication) context.getApplicationContext()).getIhMain();
			groups = new ArrayList<IHGroup>(mainApp.getGroups());
		}

		@Override
		public Object getChild(int groupPosition, int childPosition)
		{
			// Positions out of range give null, which getChildView renders as an untitled row.
			if ((groupPosition >= 0) && (groupPosition < groups.size()))
			{
				ArrayList<IHDevice> devices = groups.get(groupPosition).getDevices(false);
				if ((childPosition >= 0) && (childPosition < devices.size()))
					return devices.get(childPosition);
			}

			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition)
		{
			return (long) childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
		{
			IHDevice dev			= (IHDevice) getChild(groupPosition, childPosition);
			// A missing device falls back to the system "untitled" string and the outlet icon.
			String name				= (dev != null) ? dev.getName() : getContext().getString(android.R.string.untitled);
			int defaultDeviceIcon	= (dev != null) ? dev.getDefaultDeviceIcon()  : ResourceIds.DrawableRes.wid_outlet;

			if (convertView == null)
			{
				LayoutInflater infalInflater;
				infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = infalInflater.inflate(android.R.layout.simple_list_item_1, null);
			}
					
			TextView txtView = (TextView)convertView.findViewById(android.R.id.text1);
			txtView.setTextColor(mainApp.mCurTheme.getTextColor());
			
			// Counts the same filtered list the device tab later shows. For example, 0 gives "(no
			// widget)", 1 gives "(1 widget)" and 3 gives "(3 widgets)".
			int widgetCount = mainApp.filterWidgets(widgetManager.getPossibleDashWidgetsForDevice(dev)).size();

			if (widgetCount <= 0)
				txtView.setText(name + " (no widget)");
			else if (widgetCount == 1) 
				txtView.setText(name + " (" + widgetCount + " widget)");
			else
				txtView.setText(name + " (" + widgetCount + " widgets)");

			Drawable icon = ContextCompat.getDrawable(activity, defaultDeviceIcon);
			icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());

			// Resize dynamically according to DPI
			if (icon.getMinimumHeight() > 192 || icon.getMinimumWidth() > 192)
			{
				// Get preferred resource according to DPI
				int lDPI = activity.getResources().getDisplayMetrics().densityDpi;
				int prefSize = 192;
				switch (lDPI)
				{
				case DisplayMetrics.DENSITY_LOW:
					prefSize = 48;
					break;
				case DisplayMetrics.DENSITY_MEDIUM:
					prefSize = 72;
					break;
				case DisplayMetrics.DENSITY_HIGH:
					prefSize = 96;
					break;
				default:
					break;
				}
				icon.setBounds(0, 0, prefSize, prefSize);
			}

			txtView.setCompoundDrawables(icon, null, null, null);
			// onChildClick reads this tag back to find the device.
			txtView.setTag((dev != null ? dev.getUniqueId() : "X")); // To retrieve the IHDevice in event handler

			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition)
		{
			// An index past the end is logged and treated as an empty group.
			if (groupPosition < groups.size())
				return groups.get(groupPosition).getDevices(false).size();
			else
			{
				IHUtils.logWarn("IH_AddDashWidgetDialog", "Could not find group index " + groupPosition + " / " + groups.size());
				return 0;
			}
		}

		@Override
		public Object getGroup(int groupPosition)
		{
			if ((groupPosition >= 0) && (groupPosition < groups.size()))
				return groups.get(groupPosition);
			return null;
		}

		@Override
		public int getGroupCount()
		{
			return groups.size();
		}

		@Override
		public long getGroupId(int groupPosition)
		{
			return (long) groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
		{
			IHGroup g		= (IHGroup) getGroup(groupPosition);
			String grpName	= (g == null) ? getContext().getString(android.R.string.untitled) : g.getName();

			if (convertView == null)
			{
				LayoutInflater infalInflater;
				infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = infalInflater.inflate(android.R.layout.simple_expandable_list_item_2, null);
			}

			TextView cat = (TextView) convertView.findViewById(android.R.id.text1);
			cat.setTextColor(mainApp.mCurTheme.getTextColor());
			// For example, a group named Kitchen with four devices shows "Kitchen (4 data)".
			cat.setText(grpName + " (" + getChildrenCount(groupPosition) + " data)");

			return convertView;
		}

		@Override
		public boolean hasStableIds()
		{
			// Ids are plain positions, which stay valid because the group list is a fixed copy.
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			return true;
		}
	}

	// Constructor
	public AddDashWidgetDialog(DashboardActivity a, String dashboardId)
	{
		super(a);
		activity = a;
		this.dashboardId = dashboardId;
		mainApp = ((GalnoNoApplication) activity.getApplicationContext()).getIhMain();
		widgetManager = WidgetManager.getWidgetManager(activity);
	}

	/**
	 * The device adapter stays null until a device is tapped; the other two are built in onCreate.
	 */
	private WidgetListAdapter deviceWidgetAdapter = null, genericWidgetAdapter = null, compositeWidgetAdapter = null;

	/**
	 * Does nothing unless a widget is selected, the activity has a current page and the tab host
	 * exists. Tab indexes 0, 1 and 2 follow the order in which onCreate adds the tabs. The dialog
	 * is dismissed only after a widget has been added, and the device tab also needs a selected
	 * device id.
	 */
	private void addSelectedWidget()
	{
		// Add selected widget to the current page
		DashboardPageFragment dpFragment = activity.getCurrentPage();

		if (selectedPosition >= 0 && dpFragment != null && tabHost != null)
		{
			switch (tabHost.getCurrentTab())
			{
			case 0: // Generic
				IHUtils.logDebug("IH_AddDashWidgetDialog", "Selected Generic widget "
						+ genericWidgetAdapter.getWidgetClass(selectedPosition).getSimpleName());
				dpFragment.addWidget(dashboardId, genericWidgetAdapter.getWidgetClass(selectedPosition));
				try
				{
					dismiss();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				break;

			case 1: // Device-oriented
				// Without a device id nothing is added and the dialog stays open.
				if (selectedDeviceId != null)
				{
					IHUtils.logDebug("IH_AddDashWidgetDialog", "Selected device widget "
							+ deviceWidgetAdapter.getWidgetClass(selectedPosition).getSimpleName());
					dpFragment.addDeviceWidget(dashboardId, deviceWidgetAdapter.getWidgetClass(selectedPosition), selectedDeviceId);

					try
					{
						dismiss();
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				break;

			case 2: // Composite
				IHUtils.logDebug("IH_AddDashWidgetDialog", "Selected composite widget "
						+ compositeWidgetAdapter.getWidgetClass(selectedPosition).getSimpleName());
				dpFragment.addWidget(dashboardId, compositeWidgetAdapter.getWidgetClass(selectedPosition));
				try
				{
					dismiss();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Closes only through Cancel or by adding a widget.
		setCancelable(false);
		setTitle(activity.getString(ResourceIds.StringIds.dash_addwidget));
		setIcon(ResourceIds.DrawableRes.ic_add_circle_outline_black_48dp);
		setButton(AlertDialog.BUTTON_NEGATIVE, activity.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				try
				{
					dialog.dismiss();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
		setOnShowListener(new OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialog)
			{
				activity.incrementPopups();
			}
		});
		setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				activity.decrementPopups();
			}
		});
		setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				activity.decrementPopups();
			}
		});

		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setView(inflater.inflate(ResourceIds.LayoutIds.dialog_dashwidgetchooser, null));
		// The view must be set before super.onCreate builds the content; the findViewById calls
		// below depend on it.
		super.onCreate(savedInstanceState);

		// Setup tab host
		this.tabHost = (ReclickableTabHost) this.findViewById(android.R.id.tabhost);
		// setup() must run before tabs are added to a TabHost found by id.
		tabHost.setup();
		tabHost.setCurrentTab(0);

		TabHost.TabSpec spec = null;
		// First Tab = Generic
		spec = tabHost.newTabSpec("Tab1");
		spec.setIndicator(this.getContext().getString(ResourceIds.StringIds.tab_generic));
		spec.setContent(ResourceIds.ViewIds.tab_genericwidget);
		tabHost.addTab(spec);
		
		// Second Tab = Device widget
		spec = tabHost.newTabSpec("Tab2");
		spec.setIndicator(this.getContext().getString(ResourceIds.StringIds.tab_device));
		spec.setContent(ResourceIds.ViewIds.tab_devicewidget);
		tabHost.addTab(spec);
		
		// Third Tab = Composite widget
		spec = tabHost.newTabSpec("Tab3");
		spec.setIndicator(this.getContext().getString(ResourceIds.StringIds.tab_composite));
		spec.setContent(ResourceIds.ViewIds.tab_compositewidget);
		tabHost.addTab(spec);
		
		// On tab change
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
		{

			@Override
			public void onTabChanged(String arg0)
			{
				// Returning to the device tab always shows the device tree again, not the last
				// device's widget list.
				selectedPosition = -1; // Reset any selected widget
				
				View lDevLayout = AddDashWidgetDialog.this.findViewById(ResourceIds.ViewIds.devselect_layout);
				if (lDevLayout != null)
					lDevLayout.setVisibility(View.VISIBLE);
				
				View lFrameLayout = AddDashWidgetDialog.this.findViewById(ResourceIds.ViewIds.frame_selwid);
				if (lFrameLayout != null)
					lFrameLayout.setVisibility(View.GONE);
			}
		});

		tabHost.setOnReClickListener(new ReclickableTabHost.OnTabReclickListener()
		{
			@Override
			public void onTabReclick(String tagId)
			{
				// Tapping the device tab again while it is open also goes back from a device's
				// widget list to the tree.
				if (tagId != null && tagId.equalsIgnoreCase("Tab2"))
				{
					// If device tab is re-clicked -> We also show back expandable list
					View lDevLayout = AddDashWidgetDialog.this.findViewById(ResourceIds.ViewIds.devselect_layout);
					if (lDevLayout != null)
						lDevLayout.setVisibility(View.VISIBLE);
					
					View lFrameLayout = AddDashWidgetDialog.this.findViewById(ResourceIds.ViewIds.frame_selwid);
					if (lFrameLayout != null)
						lFrameLayout.setVisibility(View.GONE);
				}
			}
		});
		
		// Setup generic widget list
		ListView lv = (ListView) this.findViewById(ResourceIds.ViewIds.listView_generic);
		
		// The generic list is not passed through filterWidgets, unlike the device and composite
		// lists.
		genericWidgetAdapter = new WidgetListAdapter(this.getContext(), widgetManager.getGenericDashWidgets());
		lv.setAdapter(genericWidgetAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				selectedPosition = position;
				addSelectedWidget();
			}
		});
		
		// Setup device selector
		ExpandableListView expLv = (ExpandableListView) this.findViewById(ResourceIds.ViewIds.list_devices);
		expLv.setAdapter(new DeviceListAdapter(this.getContext()));
		expLv.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
		{
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
			{
				IHUtils.logDebug("IH_AddDashWidgetDialog", "Clicked on child " + v.getTag().toString());
				// The id is stored before the lookup, so it is set even when no device matches and
				// the view stays on the tree.
				selectedDeviceId = v.getTag().toString();
				IHDevice lDev = mainApp.findDeviceFromUniqueID(v.getTag().toString());
				if (lDev != null)
				{
					// Hides the device tree and shows the selected device's widget list in its
					// place.
					AddDashWidgetDialog.this.findViewById(ResourceIds.ViewIds.devselect_layout).setVisibility(View.GONE);
					AddDashWidgetDialog.this.findViewById(ResourceIds.ViewIds.frame_selwid).setVisibility(View.VISIBLE);
					((TextView) AddDashWidgetDialog.this.findViewById(ResourceIds.ViewIds.txt_devicename)).setText(activity.getString(
							ResourceIds.StringIds.msg_dashdevicewidget, lDev.getName()));

					// Setup widget list
					ListView lv = (ListView) AddDashWidgetDialog.this.findViewById(ResourceIds.ViewIds.listView_devicewidgets);
					// A new adapter is built on each device tap, so the list always matches the
					// last device tapped.
					deviceWidgetAdapter = new WidgetListAdapter(AddDashWidgetDialog.this.getContext(), mainApp.filterWidgets(widgetManager
							.getPossibleDashWidgetsForDevice(lDev)));
					lv.setAdapter(deviceWidgetAdapter);
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
					{
						public void onItemClick(AdapterView<?> parent, View view, int position, long id)
						{
							IHUtils.logDebug("IH_AddDashWidgetDialog", "Selected widgettype " + position);
							selectedPosition = position;
							addSelectedWidget();
						}
					});
				}

				// Returning true marks the child click as handled.
				return true;
			}
		});

		// Setup composite widget list
		ListView clv = (ListView) this.findViewById(ResourceIds.ViewIds.listView_composite);
		// Composite widgets go through filterWidgets before they are listed.
		compositeWidgetAdapter = new WidgetListAdapter(this.getContext(), mainApp.filterWidgets(widgetManager.getCompositeDashWidgets()));
		clv.setAdapter(compositeWidgetAdapter);
		clv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				IHUtils.logDebug("IH_AddDashWidgetDialog", "Selected composite widget " + position);
				selectedPosition = position;
				addSelectedWidget();
			}
		});
	}

}
