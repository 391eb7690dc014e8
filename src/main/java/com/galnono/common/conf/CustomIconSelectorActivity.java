/*
 * Lets the user pick gallery images as custom off, middle and on icons, either for a device list
 * entry or for a dashboard widget, named by the "deviceId" or "widgetId" intent extra. onCreate
 * reads the extras, wires each of the three image views to startPickerForCode with its own request
 * code and shows the current icons. onActivityResult maps the request code back to a state, scales
 * and saves the picked image through IHUtils, deletes the temporary copy and reloads the three
 * views. When both extras are present, loading shows the device icons but saving writes the widget
 * icon.
 */
package com.galnono.common.conf;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.activities.BaseActivity;
import com.galnono.common.common.BitmapUtils;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;

import java.io.File;

public class CustomIconSelectorActivity extends BaseActivity
{
    private static final String TAG = "IH_CustomIconSelectorActivity";
    /**
     * Request codes for the picker; onActivityResult maps 160 to state 0, 162 to state 1 and 161
     * to state 2.
     */
    private static final int RESTAG_OFF = 160;
    private static final int RESTAG_ON = 161;
    private static final int RESTAG_MIDDLE = 162;

    private IHMain mIHm;
    /**
     * Both stay null when the extras are missing, and then no icon is loaded and no picked image
     * is saved.
     */
    private String widgetId = null;
    private String deviceId = null;

    private ImageView image_off;
    private ImageView image_middle;
    private ImageView image_on;


    // Icon states: 0 = off, 1 = middle, 2 = on
    private void loadCurrentImages()
    {
        // A device id takes precedence over a widget id, and any state with no existing file shows
        // the add placeholder.
        boolean isDeviceIcons = deviceId != null;
        if (isDeviceIcons)
        {
            // uriFromFile turns a null or nonexistent file into null, which makes loadImageInto
            // fall back to the placeholder.
            loadImageInto(image_off, uriFromFile(IHUtils.findListIconFile(this, deviceId, 0)));
            loadImageInto(image_middle, uriFromFile(IHUtils.findListIconFile(this, deviceId, 1)));
            loadImageInto(image_on, uriFromFile(IHUtils.findListIconFile(this, deviceId, 2)));
        }
        else if (widgetId != null)
        {
            loadImageInto(image_off, IHUtils.getDashIconUri(this, widgetId, 0));
            loadImageInto(image_middle, IHUtils.getDashIconUri(this, widgetId, 1));
            loadImageInto(image_on, IHUtils.getDashIconUri(this, widgetId, 2));
        }
    }

    private void loadImageInto(ImageView image, Uri uri)
    {
        // Stays false unless an existing file was decoded, which covers both a null uri and a path
        // with no file behind it.
        boolean setImage = false;

        if (uri != null)
        {
            File file = new File(uri.getPath());
            if (file.exists())
            {
                Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
                image.setImageBitmap(bmp);
                // The activity result becomes OK as soon as any existing icon file is displayed,
                // including during the first load in onCreate.
                setResult(RESULT_OK);
                setImage = true;
            }
        }
        if (!setImage)
        {
            // Use + icon
            image.setImageResource(R.drawable.image_add);
        }
    }


    private void startPickerForCode(int resultCode)
    {
        // Only the middle and on pickers need the off icon to exist first; the off picker always
        // opens.
        if (resultCode == RESTAG_MIDDLE || resultCode == RESTAG_ON)
        {
            // Require default icon to be set first
            if (deviceId != null && IHUtils.getListIconFile(this, deviceId, 0) == null)
            {
                Toast.makeText(this, "You first have to set a custom image for default icon", Toast.LENGTH_LONG).show();
                return;
            }
            if (widgetId != null && IHUtils.getDashIconUri(this, widgetId, 0) == null)
            {
                Toast.makeText(this, "You first have to set a custom image for default icon", Toast.LENGTH_LONG).show();
                return;
            }
        }

        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        // If no installed app handles an image ACTION_PICK, the exception is caught, logged and
        // reported with a toast instead of crashing the activity.
        try
        {
            startActivityForResult(intent, resultCode);
        }
        catch (ActivityNotFoundException anfe)
        {
            IHUtils.logError(TAG, "No image picker activity found", anfe);
            Toast.makeText(this, R.string.msg_noimagepicker, Toast.LENGTH_LONG).show();
        }
    }

