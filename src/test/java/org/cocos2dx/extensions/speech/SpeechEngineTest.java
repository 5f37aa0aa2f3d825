/*
 * Drives the static record and play calls of SpeechEngineJava on the engine thread, with
 * Robolectric's AudioRecord, MediaPlayer and AudioTrack shadows feeding and capturing the audio.
 * Recording reads from a source whose first two reads are silent. Results appear as engine calls
 * such as onRecordData, changePcmDataToEncAmrAndSave and onRecordSave. Playback plays a .wav file
 * directly, while any other file is first converted into a .wav beside it once, and that .wav is
 * reused afterwards. sInstance is cleared before each test so that no engine state is kept from an
 * earlier test.
 */
package org.cocos2dx.extensions.speech;

import static com.game.GameTestSupport.engineCalls;
import static com.game.GameTestSupport.onEngineThread;
import static com.game.GameTestSupport.waitForEngine;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.os.Looper;

import com.game.GameActivity;
import com.game.GameTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SpeechEngineTest {
	private GameActivity activity;
	private MediaPlayer player;
	/**
	 * volatile because the source provider sets it on the recording thread while waitFor reads it
	 * on the test thread.
	 */
	private volatile AudioRecord mic;

	@Before
	public void setUp() {
		activity = GameTestSupport.launch();
		SpeechEngineJava.sInstance = null;
		// Keeps the most recently created MediaPlayer so that tests can ask whether it is playing.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
		// Every data source reports a 1000 ms duration, which completionReportsPlayEnd relies on.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void tearDown() {
		// The source provider is static shadow state, and clearing it keeps later tests from
		// reading this test's sound.
		ShadowAudioRecord.clearSource();
	}

	/** Records two silent 512-byte reads then sound (bytes of 5), calls endRecord(save) and waits for the mic to be released. */
	private File record(String name, int save) throws Exception {
		File file = new File(activity.getFilesDir(), name);
		int[] reads = {0};
		ShadowAudioRecord.setSourceProvider(record -> {
			mic = record;
			return new ShadowAudioRecord.AudioRecordSource() {
				@Override
				public int readInByteArray(byte[] buf, int off, int size, boolean blocking) {
					// The 5 ms pause per read keeps the worker from spinning and gives endRecord
					// time to land between reads.
					GameTestSupport.sleep(5);
					// reads[0] counts the calls: reads 0 and 1 fill zeros, and every later read
					// fills 5.
					Arrays.fill(buf, off, off + size, (byte) (reads[0]++ < 2 ? 0 : 5));
					return size;
				}
			};
		});
		onEngineThread(() -> assertEquals(0, SpeechEngineJava.static_startRecord(file.getPath())));
		// Waiting for a 512-byte data report before ending ensures that recording has begun.
		waitForEngine("onRecordData 512");
		onEngineThread(() -> assertEquals(0, SpeechEngineJava.static_endRecord(save)));
		// Waiting until the mic is uninitialized means it was released before the test goes on.
		GameTestSupport.waitFor(5000, () -> mic.getState() == AudioRecord.STATE_UNINITIALIZED);
		return file;
	}

	@Test
	public void recordSavesFromFirstSound() throws Exception {
		File file = record("a.amr", 1);
		assertTrue(waitForEngine("changePcmDataToEncAmrAndSave ").endsWith(" " + file.getPath()));
		waitForEngine("onRecordSave " + file.getPath());
		byte[] saved = Files.readAllBytes(file.toPath());
		byte[] sound = new byte[512];
		Arrays.fill(sound, (byte) 5);
		// The saved file starts with 512 bytes of 5, so the two silent reads before the sound were
		// left out.
		assertArrayEquals(sound, Arrays.copyOf(saved, 512));
	}

	@Test
	public void recordEndedWithoutSaveSavesNothing() throws Exception {
		File file = record("b.amr", 0);
		// The pause and the idle give a late save callback a chance to appear before the test
		// checks that none did.
		GameTestSupport.sleep(200);
		GameTestSupport.idle();
		assertFalse(engineCalls().toString(), engineCalls().stream().anyMatch(c -> c.startsWith("onRecordSave")));
		assertFalse(file.exists());
	}

	@Test
	public void endRecordRightAfterStartStopsRecording() throws Exception {
		File file = new File(activity.getFilesDir(), "quick.amr");
		onEngineThread(() -> {
			SpeechEngineJava.static_startRecord(file.getPath());
			SpeechEngineJava.static_endRecord(1);
		});
		// The worker may finish the read it is in; then it must leave the loop, release the mic and end.
		GameTestSupport.waitFor(5000, () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getEnclosingClass() == CCAudioRecorder.class));
	}

	@Test
	public void settingsReadBackAndPauseRestartUnsupported() {
		onEngineThread(() -> {
			SpeechEngineJava.static_setPlayVolume(0.5f);
			SpeechEngineJava.static_setRecordTimeLimit(60);
			assertEquals(0.5f, SpeechEngineJava.static_getPlayVolume(), 0f);
			assertEquals(60, SpeechEngineJava.static_getRecordTimeLimit());
			assertEquals(-1, SpeechEngineJava.static_pauseRecord());
			assertEquals(-1, SpeechEngineJava.static_restartRecord());
			SpeechEngineJava.static_setPlayVolume(1f);
		});
	}

	private File file(String name, byte[] data) throws Exception {
		File file = new File(activity.getFilesDir(), name);
		Files.write(file.toPath(), data);
		return file;
	}

	private int startPlay(File file) {
		// Starts at 99 so that a result never written on the engine thread fails the caller's
		// comparison with 0.
		int[] ret = {99};
		onEngineThread(() -> ret[0] = SpeechEngineJava.static_startPlay(file.getPath()));
		return ret[0];
	}

	@Test
	public void wavPlaysAndSecondStartStopsIt() throws Exception {
		File wav = file("a.wav", new byte[64]);
		assertEquals(0, startPlay(wav));
		assertTrue(player.isPlaying());
		// Starting the file that is already playing stops it and still returns 0.
		assertEquals(0, startPlay(wav));
		assertFalse(player.isPlaying());
	}

	@Test
	public void otherFileIsDecodedOnceThenPlayedAndEndPlayStops() throws Exception {
		File amr = file("x.amr", new byte[64]);
		File wav = new File(amr.getPath() + ".wav");
		assertEquals(0, startPlay(amr));
		// The converted file is named by adding .wav to the source path.
		assertEquals("changeEncAmrToPcmAndSave " + amr + " " + wav, waitForEngine("changeEncAmrToPcmAndSave"));
		// The output is 44 bytes longer than the 64-byte input, which is the size of a standard
		// WAV header.
		assertEquals(44 + 64, wav.length());
		assertTrue(player.isPlaying());
		onEngineThread(() -> assertEquals(0, SpeechEngineJava.static_endPlay()));
		assertFalse(player.isPlaying());

		assertEquals(0, startPlay(amr));
		assertTrue(player.isPlaying());
		// The second play reuses the existing .wav, so the conversion was asked for only once.
		assertEquals(1, engineCalls().stream().filter(c -> c.startsWith("changeEncAmrToPcmAndSave")).count());
	}

	@Test
	public void completionReportsPlayEnd() throws Exception {
		startPlay(file("c.wav", new byte[64]));
		// Advancing 1100 ms passes the 1000 ms duration set in setUp, so the shadow player
		// completes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertFalse(player.isPlaying());
		assertTrue(engineCalls().contains("onPlayEnd"));
	}

	@Test
	public void playPcmAudioWritesFileToTrack() throws Exception {
		byte[] pcm = new byte[1000];
		for (int i = 0; i < pcm.length; i++) {
			// The byte values wrap past 127, giving a pattern whose order the comparison checks.
			pcm[i] = (byte) i;
		}
		ByteArrayOutputStream played = new ByteArrayOutputStream();
		// AudioTrack data can arrive off the test thread, so the writes here and the final read
		// lock the same stream.
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
			synchronized (played) {
				played.write(data, 0, data.length);
			}
		};
		ShadowAudioTrack.addAudioDataListener(listener);
		try {
			new CCAudioPlayer(activity).playPcmAudio(file("p.pcm", pcm).getPath());
			GameTestSupport.waitFor(5000, () -> played.size() >= pcm.length);
			synchronized (played) {
				assertArrayEquals(pcm, played.toByteArray());
			}
		} finally {
			// The listener is static shadow state, so it is removed even when the check fails.
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
	}
}
