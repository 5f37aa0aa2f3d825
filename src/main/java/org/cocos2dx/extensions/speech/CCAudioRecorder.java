/*
 * Captures 8000 Hz mono 16-bit microphone audio on a worker thread and forwards each read,
 * starting with the first non-silent one, to the native engine. After stop(), it hands the
 * accumulated bytes to a save thread that encodes and stores them. startRecord sets isRecording
 * and launches the capture loop; stop clears it, and the loop ends after its current read. Static
 * helpers convert 8-bit or 4000/16000 Hz PCM to 8000 Hz 16-bit and test buffers for all-zero
 * silence.
 */
package org.cocos2dx.extensions.speech;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.miratra.ReadBuffer;

public class CCAudioRecorder implements Handler.Callback {

	private static final String TAG = "AudioRecorder";
	private static int SAMPLE_RATE_IN_HZ = 8000;
	private String path = "";
	/**
	 * volatile because stop() writes it on the caller's thread while the capture thread polls it.
	 */
	volatile boolean isRecording = false;
	int isNeedSave = 1;

	/**
	 * Runs the native encoding and then onRecordSave off the capture thread, so the AudioRecord is
	 * released without waiting for the save; a null array does nothing.
	 */
	class SaveThread extends Thread {
		byte[] data;
		int len;
		String path;

		public SaveThread(byte[] data, int len, String path) {
			this.data = data;
			this.len = len;
			this.path = path;

		}

		public void run() {
			if (data != null) {
				int size = data.length;
				SpeechEngineJava.getInstance().changePcmDataToEncAmrAndSave(data, size, path);
				SpeechEngineJava.getInstance().onRecordSave(path);
			}
		}
	}

	/**
	 * Looper.prepare binds a looper to the constructing thread and throws if that thread already
	 * has one, so construction must happen on a thread without a looper.
	 */
	public CCAudioRecorder() {
		super();
		Looper.prepare();
		this.handler = new Handler(this);

	}

	public void setNeedSave(int bsave) {
		isNeedSave = bsave;
	}

	public int stop() {
		isRecording = false;
		return 0;
	}

	/**
	 * Process pcm data to 8000Hz 16bit pcm.
	 * 
	 * @param data
	 *            PCM data {@link AudioRecord#read(short[], int, int)}.
	 * @param hz
	 *            PCM data sample rate.
	 * @return Return processed data.
	 */
	public static byte[] transform16BitDataTo8000Hz(final byte[] data, final int hz) {
		byte[] rtn = null;
		if (null != data && data.length > 0) {
			// Rates other than 8000, 16000 and 4000 match no case, so rtn stays null, as it does
			// for null or empty data.
			switch (hz) {
			case 8000:// 8000Hz
				rtn = data;
				break;
			case 16000: // 16000Hz
				rtn = new byte[data.length / 2];
				// Keeps every other 16-bit sample: 8 bytes holding samples s0 to s3 become 4 bytes
				// holding s0 and s2.
				for (int i = 0; i < data.length; i += 4) {
					rtn[i / 2] = data[i];
					rtn[i / 2 + 1] = data[i + 1];
				}
				break;
			case 4000: // 4000Hz
				// Writes each sample twice: s0 s1 in 4 bytes become s0 s0 s1 s1 in 8 bytes.
				rtn = new byte[data.length * 2];
				for (int i = 0; i < data.length; i += 2) {
					rtn[i * 2] = data[i];
					rtn[i * 2 + 1] = data[i + 1];

					rtn[i * 2 + 2] = data[i];
					rtn[i * 2 + 3] = data[i + 1];
				}
				break;
			}
		}

		return rtn;
	}

	/**
	 * 8位转16位
	 */
	public static byte[] transform8BitTo16Bit(byte[] data) {
		byte[] rtn = null;

		if (data != null && data.length > 0) {
			rtn = new byte[data.length * 2];

			for (int i = 0; i < data.length; i++) {
				short chd = (short) (data[i] & 0xff);
				// Subtraction binds tighter than the shift, so 0xFF gives 127 << 8 = 0x7F00,
				// stored low byte first as 0x00, 0x7F, while 0x00 gives -32768.
				short ch = (short) (chd - 128 << 8);

				rtn[i * 2] = (byte) (ch & 0xff);
				rtn[i * 2 + 1] = (byte) (((ch & (short) 0xff00) >> 8) & 0x00ff);
			}
		}

		return rtn;
	}

