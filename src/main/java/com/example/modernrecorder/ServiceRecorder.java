/*
 * Runs one audio recording for the lifetime of the service. Creation reads format, source, bit
 * rate and sampling rate from the default shared preferences and starts a Recorder. It then
 * broadcasts the file name and start time locally so a screen can show elapsed time. Start intents
 * carrying an action stop the service or move it into or out of the foreground, where an ongoing
 * notification with a stop button shows elapsed time refreshed every second through a Handler.
 * Destruction cancels pending refreshes, stops the recorder and releases the wake lock.
 */
package com.example.modernrecorder;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.pelravo.modernrecorderfree.R;

import java.io.File;

public class ServiceRecorder extends Service implements Recorder.RecorderListener {

    /**
     * Set in onCreate and cleared in onDestroy, so other components can check whether a recording
     * is active without binding.
     */
    public static boolean isRunning = false;

    /**
     * Passed to the Recorder as the requested output name, then overwritten with the name of the
     * file it actually returns.
     */
    public static String FILE_NAME;

    private Recorder mRecorder;

    /**
     * Elapsed-realtime clock value taken just before recording starts; it keeps counting through
     * device sleep, so durations derived from it stay correct.
     */
    private long TIME_BASE;

    private Handler mHandler;

    private NotificationManager mNotificationManager;

    private NotificationCompat.Builder mBuilder;

    private PowerManager.WakeLock mWakeLock;

    public ServiceRecorder() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
        mHandler = new Handler();
        // A partial wake lock keeps the CPU running while the screen is off; it is held until
        // onDestroy.
        mWakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
        mWakeLock.acquire();
        String EXTENSION = Helper.getExtension(PreferenceManager.getDefaultSharedPreferences(this));
        int SOURCE = Helper.getSource(PreferenceManager.getDefaultSharedPreferences(this));
        int BIT_RATE = Helper.getBitrate(PreferenceManager.getDefaultSharedPreferences(this));
        int SAMPLING_RATE = Helper.getSamplingRate(PreferenceManager.getDefaultSharedPreferences(this));
        mRecorder = new Recorder(this, EXTENSION, SOURCE, BIT_RATE, SAMPLING_RATE, this);
        mRecorder.initiate();
        File FILE = mRecorder.setOutputFile(FILE_NAME);
        FILE_NAME = FILE.getName();
        TIME_BASE = SystemClock.elapsedRealtime();
        mRecorder.start();
        Intent intent = new Intent("RECORDER_STARTED");
        intent.putExtra("FILE_NAME", FILE_NAME);
        intent.putExtra("TIME_BASE", TIME_BASE);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Defaulting to an empty string lets the equals checks run safely when the intent has no
        // action; such an intent matches no branch.
        String ACTION = "";
        if (intent.getAction() != null) {
            ACTION = intent.getAction();
        }
        if (ACTION.equals("SERVICE_STOP")) {
            stopSelf();
        } else if (ACTION.equals("SERVICE_START_FOREGROUND")) {
            startForeground();
        } else if (ACTION.equals("SERVICE_STOP_FOREGROUND")) {
            stopForeground();
        }
        // If the process is killed, the system recreates the service and redelivers the last
        // intent.
        return START_REDELIVER_INTENT;
    }

    public void startForeground() {
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Intent intentContent = new Intent(this, ActivityMain.class);
        intentContent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingContent = PendingIntent.getActivity(this, 0, intentContent, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent intentStop = new Intent(this, ServiceRecorder.class);
        intentStop.setAction("SERVICE_STOP");
        // The stop action sends SERVICE_STOP back to onStartCommand, which ends the service.
        PendingIntent pendingStop = PendingIntent.getService(this, 0, intentStop, PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setOngoing(true);
        mBuilder.setContentIntent(pendingContent);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher));
        mBuilder.setSmallIcon(R.drawable.ic_stat_record);
        mBuilder.setContentTitle(FILE_NAME);
        mBuilder.setContentText(getString(R.string.recorder_notification_title));
        mBuilder.addAction(R.drawable.ic_action_stop, getString(R.string.recorder_notification_action), pendingStop);
        // Notification id 2 is reused by the refresh runnable, so each update replaces this
        // notification.
        startForeground(2, mBuilder.build());
        mHandler.post(mUpdateNotification);
    }

    public void stopForeground() {
        // The refresh loop must stop first, or its next notify would repost the removed
        // notification.
        mHandler.removeCallbacksAndMessages(null);
        stopForeground(true);
        // Resending the same start values lets a returning screen resume showing the recording in
        // progress.
        Intent intent = new Intent("RECORDER_STARTED");
        intent.putExtra("TIME_BASE", TIME_BASE);
        intent.putExtra("FILE_NAME", FILE_NAME);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    @Override
    public void onError() {
        Toast.makeText(this, getString(R.string.recorder_can_not_record), Toast.LENGTH_SHORT).show();
        stopSelf();
    }

    private Runnable mUpdateNotification = new Runnable() {
        @Override
        public void run() {
            // For example, 65000 ms after TIME_BASE, Helper.getDuration receives 65000.
            long PROGRESS = SystemClock.elapsedRealtime() - TIME_BASE;
            mBuilder.setContentInfo(Helper.getDuration((int) PROGRESS));
            mNotificationManager.notify(2, mBuilder.build());
            // Reposts itself every second until removeCallbacksAndMessages clears the Handler.
            mHandler.postDelayed(mUpdateNotification, 1000L);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;
        mHandler.removeCallbacksAndMessages(null);
        mRecorder.stop();
        mWakeLock.release();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is controlled only through start
        // intents.
        return null;
    }

}