    private Uri uriFromFile(File f)
    {
        if (f != null && f.exists())
        {
            return Uri.fromFile(f);
        }
        return null;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        IHUtils.logDebug (TAG, "onActivityResult " + requestCode + " - " + resultCode);
        // Other request codes, cancelled picks and results without data are ignored entirely, so
        // nothing is reloaded and the superclass is not called.
        if ((requestCode == RESTAG_OFF || requestCode == RESTAG_ON || requestCode == RESTAG_MIDDLE)
            && data != null && (resultCode  == RESULT_OK))
        {
            // State 0 is the default, which is the value RESTAG_OFF needs.
            int state = 0;
            if (requestCode == RESTAG_ON)
            {
                state = 2;
            }
            else if (requestCode == RESTAG_MIDDLE)
            {
                state = 1;
            }

            Uri image = data.getData();
            // The picked content is copied to a temporary file because both the decode and
            // adjustForFile below work from a file path.
            File temp = IHUtils.copyUriToTempFile(this, image);
            Bitmap bmp = null;
            try
            {
                IHUtils.logDebug(TAG, "Scaled bitmap result = " + bmp);

                if (widgetId != null)  // Dashboard widget icon
                {
                    // Widget icons are decoded from the temporary copy to fit 256 by 256, with the
                    // quality flag taken from the main object.
                    Bitmap bmpImage = IHUtils.decodeSampledBitmapFile(this, temp, 256, 256, mIHm.isCustomIconsHighQuality);
                    bmp = BitmapUtils.adjustForFile(temp.getAbsolutePath(), bmpImage);
                    if (bmp != null)
                    {
                        IHUtils.saveDashIcon(this, bmp, widgetId, state);
                    }
                }
                else if (deviceId != null)  // Device list icon
                {
                    // The device icon size is 128 pixels unless the current device activity shows
                    // a list line; then it takes that line's height, so a 96-pixel row gives a
                    // 96-pixel square.
                    int destSize = 128;
                    if (mIHm.getCurrentIHDevActivity() != null)
                    {
                        View iv = mIHm.getCurrentIHDevActivity().findViewById(R.id.widget_list_line);
                        if (iv != null)
                        {
                            destSize = iv.getHeight();
                        }
                    }
                    
                    // This decode reads the original picked uri, while adjustForFile still reads
                    // the temporary copy's path.
                    Bitmap bmpImage = IHUtils.decodeSquareBitmap(this, image, destSize, mIHm.isCustomIconsHighQuality);
                    bmp = BitmapUtils.adjustForFile(temp.getAbsolutePath(), bmpImage);

                    if (bmp != null)
                    {
                        IHUtils.saveIconBitmap(this, bmp, deviceId, state);
                    }
                }
                // The bitmap is recycled once saved, because its pixels are not used after
                // saveDashIcon or saveIconBitmap returns.
                if (bmp != null)
                {
                    bmp.recycle();
                }
                IHUtils.logDebug(TAG, "Generate dash widget icon result");
            }
            catch (Exception e)
            {
                IHUtils.logError(TAG, "Exception while configuring dash widget custom icon", e);
                Toast.makeText(this, "Could not use the selected image", Toast.LENGTH_LONG).show();
            }
            // The temporary copy is deleted whether or not saving succeeded.
            if (temp != null)
            {
                temp.delete();
            }

            // Reloading shows the newly saved icon, and can also set the activity result to OK.
            this.loadCurrentImages();
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            // If the intent has no extras, the resulting exception is caught and logged, and both
            // ids stay null.
            widgetId = getIntent().getExtras().getString("widgetId");
            deviceId = getIntent().getExtras().getString("deviceId");
        }
        catch (Exception e)
        {
            IHUtils.logError(TAG, "Error : no extra for widgetId/deviceId", e);
        }

        GalnoNoApplication ihApp = (GalnoNoApplication) getApplicationContext();
        mIHm = ihApp.getIhMain();

        setContentView(R.layout.activity_customiconselector);
        setTitle(R.string.button_pickgallery);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setIcon(R.drawable.ic_image_black_48dp);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
        
        image_off = (ImageView)findViewById(R.id.img_off);
        image_off.setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    startPickerForCode(RESTAG_OFF);
                }
            }
        );
        image_on = (ImageView)findViewById(R.id.img_on);
        image_on.setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    startPickerForCode(RESTAG_ON);
                }
            }
        );
        image_middle = (ImageView)findViewById(R.id.img_middle);
        image_middle.setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    startPickerForCode(RESTAG_MIDDLE);
                }
            }
        );
        // The current icons are shown only after all three views are found and wired.
        this.loadCurrentImages();
    }
}
