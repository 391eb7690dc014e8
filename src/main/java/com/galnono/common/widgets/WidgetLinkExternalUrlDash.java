/*
 * Dashboard tile that opens a configured web address in another app. On each attach it takes the
 * URL from the widget's parameters, shows it as the tile's text unless an "action-text" parameter
 * replaces it, and binds a tap that sends an ACTION_VIEW intent. In demo mode it shows a
 * placeholder address and the default icon instead, and binds no tap. The URL is edited in a
 * dialog opened from the configuration menu. The dialog writes the URL into the stored widget
 * definition and asks the dashboard to persist and refresh; it never changes mUrl directly.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.common.AppLog;
import com.galnono.common.R;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.IHMain;
import com.galnono.common.dashboards.DashWidgetDef;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.IconItem;

import java.util.List;

public class WidgetLinkExternalUrlDash extends IHDashGenericWidget implements ICustomizableActionText, ICustomizableIcon, IWidgetConfigurable {

    public static int WIDGET_LAYOUTRESOURCE = R.LayoutIds.widget_link_external_url_dash;
    public static int WIDGET_DESCRIPTION = R.StringIds.widget_link_external_url_dash_desc;

    private static final String TAG = "IH_WidgetLEUrlDash";
    private static final String PARAM_URL = "url";

    /**
     * Address opened on tap. It is null until a "url" parameter is seen, and it keeps its earlier
     * value if a later attach finds no parameter.
     */
    private String mUrl;

    public WidgetLinkExternalUrlDash(Context activity) {
        this(activity, null);
    }

    public WidgetLinkExternalUrlDash(Context activity, AttributeSet attrs) {
        super(activity, attrs);
        this.mUrl = null;
    }

    public boolean isActionWidget() {
        return true;
    }

    @Override
    public void changeActionText(String actionText) {
        // A null text is ignored, so the current label stays. A missing goto_text view is skipped
        // without error.
        TextView tvGoto = (TextView) findViewById(R.ViewIds.goto_text);
        if (tvGoto != null) {
            if (actionText != null) {
                tvGoto.setText(actionText);
            }
        }
    }

    @Override
    public void changeActionTextDefault() {
        changeActionText("http://example.com");
    }

    @Override
    public void changeIconDefault() {
        ImageView imv_icon = (ImageView) findViewById(R.ViewIds.icon);
        // Loads state 0 of the dashboard goto icon; the Uri overload below also draws only state
        // 0.
        imv_icon.setImageResource(IHMain.dashIcon(mIHm.mCurIcons.GEN_GOTO.dash, 0));
    }

    @Override
    public void changeIcons(int iconIdx) {
        // Skips the reload when iconUnChanged reports no change for this index.
        if (iconUnChanged(iconIdx)) return;

        ImageView imv_icon = (ImageView) findViewById(R.ViewIds.icon);
        if (imv_icon != null) {
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(iconIdx, 0)).noFade().into(imv_icon);
        }
    }

    @Override
    public void changeIcons(Uri imageUri, int status) {
        if (iconUnChanged(imageUri, status)) return;

        ImageView imv_icon = (ImageView) findViewById(R.ViewIds.icon);
        // Only status 0 is drawn. Any other status still goes through iconUnChanged but leaves the
        // image as it is.
        if (imv_icon != null && status == 0) {
            mIHm.getDashIconsPicassoDownloader().load(imageUri).noFade().into(imv_icon);
        }
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // With no "url" parameter, mUrl keeps whatever it held before this attach.
        if (mParams.get(PARAM_URL) != null) {
            mUrl = mParams.get(PARAM_URL);
        }

        TextView tv_goto = (TextView) findViewById(R.ViewIds.goto_text);

        final ImageView iv_icon = (ImageView) findViewById(R.ViewIds.icon);
        // Demo tiles get no tap handler, so tapping them never launches anything.
        if (! isDemoMode()) {
            // Init URL
            try {
                // If this or updateUIElements throws, the catch below logs it and the tile is left
                // without a tap handler.
                tv_goto.setText(mUrl);
                updateUIElements();

                setOnClickListener( new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        Log.d(TAG, "onClick: murl = " + mUrl);
                        try{
                            // mUrl is read at tap time, not at bind time. Any exception from
                            // parsing or launching, such as no app able to handle the address,
                            // ends in a long toast instead of a crash.
                            Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( mUrl ) );
                            activity.startActivity( browse );
                        } catch (Exception ex) {
                            Toast.makeText(activity, R.StringIds.error_openexternalurl, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }catch(Exception e){
                AppLog.logError(TAG, "url not found", e);
            }
            // Runs after the URL text is set, so a custom action text replaces the shown address
            // while a tap still opens mUrl.
            if (mParams.get("action-text") != null) {
                changeActionText(mParams.get("action-text"));
            }
        } else {
            iv_icon.setImageResource(IHMain.dashIcon(mIHm.mCurIcons.GEN_GOTO.dash, 0));
            changeActionText("http://my.url");
        }
    }

    @Override
    public void setupWidget() {
        super.setupWidget();
    }

    @Override
    public void updateWidget() {

    }

    @Override
    public void configure() {
        // Requires the host to be a DashboardActivity. The definition is looked up by this
        // widget's id, so edits go to the stored configuration.
        final DashboardActivity dashActivity = (DashboardActivity) this.activity;
        final DashWidgetDef widgetDef = dashActivity.findWidgetDefById(id);

        final AlertDialog.Builder dialogB = new AlertDialog.Builder(activity);
        dialogB.setTitle(R.StringIds.menu_enter_url);
        dialogB.setMessage(R.StringIds.msg_enter_url);
        dialogB.setIcon(R.DrawableRes.ic_mode_edit_black_48dp);
        final EditText input = new EditText(this.activity);

        // Fills the field with the saved URL, or with the placeholder when none has been saved.
        if (widgetDef.params.containsKey(PARAM_URL)) {
            input.setText(widgetDef.params.get(PARAM_URL));
        } else {
            input.setText("http://my.url");
        }
        dialogB.setView(input);
        dialogB.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                if (widgetDef != null) {
                    // The text is stored as typed, including an empty field. The dashboards are
                    // then persisted, and only after that are listeners notified.
                    widgetDef.params.put(PARAM_URL, input.getText().toString());
                }
                dashActivity.persistDashboards();
                dashActivity.notifyDataChanged();
            }
        });
        dialogB.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.dismiss();
            }
        });
        dialogB.show();
    }

    @Override
    public List<DialogItem> getConfigurationMenuItems() {
        // Adds one entry that opens the URL dialog to the inherited list and returns that same
        // list.
        List<DialogItem> list = super.getConfigurationMenuItems();
        list.add(new IconItem() {
            @Override
            public int getIconResource() {
                return R.DrawableRes.ic_mode_edit_black_48dp;
            }

            @Override
            public String getName(Context context) {
                return context.getString(R.StringIds.menu_enter_url);
            }

            @Override
            public boolean onClick(IHDevActivity activity, View view) {
                configure();
                return true;
            }
        });
        return list;
    }
}
