/*
 * Wraps one streaming AudioTrack: the constructor only keeps the format, init builds the track
 * with the platform's minimum buffer and starts it, playAudioTrack then feeds PCM bytes, and
 * release stops and frees it.
 */
package org.cocos2dx.extensions.speech;

import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Streams PCM data to the speaker.
 */
public class MyAudioTrack {
	private int mSampleRate;
	private int mChannelConfig;
	private int mAudioFormat;
	private AudioTrack mAudioTrack;

	public MyAudioTrack(int sampleRate, int channelConfig, int audioFormat) {
		mSampleRate = sampleRate;
		mChannelConfig = channelConfig;
		mAudioFormat = audioFormat;
	}

	/**
	 * Must run before the other methods, since mAudioTrack stays null until here.
	 */
	public void init() {
		int bufferSize = AudioTrack.getMinBufferSize(mSampleRate, mChannelConfig, mAudioFormat);
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate, mChannelConfig,
				mAudioFormat, bufferSize, AudioTrack.MODE_STREAM);
		mAudioTrack.play();
	}

	public void setVolume(float volume) {
		mAudioTrack.setVolume(volume);
	}

	public void playAudioTrack(byte[] data, int offset, int length) {
		mAudioTrack.write(data, offset, length);
	}

	public void release() {
		mAudioTrack.stop();
		mAudioTrack.release();
	}
}
