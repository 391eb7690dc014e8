/*
 * Abstract base for the tiles on a dashboard page: a FrameLayout that is also an Observer and a
 * Picasso Target, and that draws its background, icons, text color and action text from the
 * DashWidgetDef looked up by its id through the host DashboardActivity. A widget is built with an
 * IHDevActivity context, then given its params, place tag and id by initializeParams; setupWidget
 * and the lazy-loading focus callbacks then switch it between theme defaults and the def's custom
 * visuals. A long press opens a root menu, which leads to a configuration menu whose dialogs edit
 * the def's params and then call persistDashboards followed by notifyDataChanged. Subclass actions
 * pass through askConfirmationIfNeeded, which picks between running at once, a yes/no prompt, a
 * PIN dialog and a fingerprint dialog. Observable notifications are handed to an UpdateHandler as
 * empty messages, and handleMessage redraws through updateWidget.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.common.IHUtils;
import com.galnono.common.LockPrefs;
import com.galnono.common.ResourceIds;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.analytics.AnalyticsTracker;
import com.galnono.common.common.CreateCodeDialog;
import com.galnono.common.common.FingerprintAuthDialog;
import com.galnono.common.common.FingerprintCreateDialog;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.common.PinDialog;
import com.galnono.common.common.ResultCallback;
import com.galnono.common.common.RoundedTransformation;
import com.galnono.common.conf.DashIconChooserDialog;
import com.galnono.common.dashboards.BackgroundChooserDialog2;
import com.galnono.common.dashboards.DashWidgetDef;
import com.galnono.common.dashboards.DashboardPageFragment;
import com.galnono.common.dashboards.FontColorChooserDialog;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.DialogItemAdapter;
import com.galnono.common.menu.IconItem;
import com.galnono.common.menu.IconMultiChoiceItem;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Subclasses supply updateWidget and may implement ICustomizableIcon or ICustomizableActionText;
 * those interface checks decide which icon, text and menu features apply. The Target callbacks are
 * used only for the widget's own background bitmap.
 */
public abstract class IHDashWidget extends FrameLayout implements Observer, Target, IBaseWidget {

    private static final String TAG = "IH_DashWidget";

    /**
     * Key passed to findWidgetDefById and findPageIndexOfWidget; when it is null or empty,
     * getDashWidgetDef returns null and getDashPageIndex returns -1.
     */
    protected String id;
    /**
     * Key under which this widget's def sits in the page's static widget map; deleteWidget removes
     * that entry by this key.
     */
    protected String placeTag;
    /**
     * Cast from the constructor's context. Most editing, menu and lookup code casts it further to
     * DashboardActivity, so those paths need that host.
     */
    protected IHDevActivity activity;
    /**
     * Replaced as a whole by initializeParams; the confirm and protection fields are read from it
     * only at that moment.
     */
    protected HashMap<String, String> mParams;

    /**
     * Param value "true" turns on confirmation or protection for actions; any other value or
     * absence leaves it off when initializeParams runs.
     */
    private static final String PARAM_CONFIRMACTION = "CONFIRM";
    /**
     * Param holding the PIN checked by PinDialog.
     */
    private static final String PARAM_PROTECTCODE = "CODE";
    /**
     * Param set to "true" when fingerprint protection was confirmed; only the exact string "true"
     * counts as enabled.
     */
    private static final String PARAM_PROTECTFINGERPRINT = "TOUCHID";

    protected boolean isDemoMode = false;
    /**
     * Mirrors window attachment, set in onAttachedToWindow and cleared in onDetachedFromWindow.
     */
    protected boolean mAttached = false;
    private UpdateHandler mUpdateHandler;
    protected IHMain mIHm;
    protected boolean confirmActions = false;
    protected String protectionCode = null;
    protected String protectionFingerPrint = null;
    /**
     * Copied from the def's invertIcon flag at the end of updateIcon.
     */
    protected boolean invertIcons = false;
    /**
     * Set by onWidFocusGet and cleared by onWidFocusLost.
     */
    protected boolean hasFocus = false;

