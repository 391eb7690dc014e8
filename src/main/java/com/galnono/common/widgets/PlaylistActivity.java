/*
 * Lists the entries of a playlist device and lets the user pick one. onCreate finds the device
 * from the "devid" intent extra through the application's main object and sets up the toolbar.
 * onPostCreate copies the device's available actions, sorts them and binds them to the list
 * through PlaylistAdapter. Tapping a row hands that action to the device and closes the activity,
 * and the search view in the options menu filters the adapter through both search callbacks.
 */
package com.galnono.common.widgets;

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
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.galnono.common.CustomAction;
import com.galnono.common.ResourceIds;
import com.galnono.common.ResourceIds.DrawableRes;
import com.galnono.common.ResourceIds.LayoutIds;
import com.galnono.common.ResourceIds.ViewIds;
import com.galnono.common.activities.BaseActivity;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.devices.DevPlaylist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PlaylistActivity extends BaseActivity implements FakeSearchView.OnSearchListener {

    protected ListView list;
    /**
     * Null when no "devid" extra was passed or no device matched it; the list then never gets an
     * adapter.
     */
    private DevPlaylist devPlaylist;

    /**
     * Replaces the search menu item's action view with the FakeSearchView layout, sets its hint
     * and routes its query events to this activity.
     */
    private void initSearchView(Menu menu) {
        MenuItem menuSearch = menu.findItem(ViewIds.search_list);
        MenuItemCompat.setActionView(menuSearch, LayoutIds.fake_search_view2);

        FakeSearchView fakeSearchView = (FakeSearchView)MenuItemCompat.getActionView(menuSearch);
        EditText editText = (EditText) fakeSearchView.findViewById(ViewIds.wrapped_search);
        editText.setHint(ResourceIds.StringIds.searchbar);

        fakeSearchView.setOnSearchListener(this);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String devID = getIntent().getStringExtra("devid");

        if(devID != null) {
            // Looked up by unique id through the application object; the title is set only when a
            // device is found.
            devPlaylist = (DevPlaylist) ((GalnoNoApplication) getApplicationContext()).getIhMain().findDeviceFromUniqueID(devID);
            if (devPlaylist != null)
                setTitle(devPlaylist.getName());
        }

        setContentView(LayoutIds.activity_playlist);

        Toolbar toolbar = (Toolbar)findViewById(ViewIds.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setIcon(DrawableRes.wid_playlist);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar's up arrow behaves like the back button.
        toolbar.setNavigationOnClickListener( new View.OnClickListener(){
            public void onClick(View v) { onBackPressed(); }
        });

        list = (ListView) findViewById(ViewIds.list);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(ResourceIds.MenuIds.activity_playlist, menu);
        initSearchView(menu);

        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs after onCreate has set the layout and the list. Nothing is bound when the device or
        // its values are missing, which leaves the list empty and makes the search callbacks
        // return early.
        if (devPlaylist != null && devPlaylist.getAvailableValues() != null) {
            ArrayList<CustomAction> list2 = new ArrayList<CustomAction>(devPlaylist.getAvailableValues().values());

            // Sort by the numeric part of the id when present, else by the id text
            Collections.sort(list2, new Comparator<CustomAction>() {
                // Ids are split at the first "/". When both have a part after it and both parts
                // parse as integers, those numbers decide, so "track/9" comes before "track/10"
                // although text order would put it after. The prefix is then ignored, so "b/1"
                // sorts before "a/2"; every other case compares the whole ids as text.
                public int compare(CustomAction s1, CustomAction s2) {

                    String[] tokens1 = s1.getId().split("/", 2);
                    String[] tokens2 = s2.getId().split("/", 2);

                    if (tokens1.length == 2 && tokens2.length == 2) {
                        int id1, id2;
                        // A part that is not an integer throws here, and the comparison falls
                        // through to the text comparison below.
                        try {
                            id1 = Integer.parseInt(tokens1[1]);
                            id2 = Integer.parseInt(tokens2[1]);
                            return Integer.valueOf(id1).compareTo(id2);
                        } catch (Exception e) {
                        }
                    }

                    return s1.getId().compareTo(s2.getId());
                }
            });

            list.setAdapter(new PlaylistAdapter(this, list2));
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The action at the tapped position is taken from the adapter and passed to
                    // the device as its new status, and then the activity finishes.
                    PlaylistAdapter adapter = (PlaylistAdapter) adapterView.getAdapter();
                    CustomAction action = adapter.getItem(i);
                    devPlaylist.setStatusFromUI(action);
                    finish();
                }
            });
        }
    }

    @Override
    public void onSearch(FakeSearchView fakeSearchView, CharSequence query) {
        // Returns early when onPostCreate bound no adapter; otherwise the query is handed to the
        // adapter's filter.
        PlaylistAdapter ca = (PlaylistAdapter)list.getAdapter();
        if (ca == null)
            return;
        ca.getFilter().filter(query);
    }

    @Override
    public void onSearchHint(FakeSearchView fakeSearchView, CharSequence query) {
        // Hint queries filter the list the same way as submitted ones.
        PlaylistAdapter ca = (PlaylistAdapter)list.getAdapter();
        if (ca == null)
            return;
        ca.getFilter().filter(query);
    }

    /**
     * Caches a row's child views so that recycled rows skip the lookups; it is stored as the row's
     * tag.
     */
    class ViewHolder {
        TextView title;
        TextView subtitle;
        TextView duration;
        ImageView thumbnail;
        ProgressBar progress;

        ViewHolder(View view) {
            title = (TextView) view.findViewById(ViewIds.firstLine);
            subtitle = (TextView) view.findViewById(ViewIds.secondLine);
            duration = (TextView) view.findViewById(ViewIds.duration);
            thumbnail = (ImageView) view.findViewById(ViewIds.icon);
            progress= (ProgressBar)view.findViewById(ViewIds.progressbar);
        }
    }

    /**
     * Binds CustomAction items to playlist_item rows, and the filtering used by search comes from
     * FakeSearchAdapter.
     */
    public class PlaylistAdapter extends FakeSearchAdapter<CustomAction> {
        private final Context context;

        public PlaylistAdapter(Context context, List<CustomAction> objects){
            super(objects);
            this.context = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView = convertView;

            ViewHolder rowViewHolder;

            // A new row is inflated only when no recycled view is offered; otherwise the row's
            // cached holder is reused.
            if (rowView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                rowView = inflater.inflate(LayoutIds.playlist_item, parent, false);
                rowViewHolder = new ViewHolder(rowView);
                rowView.setTag(rowViewHolder);
            } else {
                rowViewHolder = (ViewHolder) rowView.getTag();
            }

            rowViewHolder.title.setText(getItem(position).getName());

            CustomAction action = getItem(position);
            // A missing subtitle or duration is set to empty text so that a recycled row does not
            // keep the previous item's values.
            if(action.getSubtitle() != null)
                rowViewHolder.subtitle.setText(action.getSubtitle());
            else
                rowViewHolder.subtitle.setText("");

            if(action.getDuration() != null)
                rowViewHolder.duration.setText(action.getDuration());
            else
                rowViewHolder.duration.setText("");

            // A non-empty thumbnail URL is loaded with a spinner that stays visible until either
            // callback hides it, and a failed load falls back to the default player image.
            if(action.getThumbnail() != null && action.getThumbnail().length() > 0) {

                rowViewHolder.progress.setVisibility(View.VISIBLE);
                // A final copy is needed so the anonymous callback can use the holder.
                final ViewHolder viewHolder = rowViewHolder;

                Picasso.with(PlaylistActivity.this).load(action.getThumbnail()).fit()
                    .into(rowViewHolder.thumbnail, new Callback() {
                        @Override
                        public void onSuccess() {
                            viewHolder.progress.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() {
                            viewHolder.progress.setVisibility(View.GONE);
                            Picasso.with(PlaylistActivity.this).load(DrawableRes.wid2_player).centerInside().fit().into(viewHolder.thumbnail);
                        }
                    });

            }
            else {
                // Without a thumbnail the spinner is hidden and the default image is loaded, which
                // replaces any image left in a recycled row.
                rowViewHolder.progress.setVisibility(View.GONE);
                Picasso.with(PlaylistActivity.this).load(DrawableRes.wid2_player).centerInside().fit().into(rowViewHolder.thumbnail);
            }

            return rowView;
        }
    }


}
