/*
 * A call recorder that also carries a bitrate: after the base initiate, it sets the bitrate and
 * sampling rate on the MediaRecorder, but only when the base created one.
 */
package com.example.modernrecorder;

import android.content.Context;

public class Recorder extends RecorderCall {
	// FIELDS
	private final int BIT_RATE;

	public Recorder(Context context, String extension, int source, int bitrate, int samplingRate, RecorderListener listener) {
		super(context, extension, source, samplingRate, listener);
		BIT_RATE = bitrate;
	}

	@Override
	public void initiate() {
		super.initiate();

		// MP4: the encoder gets the bitrate and sampling rate too
		if (mMediaRecorder != null) {
			mMediaRecorder.setAudioEncodingBitRate(BIT_RATE);
			mMediaRecorder.setAudioSamplingRate(SAMPLING_RATE);
		}
	}

	public interface RecorderListener extends RecorderCallListener {
	}
}
