/*
 * Runs a dashboard alarm-clock widget. setupWidget loads the alarm hour, minute, armed flag,
 * enabled weekdays, volume and the last start and reset instants from mParams, then saves defaults
 * for any that are missing. It then draws the alarm time, the day labels and the armed switch.
 * Once attached outside dashboard editing, mTicker calls onTimeChanged on each whole second. When
 * the alarm is armed and the current day and minute match, it records startAt, shows the stop
 * dialog and plays the sound for DURATION seconds. Stopping from the dialog or flipping the switch
 * records resetAt, which together with startAt keeps the same minute from ringing again; both are
 * written back to mParams on detach.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.gson.JsonParseException;
import com.google.gson.Gson;
import com.galnono.common.ResourceIds;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.AutoFitTextView;
import com.galnono.common.dashboards.DashWidgetDef;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.IconItem;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class WidgetGenAlarmDash extends ADashWidgetClock {
    protected static final String TAG = "IH_WidgetGenAlarmDash";
    public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_gen_alarm_dash;
    public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_gen_alarm_dash_desc;

    /**
     * Length of one ring. It is passed to playSound and used by onTimeChanged as the window after
     * startAt in which a matching tick does nothing.
     */
    public static final int DURATION = 30; // in seconds
    /**
     * Keys into mParams, whose values are all strings: hour and minute as integers, armed as a
     * boolean, days as a JSON object of booleans, and START and RESET as epoch milliseconds.
     */
    public static final String VOLUME = "alarm-volume";
    public static final String HOUR = "alarm-hour";
    public static final String MINUTE = "alarm-minute";
    public static final String ARMED = "alarm-armed";
    public static final String START = "alarm-start";
    public static final String RESET = "alarm-reset";
    public static final String DAYS = "alarm-days";

    //on place toutes les variables utiles
    private ViewSwitcher vsSwitch;
    /**
     * Handle returned by the last playSound call. It is null until the alarm first rings and is
     * kept after playback ends.
     */
    private MediaPlayer player;
    /**
     * onTimeChanged rings only when this is true. It is set from the ARMED entry and flipped by
     * the switch.
     */
    private boolean armed;
    private Integer volume;
    /**
     * Null when the entry is missing. The alarm then cannot ring, and nextRing keeps the current
     * hour or minute in its place.
     */
    private Integer hour;
    private Integer minute;

    /**
     * True while the stop dialog is on screen, so a repeated ring does not open a second dialog on
     * top of it.
     */
    private boolean dialogOpened;

    /**
     * Keyed by "tL", "tM", "tMi", "tJ", "tV", "tS" and "tD". checkDay maps Calendar.DAY_OF_WEEK
     * onto these keys, and a missing key counts as not enabled.
     */
    HashMap<String, Boolean> days;

    /**
     * Instant the alarm last began ringing. It is restored from START in setupWidget and saved
     * back in onDetachedFromWindow.
     */
    public Calendar startAt;
    /**
     * Instant the ring was last stopped or the switch last flipped. A reset inside the ringing
     * minute stops the alarm from starting again in that minute.
     */
    public Calendar resetAt;

    /**
     * Repeating tick that reposts itself on the view's handler. It keeps running until
     * removeCallbacks in enterEditMode or onDetachedFromWindow.
     */
    private final Runnable mTicker = new Runnable() {
        public void run() {
            onTimeChanged();

            long now = SystemClock.uptimeMillis();
            // Rounds up to the next whole second of uptime, e.g. now 12345 gives 12345 + 655 =
            // 13000. uptimeMillis is the time base that postAtTime expects.
            long next = now + (1000 - now % 1000);

            getHandler().postAtTime(mTicker, next);
        }
    };

    public WidgetGenAlarmDash(Context context) {
        this(context, null);
    }

    public WidgetGenAlarmDash(Context context, AttributeSet attrs) {
        super(context, attrs);
        player = null;
        dialogOpened = false;

        startAt = null;
        resetAt = null;
    }

    /**
     * Reports the dashboard's own editing state. This differs from View.isInEditMode, which is
     * true only in a layout preview tool.
     */
    private boolean inEditMode() {
        return ((DashboardActivity) activity).isEditing();
    }

    /**
     * Takes a Calendar.DAY_OF_WEEK value, where 1 is Sunday and 7 Saturday: 1 reads "tD", 2 "tL",
     * and so on up to 7 "tS". It returns true only when the matching entry holds true; a null map,
     * a missing key, a false value or a number outside 1 to 7 all give false.
     */
    protected boolean checkDay(int dayInt) {

        if (days != null) {
            switch (dayInt) {
                case 1:
                    Boolean d = days.get("tD");
                    if ((d != null) && d) {
                        return true;
                    }
                    break;

                case 2:
                    Boolean l = days.get("tL");
                    if ((l != null) && l) {
                        return true;
                    }
                    break;

                case 3:
                    Boolean ma = days.get("tM");
                    if ((ma != null) && ma) {
                        return true;
                    }
                    break;

                case 4:
                    Boolean me = days.get("tMi");
                    if ((me != null) && me) {
                        return true;
                    }
                    break;

                case 5:
                    Boolean j = days.get("tJ");
                    if ((j != null) && j) {
                        return true;
                    }
                    break;

                case 6:
                    Boolean v = days.get("tV");
                    if ((v != null) && v) {
                        return true;
                    }
                    break;
                case 7:
                    Boolean s = days.get("tS");
                    if ((s != null) && s) {
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Opens the alarm settings dialog for this widget's definition, looked up by id. It is reached
     * from the menu item added in getConfigurationMenuItems.
     */
    public void configure() {
        DashboardActivity act = ((DashboardActivity) activity);
        DashWidgetDef mWidgetDef = act.findWidgetDefById(id);
        AlarmPageDialog alarm = new AlarmPageDialog(act, mWidgetDef, this);
        alarm.show();
    }

    // Voir quand ça sonne
    public void displayNextRing() {
        // Shows a toast with the time left until nextRing. When no day is enabled nextRing is null
        // and nothing is shown.
        Calendar b = nextRing();
        Calendar c = getTime();

        // Both instants are cut to whole minutes so the difference is an exact count of minutes.
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        if (b != null) {
            b.set(Calendar.SECOND, 0);
            b.set(Calendar.MILLISECOND, 0);

            long nextRing = b.getTimeInMillis() - c.getTimeInMillis();

            long diffInDays = TimeUnit.MILLISECONDS.toDays(nextRing);
            long diffInHours = TimeUnit.MILLISECONDS.toHours(nextRing);
            long diffInMins = TimeUnit.MILLISECONDS.toMinutes(nextRing);

            // Splits the total into days, hours and minutes. For 51 h 5 min, diffInDays is 2 and
            // diffInHours 51, so hours = 51 - 48 = 3; diffInMins is 3065, so minutes = 3065 - 2880
            // - 180 = 5.
            long hours = diffInHours - (24 * diffInDays);
            long minutes = diffInMins - (24 * 60 * diffInDays) - (60 * hours);

            // Under one day, the shorter message with only hours and minutes is used, e.g. 8 and
            // 15 for an alarm at 06:30 seen at 22:15.
            if (diffInDays > 0) {
                Toast.makeText(getContext(), getContext().getString(ResourceIds.StringIds.toast_alarm_2,
                        String.valueOf(diffInDays), String.valueOf(hours), String.valueOf(minutes)), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getContext(), getContext().getString(ResourceIds.StringIds.toast_alarm,
                        String.valueOf(hours), String.valueOf(minutes)), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void enterEditMode(OnTouchListener listener) {
        // Blocks the switch so a tap while arranging the dashboard cannot arm or disarm the alarm.
        // It also stops the tick so no ring starts during editing.
        ViewSwitcher vsSwitch = (ViewSwitcher) this.findViewById(ResourceIds.ViewIds.toggleSwitch);
        if (vsSwitch != null) {
            vsSwitch.setClickable(false);
            vsSwitch.setLongClickable(false);
        }

        if (getHandler() != null) {
            getHandler().removeCallbacks(mTicker);
        }
        super.enterEditMode(listener);
    }

    @Override
    public List<DialogItem> getConfigurationMenuItems() {
        // Removes index 5 before index 4, so the second removal still hits the item that was at 4.
        // The base list must hold at least six entries.
        List<DialogItem> items = super.getConfigurationMenuItems();
        items.remove(5);
        items.remove(4);

        // Adds a single item in place of the removed entries; it opens the alarm settings through
        // configure.
        IconItem delete = new IconItem() {

            @Override
            public boolean onClick(IHDevActivity activity, View v) {
                configure();
                return true;
            }

            @Override
            public int getIconResource() {
                return ResourceIds.DrawableRes.ic_timer_black_48dp;
            }

            @Override
            public String getName(Context context) {
                return context.getString(ResourceIds.StringIds.menu_alarm);
            }
        };
        items.add(delete);
        return items;
    }

    /**
     * Returns the current time in the widget's timezone id, or in the device default when that id
     * is unset or "AUTO". Each call builds a new Calendar, so callers may change the result
     * freely.
     */
    public Calendar getTime() {
        // Check for timezone
        Calendar retCal = null;
        if ((timezone != null) && !timezone.equalsIgnoreCase("AUTO")) {
            retCal = Calendar.getInstance(TimeZone.getTimeZone(timezone));
        } else {
            retCal = Calendar.getInstance();
        }

        return retCal;
    }

    //Calcul de l'heure de déclenchement de thread
    public Calendar nextRing() {
        // Starts from today at the alarm's hour and minute and moves forward one day at a time
        // until the day is enabled and the moment lies after the current minute. Eight checks
        // cover today plus seven days, so a slot that already passed today is found again a week
        // later. The method returns null when no day is enabled.
        Calendar a = getTime();
        Calendar b = getTime();

        if (hour != null) {
            b.set(Calendar.HOUR_OF_DAY, hour);
        }
        if (minute != null) {
            b.set(Calendar.MINUTE, minute);
        }

        b.set(Calendar.SECOND, 0);
        b.set(Calendar.MILLISECOND, 0);

        a.set(Calendar.SECOND, 0);
        a.set(Calendar.MILLISECOND, 0);

        int dayInt = b.get(Calendar.DAY_OF_WEEK);

        for (int i = 0; i < 8; i++) {
            // after() is strict, so an alarm set for the current minute counts as passed and is
            // found on a later enabled day.
            if (checkDay(dayInt) && (b.after(a))) {
                return b;
            }
            // Steps one calendar day, keeping the wall-clock time, then reads DAY_OF_WEEK again
            // from the shifted time.
            b.add(Calendar.DAY_OF_MONTH, 1);
            dayInt = b.get(Calendar.DAY_OF_WEEK);
        }
        return null;
    }

    // Called when our Window is first displayed
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // In a layout preview tool, stops here before touching mParams or the dashboard activity.
        if (isInEditMode()) {
            return;
        }

        updateWidget();

        // run() ticks once now and then schedules itself, so checking starts immediately. While
        // the dashboard is being edited, no tick starts.
        if (!inEditMode()) {
            mTicker.run();
        }
    }

    // Called when our Window has been detached
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (getHandler() != null) {
            getHandler().removeCallbacks(mTicker);
        }
        // Saves both instants as epoch milliseconds so setupWidget can restore them. The
        // dashboards are then persisted so the values outlive this view.
        if ((startAt != null) && (mParams != null)) {
            mParams.put(START, String.valueOf(startAt.getTime().getTime()));
        }

        if ((resetAt != null) && (mParams != null)) {
            mParams.put(RESET, String.valueOf(resetAt.getTime().getTime()));
        }

        ((DashboardActivity) activity).persistDashboards();
    }

    @Override
    protected void onTimeChanged() {
        // This will be called every second
        if (armed  && !inEditMode()) {// on check si ça n'est pas en edition
            // mTime is replaced with the current time on each tick. setupWidget also uses this
            // field for the displayed alarm time.
            mTime = getTime();
            // Without both an hour and a minute, nothing rings.
            if ((mTime != null) && (hour != null) && (minute != null)) {
                // Matching only on hour and minute means every tick within that minute gets this
                // far. Within DURATION seconds plus one millisecond of startAt the tick returns,
                // so a ring started at 07:00:00.000 blocks ticks up to 07:00:30.000. After that, a
                // resetAt in the same year, day of year, hour and minute also returns; otherwise
                // the alarm starts again.
                boolean ok = false;
                // on check si le jour est le bon
                if (checkDay(mTime.get(Calendar.DAY_OF_WEEK))) {
                    ok = true;
                }
                // on check si l'horaire est le bon également
                if ((mTime.get(Calendar.HOUR_OF_DAY) == hour) && (mTime.get(Calendar.MINUTE) == minute) && ok) {
                    // on regarde si lalarme a déjà sonné
                    if (startAt != null) {
                        // Temps écoulé depuis le lancement de l'alarme
                        long diff = mTime.getTime().getTime();
                        // si le temps écoulé depuis le lancement de l'alarme est inférieur à la durée définie pour l'alarme
                        if ((startAt.getTime().getTime() + DURATION * 1000 + 1) > diff) {
                            // on se barre on fait rien dans ce cas
                            return;
                        } else if (resetAt != null) {
                            // Si par contre on a lancé un reset plus récemment que le lancement de l'alarme
                            if ((mTime.get(Calendar.YEAR) == resetAt.get(Calendar.YEAR)) &&
                                    (mTime.get(Calendar.DAY_OF_YEAR) == resetAt.get(Calendar.DAY_OF_YEAR)) &&
                                    (mTime.get(Calendar.HOUR_OF_DAY) == resetAt.get(Calendar.HOUR_OF_DAY)) &&
                                    (mTime.get(Calendar.MINUTE) == resetAt.get(Calendar.MINUTE))) {
                                // on se barre également (interprété comme le déjà sonné)
                                return;
                            }
                        }
                    }
                    // on définit qu'on démarre à l'instant t une alarme
                    startAt = mTime;
                    // Si la boite de dialogue est pas déjà ouverte, on l'ouvre
                    if (!dialogOpened) {
                        // stopDialog only shows the dialog. The sound below starts whether or not
                        // a dialog was opened.
                        stopDialog();
                    }
                    // On lance le son de l'alarme
                    player = mIHm.playSound(4, volume, DURATION);
                }
            }
        }
    }

    @Override
    public void setupWidget() {
        super.setupWidget();

        // on récupère l'état certain (ou supposé) du status de l'interrupteur
        final ImageView sw_value_off = (ImageView) findViewById(ResourceIds.ViewIds.sw_value_off);
        // In demo mode no stored setting is read and the switch gets no listener; updateWidget
        // draws the placeholder view instead.
        if (!isDemoMode) {
            // initialisation de l'alarme
            mTime = getTime();

            if (mParams != null) {
                // Sets the zone that getTime uses for every later tick and for nextRing.
                timezone = mParams.get("tz");

                // on récupère l'heure de lalarme
                String h = mParams.get(HOUR);
                String m = mParams.get(MINUTE);
                String a = mParams.get(ARMED);

                if (h != null) {
                    hour = Integer.valueOf(h);
                }
                if (m != null) {
                    minute = Integer.valueOf(m);
                }
                if (a != null) {
                    armed = Boolean.valueOf(a);
                }

                // With neither value stored, the current hour and minute are saved. The hour and
                // minute fields stay null until a later setupWidget reads them back.
                if ((h == null) && (m == null)) {
                    //mettre l'heure actuelle
                    mParams.put(HOUR, String.valueOf(mTime.get(Calendar.HOUR_OF_DAY)));
                    mParams.put(MINUTE, String.valueOf(mTime.get(Calendar.MINUTE)));
                    ((DashboardActivity) activity).persistDashboards();

                }
                // on récupère les différents jours de la semaine choisis
                String d = mParams.get(DAYS);
                if (d != null) {
                    try {
                        // Gson reads the JSON object into a map whose booleans come back as
                        // Boolean. Malformed JSON leaves an empty map, which means no day is
                        // enabled, and the default block below does not replace it.
                        days = new Gson().fromJson(d, HashMap.class);
                    } catch (JsonParseException jpe) {
                        days = new HashMap<>();
                    }
                }
                // Only a missing DAYS entry gets the all-days default. That default is saved so
                // later loads read it back.
                if ((d == null) && (days == null)) {
                    days = new HashMap<>();
                    //par défaut on dit que l'alarme est activée tous les jours
                    days.put("tL", true);
                    days.put("tM", true);
                    days.put("tMi", true);
                    days.put("tJ", true);
                    days.put("tV", true);
                    days.put("tS", true);
                    days.put("tD", true);

                    String json = new Gson().toJson(days);
                    mParams.put(DAYS, json);
                    ((DashboardActivity) activity).persistDashboards();

                }

                // An empty volume string is read as 100, while a missing entry leaves volume null.
                String v = mParams.get(VOLUME);
                if (v != null) {
                    if (v.equals("")) {
                        v = "100";
                    }
                    volume = Integer.valueOf(v);
                }

                // Si on a déjà sonné et qu'on est en replay
                resetAt = Calendar.getInstance();
                String r = mParams.get(RESET);
                if (r != null) {
                    long x = Long.valueOf(r);
                    resetAt.setTimeInMillis(x);
                }

                startAt = Calendar.getInstance();
                String s = mParams.get(START);
                if (s != null) {
                    long y = Long.valueOf(s);
                    startAt.setTimeInMillis(y);
                }

            }

            // The font asset is loaded only above API level 15.
            if (android.os.Build.VERSION.SDK_INT > 15) {
                // Get general font
                Typeface type = Typeface.createFromAsset(getContext().getAssets(), "fonts/Clockopia.ttf");

                AutoFitTextView timetext = (AutoFitTextView) findViewById(ResourceIds.ViewIds.timetext);
                timetext.setTypeface(type);
            }

            // mTime becomes today at the alarm's hour and minute, with seconds zeroed, only to
            // format the label.
            if (hour != null) {
                mTime.set(Calendar.HOUR_OF_DAY, hour);
            }
            if (minute != null) {
                mTime.set(Calendar.MINUTE, minute);
            }
            mTime.set(Calendar.SECOND, 0);

            CharSequence s;
            // Follows the device's 12 or 24 hour setting.
            if (DateFormat.is24HourFormat(getContext())) {
                s = DateFormat.format("k:mm", mTime);
            } else {
                s = DateFormat.format("h:mm a", mTime);
            }

            AutoFitTextView alarmTime = (AutoFitTextView) this.findViewById(ResourceIds.ViewIds.timetext);
            if (alarmTime != null) {
                alarmTime.setText(s);
            }

            View deviceName = this.findViewById(ResourceIds.ViewIds.device_name);
            if (deviceName instanceof TextView) {
                ((TextView) deviceName).setText(ResourceIds.StringIds.alarm);
            }

            if (days != null) {
                // On affiche une belle bordure pour les jours sélectionnés
                // On récupère les éléments du layaout qui correspondent à chaque jour de la semaine
                TextView tL = (TextView) this.findViewById(ResourceIds.ViewIds.tL);
                TextView tM = (TextView) this.findViewById(ResourceIds.ViewIds.tM);
                TextView tMi = (TextView) this.findViewById(ResourceIds.ViewIds.tMi);
                TextView tJ = (TextView) this.findViewById(ResourceIds.ViewIds.tJ);
                TextView tV = (TextView) this.findViewById(ResourceIds.ViewIds.tV);
                TextView tS = (TextView) this.findViewById(ResourceIds.ViewIds.tS);
                TextView tD = (TextView) this.findViewById(ResourceIds.ViewIds.tD);

                TextView daysText = (TextView) this.findViewById(ResourceIds.ViewIds.days);
                // on définit en fonction des paramètres, le rendu visuel
                String h = "";
                // Builds HTML with each day label followed by a space, in the order "tL" through
                // "tD". Enabled days are wrapped in a colored font tag, and days with no entry are
                // left out.
                Boolean l = days.get("tL");
                Boolean ma = days.get("tM");
                Boolean me = days.get("tMi");
                Boolean j = days.get("tJ");
                Boolean v = days.get("tV");
                Boolean s2 = days.get("tS");
                Boolean d = days.get("tD");
                if (l != null) {
                    h = h + ((l) ? ("<font color=#00ddff>" + getResources().getString(ResourceIds.StringIds.button_day_mo) + "</font> ") : (getResources().getString(ResourceIds.StringIds.button_day_mo) + " "));
                }
                if (ma != null) {
                    h = h + ((ma) ? ("<font color=#00ddff>" + getResources().getString(ResourceIds.StringIds.button_day_tu) + "</font> ") : (getResources().getString(ResourceIds.StringIds.button_day_tu) + " "));
                }
                if (me != null) {
                    h = h + ((me) ? ("<font color=#00ddff>" + getResources().getString(ResourceIds.StringIds.button_day_we) + "</font> ") : (getResources().getString(ResourceIds.StringIds.button_day_we) + " "));
                }
                if (j != null) {
                    h = h + ((j) ? ("<font color=#00ddff>" + getResources().getString(ResourceIds.StringIds.button_day_th) + "</font> ") : (getResources().getString(ResourceIds.StringIds.button_day_th) + " "));
                }
                if (v != null) {
                    h = h + ((v) ? ("<font color=#00ddff>" + getResources().getString(ResourceIds.StringIds.button_day_fr) + "</font> ") : (getResources().getString(ResourceIds.StringIds.button_day_fr) + " "));
                }
                if (s2 != null) {
                    h = h + ((s2) ? ("<font color=#00ddff>" + getResources().getString(ResourceIds.StringIds.button_day_sa) + "</font> ") : (getResources().getString(ResourceIds.StringIds.button_day_sa) + " "));
                }
                if (d != null) {
                    h = h + ((d) ? ("<font color=#00ddff>" + getResources().getString(ResourceIds.StringIds.button_day_su) + "</font> ") : (getResources().getString(ResourceIds.StringIds.button_day_su) + " "));
                }

                // Html.fromHtml turns the font tags into colored spans.
                daysText.setText(Html.fromHtml(h));
            }

            // The switcher shows sw_value_off when disarmed and its next child when armed. The
            // stored armed state is applied by stepping the switcher one way or the other.
            vsSwitch = (ViewSwitcher) this.findViewById(ResourceIds.ViewIds.toggleSwitch);
            //si l'état reçu est différent de l'état certain on ajuste l'affichage
            if (vsSwitch.getCurrentView() == sw_value_off && armed) {
                vsSwitch.showNext();
            } else if (vsSwitch.getCurrentView() != sw_value_off && !armed) {
                vsSwitch.showPrevious();
            }

            if (vsSwitch != null) {
                // Shortens both switch animations to 100 ms.
                vsSwitch.getInAnimation().setDuration(100);
                vsSwitch.getOutAnimation().setDuration(100);
                vsSwitch.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // on récupère l'état du status de l'interrupteur
                        final ImageView sw_value_off = (ImageView) findViewById(ResourceIds.ViewIds.sw_value_off);

                        // The toggle is applied in performAction; cancelAction leaves the switch
                        // and armed unchanged.
                        askConfirmationIfNeeded((getDeviceConfirmText(getContext().getString(ResourceIds.StringIds.alarm))), new IDashAction() {
                            @Override
                            public void performAction() {
                                // Flips the view and armed together, so the switch shows the state
                                // saved below.
                                if (vsSwitch.getCurrentView() == sw_value_off) {
                                    vsSwitch.showNext();
                                    armed = true;
                                } else {
                                    vsSwitch.showPrevious();
                                    armed = false;
                                }

                                // si l'alarme est en train de sonner, il faut l'arrèter
                                if ((player != null) && player.isPlaying()) {
                                    mIHm.stopPlaying(player);
                                }
                                // on démarre un reset à l'instant t

                                resetAt = getTime();

                                // The resetAt set above marks this minute as handled, so disarming
                                // and rearming inside the ringing minute does not ring again.
                                if (armed) {
                                    displayNextRing();
                                }

                                // The armed state is saved and persisted at once, unlike startAt
                                // and resetAt, which are saved on detach.
                                mParams.put(ARMED, String.valueOf(armed));
                                ((DashboardActivity) activity).persistDashboards();
                                trackWidgetAction();
                            }

                            @Override
                            public void cancelAction() {
                            }
                        });

                    }
                });

            }
        }
    }

    //Affiche la boîte de dialogue qui permet d'arrêter l'alarme
    protected void stopDialog() {
        // Builds a dialog that cannot be cancelled, so the stop button is its only exit; that
        // button records resetAt, stops the player and clears dialogOpened.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setCancelable(false).setIcon(ResourceIds.DrawableRes.wid_alarm_on).setTitle(getContext().getString(ResourceIds.StringIds.alarm))
                .setPositiveButton(getContext().getString(ResourceIds.StringIds.stop), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Recording the stop time keeps onTimeChanged from ringing again in the
                        // same minute once DURATION has passed.
                        resetAt = getTime();
                        mIHm.stopPlaying(player);
                        dialogOpened = false;
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
        dialogOpened = true;
    }

    @Override
    public void updateWidget() {
        super.updateWidget();
        // Outside demo mode only super.updateWidget runs, and setupWidget draws the real alarm.
        // Demo mode shows the current time and all seven day labels with none highlighted.
        if (isDemoMode) {
            mTime = getTime();

            CharSequence s;
            if (DateFormat.is24HourFormat(getContext())) {
                s = DateFormat.format("k:mm", mTime);
            } else {
                s = DateFormat.format("h:mm a", mTime);
            }

            AutoFitTextView alarmTime = (AutoFitTextView) this.findViewById(ResourceIds.ViewIds.timetext);
            if (alarmTime != null) {
                alarmTime.setText(s);
            }

            View deviceName = this.findViewById(ResourceIds.ViewIds.device_name);
            if (deviceName instanceof TextView) {
                ((TextView) deviceName).setText(ResourceIds.StringIds.alarm);
            }

            TextView days = (TextView) this.findViewById(ResourceIds.ViewIds.days);
            String h = getResources().getString(ResourceIds.StringIds.button_day_mo) + " ";
            h += getResources().getString(ResourceIds.StringIds.button_day_tu) + " ";
            h += getResources().getString(ResourceIds.StringIds.button_day_we) + " ";
            h += getResources().getString(ResourceIds.StringIds.button_day_th) + " ";
            h += getResources().getString(ResourceIds.StringIds.button_day_fr) + " ";
            h += getResources().getString(ResourceIds.StringIds.button_day_sa) + " ";
            h += getResources().getString(ResourceIds.StringIds.button_day_su) + " ";
            days.setText(h);
        }
    }

}
