/*
 * Holds branding and installer settings. Text values move to and from the default
 * SharedPreferences, and Base64 icons go to private PNG files. savePrefs writes the text fields,
 * decodes and stores each non-empty icon, then passes the installer flag to LicenseManager.
 * initFromPrefs reads back only the text fields; icons are read later as streams. The icon and
 * title-colour getters pick a variant from the APP_THEME preference, treating a missing value as
 * DARK.
 */
package com.galnono.common.common.serializable;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.galnono.common.IHUtils;
import com.galnono.common.config.LicenseManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class HAPIInitialConf {
    private static final String TAG ="HAPIInstallerDetails";

    /**
     * The fields are public and are filled directly or through initFromPrefs, where a missing key
     * leaves null.
     */
    public String name, address, phone, email, url;
    public String unlockcode, appname, titlecolordark, titlecolorlight;
    /**
     * Boxed flag, passed as is to LicenseManager in savePrefs; initFromPrefs never sets it.
     */
    public Boolean installer;
    /**
     * Base64 image data, saved by savePrefs but not restored by initFromPrefs.
     */
    public String iconlauncher, iconappw, iconappd, iconaboutw, iconaboutd;

    public void initFromPrefs(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        name = sharedPreferences.getString("HAPI_COMP_NAME", null);
        address = sharedPreferences.getString("HAPI_COMP_ADDESS", null);
        phone = sharedPreferences.getString("HAPI_COMP_PHONE", null);
        email = sharedPreferences.getString("HAPI_COMP_EMAIL", null);
        url = sharedPreferences.getString("HAPI_COMP_URL", null);
        unlockcode = sharedPreferences.getString("HAPI_CUST_CODE", null);
        appname = sharedPreferences.getString("HAPI_COMP_APPNAME", null);
        // The key ends with a space and must match savePrefs exactly, or the dark colour is never
        // read back.
        titlecolordark = sharedPreferences.getString("HAPI_COMP_APPNAME_COLORDARK ", null);
        titlecolorlight = sharedPreferences.getString("HAPI_COMP_APPNAME_COLORLIGHT", null);
    }

    public void savePrefs(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        editor.putString("HAPI_COMP_NAME", this.name);
        editor.putString("HAPI_COMP_ADDESS", this.address);
        editor.putString("HAPI_COMP_PHONE", this.phone);
        editor.putString("HAPI_COMP_EMAIL", this.email);
        editor.putString("HAPI_COMP_URL", this.url);
        editor.putString ("HAPI_CUST_CODE", this.unlockcode);
        editor.putString ("HAPI_COMP_APPNAME", this.appname);
        editor.putString ("HAPI_COMP_APPNAME_COLORDARK ", this.titlecolordark);
        editor.putString ("HAPI_COMP_APPNAME_COLORLIGHT", this.titlecolorlight);
        // commit writes synchronously and blocks until the values are stored.
        editor.commit();

        saveIcon (context, this.iconlauncher, "launcher");
        saveIcon (context, this.iconappw, "appw");
        saveIcon (context, this.iconappd, "appd");
        saveIcon (context, this.iconaboutw, "aboutw");
        saveIcon (context, this.iconaboutd, "aboutd");

        LicenseManager.getInstance().setInstaller(this.installer);
    }

    private void saveIcon (Context context, String iconData, String type) {
        // Null or empty data leaves any earlier file for that type in place.
        if ((iconData == null) || (iconData.equals(""))) return;
        try {
            byte[] decodedString = Base64.decode(iconData, Base64.DEFAULT);

            // MODE_PRIVATE replaces an existing file. The name is HAPI_ plus the type, for example
            // HAPI_appd.png, which matches the names the getters open.
            FileOutputStream out = context.openFileOutput("HAPI_"+type+".png", Context.MODE_PRIVATE);
            out.write(decodedString);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            IHUtils.logWarnWithError(TAG, "Could not save "+type+" Icon", e);
        }
    }

    public FileInputStream getLauncherIcon (Context context) {
        try {
            // Returns an open stream the caller must close, or null if the launcher icon was never
            // saved.
            FileInputStream fis = context.openFileInput("HAPI_launcher.png");
            return fis;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public FileInputStream getAboutIcon (Context context) {
        String suffix = "aboutw";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String username = prefs.getString("APP_THEME", "DARK");
        // Any theme value other than DARK selects aboutw.
        if (username.equals ("DARK")) suffix = "aboutd";

        try {
            FileInputStream fis = context.openFileInput("HAPI_"+suffix+".png");
            return fis;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public FileInputStream getTitleIcon (Context context) {
        String suffix = "appw";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String username = prefs.getString("APP_THEME", "DARK");
        if (username.equals ("DARK")) suffix = "appd";

        try {
            FileInputStream fis = context.openFileInput("HAPI_"+suffix+".png");
            return fis;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getTitleColor (Context context) {
        String colorStr = this.titlecolorlight;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String username = prefs.getString("APP_THEME", "DARK");
        if (username.equals ("DARK")) colorStr = this.titlecolordark;
        // Plain white or black counts as no colour. Example: with the DARK theme and
        // titlecolordark 1A2B3C the result is #1A2B3C; with FFFFFF or 000000 it is null.
        if ((colorStr == null) || (colorStr.equalsIgnoreCase("FFFFFF")) || (colorStr.equalsIgnoreCase("000000"))) return null;
        return "#"+colorStr;
    }
}
