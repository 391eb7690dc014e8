/*
 * Dashboard tile that launches a scene device when tapped, showing a label and an icon loaded
 * through the dashboard's Picasso downloader. setupWidget puts a click listener on the whole tile,
 * but only outside demo mode and only when the layout has the button view. A click either shows a
 * yes/no dialog when IHMain's confirm-scene flag is on, or hands off to askConfirmationIfNeeded.
 * On either path, an accepted launch runs launchSceneFromUI through ActionAsyncTask and shows a
 * toast. Both icon setters return early when iconUnChanged reports the same icon, so the image is
 * not reloaded.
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
import android.widget.Toast;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.ActionAsyncTask;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.common.Action;
import com.galnono.common.devices.DevScene;
import com.galnono.common.devices.IHDevice;

public class WidgetSceneDash extends IHDashDeviceWidget implements ICustomizableActionText, ICustomizableIcon {

    public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_scene_dash;
    public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_scene_dash_desc;

    /**
     * Set on attach and cleared on detach, so the demo-mode step in onAttachedToWindow runs once
     * for each attachment.
     */
    private boolean mAttached = false;

    public WidgetSceneDash(Context context) {
        this(context, null);
    }

    public WidgetSceneDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void changeActionText(String actionText) {
        TextView tv = (TextView)this.findViewById(ResourceIds.ViewIds.button);
        if (tv!=null && actionText!=null) {
            tv.setText(actionText);
        }
    }

    @Override
    public void changeActionTextDefault() {
        // Takes the default label from the activity field rather than the view context.
        this.changeActionText(this.activity.getString(ResourceIds.StringIds.button_launchscene));
    }

    @Override
    public void changeIconDefault() {
        // Precedence is a custom icon name, then a custom icon URL, then the scene entry of the
        // current dashboard icon set.
        if (customDefaultIconImage()!=null) {
            // Passes 0 as h because the URI overload only loads an image when h is 0.
            this.changeIcons(IHUtils.iconUriForName(getContext(), customDefaultIconImage()), 0);
        } else if (this.customDefaultIconUrl()!=null){
            this.changeIcons(Uri.parse(this.customDefaultIconUrl()), 0);
        } else {
            this.changeIcons(mIHm.mCurIcons.DEV_SCENE.dash);
        }
    }

    @Override
    public void changeIcons(int newIconIdx) {
        // Skips the Picasso load when the index matches the one already shown.
        if (iconUnChanged(newIconIdx)) {
            return;
        }
        ImageView iv = (ImageView)this.findViewById(ResourceIds.ViewIds.icon);
        if (iv != null) {
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(newIconIdx, 0)).noFade().into(iv);
        }
    }

    @Override
    public void changeIcons(Uri url, int h) {
        if (iconUnChanged(url, h)) {
            return;
        }
        ImageView iv = (ImageView)this.findViewById(ResourceIds.ViewIds.icon);
        // Calls with any h other than 0 pass the unchanged check but load nothing.
        if (iv!=null && h==0) {
            mIHm.getDashIconsPicassoDownloader().load(url).noFade().into(iv);
        }
    }

    @Override
    public boolean isActionWidget() {
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!mAttached) {
            mAttached = true;

            // In demo mode the launch button is disabled
            if (this.isDemoMode()) {
                // Demo mode greys out the button here, and setupWidget installs no click listener,
                // so the tile cannot launch anything.
                TextView btn = (TextView)findViewById(ResourceIds.ViewIds.button);
                btn.setClickable(false);
                btn.setEnabled(false);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mAttached) {
            mAttached = false;
        }
    }

    @Override
    public void setupWidget() {
        super.setupWidget();

        TextView btn = (TextView)findViewById(ResourceIds.ViewIds.button);
        if (!isDemoMode() && btn != null) {
            // The listener goes on the whole widget, not on btn; btn only has to exist for it to
            // be installed.
            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    trackWidgetAction();
                    // validateDevice accepts only DevScene, so this cast holds for any device the
                    // widget accepted; a null device makes the click do nothing.
                    final DevScene ds = (DevScene)mDevice;
                    if (ds==null) {
                        return;
                    }
                    final IHMain ihMain = ((GalnoNoApplication) getContext().getApplicationContext()).getIhMain();
                    // The global confirm flag gets its own dialog; otherwise
                    // askConfirmationIfNeeded decides whether to prompt.
                    if (ihMain.mConfirmScene) {
                        final Context c = getContext();
                        // The dialog is built on the current IHDevActivity rather than the view
                        // context.
                        AlertDialog.Builder builder = new AlertDialog.Builder(ihMain.getCurrentIHDevActivity());
                        builder.setMessage(c.getString(ResourceIds.StringIds.msg_confirmscene_message, ds.getName())).setCancelable(false).setIcon(ResourceIds.DrawableRes.ic_help_outline_black_48dp).setTitle(c.getString(ResourceIds.StringIds.msg_confirmscene_title)).setPositiveButton(c.getString(android.R.string.yes), new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                // The launch runs asynchronously, so the toast below appears right
                                // away and does not reflect whether the scene succeeded.
                                ActionAsyncTask.launchAction(new Action(){
                                    @Override
                                    public boolean runTask() {
                                        return ds.launchSceneFromUI();
                                    }
                                });
                                Toast.makeText(getContext(), getContext().getString(ResourceIds.StringIds.toast_scene, new Object[]{mDevice.getName()}), Toast.LENGTH_SHORT).show();
                            }
                        }).setNegativeButton(c.getString(android.R.string.no), new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        builder.create().show();
                    } else {
                        // Declining the prompt calls cancelAction, which does nothing.
                        WidgetSceneDash.this.askConfirmationIfNeeded(WidgetSceneDash.this.getDeviceConfirmText(mDevice.getName()), new IDashAction() {
                            @Override
                            public void performAction() {
                                ActionAsyncTask.launchAction(new Action() {
                                    @Override
                                    public boolean runTask() {
                                        return ds.launchSceneFromUI();
                                    }
                                });
                                Toast.makeText(getContext(), getContext().getString(ResourceIds.StringIds.toast_scene, mDevice.getName()), Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void cancelAction() {
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void updateWidget() {
        super.updateWidget();
        this.updateUIElements();
    }

    @Override
    public boolean validateDevice(IHDevice newDevice) {
        // Only DevScene devices can be bound to this widget, which is what the cast in the click
        // listener relies on.
        return newDevice instanceof DevScene;
    }
}
