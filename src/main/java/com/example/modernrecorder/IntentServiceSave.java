/*
 * Converts a raw 16-bit mono PCM file into a WAV file on the IntentService's worker thread.
 * onHandleIntent takes the source, target, copy-buffer size and sampling rate from the intent. It
 * writes the 44-byte header from getHeader and then copies the raw bytes after it. On success the
 * raw file is deleted; on an IOException the partial WAV is deleted and the raw file is kept. In
 * both cases isRunning is cleared and RecorderCall.onSaved receives the target.
 */
package com.example.modernrecorder;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class IntentServiceSave extends IntentService {
	// VARIABLES
	public static boolean isRunning = false;
	public static String FILE_NAME;

	public IntentServiceSave() {
		super("ServiceSave");
	}

	// Writes the raw 16-bit mono PCM of the recorder as a WAV file
	@Override
	protected void onHandleIntent(Intent intent) {
		File fileRaw = (File) intent.getSerializableExtra("fileRaw");
		File fileOut = (File) intent.getSerializableExtra("fileOut");
		int buffer = intent.getIntExtra("buffer", 4096);
		int sampling = intent.getIntExtra("sampling", 44100);

		FILE_NAME = fileOut.getName();
		isRunning = true;

		try {
			FileInputStream in = new FileInputStream(fileRaw);
			try {
				FileOutputStream out = new FileOutputStream(fileOut);
				try {
					// The sizes come from the raw file's length, read before copying, so 8 raw
					// bytes give a RIFF size of 44 and a data size of 8.
					out.write(getHeader(fileRaw.length(), sampling));
					byte[] data = new byte[buffer];
					int read;
					while ((read = in.read(data)) != -1) {
						out.write(data, 0, read);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			fileRaw.delete();
		} catch (IOException e) {
			e.printStackTrace();
			fileOut.delete();
		}

		isRunning = false;

		RecorderCall.onSaved(this, fileOut);
	}

	// RIFF header of a 16-bit mono PCM WAV file
	public static byte[] getHeader(long dataSize, int sampling) {
		ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		header.put("RIFF".getBytes()).putInt((int) (36 + dataSize)).put("WAVE".getBytes());
		header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1);
		// Byte rate is sampling times 2 and block align is 2, because each frame is one 2-byte
		// sample; 8000 Hz gives 16000 bytes per second.
		header.putInt(sampling).putInt(sampling * 2).putShort((short) 2).putShort((short) 16);
		header.put("data".getBytes()).putInt((int) dataSize);
		return header.array();
	}
}
