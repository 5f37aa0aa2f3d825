/*
 * Plays voice files through one MediaPlayer and raw 8000 Hz PCM through a separate track, pausing
 * the platform music app while a file plays. playAudio broadcasts a pause, remembers the path,
 * then prepares and starts the player. Completion, endPlay, a repeat call for the same path or a
 * load failure each lead to continuePlay, which resumes music only if pause found it active. The
 * shared static volume is applied to each new playback and to the live player.
 */
package org.cocos2dx.extensions.speech;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CCAudioPlayer {

	private MediaPlayer m_player;
	private AudioManager m_amgr;
	Activity m_act;
	/**
	 * Set by pause only when music was active and cleared by continuePlay, so music is resumed at
	 * most once per pause.
	 */
	private boolean flagIsPause;
	private boolean isPlayAll;
	private String currentPath = "";
	/**
	 * Static, so every instance shares it and it carries over between playbacks; setVolume and
	 * playAudio both read it.
	 */
	private static float m_volume = 1.0f;

	public CCAudioPlayer(Activity act) {
		m_act = act;
		m_player = new MediaPlayer();
		m_amgr = (AudioManager) act.getSystemService(Context.AUDIO_SERVICE);
		m_amgr.setMode(AudioManager.MODE_NORMAL);
		initListener();
	}

	private void initListener() {

	}

	/**
	 * Returns 0 when playback starts or on the same-path toggle. It returns -1, -2 or -3 when
	 * loading throws IllegalArgumentException, IllegalStateException or IOException, and each
	 * failure resumes paused music first.
	 */
	public int playAudio(String path) {
		int result = 0;
		if (isPlaying()) {
			m_player.stop();
			// Playing the same file again acts as a toggle: stop and return
			if (currentPath.equals(path)) {
				currentPath = "";
				continuePlay();
				return result;
			}
		}
		pause();
		currentPath = path;
		// reset puts the player back in the idle state that setDataSource needs, whatever state
		// the previous playback left it in.
		m_player.reset();

		try {
			File tmp = new File(path);
			FileInputStream fis = new FileInputStream(tmp);
			m_player.setDataSource(fis.getFD());
			fis.close();
			m_player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					SpeechEngineJava.getInstance().onPlayEnd();
					continuePlay();
					currentPath = "";
				}
			});
			m_player.prepare();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			continuePlay();
			return -1;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			continuePlay();
			return -2;
		} catch (IOException e) {
			e.printStackTrace();
			continuePlay();
			return -3;
		}

		m_player.setVolume(m_volume, m_volume);
		m_player.start();

		return result;
	}

	public void endPlay() {
		if (isPlaying()) {
			m_player.stop();
			currentPath = "";
			continuePlay();
		}
	}

	public void continuePlay() {
		if (flagIsPause) {
			// Resume the system music player that was paused before playback
			Intent intent = new Intent("com.android.music.musicservicecommand");
			intent.putExtra("command", "togglepause");
			flagIsPause = false;
			if (m_act != null)
				m_act.sendBroadcast(intent);
		}
	}

	private void pause() {
		Intent intent = new Intent("com.android.music.musicservicecommand");
		intent.putExtra("command", "pause");
		if (m_amgr.isMusicActive()) {
			flagIsPause = true;
		}
		if (m_act != null)
			m_act.sendBroadcast(intent);
	}

	public boolean isPlayingAll() {
		return isPlayAll;
	}

	public boolean isPlaying() {
		return m_player.isPlaying();
	}

	public void setVolume(float volume) {
		m_volume = volume;
		if (m_player != null)
			m_player.setVolume(m_volume, m_volume);
	}

	/**
	 * Starts a new thread on each call and returns at once. The thread streams the file 640 bytes
	 * at a time, which is 320 16-bit samples or 40 ms at 8000 Hz mono, and releases the track in
	 * finally even when the file cannot be opened or read.
	 */
	public void playPcmAudio(String filePath) {
		MyAudioTrack audioTrack = new MyAudioTrack(8000, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		audioTrack.init();
		audioTrack.setVolume(m_volume);
		// FileInputStream字节流读取文件
		Thread _th = new Thread() {

			@Override
			public void run() {
				try (FileInputStream fis = new FileInputStream(new File(filePath))) {
					byte[] buffer = new byte[640];
					int ret = 0;
					while ((ret = fis.read(buffer)) > 0) {
						audioTrack.playAudioTrack(buffer, 0, ret);
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					audioTrack.release();
				}
			}

		};
		_th.start();

	}
}
