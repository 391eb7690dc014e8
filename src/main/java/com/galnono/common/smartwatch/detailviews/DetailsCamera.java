/*
 * Shows live camera snapshots on the watch by polling. `startView` posts `mUrlRunnable`, which
 * reads the credentials, looks up the snapshot URL on a background task, and then starts a
 * `CameraSnapTask`. Each image delivered to `onRefreshedImage` is scaled and sent, and
 * `mRefreshRunnable` is scheduled `refreshRate` ms later to fetch again with the same URL. A
 * non-null `refreshThread` marks a fetch in progress, and a looping frame animation runs until an
 * image arrives. `stopView` cancels the pending refetch and nulls the handler, so an image that
 * arrives late schedules nothing further.
 */
package com.galnono.common.smartwatch.detailviews;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.camera.CameraImageListener;
import com.galnono.common.camera.CameraSnapTask;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.devices.DevCamera;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;

public class DetailsCamera extends IHSmartDetailsView implements CameraImageListener {
	
	private final static String TAG = "IH_DetailsCamera";
	
	private boolean mIsShowingAnimation = false;
	private Animation mAnimation = null;
	private Handler mRefreshHandler = null;
	private CameraSnapTask refreshThread = null;
	private String login = null;
	private String password = null;
	private HttpGet url = null;
	/**
	 * Delay in milliseconds from receiving an image to starting the next fetch, so a new fetch
	 * begins 500 ms after each image plus however long the fetch takes.
	 */
	private int refreshRate = 500;
	private boolean mIsStarted = false;
	
	/**
	 * Time per animation frame; the four-step cycle repeats every 1200 ms.
	 */
	private static final int ANIMATION_DELTA_MS = 300;
	
	/**
	 * Formats the time appended to the title each time a new image is shown.
	 */
	private SimpleDateFormat mSdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
	
	public DetailsCamera(IHDevice dev, IHListControl ext) {
		super(dev, ext);
		
		if (mRefreshHandler == null) {
			// A Handler with no looper argument binds to the constructing thread's looper, so the
			// posted runnables and animation frames run on that thread.
			mRefreshHandler = new Handler();
		}
		
		mHandler = new Handler();
	}
	
	@Override
	public int getLayoutId() {
		return ResourceIds.LayoutIds.smartwatch2_details_camera;
	}
	
	@Override
	public void startView() {
		super.startView();
		Bundle[] data = new Bundle[1];
		
		Bundle b = new Bundle();
		b.putInt("layout_reference", ResourceIds.ViewIds.title);
		b.putString("text_from extension", mDevice.getName());
		data[0] = b;
		
		mExtension.ihShowLayout(getLayoutId(), data);
		
		// Nulled by stopView, so it is created again when the view restarts.
		if (mRefreshHandler == null) mRefreshHandler = new Handler();
		// `stopView` sets the handler to null, so it is recreated here when the view restarts.
		mRefreshHandler.post(mUrlRunnable);
		// `updateImage` only sends images while this flag is set.
		mIsStarted = true;
		startAnimation();
	}

	@Override
	public void stopView() {
		mIsStarted = false;
		stopAnimation();
		
		if (mRefreshHandler != null && mRefreshRunnable != null) {
			// Cancels a pending refetch. Nulling the handler then keeps `onRefreshedImage` from
			// scheduling another one, and clearing `refreshThread` lets the next `startView` run
			// `mUrlRunnable` without being skipped.
			mRefreshHandler.removeCallbacks(mRefreshRunnable);
			mRefreshHandler = null;
			refreshThread = null;
		}
	}
	
	@Override
	public boolean onSwipe(int direction) {
		DevCamera dev = (DevCamera) mDevice;
		// Returns true only for PTZ-capable cameras; the watch vibrates for any direction.
		if (dev.isPTZCapable()) {
			mExtension.vibrateWatch();
			
			// Map swipe direction to a PTZ move
			switch (direction) {
				// Direction d from 0 to 3 maps to PTZ code 4 - d; for example, direction 1 sends
				// 3. Any other direction moves nothing but still returns true.
				case 0:
					dev.movePTZCamera(4);
					break;
				case 1:
					dev.movePTZCamera(3);
					break;
				case 2:
					dev.movePTZCamera(2);
					break;
				case 3:
					dev.movePTZCamera(1);
					break;
				default:
					break;
			}
			return true;
		}
		
		return false;
	}

	private void onURLReady() {
		// A new task is created for every fetch; the listener brings the result back to
		// `onRefreshedImage`.
		refreshThread = new CameraSnapTask(null, null, false);
		refreshThread.setListener(this);
		// `url` stays null when there is no device or the background lookup returned null, and
		// login and password stay null when there are no credentials.
		refreshThread.launch(url, login, password);
	}