    /**
     * Shared by dialogs that call activity.incrementPopups before showing, so each dismissal
     * brings the activity's popup count back down.
     */
    protected DialogInterface.OnDismissListener dialogDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            activity.decrementPopups();
        }
    };

    // Last icons set, used to skip reloading icons that did not change
    protected Object[] lastIcons = {null, null, null};

    /**
     * If the context is not an IHDevActivity, the cast failure is printed and the constructor
     * returns early, leaving mParams, the update handler, mIHm and the long-click listener unset.
     */
    public IHDashWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        try {
            activity = (IHDevActivity) context;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        mParams = new HashMap<>();

        // Fills the parent so the tile takes the whole cell it is placed in.
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mUpdateHandler = new UpdateHandler(this);
        // Requires the application object to be a GalnoNoApplication; the theme and Picasso
        // downloader used later come from this IHMain.
        mIHm = ((GalnoNoApplication) context.getApplicationContext()).getIhMain();

        // Records this widget as the activity's draggedWidget before opening the root menu.
        // Returning true consumes the long press, so no click follows it.
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ((DashboardActivity) activity).draggedWidget = IHDashWidget.this;
                showPopupMenu();
                return true;
            }
        });
    }

    /**
     * Opens CreateCodeDialog and decides the result when it closes. A non-null code is stored
     * under CODE; a null code, such as after a cancel, sets CONFIRM to "false" so protection is
     * not left on with no code. Both outcomes are then persisted and the dashboards reloaded.
     */
    private void createProtectionCode(final DashWidgetDef dwd) {
        final CreateCodeDialog dlg = new CreateCodeDialog(activity);
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (dlg.code != null) {
                    dwd.params.put(PARAM_PROTECTCODE, dlg.code);
                } else {
                    dwd.params.put(PARAM_CONFIRMACTION, "false");
                }

                // Save definition
                DashboardActivity activity = (DashboardActivity) IHDashWidget.this.activity;
                activity.persistDashboards();
                activity.notifyDataChanged();
            }
        });
        dlg.show();
    }

    /**
     * Same flow as createProtectionCode for fingerprints: a confirmed dialog stores TOUCHID
     * "true", otherwise CONFIRM becomes "false".
     */
    private void createProtectionFingerPrint(final DashWidgetDef dwd) {
        final FingerprintCreateDialog dlg = new FingerprintCreateDialog(activity);
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (dlg.confirmed) {
                    dwd.params.put(PARAM_PROTECTFINGERPRINT, String.valueOf(dlg.confirmed));
                } else {
                    dwd.params.put(PARAM_CONFIRMACTION, String.valueOf(dlg.confirmed));
                }

                // Save definition
                DashboardActivity activity = (DashboardActivity) IHDashWidget.this.activity;
                activity.persistDashboards();
                activity.notifyDataChanged();
            }
        });

        // Any exception from the availability check is treated as unavailable. In that case no
        // dialog opens and CONFIRM is set to "false" directly in the def.
        boolean res = false;
        try {
            res = IHUtils.checkFingerprintAvailable(activity, false);
        } catch (Exception e) {
        }

        if (res) {
            dlg.show();
        } else {
            dwd.params.put(PARAM_CONFIRMACTION, String.valueOf(false));
        }
    }

    /**
     * Toggles action protection for this widget's def. Turning it off sets CONFIRM and TOUCHID to
     * "false" and saves at once, but leaves any CODE param in place. Turning it on opens a chooser
     * whose buttons depend on whether protectionCode was set at initialization and whether the
     * device runs API 23 or higher.
     */
    private void protectAction(boolean protect) {
        final DashboardActivity act = (DashboardActivity) activity;
        // Get widget's definition
        final DashWidgetDef dwd = act.findWidgetDefById(id);
        // Without a def there is nothing to toggle or persist.
        if (dwd == null) {
            return;
        }

        // CONFIRM is written before the chooser appears, so choices that add no code or
        // fingerprint still leave plain yes/no confirmation enabled.
        dwd.params.put(PARAM_CONFIRMACTION, protect ? "true" : "false");

        if (!protect) {
            dwd.params.put(PARAM_PROTECTFINGERPRINT, String.valueOf(false));
            act.persistDashboards();
            act.notifyDataChanged();
        } else {
            // Protect it !
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setIcon(ResourceIds.DrawableRes.ic_lock_outline_black_48dp)
                    .setTitle(ResourceIds.StringIds.dialog_lockcode_title)
                    .setMessage(ResourceIds.StringIds.dialog_actionlockcode_message);
            // A code already exists. The neutral button offers fingerprint on API 23+ and
            // otherwise keeps the existing code. The positive button defines a new code. The
            // negative button removes CODE, which leaves plain confirmation with CONFIRM still
            // "true".
            if (protectionCode != null) {
                if (Build.VERSION.SDK_INT >= 23) {
                    builder.setNeutralButton(ResourceIds.StringIds.dialog_lock_fingerprint, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            createProtectionFingerPrint(dwd);
                            dialog.dismiss();
                        }
                    });
                } else {
                    builder.setNeutralButton(ResourceIds.StringIds.dialog_lockcode_reuse, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            act.persistDashboards();
                            act.notifyDataChanged();
                        }
                    });
                }
                builder.setPositiveButton(ResourceIds.StringIds.dialog_lockcode_define, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        createProtectionCode(dwd);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(ResourceIds.StringIds.dialog_lockcode_reset, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dwd.params.remove(PARAM_PROTECTCODE);
                        dialog.dismiss();
                        act.persistDashboards();
                        act.notifyDataChanged();
                    }
                });
            } else {
                // No code yet. The positive button creates one, the neutral button (API 23+ only)
                // sets up a fingerprint, and the negative button keeps plain yes/no confirmation.
                builder.setPositiveButton(ResourceIds.StringIds.dialog_lock_code, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        createProtectionCode(dwd);
                        dialog.dismiss();
                    }
                });
                if (Build.VERSION.SDK_INT >= 23) {
                    builder.setNeutralButton(ResourceIds.StringIds.dialog_lock_fingerprint, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            createProtectionFingerPrint(dwd);
                            dialog.dismiss();
                        }
                    });
                }
                builder.setNegativeButton(ResourceIds.StringIds.dialog_lock_normal, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        act.persistDashboards();
                        act.notifyDataChanged();
                    }
                });
            }

            // The popup counter is raised just before show and lowered by this dismiss listener,
            // so each chooser counts exactly once.
            AlertDialog alert = builder.create();
            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    activity.decrementPopups();
                }
            });
            activity.incrementPopups();
            alert.show();
        }
    }

    /**
     * Refreshes dash widget's content.
     */
    @Override
    public abstract void updateWidget();

    /**
     * Applies the "action-text" param when the widget supports custom action text. An absent key
     * restores the subclass default; an empty string is still a present value and is passed
     * through as is.
     */
    private void updateActionText() {
        DashWidgetDef wDef = getDashWidgetDef();
        if (wDef != null && (this instanceof ICustomizableActionText)) {
            String customActionText = wDef.params.get("action-text");
            if (customActionText != null) {
                ((ICustomizableActionText) this).changeActionText(wDef.params.get("action-text"));
            } else {
                ((ICustomizableActionText) this).changeActionTextDefault();
            }
        }
    }

    /**
     * With forceDefault, uses the theme's border resource for the current editing state, or plain
     * white when the theme gives none. Otherwise the def decides: a color wins over an image file,
     * an image is loaded asynchronously, and a def with neither falls back to the default branch.
     * Without a def this returns early and the current background stays.
     */
    private void updateBackground(boolean forceDefault) {
        View mainLayout = findViewById(ResourceIds.ViewIds.dashwidget_bg);
        // The same 5 dp padding, converted by IHUtils.dipToPixels, is applied on every background
        // path, including onBitmapLoaded, so content does not shift when the background changes.
        int margin = (int) IHUtils.dipToPixels(getContext(), 5);

        if (forceDefault && mainLayout != null) {
            int bgResId = mIHm.mCurTheme.getBorderRes(((DashboardActivity)activity).isEditing());
            if (bgResId > 0) {
                mainLayout.setBackgroundResource(bgResId);
            } else {
                mainLayout.setBackgroundColor(Color.WHITE);
            }
            mainLayout.setPadding(margin, margin, margin, margin);
        } else {
            DashWidgetDef wDef = getDashWidgetDef();
            if (wDef == null)
                return;

            if (mainLayout != null && wDef.bgColor != null) {
                int cornerRadius = mIHm.mCurTheme.getBorderRadius();
                // RoundRectShape takes eight values, an x and y radius for each of the four
                // corners. A theme radius of 12 gives eight 12s, i.e. all corners equally rounded.
                // The null inset and inner radii produce a filled shape.
                ShapeDrawable sd = new ShapeDrawable(new RoundRectShape(new float[]{cornerRadius, cornerRadius,
                        cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius}, null, null));
                sd.getPaint().setColor(wDef.bgColor);
                mainLayout.setBackgroundDrawable(sd);
                mainLayout.setPadding(margin, margin, margin, margin);
            } else if (mainLayout != null && wDef.bgFile != null && !wDef.bgFile.equals("")) {
                // The image is located by the def's id rather than by bgFile; bgFile only has to
                // be non-empty to select this branch.
                Uri bgUri = IHUtils.getDashBackgroundUri(getContext(), getDashWidgetDef().id);
                int cornerRadius = mIHm.mCurTheme.getBorderRadius();
                // Loads into this widget as a Picasso Target, so the result arrives later in
                // onBitmapLoaded or onBitmapFailed, not before this method returns.
                mIHm.getDashIconsPicassoDownloader().load(bgUri).transform(new RoundedTransformation(cornerRadius, 0)).into(this);
            } else if (mainLayout != null) {
                updateBackground(true);
            }
        }
    }

    /**
     * Walks the view tree recursively and colors every TextView. When the def or its txtColor is
     * missing, overrideDefault is forced to true and passed down, so the whole subtree gets the
     * theme text color. Non-text leaf views are left alone.
     */
    private void updateFontColor(DashWidgetDef wDef, ViewGroup rootView, boolean overrideDefault) {
        int defColor = mIHm.mCurTheme.getTextColor();
        if (wDef == null || wDef.txtColor == null) {
            overrideDefault = true;
        }

        for (int i = 0; i < rootView.getChildCount(); i++) {
            View subView = rootView.getChildAt(i);
            if (subView instanceof ViewGroup) {
                updateFontColor(wDef, (ViewGroup) subView, overrideDefault);
            } else if (subView instanceof TextView) {
                if (overrideDefault || wDef == null) {
                    ((TextView) subView).setTextColor(defColor);
                } else if (wDef.txtColor != null) {
                    ((TextView) subView).setTextColor(wDef.txtColor);
                }
            }
        }
    }

    /**
     * Picks the icon source in this order: a built-in resource id of 0 or more, then custom icon
     * files, then the subclass default. A missing def shows the default and returns before
     * invertIcons is touched. invertIcons is copied after the change calls, so those calls still
     * see the value from the previous update.
     */
    private void updateIcon(boolean forceDefault) {
        DashWidgetDef wDef = getDashWidgetDef();

        if (!(this instanceof ICustomizableIcon)) {
            // Not an icon-able widget
            return;
        }

        if (wDef == null) {
            ((ICustomizableIcon) this).changeIconDefault();
            return;
        } else if (wDef.iconRsc != null && wDef.iconRsc >= 0) {
            // Icon from a built-in resource
            ((ICustomizableIcon) this).changeIcons(getDashWidgetDef().iconRsc);
        } else if (wDef.iconFile != null && !wDef.iconFile.equals("")) {
            setAllCustomIcons();
        } else {
            ((ICustomizableIcon) this).changeIconDefault();
        }

        invertIcons = wDef.invertIcon;
    }

    /**
     * Uses an empty warning detail, which is what gets formatted into the confirmation message.
     */
    public void askConfirmationIfNeeded(final IDashAction action) {
        askConfirmationIfNeeded("", action);
    }

    /**
     * Three outcomes: confirmation without protection shows a yes/no dialog; confirmation with a
     * code or fingerprint asks for it; otherwise the action runs at once. When confirmActions is
     * false, a stored code or fingerprint is not checked.
     */
    public void askConfirmationIfNeeded(String warningDetail, final IDashAction action) {
        if (confirmActions && !isActionProtectionEnabled()) {
            // Display confirm popup !
            Context ctx = getContext();

            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setMessage(ctx.getString(ResourceIds.StringIds.msg_confirmdashaction_message, warningDetail))
                    .setTitle(ctx.getString(ResourceIds.StringIds.msg_confirmdashaction_title))
                    .setCancelable(true)
                    .setIcon(ResourceIds.DrawableRes.ic_help_outline_black_48dp)
                    .setPositiveButton(ctx.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                        // Dismisses first, then runs the action, so the action's own dialogs do
                        // not open under this one.
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            action.performAction();
                        }
                    })
                    .setNegativeButton(ctx.getString(android.R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            action.cancelAction();
                        }
                    });

            // If the dialog cannot be created, the failure is only logged, and neither
            // performAction nor cancelAction is called.
            try {
                AlertDialog alert = builder.create();
                alert.setOnDismissListener(dialogDismissListener);
                activity.incrementPopups();
                alert.show();
            } catch (Exception e) {
                IHUtils.logError(TAG, "Could not create confirmation popup", e);
            }
        } else if (confirmActions && isActionProtectionEnabled()) {
            // Ask for code typing
            if (protectionCode != null) {
                // The PIN dialog is used when a code exists and fingerprint is not "true"; when
                // both are set, the fingerprint branch below takes over.
                if (protectionFingerPrint == null || (protectionFingerPrint != null && !protectionFingerPrint.equals("true"))) {
                    PinDialog pinDialog = new PinDialog(activity, protectionCode);
                    pinDialog.setOnResultListener(new ResultCallback() {
                        @Override
                        public void onResult(boolean validated, String message) {
                            // A wrong code only shows a toast; the action is not retried.
                            if (validated) {
                                action.performAction();
                            } else {
                                Toast.makeText(activity, ResourceIds.StringIds.err_wrongcode, Toast.LENGTH_LONG).show();
                            }
                        }
                    });

                    // Runs on every dismissal, including one that follows a validated code, so
                    // implementations of cancelAction must tolerate being called after
                    // performAction.
                    pinDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            action.cancelAction();
                        }
                    });

                    pinDialog.show();
                    // Skips the fingerprint branch once the PIN dialog is shown.
                    return;
                }
            }

            if (protectionFingerPrint != null && protectionFingerPrint.equals("true")) {
                final FingerprintAuthDialog dlg = new FingerprintAuthDialog(activity);
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The dialog's active flag at dismissal time decides whether the action
                        // runs; otherwise the action is dropped without calling cancelAction.
                        if (dlg.active) {
                            action.performAction();
                        }
                    }
                });

                // The availability check is asked to require unlock hardware. An exception whose
                // message is "noHardwareToUnlock" runs the action with no prompt; other exceptions
                // and a false result show nothing.
                boolean res = false;
                try {
                    res = IHUtils.checkFingerprintAvailable(activity, true);
                } catch (Exception e) {
                    if (e.getMessage().equals("noHardwareToUnlock")) {
                        action.performAction();
                    }
                }
                if (res) {
                    dlg.show();
                }
            }
        } else {
            action.performAction();
        }
    }

    /**
     * Resets the icon cache so the next iconUnChanged call reports a change and the icon is
     * reloaded.
     */
    public void clearLastIcons() {
        lastIcons = new Object[]{null, null, null};
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (!mAttached) {
            mAttached = true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (mAttached) {
            mAttached = false;
        }
    }

    /**
     * Widget deletion through popup
     */
    public void deleteWidget() {
        // Ask for confirmation
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setMessage(ResourceIds.StringIds.msg_confirmdelwidget_message)
                .setCancelable(false)
                .setIcon(ResourceIds.DrawableRes.ic_delete_black_48dp)
                .setTitle(ResourceIds.StringIds.msg_confirmdelwidget_title)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                        DashboardActivity activity = (DashboardActivity) IHDashWidget.this.activity;
                        DashboardPageFragment pageFragment = activity.getCurrentPage();
                        DashWidgetDef wDef = activity.findWidgetDefById(IHDashWidget.this.id);
                        if (wDef != null) {
                            wDef.cleanIconFile(getContext());
                            wDef.cleanBackgroundFile(getContext());

                            // Track widget deletion
                            AnalyticsTracker.getInstance().trackWidgetDelete(wDef.wType);
                        }

                        // Save deleted def
                        try {
                            pageFragment.getDashDefinition().getStaticDef().getWidgetDefs().remove(placeTag);
                            activity.persistDashboards();
                        } catch (Exception e) {
                            IHUtils.logError(TAG, "Error while saving widget removal", e);
                        }

                        // Puts the widget's visuals back to defaults before the dashboards reload.
                        onWidFocusLost();
                        activity.notifyDataChanged();
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.setOnDismissListener(dialogDismissListener);
        activity.incrementPopups();
        alert.show();
    }

    /**
     * Routes all touch events to the given listener; View.setOnTouchListener with null removes it.
     */
    public void enterEditMode(View.OnTouchListener touchListener) {
        setOnTouchListener(touchListener);
    }

    /**
     * Gets the list of available menu items in object configuration popup
     */
    public List<DialogItem> getConfigurationMenuItems() {
        List<DialogItem> items = new ArrayList<>();

        // Change icon
        if (isIconCustomizable()) {
            items.add(new IconItem() {
                @Override
                public int getIconResource() {
                    return ResourceIds.DrawableRes.ic_image_black_48dp;
                }

                @Override
                public String getName(Context context) {
                    return context.getString(ResourceIds.StringIds.menu_changeicon);
                }

                @Override
                public boolean onClick(IHDevActivity context, View menu) {
                    DashIconChooserDialog d = new DashIconChooserDialog((DashboardActivity) context, IHDashWidget.this);
                    d.show();
                    return true;
                }
            });
        }

        // Change background
        items.add(new IconItem() {
            @Override
            public int getIconResource() {
                return ResourceIds.DrawableRes.ic_landscape_black_48dp;
            }

            @Override
            public String getName(Context context) {
                return context.getString(ResourceIds.StringIds.menu_changebackground);
            }

            @Override
            public boolean onClick(IHDevActivity context, View menu) {
                DashboardActivity activity = (DashboardActivity) IHDashWidget.this.activity;
                DashWidgetDef desc = activity.findWidgetDefById(id);
                BackgroundChooserDialog2 dlg = new BackgroundChooserDialog2(activity, IHDashWidget.this, desc.bgColor);
                dlg.show();
                return true;
            }
        });

        if (this instanceof ICustomizableActionText) {
            items.add(new IconItem() {
                @Override
                public int getIconResource() {
                    return ResourceIds.DrawableRes.ic_mode_edit_black_48dp;
                }

                @Override
                public String getName(Context context) {
                    return context.getString(ResourceIds.StringIds.menu_actiontext);
                }

                @Override
                public boolean onClick(IHDevActivity context, View menu) {
                    final DashboardActivity act = (DashboardActivity) context;
                    final DashWidgetDef wDef = act.findWidgetDefById(id);
                    final ICustomizableActionText t = ((ICustomizableActionText) IHDashWidget.this);

                    // Ask for new text
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    alertDialogBuilder.setTitle(ResourceIds.StringIds.menu_actiontext);
                    alertDialogBuilder.setIcon(ResourceIds.DrawableRes.ic_mode_edit_black_48dp);

                    final EditText input = new EditText(context);
                    // Prefills the editor with the current custom text; with none set, the field
                    // starts empty.
                    String customText = wDef.params.get("action-text");
                    if (customText != null) {
                        input.setText(customText);
                    }
                    alertDialogBuilder.setView(input);

                    // OK stores the entered text, even an empty one, saves and reloads. Reset
                    // removes the key and restores the default text in the def and the view.
                    alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Updates dash widget definition
                            if (wDef != null) {
                                wDef.params.put("action-text", input.getText().toString());
                                ((ICustomizableActionText) IHDashWidget.this).changeActionText(input.getText().toString());
                            }

                            // Save dashboard
                            act.persistDashboards();
                            act.notifyDataChanged();
                        }
                    });

                    alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

                    alertDialogBuilder.setNeutralButton(ResourceIds.StringIds.menu_reset, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            wDef.params.remove("action-text");
                            ((ICustomizableActionText) IHDashWidget.this).changeActionTextDefault();
                            dialog.dismiss();
                        }
                    });

                    AlertDialog alert = alertDialogBuilder.create();
                    alert.setOnDismissListener(dialogDismissListener);
                    context.incrementPopups();
                    alert.show();
                    return true;
                }
            });
        }

        // Change font color menu
        items.add(new IconItem() {
            @Override
            public int getIconResource() {
                return ResourceIds.DrawableRes.ic_format_color_text_black_48dp;
            }

            @Override
            public String getName(Context context) {
                return context.getString(ResourceIds.StringIds.menu_changefontcolor);
            }

            @Override
            public boolean onClick(IHDevActivity context, View menu) {
                DashboardActivity activity = (DashboardActivity) IHDashWidget.this.activity;
                DashWidgetDef desc = activity.findWidgetDefById(id);
                if (desc != null) {
                    FontColorChooserDialog dlg = new FontColorChooserDialog(activity, IHDashWidget.this, desc.txtColor);
                    dlg.show();
                }
                return true;
            }
        });

        if (isActionWidget()) {
            // Add action protection toggle
            items.add(new IconMultiChoiceItem() {
                @Override
                public int getIconResource() {
                    return ResourceIds.DrawableRes.ic_lock_outline_black_48dp;
                }

                @Override
                public String getName(Context context) {
                    return context.getString(ResourceIds.StringIds.menu_protectaction);
                }

                // The check state is read from the def's CONFIRM param each time, not from the
                // confirmActions field, so it reflects edits made since initialization.
                @Override
                public boolean isChecked(Context context, View menu) {
                    DashWidgetDef desc = ((DashboardActivity) activity).findWidgetDefById(id);
                    if (desc != null) {
                        String q = desc.params.get("CONFIRM");
                        return (q != null && q.equals("true"));
                    } else {
                        return false;
                    }
                }

                @Override
                public boolean onClick(IHDevActivity context, final View menu) {
                    // Inverts the current state: for example, CONFIRM "true" gives isChecked true
                    // and calls protectAction(false).
                    protectAction(!isChecked(activity, menu));
                    return true;
                }
            });
        }

        // Delete widget menu
        items.add(new IconItem() {
            @Override
            public int getIconResource() {
                return ResourceIds.DrawableRes.ic_delete_black_48dp;
            }

            @Override
            public String getName(Context context) {
                return context.getString(ResourceIds.StringIds.menu_delete_widget);
            }

            @Override
            public boolean onClick(IHDevActivity context, View menu) {
                deleteWidget();
                return true;
            }
        });

        return items;
    }

    /**
     * Retrieves the right DashWidgetDef of this instance of IHDashWidget, using unique id
     *
     * @return An instance of DashWidgetDef, if it exists, or null if not found or id was never set
     */
    public DashWidgetDef getDashWidgetDef() {
        DashboardActivity activity = (DashboardActivity) this.activity;
        if (this.id == null || this.id.equals("")) {
            return null;
        }
        return activity.findWidgetDefById(this.id);
    }

    public String getDashWidgetId() {
        return id;
    }

    /**
     * Returns -1 for an unset id. isOnCurrentPage compares this with the activity's current page
     * index.
     */
    public int getDashPageIndex() {
        DashboardActivity activity = (DashboardActivity) this.activity;
        if (this.id == null || this.id.equals("")) {
            return -1;
        }
        return activity.findPageIndexOfWidget(this.id);
    }

    /**
     * Formats the given message into the confirm_device_action string resource.
     */
    protected String getDeviceConfirmText(String baseMessage) {
        return getContext().getString(ResourceIds.StringIds.confirm_device_action, baseMessage);
    }

    /**
     * Gets the list of available menu items in root popup menu
     */
    public List<DialogItem> getRootMenuItems() {
        List<DialogItem> items = new ArrayList<>();
        if (LockPrefs.isConfigLocked(activity)) {
            return items;
        }

        // Edit menu
        items.add(new IconItem() {
            @Override
            public int getIconResource() {
                return ResourceIds.DrawableRes.ic_settings_black_48dp;
            }

            @Override
            public String getName(Context context) {
                return context.getString(ResourceIds.StringIds.menu_configuration_right);
            }

            // Casts the clicked View to IHDashWidget, so the adapter must hand back the widget it
            // was built with. If building the config entries throws, the error is logged and false
            // is returned, so no dialog opens.
            @Override
            public boolean onClick(IHDevActivity context, View menu) {
                List<DialogItem> objConfigMenuEntries;
                try {
                    objConfigMenuEntries = ((IHDashWidget) menu).getConfigurationMenuItems();
                } catch (Exception e) {
                    IHUtils.logError(TAG, "Error getting config menu items", e);
                    return false;
                }
                DialogItemAdapter adapter = new DialogItemAdapter(menu, context, objConfigMenuEntries);

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(ResourceIds.StringIds.menu_configuration)
                        .setAdapter(adapter, adapter);

                // The popup counter is raised here and lowered by the shared dismiss listener set
                // just after.
                AlertDialog dialog = IHUtils.showDialogWithMargins(builder, 0, 5);
                activity.incrementPopups();
                dialog.setOnDismissListener(dialogDismissListener);
                return true;
            }
        });

        return items;
    }

    /**
     * Initializes common widget properties from the widget's parameters.
     */
    public void initializeParams(final HashMap<String, String> params, final String placeTag, final String id) {
        mParams = params;
        this.placeTag = placeTag;
        this.id = id;
        setTag("IHDW_"+id);

        // Parses confirmation property
        if (this.mParams.containsKey(PARAM_CONFIRMACTION)) {
            confirmActions = this.mParams.get(PARAM_CONFIRMACTION).equals("true");
        }
        this.protectionCode = this.mParams.get(PARAM_PROTECTCODE);
        this.protectionFingerPrint = this.mParams.get(PARAM_PROTECTFINGERPRINT);

        updateShadow();
        updateBackground(true);
        updateFontColor(getDashWidgetDef(), this, true);
    }

    /**
     * An empty code counts as no code. For example, CODE "" with TOUCHID "true" returns true,
     * while CODE "" with TOUCHID absent returns false.
     */
    protected boolean isActionProtectionEnabled() {
        return ((protectionCode != null && protectionCode.length() > 0) || (protectionFingerPrint != null && protectionFingerPrint.equals("true")));
    }

    /**
     * Subclasses return true to get the action-protection entry in the configuration menu.
     */
    public boolean isActionWidget() {
        return false;
    }

    public boolean isDemoMode() {
        return isDemoMode;
    }

    public boolean isIconCustomizable() { return (this instanceof ICustomizableIcon); }

    /**
     * When lazy loading is on, a widget counts as current only if its page index equals the
     * activity's current index. A widget with no id has index -1, so it only counts as current if
     * the current index is also -1.
     */
    protected boolean isOnCurrentPage() {
        // Always load images for non-focused widgets, when dynamic lazy loading is not enabled
        if (!LockPrefs.isLazyLoading(getContext())) {
            return true;
        }

        DashboardActivity activity = (DashboardActivity) this.activity;
        if (getDashPageIndex() != activity.getCurrentPageIndex()) {
            return false;
        }
        return true;
    }

    /**
     * Returns true if the icon did not change. Otherwise stores it as the last icon and returns false.
     */
    protected boolean iconUnChanged(int newResId) {
        if (lastIcons[0] != null && lastIcons[0] instanceof Integer && ((Integer) lastIcons[0]).equals(newResId)) {
            return true;
        } else {
            lastIcons[0] = new Integer(newResId);
            lastIcons[1] = new Integer(newResId);
            lastIcons[2] = new Integer(newResId);
            return false;
        }
    }

    /**
     * Returns true if the icon at the given index did not change. Otherwise stores it and returns false.
     */
    protected boolean iconUnChanged(Uri icon, int index) {
        if (lastIcons[index] != null && lastIcons[index] instanceof Uri && ((Uri) lastIcons[index]).equals(icon)) {
            return true;
        } else {
            lastIcons[index] = icon;
            return false;
        }
    }

    /**
     * Uses the default Picasso instance rather than the dashboard icon downloader used for
     * backgrounds.
     */
    protected void loadUrlToImage(String imgUrl, ImageView view) {
        Picasso.with(getContext()).load(imgUrl).into(view);
    }

    /**
     * Every message, whatever its content, triggers a full updateWidget.
     */
    protected void handleMessage(Message msg) {
        updateWidget();
    }

    /**
     * Italic marks an unknown status and normal type clears it, both keeping the theme's typeface;
     * widgets without a device_name view are unaffected.
     */
    protected void handleUnknownStatus(boolean status) {
        TextView txtName = (TextView) findViewById(ResourceIds.ViewIds.device_name);
        if (txtName != null) {
            if (status) {
                txtName.setTypeface(mIHm.mCurTheme.getTypeface(), Typeface.ITALIC);
            } else {
                txtName.setTypeface(mIHm.mCurTheme.getTypeface(), Typeface.NORMAL);
            }
        }
    }

    /**
     * Follows the same precedence as updateIcon: a resource id of 0 or more, or a non-empty icon
     * file name.
     */
    protected boolean hasCustomIcon() {
        DashWidgetDef desc = getDashWidgetDef();

        if (desc == null) {
            return false;
        } else if (desc.iconRsc != null && desc.iconRsc >= 0) {
            return true;
        } else if (desc.iconFile != null && !desc.iconFile.equals("")) {
            return true;
        }

        return false;
    }

    /**
     * Changes only the in-memory def; callers persist with saveAndReloadDashDefs. Returns false
     * when there is no def or the key is null.
     */
    protected boolean removeWidgetParam(String key) {
        DashWidgetDef desc = getDashWidgetDef();

        if (desc == null || key == null) {
            return false;
        } else {
            desc.params.remove(key);
            return true;
        }
    }

    public void notifyPreScreenshot() {
        // Do nothing by default
    }

    /**
     * Only acts when lazy loading is enabled; custom icon, background and font color are then
     * loaded on focus and reset by onWidFocusLost.
     */
    public void onWidFocusGet() {
        hasFocus = true;
        // On focus get, redraw icons
        if (LockPrefs.isLazyLoading(getContext())) {
            updateIcon(false);
            updateBackground(false);
            updateFontColor(getDashWidgetDef(), this, false);
        }
    }

    public void onWidFocusLost() {
        hasFocus = false;
        if (LockPrefs.isLazyLoading(getContext())) {
            updateIcon(true);
            updateBackground(true);
            updateFontColor(getDashWidgetDef(), this, true);
        }
    }

    /**
     * Saves all dashboards, then asks the activity to reload from the saved definitions.
     */
    protected void saveAndReloadDashDefs() {
        DashboardActivity activity = (DashboardActivity) this.activity;
        activity.persistDashboards();
        activity.notifyDataChanged();
    }

    /**
     * Sets all the icon states from the widget's custom icon files
     */
    protected void setAllCustomIcons() {
        if (!(this instanceof ICustomizableIcon)) {
            // Not an icon-able widget
            return;
        }

        ICustomizableIcon w = ((ICustomizableIcon) this);

        Uri firstIcon = IHUtils.getDashIconUri(getContext(), getDashWidgetDef().id, 0);
        Uri secondIcon = IHUtils.getDashIconUri(getContext(), getDashWidgetDef().id, 2);
        Uri neutralIcon = IHUtils.getDashIconUri(getContext(), getDashWidgetDef().id, 1);

        w.changeIcons(firstIcon, 0);
        if (secondIcon != null) {
            w.changeIcons(secondIcon, 1);
        } else if (neutralIcon != null) {
            w.changeIcons(neutralIcon, 1);
        } else {
            w.changeIcons(firstIcon, 1);
        }
        if (neutralIcon != null) {
            w.changeIcons(neutralIcon, 2);
        } else if (secondIcon != null) {
            w.changeIcons(secondIcon, 2);
        } else {
            w.changeIcons(firstIcon, 2);
        }
    }

    /**
     * Like removeWidgetParam, this edits only the in-memory def and rejects a null key, a null
     * value or a missing def with false.
     */
    protected boolean setDashWidgetParam(String key, String value) {
        DashWidgetDef desc = getDashWidgetDef();

        if (desc == null || key == null || value == null) {
            return false;
        } else {
            desc.params.put(key, value);
            return true;
        }
    }

    /**
     * Only the true case changes anything: interaction is disabled, the long-press menu removed,
     * and defaults applied. With a null def, updateFontColor uses the theme text color for every
     * TextView.
     */
    public void setDemoMode(boolean isDemo) {
        this.isDemoMode = isDemo;
        if (isDemo) {
            setLongClickable(false);
            setClickable(false);
            setFocusable(false);
            setOnLongClickListener(null);
            updateBackground(true);
            updateFontColor(null, this, true);
            updateShadow();
        }
    }

    /**
     * Passes the selection to the background view so its selector drawables react, then to this
     * view.
     */
    @Override
    public void setSelected(boolean selected) {
        IHUtils.logDebug(TAG, "SETSELECTED " + selected);
        View mainLayout = findViewById(ResourceIds.ViewIds.dashwidget_bg);
        if (mainLayout != null) {
            mainLayout.setSelected(selected);
        }
        super.setSelected(selected);
    }

    /**
     * In the layout editor the name view gets a fixed 40 px height. At runtime it takes the text
     * size of TextAppearance.Large in pixels, or 20 when the attribute is missing. Custom visuals
     * are then applied only for widgets on the current page, and background, font and action text
     * only when a def exists. Demo mode only updates the icon.
     */
    @Override
    public void setupWidget() {
        View txtName = findViewById(ResourceIds.ViewIds.device_name);
        if (txtName != null && isInEditMode()) {
            // Fixed values for rendering in edit mode
            txtName.getLayoutParams().width = LayoutParams.FILL_PARENT;
            txtName.getLayoutParams().height = 40;
        } else if (txtName != null) {
            int attrsFontSize[] = new int[]{android.R.attr.textSize};
            TypedArray tyArray = this.getContext().obtainStyledAttributes(android.R.style.TextAppearance_Large, attrsFontSize);
            int textSize = tyArray.getDimensionPixelSize(0, 20);

            txtName.getLayoutParams().width = LayoutParams.FILL_PARENT;
            txtName.getLayoutParams().height = textSize;
            tyArray.recycle();
        }

        DashWidgetDef wDef = getDashWidgetDef();

        if (!isDemoMode) {
            if (isOnCurrentPage()) {
                updateIcon(false);
            }
            if (wDef != null) {
                if (isOnCurrentPage()) {
                    updateBackground(false);
                }
                if (isOnCurrentPage()) {
                    updateFontColor(getDashWidgetDef(), this, false);
                }

                if (isOnCurrentPage()) {
                    updateActionText();
                }
            }
        } else {
            updateIcon(false);
        }
    }

    /**
     * Shows the widget's root popup menu
     */
    protected void showPopupMenu() {
        DialogItemAdapter adapter = new DialogItemAdapter(this, activity, getRootMenuItems());

        if (adapter.getCount() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(ResourceIds.StringIds.menu_widget));
            builder.setAdapter(adapter, adapter);
            AlertDialog dialog = IHUtils.showDialogWithMargins(builder, 0, 5);
            dialog.setOnDismissListener(dialogDismissListener);
            activity.incrementPopups();
        }
    }

    /**
     * Delegates with a null action name.
     */
    protected void trackWidgetAction() {
        trackWidgetAction(null);
    }

    /**
     * Tracks a dash widget action
     */
    protected void trackWidgetAction(String action) {
        // The action name is not reported, only the widget class
        AnalyticsTracker.getInstance().trackWidgetAction(this.getClass().getSimpleName());
    }

    /**
     * Uses an empty name, so the plain exception message is shown.
     */
    protected void unavailableWidget(int exceptionId) {
        unavailableWidget(exceptionId, "");
    }

    /**
     * Hides the inner content view, or removes every child when there is none, then adds an error
     * layout styled like the theme's border and card shadow. The message is the plain resource
     * text when there is no name or def; otherwise it is formatted with the def's cacheHint, or
     * the platform's unknown-name string. For example, widgetName "Lamp" with no cacheHint shows
     * the unknown-name text; widgetName only picks the format and appears in the log.
     */
    protected void unavailableWidget(int exceptionId, String widgetName) {
        if (isInEditMode()) {
            // Don't render if in edit mode
            return;
        }

        IHUtils.logWarn(TAG, "unavailableWidget : " + (widgetName == null ? "" : widgetName) + " - " + activity.getString(exceptionId));
        View view = findViewById(ResourceIds.ViewIds.dashwidget_inner);

        if (view != null) {
            view.setVisibility(View.GONE);
        } else {
            removeAllViews();
        }

        // Inflate new layout
        View unavailableWidgetView = activity.getLayoutInflater().inflate(ResourceIds.LayoutIds.unavailable_dash_widget2, null);
        TextView t = (TextView) unavailableWidgetView.findViewById(ResourceIds.ViewIds.errmsg);

        int colorResId = mIHm.mCurTheme.getBorderRes(((DashboardActivity)activity).isEditing());
        if (colorResId > 0) {
            t.setBackgroundResource(colorResId);
        } else {
            t.setBackgroundDrawable(null);
        }

        unavailableWidgetView.findViewById(ResourceIds.ViewIds.card_shadow_layout).setVisibility(mIHm.mCurTheme.isCardStyle() ? View.VISIBLE : View.GONE);
        unavailableWidgetView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        final DashWidgetDef wDef = getDashWidgetDef();

        if (widgetName == null || widgetName.equals("") || wDef == null) {
            t.setText(exceptionId);
        } else {
            String name;
            if (wDef.cacheHint != null) {
                name = wDef.cacheHint;
            } else {
                name = getContext().getString(android.R.string.unknownName);
            }
            t.setText(getContext().getString(exceptionId, name));
        }

        addView(unavailableWidgetView);
    }

    /**
     * Ignores the arguments and posts an empty Message to mUpdateHandler rather than touching
     * views here.
     */
    @Override
    public void update(Observable observable, Object data) {
        Message msg = new Message();
        mUpdateHandler.sendMessage(msg);
    }

    /**
     * Shows the card shadow only for card-style themes, and skips this in the layout editor.
     */
    public void updateShadow() {
        View cardShadowLayout = findViewById(ResourceIds.ViewIds.card_shadow_layout);
        if (cardShadowLayout != null && !isInEditMode()) {
            cardShadowLayout.setVisibility(mIHm.mCurTheme.isCardStyle() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Default refresh reapplies the icon; the forceDefault argument does not change how updateIcon
     * picks its source.
     */
    protected void updateUIElements() {
        updateIcon(false);
    }

    /**
     * Wraps the loaded bitmap and applies the same 5 dp padding as the color path. from.name()
     * logs Picasso's source, such as MEMORY, DISK or NETWORK.
     */
    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        IHUtils.logDebug(TAG, "Background bitmap loaded ! " + from.name());
        View mainLayout = findViewById(ResourceIds.ViewIds.dashwidget_bg);
        if (mainLayout != null) {
            BitmapDrawable drawable = new BitmapDrawable(getContext().getResources(), bitmap);
            mainLayout.setBackgroundDrawable(drawable);
            int margin = (int) IHUtils.dipToPixels(getContext(), 5);
            mainLayout.setPadding(margin, margin, margin, margin);
        }
    }

    /**
     * A failed load is only logged and the previous background stays.
     */
    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        IHUtils.logErrorMessage(TAG, "Error loading bg bitmap");
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }
}
