/*
 * Uploads a set of exported preferences to the GalnoNo config server and walks the user through
 * the server's replies. createExportPrefsOnServerDialog turns the given pref keys into JSON. When
 * the name/password dialog closes with both values set, it hands them to newConfOnServer, which
 * encrypts the JSON with the password and sends it through HeimaApiClient.addConfig on a
 * background task. Each upload reply passes through addConfigCheckStatus, which maps the HTTP
 * status to a result string, and then addConfigPostExecute, which acts on that string. An
 * "already_exists" reply offers a retry with override on, while "number_max_reached" fetches the
 * stored configs through getlistConfOnServer and lists them so removeOldBackupAndCreateNew can
 * delete the picked one before uploading again. No state is kept between calls: json, name and
 * password are passed along at every step.
 */
package com.galnono.common.conf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.config2.ConfigObject;
import com.galnono.common.config2.HeimaApiClient;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ExportConfigOnServer {
    private static final String TAG = "ExportConfigOnServer";

    /**
     * Check the server response of a config upload.
     * If an error is found, you will get a Toast.
     * @param context Android Context
     * @param response server response
     * @return null if an error occured, else return a string or statuscode.message info
     */
    public static String addConfigCheckStatus(final Context context, HeimaApiClient.HeimaResponse response)
            throws IOException {

        // Example: a 403 whose body is {"message":"already_exists"} returns "already_exists". A
        // 403 body without a message key falls through to the final return null with no Toast, and
        // a body that is not a JSON object makes readValue throw IOException to the caller.
        switch (response.statusCode) {
            case 200:
                // On 200 the method toasts success and returns the same success text. That text
                // matches no branch in addConfigPostExecute, so the flow ends here.
                Toast.makeText(context, ResourceIds.StringIds.msg_exportconfig_success, Toast.LENGTH_LONG).show();
                return context.getResources().getString(ResourceIds.StringIds.msg_exportconfig_success);
            case 403: // Conf already exists or number max of conf reached
                ObjectMapper mapper = IHUtils.createMapper();
                Map<String, Object> config = mapper.readValue(response.body, new TypeReference<HashMap<String,Object>>(){});
                if (config.containsKey("message")) {
                    // The server's message is returned verbatim. addConfigPostExecute reacts only
                    // to "already_exists" and "number_max_reached", so any other message ends the
                    // flow with nothing shown.
                    return (String) config.get("message");
                }
                break;
            case 413:
                // No Toast is shown here; addConfigPostExecute shows the too-large message when it
                // receives this value.
                return "too_large";
            default:
                // Any other status shows the generic error Toast and returns null, which
                // addConfigPostExecute then ignores.
                Toast.makeText(context, ResourceIds.StringIds.msg_exportconfig_error, Toast.LENGTH_LONG).show();
                break;
        }
        return null;
    }

    /**
     * This should be used after addConfigCheckStatus !!!
     * @param activity calling activity
     * @param context calling context
     * @param json string result from prefs
     * @param confName String of conf name
     * @param password String of password
     * @param result The result of addConfigCheckStatus
     */
    public static void addConfigPostExecute(final Activity activity, final Context context, final String json, final String confName, final String password, String result) {
        // A null result means addConfigCheckStatus already reported the outcome or had nothing to
        // act on, so nothing more is shown.
        if (result == null) return;

        try {
            if (result.equals("already_exists")) {

                final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setTitle(ResourceIds.StringIds.dialog_exportconfig_server_3_title)
                        .setIcon(ResourceIds.DrawableRes.ic_archive_black)
                        .setMessage(ResourceIds.StringIds.dialog_exportconfig_server_3_desc)
                        .setPositiveButton(ResourceIds.StringIds.menu_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retries the same upload with override set to true. Its reply
                                // goes through the same status check and post-execute, so this
                                // chain can repeat.
                                newConfOnServer(activity, context, json, confName, password, true);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(ResourceIds.StringIds.menu_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                dialog.create().show();
            }
            else if (result.equals("number_max_reached")) {

                final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setTitle(ResourceIds.StringIds.dialog_exportconfig_server_4_title)
                        .setIcon(ResourceIds.DrawableRes.ic_archive_black)
                        .setMessage(ResourceIds.StringIds.dialog_exportconfig_server_4_desc)
                        .setPositiveButton(ResourceIds.StringIds.menu_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Passes a null ProgressDialog, so createListConfigToRemove has
                                // nothing to dismiss. The list it shows lets the user free a slot
                                // by deleting one stored config.
                                getlistConfOnServer(activity, context, json, confName, password, null);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(ResourceIds.StringIds.menu_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                dialog.create().show();
            }
            else if (result.equals("too_large")) {
                Toast.makeText(context, ResourceIds.StringIds.msg_exportconfig_error_too_large, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            // Any exception from building or showing the dialogs is logged and not rethrown.
            Log.e(TAG, "Unable to sfsf : ", e);
        }
    }

    /**
     * Create alert dialog with form to export prefs
     * @param prefs List of prefs keys
     */
    public static void createExportPrefsOnServerDialog(final Activity activity, final Context context, final List<String> prefs) {

        // The export runs once, before the dialog is shown, so the dismiss listener uploads the
        // prefs as they were at that moment. A null result only shows up as a warning when the
        // dialog closes.
        final String json = IHUtils.exportPrefsToJson(context, prefs);

        final ExportConfigOnServerDialog dlg = new ExportConfigOnServerDialog(activity);
        dlg.setTitle(ResourceIds.StringIds.dialog_exportconfig_title);
        dlg.setMessage(activity.getResources().getString(ResourceIds.StringIds.dialog_exportconfig_server_desc));
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The dialog sets password only on valid input, so closing it by Cancel or back
                // leaves password null and nothing is uploaded. A first upload from here always
                // uses override false.
                if (dlg.password == null || dlg.configName == null) return;
                if (json != null)
                    newConfOnServer(activity, context, json, dlg.configName, dlg.password, false);
                else
                    IHUtils.logWarn(TAG, "Error getting prefs zip");
            }
        });
        dlg.show();
    }

    /**
     * Create LinkedList of ConfigObject
     * @param list ArrayList<Map<String, Object>>
     * @return a LinkedList of ConfigObject
     */
    public static LinkedList<ConfigObject> createLinkedList(ArrayList<Map<String, Object>> list) {
        LinkedList<ConfigObject> lst = new LinkedList<>();
        for (Map<String, Object> m : list) {
            // Entries missing any of the six keys are skipped, so the result can be shorter than
            // the input. The remaining entries keep their order, which createListConfigToRemove
            // relies on to map a clicked position back to its config.
            if (m.containsKey("_id") && m.containsKey("owned_by") && m.containsKey("name") && m.containsKey("data") && m.containsKey("created_at") && m.containsKey("updated_at")) {
                ConfigObject conf = new ConfigObject();
                // Each value is cast to String, so the server must send strings for these six keys
                // or the cast throws ClassCastException.
                conf.id = (String) m.get("_id");
                conf.ownedBy = (String) m.get("owned_by");
                conf.name = (String) m.get("name");
                conf.data = (String) m.get("data");
                conf.createdAt = (String) m.get("created_at");
                conf.updatedAt = (String) m.get("updated_at");
                lst.add(conf);
            }
        }
        return lst;
    }

    /**
     * Create and show alertDialog with all config key list.
     * @param activity calling activity
     * @param context calling context
     * @param json string result from prefs
     * @param confName String of conf name
     * @param password String of password
     * @param dialog ProgressDialog
     * @param configlst LinkedList<ConfigObject>
     */
    public static void createListConfigToRemove(final Activity activity, final Context context, final String json, final String confName, final String password, ProgressDialog dialog, final LinkedList<ConfigObject> configlst) {

        ((GalnoNoApplication)context.getApplicationContext()).getIhMain();

        // Items come from configlst.toArray() in list order, and getView looks up each row at the
        // same position in configlst, so the two stay aligned. The config_selectlist layout must
        // contain text1, text2 and icon views.
        ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(context, ResourceIds.LayoutIds.config_selectlist, android.R.id.text1, configlst.toArray()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ConfigObject conf = configlst.get(position);
                View row = super.getView(position, convertView, parent);
                TextView text1 = (TextView)row.findViewById(android.R.id.text1);
                TextView text2 = (TextView)row.findViewById(android.R.id.text2);
                ImageView icon = (ImageView)row.findViewById(android.R.id.icon);
                // A failure while filling one row is logged and the row is still returned, so one
                // bad entry does not stop the list from drawing.
                try {
                    text1.setText(conf.name);
                    text2.setText(conf.formatDate());
                    icon.setImageResource(ResourceIds.DrawableRes.ic_file_black);
                } catch (Exception e) {
                    IHUtils.logError(TAG, "Error reading conn properties", e);
                }
                return row;
            }
        };

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(ResourceIds.StringIds.dialog_configlist_title)
                .setIcon(ResourceIds.DrawableRes.ic_archive_black)
                .setNegativeButton(ResourceIds.StringIds.menu_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        // With an empty list no adapter is set, so the dialog shows only the empty-list title, its
        // icon and the close button.
        if (!configlst.isEmpty()) {
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the name is captured, since it is what removeOldBackupAndCreateNew
                    // sends to removeConfig.
                    final String oldConfName = configlst.get(which).name;

                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(ResourceIds.StringIds.dialog_exportconfig_server_2_title)
                            .setMessage(ResourceIds.StringIds.dialog_exportconfig_server_2_desc)
                            .setNegativeButton(ResourceIds.StringIds.menu_close, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .setPositiveButton(ResourceIds.StringIds.menu_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog1, int which2) {
                                    // The new config is uploaded under the name the user typed
                                    // earlier, with override false.
                                    removeOldBackupAndCreateNew(activity, context, json, oldConfName, confName, password, false);
                                }
                            });
                    builder.create().show();
                }
            });
        }
        else {
            builder.setTitle(ResourceIds.StringIds.dialog_configlist_empty_title)
                    .setIcon(ResourceIds.DrawableRes.ic_block_black_48dp);
        }

        // When a caller passes a progress dialog, it is closed just before the list appears.
        if (dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
        builder.create().show();
    }

    /**
     * Encrypt data with the password hash.
     * @param jsonData json string data that would be save
     * @param password SHA1 1 round hex string
     * @return a secured string
     */
    public static String encryptData(String jsonData, String password) {
        // Example: for a 40-character hex password only its first 32 characters reach
        // IHUtils.encryptString, and the result is that output followed by "$SHA1$". A password
        // shorter than 32 characters makes substring throw StringIndexOutOfBoundsException; both
        // upload tasks catch this and show the error Toast.
        String encryptedData = null;
        // Encrypt data with the first 32 characters of the password hash
        encryptedData = IHUtils.encryptString(jsonData, password.substring(0,32));
        // Append hash method
        encryptedData += "$SHA1$";
        return encryptedData;
    }

    /**
     * Get all config/preferences from GalnoNo server.
     * @param activity calling activity
     * @param context calling context
     * @param json string result from prefs
     * @param confName String of conf name
     * @param password String of password
     * @param dialog ProgressDialog
     */
    public static void getlistConfOnServer(final Activity activity, final Context context, final String json, final String confName, final String password, final ProgressDialog dialog) {

        new IHAsyncTask<Void, Void, ArrayList<Map<String, Object>>>() {
            @Override
            protected ArrayList<Map<String, Object>> doInBackground(Void... Void) {

                try {
                    // The network call and the parsing both run off the UI thread. Any exception,
                    // including a body that is not a JSON array of objects, yields null.
                    HeimaApiClient.HeimaResponse response = HeimaApiClient.getAllConfigs(activity, context);
                    ObjectMapper mapper = IHUtils.createMapper();
                    ArrayList<Map<String, Object>> configs = mapper.readValue(response.body, new TypeReference<ArrayList<Map<String,Object>>>(){});
                    return configs;
                } catch (Exception e) {
                    Log.e(TAG, "Unable to create new conf", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(ArrayList<Map<String, Object>> configsList) {

                // A null list shows the generic error. Otherwise the maps are filtered into
                // ConfigObjects and the removal list is shown, which also closes the passed
                // ProgressDialog.
                if (configsList == null) {
                    Toast.makeText(context, ResourceIds.StringIds.msg_exportconfig_error, Toast.LENGTH_LONG).show();
                }
                else if (configsList != null) {
                    final LinkedList<ConfigObject> configs = createLinkedList(configsList);
                    createListConfigToRemove(activity, context, json, confName, password, dialog, configs);
                }
            }

        }.launch();
    }

    /**
     * Post and create new conf on GalnoNo server.
     * @param activity calling activity
     * @param context calling context
     * @param json string result from prefs
     * @param confName String of conf name
     * @param password String of password
     * @param override true = overridden ; false = not overridden
     */
    public static void newConfOnServer(final Activity activity, final Context context, final String json, final String confName, final String password, final boolean override) {

        IHAsyncTask<Void, Void, HeimaApiClient.HeimaResponse> task;

        task = new IHAsyncTask<Void, Void, HeimaApiClient.HeimaResponse>() {
            @Override
            protected HeimaApiClient.HeimaResponse doInBackground(Void... Void) {

                try {
                    // Encryption runs inside the background task, so an exception there becomes a
                    // null response, just like a failed request.
                    String encryptedData = encryptData(json, password);
                    return HeimaApiClient.addConfig(activity, context, encryptedData, confName, override);
                } catch (Exception e) {
                    Log.e(TAG, "doInBackground: error ", e);
                    return null;
                }
            }
            @Override
            protected void onPostExecute(HeimaApiClient.HeimaResponse response) {

                if (response == null) {
                    Toast.makeText(context, ResourceIds.StringIds.msg_exportconfig_error, Toast.LENGTH_LONG).show();
                }
                else {
                    try {
                        // An IOException here comes from parsing a 403 body. It is only printed,
                        // so the user sees no message in that case.
                        String result = addConfigCheckStatus(context, response);
                        addConfigPostExecute(activity, context, json, confName, password, result);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        task.launch();
    }

    /**
     * Remove old config on server and create new one.
     * @param activity calling activity
     * @param context calling context
     * @param json string result from prefs
     * @param oldConfName String of the conf name to remove
     * @param newConfName String of the new conf name
     * @param password String of password
     * @param override true = overridden ; false = not overridden
     */
    public static void removeOldBackupAndCreateNew(final Activity activity, final Context context, final String json, final String oldConfName, final String newConfName, final String password, final boolean override) {

        new IHAsyncTask<Void, Void, HeimaApiClient.HeimaResponse>() {
            @Override
            protected HeimaApiClient.HeimaResponse doInBackground(Void... Void) {

                try {
                    HeimaApiClient.HeimaResponse response = HeimaApiClient.removeConfig(activity, context, oldConfName);

                    // The new upload is attempted only when the delete returns 200. Any other
                    // status, or an exception, returns null and shows the generic error, so a
                    // failed delete never uploads.
                    if (response.statusCode == 200) {
                        // New conf
                        String encryptedData = encryptData(json, password);
                        return HeimaApiClient.addConfig(activity, context, encryptedData, newConfName, override);
                    }
                    return null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
            @Override
            protected void onPostExecute(HeimaApiClient.HeimaResponse response) {

                if (response == null) {
                    Toast.makeText(context, ResourceIds.StringIds.msg_exportconfig_error, Toast.LENGTH_LONG).show();
                }
                else {
                    try {
                        String result = addConfigCheckStatus(context, response);
                        // The result is checked with newConfName, so a retry from
                        // addConfigPostExecute, such as after "already_exists", uses the new name.
                        addConfigPostExecute(activity, context, json, newConfName, password, result);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.launch();
    }
}
