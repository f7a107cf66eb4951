/*
 * Runs a call recording as a started service. onCreate holds a partial wake lock, builds a
 * RecorderCall from the saved extension, source and sampling rate, turns the static FILE_NAME into
 * a contact-based file name, and either starts recording or waits for a tap on a floating button.
 * While recording, RECORDER_STARTED local broadcasts give listeners the file name and the
 * elapsed-time base. When no screen is visible, an ongoing notification with a per-second timer
 * and a stop action keeps the service in the foreground. Start intents switch foreground mode or
 * stop the service, and onDestroy stops the recorder and releases the wake lock and overlay.
 */
package com.example.modernrecorder;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.Toast;

import com.example.modernrecorder.RecorderCall.RecorderCallListener;
import com.pelravo.modernrecorderfree.R;

import java.io.File;

public class ServiceCall extends Service implements RecorderCallListener, OnClickListener{
	private RecorderCall mRecorder;
	private Handler mHandler;
	private WakeLock mWakeLock;
	private NotificationManager mNotificationManager;
	private NotificationCompat.Builder mBuilder;
	private View mView;
	/**
	 * Public static state is readable without binding, since onBind returns null. FILE_NAME must
	 * hold the PhoneLookup key, a phone number, before the service is created.
	 */
	public static boolean isRunning = false;
	public static String FILE_NAME;
	public static boolean isRecording = false;
	/**
	 * elapsedRealtime value taken when recording began; the notification timer and the broadcasts
	 * measure from it.
	 */
	private long TIME_BASE;
	
	public ServiceCall() {}

	@Override
	public void onCreate() {
		super.onCreate();
		isRunning = true;
		
		mHandler = new Handler();
		
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	 	// PARTIAL_WAKE_LOCK keeps the CPU running with the screen off so recording continues; it
	 	// is released only in onDestroy.
	 	mWakeLock =  pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
	 	mWakeLock.acquire();
	 	
		SharedPreferences prefs = 
				PreferenceManager.getDefaultSharedPreferences(this);
		
		final String EXTENSION = Helper.getExtension(prefs);
		final int SOURCE = Helper.getCallSource(prefs);
		final int SAMPLING_RATE = Helper.getSamplingRate(prefs);
		
		mRecorder = new RecorderCall(this, EXTENSION, SOURCE, SAMPLING_RATE, this);
		mRecorder.initiate();

		String[] projection = new String[] {
			    ContactsContract.Data.DISPLAY_NAME
			};

		// PhoneLookup matches the number in FILE_NAME against contacts. On a match the display
		// name replaces the number, otherwise the number is kept, and in both cases an underscore
		// and Helper.getDefaultName are appended.
		Uri contactURI = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(FILE_NAME));
		Cursor cursor = getContentResolver().query(contactURI, projection, null, null, null);

