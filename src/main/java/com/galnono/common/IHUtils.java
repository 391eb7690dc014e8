package com.galnono.common;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.galnono.common.activities.AccountActivity;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.activities.TutorialActivity;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.serializable.MultiplePreferencesObjects;
import com.galnono.common.conf.ExportConfigOnServer;
import com.galnono.common.conf.ImportConfigOnServer;
import com.galnono.common.config.LicenseManager;
import com.galnono.common.config2.HeimaApiClient;
import com.galnono.common.dashboards.DashboardPageFragment;
import com.galnono.common.devices.DevAlarmState;
import com.galnono.common.devices.DevMultiSwitch;
import com.galnono.common.devices.DevThermostat;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers shared by the whole app: logging, JSON, preference lists and configuration
 * import/export, custom icon files, units and formatting, hashing and encryption, build variant
 * checks and a few common dialogs and navigation steps.
 */
public final class IHUtils {
    private static final String TAG = "IH_Utils";

    /** Folder of getFilesDir() holding custom icons, backgrounds and page screenshots. */
    private static final String CUSTOM_ICONS_DIR = "customicons";
    /** File name suffixes of the dashboard icons of states 0, 1 and 2. */
    private static final String[] DASH_ICON_SUFFIXES = {"_Dash.png", "_Dash1.png", "_Dash2.png"};
    private static final String DASH_BG_SUFFIX = "_DashBg.png";
    private static final String PAGE_BG_SUFFIX = "_PageBg.png";

    /* Keys of the exported configuration (see exportPrefsToJson) */
    private static final String EXPORT_PREFS = "prefsArray";
    private static final String EXPORT_DIRS = "dirsArray";
    private static final String[] EXPORT_TYPES = {"strArray", "intArray", "longArray", "floatArray", "boolArray", "setArray"};
    /** Preferences that belong to this installation and are neither exported nor replaced. */
    private static final String[] LOCAL_PREFS = {"debugid"};

    private static final String CRYPT_PREFIX = "$CRYPT$";
    private static final String HELP_CENTER_URL = "https://helpcenter.example/hc/en-us/articles/";
    /** Days before the end of a partner code-id from which its end is announced. */
    private static final int CODEID_WARNING_DAYS = 7;
    /** Times the code-id end is announced. */
    private static final int CODEID_WARNING_MAX = 3;

    private IHUtils() {
    }

    /* ---------------------------------------------------------------------------------------
     * Logging
     * --------------------------------------------------------------------------------------- */

    public static void logDebug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void logDebug(String tag, String msg, Throwable e) {
        Log.d(tag, String.valueOf(msg), e);
    }

