/*
 * Lists the devices that IHMain reports as deletable, lets the user narrow them with a search
 * field in the toolbar, and unpairs the one that is tapped. onCreate sets up the toolbar and finds
 * the list view, and onPostCreate later fills that view, so the view must be looked up first. The
 * devices are copied into the devices field and shown through a DeviceAdapter. A tap shows a
 * progress dialog and runs unPairDevice in an IHAsyncTask. Afterwards the screen closes, the
 * device's connector is reset and the current device activity is asked to refresh its connectors.
 */
package com.galnono.common.pairing;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.leonardoxh.fakesearchview.FakeSearchView;
import com.github.leonardoxh.fakesearchview.FakeSearchAdapter;
import com.squareup.picasso.Picasso;
import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.activities.BaseActivity;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.connectors.IHConn_UbiwizzJS;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.groups.IHGroup;

import java.util.LinkedList;
import java.util.List;

public class UnpairingSelectActivity extends BaseActivity implements FakeSearchView.OnSearchListener {

    protected ListView listView;
    private ProgressDialog progressDialog;

    List<IHDevice> devices;

    /**
     * Replaces the search menu item's action view with a FakeSearchView, gives its edit field the
     * search hint, and registers this activity as the listener, so typed text reaches onSearch and
     * onSearchHint. It must run after the menu is inflated, because it looks up R.id.search_list
     * in that menu.
     */
    private void setupSearch(Menu menu) {
        MenuItem searchItem = menu.findItem(R.id.search_list);

        MenuItemCompat.setActionView(searchItem, R.layout.fake_search_view2);
        FakeSearchView search = (FakeSearchView)  MenuItemCompat.getActionView(searchItem);
        EditText searchEdit = (EditText) search.findViewById(R.id.wrapped_search);
        searchEdit.setHint(R.string.searchbar);
        search.setOnSearchListener(this);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unpairing);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(R.string.menu_unpairdevice);
        getSupportActionBar().setIcon(R.drawable.ic_add_circle_outline_black_48dp);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The navigation arrow acts like the back button and closes this screen, rather than
        // opening a parent activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // onPostCreate, which runs after onCreate, uses this field without checking it for null.
        listView = (ListView) findViewById(R.id.list);
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_pairingtype, menu);

        // Called only after inflation, since setupSearch finds its item in the inflated menu.
        setupSearch(menu);

        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        final IHMain ihMain = ((GalnoNoApplication)getApplicationContext()).getIhMain();

        devices = new LinkedList<> ();
        List<IHDevice> ls = ihMain.getDevices();
        // getDevices returns IHMain's own list, so it is read under that list's lock. Only devices
        // for which isDeviceDeletable is true are copied, which means the adapter works on a
        // separate list and the lock is held only while copying.
        synchronized (ls) {
            for (final IHDevice dev : ls) {
                if (ihMain.isDeviceDeletable(dev)) {
                    devices.add(dev);
                }
            }
        }

        final DeviceAdapter deviceArrayAdapter = new DeviceAdapter(this, this.devices);


        listView.setAdapter(deviceArrayAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                final IHDevice item = ((DeviceAdapter) adapter.getAdapter()).getItem(position);

                IHUtils.logDebug("IH_PairingTypeSelectActivity", "Selected unpairing " + item.getName());
                // The dialog is kept in a field so that onUnpaired can dismiss it. The false
                // argument makes it a determinate dialog rather than a spinner.
                progressDialog = ProgressDialog.show(UnpairingSelectActivity.this, "", getString(R.string.unpairing_wait), false);

                new IHAsyncTask() {
                    // Called from doInBackground; it returns whatever unPairDevice reports for the
                    // tapped device.
                    protected Boolean unpair(String... params) {
                        return ihMain.unPairDevice(item);
                    }

                    // Called from onPostExecute with unpair's result. The same steps run whether
                    // that result is true or false.
                    protected void onUnpaired(Boolean result) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        // finish only requests the close, so the connector reset below still runs
                        // in this callback.
                        UnpairingSelectActivity.this.finish();

                        // Refreshing is stopped before the device's connector drops its stored
                        // ubiwizz_devices setting and is marked to reload. The cast expects that
                        // connector to be an IHConn_UbiwizzJS; any other type throws
                        // ClassCastException here.
                        ihMain.stopRefreshConnectors();
                        IHConn_UbiwizzJS conn = (IHConn_UbiwizzJS) item.getConnector();
                        conn.removeSetting("ubiwizz_devices");
                        conn.setShouldReload(true);

                        // There may be no current device activity, in which case the refresh is
                        // skipped.
                        IHDevActivity mainSlideActivity = ihMain.getCurrentIHDevActivity();
                        if (mainSlideActivity != null)
                            mainSlideActivity.refreshConnectors(false);

                    }

                    @Override
                    protected Object doInBackground(Object[] params) {
                        return unpair((String[]) params);
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        // The Boolean cast matches the value that doInBackground returns from
                        // unpair.
                        onUnpaired((Boolean) result);
                    }

                }.launch(new String[0]);
            }
        });
    }

    /**
     * Both search callbacks apply the adapter's filter to the text they receive, so the list
     * updates the same way in either case.
     */
    @Override
    public void onSearch(FakeSearchView view, CharSequence search) {
        ((DeviceAdapter)listView.getAdapter()).getFilter().filter(search);
    }

    @Override
    public void onSearchHint(FakeSearchView view, CharSequence search) {
        ((DeviceAdapter)listView.getAdapter()).getFilter().filter(search);
    }

    /**
     * Holds the views of one pairingtype_item row, found once when the row is inflated. The holder
     * is stored as the row's tag, so a reused row skips the findViewById lookups.
     */
    class ViewHolder {
        TextView firstLine;
        TextView secondLine;
        TextView duration;
        ImageView icon;
        ProgressBar progressBar;

        ViewHolder(View row) {
            firstLine = (TextView) row.findViewById(R.id.firstLine);
            secondLine = (TextView) row.findViewById(R.id.secondLine);
            duration = (TextView) row.findViewById(R.id.duration);
            icon = (ImageView) row.findViewById(R.id.icon);
            progressBar = (ProgressBar) row.findViewById(R.id.progressbar);
        }
    }

    /**
     * Adapter over the copied device list, with filtering provided by FakeSearchAdapter. Each row
     * shows the device name, the name of its first group and its default icon.
     */
    public class DeviceAdapter extends FakeSearchAdapter<IHDevice> {
        private final Context context;

        public DeviceAdapter(Context context, List<IHDevice> devices) {
            super(devices);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder;
            // A row is inflated only when the list has no recycled view to pass in. Otherwise the
            // holder saved in that view's tag is reused.
            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                row = inflater.inflate(R.layout.pairingtype_item, parent, false);
                holder = new ViewHolder(row);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            IHDevice device = getItem(position);

            // A device with no groups throws on get(0); the second line is then cleared, so a
            // recycled row does not keep its previous second line.
            try {
                holder.firstLine.setText(device.getName());
                holder.secondLine.setText(device.getGroups().get(0).getName());
            } catch(Exception e) {
                holder.secondLine.setText("");
            }
            // The icon is loaded on every bind, so a reused row gets the current device's icon,
            // scaled to fit inside the image view.
            Picasso.with(UnpairingSelectActivity.this).load(device.getDefaultDeviceIcon()).centerInside().fit().into(holder.icon);

            return row;
        }
    }
}
