/*
 * Turns speech-recognition hits into device actions, and runs the recognizer screens and dialogs
 * around them. startVoiceCommand, after a one-time explainer, opens the system recognizer with
 * request code 1754, and launchDeviceRecorder opens it with 3965 after storing a device id in
 * pendingDeviceId. onVoiceResult then either passes the hits to processVoiceCommands or, for 3965,
 * lets the user bind one hit as a custom term for that device. processVoiceCommands matches
 * localized verb prefixes and hands the remaining name to per-type helpers, which search the
 * application's device list by accent-normalized name and skip the action when test is true. Each
 * recognizer launch raises the activity's popup counter, and onVoiceResult or the launch failure
 * lowers it.
 */
package com.galnono.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.analytics.AnalyticsTracker;
import com.galnono.common.api.TaskerIntent;
import com.galnono.common.api.WearListenerService;
import com.galnono.common.camera.CameraHelper;
import com.galnono.common.common.Action;
import com.galnono.common.common.ActionAsyncTask;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.devices.DevCamera;
import com.galnono.common.devices.DevLock;
import com.galnono.common.devices.DevPlayer;
import com.galnono.common.devices.DevScene;
import com.galnono.common.devices.DevShutter;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.IHDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Speech recognition manager.
 */
public class VoiceRecoManager {
    /**
     * Device unique id waiting for a custom voice term. launchDeviceRecorder sets it before
     * opening the recognizer. A pick in showTermChooser stores it under the chosen term and resets
     * it to null. It is static, so it persists across the activity result round trip. Closing the
     * chooser without a pick leaves it set until the next recording overwrites it.
     */
    public static String pendingDeviceId;

    /**
     * Execute the given speech command (first available hit).
     * @param context The android context.
     * @param command The speech command string.
     * @param test Test only, will return the expected message but not actually execute any command.
     * @return The expected success message, if any.
     */
    @SuppressWarnings({"checkstyle:MethodLength", "OverlyLongMethod"})
    public static String runVoiceCommand(Context context, String command, boolean test) {
        // Wrapped in a one-element list so a single command string goes through the same matching
        // as a recognizer hit, including the custom-term lookup and the bare scene-name fallback.
        List<String> list = new ArrayList<>();
        list.add(command);
        return processVoiceCommands(context, list, test);
    }

    /**
     * Execute Player command.
     * @param context The android context.
     * @param commandTarget The speech command string.
     * @param action The player action to send.
     * @param test Test only, will return the expected message but not actually execute any command.
     * @return The expected success message, if any.
     */
    private static String executePlayerCommand(Context context, String commandTarget, final String action, boolean test) {
        IHMain ihMain = ((GalnoNoApplication) context.getApplicationContext()).getIhMain();
        // The target gets the same normalization as the device names it is compared with, so both
        // sides of equals are in the same form.
        commandTarget = IHUtils.normalizeAccents(commandTarget);
        String message = null;
        // Locks the list object returned by getDevices, the same monitor the other helpers use,
        // while walking it by index. A name match on a device that is not a DevPlayer is ignored
        // and the search continues.
        synchronized (ihMain.getDevices()) {
            int i = 0;
            while (i < ihMain.getDevices().size()) {
                IHDevice device = ihMain.getDevices().get(i);
                if (device instanceof DevPlayer
                        && IHUtils.normalizeAccents(device.getName()).equals(commandTarget)) {
                    // This message is built inline, and the toast below is shown whatever the
                    // context type.
                    message = "Player action sent : "+action;
                    if (!test) {
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        ((DevPlayer) device).sendActionToBox(action);
                    }
                    // The first matching player wins, and later players with the same normalized
                    // name are never addressed. When nothing matches, null is returned, which lets
                    // processVoiceCommands fall back to a scene search.
                    break;
                }
                i++;
            }
        }
        return message;
    }

