/*
 * Static helpers for the recorder code: they resolve and prepare the recordings folder, list
 * finished recordings, pick a free file name, format names, durations and sizes, and turn the
 * stored setting indexes into file suffixes and MediaRecorder parameters. The index tables match
 * the summaries FragmentSettings shows.
 */
package com.example.modernrecorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class Helper {
	
	public static final String FOLDER_NAME = "Modern Recorder";
	public static final String NO_MEDIA = ".nomedia";
	
	public static File getFilesDirectory(Context c, SharedPreferences p) {
		// The default folder sits on external storage when it is mounted, otherwise under the
		// app's internal files directory.
		File DEFAULT = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? 
				new File(Environment.getExternalStorageDirectory().getPath(), FOLDER_NAME) : new File(c.getFilesDir(), FOLDER_NAME);
		File CUSTOM = new File(p.getString("PATH", DEFAULT.getAbsolutePath()));
		// A stored PATH is used only while it is writable; canWrite is false for a path that does
		// not exist, so that case also falls back to the default.
		File DIRECTORY = CUSTOM.canWrite() ? CUSTOM : DEFAULT; 
		// mkdirs and createNewFile leave existing entries alone; the empty .nomedia file tells the
		// media scanner to skip this folder.
		DIRECTORY.mkdirs();
		File NOMEDIA = new File(DIRECTORY.getAbsolutePath(), NO_MEDIA);
		try {
			NOMEDIA.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return DIRECTORY;
	}
	
	public static ArrayList<ModelFile> getListFiles(File dir) {
		ArrayList<ModelFile> array = new ArrayList<ModelFile>();
		File[] childs = dir.listFiles();
		if(childs!=null){
			for(File f : childs){
				String name = f.getName();
				// Skip files that are still being written
				if( (ServiceRecorder.isRunning && ServiceRecorder.FILE_NAME.equals(name))
						|| (ServiceCall.isRunning && ServiceCall.FILE_NAME.equals(name))
						|| (IntentServiceSave.isRunning && IntentServiceSave.FILE_NAME.equals(name)) ){}
				else if(name.endsWith(".3gp") || name.endsWith(".wav") || name.endsWith(".mp4")){
					// Only the .3gp, .wav and .mp4 suffixes are listed, matched case-sensitively;
					// listFiles returns null when dir is not a readable folder, which yields an
					// empty list.
					array.add(new ModelFile(f));
				} 
			}
		}
		return array;
	}
	
	public static File getNewFile(String folder, String name, String extension) {
		File file = new File(folder, name+extension);
		int i=1;
		// With rec.mp4 taken this tries rec (1).mp4, then rec (2).mp4, until a name is free;
		// extension must include its dot.
		while(file.exists()) {
			file = new File(folder, name+" ("+String.valueOf(i)+")"+extension);
			i++;
		}
		return file;
	}
	
	@SuppressLint("SimpleDateFormat")
	public static String getDefaultName() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		return sdf.format(new Date());
	}
	
	@SuppressLint("DefaultLocale")
	public static String getDuration(int duration) {
		// 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, shown as 2:05; minutes are not
		// capped, so 3725000 ms shows 62:05.
		return String.format("%d:%02d", 
				TimeUnit.MILLISECONDS.toMinutes(duration),
			    TimeUnit.MILLISECONDS.toSeconds(duration) - 
			    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))
			    );
	}
	
	public static String getExtension(SharedPreferences preferences) {
		return preferences.getInt("EXTENSION", 0)==0 ? ".mp4" : ".wav";
	}
	
	@SuppressLint("InlinedApi")
	public static int getSource(SharedPreferences preferences) {
		return preferences.getInt("SOURCE", 0)==0 ? MediaRecorder.AudioSource.DEFAULT : // Default
			preferences.getInt("SOURCE", 0)==1 ? MediaRecorder.AudioSource.MIC : // Mic
			preferences.getInt("SOURCE", 0)==2 ? MediaRecorder.AudioSource.CAMCORDER : // Camcorder
			MediaRecorder.AudioSource.VOICE_RECOGNITION; // Tuned for voice recognition
	}
	
	@SuppressLint("InlinedApi")
	public static int getCallSource(SharedPreferences preferences) {
		return preferences.getInt("CALL_SOURCE", 0)==0 ? MediaRecorder.AudioSource.MIC // Single channel
				 : MediaRecorder.AudioSource.VOICE_CALL; // Both channels
	}
	
	public static int getBitrate(SharedPreferences preferences) {
		// Index 3, the default, gives 128000, and any value outside 0 to 5 gives 320000.
		return preferences.getInt("BITRATE", 3)==0 ? 32000 :
			preferences.getInt("BITRATE", 3)==1 ? 64000 :
			preferences.getInt("BITRATE", 3)==2 ? 96000 :
			preferences.getInt("BITRATE", 3)==3 ? 128000 :
			preferences.getInt("BITRATE", 3)==4 ? 192000 :
			preferences.getInt("BITRATE", 3)==5 ? 256000 : 320000;
	}
	
	public static int getSamplingRate(SharedPreferences preferences) {
		return preferences.getInt("SAMPLING", 2)==0 ? 8000 :
			preferences.getInt("SAMPLING", 2)==1 ? 16000 : 44100;
	}
	
	@SuppressLint("DefaultLocale")
	public static String getSize(long size) {
		// Units step by 1024: 1536 bytes shows 1.50 kB, and once MB reaches 1024 the GB form is
		// used; the default locale picks the decimal separator.
		double kB = size / 1024.0;
		double MB = kB / 1024;
		double GB = MB / 1024;
		return MB >= 1024 ? String.format("%.2f", GB)+" GB" :
					kB >= 1024 ? String.format("%.2f", MB)+" MB" :
					String.format("%.2f", kB)+" kB";
	}

}
