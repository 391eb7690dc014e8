/*
 * Screen listing the events of one DevEvents device. onCreate resolves the device from the "devid"
 * extra through the application's IHMain, sets up the toolbar and the empty view, and fills the
 * list; onResume registers as the device's Observer and refills, onPause unregisters and removes
 * any pending refresh. Each notification posts the refresher Runnable to a main-thread Handler,
 * which rebuilds the adapter from the device's available values.
 */
package com.galnono.common.widgets;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galnono.common.CustomAction;
import com.galnono.common.R;
import com.galnono.common.activities.BaseActivity;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.devices.DevEvents;
import com.galnono.common.devices.IHDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Lists the events of a DevEvents device (extra "devid": its unique id), newest as the connector
 * gives them, and follows the device while shown.
 */
public class EventsActivity extends BaseActivity implements Observer {

    private DevEvents device = null;
    private ListView list;
    /**
     * Bound to the main Looper, so refreshes requested from other threads touch the ListView on
     * the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            fillList();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a "devid" extra, or for an unknown or other device, the list stays empty
        String devID = getIntent().getStringExtra("devid");
        if (devID != null) {
            IHDevice dev = ((GalnoNoApplication) getApplicationContext()).getIhMain().findDeviceFromUniqueID(devID);
            if (dev instanceof DevEvents) {
                device = (DevEvents) dev;
                setTitle(device.getName());
            }
        }

        setContentView(R.layout.activity_events);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        list = (ListView) findViewById(R.id.events_list);
        list.setEmptyView(findViewById(R.id.events_empty));
        // First fill; onResume runs right after, registers for changes and fills again.
        fillList();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (device != null) {
            device.addObserver(this);
            fillList();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (device != null) {
            device.deleteObserver(this);
        }
        // Removes a refresh posted but not yet run, so the list is not rebuilt while paused.
        handler.removeCallbacks(refresher);
    }

    /** Device notifications may come from any thread. */
    @Override
    public void update(Observable observable, Object data) {
        // Several notifications before the main thread runs may post the refresher several times;
        // each run rebuilds the whole list.
        handler.post(refresher);
    }

    private void fillList() {
        List<CustomAction> events = new ArrayList<CustomAction>();
        // A null device or a null map gives an empty list, and the empty view shows instead.
        if (device != null && device.getAvailableValues() != null) {
            // Order follows the iteration order of the map's values().
            events.addAll(device.getAvailableValues().values());
        }
        // A new adapter replaces the old one on each fill rather than updating it in place.
        list.setAdapter(new EventAdapter(events));
    }

    /** Two lines per event: its name, then its subtitle and duration. */
    private class EventAdapter extends ArrayAdapter<CustomAction> {

        EventAdapter(List<CustomAction> events) {
            // text1 is the field the base adapter fills with the item's toString(); getView then
            // writes the smart name over it.
            super(EventsActivity.this, android.R.layout.simple_list_item_2, android.R.id.text1, events);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            CustomAction event = getItem(position);
            ((TextView) row.findViewById(android.R.id.text1)).setText(event.getSmartName(getContext()));

            StringBuilder second = new StringBuilder();
            if (event.getSubtitle() != null) {
                second.append(event.getSubtitle());
            }
            // Example: subtitle "Door" and duration "5 min" give "Door - 5 min"; with no subtitle
            // just "5 min"; an empty duration adds nothing.
            if (event.getDuration() != null && event.getDuration().length() > 0) {
                if (second.length() > 0) {
                    second.append(" - ");
                }
                second.append(event.getDuration());
            }
            ((TextView) row.findViewById(android.R.id.text2)).setText(second);
            return row;
        }
    }
}