    /**
     * Execute Switch command.
     * @param context The android context.
     * @param commandTarget The speech command string.
     * @param status the state.
     * @param test Test only, will return the expected message but not actually execute any command.
     * @return The expected success message, if any.
     */
    private static String executeSwitchCommand(Context context, String commandTarget, final boolean status, boolean test) {
        IHMain ihMain = ((GalnoNoApplication) context.getApplicationContext()).getIhMain();
        commandTarget = IHUtils.normalizeAccents(commandTarget);
        DevSwitch switchFound = null;
        String message = null;
        // Only DevSwitch instances are compared. switchFound is cleared after each non-matching
        // switch, so after the loop it holds a matched device or null.
        synchronized (ihMain.getDevices()) {
            for (IHDevice device : ihMain.getDevices()) {
                if (device instanceof DevSwitch) {
                    switchFound = (DevSwitch) device;
                    if (IHUtils.normalizeAccents(switchFound.getName()).equals(commandTarget)) {
                        // The message uses the device's display name, not the normalized target,
                        // with "ON" or "OFF" chosen from status.
                        message = context.getString(R.string.toast_switch, switchFound.getName(), (status ? "ON" : "OFF"));
                        if (!test) {
                            switchFound.setStatusFromUI(status);
                            // WearListenerService contexts get no toast, but the state change
                            // above is still sent.
                            if (!(context instanceof WearListenerService)) {
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                            }
                        }
                        // The first switch whose normalized name matches is the only one changed.
                        break;
                    } else {
                        switchFound = null;
                    }
                }
            }
        }
        return message;
    }

    /**
     * Parse the strings detected by speech recognition then runs the command associated.
     * @param context Context.
     * @param results List of speech recognition hits (1 hit = 1 speech result string).
     * @return The expected success message, if any.
     */
    public static String processVoiceCommands(Context context, List<String> results) {
        // Overload for real recognizer results: test is fixed to false, so matched commands are
        // actually executed.
        return processVoiceCommands(context, results, false);
    }

