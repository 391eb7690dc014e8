/*
 * Lets the user rename one dashboard page through a text field prefilled with its current name. OK
 * trims the input and passes it to the activity only when something is left. Cancel and blank
 * input both leave the name unchanged.
 */
package com.galnono.common.dashboards;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.ScrollView;

import com.galnono.common.ResourceIds;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.analytics.AnalyticsTracker;

public class RenamePageDialog extends android.support.v7.app.AlertDialog {

    private DashboardActivity activity = null;
    private DashDefinition page = null;

    public RenamePageDialog(DashboardActivity act, DashDefinition pg) {
        super(act);
        activity = act;
        page = pg;
    }

    /**
     * A null name is skipped, so setPageName never receives an empty or blank name.
     */
    private void renamePage(String pageName) {
        if (pageName != null) {
            activity.setPageName(page, pageName);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Not cancelable, so only Cancel or OK closes it.
        setCancelable(false);
        setTitle(ResourceIds.StringIds.dash_renamepage);
        setIcon(ResourceIds.DrawableRes.ic_mode_edit_black_48dp);

        LayoutInflater layoutInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ScrollView layout = (ScrollView)layoutInflater.inflate(ResourceIds.LayoutIds.dialog_renamedashpage, null);

        final EditText input = (EditText)layout.findViewById(ResourceIds.ViewIds.new_name);
        input.setText(page.getName());
        input.setInputType(InputType.TYPE_CLASS_TEXT);

        setButton(BUTTON_NEGATIVE, activity.getResources().getString(android.R.string.cancel), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        setButton(BUTTON_POSITIVE, "OK", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                AnalyticsTracker.getInstance().trackPageRename();
                // Trimming first means an entry of spaces only counts as empty. For example, "
                // Home " becomes "Home", while "   " becomes null and is ignored.
                String name = input.getText().toString().trim();
                if (name.equals("")) {
                    name = null;
                }
                renamePage(name);
                dialogInterface.dismiss();
            }
        });

        // Ten dp of side padding around the scrollable content, with none above or below.
        int v10dp = (int)IHUtils.dpToPixels(10.0F, getContext());
        setView(layout, v10dp, 0, v10dp, 0);

        // Called after the buttons and view are set, so the dialog is built with them.
        super.onCreate(savedInstanceState);
    }
}
