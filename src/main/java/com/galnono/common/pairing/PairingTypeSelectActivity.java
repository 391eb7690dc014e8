/*
 * Lists the pairing types named in a string-array resource, lets the user filter them from a
 * search box in the action bar, and opens the matching pairing screen on a tap. onCreate sets up
 * the toolbar and finds the list view. onPostCreate, which runs after onCreate, wraps each array
 * entry in a PairingTypeItem and installs the adapter and the click listener. Search callbacks
 * pass the typed text to the adapter's filter. The adapter chooses each row's layout, icon and
 * texts from the item's type key and can load a remote icon through Picasso.
 */
package com.galnono.common.pairing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.leonardoxh.fakesearchview.FakeSearchView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds.ArrayIds;
import com.galnono.common.ResourceIds.DrawableRes;
import com.galnono.common.ResourceIds.LayoutIds;
import com.galnono.common.ResourceIds.MenuIds;
import com.galnono.common.ResourceIds.StringIds;
import com.galnono.common.ResourceIds.ViewIds;
import com.galnono.common.activities.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives both submitted queries and typed hints from the search view, and uses each one to
 * re-filter the list.
 */
public class PairingTypeSelectActivity extends BaseActivity
    implements FakeSearchView.OnSearchListener {
    /**
     * Found in onCreate and given its adapter in onPostCreate; the search callbacks cast that
     * adapter, so they depend on onPostCreate having run.
     */
    protected ListView typeList;

    /**
     * Replaces the menu item's action view with the search layout, sets the hint text and
     * registers this activity as the listener; the item must exist in the inflated menu for
     * findItem to return it.
     */
    private void setupSearchView(Menu menu) {
        MenuItem searchItem = menu.findItem(ViewIds.search_list);
        MenuItemCompat.setActionView(searchItem, LayoutIds.fake_search_view2);
        FakeSearchView fakeSearchView = (FakeSearchView) MenuItemCompat.getActionView(searchItem);
        EditText searchInput = (EditText)fakeSearchView.findViewById(ViewIds.wrapped_search);
        searchInput.setHint(StringIds.searchbar);
        fakeSearchView.setOnSearchListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setup layout
        setContentView(LayoutIds.activity_pairingtype);

        Toolbar toolbar = (Toolbar) findViewById(ViewIds.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(StringIds.menu_pairdevice);
        getSupportActionBar().setIcon(DrawableRes.ic_add_circle_outline_black_48dp);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Items
        typeList = (ListView) findViewById(ViewIds.list);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(MenuIds.activity_pairingtype, menu);
        // Must come after the inflate so that the search item exists.
        setupSearchView(menu);
        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Get list of custom pairing types from app resources
        String[] types = getResources().getStringArray(ArrayIds.pairing_types_names);

        // Convert to pairing item nodes and set to adapter
        List<PairingTypeItem> typesList = new ArrayList<>();
        for(int i=0; i<types.length; i++) {
            PairingTypeItem type = new PairingTypeItem(types[i]);
            typesList.add(type);
        }
        PairingTypeAdapter adapter = new PairingTypeAdapter(this, typesList);
        typeList.setAdapter(adapter);
        // Each recognised key resolves its target activity by class name at runtime. A missing
        // class is caught, logged and the tap ignored instead of the app crashing.
        typeList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Get item
                PairingTypeItem cp = (PairingTypeItem) typeList.getItemAtPosition(position);
                // Start pairing activity based on type
                if (cp == null) {
                    // A null item at the tapped position ends the handler with nothing started.
                    return;
                }
                // EnOcean Receiver
                if (cp.type.equals("enocean_rec")) {
                    // Start Activity
                    try {
                        // Class.forName throws ClassNotFoundException when the named class is
                        // absent; the catch below handles that.
                        Class c = Class.forName("com.decelect.ubiwizz.pairing.PairingEnoceanReceiverActivity");
                        Intent i = new Intent(getBaseContext(), c);
                        startActivity(i);
                    } catch (Exception e) {
                        IHUtils.logError("IH_PairingTypeSelectActivity", "Could not find activity", e);
                        return;
                    }
                }
                // EnOcean Emitter
                else if (cp.type.equals("enocean_emit")) {
                    try {
                        Class c = Class.forName("com.decelect.ubiwizz.pairing.PairingEnoceanEmitterActivity");
                        Intent i = new Intent(getBaseContext(), c);
                        startActivity(i);
                    } catch (Exception e) {
                        IHUtils.logError("IH_PairingTypeSelectActivity", "Could not find activity", e);
                        return;
                    }
                }
                // Input/Output Emitter
                else if (cp.type.equals("io_emit")) {
                    try {
                        Class c = Class.forName("com.decelect.ubiwizz.pairing.PairingEnoceanReceiverActivity");
                        Intent i = new Intent(getBaseContext(), c);
                        // Only this extra tells io_emit apart from io_rec and io_thermo, which
                        // open the same activity with "iorec" or "ovpemit"; enocean_rec opens it
                        // with no extra.
                        i.putExtra("type", "ioemit");
                        startActivity(i);
                    } catch (Exception e) {
                        IHUtils.logError("IH_PairingTypeSelectActivity", "Could not find activity", e);
                        return;
                    }
                }
                // Input/Output Receiver
                else if (cp.type.equals("io_rec")) {
                    try {
                        Class c = Class.forName("com.decelect.ubiwizz.pairing.PairingEnoceanReceiverActivity");
                        Intent i = new Intent(getBaseContext(), c);
                        i.putExtra("type", "iorec");
                        startActivity(i);
                    } catch (Exception e) {
                        IHUtils.logError("IH_PairingTypeSelectActivity", "Could not find activity", e);
                        return;
                    }
                }
                // Input/Output Thermostat
                else if (cp.type.equals("io_thermo")) {
                    try {
                        Class c = Class.forName("com.decelect.ubiwizz.pairing.PairingEnoceanReceiverActivity");
                        Intent i = new Intent(getBaseContext(), c);
                        i.putExtra("type", "ovpemit");
                        startActivity(i);
                    } catch (Exception e) {
                        IHUtils.logError("IH_PairingTypeSelectActivity", "Could not find activity", e);
                        return;
                    }
                }
            }
        });

    }

    /**
     * Re-filters the list with each submitted query.
     */
    @Override
    public void onSearch(FakeSearchView fakeSearchView, CharSequence text) {
        ((PairingTypeAdapter)typeList.getAdapter()).getFilter().filter(text);
    }

    /**
     * Treats hint text exactly like a submitted query, using the same filter call.
     */
    @Override
    public void onSearchHint(FakeSearchView fakeSearchView, CharSequence text) {
        ((PairingTypeAdapter)typeList.getAdapter()).getFilter().filter(text);
    }

    /**
     * Holds a row's child views; any view missing from the inflated layout is null, which is why
     * emitterButton is checked before use.
     */
    class PairingTypeViewHolder {
        TextView titleView;
        TextView subtitleView;
        TextView durationView;
        ImageView iconView;
        ProgressBar progressBar;
        Button emitterButton;
        Button receiverButton;
        Button otherButton;
        PairingTypeViewHolder(View row) {
            titleView = (TextView)row.findViewById(ViewIds.firstLine);
            subtitleView = (TextView)row.findViewById(ViewIds.secondLine);
            durationView = (TextView)row.findViewById(ViewIds.duration);
            iconView = (ImageView)row.findViewById(ViewIds.icon);
            progressBar = (ProgressBar)row.findViewById(ViewIds.progressbar);
            emitterButton = (Button)row.findViewById(ViewIds.add_emitter);
            receiverButton = (Button)row.findViewById(ViewIds.add_receiver);
            otherButton = (Button)row.findViewById(ViewIds.add_other1);
        }
    }

    /**
     * One list entry: the type key taken from the resources, plus an optional image URL that, when
     * set, replaces the icon with a downloaded image.
     */
    class PairingTypeItem implements com.github.leonardoxh.fakesearchview.SearchItem {
        public String type;
        public String imageUrl;

        public PairingTypeItem(String type) {
            this(type, null);
        }

        public PairingTypeItem(String type, String imageUrl) {
            this.type = type;
            this.imageUrl = imageUrl;
        }

        @Override
        public boolean match(CharSequence query) {
            // Case-insensitive substring test; for example the query "REC" matches "enocean_rec"
            // and "io_rec". A null type never matches, and an empty query matches every non-null
            // type.
            return type != null && type.toLowerCase().contains(query.toString().toLowerCase());
        }
    }

    /**
     * Builds each row from the item's type key and creates its context-bound views with the
     * context given to the constructor.
     */
    public class PairingTypeAdapter extends com.github.leonardoxh.fakesearchview.FakeSearchAdapter<PairingTypeItem> {
        private final Context context;

        public PairingTypeAdapter(Context context, List<PairingTypeItem> data) {
            super(data);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            PairingTypeViewHolder holder = null;

            PairingTypeItem cp = getItem(position);

            rowView = LayoutInflater.from(context)
                    .inflate(LayoutIds.pairingtype_item, parent, false);
            holder = new PairingTypeViewHolder(rowView);
            // Each layout variant below also stores its holder as the row's tag.
            rowView.setTag(holder);

            // Fill layout with item data
            if (cp.type.equals("enocean_rec")) {
                // EnOcean
                holder.iconView.setImageResource(DrawableRes.enocean_logo);
                holder.titleView.setText(StringIds.enocean_rec_title);
                holder.subtitleView.setText(StringIds.enocean_rec_subtitle);
            } else if (cp.type.equals("enocean_emit")) {
                // EnOcean
                holder.iconView.setImageResource(DrawableRes.enocean_logo);
                holder.titleView.setText(StringIds.enocean_emit_title);
                holder.subtitleView.setText(StringIds.enocean_emit_subtitle);
            } else if (cp.type.equals("enocean_emit")) {
                // EnOcean
                holder.iconView.setImageResource(DrawableRes.enocean_logo);
                holder.titleView.setText(StringIds.enocean_emit_title);
                holder.subtitleView.setText(StringIds.enocean_emit_subtitle);
            } else if (cp.type.equals("io_emit")) {
                // In-Out Emitter
                holder.iconView.setImageResource(DrawableRes.io_logo);
                holder.titleView.setText(StringIds.io_emit_title);
                holder.subtitleView.setText(StringIds.io_emit_subtitle);
            } else if (cp.type.equals("io_rec")) {
                // In-Out Receiver
                holder.iconView.setImageResource(DrawableRes.io_logo);
                holder.titleView.setText(StringIds.io_rec_title);
                holder.subtitleView.setText(StringIds.io_rec_subtitle);
            } else if (cp.type.equals("io_thermo")) {
                // In-Out Thermostat
                holder.iconView.setImageResource(DrawableRes.io_logo);
                holder.titleView.setText(StringIds.io_thermo_title);
                holder.subtitleView.setText(StringIds.io_thermo_subtitle);
            } else if (cp.type.equals("zwave")) {
                rowView = LayoutInflater.from(context)
                        .inflate(LayoutIds.pairingtype_item_zwave, parent, false);
                holder = new PairingTypeViewHolder(rowView);
                rowView.setTag(holder);
            } else if (cp.type.equals("rts")) {
                rowView = LayoutInflater.from(context)
                        .inflate(LayoutIds.pairingtype_item_rts, parent, false);
                holder = new PairingTypeViewHolder(rowView);
                rowView.setTag(holder);
            } else if (cp.type.equals("delete")) {
                rowView = LayoutInflater.from(context)
                        .inflate(LayoutIds.pairingtype_item_delete, parent, false);
                holder = new PairingTypeViewHolder(rowView);
                rowView.setTag(holder);

                // The button exists only when the delete layout defines add_emitter; when present,
                // it opens the unpairing list.
                if (holder.emitterButton != null) {
                    holder.emitterButton.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent i = new Intent(getBaseContext(), UnpairingSelectActivity.class);
                                    startActivity(i);
                                }
                            });
                }
            } else {
                // Default
                rowView = LayoutInflater.from(context)
                        .inflate(LayoutIds.pairingtype_item, parent, false);
                holder = new PairingTypeViewHolder(rowView);
                rowView.setTag(holder);
            }

            // When an item has a URL, the progress bar is shown, Picasso fits the download into
            // the icon view, and the bar is hidden on either outcome; on failure the add-circle
            // drawable is loaded instead. Items built from the resource array carry no URL, so
            // only items created with one take this path.
            if (cp.imageUrl != null) {
                holder.progressBar.setVisibility(View.VISIBLE);

                // A final copy is needed because holder is reassigned in the branches above, and
                // the anonymous callback can only capture a final variable.
                final PairingTypeViewHolder capturedHolder = holder;
                Picasso.with(PairingTypeSelectActivity.this)
                        .load(cp.imageUrl)
                        .fit()
                        .into(holder.iconView, new Callback() {
                            @Override
                            public void onSuccess() {
                                capturedHolder.progressBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError() {
                                capturedHolder.progressBar.setVisibility(View.GONE);
                                Picasso.with(PairingTypeSelectActivity.this)
                                        .load(DrawableRes.ic_add_circle_outline_black_48dp)
                                        .centerInside()
                                        .fit()
                                        .into(capturedHolder.iconView);
                            }
                        });
            }

            // Returns whichever layout the branches settled on, not the convertView passed in.
            return rowView;
        }

    }
}
