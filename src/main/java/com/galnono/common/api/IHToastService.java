/*
 * Shows the text of each TOAST intent it receives as a toast, cancelling the previous toast first
 * so a new message replaces the one still showing.
 */
package com.galnono.common.api;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

public class IHToastService extends Service {
	
	private Toast currentToast = null;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		String actionName = intent.getAction();
		
		if("com.galnono.common.api.action.TOAST".equals(actionName)) {
			String txt = intent.getStringExtra("com.galnono.common.api.extra.MESSAGE");
			// The duration defaults to long when the intent carries no duration extra.
			int duration = intent.getIntExtra("com.galnono.common.api.extra.DURATION", Toast.LENGTH_LONG);
			// Toast
			if(currentToast != null) {
				// Hide current one
				currentToast.cancel();
			}
			currentToast = Toast.makeText(getApplicationContext(), txt, duration);
			currentToast.show();
		}
		
		return START_NOT_STICKY;
    }

}
