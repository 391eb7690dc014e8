/*
 * Returns a launcher shortcut for voice launch with no user choice, unless LockPrefs reports the
 * configuration as locked. createShortcut builds an intent for ExecuteShortcutActivity with TYPE
 * set to LAUNCH_VOICE, labelled with the shortcut_voice_short string.
 */
package com.galnono.common.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.galnono.common.LockPrefs;
import com.galnono.common.ResourceIds;
import com.galnono.common.analytics.AnalyticsTracker;

public class CreateVoiceShortcutActivity extends ShortcutBaseActivity {
    public static Intent createShortcut(Context context) {
        AnalyticsTracker.getInstance().trackAddShortcut();

        Intent shortcutIntent;

        shortcutIntent = new Intent(context, ExecuteShortcutActivity.class);
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        shortcutIntent.putExtra("TYPE", "LAUNCH_VOICE");

        Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(context, ResourceIds.DrawableRes.ic_voice_shortcut);

        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(ResourceIds.StringIds.shortcut_voice_short));
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check for locked config
        if(LockPrefs.isConfigLocked(this)) {
            Toast.makeText(this, ResourceIds.StringIds.err_lockedconf, Toast.LENGTH_LONG).show();
            finish();
        } else {
            // The result is set before the finish below so that it is delivered; in the locked
            // branch no result is set.
            setResult(RESULT_OK, createShortcut(this));
        }

        // Both branches reach this finish, so the activity never stays open after onCreate.
        finish();
    }
}
