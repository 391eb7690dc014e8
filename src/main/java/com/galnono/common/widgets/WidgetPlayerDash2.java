/*
 * Larger dashboard tile for a media player device that shows the current track: title, artist,
 * elapsed and total time, a position seek bar and a thumbnail. setDevice caches the device as a
 * DevPlayer in devPly. Outside demo mode, setupWidget makes the seek bar send a new position and
 * makes a tap on the tile either launch an app named by the device's launchapp_android parameter
 * or open a PlayerDeviceDialog. updateWidget redraws all of this from the device on every refresh,
 * and reloads the thumbnail only when its address differs from the one kept in lastImage.
 * enterEditMode disables the tile band and the seek bar before calling the parent.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.ResourceIds.ViewIds;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevPlayer;
import com.galnono.common.devices.IHDevice;

public class WidgetPlayerDash2 extends IHDashDeviceWidget implements ICustomizableIcon {
    private static final String TAG = "IH_WidgetPlayerDash2";
    public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_player_dash2;
    public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_player_dash2_desc;

    /**
     * The same object as mDevice, typed as DevPlayer. It is null until setDevice runs, and
     * updateWidget checks for that.
     */
    private DevPlayer devPly;

    /**
     * The thumbnail address last handled by updateWidget. It is compared with the device's current
     * address so that the same image is not loaded again.
     */
    private String lastImage = "";

    public WidgetPlayerDash2(Context context) {
        this(context, null);
    }

    public WidgetPlayerDash2(Context context, AttributeSet attrs) {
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
        // When iconUnChanged reports true, nothing is looked up or loaded.
        if (iconUnChanged(resIcon)) return;
        ImageView im = (ImageView) findViewById(ViewIds.icon);
        if (im != null) {
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(resIcon, 0)).noFade().into(im);
        }
    }

    @Override
    public void changeIcons(Uri imageUri, int intRank) {
        if (iconUnChanged(imageUri, intRank)) return;
        ImageView im = (ImageView) findViewById(ViewIds.icon);
        if (im != null) {
            // Only rank 0 is loaded, with Picasso's fade-in turned off.
            if (intRank == 0) {
                mIHm.getDashIconsPicassoDownloader().load(imageUri).noFade().into(im);
            }
        }
    }

    @Override
    public void enterEditMode(OnTouchListener listener) {
        // The band is this tile's click target, so the band and the position bar are the only
        // controls switched off.
        View band = findViewById(ViewIds.dashwidgetplayer);
        SeekBar seek = (SeekBar) findViewById(ViewIds.playerbar);
        if (band != null) {
            band.setClickable(false);
            band.setLongClickable(false);
        }
        if (seek != null) {
            seek.setEnabled(false);
        }
        super.enterEditMode(listener);
    }

    public void setDevice(IHDevice dev) {
        super.setDevice(dev);
        devPly = (DevPlayer)mDevice;
    }

    public void setupWidget() {
        super.setupWidget();
        if (isDemoMode() == false) {
            final DashboardActivity dash = (DashboardActivity)activity;
            SeekBar playerBarP = (SeekBar) findViewById(ViewIds.playerbar);
            if (playerBarP != null) {
                playerBarP.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // The position is sent once, when the drag ends. The toast formats the
                        // same value with IHUtils.formatMediaTime.
                        devPly.setPlayerProgressValueFromUI((double) seekBar.getProgress());
                        Toast.makeText(activity.getApplicationContext(), "Position : " + IHUtils.formatMediaTime(Double.valueOf(seekBar.getProgress())), Toast.LENGTH_SHORT).show();
                    }
                });
            }
            View band = findViewById(ViewIds.dashwidgetplayer);
            if (band != null) {
                band.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // If the device has a non-empty launchapp_android parameter naming an
                        // installed, launchable package, that app is launched and the dialog is
                        // skipped.
                        if (mDevice != null) {
                            String pack = mDevice.getParam("launchapp_android");
                            if ((pack != null) && (pack.length() > 0) && (IHUtils.isPackageInstalled(activity, pack))) {
                                Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(pack);
                                if (launchIntent != null) {
                                    activity.startActivity(launchIntent);
                                    return;
                                }
                            }
                        }
                        PlayerDeviceDialog dialog;
                        dialog = new PlayerDeviceDialog(activity, devPly);
                        // Any exception thrown by show is caught and its stack trace printed.
                        try {
                            dialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                band.setOnLongClickListener(new OnLongClickListener() {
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
        if (devPly != null) {
            SeekBar playerBarU = (SeekBar) findViewById(ViewIds.playerbar);
            // The bar's maximum is the total time and its progress the current time, both
            // truncated to int; for example, 215.6 and 42.9 give a maximum of 215 and a progress
            // of 42.
            playerBarU.setMax(devPly.getTotalTimeValue().intValue());
            playerBarU.setProgress(devPly.getCurrentTimeValue().intValue());

            // The bar is hidden when the device reports that the playback position cannot be set.
            if (devPly.isSetTimeAble() == false) playerBarU.setVisibility(GONE);

            TextView t1 = (TextView) findViewById(ViewIds.playertitle);
            TextView t2 = (TextView) findViewById(ViewIds.playerartist);
            final ImageView imgThumb = (ImageView)findViewById(ViewIds.imageView);

            String title = devPly.getTitle();
            String artist = devPly.getArtist();

            // The artist line is hidden when the artist is null or empty. The title instead falls
            // back to the "unknown" string, so the title line always shows text.
            if ((artist != null) && (!artist.equals(""))) {
                t2.setVisibility(VISIBLE);
                t2.setText(artist);
            } else {
                t2.setVisibility(GONE);
            }

            if ((title == null) || (title.equals(""))) {
                t1.setText(activity.getString(ResourceIds.StringIds.unknown));
            } else {
                t1.setText(title);
            }

            t1 = (TextView) findViewById(ViewIds.progressplayer);
            // With a positive total, for example a current time of 42 and a total of 215, both
            // times are formatted and joined with " / ". A total of 0 or less shows the current
            // time alone.
            if (devPly.getTotalTimeValue().doubleValue() > 0) {
                t1.setText(IHUtils.formatMediaTime(devPly.getCurrentTimeValue()) + " / " + IHUtils.formatMediaTime(devPly.getTotalTimeValue()));
            } else {
                t1.setText(IHUtils.formatMediaTime(devPly.getCurrentTimeValue()));
            }

            String image = devPly.getThumbnail();

            // A null thumbnail changes nothing. lastImage is updated before the load starts, so a
            // failed load is not tried again until the address changes.
            if ((lastImage != null) && (image != null) && (!lastImage.equals(image))) {
                lastImage = image;
                IHUtils.logDebug(TAG, "Updating thumb image to " + image);
                // A non-empty address shows the progress spinner and loads the image fitted and
                // centred inside the thumbnail view.
                if (!image.equals("")) {
                    final ProgressBar pb = (ProgressBar) findViewById(ViewIds.progressbar);
                    pb.setVisibility(View.VISIBLE);
                    try {
                        Picasso.with(getContext())
                                .load(image)
                                .centerInside()
                                .fit()
                                .into(imgThumb, new Callback() {
                                    // On failure the spinner is hidden and the built-in player
                                    // drawable is loaded in its place.
                                    @Override
                                    public void onError() {
                                        pb.setVisibility(View.GONE);

                                        try {
                                            Picasso.with(getContext())
                                                    .load(ResourceIds.DrawableRes.wid2_player)
                                                    .centerInside()
                                                    .fit()
                                                    .into(imgThumb);
                                        } catch (Exception ex) {
                                            IHUtils.logWarnWithError(TAG, "Could not load image", ex);
                                        }
                                    }

                                    @Override
                                    public void onSuccess() {
                                        pb.setVisibility(View.GONE);
                                    }
                                });
                    } catch (Exception ex) {
                        // If building the request throws, the same fallback is applied directly,
                        // without Picasso.
                        IHUtils.logWarnWithError(TAG, "Error setting picasso thumb", ex);
                        pb.setVisibility(View.GONE);
                        imgThumb.setImageResource(ResourceIds.DrawableRes.wid2_player);
                    }
                } else {
                    // An empty address shows the built-in drawable. NO_CACHE and NO_STORE make
                    // Picasso skip its memory cache for both reading and storing.
                    Picasso.with(getContext())
                            .load(ResourceIds.DrawableRes.wid2_player)
                            .memoryPolicy(MemoryPolicy.NO_CACHE, new MemoryPolicy[]{MemoryPolicy.NO_STORE})
                            .centerInside()
                            .fit()
                            .into(imgThumb);
                }
            }
        }

        // This runs even when no device has been set.
        updateUIElements();
    }

}
