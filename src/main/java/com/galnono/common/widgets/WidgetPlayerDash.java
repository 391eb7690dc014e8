/*
 * Dashboard tile that controls a media player device through play/pause, next, previous and mute
 * buttons and a volume seek bar. setDevice has to run before setupWidget and updateWidget, because
 * it caches the device as a DevPlayer in devVirt, and the listeners and the refresh read that
 * field. Outside demo mode, setupWidget wires each control so that it sends a named action or a
 * volume value through the device. updateWidget redraws the seek bar, the mute icon and the
 * play/pause icon from the device's state. enterEditMode switches the controls off before handing
 * its listener to the parent.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.ResourceIds.ViewIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevPlayer;
import com.galnono.common.devices.IHDevice;

public class WidgetPlayerDash extends IHDashDeviceWidget implements ICustomizableIcon {
    private static final String TAG = "IH_WidgetPlayerDash";
    public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_player_dash;
    public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_player_dash_desc;

    /**
     * The same object as mDevice, typed as DevPlayer. It is null until setDevice runs, which is
     * why updateWidget checks it.
     */
    private DevPlayer devVirt;

    public WidgetPlayerDash(Context context) {
        // Delegates to the two-argument constructor with no attributes.
        this(context, null);
    }

    public WidgetPlayerDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Uses the custom default image or URL if set, else the player dash icon.
     */
    public void changeIconDefault() {
        // Priority order: a named custom image, then a custom URL, then the built-in dash player
        // icon. The first two go through the Uri overload at rank 0.
        if (customDefaultIconImage() != null) {
            changeIcons(IHUtils.iconUriForName(getContext(), customDefaultIconImage()),0);
        } else if (customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(customDefaultIconUrl()),0);
        } else {
            changeIcons(mIHm.mCurIcons.DEV_PLAYER.dash);
        }
    }

    @Override
    public void changeIcons(int resIcon) {
        // When iconUnChanged reports true, the method returns before any lookup or load takes
        // place.
        if (iconUnChanged(resIcon)) return;
        ImageView im = (ImageView) findViewById(ViewIds.icon);
        if (im != null) {
            // noFade turns off Picasso's fade-in, so the new icon appears at once.
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(resIcon,0)).noFade().into(im);
        }
    }

    @Override
    public void changeIcons(Uri imageUri, int intRank) {
        if (iconUnChanged(imageUri, intRank)) return;
        ImageView im = (ImageView) findViewById(ViewIds.icon);
        if (im != null) {
            // iconUnChanged is consulted before the rank test, and only rank 0 is actually loaded.
            if (intRank == 0) {
                mIHm.getDashIconsPicassoDownloader().load(imageUri).noFade().into(im);
            }
        }
    }

    @Override
    public void enterEditMode(OnTouchListener listener) {
        ImageButton play = (ImageButton) findViewById(ViewIds.playBtnPlayer);
        ImageButton next = (ImageButton) findViewById(ViewIds.nextBtnPlayer);
        ImageButton prev = (ImageButton) findViewById(ViewIds.previousBtnPlayer);
        ImageButton mute = (ImageButton) findViewById(ViewIds.playerbtnmute);
        SeekBar volume = (SeekBar)findViewById(ViewIds.playervolume);
        // Any control missing from the layout is skipped. For the buttons that exist, both click
        // and long click are cleared.
        if (play != null) {
            play.setClickable(false);
            play.setLongClickable(false);
        }
        if (next != null) {
            next.setClickable(false);
            next.setLongClickable(false);
        }
        if (prev != null) {
            prev.setClickable(false);
            prev.setLongClickable(false);
        }
        if (mute != null) {
            mute.setClickable(false);
            mute.setLongClickable(false);
        }
        if (volume != null) {
            // The seek bar is disabled rather than made unclickable, which also stops it from
            // being dragged.
            volume.setEnabled(false);
        }
        // The parent call comes last, after every control has been switched off.
        super.enterEditMode(listener);
    }

    public void setDevice(IHDevice dev) {
        super.setDevice(dev);
        devVirt = (DevPlayer)mDevice;
    }

    public void setupWidget() {
        super.setupWidget();
        // In demo mode no listeners are attached, so the controls do nothing.
        if (isDemoMode() == false) {
            SeekBar playerVolume = (SeekBar) findViewById(ViewIds.playervolume);
            if (playerVolume != null) {
                playerVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // The volume is sent once, when the drag ends, not on every progress step.
                        // The value goes out as a double, and the toast shows it followed by a
                        // percent sign.
                        devVirt.setPlayerVolumeValueFromUI((double) seekBar.getProgress());
                        Toast.makeText(activity.getApplicationContext(), "Volume : " + seekBar.getProgress() + "%", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            // Player buttons
            ImageButton btn = (ImageButton) findViewById(ViewIds.nextBtnPlayer);
            // The play, previous and mute buttons are wired inside this same check, so they are
            // set up only when the next button is found.
            if (btn != null) {
                btn.setOnClickListener(
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                devVirt.sendActionToBox("Next");
                                Toast.makeText(activity.getApplicationContext(), ResourceIds.StringIds.button_next, Toast.LENGTH_SHORT).show();
                            }
                        }
                );
                // A long press on a button is forwarded to the widget's own performLongClick, so
                // holding a button acts like holding the tile.
                btn.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return performLongClick();
                    }
                });

                btn = (ImageButton) findViewById(ViewIds.playBtnPlayer);
                btn.setOnClickListener(
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The action depends on the current state: "Pause" while
                                // getStatusPlayer is true, otherwise "Play". The same string is
                                // shown in the toast.
                                String str = devVirt.getStatusPlayer() ? "Pause" : "Play";
                                devVirt.sendActionToBox(str);
                                Toast.makeText(activity.getApplicationContext(), str, Toast.LENGTH_SHORT).show();
                            }
                        }
                );
                btn.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return performLongClick();
                    }
                });

                btn = (ImageButton) findViewById(ViewIds.previousBtnPlayer);
                btn.setOnClickListener(
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                devVirt.sendActionToBox("Previous");
                                Toast.makeText(activity.getApplicationContext(), ResourceIds.StringIds.button_previous, Toast.LENGTH_SHORT).show();
                            }
                        }
                );
                btn.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return performLongClick();
                    }
                });

                btn = (ImageButton) findViewById(ViewIds.playerbtnmute);
                btn.setOnClickListener(
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A click on a player that cannot be muted sends nothing and shows
                                // no toast.
                                if (devVirt.isMutable()) {
                                    devVirt.sendActionToBox("Mute");
                                    Toast.makeText(activity.getApplicationContext(), ResourceIds.StringIds.button_mute, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                );
                btn.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return performLongClick();
                    }
                });
            }
        }
    }

    public void updateWidget() {
        super.updateWidget();
        if (devVirt != null) {
            SeekBar volume = (SeekBar) findViewById(ViewIds.playervolume);
            // The double volume is truncated for the seek bar; for example, 42.7 becomes progress
            // 42.
            volume.setProgress((int) devVirt.getVolumeValue());

            if (devVirt.isVolumeControllable() == false) volume.setVisibility(GONE);

            // Mute button - image + disabling
            ImageButton btnM = (ImageButton) findViewById(ViewIds.playerbtnmute);
            // Muted takes priority. Otherwise a volume of 25 or less gives the low icon, 75 or
            // more gives the high icon, and anything in between gives the medium icon; for
            // example, 30 gives medium and 80 gives high.
            if (devVirt.getMuted()) {
                btnM.setImageResource(ResourceIds.DrawableRes.media_volume_mute);
            } else if (devVirt.getVolumeValue() <= 25) {
                btnM.setImageResource(ResourceIds.DrawableRes.media_volume_low);
            } else if (devVirt.getVolumeValue() >= 75) {
                btnM.setImageResource(ResourceIds.DrawableRes.media_volume_high);
            } else {
                btnM.setImageResource(ResourceIds.DrawableRes.media_volume_medium);
            }

            // The button is hidden only when the player supports neither mute nor volume control.
            // If only volume is controllable, the button stays visible but disabled and still
            // shows the level icon.
            if ((devVirt.isMutable() == false) && (devVirt.isVolumeControllable() == false)) {
                btnM.setVisibility(GONE);
            } else if (devVirt.isMutable() == false) {
                btnM.setClickable(false);
                btnM.setEnabled(false);
            }

            // Play button
            int resPlay = ResourceIds.DrawableRes.media_play;
            ImageButton btnPlay = (ImageButton) findViewById(ViewIds.playBtnPlayer);
            // The pause image shows while the player is playing and the play image otherwise,
            // matching the action the click handler sends.
            resPlay = devVirt.getStatusPlayer() ? ResourceIds.DrawableRes.media_pause : ResourceIds.DrawableRes.media_play;
            btnPlay.setImageResource(resPlay);
        }

        // This runs even when no device has been set.
        updateUIElements();
    }

}
