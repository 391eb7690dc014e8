package com.galnono.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;

import com.github.leonardoxh.fakesearchview.SearchItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A named choice or action of a device: a thermostat mode, a multi-switch value, a playlist item,
 * an alarm state, a custom action of a scripted connector... It is identified by its id; its
 * label is a literal name or a string resource, and it may carry an icon (resource or file), a
 * thumbnail URL and some display details.
 */
public class CustomAction implements SearchItem {

    private String id;
    private String name = null;
    private int nameResource = 0;
    private int iconResource = 0;
    private File iconFile = null;
    private String thumbnail = null;
    private String subtitle = null;
    private String duration = null;
    private String desc = null;
    private String link = null;
    private String timestamp = null;
    private Object customData = null;
    private List<String> params = new ArrayList<String>();

    public CustomAction(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public CustomAction(String id, int nameResource) {
        this.id = id;
        this.nameResource = nameResource;
    }

    public CustomAction(String id, String name, int iconResource) {
        this(id, name);
        this.iconResource = iconResource;
    }

    /**
     * An action with buttons: the user pushes one of them before it runs.
     * @param param1 the number of buttons, numbered from 1
     */
    public CustomAction(String id, String name, int iconResource, int param1) {
        this(id, name, iconResource);
        for (int i = 1; i <= param1; i++) {
            params.add(String.valueOf(i));
        }
    }

    public String getId() {
        return id;
    }

    /**
     * @return the literal name, or null when the label is a string resource
     */
    public String getName() {
        return name;
    }

    public int getNameResource() {
        return nameResource;
    }

    /**
     * @return the label to show: the literal name, else the string resource
     */
    public CharSequence getSmartName(Context ctx) {
        if (name != null || nameResource == 0) {
            return name;
        }
        return ctx.getString(nameResource);
    }

    public boolean hasIcon() {
        return iconResource != 0 || iconFile != null;
    }

    public Drawable getIconDrawable(Context ctx) {
        if (iconFile != null) {
            return Drawable.createFromPath(iconFile.getAbsolutePath());
        }
        if (iconResource != 0) {
            return ContextCompat.getDrawable(ctx, iconResource);
        }
        return null;
    }

    public void setIconResource(int iconResource) {
        this.iconResource = iconResource;
    }

    public File getIconFile() {
        return iconFile;
    }

    public void setIconFile(File iconFile) {
        this.iconFile = iconFile;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * @return the image to show for this action: its icon file, else its thumbnail URL, else null
     */
    public Uri getThumbnailUri(Context ctx) {
        if (iconFile != null) {
            return Uri.fromFile(iconFile);
        }
        if (thumbnail != null && thumbnail.length() > 0) {
            return Uri.parse(thumbnail);
        }
        return null;
    }

    public CharSequence getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public CharSequence getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public Object getCustomData() {
        return customData;
    }

    public void setCustomData(Object customData) {
        this.customData = customData;
    }

    /**
     * Search filter (playlists): the literal name or subtitle contains the query.
     */
    @Override
    public boolean match(CharSequence query) {
        String q = query.toString().toLowerCase();
        return (name != null && name.toLowerCase().contains(q))
                || (subtitle != null && subtitle.toLowerCase().contains(q));
    }

    /**
     * @return the buttons the user chooses from before the action runs
     */
    public List<String> getParams() {
        return params;
    }
}
