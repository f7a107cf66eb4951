/*
 * Plays one audio file at a time in a background service driven only by action strings on start
 * intents, and reports its state to the rest of the app through local broadcasts. A
 * SERVICE_PREPARE intent loads the parcelled item and prepares the player; once prepared, audio
 * focus is requested and playback starts. While playing, a handler loop broadcasts the position
 * every 100 ms, or, in the foreground, a second loop refreshes the notification every second.
 * startForeground and stopForeground clear all pending handler callbacks before starting their own
 * loop. Load failures, playback errors, denied focus and SERVICE_STOP end the service, and
 * onDestroy releases the player, focus and wake lock.
 */
package com.example.modernrecorder;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.pelravo.modernrecorderfree.R;

import java.io.IOException;

public class ServicePlayer extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Lets other classes check whether the service exists; set in onCreate and cleared in
     * onDestroy.
     */
    public static boolean isRunning = false;

    /**
     * Tracks whether the player was last started or stopped here; seekStop reads it to decide
     * whether to resume progress broadcasts.
     */
    public static boolean isPlaying = false;

    private MediaPlayer mMediaPlayer;

    private Handler mHandler;

    /**
     * A single PLAYER_UPDATED intent is reused, and each tick overwrites its PROGRESS extra.
     */
    private Intent mIntent;

    private NotificationManager mNotificationManager;

    private NotificationCompat.Builder mBuilder;

    /**
     * Set by prepare; its name titles the notification, and it is sent back in the PLAYER_PREPARED
     * and PLAYER_STOP_FOREGROUND broadcasts.
     */
    private ModelFile ITEM;

    private PowerManager.WakeLock mWakeLock;

    private AudioManager mAudioManager;

    public ServicePlayer() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
        // A partial wake lock keeps the CPU running with the screen off; it is held from onCreate
        // until onDestroy.
        mWakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
        mWakeLock.acquire();
        mHandler = new Handler();
        mIntent = new Intent("PLAYER_UPDATED");

        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        // Set once here, before any data source is loaded, because the stream type has to be
        // chosen before preparing.
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The empty default makes an intent without an action match no branch, so it does nothing.
        String ACTION = "";
        if (intent.getAction() != null) {
            ACTION = intent.getAction();
        }
        if (ACTION.equals("SERVICE_PREPARE")) {
            prepare(intent);
        } else if (ACTION.equals("SERVICE_PLAY")) {
            play();
        } else if (ACTION.equals("SERVICE_PAUSE")) {
            pause();
        } else if (ACTION.equals("SERVICE_STOP")) {
            stopSelf();
        } else if (ACTION.equals("SERVICE_SEEK_START")) {
            seekStart();
        } else if (ACTION.equals("SERVICE_SEEK_STOP")) {
            seekStop(intent);
        } else if (ACTION.equals("SERVICE_START_FOREGROUND")) {
            startForeground();
        } else if (ACTION.equals("SERVICE_STOP_FOREGROUND")) {
            stopForeground();
        }
        // If the system kills the process, the service is not recreated.
        return START_NOT_STICKY;
    }

    public void prepare(Intent intent) {
        ITEM = intent.getParcelableExtra("ITEM");
        // Returns the player to idle so a new data source can be set even when another file was
        // already loaded.
        mMediaPlayer.reset();
        try {
            mMediaPlayer.setDataSource(ITEM.getFile().getAbsolutePath());
            // Blocks until the file is loaded; each of the four exceptions below shows the same
            // toast and ends the service.
            mMediaPlayer.prepare();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.player_can_not_play), Toast.LENGTH_SHORT).show();
            stopSelf();
        } catch (SecurityException e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.player_can_not_play), Toast.LENGTH_SHORT).show();
            stopSelf();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.player_can_not_play), Toast.LENGTH_SHORT).show();
            stopSelf();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.player_can_not_play), Toast.LENGTH_SHORT).show();
            stopSelf();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Focus is requested only once the file is ready; if it is denied, the service stops
        // instead of playing.
        int result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Toast.makeText(this, getString(R.string.player_can_not_play), Toast.LENGTH_SHORT).show();
            stopSelf();
        } else {
            mMediaPlayer.start();
            isPlaying = true;
            Intent intent = new Intent("PLAYER_PREPARED");
            intent.putExtra("ITEM", ITEM);
            // The total length in milliseconds travels with the item so the receiver has both
            // progress bounds.
            intent.putExtra("DURATION", mMediaPlayer.getDuration());
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            mHandler.post(updateUI);
        }
    }

    public void play() {
        mMediaPlayer.start();
        isPlaying = true;
        mHandler.post(updateUI);
    }

    public void pause() {
        mMediaPlayer.pause();
        isPlaying = false;
        // A null token removes every pending runnable, so this also halts the notification loop
        // when in the foreground.
        mHandler.removeCallbacksAndMessages(null);
    }

    public void seekStart() {
        // Halts progress broadcasts during a seek; seekStop restarts them only if playback was
        // running.
        mHandler.removeCallbacksAndMessages(null);
    }

    public void seekStop(Intent intent) {
        // POSITION is in milliseconds; a missing extra seeks to the start.
        mMediaPlayer.seekTo(intent.getIntExtra("POSITION", 0));
        if (isPlaying) {
            mHandler.post(updateUI);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Without the main activity showing, the service ends; otherwise it leaves the foreground
        // but keeps the loaded player so SERVICE_PLAY can start it again.
        if (!ActivityMain.isActive) {
            stopSelf();
        } else {
            stopForeground(true);
            isPlaying = false;
            mHandler.removeCallbacksAndMessages(null);
            Intent intent = new Intent("PLAYER_COMPLETED");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Toast.makeText(this, getString(R.string.player_can_not_play), Toast.LENGTH_SHORT).show();
        stopSelf();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Every other change, including short or ducking losses, pauses playback, and regaining
        // focus does not resume it.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            return;
        }
        mMediaPlayer.pause();
        isPlaying = false;
        mHandler.removeCallbacksAndMessages(null);
        Intent intent = new Intent("PLAYER_FOCUS_LOST");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    public void startForeground() {
        mHandler.removeCallbacksAndMessages(null);
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Intent intentContent = new Intent(this, ActivityMain.class);
        intentContent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingContent = PendingIntent.getActivity(this, 0, intentContent, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent intentStop = new Intent(this, ServicePlayer.class);
        intentStop.setAction("SERVICE_STOP");
        // Tapping the notification action delivers SERVICE_STOP back to onStartCommand, which
        // stops the service; FLAG_CANCEL_CURRENT replaces any earlier stop intent.
        PendingIntent pendingStop = PendingIntent.getService(this, 0, intentStop, PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setOngoing(true);
        mBuilder.setContentIntent(pendingContent);
        mBuilder.setContentTitle(ITEM.getName());
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher));
        mBuilder.setSmallIcon(R.drawable.ic_stat_av_play);
        mBuilder.setContentText(getString(R.string.player_notification_title_playing));
        mBuilder.addAction(R.drawable.ic_action_stop, getString(R.string.player_notification_action), pendingStop);
        // Id 3 is reused by updateNotification, so each of its notify calls replaces this
        // notification in place.
        startForeground(3, mBuilder.build());
        mHandler.post(updateNotification);
    }

    public void stopForeground() {
        mHandler.removeCallbacksAndMessages(null);
        // Passing true also removes the notification.
        stopForeground(true);
        Intent intent = new Intent("PLAYER_STOP_FOREGROUND");
        intent.putExtra("ITEM", ITEM);
        intent.putExtra("DURATION", mMediaPlayer.getDuration());
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        // Switches back to the 100 ms in-app progress broadcasts after the PLAYER_STOP_FOREGROUND
        // broadcast.
        mHandler.post(updateUI);
    }

    private Runnable updateUI = new Runnable() {
        @Override
        public void run() {
            int PROGRESS = mMediaPlayer.getCurrentPosition();
            mIntent.putExtra("PROGRESS", PROGRESS);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(mIntent);
            // Reschedules itself every 100 ms until a removeCallbacksAndMessages call clears the
            // handler.
            mHandler.postDelayed(this, 100L);
        }
    };

    private Runnable updateNotification = new Runnable() {
        @Override
        public void run() {
            int PROGRESS = mMediaPlayer.getCurrentPosition();
            int MAX = mMediaPlayer.getDuration();
            // For example, at 30000 ms into a 120000 ms file the bar is drawn a quarter full.
            mBuilder.setProgress(MAX, PROGRESS, false);
            mBuilder.setContentInfo(Helper.getDuration(PROGRESS));
            mNotificationManager.notify(3, mBuilder.build());
            // Refreshes once per second until the handler is cleared.
            mHandler.postDelayed(updateNotification, 1000L);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;
        isPlaying = false;
        // Callbacks are cleared before the player is released so no loop reads the released
        // player.
        mHandler.removeCallbacksAndMessages(null);
        mMediaPlayer.reset();
        mMediaPlayer.release();
        mAudioManager.abandonAudioFocus(this);
        // Balances the acquire made in onCreate.
        mWakeLock.release();
        Intent intent = new Intent("PLAYER_DESTROYED");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

}
