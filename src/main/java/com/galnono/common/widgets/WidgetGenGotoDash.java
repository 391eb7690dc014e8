/*
 * A dashboard button that jumps to another dashboard page chosen by id. setupWidget reads the
 * target id from the "dashid" parameter and labels the button with that page's name, unless an
 * "action-text" parameter overrides it. It also installs a click handler that, after an optional
 * confirmation, asks DashboardActivity to go to the page. configure lists the pages by name in a
 * dialog, and picking one stores its id as the parameter and saves and reloads the dashboard
 * definitions. The configuration menu entry opens that dialog, and the icon methods load images
 * through the main object's Picasso downloader.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.common.AppLog;
import com.galnono.common.ResourceIds;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.IHMain;
import com.galnono.common.dashboards.DashDefinition;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.IconItem;

import java.util.List;

public class WidgetGenGotoDash extends IHDashGenericWidget implements ICustomizableActionText, ICustomizableIcon, IWidgetConfigurable {
    private static final String TAG = "IH_WidgetGenGotoDash";

    public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_gen_goto_dash;
    public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_gen_goto_dash_desc;

    /**
     * This key stores the target page's id, not its name.
     */
    private static final String PARAM_GOTODASHID = "dashid";

    /**
     * Null until read from parameters or chosen in configure. It is matched against page ids
     * without regard to case.
     */
    private String mPageId = null;

    public WidgetGenGotoDash(Context context) {
        this(context, null);
    }

    public WidgetGenGotoDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isActionWidget() {
        return true;
    }

    @Override
    public void setupWidget() {
        super.setupWidget();

        // A missing parameter leaves any id already held.
        if (mParams.get(PARAM_GOTODASHID) != null) {
            mPageId = mParams.get(PARAM_GOTODASHID);
        }

        TextView tv = (TextView) findViewById(ResourceIds.ViewIds.goto_text);

        // In demo mode, neither the label nor the click handler is set.
        if (!isDemoMode() && tv != null) {
            final DashboardActivity dact = (DashboardActivity) this.activity;

            // Search page name from page id
            for (DashDefinition dd : dact.getPages()) {
                // The first page whose id matches wins. With no match, or a null id
                // (equalsIgnoreCase is false for null), the layout's default text stays.
                if (dd.getStaticDef().id.equalsIgnoreCase(mPageId)) {
                    tv.setText(dd.getName());
                    break;
                }
            }

            // Set on click action
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLog.logDebug(TAG, "Going to dash page " + mPageId);
                    // An unconfigured widget ignores clicks before any tracking happens.
                    if (mPageId == null || mPageId.equals("")) return;
                    trackWidgetAction();
                    // Navigation happens only in performAction; cancelling leaves the current page
                    // shown.
                    askConfirmationIfNeeded(new IDashAction() {
                        @Override
                        public void performAction() {
                            dact.goToPageById(mPageId);
                        }

                        @Override
                        public void cancelAction() {

                        }
                    });
                }
            });
            // The override is applied after the page-name lookup, so it takes precedence.
            if (mParams.get("action-text") != null) {
                String actionText = mParams.get("action-text");
                changeActionText(actionText);
            }
        }
    }

    @Override
    public void updateWidget() {

    }

    @Override
    public void changeActionText(String text) {
        TextView tv = (TextView) this.findViewById(ResourceIds.ViewIds.goto_text);
        // A null text leaves the current label unchanged.
        if (tv != null && text != null) {
            tv.setText(text);
        }
    }

    @Override
    public void changeActionTextDefault() {
        // Restores the page-name label by the same lookup as setupWidget; with no match, the label
        // is left as it is.
        final DashboardActivity dact = (DashboardActivity) this.activity;

        // Search page name from page id
        for (DashDefinition dd : dact.getPages()) {
            if (dd.getStaticDef().id.equalsIgnoreCase(mPageId)) {
                changeActionText(dd.getName());
                break;
            }
        }
    }

    @Override
    public void changeIcons(int iconId) {
        // Skips reloading when the icon id is unchanged.
        if (this.iconUnChanged(iconId)) return;
        ImageView iv = (ImageView) this.findViewById(ResourceIds.ViewIds.icon);
        if (iv != null) {
            this.mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(iconId, 0)).noFade().into(iv);
        }
    }

    @Override
    public void changeIcons(Uri iconUri, int iconId) {
        if (this.iconUnChanged(iconUri, iconId)) return;
        ImageView iv = (ImageView) this.findViewById(ResourceIds.ViewIds.icon);
        // A URI icon is applied only when iconId is 0; nonzero ids go through the other overload.
        if (iv != null && iconId == 0) {
            this.mIHm.getDashIconsPicassoDownloader().load(iconUri).noFade().into(iv);
        }
    }

    @Override
    public void changeIconDefault() {
        // The default is the dash icon of the current icon set's goto entry.
        this.changeIcons(mIHm.mCurIcons.GEN_GOTO.dash);
    }

    @Override
    public void configure() {
        final DashboardActivity dact = (DashboardActivity) this.activity;

        // The names are built in getPages order, so the dialog index maps back to the same page at
        // selection time, as long as the list has not changed meanwhile.
        String[] pages = new String[dact.getPages().size()];
        int idx=0;
        for (DashDefinition dd : dact.getPages()) {
            pages[idx] = dd.getName();
            idx++;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        builder.setTitle(ResourceIds.StringIds.menu_choosepage);
        builder.setIcon(ResourceIds.DrawableRes.ic_directions_black_48dp);
        builder.setItems(pages, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                DashDefinition chosen = dact.getPages().get(which);
                mPageId = chosen.getStaticDef().id;
                // The id, not the name, is stored, so renaming a page keeps the link.
                setDashWidgetParam(PARAM_GOTODASHID, mPageId);
                saveAndReloadDashDefs();
                di.dismiss();
            }
        });
        builder.setNegativeButton(ResourceIds.StringIds.menu_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                di.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public List<DialogItem> getConfigurationMenuItems() {
        List<DialogItem> items = super.getConfigurationMenuItems();
        items.add(new IconItem() {
            @Override
            public int getIconResource() {
                return ResourceIds.DrawableRes.ic_directions_black_48dp;
            }

            @Override
            public String getName(Context ctx) {
                return ctx.getString(ResourceIds.StringIds.menu_dashpage);
            }

            @Override
            public boolean onClick(IHDevActivity a, View v) {
                // The menu item opens the page chooser, and returning true closes the menu.
                WidgetGenGotoDash.this.configure();
                return true;
            }
        });
        return items;
    }
}