	protected Runnable mUrlRunnable = new Runnable() {
		@Override
		public void run() {
			// Prevents a second concurrent fetch. The mark is cleared in `onRefreshedImage` and
			// `stopView`.
			if (refreshThread != null) {
				IHUtils.logWarn(TAG, "Skipped url runnable cause already running");
				return;
			}

			final DevCamera dev = (DevCamera) mDevice;
			if (dev != null) {
				UsernamePasswordCredentials c = dev.getHttpCredentials();
				// Without credentials, the login and password from an earlier run are kept; they
				// start as null.
				if (c != null) {
					login = c.getUserName();
					password = c.getPassword();
				}
				
				// Getting the snapshot URL may take a while,
				// so launch into another thread...
				IHAsyncTask<DevCamera, Void, HttpGet> t = new IHAsyncTask<DevCamera, Void, HttpGet>() {
					@Override
					protected HttpGet doInBackground(DevCamera... cams) {
						DevCamera cam = cams[0];
						return cam.getSnapshotURL(true);
					}
					
					@Override
					protected void onPostExecute(HttpGet result) {
						// The URL is stored and reused by every later refetch through
						// `mRefreshRunnable`, so it is only looked up once per `startView`.
						url = result;
						onURLReady();
					}
				};
				t.launch(dev);
			} else {
				// No device...
				onURLReady();
			}
		}
	};
	
	protected Runnable mRefreshRunnable = new Runnable() {
		@Override
		public void run() {
			// Refetches with the stored URL and credentials, skipping the URL lookup.
			onURLReady();
		}
	};
	
	@Override
	public void onRefreshedImage(Bitmap b) {
		updateImage(b);
		
		// Cleared before the next fetch is scheduled, so that fetch is not seen as already
		// running.
		refreshThread = null;
			
		if (mRefreshHandler != null) {
			mRefreshHandler.postDelayed(mRefreshRunnable, refreshRate);
		}
	}
	
	@Override
	public void cameraImageDownloaded(boolean success) {
		// Do nothing
	}

	@Override
	public void cameraImageInProgress(boolean inProgress) {
		// Starts the animation for every progress callback, whatever the flag; the guard in
		// `startAnimation` keeps it to a single loop.
		startAnimation();
	}
	
	private void startAnimation() {
		// Only one animation loop may run at a time; `stopAnimation` resets this flag.
		if (!mIsShowingAnimation) {
			mIsShowingAnimation = true;
			mAnimation = new Animation();
			mAnimation.run();
		}
	}
	
	private void stopAnimation() {
		if (mIsShowingAnimation) {
			if (mAnimation != null) {
				mAnimation.stop();
				// Removes the next queued frame. The stop flag also catches a frame that is
				// already running, so it does not repost itself.
				mHandler.removeCallbacks(mAnimation);
				mAnimation = null;
			}
			mIsShowingAnimation = false;
		}
	}
	
	private void updateImage(Bitmap b) {
		// The animation stops on every image callback, including a null bitmap.
		stopAnimation();
		
		if(b != null) {
			// Show if started
			if(mIsStarted) {
				IHUtils.logDebug(TAG, "updateImage()");
				
				String t = mSdf.format(new Date());
				
				// Scale in smaller image
				mExtension.ihSendBitmap(ResourceIds.ViewIds.image, Bitmap.createScaledBitmap(b, 220, 148, true));
				mExtension.ihSendText(ResourceIds.ViewIds.title, mDevice.getName() + " - " + t);
				mExtension.ihSetScreenState(2);
			}
		} else {
			IHUtils.logWarn(TAG, "Warning : bitmap was null...");
		}
	}
	
	private Handler mHandler;
	
	/**
	 * Cycles frames 1, 2, 3, 2 and then repeats, so the animation swings back and forth.
	 */
	private class Animation implements Runnable {
		private int mIndex = 1;
		private boolean mIsStopped = false;
		
		Animation() {
			mIndex = 1;
		}
		
		@Override
		public void run() {
			int resId = 0;
			switch (mIndex) {
				case 1:
					resId = ResourceIds.DrawableRes.generic_anim_1_icn;
					break;
				case 2:
					resId = ResourceIds.DrawableRes.generic_anim_2_icn;
					break;
				case 3:
					resId = ResourceIds.DrawableRes.generic_anim_3_icn;
					break;
				case 4:
					resId = ResourceIds.DrawableRes.generic_anim_2_icn;
					break;
				default:
					IHUtils.logErrorMessage(TAG, "mIndex out of bounds: " + mIndex);
					resId = ResourceIds.DrawableRes.generic_anim_1_icn;
					break;
			}
			
			mIndex++;
			// Wraps after frame 4, so `mIndex` stays within 1 to 4 and the default case is not
			// reached.
			if(mIndex > 4) {
				mIndex = 1;
			}
			
			if(!mIsStopped) {
				updateAnimation(resId);
			}
			// Reposts itself every `ANIMATION_DELTA_MS` until `stop` is called.
			if(mHandler != null && !mIsStopped) {
				mHandler.postDelayed(this, ANIMATION_DELTA_MS);
			}
		}
		
		public void stop() {
			mIsStopped = true;
		}
		
		/**
		 * Update animation
		 * @param resId Drawable resource of the animation frame to show in the loading view
		 */
		private void updateAnimation(int resId) {
			mExtension.ihSendImage(ResourceIds.ViewIds.loading, resId);
		}
	}
}
