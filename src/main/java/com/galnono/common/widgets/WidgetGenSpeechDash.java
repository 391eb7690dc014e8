/*
 * Puts a dashboard button on screen that starts voice commands through
 * VoiceRecoManager.startVoiceCommand after askConfirmationIfNeeded, and only outside demo mode.
 * The default label is the menu_speech string and the default icon is the theme's speech dashboard
 * icon. The configuration menu adds a help entry that opens an article in a viewer. mAttached
 * keeps the demo-mode button disabling to once per attach.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.common.R;
import com.galnono.common.VoiceRecoManager;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.IHMain;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.IconItem;

import java.util.List;

/**
 * Widget to perform speech recognition.
 */
public class WidgetGenSpeechDash extends IHDashGenericWidget implements ICustomizableActionText, ICustomizableIcon {
    public static int WIDGET_LAYOUTRESOURCE = R.layout.widget_gen_speech_dash;
    public static int WIDGET_DESCRIPTION = R.string.widget_gen_speech_dash_desc;

    /**
     * True from onAttachedToWindow until onDetachedFromWindow, so the demo-mode setup runs only on
     * the first attach.
     */
    private boolean mAttached = false;

    /**
     * Constructor.
     * @param pContext Context
     */
    public WidgetGenSpeechDash(Context pContext) {
        this(pContext, null);
    }

    public WidgetGenSpeechDash(Context pContext, AttributeSet pAttrs) {
        super(pContext, pAttrs);
    }

    @Override
    public void changeActionText(String pText) {
        TextView valView = (TextView)findViewById(R.id.button);
        if ((valView != null) && (pText != null)) {
            valView.setText(pText);
        }
    }

    @Override
    public void changeActionTextDefault() {
        changeActionText(activity.getString(R.string.menu_speech));
    }

    @Override
    public void changeIconDefault() {
        changeIcons(mIHm.mCurIcons.GEN_SPEECH.dash);
    }

    @Override
    public void changeIcons(int pIcon) {
        // Returns early when iconUnChanged reports the requested icon, so the same image is not
        // loaded again.
        if (iconUnChanged(pIcon)) {
            return;
        }
        final ImageView valView = (ImageView)findViewById(R.id.icon);
        if (valView != null) {
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(pIcon, 0)).noFade().into(valView);
        }
    }

    @Override
    public void changeIcons(Uri pIcon, int pIconRes) {
        if (iconUnChanged(pIcon, pIconRes)) {
            return;
        }
        final ImageView valView = (ImageView)findViewById(R.id.icon);
        // Only a URI icon is loaded; a nonzero pIconRes makes this call load nothing.
        if ((valView != null) && (pIconRes == 0)) {
            mIHm.getDashIconsPicassoDownloader().load(pIcon).noFade().into(valView);
        }
    }

    @Override
    public List<DialogItem> getConfigurationMenuItems() {
        final List<DialogItem> lst = super.getConfigurationMenuItems();
        // Adds a help entry whose click opens the speech recognition article with ACTION_VIEW
        // through mIHm's current activity; returning true marks the click as handled.
        lst.add(new IconItem() {
            @Override
            public int getIconResource() {
                return R.drawable.ic_help_outline_black_48dp;
            }

            @Override
            public String getName(Context context) {
                return context.getString(R.string.msg_helpcenter_link);
            }

            @Override
            public boolean onClick(IHDevActivity currentActivity, View widgetView) {
                Intent intent;
                intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://helpcenter.example/hc/en-us/articles/200956013-How-does-speech-recognition-work-"));
                mIHm.getCurrentActivity().startActivity(intent);
                return true;
            }
        });
        return lst;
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

            // In demo mode the button can't be clicked or pressed.
            if (isDemoMode()) {
                final TextView vButton = (TextView)findViewById(R.id.button);
                vButton.setClickable(false);
                vButton.setEnabled(false);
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
        // In demo mode no listener is set, so a tap does nothing.
        if (!this.isDemoMode()) {
            setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    askConfirmationIfNeeded(new IDashAction() {
                        @Override
                        public void performAction() {
                            // Tracking runs only after the user confirms, right before voice
                            // recognition starts.
                            trackWidgetAction();
                            VoiceRecoManager.startVoiceCommand(activity);
                        }

                        @Override
                        public void cancelAction() {
                        }
                    });
                }
            });
        }
    }

    /**
     * Left empty: the widget shows no data, so there is nothing to refresh.
     */
    @Override
    public void updateWidget() { }
}
