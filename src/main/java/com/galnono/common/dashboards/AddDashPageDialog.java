/*
 * Shows a dialog listing every page class in ConnectorCatalog.pageClasses as a live preview of its
 * layout with a description, and adds a page of the tapped type to the DashboardActivity. The row
 * adapter reads each class's static PAGE_LAYOUTRESOURCE, PAGE_IFE and PAGE_DESCRESOURCE fields by
 * reflection. The click handler reads PAGE_IFE again and either adds the page or, for an
 * unlicensed user and a page without that flag, opens a LiteLimitDialog. While open, the dialog
 * raises the activity's popup count and sets its pendingRefresh flag, and it undoes both on
 * dismiss or cancel. A tap on a row always ends by dismissing the dialog, whether or not a page
 * was added.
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
import android.view.Display;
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
import com.galnono.common.ResourceIds;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.common.AspectLockedFrameLayout;
import com.galnono.common.common.LiteLimitDialog;
import com.galnono.common.config.LicenseManager;

import java.util.ArrayList;

public class AddDashPageDialog extends AlertDialog
{
	private DashboardActivity activity = null;
	/**
	 * Set to the tapped list position, which indexes ConnectorCatalog.pageClasses directly; -1
	 * until a row is tapped.
	 */
	private int selectedLayout = -1;

	private EditText pageTitle;
	private PageLayoutAdapter pageAdapter;
	
	/**
	 * Read from LicenseManager in onCreate before the adapter is created, so every row already
	 * sees the right value when it is rendered.
	 */
	private boolean licensed = false;
	
	/**
	 * Row position is the index into ConnectorCatalog.pageClasses; getItem and getItemId return
	 * placeholders, so callers resolve rows by position only.
	 */
	public class PageLayoutAdapter extends BaseAdapter
	{
		private Point screenSize = new Point();
		/**
		 * Maps a position to the row view last bound to it; a recycled row's old entry is removed
		 * before it is stored again, so each view sits under at most one position.
		 */
		private SparseArray<View> viewCache;
		
		public PageLayoutAdapter(Context context)
		{
			viewCache = new SparseArray<View>();
			WindowManager lWManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display lDisplay = lWManager.getDefaultDisplay();
			lDisplay.getSize(screenSize);
		}
		
		/**
		 * Depth-first search: a ViewGroup's matching descendants are added before the group itself
		 * is tested. Tags are compared with equals, so only a tag equal to the string matches;
		 * with no match the list is empty.
		 */
		private ArrayList<View> findViewsByTag(ViewGroup parent, String tag)
		{
		    ArrayList<View> resultViews = new ArrayList<View>();
		    for (int i = 0; i < parent.getChildCount(); i++)
		    {
		        View child = parent.getChildAt(i);
		        if (child instanceof ViewGroup)
		        {
		            resultViews.addAll(findViewsByTag((ViewGroup) child, tag));
		        }

		        Object tagObj = child.getTag();
		        if (tagObj != null && tagObj.equals(tag))
		        {
		            resultViews.add(child);
		        }
		    }
		    return resultViews;
		}
		
		@Override
		public int getCount()
		{
			return ConnectorCatalog.pageClasses.size();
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
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View rowView = convertView;
			if (rowView == null)
			{
				// First initialisation
				LayoutInflater lInflater = activity.getLayoutInflater();
				rowView = lInflater.inflate(ResourceIds.LayoutIds.dashpage_listitem, null);
			} else
			{
				// The recycled row still carries its old position, so that mapping is dropped
				// before the row is stored under the new one.
				int lIndex = viewCache.indexOfValue(rowView);
				if (lIndex >= 0)
					viewCache.removeAt(lIndex);
			}
			
			// Resize item : screen height / 3.5
			int lItemHeight = (int) (Math.round((double) screenSize.y / 3.5));
			// For example, a screen 1920 px tall gives 1920 / 3.5 = 548.57, rounded to 549 px per
			// row.
			rowView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, lItemHeight));
			viewCache.put(position, rowView);
			
			// Feed view with layout and description
			AspectLockedFrameLayout alflContainer = (AspectLockedFrameLayout)rowView.findViewById(ResourceIds.ViewIds.alfl);
			// Recycled rows still hold the previous preview; without this, previews would pile up
			// inside the container.
			alflContainer.removeAllViews();
			Resources lRes = activity.getResources();

			try
			{
				// getDeclaredField only finds fields declared on the class itself, not inherited
				// ones. If a field is missing or has the wrong type, the catch below leaves the
				// row with an empty preview and unchanged text.
				int layoutResource = (Integer)ConnectorCatalog.pageClasses.get(position).getDeclaredField("PAGE_LAYOUTRESOURCE").get(null);
				boolean lIFE = (Boolean)ConnectorCatalog.pageClasses.get(position).getDeclaredField("PAGE_IFE").get(null);
				
			    LayoutInflater inflater = activity.getLayoutInflater();
			    View tmpView = inflater.inflate(layoutResource, null);
			    
			    // Disable clickable spacers
			    ArrayList<View> spacers = findViewsByTag((ViewGroup)tmpView, "spacer");
			    for(View spacer : spacers)
			    	spacer.setClickable(false);
				
			    // Add view to aspect locked frame layout
				if(getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
					alflContainer.setAspectRatio(1.3333);
				else
					alflContainer.setAspectRatio(3.0/4.0);
			    tmpView.setBackgroundResource(ResourceIds.DrawableRes.square_border);
				alflContainer.addView(tmpView);
				
				TextView text = (TextView) rowView.findViewById(ResourceIds.ViewIds.text1);
				String desc = lRes.getString(((Integer)ConnectorCatalog.pageClasses.get(position).getDeclaredField("PAGE_DESCRESOURCE").get(null)).intValue());
				// The lite notice is appended only for an unlicensed user and a page whose
				// PAGE_IFE is false; a licensed user sees the plain description.
				if(!licensed && !lIFE)
					desc += lRes.getString(ResourceIds.StringIds.dash_limited);
				// The description strings are parsed as HTML, so markup in them is rendered rather
				// than shown as text.
				text.setText(Html.fromHtml(desc));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	
			return rowView;
		}
		
	}
	
	// Constructor
	public AddDashPageDialog(DashboardActivity a)
	{
		super(a);
		activity = a;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Back and outside taps do nothing; the dialog closes only through the Close button or a
		// tap on a layout.
		setCancelable(false);
		setTitle(activity.getString(ResourceIds.StringIds.dash_addpage));
		setIcon(ResourceIds.DrawableRes.ic_add_circle_outline_black_48dp);
		// pendingRefresh is set here and again on show. It is cleared on dismiss or cancel, and
		// just before a page is added.
		activity.pendingRefresh = true;
		licensed = LicenseManager.getInstance().isLicensed();
		setButton(AlertDialog.BUTTON_NEGATIVE, activity.getResources().getString(ResourceIds.StringIds.menu_close), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		setOnShowListener( new OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialog)
			{
				// Each increment here is matched by a decrement in the dismiss and cancel
				// listeners below.
				activity.incrementPopups();
				activity.pendingRefresh = true;
			}
		});
		setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				activity.decrementPopups();
				activity.pendingRefresh = false;
			}
		});
		setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				activity.decrementPopups();
				activity.pendingRefresh = false;
			}
		});

		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The view must be set before super.onCreate, which builds the AlertDialog content;
		// findViewById only works after that call.
		setView(inflater.inflate(ResourceIds.LayoutIds.dialog_dashpagechooser, null));
		super.onCreate(savedInstanceState);
		
		// Setup dialog
		this.pageTitle = (EditText)this.findViewById(ResourceIds.ViewIds.edit_pagetitle);
		// The default title uses the current page count; with three pages it reads "Page 3".
		pageTitle.setText("Page " + activity.getPages().size());
		
		ListView lv = (ListView) this.findViewById(ResourceIds.ViewIds.listView1);
		pageAdapter = new PageLayoutAdapter(activity);
		lv.setAdapter(pageAdapter);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		 {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				IHUtils.logDebug("IH_AddDashPageDialog", "Selected dash layout " + position);
				
				selectedLayout = position;
				if(selectedLayout >= 0)
				{
					boolean lIFE = false;
			
					try
					{
						// If this lookup fails, lIFE stays false, so an unlicensed user gets the
						// lite dialog for that layout.
						lIFE = (Boolean)ConnectorCatalog.pageClasses.get(selectedLayout).getDeclaredField("PAGE_IFE").get(null);
					}
					catch(Exception e)
					{
						IHUtils.logWarnWithError("IH_AddDashPageDialog", "Could not find field", e);
					}
					
					if(licensed || lIFE)
					{
						activity.pendingRefresh = false;
						// A negative page number skips the refresh and navigation; the dialog is
						// still dismissed below.
						int lPageNumber = activity.addPageForClass(pageTitle.getText().toString(), ConnectorCatalog.pageClasses.get(selectedLayout), true);
						if(lPageNumber >= 0)
						{
							activity.notifyDataChanged();
							activity.goToPage(lPageNumber);
						}
					} else
					{
						// Page type not available in the lite version
						LiteLimitDialog lDiag = new LiteLimitDialog(AddDashPageDialog.this.getContext(), ResourceIds.StringIds.liteversion_pagetype);
						lDiag.show();
					}				
				}
				
				try
				{
					dismiss();
				}
				catch(Exception e)
				{
					IHUtils.logError("IH_AddDashPageDialog", "Could not dismiss dialog", e);
				}
			}
		 }
		);
	}

}
