/*
 * Presents a script-driven connector based on A_IHConn_Javascript through a constant name, short
 * code and script name. It also supplies a description and icon loaded from app resources with the
 * context of mIHm. It leaves getTypeConnector to the base class, having no type constant of its
 * own.
 */
package com.galnono.common.connectors;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;

public class IHConn_SpotifyJS extends A_IHConn_Javascript {
    private static final String TAG = "IH_Conn_SpotifyJS";

    public IHConn_SpotifyJS(IHMain ihm) {
        // Sends a null ID up; the other constructor forwards a given ID.
        super(ihm, null);
    }

    public IHConn_SpotifyJS(IHMain ihm, String ID) {
        super(ihm, ID);
    }

    public static final int     CONN_DESCRIPTION    = ResourceIds.StringIds.pref_spotify_description;
    public static final String  CONN_NAME           = "Spotify";
    public static final String  CONN_SHORTNAME      = "SP";
    public static final int     CONN_ICON           = ResourceIds.DrawableRes.spotifyconnector;
    public static final Class<?> CONN_WIZARD = A_JSConnConfWizardActivity.class;

    @Override
    public String getName() {
        return CONN_NAME;
    }

    @Override
    public String getShortName() {
        return CONN_SHORTNAME;
    }

    @Override
    public Bitmap getIconBitmap() {
        Bitmap icon = null;
        try {
            Resources r = mIHm.getContext().getResources();
            icon = BitmapFactory.decodeResource(r, CONN_ICON);
        } catch(Exception e) {
            IHUtils.logError(TAG, "Could not read connector icon", e);
        }
        // Null when no bitmap could be produced; any exception is logged under TAG first.
        return icon;
    }

    @Override
    public String getDescription() {
        // Looked up on each call and not guarded, so resource errors propagate to the caller.
        return mIHm.getContext().getString(CONN_DESCRIPTION);
    }

    @Override
    public String getJsFileName() {
        return "SpotifyConnector";
    }

}