	/**
	 * 转换成8000 数据
	 */
	public static byte[] transformDataTo8000Hz16Bit(byte[] data, int hz, int bit) {
		if (bit == 16) {
			data = transform16BitDataTo8000Hz(data, hz);
		} else if (bit == 8) {
			byte[] byt = transform8BitTo16Bit(data);
			data = transform16BitDataTo8000Hz(byt, hz);
		} else {
			// Any bit depth other than 8 or 16 gives null.
			data = null;
		}
		return data;
	}


	/**
	 * Only exact zero bytes count as silence. length is clamped to data.length, a length of 0 or
	 * less reports silence, and data must not be null.
	 */
	public static boolean isSilence(byte[] data, int length) {

		boolean silence = true;
		if (length > data.length) {
			length = data.length;
		}
		for (int i = 0; i < length; i++) {
			if (data[i] != 0) {
				silence = false;
				break;
			}
		}
		return silence;
	}

	public int startRecord(String path) {

		this.path = path;
		// Set before the thread starts, so an endRecord that comes at once is not lost.
		isRecording = true;
		Thread _th = new Thread() {
			public void run() {

				try {
					_dorun();
				}
				catch(Exception e) {
					Log.d(TAG,"run " + e.getMessage());
					e.printStackTrace();
				}

			}

			private void _dorun() 	{
				//记录最小的buff size
				int minBuffSize = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
				AudioRecord mAudioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE_IN_HZ,
						AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBuffSize);
				final int buffersize = 512;
				byte[] mBuffer = new byte[buffersize];
				try {
					// If the recorder failed to initialize, recording is not started and each read
					// returns a negative error code, which the loop only logs until stop().
					if(mAudioRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
						mAudioRecorder.startRecording();
						int state =  mAudioRecorder.getState();
						Log.d(TAG,"_dorun " +state);
					}  
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
				// Skip leading silent buffers until the first non-silent one
				boolean silence = true;
				ReadBuffer rb = new ReadBuffer();
				while (isRecording) {
					int ret = mAudioRecorder.read(mBuffer, 0, buffersize);
					if (silence && ret > 0) {
						boolean issilence = isSilence(mBuffer, ret);
						if (issilence == false)
							silence = false;
						else
							continue;
					}
					if (ret > 0) {
						rb.readBytes(mBuffer, ret);
						// The next read refills the same mBuffer. The length passed is ret scaled
						// by rate/8000, which equals ret at 8000 Hz.
						SpeechEngineJava.getInstance().onRecordData(mBuffer, SAMPLE_RATE_IN_HZ * ret / 8000, null);
					} else {
						Log.d(TAG, "mAudioRecorder.read " + ret + " bytes");
					}
				}
				// Saves only after stop(), only when asked to, and only if some non-silent data
				// was captured. At 8000 Hz the transform returns the same array.
				byte[] data = rb.getbytesfill();
				int size = data.length;
				if (size > 0 && isNeedSave != 0) {
					byte[] data8000 = transformDataTo8000Hz16Bit(data, SAMPLE_RATE_IN_HZ, 16);
					Thread _sth = new SaveThread(data8000, data8000.length, CCAudioRecorder.this.path);
					_sth.start();
				}
				mAudioRecorder.release();
			}
		};
		_th.start();
		return 0;
	}
	public String getPath() {
		return path;
	}

	private Handler handler;

	@Override 
	public boolean handleMessage(Message msg) {

		switch (msg.what) {
		case 0:

			byte[] buffer = (byte[]) msg.obj;
			SpeechEngineJava.getInstance().onRecordData(buffer, msg.arg1, null);
			break;
		}

		return false;	    
	} 
}
