/*
 * Lets the user choose the page type for the current dashboard page from
 * ConnectorCatalog.pageClasses. Each list row shows a live preview and a description. The adapter
 * reads both through reflection from the class's static PAGE_LAYOUTRESOURCE, PAGE_DESCRESOURCE and
 * PAGE_IFE fields. Tapping a row stores that class's simple name on the current page's static def
 * and reloads the dashboards, if the app is licensed or the page has PAGE_IFE set. Otherwise it
 * shows a LiteLimitDialog. The show, dismiss and cancel listeners keep the activity's popup count
 * in step with the dialog.
 */
package com.galnono.common.dashboards;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galnono.common.ConnectorCatalog;
import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.analytics.AnalyticsTracker;
import com.galnono.common.common.AspectLockedFrameLayout;
import com.galnono.common.common.LiteLimitDialog;
import com.galnono.common.config.LicenseManager;

import java.util.ArrayList;

public class DashPageChooserDialog extends AlertDialog {
	private DashboardActivity activity = null;
	
	/**
	 * Position of the last tapped row in ConnectorCatalog.pageClasses; -1 until a row is tapped.
	 */
	private int selectedIndex = -1;
	/**
	 * Read once in onCreate; both the click handler and the row descriptions depend on it.
	 */
	private boolean fullVersion = false;
	private EditText titleEdit;
	private PageAdapter pageAdapter;
	
