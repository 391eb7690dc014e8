// Stand-in for the Sony SmartWatch extension utils (ControlExtension): base class of a
// watch screen control. Its callbacks do nothing unless overridden; the Sony host application
// can't run here, so what is sent to the watch goes nowhere.
package com.sonyericsson.extras.liveware.extension.util.control;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class ControlExtension {

    protected final Context mContext;
    protected final String mHostAppPackageName;

    public ControlExtension(Context context, String hostAppPackageName) {
        mContext = context;
        mHostAppPackageName = hostAppPackageName;
    }

    // Sending to the watch: no host application here, so these do nothing.

    protected void sendToHostApp(Intent intent) {
    }

    protected void sendImage(int layoutReference, int resourceId) {
    }

    protected void sendListItem(ControlListItem item) {
    }

    protected void sendListPosition(int layoutReference, int position) {
    }

    protected void setScreenState(int state) {
    }

    protected void showLayout(int layoutId, Bundle[] layoutData) {
    }

    protected void showMenu(Bundle[] menuItems) {
    }

    protected void startVibrator(int onDuration, int offDuration, int repeats) {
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
