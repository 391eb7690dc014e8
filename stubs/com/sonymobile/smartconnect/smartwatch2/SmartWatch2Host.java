// Host stand-in: the Sony SmartConnect host application with one SmartWatch 2 connected (a
// 220x176 display and an accelerometer). It asks the extensions to register, starts a registered
// extension's control and sends it the watch's clicks, as the host's broadcasts; it keeps the
// registration and what the extension shows on the watch (layout, texts, images, list),
// which reaches it as the Control API's intents through ControlExtension.
package com.sonymobile.smartconnect.smartwatch2;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;

import com.sonyericsson.extras.liveware.extension.util.registration.DeviceInfo;
import com.sonyericsson.extras.liveware.extension.util.registration.DisplayInfo;
import com.sonyericsson.extras.liveware.extension.util.registration.HostApplicationInfo;
import com.sonyericsson.extras.liveware.extension.util.sensor.AccessorySensor;
import com.sonyericsson.extras.liveware.extension.util.sensor.AccessorySensorType;

import java.util.Collections;

public class SmartWatch2Host {

    public static final String PACKAGE = "com.sonymobile.smartconnect.smartwatch2";
    private static final String CONTROL = "com.sonyericsson.extras.aef.control.";

    /** The host that runs now, if any. */
    private static SmartWatch2Host sRunning;

    private final Context mContext;
    private final HostApplicationInfo mInfo = new HostApplicationInfo(Collections.singletonList(
            new DeviceInfo(Collections.singletonList(new DisplayInfo(220, 176)),
                    Collections.singletonList(new AccessorySensor(new AccessorySensorType("Accelerometer"))))));
    private ContentValues mRegistration;
    private boolean mControlRunning;
    // What the watch shows
    private int mLayout;
    private final SparseArray<String> mTexts = new SparseArray<String>();
    private final SparseArray<String> mImages = new SparseArray<String>();
    private int mListReference = -1;
    private int mListCount;
    private final SparseArray<Bundle> mListItems = new SparseArray<Bundle>();

    private SmartWatch2Host(Context context) {
        mContext = context.getApplicationContext();
    }

    /** Starts the host application (the one host here). */
    public static SmartWatch2Host start(Context context) {
        sRunning = new SmartWatch2Host(context);
        return sRunning;
    }

    /** The running host of that package, or null. */
    public static SmartWatch2Host get(String packageName) {
        return PACKAGE.equals(packageName) ? sRunning : null;
    }

    public HostApplicationInfo getHostApplicationInfo() {
        return mInfo;
    }

    /* Host to extension: the host's broadcasts */

    private void send(String action, Intent intent) {
        intent.setAction(action);
        intent.putExtra("aha_package_name", PACKAGE);
        intent.setPackage(mRegistration != null ? mRegistration.getAsString("packageName") : mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }

    /** Asks the extensions to register, as the host does when the watch connects. */
    public void requestRegistration() {
        send("com.sonyericsson.extras.liveware.aef.registration.EXTENSION_REGISTER_REQUEST", new Intent());
    }

    /** The user opens the registered extension on the watch. */
    public void startControl() {
        if (mRegistration == null) {
            throw new IllegalStateException("No extension registered");
        }
        mControlRunning = true;
        send(CONTROL + "START", new Intent());
        send(CONTROL + "RESUME", new Intent());
    }

    /** The user taps a row of the list shown. */
    public void clickListItem(int position) {
        Intent intent = new Intent();
        intent.putExtra("layout_reference", mListReference);
        intent.putExtra("list_item_position", position);
        intent.putExtra("list_item_id", mListItems.get(position).getInt("list_item_id"));
        intent.putExtra("click_type", 0);
        intent.putExtra("list_item_layout_reference", -1);
        send(CONTROL + "LIST_ITEM_CLICK", intent);
    }

    /** The user taps a view of the layout shown. */
    public void clickObject(int layoutReference) {
        Intent intent = new Intent();
        intent.putExtra("layout_reference", layoutReference);
        intent.putExtra("click_type", 0);
        send(CONTROL + "OBJECT_CLICK_EVENT", intent);
    }

    /* Extension to host */

    /** An extension registers, with its registration values. */
    public void register(ContentValues values) {
        mRegistration = values;
    }

    /** An intent of the Control API sent by the extension. */
    public void receive(Intent intent) {
        String action = intent.getAction().substring(CONTROL.length());
        int ref = intent.getIntExtra("layout_reference", -1);
        if (action.equals("PROCESS_LAYOUT")) {
            mLayout = intent.getIntExtra("data_xml_layout", 0);
            mTexts.clear();
            mImages.clear();
            mListReference = -1;
            mListCount = 0;
            mListItems.clear();
            Parcelable[] data = intent.getParcelableArrayExtra("layout_data");
            for (int i = 0; data != null && i < data.length; i++) {
                show((Bundle) data[i], mTexts, mImages);
            }
        } else if (action.equals("SEND_TEXT")) {
            mTexts.put(ref, intent.getStringExtra("text_from extension"));
        } else if (action.equals("SEND_IMAGE")) {
            mImages.put(ref, intent.hasExtra("data_uri") ? intent.getStringExtra("data_uri") : "bitmap");
        } else if (action.equals("LIST_COUNT") || action.equals("LIST_REFERESH_REQUEST")) {
            mListReference = ref;
            mListCount = intent.getIntExtra("list_count", mListCount);
            mListItems.clear();
            // the watch shows the rows: it asks for each of them
            for (int i = 0; i < mListCount; i++) {
                Intent request = new Intent();
                request.putExtra("layout_reference", ref);
                request.putExtra("list_item_position", i);
                send(CONTROL + "LIST_REQUEST_ITEM", request);
            }
        } else if (action.equals("LIST_ITEM")) {
            mListItems.put(intent.getIntExtra("list_item_position", -1), intent.getExtras());
        } else if (action.equals("CLEAR_DISPLAY")) {
            mTexts.clear();
            mImages.clear();
        } else if (action.equals("STOP_REQUEST") && mControlRunning) {
            mControlRunning = false;
            send(CONTROL + "PAUSE", new Intent());
            send(CONTROL + "STOP", new Intent());
        }
    }

    private static void show(Bundle data, SparseArray<String> texts, SparseArray<String> images) {
        int ref = data.getInt("layout_reference", -1);
        if (data.containsKey("text_from extension")) {
            texts.put(ref, data.getString("text_from extension"));
        }
        if (data.containsKey("data_uri")) {
            images.put(ref, data.getString("data_uri"));
        }
    }

    /* What the watch shows */

    public ContentValues getRegistration() {
        return mRegistration;
    }

    public int getLayout() {
        return mLayout;
    }

    public String getText(int layoutReference) {
        return mTexts.get(layoutReference);
    }

    public String getImage(int layoutReference) {
        return mImages.get(layoutReference);
    }

    public int getListCount() {
        return mListCount;
    }

    /** The text of a view of a list row, or null while the extension hasn't sent the row. */
    public String getListItemText(int position, int layoutReference) {
        Bundle item = mListItems.get(position);
        if (item == null) {
            return null;
        }
        SparseArray<String> texts = new SparseArray<String>();
        Parcelable[] data = item.getParcelableArray("layout_data");
        for (int i = 0; data != null && i < data.length; i++) {
            show((Bundle) data[i], texts, new SparseArray<String>());
        }
        return texts.get(layoutReference);
    }
}
