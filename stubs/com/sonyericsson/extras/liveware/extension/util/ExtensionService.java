// Stand-in for the Sony SmartWatch extension utils (ExtensionService): the service base class of an
// extension. It takes the host application's intents (registration request, control life cycle,
// the watch's key, swipe, click, list and menu events), registers the extension with the
// host when the host's watch suits it, and runs one control per host.
package com.sonyericsson.extras.liveware.extension.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.sonyericsson.extras.liveware.extension.util.control.ControlListItem;
import com.sonyericsson.extras.liveware.extension.util.control.ControlObjectClickEvent;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationAdapter;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;
import com.sonymobile.smartconnect.smartwatch2.SmartWatch2Host;

import java.util.HashMap;
import java.util.Map;

public abstract class ExtensionService extends Service {

    private static final String REGISTRATION = "com.sonyericsson.extras.liveware.aef.registration.";
    private static final String CONTROL = "com.sonyericsson.extras.aef.control.";

    protected final String mExtensionKey;

    private final Map<String, ControlExtension> mControls = new HashMap<String, ControlExtension>();

    public ExtensionService(String extensionKey) {
        mExtensionKey = extensionKey;
    }

    public abstract ControlExtension createControlExtension(String hostAppPackageName);

    protected abstract RegistrationInformation getRegistrationInformation();

    /**
     * The library uses this to decide whether the service keeps running while a watch is
     * connected; this stub never calls it, and every start returns START_NOT_STICKY.
     */
    protected abstract boolean keepRunningWhenConnected();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            handle(intent.getAction(), intent, intent.getStringExtra("aha_package_name"));
        }
        return START_NOT_STICKY;
    }

    private void handle(String action, Intent intent, String host) {
        if (action.equals(REGISTRATION + "EXTENSION_REGISTER_REQUEST")
                || action.equals(REGISTRATION + "ACCESSORY_CONNECTION")) {
            RegistrationInformation info = getRegistrationInformation();
            SmartWatch2Host hostApp = SmartWatch2Host.get(host);
            if (hostApp != null && info.isSupportedControlAvailable(this, RegistrationAdapter.getHostApplication(this, host))) {
                hostApp.register(info.getExtensionRegistrationConfiguration());
            }
            return;
        }
        if (action.equals(CONTROL + "START")) {
            ControlExtension control = createControlExtension(host);
            mControls.put(host, control);
            control.onStart();
            return;
        }
        ControlExtension control = mControls.get(host);
        if (control == null) {
            return;
        }
        if (action.equals(CONTROL + "RESUME")) {
            control.onResume();
        } else if (action.equals(CONTROL + "PAUSE")) {
            control.onPause();
        } else if (action.equals(CONTROL + "STOP")) {
            control.onStop();
            control.onDestroy();
            mControls.remove(host);
        } else if (action.equals(CONTROL + "KEY_EVENT")) {
            control.onKey(intent.getIntExtra("event_type", 0), intent.getIntExtra("key_code", 0),
                    intent.getLongExtra("timestamp", 0));
        } else if (action.equals(CONTROL + "SWIPE_EVENT")) {
            control.onSwipe(intent.getIntExtra("swipe_direction", 0));
        } else if (action.equals(CONTROL + "OBJECT_CLICK_EVENT")) {
            control.onObjectClick(new ControlObjectClickEvent(intent.getIntExtra("click_type", 0),
                    intent.getIntExtra("layout_reference", -1)));
        } else if (action.equals(CONTROL + "LIST_REQUEST_ITEM")) {
            control.onRequestListItem(intent.getIntExtra("layout_reference", -1),
                    intent.getIntExtra("list_item_position", -1));
        } else if (action.equals(CONTROL + "LIST_ITEM_CLICK")) {
            ControlListItem item = new ControlListItem();
            item.layoutReference = intent.getIntExtra("layout_reference", -1);
            item.listItemId = intent.getIntExtra("list_item_id", -1);
            item.listItemPosition = intent.getIntExtra("list_item_position", -1);
            control.onListItemClick(item, intent.getIntExtra("click_type", 0),
                    intent.getIntExtra("list_item_layout_reference", -1));
        } else if (action.equals(CONTROL + "MENU_ITEM_SELECTED")) {
            control.onMenuItemSelected(intent.getIntExtra("menu_item_id", -1));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