		if (cursor.moveToFirst()) {
		    FILE_NAME = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME))
		    		+ "_" + Helper.getDefaultName();
		}else{
			FILE_NAME += "_" + Helper.getDefaultName();
		}
		cursor.close();
		
		File FILE = mRecorder.setOutputFile(FILE_NAME);
		// The name of the file Helper.getNewFile actually produced replaces FILE_NAME, so
		// broadcasts and the notification show the name on disk.
		FILE_NAME = FILE.getName();
		
		// A value of 1 means record on demand: an overlay button is shown on the right edge, and
		// recording starts only when it is tapped. Any other value starts recording at once.
		if (prefs.getInt("CALL_RECORDING", 0) == 1) {
			LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			// NOT_FOCUSABLE together with NOT_TOUCH_MODAL lets key input and touches outside the
			// button reach whatever window is underneath.
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
			        WindowManager.LayoutParams.WRAP_CONTENT,
			        WindowManager.LayoutParams.WRAP_CONTENT,
			        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
			        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH 
	        		| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
			        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
			        PixelFormat.TRANSLUCENT);
			params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			mView = li.inflate(R.layout.service_call, null);
			ImageButton button = (ImageButton) mView
					.findViewById(R.id.service_record);
			button.setOnClickListener(this);
			WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
			wm.addView(mView, params);
			showButton(button);
		} else {
			startRecording();
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// An intent with no action yields an empty string, so it matches no branch and changes
		// nothing.
		final String ACTION = intent.getAction() != null ? intent.getAction() 
				: "";
		if(ACTION.equals("SERVICE_STOP")){
			stopSelf();
		} else if(ACTION.equals("SERVICE_START_FOREGROUND")){
			startForeground();
		} else if(ACTION.equals("SERVICE_STOP_FOREGROUND")){
			stopForeground();
		}
		return Service.START_REDELIVER_INTENT;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onClick(View v) {
		hideButton((ImageButton) v);
		startRecording();
	}
	
	public void startRecording(){
		TIME_BASE = SystemClock.elapsedRealtime();
		mRecorder.start();
		// isRecording is set even if mRecorder.start reported an error. In that case onError has
		// already called stopSelf, and onDestroy clears the flag.
		isRecording = true;
		Intent intent = new Intent("RECORDER_STARTED");
		intent.putExtra("FILE_NAME", FILE_NAME);
		intent.putExtra("TIME_BASE", TIME_BASE);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
		// Foreground mode is entered only when neither activity is visible; the
		// SERVICE_START_FOREGROUND action can enter it later.
		if(!ActivityMain.isVisible && !ActivitySettings.isVisible){
			startForeground();
		}
	}

	public void startForeground() {
		mNotificationManager = 
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		//content intent - go to main
		Intent intentContent = new Intent(this, ActivityMain.class);
		intentContent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP 
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingContent = 
				PendingIntent.getActivity(this, 0,intentContent,
						PendingIntent.FLAG_UPDATE_CURRENT);
		//action intent - stop recording
		Intent intentStop = new Intent(this, this.getClass());
		// Tapping the stop action delivers SERVICE_STOP to onStartCommand, which calls stopSelf.
		intentStop.setAction("SERVICE_STOP");
		PendingIntent pendingStop = 
				PendingIntent.getService(this, 0,intentStop,
						PendingIntent.FLAG_CANCEL_CURRENT);
		//notification
		mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setOngoing(true);
		mBuilder.setContentIntent(pendingContent);
		mBuilder.setLargeIcon(BitmapFactory.decodeResource(
				getResources(), R.drawable.ic_launcher));
		mBuilder.setSmallIcon(R.drawable.ic_stat_record);
		mBuilder.setContentTitle(FILE_NAME);	
		mBuilder.setContentText(getString(R.string.call_notification_title));
		mBuilder.addAction(R.drawable.ic_action_stop, 
				getString(R.string.call_notification_action), pendingStop);
		// Id 4 is shared with mUpdateNotification, so each tick replaces this notification instead
		// of adding one. The save notification in RecorderCall.onSaved uses id 5.
		startForeground(4, mBuilder.build());
		//handler
		mHandler.post(mUpdateNotification);
	}
	
	public void stopForeground(){
		// Removing every handler callback ends the timer loop before the notification is removed,
		// so a pending tick cannot re-post it.
		mHandler.removeCallbacksAndMessages(null);
		stopForeground(true);
		// RECORDER_STARTED is sent again so that listeners receive the running recording's name
		// and time base once more.
		Intent intent = new Intent("RECORDER_STARTED");
		intent.putExtra("TIME_BASE", TIME_BASE);
		intent.putExtra("FILE_NAME", FILE_NAME);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
	}
	
	private Runnable mUpdateNotification = new Runnable(){
		public void run(){
			// For example, TIME_BASE 10,000 and a current value of 75,000 give 65,000 ms, which is
			// passed to Helper.getDuration as an int.
			long PROGRESS = SystemClock.elapsedRealtime() - TIME_BASE;
			mBuilder.setContentInfo(Helper.getDuration((int)PROGRESS));
			mNotificationManager.notify(4, mBuilder.build());
			// Re-posts itself every second until removeCallbacksAndMessages runs in stopForeground
			// or onDestroy.
			mHandler.postDelayed(mUpdateNotification, 1000);
		}
	};
	
	@Override
	public void onError() {
		// Called by RecorderCall on a start failure or a MediaRecorder error. stopSelf leads to
		// onDestroy, which stops and releases the recorder.
		Toast.makeText(this, getString(R.string.recorder_can_not_record), Toast.LENGTH_SHORT).show();
		stopSelf();
	}
	
	/**
	 * Uses the same lookup and naming as onCreate, but returns the name instead of writing
	 * FILE_NAME, and closes the cursor on both branches.
	 */
	public String getCallerID(String ID) {
		String[] projection = new String[] {
		    ContactsContract.Data.DISPLAY_NAME
		};

		Uri contactURI = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, 
				Uri.encode(ID));
		Cursor cursor = getContentResolver().query(contactURI, projection, null, null, null);

		if (cursor.moveToFirst()) {
		    final String FILE_NAME = cursor
					.getString(
							cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME))
					+ "_" + Helper.getDefaultName();
		    cursor.close();
		    return FILE_NAME;
		}else{
			final String FILE_NAME = ID + "_" + Helper.getDefaultName();
			cursor.close();
			return FILE_NAME;
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		isRunning = false;
		isRecording = false;
		mHandler.removeCallbacksAndMessages(null);
		// RecorderCall.stop publishes or hands off the file only if recording actually started, so
		// destroying the service while it still waits for the button tap saves nothing.
		mRecorder.stop();
		mWakeLock.release();
		// mView exists only in on-demand mode. The overlay stays attached after the tap, because
		// the button is only hidden, until it is removed here.
		if(mView!=null){
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			wm.removeView(mView);
		}
	}
	
	public void showButton(final ImageButton ib) {
		Animation animation = AnimationUtils.loadAnimation(this, 
				R.anim.service_button_in);
		animation.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation animation) {
				// The button is made visible at the start so it can be seen while it animates in.
				ib.setVisibility(View.VISIBLE);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
			}
		});
		ib.startAnimation(animation);
	}

	public void hideButton(final ImageButton ib) {
		Animation animation = AnimationUtils.loadAnimation(this, 
				R.anim.service_button_out);
		animation.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				// The button is hidden only at the end so the out-animation stays visible; the
				// view itself remains in the window.
				ib.setVisibility(View.INVISIBLE);
			}
		});
		ib.startAnimation(animation);
	}
}
