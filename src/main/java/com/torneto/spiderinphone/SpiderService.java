/*
 * Runs as a foreground service that lays a full-screen, non-touchable overlay window holding a
 * FieldSurfaceView over other apps, configured from start-intent extras. onStartCommand reads the
 * extras and sends message 1 (show) or 0 (remove) to a handler on the service's own HandlerThread,
 * so notification setup, window adds and removals run there in order. overlayView and
 * overlayThread are static and shared across instances, and both overlay methods are synchronized
 * on the service. The ongoing notification opens LoadingActivity with a removeSpider extra, and
 * onDestroy queues removal before stopping the worker thread.
 */
package com.torneto.spiderinphone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

public class SpiderService extends Service {
	/**
	 * Null means no overlay is attached; showOverlay builds a window only while this is null, so
	 * repeated starts do not stack windows.
	 */
	private static RelativeLayout overlayView;
	/**
	 * Thread that added the overlay; removeOverlay only strips child views when running on this
	 * thread.
	 */
	private static Thread overlayThread;
	private Looper looper;
	private ServiceHandler handler;
	FieldSurfaceView surfaceView;
	Notification notification = null;
	
	/**
	 * Defaults 1 and 5 match the fallbacks readExtras uses when keys are absent.
	 */
	private int delayIndex = 1;
	private int delayTime = 5;
	private boolean transparentIcon = false;
	private int spiderSize = 0;
	private boolean stopService = false;
	
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			// The notification is started before showOverlay because it is only built while
			// overlayView is still null. Any what other than 1 removes the overlay.
			if (msg.what == 1)
			{
				startForegroundNotification();
				showOverlay();
			}
			else
				removeOverlay();
		}
	}
	
	private int getIconResource() {
		// Lollipop and later get the icon_nobk drawable; older releases fall back to the launcher
		// mipmap.
		boolean useIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		if (useIcon)
			return R.drawable.icon_nobk;
		else
			return R.mipmap.ic_launcher;
	}
	
	private synchronized void showOverlay() {
		if (overlayView == null) {
			// Android O and later reject the legacy system overlay type for apps and require
			// TYPE_APPLICATION_OVERLAY.
			int overlayType = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				overlayType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
			// Not focusable and not touchable, so input passes through to whatever is underneath;
			// LAYOUT_IN_SCREEN lets the window cover the full display.
			int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
					WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT, 
					WindowManager.LayoutParams.MATCH_PARENT, 
					overlayType, 
					flags, 
					PixelFormat.TRANSLUCENT);
			
			params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_BEHIND;
			
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			overlayView = (RelativeLayout) inflater.inflate(R.layout.activity_spider, null);
			
			surfaceView = (FieldSurfaceView) overlayView.findViewById(R.id.view_Scan);
			// Uses the values from the latest readExtras, applied before the window is attached.
			surfaceView.setDelay(delayIndex, delayTime);
			surfaceView.setSpiderSize(spiderSize);
			
			try {
				WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
				wm.addView(overlayView, params);
			} catch (WindowManager.BadTokenException ex) {
				// On BadTokenException the half-built overlay is torn down, and the error toast is
				// shown on the main thread, posted there when running on the worker thread as
				// handleMessage does.
				removeOverlay();
				if (Looper.myLooper() == Looper.getMainLooper()) {
					Toast.makeText(this, getString(R.string.service_error), Toast.LENGTH_SHORT).show();
				} else {
					Handler h = new Handler(Looper.getMainLooper());
					h.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(SpiderService.this, getString(R.string.service_error), Toast.LENGTH_SHORT).show();
						}
					});
				}
			}

			// Recorded so removeOverlay can tell whether it runs on the thread that built the
			// view.
			overlayThread = Thread.currentThread();
		}
	}
	private void startForegroundNotification() {
		
		// Skipped while an overlay exists, so a repeated start does not rebuild the notification.
		if (overlayView == null) {

			// Channel name used below Android O, where notification channels do not exist.
			String channel = "miscellaneous";
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				channel = createNotificationChannel();
			
	        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channel);
			mBuilder.setSmallIcon(transparentIcon ? R.drawable.transparent_icon : getIconResource());
			mBuilder.setContentTitle(getResources().getString(R.string.app_name));
			mBuilder.setContentText(getResources().getString(R.string.notification_msg));

			Intent notificationIntent = new Intent(this, LoadingActivity.class);
			notificationIntent.setAction("fix_spider");
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			notificationIntent.putExtra("com.just4funmobile.loading.removeSpider", true);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds and
			// refreshes its extras.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(pendingIntent);
			mBuilder.setOngoing(true);
			notification = mBuilder.build();
			notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
			// Id 128; stopForeground(true) in removeOverlay removes this notification again.
			startForeground(128, notification);
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// A dedicated looper makes show and remove messages run one at a time, off the main
		// thread.
		HandlerThread thread = new HandlerThread("ServiceStartArguments", android.os.Process.THREAD_PRIORITY_DEFAULT);
		thread.start();

		looper = thread.getLooper();
		handler = new ServiceHandler(looper);
	}
	
	@Override
	public void onDestroy() {
		// The overlay is removed later on the worker thread, after onDestroy has returned. The
		// worker thread then ends.
		handler.sendEmptyMessage(0);
		// Posted after the remove message, so the looper quits only once the overlay has been
		// removed.
		handler.post(new Runnable() {
			@Override
			public void run() {
				looper.quit();
			}
		});
		super.onDestroy();
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null)
				readExtras(bundle);
		}
				
		// Stop requests remove the overlay and return START_NOT_STICKY so the system does not
		// restart the service for them.
		if (stopService)
		{
			handler.sendEmptyMessage(0);
			return START_NOT_STICKY;
		}
		
		handler.sendEmptyMessage(1);
		
		// If we get killed, after returning from here, restart
		return START_STICKY;
	}

	private String createNotificationChannel(){
	    String channelId = "animal_channel";
	    String channelName = "Mouse Channel";
	    // High importance; this method is only called on Android O and later, where
	    // NotificationChannel exists.
	    int importance = NotificationManager.IMPORTANCE_HIGH;
	    NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
	    NotificationManager service = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	    service.createNotificationChannel(channel);
	    return channel.getId();
	}
	
	public synchronized void removeOverlay() {
		
		if (overlayView != null) {
			
			// Looked up again from the shown overlay, since the field could refer to a different
			// instance's view.
			surfaceView = (FieldSurfaceView) overlayView.findViewById(R.id.view_Scan);
			if (surfaceView != null) {
				surfaceView.stop();
			}

			// Only a shown overlay is detached from the window manager; otherwise the reference is
			// simply dropped below.
			if (overlayView.isShown()) {
				if (overlayThread != null) {
					// Child views are removed only on the thread that added them, or when no
					// thread was recorded, keeping view changes on the owning thread.
					if (overlayThread == Thread.currentThread()) {
						overlayView.removeAllViews();
					}
				} else {
					overlayView.removeAllViews();
				}
				
				try {
					WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
					wm.removeView(overlayView);
				} catch (java.lang.Exception e) {
					// The view was removed (maybe by a window manager restart)
					// before we got to this point.
					overlayView = null;
				}
			}
			overlayView = null;
		}
		overlayThread = null;
		// Runs even when no overlay existed, so a stop request always clears the foreground
		// notification.
		stopForeground(true);
	}
	
	private void readExtras(Bundle bundle) {
		// Every field is overwritten with its default when its key is missing, so any bundle
		// without the stop flag clears an earlier stop request.
		delayIndex  = bundle.getInt("bundle.delay.index", 1);
		delayTime = bundle.getInt("bundle.delay.time", 5);
		transparentIcon = bundle.getBoolean("bundle.transparent.icon", false);
		spiderSize = bundle.getInt("bundle.spider_size", 0);
		stopService = bundle.getBoolean("bundle.stop_service", false);
	}
}
