/*
 * Records one audio capture, either as raw 16-bit mono PCM through AudioRecord when the extension
 * is ".wav" or as AAC in an MPEG-4 container through MediaRecorder, and then reports the finished
 * file. Calls must run in the order initiate, setOutputFile, start, stop: setOutputFile configures
 * the MediaRecorder that initiate creates, and start uses the files that setOutputFile sets. In
 * the WAV path a background thread streams PCM into a temporary raw file, and stop hands that
 * file, the target file, the buffer size and the rate to IntentServiceSave. In the MPEG-4 path
 * stop calls onSaved directly, and start failures or MediaRecorder errors reach the owner through
 * RecorderCallListener.
 */
package com.example.modernrecorder;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.MediaRecorder.OnErrorListener;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.pelravo.modernrecorderfree.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class RecorderCall implements OnErrorListener{
	protected MediaRecorder mMediaRecorder;
	private AudioRecord mAudioRecorder;
	/**
	 * Minimum AudioRecord buffer in bytes for the chosen rate, mono and 16-bit PCM. It is set only
	 * in the WAV path, reused as the read chunk size, and passed on to the save service.
	 */
	private int BUFFER_SIZE;
	protected final int SAMPLING_RATE;
	/**
	 * mFileOut is the file returned to the caller. mFileRaw is a scratch file named record.raw in
	 * the same directory, used only for WAV, so every WAV recording reuses it.
	 */
	private File mFileRaw, mFileOut;
	/**
	 * Becomes true only after the recorder has actually started, so stop publishes or hands off a
	 * file only for a recording that began.
	 */
	private boolean isRecording = false;
	private final Context context;
	private final int SOURCE;
	private final String EXTENSION;
	private final RecorderCallListener mErrorListener;
	
	public RecorderCall(Context context, String extension, int source,int rate, RecorderCallListener listener) {
		this.context = context;
		EXTENSION = extension;
		SOURCE = source;
		SAMPLING_RATE = rate;
		mErrorListener = listener;
	}
	
	public void initiate() {		
		// Only the exact string ".wav" selects the PCM path; every other extension gets
		// MPEG-4/AAC.
		if(EXTENSION.equals(".wav")) {
			BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLING_RATE,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			mAudioRecorder = new AudioRecord(SOURCE,
					SAMPLING_RATE,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, BUFFER_SIZE);			
		}else{
			mMediaRecorder = new MediaRecorder();
			mMediaRecorder.setAudioSource(SOURCE);
			mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mMediaRecorder.setOnErrorListener(this);
		}
	}
	
	public File setOutputFile(String name){
		SharedPreferences prefs = 
				PreferenceManager.getDefaultSharedPreferences(context);
		final String PATH = Helper.getFilesDirectory(context, prefs).getAbsolutePath();
		mFileOut = Helper.getNewFile(PATH, name, EXTENSION);

		if(EXTENSION.equals(".wav")) {
			mFileRaw = new File(PATH, "record.raw");
		} else {
			// MediaRecorder needs its output path before prepare, which start calls.
			mMediaRecorder.setOutputFile(mFileOut.getAbsolutePath());
		}
		return mFileOut;
	}
	
	public void start(){
		if(EXTENSION.equals(".wav")) {
			try{
				// Recording must begin before the writer thread starts, because the thread's loops
				// run only while the state is RECORDSTATE_RECORDING and would otherwise exit at
				// once.
				mAudioRecorder.startRecording();
				// The writer is a single Thread object, and a Java Thread can be started only
				// once, so a second start on the same instance throws IllegalThreadStateException,
				// which is caught below as a RuntimeException.
				writeAudioDataToFile.start();
				isRecording = true;
			}catch(RuntimeException e){
				e.printStackTrace();
				mErrorListener.onError();
			}
		} else {
			try{		
				mMediaRecorder.prepare();
				mMediaRecorder.start();
				isRecording = true;
			}catch(RuntimeException e){
				e.printStackTrace();
				mErrorListener.onError();
			}catch(IOException e){
				e.printStackTrace();
				mErrorListener.onError();
			}
		}
	}
	
	public void stop(){	
		if(EXTENSION.equals(".wav")) {
			try{
				// Stopping changes the recording state, which ends both writer loops. The join
				// then waits for the raw file to be closed before the recorder is released and the
				// file is handed off.
				mAudioRecorder.stop();
				writeAudioDataToFile.join();
			}catch(RuntimeException e){
				e.printStackTrace();
			}catch(InterruptedException e){
				e.printStackTrace();
			}
			mAudioRecorder.release();
			if(isRecording){
				isRecording = false;
				Intent service = new Intent(context, IntentServiceSave.class);
				service.putExtra("fileRaw", mFileRaw);	
				service.putExtra("fileOut", mFileOut);
				service.putExtra("buffer", BUFFER_SIZE);
				service.putExtra("sampling", SAMPLING_RATE);	
				context.startService(service);
			}
		} else {
			try{
				mMediaRecorder.stop();
			}catch(RuntimeException e){
				e.printStackTrace();
			}
			// reset and release run even when stop threw, so the native recorder is always freed.
			mMediaRecorder.reset();
			mMediaRecorder.release();
			if(isRecording){
				isRecording = false;
				onSaved(context, mFileOut);
			}
		}
	}
	
	// The finished file: RECORDER_STOPPED, and the saved/failed notification when no screen is visible
	public static void onSaved(Context context, File file){
		Intent intent = new Intent("RECORDER_STOPPED");
		intent.putExtra("FILE", file);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		if(!ActivityMain.isVisible && !ActivitySettings.isVisible){
			NotificationManager notificationManager = 
					(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			Intent intentContent = new Intent(context, ActivityMain.class);
			intentContent.setAction("RECORDINGS");
			intentContent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP 
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pendingContent = 
					PendingIntent.getActivity(context, 0,intentContent,
							PendingIntent.FLAG_CANCEL_CURRENT);
			
			// An empty title is used when no file came back, and the same null case selects the
			// failure text below.
			final String NAME = file!=null ? file.getName() : "";
			NotificationCompat.Builder builder = 
					new NotificationCompat.Builder(context);
			builder.setContentIntent(pendingContent);
			builder.setLargeIcon(BitmapFactory.decodeResource(
					context.getResources(),R.drawable.ic_launcher));
			builder.setSmallIcon(R.drawable.ic_stat_save_done);
			builder.setContentTitle(NAME);	
			builder.setContentText(context.getString(
					R.string.recorder_notification_save_complete_subtitle));
			builder.setTicker(context.getString(
					R.string.recorder_notification_save_complete_ticker) 
					+ " "
					+ NAME);
			builder.setAutoCancel(true);

			// Overrides the success text and ticker set above when the file is missing or
			// unreadable, so notification id 5 covers both outcomes.
			if (file == null || !file.exists() || !file.canRead()) {
				builder.setContentText(
						context.getString(
								R.string.recorder_notification_save_failed_subtitle));
				builder.setTicker(context.getString(
						R.string.recorder_notification_save_failed_ticker));
			}
			notificationManager.notify(5, builder.build());
		}
	}
	
	private Thread writeAudioDataToFile = new Thread(new Runnable(){
		public void run(){
			while(mAudioRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING){
				byte writeData[] = new byte[BUFFER_SIZE];
				FileOutputStream out = null;				
				try{
					// A new FileOutputStream truncates record.raw, so data left over from an
					// earlier recording is discarded.
					out = new FileOutputStream(mFileRaw);
				}catch(FileNotFoundException e){
					e.printStackTrace();
				}
				if(out != null){
					while(mAudioRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING){
						// read fills up to BUFFER_SIZE bytes; zero or negative results (errors)
						// are skipped rather than written.
						int r = mAudioRecorder.read(writeData, 0, BUFFER_SIZE);
						if(r > 0){
							try{
								out.write(writeData, 0, r);
							}catch(IOException e){
								e.printStackTrace();
							}
						}
					}
					try{
						out.close();	
					}catch(IOException e){
						e.printStackTrace();
					}					
				}
			}
		}
	});
	
	public interface RecorderCallListener{
		public void onError();
	}

	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
		// MediaRecorder runtime errors are reported through the same listener as start failures.
		mErrorListener.onError();
	}
}