    public static void logInfo(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void logWarn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void logWarning(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void logWarnWithError(String tag, String msg, Throwable e) {
        Log.w(tag, String.valueOf(msg), e);
    }

    public static void logErrorMessage(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void logError(String tag, String msg, Throwable e) {
        Log.e(tag, String.valueOf(msg), e);
    }

    /* ---------------------------------------------------------------------------------------
     * JSON
     * --------------------------------------------------------------------------------------- */

    /**
     * @return a Jackson mapper that ignores unknown properties
     */
    public static ObjectMapper createMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper;
    }

    /**
     * @param lenient also accept single values for lists, empty strings for objects and comments
     * @return a mapper as createMapper()'s, lenient or not
     */
    public static ObjectMapper createMapperWithOptions(boolean lenient) {
        ObjectMapper mapper = createMapper();
        if (lenient) {
            mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
            mapper.configure(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true);
            mapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
        }
        return mapper;
    }

    /**
     * @return the strings of a JSON array; an empty list when data is null or not such an array
     */
    public static ArrayList<String> parseJsonStringList(String data) {
        ArrayList<String> list = new ArrayList<String>();
        if (data == null || data.length() == 0) {
            return list;
        }
        try {
            JsonNode node = createMapper().readTree(data);
            if (node != null && node.isArray()) {
                for (JsonNode item : node) {
                    if (!item.isNull()) {
                        list.add(item.asText());
                    }
                }
            }
        } catch (IOException e) {
            logWarnWithError(TAG, "Not a JSON string list: " + data, e);
        }
        return list;
    }

    /**
     * @return the list as a JSON array of strings
     */
    public static String toJsonArrayString(List<String> list) {
        try {
            return createMapper().writeValueAsString(list != null ? list : new ArrayList<String>());
        } catch (IOException e) {
            logError(TAG, "Could not write string list", e);
            return "[]";
        }
    }

    /* ---------------------------------------------------------------------------------------
     * Preferences: string lists, language, window
     * --------------------------------------------------------------------------------------- */

    /**
     * Reads a list of strings stored as a JSON array under key (an older string set is read too).
     * @return the list, never null
     */
    public static ArrayList<String> loadStringList(Context ctx, SharedPreferences prefs, String key) {
        try {
            return parseJsonStringList(prefs.getString(key, null));
        } catch (ClassCastException e) {
            Set<String> set = prefs.getStringSet(key, null);
            return set != null ? new ArrayList<String>(set) : new ArrayList<String>();
        }
    }

    /**
     * Stores a list of strings as a JSON array under key.
     */
    public static void saveStringList(Context ctx, SharedPreferences prefs, String key, List<String> list) {
        prefs.edit().putString(key, toJsonArrayString(list)).commit();
    }

    /**
     * Applies the APP_LANGUAGE preference ("" or "auto": the system's language, else a language
     * code such as "fr" or "pt_BR") to the app's resources.
     */
    public static void applyLanguagePref(Context ctx, SharedPreferences prefs) {
        if (ctx == null) {
            return;
        }
        Locale locale = appLocale(prefs);
        Locale.setDefault(locale);
        Resources res = ctx.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    private static Locale appLocale(SharedPreferences prefs) {
        String lang = prefs != null ? prefs.getString("APP_LANGUAGE", "") : "";
        if (lang == null || lang.length() == 0 || lang.equalsIgnoreCase("auto")) {
            return Resources.getSystem().getConfiguration().locale;
        }
        String[] parts = lang.split("[_-]");
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }

    /**
     * @return the language code of the app (APP_LANGUAGE, else the system's), e.g. "fr"
     */
    public static String getLocaleCode(Context ctx) {
        return appLocale(PreferenceManager.getDefaultSharedPreferences(ctx)).getLanguage();
    }

    /**
     * Applies the display settings to an activity's window: status bar (STATUSBAR_DISPLAYED),
     * orientation (APP_ORIENTATION: PORTRAIT, LANDSCAPE, else free) and, in kiosk mode, a
     * full-screen low-profile system UI.
     */
    public static void applyWindowSettings(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (prefs.getBoolean("STATUSBAR_DISPLAYED", true)) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        String orientation = prefs.getString("APP_ORIENTATION", "");
        int requested = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        if ("PORTRAIT".equalsIgnoreCase(orientation)) {
            requested = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if ("LANDSCAPE".equalsIgnoreCase(orientation)) {
            requested = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        if (activity.getRequestedOrientation() != requested) {
            activity.setRequestedOrientation(requested);
        }

        if (prefs.getBoolean("DASH_KIOSKMODE", false)) {
            // Visibility 5 (low profile + full screen) is what the kiosk screens expect back
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    /* ---------------------------------------------------------------------------------------
     * Configuration export / import
     * --------------------------------------------------------------------------------------- */

    /**
     * Builds the exported configuration of the given parts: "DEFAULT" (main settings), "DASH"
     * (dashboards), a connector id (its settings) and "FILES" (custom icons and backgrounds).
     * The JSON holds prefsArray: part → {strArray, intArray, longArray, floatArray, boolArray,
     * setArray} (preference key → value) and dirsArray: [{name, files: file name → base64}].
     * @return the JSON text, or null on error
     */
    public static String exportPrefsToJson(Context ctx, List<String> parts) {
        ObjectMapper mapper = createMapper();
        ObjectNode root = mapper.createObjectNode();
        ObjectNode prefsNode = root.putObject(EXPORT_PREFS);
        ArrayNode dirsNode = root.putArray(EXPORT_DIRS);
        try {
            for (String part : parts) {
                if (part == null || part.length() == 0) {
                    continue;
                }
                if (part.equals("FILES")) {
                    exportDir(getCustomIconsDir(ctx), dirsNode.addObject());
                } else {
                    exportPrefs(prefsForPart(ctx, part), prefsNode.putObject(part));
                }
            }
            return mapper.writeValueAsString(root);
        } catch (IOException e) {
            logError(TAG, "Could not export configuration", e);
            return null;
        }
    }

    private static SharedPreferences prefsForPart(Context ctx, String part) {
        if (part.equals("DEFAULT")) {
            return PreferenceManager.getDefaultSharedPreferences(ctx);
        }
        return ctx.getSharedPreferences(part, Context.MODE_PRIVATE);
    }

    private static boolean isLocalPref(String key) {
        for (String local : LOCAL_PREFS) {
            if (local.equals(key)) {
                return true;
            }
        }
        return false;
    }

    private static void exportPrefs(SharedPreferences prefs, ObjectNode node) {
        ObjectNode[] typed = new ObjectNode[EXPORT_TYPES.length];
        for (int i = 0; i < EXPORT_TYPES.length; i++) {
            typed[i] = node.putObject(EXPORT_TYPES[i]);
        }
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (isLocalPref(key) || value == null) {
                continue;
            }
            if (value instanceof String) {
                typed[0].put(key, (String) value);
            } else if (value instanceof Integer) {
                typed[1].put(key, (Integer) value);
            } else if (value instanceof Long) {
                typed[2].put(key, (Long) value);
            } else if (value instanceof Float) {
                typed[3].put(key, (Float) value);
            } else if (value instanceof Boolean) {
                typed[4].put(key, (Boolean) value);
            } else if (value instanceof Set) {
                ArrayNode values = typed[5].putArray(key);
                for (Object s : (Set<?>) value) {
                    values.add(String.valueOf(s));
                }
            }
        }
    }

    private static void exportDir(File dir, ObjectNode node) throws IOException {
        node.put("name", dir.getName());
        ObjectNode files = node.putObject("files");
        File[] list = dir.listFiles();
        if (list == null) {
            return;
        }
        for (File f : list) {
            if (f.isFile()) {
                files.put(f.getName(), Base64.encodeToString(readFile(f), Base64.NO_WRAP));
            }
        }
    }

    /**
     * Writes the whole configuration (main settings, dashboards, every connector, custom files)
     * to a file.
     */
    public static boolean exportPrefsToFile(Context ctx, File out) {
        List<String> parts = new ArrayList<String>();
        parts.add("DEFAULT");
        parts.add("DASH");
        for (String connId : PreferenceManager.getDefaultSharedPreferences(ctx).getString("pref_connectors", "").split(",")) {
            if (connId.length() > 0) {
                parts.add(connId);
            }
        }
        parts.add("FILES");
        String json = exportPrefsToJson(ctx, parts);
        if (json == null) {
            return false;
        }
        try {
            writeText(out, json);
            return true;
        } catch (IOException e) {
            logError(TAG, "Could not write " + out, e);
            return false;
        }
    }

    /**
     * Exports the chosen parts to galnono_export.json in the Download folder (or the app's
     * external files when that can't be written) and offers to share the file.
     */
    public static void exportConf(Activity activity, Context ctx, List<String> parts) {
        String json = exportPrefsToJson(ctx, parts);
        if (json == null) {
            Toast.makeText(activity, R.string.msg_exportconfig_error, Toast.LENGTH_LONG).show();
            return;
        }
        File out = null;
        File[] dirs = {Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                activity.getExternalFilesDir(null), activity.getFilesDir()};
        for (File dir : dirs) {
            if (dir == null) {
                continue;
            }
            try {
                dir.mkdirs();
                File f = new File(dir, "galnono_export.json");
                writeText(f, json);
                out = f;
                break;
            } catch (IOException e) {
                logWarnWithError(TAG, "Could not export to " + dir, e);
            }
        }
        if (out == null) {
            Toast.makeText(activity, R.string.msg_exportconfig_error, Toast.LENGTH_LONG).show();
            return;
        }
        logInfo(TAG, "Configuration exported to " + out);
        Toast.makeText(activity, out.getAbsolutePath(), Toast.LENGTH_LONG).show();
        try {
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", out);
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("application/json");
            send.putExtra(Intent.EXTRA_STREAM, uri);
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(send, activity.getString(R.string.msg_share_title)));
        } catch (Exception e) {
            logWarnWithError(TAG, "Exported file not shared", e);
        }
    }

    /**
     * Asks for a name and password, then sends the chosen parts to the account server.
     */
    public static void exportConfToServer(Activity activity, Context ctx, List<String> parts) {
        ExportConfigOnServer.createExportPrefsOnServerDialog(activity, ctx, parts);
    }

    /**
     * Lists the configurations saved on the account server and imports the one chosen.
     */
    public static void importConf(Activity activity, Context ctx) {
        ProgressDialog waitDlg = ProgressDialog.show(activity, "", activity.getString(R.string.dialog_configlist_title), true, true);
        ImportConfigOnServer.getlistConfOnServer(activity, ctx, waitDlg);
    }

    /**
     * Applies an exported configuration (see exportPrefsToJson).
     * @param replace clear each imported preferences file before writing its values
     */
    public static boolean importPreferences(Context ctx, MultiplePreferencesObjects pmpo, boolean replace) {
        if (pmpo == null) {
            return false;
        }
        try {
            JsonNode root = createMapper().valueToTree(pmpo);
            return importTree(ctx, root, replace);
        } catch (IllegalArgumentException e) {
            logError(TAG, "Unreadable configuration", e);
            return false;
        }
    }

    /**
     * Applies an exported configuration given as JSON text (see exportPrefsToJson).
     */
    public static boolean importPrefsFromJson(Context ctx, String json, boolean replace) {
        if (json == null) {
            return false;
        }
        try {
            return importTree(ctx, createMapper().readTree(json), replace);
        } catch (IOException e) {
            logError(TAG, "Unreadable configuration", e);
            return false;
        }
    }

    private static boolean importTree(Context ctx, JsonNode root, boolean replace) {
        if (root == null || !root.isObject()) {
            return false;
        }
        boolean ok = true;
        JsonNode prefsNode = root.get(EXPORT_PREFS);
        if (prefsNode != null && prefsNode.isObject()) {
            Iterator<Map.Entry<String, JsonNode>> it = prefsNode.fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> part = it.next();
                if (part.getValue() == null || !part.getValue().isObject()) {
                    continue;
                }
                importPrefs(prefsForPart(ctx, part.getKey()), part.getValue(), replace);
                if (!part.getKey().equals("DEFAULT") && !part.getKey().equals("DASH")) {
                    addConnectorId(ctx, part.getKey());
                }
            }
        }
        JsonNode dirsNode = root.get(EXPORT_DIRS);
        if (dirsNode != null && dirsNode.isArray()) {
            for (JsonNode dir : dirsNode) {
                ok &= importDir(ctx, dir);
            }
        }
        return ok;
    }

    private static void importPrefs(SharedPreferences prefs, JsonNode node, boolean replace) {
        SharedPreferences.Editor editor = prefs.edit();
        if (replace) {
            for (String key : prefs.getAll().keySet()) {
                if (!isLocalPref(key)) {
                    editor.remove(key);
                }
            }
        }
        Iterator<Map.Entry<String, JsonNode>> maps = node.fields();
        while (maps.hasNext()) {
            Map.Entry<String, JsonNode> map = maps.next();
            if (!map.getValue().isObject()) {
                continue;
            }
            String type = map.getKey();
            Iterator<Map.Entry<String, JsonNode>> values = map.getValue().fields();
            while (values.hasNext()) {
                Map.Entry<String, JsonNode> entry = values.next();
                String key = entry.getKey();
                JsonNode value = entry.getValue();
                if (isLocalPref(key) || value == null || value.isNull()) {
                    continue;
                }
                if (type.equals("strArray")) {
                    editor.putString(key, value.asText());
                } else if (type.equals("intArray")) {
                    editor.putInt(key, value.asInt());
                } else if (type.equals("longArray")) {
                    editor.putLong(key, value.asLong());
                } else if (type.equals("floatArray")) {
                    editor.putFloat(key, (float) value.asDouble());
                } else if (type.equals("boolArray")) {
                    editor.putBoolean(key, value.asBoolean());
                } else if (value.isArray()) {
                    Set<String> set = new HashSet<String>();
                    for (JsonNode s : value) {
                        set.add(s.asText());
                    }
                    editor.putStringSet(key, set);
                } else {
                    putByJsonType(editor, key, value);
                }
            }
        }
        editor.commit();
    }

    /** A value of an unknown map: its JSON type tells the preference type. */
    private static void putByJsonType(SharedPreferences.Editor editor, String key, JsonNode value) {
        if (value.isBoolean()) {
            editor.putBoolean(key, value.asBoolean());
        } else if (value.isInt()) {
            editor.putInt(key, value.asInt());
        } else if (value.isIntegralNumber()) {
            editor.putLong(key, value.asLong());
        } else if (value.isNumber()) {
            editor.putFloat(key, (float) value.asDouble());
        } else {
            editor.putString(key, value.asText());
        }
    }

    /** Adds a connector to pref_connectors when its settings were imported without the list. */
    private static void addConnectorId(Context ctx, String connId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String list = prefs.getString("pref_connectors", "");
        for (String id : list.split(",")) {
            if (id.equals(connId)) {
                return;
            }
        }
        prefs.edit().putString("pref_connectors", list.length() == 0 ? connId : list + "," + connId).commit();
    }

    private static boolean isPlainFileName(String name) {
        return name != null && name.length() > 0 && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0;
    }

    private static boolean importDir(Context ctx, JsonNode dir) {
        String name = dir.path("name").asText(CUSTOM_ICONS_DIR);
        JsonNode files = dir.get("files");
        if (!isPlainFileName(name) || files == null || !files.isObject()) {
            logWarn(TAG, "Skipping imported folder " + name);
            return false;
        }
        File target = new File(ctx.getFilesDir(), name);
        target.mkdirs();
        boolean ok = true;
        Iterator<Map.Entry<String, JsonNode>> it = files.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> file = it.next();
            if (!isPlainFileName(file.getKey())) {
                continue;
            }
            try {
                writeBytes(new File(target, file.getKey()), Base64.decode(file.getValue().asText(), Base64.DEFAULT));
            } catch (Exception e) {
                logWarnWithError(TAG, "Could not import file " + file.getKey(), e);
                ok = false;
            }
        }
        return ok;
    }

    /* Installed configuration of the installer (HAPI) variant */

    /**
     * @return the profile of the configuration installed by an installer, or null
     */
    public static DeviceProfile getInstalledConf(Context ctx) {
        return readProfile(ctx, "HAPI_INSTALLED_CONF");
    }

    /**
     * @return the profile carried by the last imported configuration (HAPI_DOWNLOAD_CONF), or null
     */
    public static DeviceProfile getDownloadConf(Context ctx) {
        return readProfile(ctx, "HAPI_DOWNLOAD_CONF");
    }

    /**
     * Records the profile of the installed configuration (null forgets it).
     */
    public static void saveInstalledConf(Context ctx, DeviceProfile profile) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        if (profile == null) {
            editor.remove("HAPI_INSTALLED_CONF");
        } else {
            try {
                editor.putString("HAPI_INSTALLED_CONF", createMapper().writeValueAsString(profile));
            } catch (IOException e) {
                logError(TAG, "Could not save installed conf", e);
                return;
            }
        }
        editor.commit();
    }

    private static DeviceProfile readProfile(Context ctx, String key) {
        String json = PreferenceManager.getDefaultSharedPreferences(ctx).getString(key, null);
        if (json == null || json.length() == 0) {
            return null;
        }
        try {
            return createMapper().readValue(json, DeviceProfile.class);
        } catch (IOException e) {
            logWarnWithError(TAG, "Unreadable profile " + key, e);
            return null;
        }
    }

    /**
     * @return the installer's customer of this device (HAPI_CUSTOMER_ID), -1 when none
     */
    public static Integer getCustomerId(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getInt("HAPI_CUSTOMER_ID", -1);
    }

    /* ---------------------------------------------------------------------------------------
     * Custom icons, backgrounds and files
     * --------------------------------------------------------------------------------------- */

    /**
     * @return the folder of custom icons and backgrounds, created if needed
     */
    public static File getCustomIconsDir(Context ctx) {
        File dir = new File(ctx.getFilesDir(), CUSTOM_ICONS_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /** An id made usable as a file name. */
    private static String fileId(String id) {
        return String.valueOf(id).replace('/', '_').replace('\\', '_');
    }

    private static int clampState(int state) {
        return Math.max(0, Math.min(state, DASH_ICON_SUFFIXES.length - 1));
    }

    /**
     * @return the file of a device's custom list icon for a state (0 off, 1 middle, 2 on), which
     *         may not exist
     */
    public static File findListIconFile(Context ctx, String deviceId, int state) {
        return new File(getCustomIconsDir(ctx), fileId(deviceId) + "_" + clampState(state) + ".png");
    }

    /**
     * @return the file of a device's custom list icon for a state, or null when it has none
     */
    public static File getListIconFile(Context ctx, String deviceId, int state) {
        File f = findListIconFile(ctx, deviceId, state);
        return f.exists() ? f : null;
    }

    /**
     * @return the custom list icon of a device or group for a state, or null
     */
    public static Bitmap loadCustomIconBitmap(Context ctx, String id, int state) {
        File f = getListIconFile(ctx, id, state);
        return f != null ? BitmapFactory.decodeFile(f.getAbsolutePath()) : null;
    }

    /**
     * Saves a device's custom list icon for a state.
     */
    public static void saveIconBitmap(Context ctx, Bitmap bmp, String deviceId, int state) {
        saveBitmap(bmp, findListIconFile(ctx, deviceId, state));
    }

    /**
     * Deletes the custom list icons of a device or group.
     */
    public static void deleteIconFiles(Context ctx, String id) {
        for (int state = 0; state < DASH_ICON_SUFFIXES.length; state++) {
            File f = findListIconFile(ctx, id, state);
            if (f.exists() && !f.delete()) {
                logWarn(TAG, "Could not delete " + f);
            }
        }
    }

    /**
     * @return the custom icon of a dashboard widget for a state, or null when it has none
     */
    public static Uri getDashIconUri(Context ctx, String widgetId, int state) {
        File f = new File(getCustomIconsDir(ctx), fileId(widgetId) + DASH_ICON_SUFFIXES[clampState(state)]);
        return f.exists() ? Uri.fromFile(f) : null;
    }

    /**
     * Saves a dashboard widget's custom icon for a state.
     */
    public static void saveDashIcon(Context ctx, Bitmap bmp, String widgetId, int state) {
        saveBitmap(bmp, new File(getCustomIconsDir(ctx), fileId(widgetId) + DASH_ICON_SUFFIXES[clampState(state)]));
    }

    /**
     * @return the background image of a dashboard widget, or null when it has none
     */
    public static Uri getDashBackgroundUri(Context ctx, String widgetId) {
        File f = new File(getCustomIconsDir(ctx), fileId(widgetId) + DASH_BG_SUFFIX);
        return f.exists() ? Uri.fromFile(f) : null;
    }

    /**
     * @return the background image of a dashboard page, or null when it has none
     */
    public static Uri getDashPageBackgroundUri(Context ctx, String pageId) {
        File f = new File(getCustomIconsDir(ctx), fileId(pageId) + PAGE_BG_SUFFIX);
        return f.exists() ? Uri.fromFile(f) : null;
    }

    /**
     * Copies a widget's background image to a new widget id.
     * @return the new file name, or null
     */
    public static String cloneDashBackground(Context ctx, String oldId, String newId) {
        return cloneFileWithSuffix(ctx, DASH_BG_SUFFIX, oldId, newId);
    }

    /**
     * Copies a page's background image to a new page id.
     * @return the new file name, or null
     */
    public static String cloneDashPageBackground(Context ctx, String oldId, String newId) {
        return cloneFileWithSuffix(ctx, PAGE_BG_SUFFIX, oldId, newId);
    }

    /**
     * Copies the custom file &lt;oldId&gt;&lt;suffix&gt; to &lt;newId&gt;&lt;suffix&gt;.
     * @return the new file name, or null when there was nothing to copy or the copy failed
     */
    public static String cloneFileWithSuffix(Context ctx, String suffix, String oldId, String newId) {
        File dir = getCustomIconsDir(ctx);
        File src = new File(dir, fileId(oldId) + suffix);
        if (!src.exists()) {
            return null;
        }
        String name = fileId(newId) + suffix;
        try {
            writeBytes(new File(dir, name), readFile(src));
            return name;
        } catch (IOException e) {
            logError(TAG, "Could not copy " + src, e);
            return null;
        }
    }

    /**
     * Saves a picture of a dashboard page to the gallery (Pictures/IH_Dash_&lt;pageId&gt;_&lt;time&gt;.png)
     * and tells the user so.
     */
    public static void saveDashScreenshot(Activity activity, DashboardPageFragment page) {
        View view = page.getView();
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0 || page.getDashDefinition() == null) {
            logWarn(TAG, "No page view to take a screenshot of");
            return;
        }
        Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bmp));
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "IH_Dash_"
                + fileId(page.getDashDefinition().getId()) + new SimpleDateFormat("_yyyyMMdd_HHmmss").format(new Date()) + ".png");
        file.getParentFile().mkdirs();
        if (saveBitmap(bmp, file)) {
            MediaScannerConnection.scanFile(activity, new String[]{file.getPath()}, null, null);
            Toast.makeText(activity, R.string.msg_screenshot_saved, Toast.LENGTH_SHORT).show();
        }
        bmp.recycle();
    }

