/*
 * Offers the saved dashboard pages and returns a launcher shortcut for the page picked.
 * showPagePicker runs once, from onCreate. It parses a JSON array of page definitions from the
 * DASH_DEFS entry of the private DASH preferences and lists the page names; a pick sets RESULT_OK
 * with the intent from createShortcut and finishes. The shortcut opens ExecuteShortcutActivity
 * with TYPE set to LAUNCH_DASHPAGE and the page id in PAGE_ID.
 */
package com.galnono.common.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.analytics.AnalyticsTracker;
import com.galnono.common.dashboards.DashStaticDef;

import java.util.ArrayList;
import java.util.Iterator;

public class CreateDashPageShortcutActivity extends ShortcutBaseActivity {
    public static Intent createShortcut(Context context, DashStaticDef dashPage) {
        AnalyticsTracker.getInstance().trackAddShortcut();

        Intent shortcutIntent;

        shortcutIntent = new Intent(context, ExecuteShortcutActivity.class);
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        shortcutIntent.putExtra("TYPE", "LAUNCH_DASHPAGE");
        shortcutIntent.putExtra("PAGE_ID", dashPage.id);
        // With FLAG_ACTIVITY_SINGLE_TOP, an ExecuteShortcutActivity already at the top of its task
        // is reused instead of a second instance being stacked.
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(context, ResourceIds.DrawableRes.ic_dashpage_shortcut);

        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, dashPage.name);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

        return intent;
    }

    private void showPagePicker() {
        SharedPreferences preferences = getSharedPreferences("DASH", MODE_PRIVATE);
        // A missing entry defaults to "[]", which parses to an empty list and leads to the no-page
        // dialog.
        String arrStr = preferences.getString("DASH_DEFS", "[]");
        ObjectMapper mMapper = IHUtils.createMapper();
        ArrayList<DashStaticDef> defs = new ArrayList<DashStaticDef>();
        try {
            // On a parse failure only a warning is logged, and defs stays the empty list created
            // above, so unreadable data also leads to the no-page dialog.
            defs = mMapper.readValue(arrStr, new TypeReference<ArrayList<DashStaticDef>>(){});
        } catch(Exception e) {
            IHUtils.logWarnWithError("IH_CreateDashPageShortcutActivity", "Could not read dashdefs", e);
        }

        String list[] = new String[defs.size()];
        int i = 0;
        Iterator iter = defs.iterator();
        while (iter.hasNext()) {
            DashStaticDef dev = (DashStaticDef)iter.next();
            list[i] = dev.name;
            i++;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if(list.length > 0) {
            // Final copy for the click listener; which follows the order of list, which was filled
            // from defs in the same order.
            final ArrayList<DashStaticDef> pageList = defs;
            builder
                .setTitle(ResourceIds.StringIds.menu_choosepage)
                .setItems(list, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = createShortcut(CreateDashPageShortcutActivity.this, pageList.get(which));
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                })
                .setNeutralButton(ResourceIds.StringIds.menu_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        CreateDashPageShortcutActivity.this.finish();
                    }
                });
        } else
            builder
                    .setTitle(ResourceIds.StringIds.error)
                    .setIcon(ResourceIds.DrawableRes.ic_block_black_48dp)
                    .setMessage(ResourceIds.StringIds.msg_nodashpagefound)
                    .setNeutralButton(ResourceIds.StringIds.menu_close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            CreateDashPageShortcutActivity.this.finish();
                        }
                    });

        // A show failure finishes the activity here, because this picker is built only once from
        // onCreate and nothing else shows it again.
        try {
            AlertDialog d = builder.create();
            d.show();
        } catch (Exception e) {
            IHUtils.logErrorMessage("IH_CreateDashPageShortcutActivity", "Error showing page selection. Aborting");
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Runs at once, because the page list comes from local preferences and needs no refresh
        // callback.
        showPagePicker();
    }
}
