/*
 * Starts the spider overlay when a matching wearable message arrives. On Android M and later it
 * first checks the draw-over-apps permission and only shows an explanatory toast if it is missing.
 * The start intent passes zero delay values plus the saved icon and size settings to
 * SpiderService, then records that start was pressed.
 */
package com.torneto.spiderinphone;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

/**
 * Starts the spider when a message event's path equals "/button_pressed", ignoring case. All
 * other events go to the superclass.
 */
public class WearMessageListenerService extends WearableListenerService {
	@TargetApi(Build.VERSION_CODES.M)
	private void checkOverlayPermission() {
		if (!Settings.canDrawOverlays(this)) {
			Toast.makeText(this, R.string.wearable_run_info, Toast.LENGTH_LONG).show();
		} else {
			startSpiderService();
		}
	}
	
	private void startSpiderService() {
		Intent serviceIntent = new Intent(this, SpiderService.class);
		// Index 0 and time 0 here, unlike the service defaults of 1 and 5.
		serviceIntent.putExtra("bundle.delay.index", 0);
		serviceIntent.putExtra("bundle.delay.time", 0);
		serviceIntent.putExtra("bundle.transparent.icon", AppPrefs.isTransparentIcon(this));
		serviceIntent.putExtra("bundle.spider_size", AppPrefs.getSpiderSize(this));
		startService(serviceIntent);
		
		// Set only after startService is called, never on the toast path.
		AppPrefs.setPressedStart(this, true);
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	private void startSpider() {
		// Before M, overlay permission is granted at install, so the service starts directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			checkOverlayPermission();
		else
			startSpiderService();
	}
	
	@Override
	public void onMessageReceived(MessageEvent messageEvent) {
		if (messageEvent.getPath().equalsIgnoreCase("/button_pressed"))
		{
			startSpider();
		}
		
		else {
			super.onMessageReceived(messageEvent);
		}
	}
}