    /**
     * Parse the strings detected by speech recognition then runs the command associated.
     * @param context Context.
     * @param results List of speech recognition hits (1 hit = 1 speech result string).
     * @param test Test only, will return the expected message but not actually execute any command.
     * @return The expected success message, if any.
     */
    @SuppressWarnings({"checkstyle:MethodLength", "OverlyLongMethod", "checkstyle:NPathComplexity"})
    public static String processVoiceCommands(Context context, List<String> results, boolean test) {
        // This preference store holds the custom term bindings written by showTermChooser.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Hits are tried in list order. The first hit that yields a non-null message ends the
        // method, so later hits are never examined.
        for (String callString : results) {
            // The hit is normalized before both the custom-term key lookup and the prefix tests,
            // matching how showTermChooser builds the key.
            callString = IHUtils.normalizeAccents(callString);
            String found = null;
            // A recorded custom term takes priority over every verb prefix. The key is
            // "EXTRA_VOICE_RECO_" plus the normalized hit, and the value is a device unique id.
            String extraVarDevice = sp.getString("EXTRA_VOICE_RECO_" + callString, null);
            IHMain ihMain = ((GalnoNoApplication) context.getApplicationContext()).getIhMain();

            // The prefix strings are locals declared inside the loop and re-read for each hit. The
            // play and scene branches below reassign some of them, so one hit's reassignments
            // never carry over to the next.
            String speech_scene = context.getString(R.string.speech_scene);
            String speech_execute1 = context.getString(R.string.speech_execute_1);
            String speech_execute2 = context.getString(R.string.speech_execute_2);
            String speech_execute3 = context.getString(R.string.speech_execute_3);
            String speech_execute4 = context.getString(R.string.speech_execute_4);
            String speech_turnon1 = context.getString(R.string.speech_turnon_1);
            String speech_turnon2 = context.getString(R.string.speech_turnon_2);
            String speech_turnon3 = context.getString(R.string.speech_turnon_3);
            String speech_turnoff1 = context.getString(R.string.speech_turnoff_1);
            String speech_turnoff2 = context.getString(R.string.speech_turnoff_2);
            String speech_turnoff3 = context.getString(R.string.speech_turnoff_3);
            String speech_open1 = context.getString(R.string.speech_open_1);
            String speech_open2 = context.getString(R.string.speech_open_2);
            String speech_open3 = context.getString(R.string.speech_open_3);
            String speech_close1 = context.getString(R.string.speech_close_1);
            String speech_close2 = context.getString(R.string.speech_close_2);
            String speech_close3 = context.getString(R.string.speech_close_3);
            String speech_show1 = context.getString(R.string.speech_show_1);
            String speech_show2 = context.getString(R.string.speech_show_2);
            String speech_show3 = context.getString(R.string.speech_show_3);

            String speech_play1 = context.getString(R.string.speech_play_1);
            String speech_play2 = context.getString(R.string.speech_play_2);
            String speech_play3 = context.getString(R.string.speech_play_3);
            String speech_play4 = context.getString(R.string.speech_play_4);
            String speech_play5 = context.getString(R.string.speech_play_5);
            String speech_play6 = context.getString(R.string.speech_play_6);
            String speech_play7 = context.getString(R.string.speech_play_7);

            if (extraVarDevice != null) {
                final IHDevice device = ihMain.findDeviceFromUniqueID(extraVarDevice);
                // Only a scene binding is acted on. An id that no longer resolves, or that names
                // another device type, leaves found null, so the hit falls through to the
                // whole-phrase scene search below.
                if (device != null && device instanceof DevScene) {
                    found = context.getString(R.string.toast_scene, device.getName());
                    if (!test) {
                        // The scene launch is handed to ActionAsyncTask. runTask reports
                        // launchSceneFromUI's boolean result, and device is final so the anonymous
                        // Action can capture it.
                        ActionAsyncTask.launchAction(new Action() {
                            @Override
                            public boolean runTask() {
                                return ((DevScene) device).launchSceneFromUI();
                            }
                        });

                        if (!(context instanceof WearListenerService)) {
                            Toast.makeText(context, found, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            } else if (callString.startsWith(speech_play1) || callString.startsWith(speech_play2) || callString.startsWith(speech_play3)
                    || callString.startsWith(speech_play4) || callString.startsWith(speech_play5) || callString.startsWith(speech_play6) || callString.startsWith(speech_play7) ) {
                // Each matching prefix overwrites action, so when one prefix is itself the start
                // of another, the highest-numbered matching prefix decides. The else branches copy
                // the prefix to strip forward, so speech_play6 ends up holding it. Example: a hit
                // starting only with speech_play4 gives "Previous". speech_play2 becomes
                // speech_play1, speech_play4 is kept, and speech_play5 and speech_play6 both take
                // speech_play4.
                String action = "Play";
                if (callString.startsWith(speech_play1)) {
                    action = "Play";
                }
                if (callString.startsWith(speech_play2)) {
                    action = "Pause";
                } else {
                    // Example: a hit starting only with speech_play3 first sets speech_play2 to
                    // speech_play1 here, then speech_play3 replaces it. That value flows through
                    // speech_play4, speech_play5 and speech_play6, so speech_play3 is stripped and
                    // the action is "Next".
                    speech_play2 = speech_play1;
                }
                if (callString.startsWith(speech_play3)) {
                    action = "Next";
                    speech_play2 = speech_play3;
                }
                if (callString.startsWith(speech_play4)) {
                    action = "Previous";
                } else {
                    speech_play4 = speech_play2;
                }
                if (callString.startsWith(speech_play5)) {
                    action = "Stop";
                } else {
                    speech_play5 = speech_play4;
                }
                if (callString.startsWith(speech_play6)) {
                    action = "Mute";
                } else {
                    speech_play6 = speech_play5;
                }
                // speech_play6 and speech_play7 both send "Mute". The speech_play7 prefix replaces
                // whatever speech_play6 had collected, so it is the one stripped.
                if (callString.startsWith(speech_play7)) {
                    action = "Mute";
                    speech_play6 = speech_play7;
                }
              // The chosen prefix plus one space is removed at its first occurrence, and what
              // remains is taken as the player name.
              found = executePlayerCommand(context, callString.replaceFirst(speech_play6 + " ", ""), action, test );
            } else if (callString.startsWith(speech_scene) || callString.startsWith(speech_execute1)
                    || callString.startsWith(speech_execute2) || callString.startsWith(speech_execute3)
                    || callString.startsWith(speech_execute4)) {
                // speech_scene stays the prefix to strip when none of the execute prefixes match.
                // Otherwise the last matching execute prefix replaces it.
                if (callString.startsWith(speech_execute1)) {
                    speech_scene = speech_execute1;
                }
                if (callString.startsWith(speech_execute2)) {
                    speech_scene = speech_execute2;
                }
                if (callString.startsWith(speech_execute3)) {
                    speech_scene = speech_execute3;
                }
                if (callString.startsWith(speech_execute4)) {
                    speech_scene = speech_execute4;
                }
                // The remainder after the prefix must equal a scene's normalized name exactly.
                found = executeSceneCommand(context, callString.replaceFirst(speech_scene + " ", ""), test);
            } else if (callString.startsWith(speech_turnon1) || callString.startsWith(speech_turnon2) || callString.startsWith(speech_turnon3)) {
                // Each verb family works the same way: default to its first prefix, let later
                // matching prefixes override, then strip the prefix plus one space. Example: a hit
                // made of speech_turnon2, a space and a switch name is reduced to that name and
                // sent with status true.
                String searchString = speech_turnon1;
                if (callString.startsWith(speech_turnon2)) {
                    searchString = speech_turnon2;
                }
                if (callString.startsWith(speech_turnon3)) {
                    searchString = speech_turnon3;
                }
                found = executeSwitchCommand(context, callString.replaceFirst(searchString + " ", ""), true, test);
            } else if (callString.startsWith(speech_turnoff1) || callString.startsWith(speech_turnoff2) || callString.startsWith(speech_turnoff3)
                    ) {
                String searchString = speech_turnoff1;
                if (callString.startsWith(speech_turnoff2)) {
                    searchString = speech_turnoff2;
                }
                if (callString.startsWith(speech_turnoff3)) {
                    searchString = speech_turnoff3;
                }
                // The off family passes false, giving an "OFF" message and setStatusFromUI(false).
                found = executeSwitchCommand(context, callString.replaceFirst(searchString + " ", ""), false, test);
            } else if (callString.startsWith(speech_open1) || callString.startsWith(speech_open2) || callString.startsWith(speech_open3)
                    ) {
                String searchString = speech_open1;
                if (callString.startsWith(speech_open2)) {
                    searchString = speech_open2;
                }
                if (callString.startsWith(speech_open3)) {
                    searchString = speech_open3;
                }
                // Open verbs pass true, so shutters go to position 100 and locks are unlocked.
                found = executeShutterOrLockCommand(context, callString.replaceFirst(searchString + " ", ""), true, test);
            } else if (callString.startsWith(speech_close1) || callString.startsWith(speech_close2) || callString.startsWith(speech_close3)) {
                String searchString = speech_close1;
                if (callString.startsWith(speech_close2)) {
                    searchString = speech_close2;
                }
                if (callString.startsWith(speech_close3)) {
                    searchString = speech_close3;
                }
                // Close verbs pass false, so shutters go to position 0 and locks are locked.
                found = executeShutterOrLockCommand(context, callString.replaceFirst(searchString + " ", ""), false, test);
            } else if (callString.startsWith(speech_show1) || callString.startsWith(speech_show2) || callString.startsWith(speech_show3)) {
                String searchString = speech_show1;
                if (callString.startsWith(speech_show2)) {
                    searchString = speech_show2;
                }
                if (callString.startsWith(speech_show3)) {
                    searchString = speech_show3;
                }
                // Show verbs pass the remaining name to the camera search, which opens that
                // camera's view.
                found = executeCameraCommand(context, callString.replaceFirst(searchString + " ", ""), test);
            }

            // Any hit still unhandled is retried as a bare scene name using the full normalized
            // hit, prefix included. This covers both a hit where no prefix matched and one where
            // the prefixed target named nothing. A scene whose name begins with a verb word is
            // therefore still reachable.
            if (found == null) {
                found = executeSceneCommand(context, callString, test);
            }

            if (found != null) {
                // Speech use is tracked once per successful call, in test mode as well.
                AnalyticsTracker.getInstance().trackSpeech();
                return found;
            }
        }
        // Reached when no hit matched anything, including when results is empty.
        return null;
    }

    /**
     * Run a camera command by speaking a device name.
     * @param context Context.
     * @param commandTarget The voice command.
     * @param test Test only, will return the expected message but not actually execute any command.
     * @return If command is recognized, a message that indicates what will happen. Otherwise null.
     */
    private static String executeCameraCommand(Context context, String commandTarget, boolean test) {
        IHMain ihMain = ((GalnoNoApplication) context.getApplicationContext()).getIhMain();
        commandTarget = IHUtils.normalizeAccents(commandTarget);
        DevCamera cameraFound = null;
        String message = null;
        // This search has the same shape as the switch helper. Only DevCamera instances are
        // compared, cameraFound is cleared on a mismatch, and the first match wins.
        synchronized (ihMain.getDevices()) {
            for (IHDevice device : ihMain.getDevices()) {
                if (device instanceof DevCamera) {
                    cameraFound = (DevCamera) device;
                    if (IHUtils.normalizeAccents(cameraFound.getName()).equals(commandTarget)) {
                        message = context.getString(R.string.toast_watching_camera, cameraFound.getName());
                        if (!test) {
                            // A watch request sends a camera update keyed by unique id instead of
                            // showing a toast and opening a screen.
                            if (context instanceof WearListenerService) {
                                ((WearListenerService) context).sendCameraUpdate(cameraFound.getUniqueId());
                            } else {
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

                                // The camera intent is started on the given context. When
                                // CameraHelper returns null, the issue dialog appears only if the
                                // context is an Activity, and otherwise nothing more happens.
                                Intent intent = CameraHelper.createCameraIntent(context, cameraFound);
                                if (intent != null) {
                                    context.startActivity(intent);
                                } else if (context instanceof Activity) {
                                    CameraHelper.showCameraIssue((Activity) context, false);
                                }
                            }
                        }
                        break;
                    } else {
                        cameraFound = null;
                    }
                }
            }
        }
        return message;
    }

    /**
     * Run a shutter or lock command by speaking a device name.
     * @param context Context.
     * @param commandTarget The voice command.
     * @param state True for open, false for close.
     * @param test Test only, will return the expected message but not actually execute any command.
     * @return If command is recognized, a message that indicates what will happen. Otherwise null.
     */
    private static String executeShutterOrLockCommand(Context context, String commandTarget, final boolean state, boolean test) {
        IHMain ihMain = ((GalnoNoApplication) context.getApplicationContext()).getIhMain();
        commandTarget = IHUtils.normalizeAccents(commandTarget);
        DevShutter shutterFound = null;
        String message = null;
        // Shutters and locks share one pass, each device tested as DevShutter first and then as
        // DevLock. Whichever matching device comes first in the list is the only one acted on.
        synchronized (ihMain.getDevices()) {
            for (IHDevice device : ihMain.getDevices()) {
                if (device instanceof DevShutter) {
                    shutterFound = (DevShutter) device;
                    if (IHUtils.normalizeAccents(shutterFound.getName()).equals(commandTarget)) {
                        message = context.getString(state ? R.string.toast_shutter_opening : R.string.toast_shutter_closing, shutterFound.getName());
                        if (!test) {
                            // The open or close state maps to the two end positions: 100 for open
                            // and 0 for close.
                            shutterFound.setPositionFromUI(state ? 100 : 0);
                            if (!(context instanceof WearListenerService)) {
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                    } else {
                        // Only shutters clear the local on a mismatch, because the lock branch
                        // uses its own local that goes out of scope.
                        shutterFound = null;
                    }
                } else if (device instanceof DevLock) {
                    DevLock lockFound = (DevLock) device;
                    if (IHUtils.normalizeAccents(lockFound.getName()).equals(commandTarget)) {
                        message = context.getString(state ? R.string.toast_unlocked : R.string.toast_locked, lockFound.getName());
                        if (!test) {
                            // Lock status is the inverse of state. Opening (true) sends false,
                            // which pairs with the "unlocked" message, and closing sends true with
                            // "locked".
                            lockFound.setStatusFromUI(!state);
                            if (!(context instanceof WearListenerService)) {
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                    }
                }
            }
        }
        return message;
    }

    /**
     * Run a scene command by speaking a device name.
     * @param context Context.
     * @param commandTarget The voice command.
     * @param test Test only, will return the expected message but not actually execute any command.
     * @return If command is recognized, a message that indicates what will happen. Otherwise null.
     */
    private static String executeSceneCommand(Context context, String commandTarget, boolean test) {
        List<IHDevice> devices = ((GalnoNoApplication) context.getApplicationContext()).getIhMain().getDevices();
        commandTarget = IHUtils.normalizeAccents(commandTarget);
        // The scene search returns from inside the synchronized block on the first DevScene whose
        // normalized name matches, which releases the lock. Null comes back when no scene matches.
        synchronized (devices) {
            for (IHDevice device : devices) {
                if (device instanceof DevScene) {
                    final DevScene scene = (DevScene) device;
                    if (IHUtils.normalizeAccents(scene.getName()).equals(commandTarget)) {
                        String message = context.getString(R.string.toast_scene, scene.getName());
                        if (!test) {
                            // The scene is handed to launchAction, and the toast below is shown
                            // right after the hand-off. runTask reports launchSceneFromUI's
                            // result.
                            ActionAsyncTask.launchAction(new Action() {
                                @Override
                                public boolean runTask() {
                                    return scene.launchSceneFromUI();
                                }
                            });
                            if (!(context instanceof WearListenerService)) {
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                            }
                        }
                        return message;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Start speech recognition. First shows an explainer dialog if this is the first launch;
     * otherwise launches straight away.
     * @param activity Current activity, where return value will go back to.
     */
    public static void startVoiceCommand(final IHDevActivity activity) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        // SPEECH_COMMAND_POPUP defaults to true, so the explainer appears only on the first call.
        // The flag is committed as false before the dialog is built, so it will not show again
        // even if the app stops while the dialog is open.
        if (sp.getBoolean("SPEECH_COMMAND_POPUP", true)) {
            SharedPreferences.Editor spEditor = sp.edit();
            spEditor.putBoolean("SPEECH_COMMAND_POPUP", false);
            spEditor.commit();

            LayoutInflater inflater = LayoutInflater.from(activity);
            View layout = inflater.inflate(R.layout.voice_explanations, null);
            TextView helpcenter = (TextView) layout.findViewById(R.id.helpcenter);
            String link = activity.getResources().getString(R.string.msg_helpcenter_link);
            // API 24 and above use the Html.fromHtml overload that takes flags, and older versions
            // use the single-argument form. The link text comes from resources.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                helpcenter.setText(Html.fromHtml("<html><a href=\"https://helpcenter.example/hc/en-us/articles/200956013-How-does-speech-recognition-work-\">" + link + "</a></html>", Html.FROM_HTML_MODE_COMPACT));
            } else {
                helpcenter.setText(Html.fromHtml("<html><a href=\"https://helpcenter.example/hc/en-us/articles/200956013-How-does-speech-recognition-work-\">" + link + "</a></html>"));
            }
            // LinkMovementMethod makes the anchor in the TextView respond to taps.
            helpcenter.setMovementMethod(LinkMovementMethod.getInstance());

            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setTitle(activity.getString(R.string.speech_help_title));
            dialogBuilder.setIcon(R.drawable.ic_mic_black_48dp);
            // The dialog cannot be cancelled, so the close button is the only way out, and it
            // always continues into the recognizer.
            dialogBuilder.setCancelable(false);
            dialogBuilder.setView(layout);
            dialogBuilder.setNeutralButton(R.string.menu_close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    launchSpeechRecognizer(activity);
                }
            });
            dialogBuilder.create().show();
        } else {
            launchSpeechRecognizer(activity);
        }
    }

    /**
     * Open the speech recognizer.
     * @param activity Activity in which the result will be put back.
     */
    private static void launchSpeechRecognizer(IHDevActivity activity) {
        // The free-form recognizer is started for a result. onVoiceResult treats request code 1754
        // as a command to run.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, activity.getClass().getPackage().getName());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, activity.getString(R.string.speech_hint));
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

        // Up to three alternatives are returned, and processVoiceCommands tries each in order.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
        try {
            // The popup counter is raised before starting. onVoiceResult lowers it when a result
            // arrives, and the catch lowers it when no recognizer activity is installed, keeping
            // the count balanced.
            activity.incrementPopups();
            // 1754: request code for running a voice command
            activity.startActivityForResult(intent, 1754);
        } catch (ActivityNotFoundException e) {
            activity.decrementPopups();
            Log.e("IH_VoiceRecoManager", "Unable to launch intent", e);
            Toast.makeText(activity, R.string.speech_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Show a dialog offering to record a custom voice term for the given device.
     * @param activity Activity in which the result will be put back.
     * @param device Device in question.
     */
    public static void showCustomizeVoiceDialog(final IHDevActivity activity, final IHDevice device) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setTitle(activity.getString(R.string.menu_customizevoice));
        dialogBuilder.setMessage(activity.getString(R.string.speech_custo));
        dialogBuilder.setPositiveButton(activity.getString(R.string.menu_record), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                launchDeviceRecorder(activity, device);
            }
        });
        dialogBuilder.setNegativeButton(activity.getString(R.string.menu_close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = dialogBuilder.create();
        // The counter is lowered once however the dialog closes. cancel() in the record button
        // also ends in dismissal, so the count drops before launchDeviceRecorder raises it again
        // for the recognizer.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                activity.decrementPopups();
            }
        });
        // The counter is raised just before showing the dialog, paired with the onDismiss listener
        // above.
        activity.incrementPopups();
        dialog.show();
    }

    /**
     * Process the result of the speech recognition screen; try and identify one of the outputs as a command.
     * @param activity Where to send resulting callback.
     * @param requestCode = the request ID.
     * @param resultCode = whether this was successful.
     * @param data = the intent.
     */
    public static void onVoiceResult(IHDevActivity activity, int requestCode, int resultCode, Intent data) {
        boolean success = true;
        // This default message is kept for a successful command and for a term-recording result
        // alike.
        String message = "Executed voice command OK";
        if (resultCode == android.app.Activity.RESULT_OK) {
            ArrayList<String> callString = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // An empty hit list runs nothing, yet it is still reported as success.
            if (!callString.isEmpty()) {
                if (requestCode == 1754) {
                    // A null result means no hit matched. The toast and the reported message quote
                    // only the top-ranked hit.
                    if (processVoiceCommands(activity, callString) == null) {
                        message = activity.getString(R.string.speech_notfound) + " :\n'" + callString.get(0) + "'";
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                        success = false;
                    }

                } else if (requestCode == 3965) {
                    // Code 3965 comes from launchDeviceRecorder: the hits are offered as candidate
                    // terms instead of being executed.
                    showTermChooser(activity, callString);
                }
            }
        } else {
            // Any result code other than RESULT_OK, including a user cancel, is reported as
            // failure.
            IHUtils.logErrorMessage("IH_VoiceRecoManager", "Speech Recog error");
            Toast.makeText(activity, activity.getString(R.string.speech_notfound), Toast.LENGTH_SHORT).show();
            message = "Unrecognized voice command";
            success = false;
        }
        // Runs for both request codes and for failures, balancing the increment made when the
        // recognizer was launched.
        activity.decrementPopups();

        // Send Tasker feedback variable
        try {
            // Two variables are published: %GALNONO_ERROR is "TRUE" on failure and "FALSE"
            // otherwise, and %GALNONO_MESSAGE carries the message. A term-recording result
            // keeps the default success message.
            TaskerIntent taskIntent = new TaskerIntent("SET_VARS");
            // Each addAction call appends one action carrying the variable name, its value and two
            // boolean arguments set to false. The broadcast goes out once after both are added,
            // and any exception is logged rather than rethrown.
            taskIntent.addAction(547)
                    .addStringArg("%GALNONO_ERROR")
                    .addStringArg((success ? "FALSE" : "TRUE"))
                    .addBooleanArg(false)
                    .addBooleanArg(false);
            taskIntent.addAction(547)
                    .addStringArg("%GALNONO_MESSAGE")
                    .addStringArg(message)
                    .addBooleanArg(false)
                    .addBooleanArg(false);
            activity.sendBroadcast(taskIntent);
        } catch (Exception ex) {
            IHUtils.logWarnWithError("IH_VoiceRecoManager", "Could not send tasker feedback vars", ex);
        }
    }

    /**
     * Show the list of strings from speech recognition, if the user wants to customize a device.
     * @param activity Activity.
     * @param terms Results.
     */
    private static void showTermChooser(final IHDevActivity activity, final ArrayList<String> terms) {
        // The hits are converted to an array for setItems, and the clicked index maps back into
        // the same array.
        final String[] termsStringArray = terms.toArray(new String[terms.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.menu_chooseterm);
        builder.setItems(termsStringArray, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
                SharedPreferences.Editor spEditor = sp.edit();
                // The key uses the normalized term so that processVoiceCommands, which normalizes
                // each hit before its lookup, finds it. A term that is already bound is
                // overwritten and rebound to the new device.
                spEditor.putString("EXTRA_VOICE_RECO_" + IHUtils.normalizeAccents(termsStringArray[which]), pendingDeviceId);
                spEditor.commit();
                // Cleared after binding, so a later chooser pick cannot bind to a device that was
                // not just recorded.
                pendingDeviceId = null;
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(R.string.menu_close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Closing without a pick writes nothing and leaves pendingDeviceId as it was.
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Open the speech recognizer to record a custom term for the given device.
     * @param activity Activity in which the result will be put back.
     * @param device Device the recorded term will be bound to.
     */
    private static void launchDeviceRecorder(IHDevActivity activity, IHDevice device) {
        // The recognizer setup is the same as in launchSpeechRecognizer, but request code 3965
        // tells onVoiceResult to show the term chooser instead of running a command.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, activity.getClass().getPackage().getName());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, activity.getString(R.string.speech_hint));
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

        // The id is stored before the launch attempt, so it stays set even if no recognizer
        // activity is found.
        pendingDeviceId = device.getUniqueId();
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
        try {
            // The popup counter is raised before starting and lowered either by onVoiceResult or
            // by the catch below when the launch fails.
            activity.incrementPopups();
            // 3965: request code for recording a custom device term
            activity.startActivityForResult(intent, 3965);
        } catch (ActivityNotFoundException e) {
            activity.decrementPopups();
            Log.e("IH_VoiceRecoManager", "Unable to launch intent", e);
            Toast.makeText(activity, R.string.speech_error, Toast.LENGTH_SHORT).show();
        }
    }
}
