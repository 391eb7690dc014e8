// Stand-in for the Wearable network of Play services: one phone node and one watch node, both in
// this process. Both use GoogleApiClient; the watch's screens call the Wearable API under its real
// name (Wearable), the phone under the short one (n). A message sent to the phone goes to
// its listener service, which is started when none runs; a message or data item sent to the watch
// goes to the listeners that the watch's screens added. Deliveries come later, on the main thread.
package com.google.android.gms.wearable;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

final class WearableNetwork {

    static final String PHONE_NODE = "phone";
    static final String WATCH_NODE = "watch";
    static final Status SENT = new Status(0);
    /** Status code of a message to a node that isn't connected. */
    static final Status TARGET_NODE_NOT_CONNECTED = new Status(4000);

    private static WearableListenerService sPhoneService;
    private static final List<MessageEvent> sPendingForPhone = new ArrayList<MessageEvent>();
    private static final List<MessageApi.MessageListener> sWatchMessageListeners = new ArrayList<MessageApi.MessageListener>();
    private static final List<DataApi.DataListener> sWatchDataListeners = new ArrayList<DataApi.DataListener>();

    private WearableNetwork() {
    }

    static Node node(final String id) {
        return new Node() {
            @Override
            public String getId() {
                return id;
            }
        };
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /* Watch to phone */

    static synchronized Status toPhone(Context context, final String path, final byte[] data) {
        MessageEvent event = new MessageEvent() {
            public String getPath() {
                return path;
            }

            public byte[] getData() {
                return data;
            }

            public String getSourceNodeId() {
                return WATCH_NODE;
            }
        };
        sPendingForPhone.add(event);
        if (sPhoneService != null && sPhoneService.getApplicationContext() == context.getApplicationContext()) {
            deliverToPhone();
        } else {
            // Play services brings up the app's listener service
            Intent intent = new Intent("com.google.android.gms.wearable.BIND_LISTENER").setPackage(context.getPackageName());
            List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
            if (services.isEmpty()) {
                sPendingForPhone.clear();
                return TARGET_NODE_NOT_CONNECTED;
            }
            intent.setComponent(new ComponentName(services.get(0).serviceInfo.packageName, services.get(0).serviceInfo.name));
            context.startService(intent);
        }
        return SENT;
    }

    private static void deliverToPhone() {
        final WearableListenerService service = sPhoneService;
        final List<MessageEvent> events = new ArrayList<MessageEvent>(sPendingForPhone);
        sPendingForPhone.clear();
        post(new Runnable() {
            @Override
            public void run() {
                for (MessageEvent event : events) {
                    service.onMessageReceived(event);
                }
            }
        });
    }

    static synchronized void serviceCreated(WearableListenerService service) {
        sPhoneService = service;
        if (!sPendingForPhone.isEmpty()) {
            deliverToPhone();
        }
    }

    static synchronized void serviceDestroyed(WearableListenerService service) {
        if (sPhoneService == service) {
            sPhoneService = null;
        }
    }

    /* Phone to watch */

    static synchronized Status toWatch(final String path, final byte[] data) {
        final MessageEvent event = new MessageEvent() {
            public String getPath() {
                return path;
            }

            public byte[] getData() {
                return data;
            }

            public String getSourceNodeId() {
                return PHONE_NODE;
            }
        };
        final List<MessageApi.MessageListener> listeners = new ArrayList<MessageApi.MessageListener>(sWatchMessageListeners);
        post(new Runnable() {
            @Override
            public void run() {
                for (MessageApi.MessageListener listener : listeners) {
                    listener.onMessageReceived(event);
                }
            }
        });
        return SENT;
    }

    static synchronized DataItem putData(PutDataRequest request) {
        final DataItem item = request.toDataItem();
        final DataEvent event = new DataEvent() {
            public DataItem getDataItem() {
                return item;
            }

            public int getType() {
                return 1;
            }
        };
        final List<DataApi.DataListener> listeners = new ArrayList<DataApi.DataListener>(sWatchDataListeners);
        post(new Runnable() {
            @Override
            public void run() {
                for (DataApi.DataListener listener : listeners) {
                    listener.onDataChanged(new DataEventBuffer() {
                        public Iterator<DataEvent> iterator() {
                            return Collections.singletonList(event).iterator();
                        }
                    });
                }
            }
        });
        return item;
    }

    static synchronized void listen(MessageApi.MessageListener listener, boolean add) {
        sWatchMessageListeners.remove(listener);
        if (add) {
            sWatchMessageListeners.add(listener);
        }
    }

    static synchronized void listen(DataApi.DataListener listener, boolean add) {
        sWatchDataListeners.remove(listener);
        if (add) {
            sWatchDataListeners.add(listener);
        }
    }
}