    private static boolean saveBitmap(Bitmap bmp, File file) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            return bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            logError(TAG, "Could not save " + file, e);
            return false;
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * Copies the content of a Uri (e.g. a picked image) to a temporary file of the cache.
     * @return the file, or null on error
     */
    public static File copyUriToTempFile(Context ctx, Uri uri) {
        InputStream in = null;
        OutputStream out = null;
        try {
            File temp = File.createTempFile("picked", ".tmp", ctx.getCacheDir());
            in = ctx.getContentResolver().openInputStream(uri);
            out = new FileOutputStream(temp);
            copy(in, out);
            return temp;
        } catch (Exception e) {
            logError(TAG, "Could not copy " + uri, e);
            return null;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Decodes an image file, sampled down and then scaled to fit in reqWidth x reqHeight.
     * @param highQuality smooth the scaling
     */
    public static Bitmap decodeSampledBitmapFile(Context ctx, File file, int reqWidth, int reqHeight, boolean highQuality) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
        opts.inSampleSize = sampleSize(opts.outWidth, opts.outHeight, reqWidth, reqHeight);
        opts.inJustDecodeBounds = false;
        Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
        if (bmp == null) {
            return null;
        }
        float scale = Math.min((float) reqWidth / bmp.getWidth(), (float) reqHeight / bmp.getHeight());
        if (scale >= 1f) {
            return bmp;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bmp.getWidth() * scale)),
                Math.max(1, Math.round(bmp.getHeight() * scale)), highQuality);
        if (scaled != bmp) {
            bmp.recycle();
        }
        return scaled;
    }

    /**
     * Decodes an image, crops its centre square and scales it to size x size.
     * @param highQuality smooth the scaling
     */
    public static Bitmap decodeSquareBitmap(Context ctx, Uri uri, int size, boolean highQuality) {
        InputStream in = null;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            in = ctx.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, opts);
            closeQuietly(in);
            int side = Math.min(opts.outWidth, opts.outHeight);
            opts.inSampleSize = sampleSize(side, side, size, size);
            opts.inJustDecodeBounds = false;
            in = ctx.getContentResolver().openInputStream(uri);
            Bitmap bmp = BitmapFactory.decodeStream(in, null, opts);
            if (bmp == null) {
                return null;
            }
            int crop = Math.min(bmp.getWidth(), bmp.getHeight());
            Bitmap square = Bitmap.createBitmap(bmp, (bmp.getWidth() - crop) / 2, (bmp.getHeight() - crop) / 2, crop, crop);
            Bitmap scaled = Bitmap.createScaledBitmap(square, Math.max(1, size), Math.max(1, size), highQuality);
            if (square != bmp) {
                bmp.recycle();
            }
            if (scaled != square) {
                square.recycle();
            }
            return scaled;
        } catch (Exception e) {
            logError(TAG, "Could not decode " + uri, e);
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /** Largest power of 2 that keeps the image at least as large as requested. */
    private static int sampleSize(int width, int height, int reqWidth, int reqHeight) {
        int sample = 1;
        if (reqWidth <= 0 || reqHeight <= 0) {
            return sample;
        }
        while (width / (sample * 2) >= reqWidth && height / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        return sample;
    }

    /**
     * @return the bitmap scaled to a height, keeping its ratio
     */
    public static Bitmap scaleBitmapToHeight(Bitmap bmp, int height) {
        if (bmp == null || height <= 0 || bmp.getHeight() == 0 || bmp.getHeight() == height) {
            return bmp;
        }
        int width = Math.max(1, Math.round((float) bmp.getWidth() * height / bmp.getHeight()));
        return Bitmap.createScaledBitmap(bmp, width, height, true);
    }

    /**
     * @return an android.resource Uri of a drawable of the app given by name
     */
    public static Uri iconUriForName(Context ctx, String name) {
        int resId = ctx.getResources().getIdentifier(name, "drawable", ctx.getPackageName());
        if (resId != 0) {
            return Uri.parse("android.resource://" + ctx.getPackageName() + "/" + resId);
        }
        return Uri.parse("android.resource://" + ctx.getPackageName() + "/drawable/" + name);
    }

    /**
     * @return the index of the current icon set whose list drawable is resId (the generic device
     *         icon when none is)
     */
    public static int findDefaultIconKey(Integer resId) {
        if (resId != null) {
            for (Map.Entry<Integer, int[]> entry : IHMain.defaultListIcons.entrySet()) {
                for (int res : entry.getValue()) {
                    if (res == resId) {
                        return entry.getKey();
                    }
                }
            }
        }
        return IHMain.getInstance().mCurIcons.DEV_GENERIC.list;
    }

    /**
     * @return the size in pixels of a list icon (48 dp) on this screen
     */
    public static int getIconSizeForDensity(Context ctx) {
        return Math.round(dpToPixels(48, ctx));
    }

    /* ---------------------------------------------------------------------------------------
     * Units, formatting, text
     * --------------------------------------------------------------------------------------- */

    public static float dpToPixels(float dp, Context ctx) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources().getDisplayMetrics());
    }

    public static float dipToPixels(Context ctx, float dip) {
        return dpToPixels(dip, ctx);
    }

    public static Double celsiusToFahrenheit(Double celsius) {
        return celsius == null ? null : celsius * 9.0 / 5.0 + 32.0;
    }

    public static Double fahrenheitToCelsius(Double fahrenheit) {
        return fahrenheit == null ? null : (fahrenheit - 32.0) * 5.0 / 9.0;
    }

    public static Double kilometersToMiles(Double km) {
        return km == null ? null : km * 0.621371192;
    }

    /**
     * @return the value with at most 2 decimals followed by its unit, e.g. "21.5 °C"
     */
    public static String formatValueWithUnit(Double value, String unit) {
        if (value == null) {
            return "";
        }
        String str = new DecimalFormat("0.##").format(value);
        return unit == null || unit.length() == 0 ? str : str + " " + unit;
    }

    /**
     * @return a media position in seconds as "m:ss", or "h:mm:ss" from one hour
     */
    public static String formatMediaTime(Double seconds) {
        long total = seconds == null ? 0 : Math.max(0, Math.round(seconds));
        long h = total / 3600;
        long m = (total % 3600) / 60;
        long s = total % 60;
        if (h > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%d:%02d", m, s);
    }

    /**
     * @return the text without accents, in lower case and trimmed, as voice commands compare it
     */
    public static String normalizeAccents(String text) {
        if (text == null) {
            return null;
        }
        String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);
        return decomposed.replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase(Locale.getDefault()).trim();
    }

    /**
     * @return the text with its HTML character references (&amp;amp; &amp;#233; &amp;#xE9; ...)
     *         replaced by their characters
     */
    public static String decodeHtmlEntities(String value) {
        if (value == null || value.indexOf('&') < 0) {
            return value;
        }
        Matcher m = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z][a-zA-Z0-9]*);").matcher(value);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String ref = m.group(1);
            String decoded = null;
            try {
                if (ref.startsWith("#x") || ref.startsWith("#X")) {
                    decoded = new String(Character.toChars(Integer.parseInt(ref.substring(2), 16)));
                } else if (ref.startsWith("#")) {
                    decoded = new String(Character.toChars(Integer.parseInt(ref.substring(1))));
                } else {
                    // Named references are resolved by the framework's HTML parser
                    String html = Html.fromHtml(m.group()).toString();
                    decoded = html.length() > 0 && !html.equals(m.group()) ? html : null;
                }
            } catch (IllegalArgumentException e) {
                decoded = null;
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(decoded != null ? decoded : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public static boolean isInteger(String str) {
        if (str == null) {
            return false;
        }
        try {
            Integer.parseInt(str.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * @return the primary text colour of the context's theme
     */
    public static int getTextColorPrimary(Context ctx) {
        TypedArray a = ctx.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }

    /**
     * Appends to a text a link to a help centre article.
     */
    public static void linkHelpCenterArticle(Context ctx, TextView textView, String article) {
        String text = TextUtils.htmlEncode(textView.getText().toString());
        String link = TextUtils.htmlEncode(ctx.getString(R.string.msg_helpcenter_link));
        textView.setText(Html.fromHtml(text + "<br/><a href=\"" + HELP_CENTER_URL + article + "\">" + link + "</a>"));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * @return "Android &lt;release&gt; (SDK &lt;level&gt;)"
     */
    public static String describeAndroidVersion() {
        return "Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")";
    }

    public static void sleepMillis(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /* ---------------------------------------------------------------------------------------
     * Hashes, encryption, account codes, purchases
     * --------------------------------------------------------------------------------------- */

    public static String md5Hex(String text) {
        return digestHex("MD5", text);
    }

    public static String sha1Hex(String text) {
        return digestHex("SHA-1", text);
    }

    private static String digestHex(String algorithm, String text) {
        if (text == null) {
            return null;
        }
        try {
            return toHex(MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            logError(TAG, "No " + algorithm, e);
            return null;
        }
    }

    private static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    private static byte[] fromHex(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Bad hex string");
        }
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("Bad hex string");
            }
            data[i] = (byte) ((hi << 4) | lo);
        }
        return data;
    }

    private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    private static byte[] randomIv() {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        return iv;
    }

    /**
     * Encrypts text with AES and a key given as text (16, 24 or 32 characters, e.g. the first 32
     * characters of a SHA-1 hex).
     * @return "$CRYPT$" + base64 IV + "$" + base64 data, or null on error
     */
    public static String encryptString(String text, String key) {
        try {
            byte[] iv = randomIv();
            byte[] data = aes(Cipher.ENCRYPT_MODE, key.getBytes("UTF-8"), iv, text.getBytes("UTF-8"));
            return CRYPT_PREFIX + Base64.encodeToString(iv, Base64.NO_WRAP) + "$" + Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception e) {
            logError(TAG, "Could not encrypt", e);
            return null;
        }
    }

    /**
     * Decrypts what encryptString gave.
     * @return the text, or null when the key is wrong or the data unreadable
     */
    public static String decryptString(String encrypted, String key) {
        if (encrypted == null || !encrypted.startsWith(CRYPT_PREFIX)) {
            return null;
        }
        String[] parts = encrypted.substring(CRYPT_PREFIX.length()).split("\\$");
        if (parts.length != 2) {
            return null;
        }
        try {
            byte[] data = aes(Cipher.DECRYPT_MODE, key.getBytes("UTF-8"), Base64.decode(parts[0], Base64.DEFAULT),
                    Base64.decode(parts[1], Base64.DEFAULT));
            return new String(data, "UTF-8");
        } catch (Exception e) {
            logWarnWithError(TAG, "Could not decrypt", e);
            return null;
        }
    }

    /**
     * Encrypts a value with AES and a key of this installation (derived from its "debugid").
     * @return base64 of IV + data, or null on error
     */
    public static String encryptValue(String value) {
        Context ctx = GalnoNoApplication.getAppContext();
        if (ctx == null || value == null) {
            return null;
        }
        try {
            String debugId = PreferenceManager.getDefaultSharedPreferences(ctx).getString("debugid", "unknown");
            byte[] key = MessageDigest.getInstance("SHA-256").digest(("debugid:" + debugId).getBytes("UTF-8"));
            byte[] iv = randomIv();
            byte[] data = aes(Cipher.ENCRYPT_MODE, key, iv, value.getBytes("UTF-8"));
            byte[] out = new byte[iv.length + data.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(data, 0, out, iv.length, data.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            logError(TAG, "Could not encrypt value", e);
            return null;
        }
    }

    /**
     * AES-CBC encryption for scripted connectors.
     * @param key hex (32, 48 or 64 digits) or text key
     * @param ivHex IV in hex (32 digits)
     * @return the encrypted data in hex, or null on error
     */
    public static String encryptAesHex(String text, String key, String ivHex) {
        try {
            byte[] keyBytes;
            if (key.matches("[0-9a-fA-F]+") && (key.length() == 32 || key.length() == 48 || key.length() == 64)) {
                keyBytes = fromHex(key);
            } else {
                keyBytes = key.getBytes("UTF-8");
            }
            return toHex(aes(Cipher.ENCRYPT_MODE, keyBytes, fromHex(ivHex), text.getBytes("UTF-8")));
        } catch (Exception e) {
            logError(TAG, "Could not encrypt", e);
            return null;
        }
    }

    private static SharedPreferences accountPrefs(Context ctx) {
        return ctx.getSharedPreferences("IH_ACCOUNT", Context.MODE_PRIVATE);
    }

    /**
     * Keeps the account server's code-id and partner data for display (it gives no licence).
     */
    public static void storeCodeIds(Context ctx, String codeId, String partnerCodeId) {
        accountPrefs(ctx).edit().putString("CODEID", codeId).putString("CODEID_PARTNER", partnerCodeId).commit();
    }

    public static void clearCodeIds(Context ctx) {
        accountPrefs(ctx).edit().remove("CODEID").remove("CODEID_PARTNER").commit();
    }

    /**
     * Announces, a few times, that the partner code-id ends within a week, with a way to the
     * account screen to renew it.
     */
    public static void showCodeIdWarning(final Activity activity) {
        Integer days = LicenseManager.getInstance().getDaysRemaining();
        if (days == null || days > CODEID_WARNING_DAYS || !LicenseManager.getInstance().isCodeIdValid()) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        int shown = prefs.getInt("PREF_POPCODEIDWARNING_DISPLAY_NB", 0);
        if (shown >= CODEID_WARNING_MAX) {
            return;
        }
        prefs.edit().putInt("PREF_POPCODEIDWARNING_DISPLAY_NB", shown + 1).commit();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.account_codeID_time_remaining);
        builder.setMessage(days + " " + activity.getString(R.string.account_codeID_days) + "\n\n"
                + activity.getString(R.string.account_renew_codeID_desc));
        builder.setPositiveButton(R.string.button_renew_CodeID, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                activity.startActivity(new Intent(activity, AccountActivity.class));
            }
        });
        builder.setNegativeButton(R.string.menu_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        showDialog(builder);
    }

    /**
     * Sends the app's information (version, system, language, connectors) to the account server,
     * off the UI thread; the answer is only logged.
     */
    public static void syncUserInfoWithServer(Context ctx) {
        final Context appCtx = ctx.getApplicationContext();
        if (!IHMain.isHeimaCompatible(appCtx)) {
            return;
        }
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        String version = "";
        try {
            version = appCtx.getPackageManager().getPackageInfo(appCtx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            logWarnWithError(TAG, "No package info", e);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appCtx);
        StringBuilder connectors = new StringBuilder();
        for (String connId : prefs.getString("pref_connectors", "").split(",")) {
            if (connId.length() > 0) {
                if (connectors.length() > 0) {
                    connectors.append(',');
                }
                connectors.append(extractConnectorCode(connId));
            }
        }
        params.add(new BasicNameValuePair("appVersion", version));
        params.add(new BasicNameValuePair("appPackage", appCtx.getPackageName()));
        params.add(new BasicNameValuePair("os", describeAndroidVersion()));
        params.add(new BasicNameValuePair("device", Build.MANUFACTURER + " " + Build.MODEL));
        params.add(new BasicNameValuePair("locale", getLocaleCode(appCtx)));
        params.add(new BasicNameValuePair("connectors", connectors.toString()));
        new IHAsyncTask<Void, Void, HeimaApiClient.HeimaResponse>() {
            @Override
            protected HeimaApiClient.HeimaResponse doInBackground(Void... v) {
                return HeimaApiClient.updateAccountInfo(appCtx, params);
            }

            @Override
            protected void onPostExecute(HeimaApiClient.HeimaResponse response) {
                if (response == null || response.statusCode != 200) {
                    logWarn(TAG, "User info not synchronized: " + (response == null ? "no answer" : response.statusCode));
                } else {
                    logDebug(TAG, "User info synchronized");
                }
            }
        }.launch();
    }

    /**
     * Asks the store's billing service which purchases this user owns; only an owned premium
     * subscription is passed on to LicenseManager. Without a billing key nothing is asked.
     */
    public static void checkPurchases(Activity activity, final String premiumSku, final String oldPremiumSku) {
        IHMain ihMain = IHMain.getInstance();
        String publicKey = ihMain != null ? ihMain.getAppPublicKey() : null;
        if (publicKey == null || premiumSku == null) {
            logDebug(TAG, "No billing key: purchases not checked");
            return;
        }
        final com.google.android.a.a.b_2 helper = new com.google.android.a.a.b_2(activity, publicKey);
        helper.a(new com.google.android.a.a.b_2.c_2() {
            public void a(com.google.android.a.a.c_2 result) {
                if (!result.b()) {
                    logDebug(TAG, "Billing setup failed: " + result);
                    disposeBilling(helper);
                    return;
                }
                ArrayList<String> items = new ArrayList<String>();
                if (oldPremiumSku != null) {
                    items.add(oldPremiumSku);
                }
                ArrayList<String> subs = new ArrayList<String>();
                subs.add(premiumSku);
                try {
                    helper.a(true, items, subs, new com.google.android.a.a.b_2.d_2() {
                        public void a(com.google.android.a.a.c_2 r, com.google.android.a.a.d_2 inventory) {
                            if (r.c()) {
                                logDebug(TAG, "Purchases not read: " + r);
                            } else {
                                com.google.android.a.a.e purchase = inventory.b(premiumSku);
                                if (purchase != null) {
                                    LicenseManager.getInstance().setSubscription(true, purchase.c(), true);
                                } else if (oldPremiumSku != null && inventory.b(oldPremiumSku) != null) {
                                    logInfo(TAG, "Old premium purchase found, not a subscription");
                                }
                            }
                            disposeBilling(helper);
                        }
                    });
                } catch (Exception e) {
                    logError(TAG, "Could not query purchases", e);
                    disposeBilling(helper);
                }
            }
        });
    }

    private static void disposeBilling(com.google.android.a.a.b_2 helper) {
        try {
            helper.a();
        } catch (Exception e) {
            logWarnWithError(TAG, "Billing helper not released", e);
        }
    }

    /* ---------------------------------------------------------------------------------------
     * Build variant and environment
     * --------------------------------------------------------------------------------------- */

    /** This build is the plain app, not the installer (HAPI) one. */
    public static boolean isHapiBuild(Context ctx) {
        return false;
    }

    /** This build is not the installers' partner build. */
    public static boolean isEvertygoBuild(Context ctx) {
        return false;
    }

    /** This build is not a dedicated kiosk build. */
    public static boolean isKioskBuild(Context ctx) {
        return false;
    }

    /** This build comes with no preset configuration. */
    public static boolean isPreconfiguredBuild(Context ctx) {
        return false;
    }

    /** Every user of this build is shown the EULA. */
    public static boolean isEulaExempt(Context ctx) {
        return false;
    }

    /**
     * @return true when the settings may only be unlocked with the code (preconfigured builds)
     */
    public static boolean isCodeLockOnly(Context ctx) {
        return isPreconfiguredBuild(ctx);
    }

    public static boolean isPackageInstalled(Context ctx, String packageName) {
        try {
            ctx.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * @return true when the SmartWatch host application is installed
     */
    public static boolean isSmartwatchAvailable(Context ctx) {
        return isPackageInstalled(ctx, "com.sonyericsson.extras.liveware");
    }

    /**
     * Tells whether fingerprint unlocking can be used: hardware present, permission granted and
     * a fingerprint enrolled.
     * @param unlockWhenNoHardware throw Exception("noHardwareToUnlock") when the device has no
     *                             fingerprint hardware, so that the caller unlocks instead
     */
    public static boolean checkFingerprintAvailable(Activity activity, boolean unlockWhenNoHardware) throws Exception {
        FingerprintManager fm = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fm = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
        }
        if (fm == null || !fm.isHardwareDetected()) {
            if (unlockWhenNoHardware) {
                throw new Exception("noHardwareToUnlock");
            }
            return false;
        }
        if (activity.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            logWarn(TAG, "No fingerprint permission");
            return false;
        }
        if (!fm.hasEnrolledFingerprints()) {
            logWarn(TAG, "No fingerprint enrolled");
            return false;
        }
        return true;
    }

    /**
     * Checks Play services; the app goes on without them when they are missing.
     */
    public static void checkGooglePlayServices(Context ctx, Activity activity) {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx);
        if (status != ConnectionResult.SUCCESS) {
            logWarn(TAG, "Play services unavailable (" + status + "), going on without them");
        }
    }

    /**
     * No store can be asked for a newer version here: the installed one is only logged.
     */
    public static void checkLatestVersion(Activity activity) {
        try {
            logInfo(TAG, "Running version " + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            logWarnWithError(TAG, "No package info", e);
        }
    }

    /* ---------------------------------------------------------------------------------------
     * Connectors
     * --------------------------------------------------------------------------------------- */

    /**
     * @return the short name of a connector id ("DE_Home" → "DE")
     */
    public static String extractConnectorCode(String connId) {
        if (connId == null) {
            return null;
        }
        int idx = connId.indexOf('_');
        return idx < 0 ? connId : connId.substring(0, idx);
    }

    /**
     * @return the connector class of a short name, or null
     */
    public static Class<?> findConnectorClass(Context ctx, String shortName) {
        return IHMain.findConnectorClass(shortName);
    }

    /* ---------------------------------------------------------------------------------------
     * Dialogs and navigation
     * --------------------------------------------------------------------------------------- */

    /**
     * Builds and shows a dialog, unless its window is gone.
     */
    public static void showDialog(AlertDialog.Builder builder) {
        try {
            builder.create().show();
        } catch (WindowManager.BadTokenException e) {
            logWarnWithError(TAG, "Dialog not shown: its window is gone", e);
        }
    }

    /**
     * Builds and shows a dialog whose list gets margins.
     * @param horizontal left and right margins in dp
     * @param vertical top and bottom margins in dp
     */
    public static AlertDialog showDialogWithMargins(AlertDialog.Builder builder, int horizontal, int vertical) {
        AlertDialog dialog = builder.create();
        dialog.show();
        ListView list = findListView(dialog.getWindow().getDecorView());
        if (list != null) {
            int h = Math.round(dpToPixels(horizontal, dialog.getContext()));
            int v = Math.round(dpToPixels(vertical, dialog.getContext()));
            list.setPadding(h, v, h, v);
            list.setClipToPadding(false);
        }
        return dialog;
    }

    private static ListView findListView(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findListView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private interface ChoiceListener {
        void onChoice(CustomAction action);
    }

    /** Orders choices by id (numerically when both are numbers) or by label. */
    private static List<CustomAction> sortedChoices(final Context ctx, Map<String, CustomAction> choices, boolean byId, boolean keepOrder) {
        List<CustomAction> list = new ArrayList<CustomAction>();
        if (choices == null) {
            return list;
        }
        list.addAll(choices.values());
        if (keepOrder) {
            return list;
        }
        if (byId) {
            Collections.sort(list, new Comparator<CustomAction>() {
                @Override
                public int compare(CustomAction a, CustomAction b) {
                    if (isInteger(a.getId()) && isInteger(b.getId())) {
                        return Integer.valueOf(a.getId().trim()).compareTo(Integer.valueOf(b.getId().trim()));
                    }
                    return String.valueOf(a.getId()).compareTo(String.valueOf(b.getId()));
                }
            });
        } else {
            Collections.sort(list, new Comparator<CustomAction>() {
                @Override
                public int compare(CustomAction a, CustomAction b) {
                    return String.valueOf(a.getSmartName(ctx)).compareToIgnoreCase(String.valueOf(b.getSmartName(ctx)));
                }
            });
        }
        return list;
    }

    /**
     * A single-choice dialog of a device's actions, the current one checked.
     */
    private static void showChoiceDialog(final Context ctx, final String deviceName, final List<CustomAction> choices,
                                         CustomAction current, final ChoiceListener listener) {
        if (choices.isEmpty()) {
            logWarn(TAG, "No choice to show for " + deviceName);
            return;
        }
        CharSequence[] labels = new CharSequence[choices.size()];
        int checked = -1;
        for (int i = 0; i < choices.size(); i++) {
            labels[i] = choices.get(i).getSmartName(ctx);
            if (current != null && current.getId() != null && current.getId().equals(choices.get(i).getId())) {
                checked = i;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(deviceName);
        builder.setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                CustomAction action = choices.get(which);
                listener.onChoice(action);
                Toast.makeText(ctx, ctx.getString(R.string.toast_switch, deviceName, action.getSmartName(ctx)),
                        Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton(R.string.menu_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        showDialog(builder);
    }

    /**
     * Lets the user choose a multi-switch value, then sends it.
     */
    public static void showMultiSwitchDialog(Context ctx, final DevMultiSwitch dev) {
        if (ctx == null || dev == null) {
            logWarn(TAG, "No screen or device for the multi-switch dialog");
            return;
        }
        showChoiceDialog(ctx, dev.getName(), sortedChoices(ctx, dev.getAvailableValues(), true, !dev.isSortById()),
                dev.getStatus(), new ChoiceListener() {
                    @Override
                    public void onChoice(CustomAction action) {
                        dev.setStatusFromUI(action);
                    }
                });
    }

    /**
     * Lets the user choose a thermostat mode, then sends it.
     */
    public static void showThermostatModeDialog(Context ctx, final DevThermostat dev) {
        if (ctx == null || dev == null) {
            logWarn(TAG, "No screen or device for the thermostat dialog");
            return;
        }
        showChoiceDialog(ctx, dev.getName(), sortedChoices(ctx, dev.getAvailableModes(), false, false),
                dev.getMode(), new ChoiceListener() {
                    @Override
                    public void onChoice(CustomAction action) {
                        dev.setModeFromUI(action);
                    }
                });
    }

    /**
     * Lets the user choose an alarm state, asks for the PIN when the alarm takes one, then sends
     * the state.
     */
    public static void showAlarmStateDialog(final Context ctx, final DevAlarmState dev) {
        if (ctx == null || dev == null) {
            logWarn(TAG, "No screen or device for the alarm dialog");
            return;
        }
        showChoiceDialog(ctx, dev.getName(), sortedChoices(ctx, dev.getAvailableValues(), true, !dev.isSortById()),
                dev.getStatus(), new ChoiceListener() {
                    @Override
                    public void onChoice(final CustomAction action) {
                        if (!dev.isPinCodeCapable()) {
                            dev.setStatusFromUI(action, "");
                            return;
                        }
                        final EditText pin = new EditText(ctx);
                        pin.setInputType(dev.isNumericOnlyPINCode()
                                ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD
                                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                        builder.setTitle(R.string.dialog_lock_code);
                        builder.setView(pin);
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                dev.setStatusFromUI(action, pin.getText().toString());
                            }
                        });
                        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        showDialog(builder);
                    }
                });
    }

    /**
     * Shows the tutorial on the first launch only.
     */
    public static void showTutorialIfFirst(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (!prefs.getBoolean("TUTORIAL_SHOWN", false)) {
            prefs.edit().putBoolean("TUTORIAL_SHOWN", true).commit();
            activity.startActivity(new Intent(activity, TutorialActivity.class));
        }
    }

    /**
     * Counts the launches of the main screens (LAUNCH_COUNT).
     */
    public static void updateLaunchCount(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        prefs.edit().putInt("LAUNCH_COUNT", prefs.getInt("LAUNCH_COUNT", 0) + 1).commit();
    }

    /**
     * Lets the ad manager of the free edition show an ad if one is ready and due.
     */
    public static void showAdsIfDue(Activity activity) {
        if (LicenseManager.getInstance().isLicensed()) {
            return;
        }
        IHMain ihMain = IHMain.getInstance();
        if (ihMain != null && ihMain.ihInterstitialAd != null) {
            ihMain.ihInterstitialAd.showIfReady();
        }
    }

    /**
     * Restarts the app from its launch screen, on a new task, with the settings reloaded.
     */
    public static void restartApp(Context ctx) {
        IHMain.setPrefsDirty(true, ctx);
        applyLanguagePref(ctx.getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(ctx));
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (intent == null) {
            logErrorMessage(TAG, "No launch screen to restart");
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ctx.startActivity(intent);
    }

    /**
     * Brings the dashboard back to the front (kiosk mode).
     */
    public static void openDashboard(Context ctx) {
        Intent intent = new Intent(ctx, DashboardActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ctx.startActivity(intent);
    }

    /**
     * Leaves the recent apps screen by bringing the activity's task back to the front.
     */
    public static void openRecentApps(Activity activity) {
        try {
            ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            am.moveTaskToFront(activity.getTaskId(), 0);
        } catch (SecurityException e) {
            Intent intent = new Intent(activity, activity.getClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
        }
    }

    /* ---------------------------------------------------------------------------------------
     * Files
     * --------------------------------------------------------------------------------------- */

    private static byte[] readFile(File f) throws IOException {
        InputStream in = new FileInputStream(f);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toByteArray();
        } finally {
            closeQuietly(in);
        }
    }

    private static void writeBytes(File f, byte[] data) throws IOException {
        OutputStream out = new FileOutputStream(f);
        try {
            out.write(data);
        } finally {
            closeQuietly(out);
        }
    }

    private static void writeText(File f, String text) throws IOException {
        Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
        try {
            w.write(text);
            w.flush();
        } finally {
            closeQuietly(w);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }
}