	public DashPageChooserDialog(DashboardActivity context) {
		super(context);
		this.activity = context;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setCancelable(false);
		
		setTitle(activity.getString(R.string.dash_changetype));
		setIcon(R.drawable.ic_dashboard_black_48dp);

		fullVersion = LicenseManager.getInstance().isLicensed();
		
		setButton(DialogInterface.BUTTON_NEGATIVE, activity.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// Every show is matched by one decrement, whether the dialog ends through dismiss
				// or through cancel.
				activity.incrementPopups();
			}
		});
		
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				activity.decrementPopups();
			}
		});
		
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				activity.decrementPopups();
			}
		});
		
		LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_dashpagechooser, null);
		int pad = (int)IHUtils.dpToPixels(10, getContext());
		setView(layout, pad, pad, pad, 0);
		
		// The page name row is hidden, though its edit field still gets a default title below.
		layout.findViewById(R.id.pagenamecontainer).setVisibility(View.GONE);
		// findViewById on the dialog only finds views after super.onCreate installs the content,
		// so every lookup comes after this call.
		super.onCreate(savedInstanceState);
		
		titleEdit = (EditText) findViewById(R.id.edit_pagetitle);
		// Example: with three existing pages, the field reads "Page 3".
		titleEdit.setText("Page " + activity.getPages().size());
		
		ListView listView1 = (ListView)findViewById(R.id.listView1);

		pageAdapter = new PageAdapter(activity);
		listView1.setAdapter(pageAdapter);
		
		listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View selected, int position, long id) {
				IHUtils.logDebug("IH_ChangeDashPageLayoutDialog", "Selected dash layout " + position);
				
				AnalyticsTracker.getInstance().trackPageType();
				selectedIndex = position;

				Class<?> cls = ConnectorCatalog.pageClasses.get(selectedIndex);
				boolean isForIFE = false;
				try {
					// If the field is missing or not a Boolean, the exception is caught and
					// isForIFE stays false, so only a licensed app can pick that type.
					isForIFE = (Boolean)cls.getDeclaredField("PAGE_IFE").get(null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if (fullVersion || isForIFE) {
					DashboardPageFragment currentPage = activity.getCurrentPage();
					if (currentPage != null && cls != null) {
						DashDefinition curDef = currentPage.getDashDefinition();
						if (curDef != null) {
							DashStaticDef staticDef = curDef.getStaticDef();
							if (staticDef != null) {
								// Only the simple name is stored; DashDefinition.setStaticDef
								// resolves such a name within the pages package.
								staticDef.cls = cls.getSimpleName();
								activity.reloadDashboards();
							}
						}
					}
				} else {
					new LiteLimitDialog(getContext(), R.string.liteversion_pagetype).show();
				}

				// Runs on every branch, including after the lite-version dialog is shown.
				dismiss();
			}
		});
	}
	
	public class PageAdapter extends BaseAdapter {
		/**
		 * Maps each row position to the view currently showing it; a recycled view's old entry is
		 * removed before the view is stored under its new position.
		 */
		private SparseArray<View> viewsByPosition = new SparseArray<View>();
		/**
		 * Display size in pixels, read once in the constructor; its height sets the row height.
		 */
		private Point screenSize = new Point();
		
		public PageAdapter(Context context) {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getSize(screenSize);
		}
		
		/**
		 * Walks the tree depth first and collects every descendant whose tag equals tag, without
		 * checking root itself. A matching group's matching children are listed before the group.
		 */
		private ArrayList<View> findViewsByTag(ViewGroup root, String tag) {
		    ArrayList<View> views = new ArrayList<View>();
		    final int childCount = root.getChildCount();
		    for (int i = 0; i < childCount; i++) {
		        final View child = root.getChildAt(i);
		        if (child instanceof ViewGroup) {
		            views.addAll(findViewsByTag((ViewGroup) child, tag));
		        }

		        final Object rootTag = child.getTag();
		        if (rootTag != null && rootTag.equals(tag)) {
		            views.add(child);
		        }

		    }
		    return views;
		}
		
		@Override
		public int getCount() {
			return ConnectorCatalog.pageClasses.size();
		}

		@Override
		public Object getItem(int i) {
			// Returns no item and id 0; the click handler works from the position alone.
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = activity.getLayoutInflater().inflate(R.layout.dashpage_listitem, null);
			} else {
				int key = viewsByPosition.indexOfValue(view);
				if (key >= 0) {
					viewsByPosition.removeAt(key);
				}
			}
			
			// Example: a display 1920 px tall gives rows of round(1920 / 3.5) = 549 px.
			int listHeight = (int)Math.round(screenSize.y / 3.5);
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, listHeight);
			view.setLayoutParams(layoutParams);
			viewsByPosition.put(position, view);
			
			AspectLockedFrameLayout alfl = (AspectLockedFrameLayout)view.findViewById(R.id.alfl);
			// Clears the preview left over in a recycled row before adding the new one.
			alfl.removeAllViews();
			Resources res = activity.getResources();
			
			try {
				int layoutId = (Integer)ConnectorCatalog.pageClasses.get(position).getDeclaredField("PAGE_LAYOUTRESOURCE").get(null);
				boolean isForIFE = (Boolean)ConnectorCatalog.pageClasses.get(position).getDeclaredField("PAGE_IFE").get(null);

				// Inflate dash page preview
				View inflated = activity.getLayoutInflater().inflate(layoutId, null);
				
				// Views tagged "spacer" in the preview layout are made non-clickable.
				for (View dashView : findViewsByTag((ViewGroup)inflated, "spacer")) {
					dashView.setClickable(false);
				}
				
				boolean isLandscape = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE; 
				if (isLandscape) {
					// The two ratios are reciprocals: 1.3333 in landscape and 0.75 in portrait.
					alfl.setAspectRatio(1.3333);
				} else {
					alfl.setAspectRatio(0.75);
				}
				
				inflated.setBackgroundResource(R.drawable.square_border);
				alfl.addView(inflated);
				
				TextView descTextView = (TextView)view.findViewById(R.id.text1);
				int resId = (Integer)ConnectorCatalog.pageClasses.get(position).getDeclaredField("PAGE_DESCRESOURCE").get(null);
				String descHtml = res.getString(resId);
				// Page types that an unlicensed app cannot use get the dash_limited text appended
				// to their description.
				if (!fullVersion && !isForIFE) {
					descHtml += res.getString(R.string.dash_limited);
				}
				descTextView.setText(Html.fromHtml(descHtml));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return view;
		}
	}
}
