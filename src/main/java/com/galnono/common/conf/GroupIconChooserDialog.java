/*
 * Lets the user pick an icon for a group, storing the choice in default SharedPreferences under
 * the group's unique id plus "_CUSTICON". Picking a grid cell stores its position as an index into
 * defaultIcons, and Reset removes that key. Both also delete the group's icon files through
 * IHUtils.deleteIconFiles and ask the GroupImageView to refresh. The gallery button starts an
 * image picker through the owning activity with request code SELECT_GROUP_CUSTOM_ICON, so the
 * picked image comes back to that activity's result handling.
 */
package com.galnono.common.conf;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.galnono.common.DetailedHAActivity;
import com.galnono.common.groups.GroupImageView;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;

public class GroupIconChooserDialog extends AlertDialog {

    private static final String TAG = "IH_GroupIconChooserDialog";

    /**
     * This request code comes back with the picker's result, which lets the activity tell this
     * pick apart from other results.
     */
    public static final int SELECT_GROUP_CUSTOM_ICON = 1760;
    public static final int CUSTOM_PERSO_ICON = -2;

    /**
     * The field is static, so each new dialog overwrites the id seen by every instance and by any
     * class reading it. The Reset button uses it.
     */
    public static String subjectId;
    private DetailedHAActivity activity = null;
    private GroupImageView groupImage = null;

    public GroupIconChooserDialog(DetailedHAActivity activity, GroupImageView groupImage) {
        super(activity);
        this.activity = activity;
        this.groupImage = groupImage;
        this.subjectId = groupImage.getGroup().getUniqueId();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The dialog is not cancelable, so back presses and outside taps do not close it; the user
        // must tap a button or pick from the grid.
        setCancelable(false);

        setIcon(ResourceIds.DrawableRes.ic_image_black_48dp);
        setTitle(ResourceIds.StringIds.menu_chooseicon);

        setButton(BUTTON_POSITIVE, activity.getResources().getString(ResourceIds.StringIds.menu_close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        setButton(BUTTON_NEGATIVE, activity.getResources().getString(ResourceIds.StringIds.button_pickgallery), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                try {
                    // An ActivityNotFoundException means no app handles ACTION_PICK for images.
                    // The error is logged and toasted, and the dialog closes in either case.
                    activity.startActivityForResult(intent, SELECT_GROUP_CUSTOM_ICON);
                } catch (ActivityNotFoundException e) {
                    IHUtils.logErrorMessage(TAG, "No image picker activity found");
                    Toast.makeText(activity,
                            ResourceIds.StringIds.msg_noimagepicker,
                            Toast.LENGTH_LONG).show();
                }
                dialog.dismiss();
            }
        });

        setButton(BUTTON_NEUTRAL, activity.getResources().getString(ResourceIds.StringIds.menu_reset), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.remove(subjectId + "_CUSTICON");
                // commit returns only after the write, so the removal is stored before the files
                // are deleted and refreshIcon runs.
                prefsEditor.commit();

                IHUtils.deleteIconFiles(activity, subjectId);
                groupImage.refreshIcon();
                dialog.dismiss();
            }
        });

        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(ResourceIds.LayoutIds.dialog_iconchooser, null);
        int padding = (int)IHUtils.dpToPixels(10, getContext());
        setView(view, padding, padding, padding, 0);

        super.onCreate(savedInstanceState);

        // The grid is looked up only after super.onCreate, once the inflated view has been
        // installed in the dialog.
        GridView gridview = (GridView) findViewById(ResourceIds.ViewIds.gridview);
        gridview.setAdapter(new IconChooserAdapter(activity));

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                IHUtils.deleteIconFiles(activity, groupImage.getGroup().getUniqueId());
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                SharedPreferences.Editor prefsEditor = prefs.edit();
                // The cell position is stored, not a resource id. For example, the third cell
                // stores 2, which is room_bed1 in defaultIcons, so the stored value only has
                // meaning against this array's order.
                prefsEditor.putInt(groupImage.getGroup().getUniqueId() + "_CUSTICON", position);
                prefsEditor.commit();
                groupImage.refreshIcon();
                dismiss();
            }
        });
    }


    /**
     * Order matters here: grid positions index this array, and those positions are what gets
     * stored in preferences.
     */
    public static final Integer[] defaultIcons = {
            ResourceIds.DrawableRes.room_living,
            ResourceIds.DrawableRes.room_outdoor,
            ResourceIds.DrawableRes.room_bed1,
            ResourceIds.DrawableRes.room_bed2,
            ResourceIds.DrawableRes.room_kitchen,
            ResourceIds.DrawableRes.room_bath,
            ResourceIds.DrawableRes.room_desk,
    };

    public class IconChooserAdapter extends BaseAdapter {
        private Context mContext;

        public IconChooserAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            return defaultIcons.length;
        }

        public Object getItem(int position) {
            // getItem and getItemId return placeholders, because the click listener uses only the
            // position.
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        // create a new ImageView for each item referenced by the Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            // When the grid recycles a cell, convertView is reused and only its image is reset.
            if (convertView == null) {
                imageView = new ImageView(mContext);
                // The values 85 and 8 are raw pixels, not dp, so the cells get smaller on denser
                // screens.
                imageView.setLayoutParams(new GridView.LayoutParams(85, 85));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setPadding(8, 8, 8, 8);
            } else {
                imageView = (ImageView) convertView;
            }
            imageView.setImageResource(defaultIcons[position]);
            return imageView;
        }
    }
}
