// Stand-in for the Sony SmartWatch extension utils (ControlExtension): base class of a
// watch screen control. Its callbacks do nothing unless overridden; what it sends to the watch
// goes, as the Control API's intents, to the host application stand-in when that host runs.
package com.sonyericsson.extras.liveware.extension.util.control;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils;
import com.sonymobile.smartconnect.smartwatch2.SmartWatch2Host;

public class ControlExtension {

    static final String CONTROL = "com.sonyericsson.extras.aef.control.";

    protected final Context mContext;
    protected final String mHostAppPackageName;

    public ControlExtension(Context context, String hostAppPackageName) {
        mContext = context;
        mHostAppPackageName = hostAppPackageName;
    }

    // Sending to the watch, through the host application.

    protected void sendToHostApp(Intent intent) {
        intent.putExtra("aea_package_name", mContext.getPackageName());
        intent.setPackage(mHostAppPackageName);
        // The library broadcasts this intent to the host package; this stub hands it directly to
        // the in-process SmartWatch2Host and drops it when that host isn't running.
        SmartWatch2Host host = SmartWatch2Host.get(mHostAppPackageName);
        if (host != null) {
            host.receive(intent);
        }
    }

    protected void sendImage(int layoutReference, int resourceId) {
        Intent intent = new Intent(CONTROL + "SEND_IMAGE");
        intent.putExtra("layout_reference", layoutReference);
        intent.putExtra("data_uri", ExtensionUtils.getUriString(mContext, resourceId));
        sendToHostApp(intent);
    }

    protected void sendListItem(ControlListItem item) {
        Intent intent = new Intent(CONTROL + "LIST_ITEM");
        intent.putExtra("layout_reference", item.layoutReference);
        intent.putExtra("data_xml_layout", item.dataXmlLayout);
        intent.putExtra("list_item_id", item.listItemId);
        intent.putExtra("list_item_position", item.listItemPosition);
        if (item.layoutData != null) {
            intent.putExtra("layout_data", item.layoutData);
        }
        sendToHostApp(intent);
    }

    protected void sendListPosition(int layoutReference, int position) {
        Intent intent = new Intent(CONTROL + "LIST_MOVE");
        intent.putExtra("layout_reference", layoutReference);
        intent.putExtra("list_item_position", position);
        sendToHostApp(intent);
    }

    protected void setScreenState(int state) {
        Intent intent = new Intent(CONTROL + "SET_SCREEN_STATE");
        intent.putExtra("screen_state", state);
        sendToHostApp(intent);
    }

    protected void showLayout(int layoutId, Bundle[] layoutData) {
        Intent intent = new Intent(CONTROL + "PROCESS_LAYOUT");
        intent.putExtra("data_xml_layout", layoutId);
        if (layoutData != null) {
            intent.putExtra("layout_data", layoutData);
        }
        sendToHostApp(intent);
    }

    protected void showMenu(Bundle[] menuItems) {
        Intent intent = new Intent(CONTROL + "MENU_SHOW");
        intent.putExtra("menu_items", menuItems);
        sendToHostApp(intent);
    }

    protected void startVibrator(int onDuration, int offDuration, int repeats) {
        Intent intent = new Intent(CONTROL + "VIBRATE");
        intent.putExtra("on_duration", onDuration);
        intent.putExtra("off_duration", offDuration);
        intent.putExtra("repeats", repeats);
        sendToHostApp(intent);
    }

    // Events from the watch.

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onKey(int action, int keyCode, long timeStamp) {
    }

    public void onListItemClick(ControlListItem listItem, int clickType, int itemLayoutReference) {
    }

    public void onMenuItemSelected(int menuItem) {
    }

    public void onObjectClick(ControlObjectClickEvent event) {
    }

    public void onRequestListItem(int layoutReference, int listItemPosition) {
    }

    public void onSwipe(int direction) {
    }

    public void onTouch(ControlTouchEvent event) {
    }
}
