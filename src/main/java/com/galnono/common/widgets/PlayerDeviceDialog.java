/*
 * Shows a remote media player device in a popup with a position label and seek bar, a volume bar,
 * a mute icon, the title, a thumbnail and transport buttons. onCreate inflates the layout and
 * wires each control so that a user action is sent to the device and confirmed with a toast. When
 * a device is present, onCreate then sets the title, registers as an observer and draws the state
 * once via updateDialog. Device notifications post an empty message to a handler bound to the
 * constructing thread, which calls updateDialog again, so the whole display is redrawn on each
 * change. lastImage stops the thumbnail from being reloaded while its URL stays the same.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.ResourceIds.DrawableRes;
import com.galnono.common.ResourceIds.LayoutIds;
import com.galnono.common.ResourceIds.ViewIds;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.PopupDialog;
import com.galnono.common.devices.DevPlayer;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

public class PlayerDeviceDialog extends PopupDialog implements DialogInterface.OnDismissListener, Observer{

	private static final String TAG = "IH_PlayerDeviceDialog";
    private DevPlayer devPlayer = null;
    /**
     * Built in the constructor with the default Handler constructor, so updates run on the looper
     * of the thread that created the dialog.
     */
    private DlgUpdateHandler mUpdateHandler;

    public PlayerDeviceDialog( IHDevActivity activity, DevPlayer player ) {
	    super(activity);
        devPlayer=player;
        mUpdateHandler=new DlgUpdateHandler(this);
	}

    /**
     * Starts empty, so the first non-empty thumbnail URL always differs and is loaded, while an
     * empty URL on the first pass loads nothing.
     */
    private String lastImage="";
    /**
     * Redraws every control from the device's current values, looking the views up on the dialog
     * each time. It relies on onCreate having installed the layout, runs once from there, and runs
     * again for each handler message.
     */
    private void updateDialog(){
        
    	TextView positionLabel=(TextView)findViewById(ViewIds.media_position);
    	
    	// With a total time of zero only the current time is shown; otherwise the label reads
    	// "current / total", with both values formatted by IHUtils.formatMediaTime.
    	if(devPlayer.getTotalTimeValue() == 0)		positionLabel.setText(String.format("%s", IHUtils.formatMediaTime(devPlayer.getCurrentTimeValue())));
    	else					positionLabel.setText(String.format("%s / %s", IHUtils.formatMediaTime(devPlayer.getCurrentTimeValue()), IHUtils.formatMediaTime(devPlayer.getTotalTimeValue())));
    	
    	final SeekBar seekbar =(SeekBar)findViewById(ViewIds.media_seek);
    	if (devPlayer.isSetTimeAble()) {

        	// Max and progress come from the device's time values. Any failure reading them, such
        	// as unboxing a missing value, is logged and leaves the bar as it was.
        	try {
        		seekbar.setMax(devPlayer.getTotalTimeValue().intValue());
        		seekbar.setProgress(devPlayer.getCurrentTimeValue().intValue());
        	} catch (Exception e) {
        		IHUtils.logWarnWithError(TAG,"Could not read current seek position", e);
        	}
    	} else { 
    		// Hide seek progressbar and center position text if unused
        	seekbar.setVisibility(View.GONE);
        	// Without the seek bar, the label is stretched to the full width and its text is
        	// centered.
        	positionLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        	positionLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    	}
    	
    	final SeekBar volumeBar = (SeekBar) findViewById(ViewIds.media_volumebar);
    	if (devPlayer.isVolumeControllable()) {
        	// The bar's range is fixed at 0 to 100 in onCreate, and the device volume is truncated
        	// to an int, so 62.7 becomes 62.
        	try {
        		volumeBar.setProgress((int) devPlayer.getVolumeValue());
        	} catch (Exception e) {
        		IHUtils.logWarnWithError(TAG, "Could not set current volume", e);
        	}
    	} else {
    		// Hide volume progressbar if unused
    		volumeBar.setVisibility(View.GONE);
    	}


        // onCreate attaches the mute click listener, which makes the view clickable, before its
        // first updateDialog call. The setClickable(false) below therefore stays in effect for
        // players that cannot mute.
        ImageView muteimage = (ImageView) findViewById(ViewIds.media_mute);
    	// Hide mute toggle if unused
        
    	if (devPlayer.isMutable() || devPlayer.isVolumeControllable()) {
    		// If muting available - Select mute symbol depending on status. If not - fallback to display volume symbol depending on progress
            int symbol = DrawableRes.media_volume_medium;
    		// The muted state takes priority. Otherwise the volume picks the icon: 25 or below
    		// gives low, 75 or above gives high, and anything in between keeps medium, so 50 gives
    		// medium.
    		if (devPlayer.getMuted())   					symbol  = DrawableRes.media_volume_mute ;
    		else if (devPlayer.getVolumeValue() <= 25.0)    symbol  = DrawableRes.media_volume_low;
    		else if (devPlayer.getVolumeValue() >= 75.0)    symbol  = DrawableRes.media_volume_high;

    		muteimage.setImageResource(symbol);
    	} else {
    	 	// Hidden only when the player offers neither muting nor volume control.
    	 	muteimage.setVisibility(View.GONE);
    	}
    	// If muting not available - Make it unclickable
    	if(!devPlayer.isMutable()){
    		// Remove the onclick listener (still leave icon)
    		muteimage.setClickable(false);
    	}


        TextView mediaTitle = (TextView) findViewById(ViewIds.media_title);

        // A missing or empty title becomes the localized unknown text, and a non-empty artist is
        // put in front, as in "Artist / Song".
        String title = devPlayer.getTitle();
        String artist = devPlayer.getArtist();

        if(title == null || title.equals(""))
            title = activity.getString(ResourceIds.StringIds.unknown);

        if(artist != null && !artist.equals(""))
            title = artist + " / " + title;

        mediaTitle.setText(title);

        String pictureURL = devPlayer.getThumbnail();

        // Only a changed, non-null URL triggers work, so repeated updates with the same thumbnail
        // keep the loaded image instead of fetching it again.
        if(lastImage != null && pictureURL != null && !lastImage.equals(pictureURL)) {

            final ImageView thumbView = (ImageView) findViewById(ViewIds.media_thumb);
            // Recorded before the load finishes, so a failed load is not retried until the URL
            // changes.
            lastImage = pictureURL;

            IHUtils.logDebug(TAG, "Updating thumb image to " + pictureURL);

            // An empty URL that follows an earlier one switches the view back to the default
            // player image.
            if(!pictureURL.equals("")) {

                final ProgressBar progressBar = (ProgressBar) findViewById(ViewIds.progressbar);
                // Shown while the image loads and hidden by either callback.
                progressBar.setVisibility(View.VISIBLE);

                Picasso.with(getContext()).load(pictureURL).into(thumbView, new Callback() {
                    @Override
                    public void onSuccess() {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {
                        progressBar.setVisibility(View.GONE);
                        // On failure the default player image is loaded instead, centered and
                        // fitted to the view.
                        Picasso.with(getContext()).load(DrawableRes.wid2_player).centerInside().fit().into(thumbView);
                    }

                });
            }
            else
                Picasso.with(getContext()).load(DrawableRes.wid2_player).into(thumbView);
        }
    }

    /**
     * Invoked by the handler; the message carries nothing and only triggers a full redraw.
     */
    protected void handleMessage(Message message) {
        updateDialog();
    }

	 @Override
	 public void onCreate(Bundle savedInstanceState) {
                 setCancelable(true);

         setIcon(DrawableRes.wid_cdplayer);

	     LayoutInflater inflater = (LayoutInflater) activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
	     ScrollView SV =(ScrollView)inflater.inflate(LayoutIds.dialog_player, null);
         setView(SV);

	     // After the dialog is created, the controls are looked up on the inflated ScrollView and
	     // wired up, and each listener reads devPlayer when it fires.
	     super.onCreate(savedInstanceState);

         final SeekBar volumeBar=(SeekBar)SV.findViewById(ViewIds.media_volumebar);
         // Volume is handled on a 0 to 100 scale, matching the percent shown in the toast.
         volumeBar.setMax(100);
         volumeBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
             public void onProgressChanged( SeekBar seekBar, int progress,boolean fromUser ) { }
             public void onStartTrackingTouch( SeekBar seekBar ) { }
             // The volume is sent only when the user releases the thumb, not on every progress
             // step, so one drag produces one request.
             public void onStopTrackingTouch( SeekBar seekBar ) {
            	 devPlayer.setPlayerVolumeValueFromUI((double) seekBar.getProgress());

        		 Toast toast = Toast.makeText(activity.getApplicationContext(), "Setting volume to " + seekBar.getProgress() + "%", Toast.LENGTH_LONG);
        		 toast.show(); // display your message box
 			}
         });

         final SeekBar seekBar = (SeekBar) SV.findViewById(ViewIds.media_seek);
         seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
             public void onProgressChanged( SeekBar seekBar, int progress,boolean fromUser ) { }
             public void onStartTrackingTouch( SeekBar seekBar ) { }
             public void onStopTrackingTouch( SeekBar seekBar ) {
        		 // The position is also sent on release. The bar's units are the device's time
        		 // units, because updateDialog sets its max to the total time value.
        		 devPlayer.setPlayerProgressValueFromUI((double) seekBar.getProgress());

        		 Toast toast = Toast.makeText(activity.getApplicationContext(), "Set position to " + IHUtils.formatMediaTime((double) seekBar.getProgress()), Toast.LENGTH_LONG);
        		 toast.show(); // display your message box
 			}
         });

         ImageView previousbutton = (ImageView) SV.findViewById(ViewIds.media_previous);
         previousbutton.setOnClickListener( new View.OnClickListener(){
				public void onClick(View v) {
		            // Each transport button sends a fixed action name to the device. The toast
		            // only confirms that the request was issued.
		            devPlayer.sendActionToBox("Previous");

					Toast toast = Toast.makeText(activity.getApplicationContext(), "Player action sent", Toast.LENGTH_SHORT);
					toast.show(); // display your message box
				}

         });

         final ImageView stopbutton = (ImageView) SV.findViewById(ViewIds.media_stop);
         stopbutton.setOnClickListener( new View.OnClickListener(){
				public void onClick(View v) {
		            devPlayer.sendActionToBox("Stop");

					Toast toast = Toast.makeText(activity.getApplicationContext(), "Player action sent", Toast.LENGTH_SHORT);
					toast.show(); // display your message box
				}
         });

         ImageView pausebutton = (ImageView) SV.findViewById(ViewIds.media_pause);
         pausebutton.setOnClickListener( new View.OnClickListener(){
				public void onClick(View v) {
		            devPlayer.sendActionToBox("Pause");

					Toast toast = Toast.makeText(activity.getApplicationContext(), "Player action sent", Toast.LENGTH_SHORT);
					toast.show(); // display your message box
				}
         });

         ImageView playbutton = (ImageView) SV.findViewById(ViewIds.media_play);
         playbutton.setOnClickListener( new View.OnClickListener(){
				public void onClick(View v) {
		            devPlayer.sendActionToBox("Play");

					Toast toast = Toast.makeText(activity.getApplicationContext(), "Player action sent", Toast.LENGTH_SHORT);
					toast.show(); // display your message box
				}
         });

         ImageView nextbutton = (ImageView) SV.findViewById(ViewIds.media_next);
         nextbutton.setOnClickListener( new View.OnClickListener(){
				public void onClick(View v) {
		            devPlayer.sendActionToBox("Next");

					Toast toast = Toast.makeText(activity.getApplicationContext(), "Player action sent", Toast.LENGTH_SHORT);
					toast.show(); // display your message box
				}
         });

         ImageView mutebutton = (ImageView) SV.findViewById(ViewIds.media_mute);
         mutebutton.setOnClickListener( new View.OnClickListener(){
				public void onClick(View v) {
		            // Mute is sent the same way as the transport actions; updateDialog decides
		            // whether the icon can be clicked.
		            devPlayer.sendActionToBox("Mute");

					Toast toast = Toast.makeText(activity.getApplicationContext(), "Player action sent", Toast.LENGTH_SHORT);
					toast.show(); // display your message box
				}
         });


         ImageView thumbbutton = (ImageView) SV.findViewById(ViewIds.media_thumb);

         thumbbutton.setOnClickListener( new View.OnClickListener(){
				public void onClick(View v) {
                    if(devPlayer != null) {
                        // The device parameter "launchapp_android" names the package of an app to
                        // open.
                        String appPackage = devPlayer.getParam("launchapp_android");

                        // The app is launched only when the parameter is non-empty and the package
                        // is installed and launchable.
                        if(appPackage != null && appPackage.length() > 0 && IHUtils.isPackageInstalled(activity, appPackage)) {
                            Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(appPackage);
                            // getLaunchIntentForPackage returns null for a package with no
                            // launcher entry, and in that case nothing happens.
                            if(launchIntent != null)
                                activity.startActivity(launchIntent);
                        }

                    }

				}
         });

		 // Without a device, the dialog keeps its layout defaults and is never refreshed.
		 if(devPlayer!=null){
			 setTitle(devPlayer.getName());
			 devPlayer.addObserver(this);

			 updateDialog();
		 }


	}

    /**
     * Removes the dialog from the player's observers so that later changes no longer post redraws.
     */
    public void onDismiss(DialogInterface dialogue) {
    	devPlayer.deleteObserver(this);
    }

    /**
     * Called by the player's Observable, possibly from another thread. Only a message is posted,
     * so all view changes happen in handleMessage.
     */
    @Override
	public void update( Observable o, Object data ) {
        Message m=new Message();
        mUpdateHandler.sendMessage(m);
    }

    // Static handler holding only a weak reference, so the dialog is not leaked
    private static class DlgUpdateHandler extends Handler {

        private final WeakReference<PlayerDeviceDialog> mDlg;

        DlgUpdateHandler(PlayerDeviceDialog m) {
            mDlg = new WeakReference<PlayerDeviceDialog>(m);
        }

        @Override
        public void handleMessage(Message msg) {
            PlayerDeviceDialog s = mDlg.get();
            // A message that arrives after the dialog has been collected is dropped.
            if(s != null) {
                s.handleMessage(msg);
            }
        }
    }
}
