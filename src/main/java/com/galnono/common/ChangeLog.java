package com.galnono.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;

import com.galnono.common.activities.IHDevActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Builds changelog dialogs from the raw changelog resource. The previous run's version is kept in
 * shared preferences and decides which sections count as new.
 */
public class ChangeLog {

    @SuppressLint("NewApi")
    static class SoftwareLayer {
        /**
         * The nested class keeps the NewApi suppression limited to this single call.
         */
        static void useSoftwareLayer(View view) {view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);}
    }

    private static final int sdkInt = Build.VERSION.SDK_INT;

    private enum SectionType { NONE, ORDERED, UNORDERED }
    private SectionType sectionType = SectionType.NONE;

    /**
     * Replaced on every readChangeLog call. setSection and closeSection append to it, so they only
     * run after that reset.
     */
    private StringBuffer output = null;

    private Context dialogContext;
    private final Context appContext;
    private String lastVersion;
    private String appVersion;

    /**
     * Constructor that automatically puts the version info from last run (or empty if none)
     * and the version info from the current run into shared preferences (so get them before calling here).
     *
     * @param context the context.
     */
    public ChangeLog(Context context) {
        this(context, PreferenceManager.getDefaultSharedPreferences(context));
    }

    /**
     * Constructor taking the shared preferences to use explicitly (so you can
     * choose to put the version info somewhere other than the default).
     *
     * @param context the context.
     * @param sp the {@link SharedPreferences} instance.
     */
    public ChangeLog(Context context, SharedPreferences sp) {
        // Context to use for resources
        this.appContext = context;

        // Use app context as dialog context by default
        this.dialogContext = context;

        // Last version ('' if no previous version)
        lastVersion = sp.getString("PREFS_VERSION_KEY", "");
        IHUtils.logDebug("IH_ChangeLog", "lastVersion: "+lastVersion);

        // Get current version.
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // This placeholder is saved below too, so it becomes lastVersion on the next run.
            appVersion = "?";
            IHUtils.logErrorMessage("IH_ChangeLog", "could not get version name from manifest!");
            e.printStackTrace();
        }
        IHUtils.logDebug("IH_ChangeLog", "appVersion: "+appVersion);

        // Save - or update preferences: so the user doesn't get this in future (unless they upgrade to a new version).
        SharedPreferences.Editor editor = sp.edit();
        // The stored version is overwritten as soon as the object is built. A second ChangeLog
        // created in the same run sees lastVersion equal to appVersion, so query isFirstRun and
        // isVersionChanged on this instance.
        editor.putString("PREFS_VERSION_KEY", appVersion);
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    private AlertDialog buildDialog(boolean full) {
        // Web viewer.
        WebView wv = new WebView(dialogContext);
        // Render the web view with a software layer.
        SoftwareLayer.useSoftwareLayer(wv);
        // Transparent background.
        wv.setBackgroundColor(0);

        // Get theme color and set it to the WebView;
        int[] textSizeAttr = new int[] { android.R.attr.textColorPrimary };
        TypedArray a = dialogContext.obtainStyledAttributes(textSizeAttr);
        // Masking drops the alpha byte: 0xFF336699 gives "#336699". The default -1 gives "#FFFFFF"
        // when the attribute is missing.
        String themeClr = String.format("#%06X", 0xFFFFFF & a.getColor(0,-1));
        a.recycle();

        // Replace hardcoded #TCOLOR and #LCOLOR with this.
        wv.loadDataWithBaseURL(null,
                readChangeLog(full).replace("#TCOLOR", themeClr).replace("#LCOLOR", themeClr),
                "text/html", "UTF-8", null);

        // Create the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
        builder.setTitle(full ? appContext.getResources().getString(R.string.changelog_full_title) :
                        appContext.getResources().getString(R.string.changelog_title))
                .setView(wv)
                .setIcon(R.drawable.ic_info_outline_black_48dp)
                .setCancelable(false)
                .setPositiveButton(appContext.getResources().getString(R.string.changelog_ok_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The callback runs before cancel, so it still fires if cancel
                                // throws.
                                notifyChangeLogShown();
                                try {
                                    dialog.cancel();
                                } catch (Exception e) {
                                    IHUtils.logError("IH_ChangeLog", "Problem cancelling dialog", e);
                                }
                            }
                        });
        // Only the partial dialog gets the button, so the full dialog cannot open another full
        // dialog.
        if (!full) {
            // Display full show button.
            builder.setNegativeButton(R.string.changelog_show_full,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    // Builds and shows a new full dialog each time it is clicked.
                                    showFullChangeLog().show();;
                                }
                            });
        }

        return builder.create();
    }

    /**
     * Set the active {@link SectionType}, appending a new {@code <ol>} or {@code <ul>} if
     * applicable.
     */
    private void setSection(SectionType newSectionType) {
        // Repeating the same type keeps the current list open, so consecutive items share one
        // list. Switching from '#' to '*' closes the ol and opens a ul.
        if (sectionType != newSectionType) {
            closeSection();

            if (newSectionType == SectionType.ORDERED) {
                output.append("<div class='list'><ol>\n");
            } else if (newSectionType == SectionType.UNORDERED) {
                output.append("<div class='list'><ul>\n");
            }

            sectionType = newSectionType;
        }
    }

    private String readChangeLog(boolean full) {
        output = new StringBuffer();

        try {
            // Read the raw changelog file line by line
            InputStream changeLogFileStream = appContext.getResources().openRawResource(R.raw.changelog);
            BufferedReader reader = new BufferedReader(new InputStreamReader(changeLogFileStream));
            String line;
            // The file lists newest sections first. With sections $2.0, $1.9, $1.8 and lastVersion
            // "1.9", only the 2.0 section is output; the END_OF_CHANGE_LOG marker turns output
            // back on.
            boolean advanceToEOVS = false; // if true: ignore further version sections
            while ((line = reader.readLine()) != null) {
                char marker;
                line = line.trim();

                if (line.length() > 0) {
                    marker = line.charAt(0);
                } else {
                    // Blank lines get marker 0 and take the default branch: they close any open
                    // list and emit a newline.
                    marker = 0;
                }

                if (marker == '$') {
                    // Begin of a version section
                    closeSection();
                    // The version line itself is never output; it only closes any open list and
                    // may toggle skipping.
                    String version = line.substring(1).trim();
                    // Stop output?
                    if (full) {
                        // The full change log
                    } else {
                        if (lastVersion.equals(version)) {
                            // Current version marker in file -> stop output
                            advanceToEOVS = true;
                        } else if (version.equals("END_OF_CHANGE_LOG")) {
                            advanceToEOVS = false;
                        }
                    }
                } else if (advanceToEOVS) {
                    // Do nothing
                } else {
                    switch (marker) {
                        case '%':
                            // Line contains the article title
                            closeSection();
                            output.append("<div class='title'>" + line.substring(1).trim() + "</div>\n");
                            break;
                        case '_':
                            // Line contains the article subtitle
                            closeSection();
                            output.append("<div class='subtitle'>" + line.substring(1).trim() + "</div>\n");
                            break;
                        case '!':
                            // Line contains free text
                            closeSection();
                            output.append("<div class='freetext'>" + line.substring(1).trim() + "</div>\n");
                            break;
                        case '#':
                            // Line contains numbered list item
                            setSection(SectionType.ORDERED);
                            output.append("<li>" + line.substring(1).trim() + "</li>\n");
                            break;
                        case '*':
                            // Line contains bullet list item
                            setSection(SectionType.UNORDERED);
                            // The greedy group stops at the last whitespace-colon pair, so "A : b
                            // : c" becomes "<b>A : b</b> : c". Items without " :" stay unchanged.
                            String bullet = line.substring(1).trim().replaceAll("^([^\\n]+)\\s:", "<b>$1</b> :");
                            output.append("<li>" + bullet + "</li>\n");
                            break;
                        default:
                            // No special character: just show the line's content
                            closeSection();
                            output.append(line + "\n");
                            break;
                    }
                }
            }

            // Closes a list still open at end of file, so the opening and closing tags stay
            // balanced.
            closeSection();
            reader.close();
        }
        catch (IOException e) {
            // On a read error, whatever HTML was built before the failure is still returned.
            e.printStackTrace(); // TODO deal with the exception
        }

        return output.toString();

    }

    private void notifyChangeLogShown() {
        // The callback fires only when the dialog context is an IHDevActivity.
        if (dialogContext instanceof IHDevActivity) {
            ((IHDevActivity)dialogContext).onChangeLogShown();
        }
    }

    /**
     * Close the current {@link SectionType}, appending the closing {@code </ol>}
     * or {@code </ul>}, if applicable.
     */
    private void closeSection() {
        if (sectionType == SectionType.ORDERED) {
            output.append("</ol></div>\n");
        } else if (sectionType == SectionType.UNORDERED) {
            output.append("</ul></div>\n");
        }

        sectionType = SectionType.NONE;
    }

    /* Getters and setters */

    public String getAppVersion() { return appVersion; }
    /**
     * Only the dialog context changes; resources still come from the context given to the
     * constructor.
     */
    public void setContext(Context context) { this.dialogContext = context; }
    /**
     * Affects later dialog builds and the results of isVersionChanged and isFirstRun.
     */
    public void setLastVersion(String lastVersion) { this.lastVersion = lastVersion; }

    /* Public methods */

    public boolean isVersionChanged() { return !lastVersion.equals(appVersion); }
    /**
     * True only when no version was stored before this instance was constructed.
     */
    public boolean isFirstRun() { return "".equals(lastVersion); }

    /**
     * Build the changelog dialog with the changes since the last version.
     *
     * @return the log dialog
     */
    public AlertDialog showChangeLog() {
        // Only builds the dialog; the caller must call show().
        return buildDialog(false);
    }

    /**
     * Build the full change log dialog.
     *
     * @return the log dialog
     */
    public AlertDialog showFullChangeLog() {
        return buildDialog(true);
    }
}
