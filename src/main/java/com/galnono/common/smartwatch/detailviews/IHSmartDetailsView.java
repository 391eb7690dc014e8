/*
 * Base for the watch detail screens of one device. A subclass supplies its layout id and fills the
 * layout in startView and updateView. Observer notifications are posted to a Handler, so
 * updateView runs on the thread that built the view. It also offers a temporary list-selection
 * screen: makeListSelection shows a sublist and the watch asks for rows through onRequestListItem.
 * A row click passes that row's id to onSubListSelection and restores the detail screen with
 * startView.
 */
package com.galnono.common.smartwatch.detailviews;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.galnono.common.analytics.AnalyticsTracker;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds.LayoutIds;
import com.galnono.common.ResourceIds.ViewIds;
import com.galnono.common.smartwatch.IHListControl;
import com.sonyericsson.extras.liveware.extension.util.control.ControlListItem;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public abstract class IHSmartDetailsView implements Observer
{
	
	/**
	 * One choice for makeListSelection: id is what onSubListSelection receives, name is the row
	 * caption, and icon, when not null, is an image file path decoded for the row.
	 */
	public class Sw2DetailSelectItem
	{
		public String id;
		public String name;
		public String icon;
		
		public Sw2DetailSelectItem(String id, String name)
		{
			this(id, name, null);
		}
		
		public Sw2DetailSelectItem(String id, String name, String icon)
		{
			this.id = id;
			this.name = name;
			this.icon = icon;
		}
	}
	

    /**
	 * Debug tag.
	 */
	private static final String TAG = "IH_IHSmartDetailsView";
	
	/**
	 * Reference towards extension.
	 */
	protected IHListControl mExtension = null;
	
	/**
	 * Device for which we are building this view.
	 */
	public IHDevice mDevice = null;
	
	/**
	 * List elements.
	 */
	private ArrayList<ControlListItem> mListContent = null;
	/**
	 * Parallel to mListContent: the id at index i belongs to the row at position i. Both lists are
	 * null until makeListSelection and again after a row click.
	 */
	private ArrayList<String> mListIds = null;
	/**
	 * True while the sublist is showing; onBackKey uses it to decide whether back closes the list
	 * or is left to the caller.
	 */
	private boolean mSelectionMode = false;
	
	/**
	 * Constructor.
	 */
	public IHSmartDetailsView(IHDevice dev, IHListControl parent)
	{
	    // Handler's no-argument constructor binds to the current thread's Looper, so the view must
	    // be built on a thread that has one.
	    mUpdateHandler = new UpdateHandler(this);
		mExtension = parent;
		mDevice = dev;
	}
	
	/**
	 * Method which returns the device layout ID.
	 */
	public abstract int getLayoutId();
	
    /**
     * Handle updates to object.
     */
    public void updateView()
    {
        // Nothing for now
    }

    /**
     * Handle events from object. (List version)
     */
    public void onListItemClick(ControlListItem listItem, int layoutRef, int clickType)
    {
        if (mListIds != null && listItem != null)
        {
            // listItemPosition is the index createItem gave the row, so it selects the matching
            // id. The watch vibrates only when an id is found.
            String id = mListIds.get(listItem.listItemPosition);
            if (id != null)
            {
                mExtension.vibrateWatch();
                onSubListSelection(id);
            }
        }
        
        // Close list.
        mSelectionMode = false;
        if (mListContent != null)
        {
            mListContent.clear();
            mListContent = null;
        }
        if (mListIds != null)
        {
        	mListIds.clear();
        	mListIds = null;
        }
        
        // Whatever was clicked, the list state is dropped and startView redraws the detail layout.
        startView();
    }
    
    public void onRequestListItem(int layoutRef, int listItemPosition)
    {
        if (layoutRef != -1 && listItemPosition != -1)
        {
            // Requests for other views, for positions past the list, or after the list was cleared
            // are ignored.
            if (layoutRef == ViewIds.sublistView && mListContent != null && listItemPosition < mListContent.size())
            {
                ControlListItem listItem = mListContent.get(listItemPosition);
                if (listItem != null)
                {
                    mExtension.ihSendListItem(listItem);
                }
            }
        }
    }
    
    public void onSubListSelection(String itemId)
    {
        // Nothing for now
    }

    /**
     * Handle events from object. (View version)
     */
    public boolean onObjectClick(int layoutRef, int clickType)
    {
        // Nothing for now
        return false;
    }
    
    public boolean onBackKey()
    {
    	// For list selection mode
    	if (mSelectionMode)
    	{
    		mSelectionMode = false;
    		// startView is needed to restore the detail screen, because the sublist replaced its
    		// layout.
    		startView();
    		return true;
    	}
    	else
    	{
    		return false;
    	}
    }

    public boolean onSwipe(int swipeDirection)
    {
        return false;
    }
    
    public void startView()
    {
        AnalyticsTracker.getInstance().trackWatchViewDetails(mDevice);
    }

    public abstract void stopView();
    
    @Override
    public void update(Observable observable, Object data)
    {
        // update only posts a message; handleMessage then calls updateView on the Handler's
        // thread, whichever thread sent the notification.
        mUpdateHandler.sendMessage(new Message());
    }
    
    UpdateHandler mUpdateHandler;
    
    private static class UpdateHandler extends Handler
    {
        /**
         * A weak reference, so a queued message does not keep a discarded view alive; once the
         * reference is cleared the message is dropped.
         */
        private final WeakReference<Object> mView;
        
        UpdateHandler(IHSmartDetailsView view)
        {
            mView = new WeakReference<Object>(view);
        }

        @Override
        public void handleMessage(Message msg)
        {
            IHSmartDetailsView view = (IHSmartDetailsView) mView.get();
            if (view != null)
            {
                view.handleMessage(msg);
            }
        }
    }

    protected void handleMessage(Message msg)
    {
        updateView();
    }
    
    protected void makeListSelection(String title, ArrayList<Sw2DetailSelectItem> items)
    {
        mListContent = new ArrayList<ControlListItem>();
        mListIds = new ArrayList<String>();
        mSelectionMode = true;
        int i = 0;
        for (Sw2DetailSelectItem it : items)
        {
            mListIds.add(it.id);
            
            if (it.icon != null)
            {
            	mListContent.add(createItem(i, i, it.name, null, it.icon));
            }
            else
            {
	            mListContent.add(createItem(i, i, it.name, null, null));
            }
            i++;
        }
        
        // The sublist layout gets no initial data; the row count tells the watch how many rows to
        // request through onRequestListItem.
        mExtension.ihShowLayout(LayoutIds.smartwatch2_sublist, null);
        mExtension.ihSendListCount(ViewIds.sublistView, mListContent.size());
        mExtension.ihSendText(ViewIds.title, title);
    }
    
    private ControlListItem createItem(int listItemId, int listItemPosition, String caption, String description, String icon)
    {
    	ControlListItem ret = new ControlListItem();
        ret.listItemId = listItemId;
        ret.listItemPosition = listItemPosition;
        ret.layoutReference = ViewIds.sublistView;
        ret.dataXmlLayout = LayoutIds.smartwatch2_listitem_simple;
		// One bundle for the caption, plus a second for the icon only when a path is given.
		ret.layoutData = new Bundle[(icon != null ? 2 : 1)];
		
		// Caption text
		Bundle b0 = new Bundle();
		b0.putInt("layout_reference", ViewIds.notificationHeader);
		b0.putString("text_from extension", caption);
		ret.layoutData[0] = b0;
        
		// If we have an icon, put it in
		if (icon != null)
		{
			// If the file cannot be decoded, decodeFile returns null and compress throws; the
			// catch keeps the row with a null second bundle.
			try {
		        Bitmap bm = decodeSampledBitmapFromFile(icon, 32, 32);
		        
		        // Converting bitmp to byteBuffer
		        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		        bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
		        byte[] bmpByteBuffer = stream.toByteArray();
				IHUtils.logDebug(TAG, "Decoded bitmap is " + bmpByteBuffer.length + " bytes");
		        Bundle b1 = new Bundle();
				b1.putInt("layout_reference", ViewIds.notificationIcon);
				b1.putByteArray("data", bmpByteBuffer);
				
				ret.layoutData[1] = b1;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return ret;
    }
    
    /**
     * Example: a 256x128 image with 32x32 requested gives a height ratio of 4 and a width ratio of
     * 8, so 4 is used; an image that fits within 32x32 keeps 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int rw, int rh)
    {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > rh || width > rw) {

            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / rh);
            final int widthRatio = Math.round((float) width / rw);
            
            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }
    
    private static Bitmap decodeSampledBitmapFromFile(String filename,
            int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass only fills outWidth and outHeight without allocating pixels; the second pass
        // decodes at the chosen sample size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filename, options);
    }

}
