/*
 * Exercises voice upload and download over HTTP against a local GameServer rooted in a temporary
 * folder. The static calls on SpeechHttpEngineJava return a code at once and report progress to
 * the engine as onUpload and onDownload calls, which the tests wait for. The final onUpload call,
 * at 100, also carries the stored file's URL. MyHttp.uploadAudio is called directly to check the
 * error result, cancelling through the progress listener, and resuming from the offset saved in a
 * .brk file. Voice files hold pseudo-random bytes seeded by their size, so two files of the same
 * size have the same content.
 */
package com.miratra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.game.GameActivity;
import com.game.GameTestSupport;

import gameserver.GameServer;

import org.cocos2dx.extensions.speech.SpeechHttpEngineJava;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class VoiceHttpTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private GameServer server;
	private GameActivity activity;

	@Before
	public void start() throws Exception {
		activity = GameTestSupport.launch();
		server = GameServer.start(0, folder.newFolder("server"));
	}

	@After
	public void stop() {
		server.stop();
	}

	private File voice(String name, int size) throws Exception {
		byte[] data = new byte[size];
		// Seeding with the size makes the bytes the same on every run.
		new Random(size).nextBytes(data);
		File file = new File(activity.getFilesDir(), name);
		Files.write(file.toPath(), data);
		return file;
	}

	@Test
	public void uploadThenDownloadGivesSameBytes() throws Exception {
		File src = voice("up.amr", 150000);
		// A result of 0 only means the upload was started; the outcome arrives through engine
		// calls.
		assertEquals(0, SpeechHttpEngineJava.static_upload(src.getPath(), server.url() + "voice/upload?uid=9", 5000));
		String done = GameTestSupport.waitForEngine("onUpload " + src + " 100 ");
		assertTrue(GameTestSupport.engineCalls().contains("onUpload " + src + " 0 "));
		// The text after the last space of the final call is the URL to fetch the stored file
		// from.
		String url = done.substring(done.lastIndexOf(' ') + 1);

		File dst = new File(activity.getFilesDir(), "down.amr");
		// Filling the target with 200000 zero bytes, more than the 150000 uploaded, makes the
		// equality check also prove that the old content is replaced and the file is cut to the
		// new length.
		Files.write(dst.toPath(), new byte[200000]);
		assertEquals(0, SpeechHttpEngineJava.static_download(dst.getPath(), url, 5000));
		GameTestSupport.waitForEngine("onDownload " + dst + " 100");
		assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(dst.toPath()));
	}

	@Test
	public void emptyArgumentsAndUnreachableServer() throws Exception {
		// An empty path gives -1005 and an empty URL gives -1006, both returned directly.
		assertEquals(-1005, SpeechHttpEngineJava.static_upload("", server.url() + "voice/upload", 5000));
		assertEquals(-1006, SpeechHttpEngineJava.static_upload(voice("a.amr", 10).getPath(), "", 5000));
		// A chunk answered with an error page is not counted as sent.
		assertEquals("1104,", MyHttp.uploadAudio(server.url() + "voice/missing", true,
				new HttpUploadInfo(voice("b.amr", 100).getPath()), null, 5000));

		int closedPort;
		// Binding port 0 and then closing the socket leaves a port number with nothing listening
		// on it.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		File dst = new File(activity.getFilesDir(), "none.amr");
		SpeechHttpEngineJava.static_download(dst.getPath(), "http://127.0.0.1:" + closedPort + "/voice/download?file=x", 2000);
		// A refused connection and a file missing on the server both end with progress -1.
		assertEquals("onDownload " + dst + " -1", GameTestSupport.waitForEngine("onDownload " + dst));
		File missing = new File(activity.getFilesDir(), "missing.amr");
		SpeechHttpEngineJava.static_download(missing.getPath(), server.url() + "voice/download?file=nothing", 2000);
		assertEquals("onDownload " + missing + " -1", GameTestSupport.waitForEngine("onDownload " + missing));
	}

	@Test
	public void cancelledUploadResumesFromSavedOffset() throws Exception {
		File src = voice("resume.amr", 150000);
		HttpUploadInfo info = new HttpUploadInfo(src.getPath());
		File brk = new File(src.getPath() + ".brk");

		// The listener gets the bytes sent so far, and returning false stops the upload. Here it
		// lets the call at 0 pass and stops at the next one, so one 65536-byte chunk is sent and
		// "1104," is returned.
		String first = MyHttp.uploadAudio(server.url() + "voice/upload", true, info, (cur, total) -> cur == 0, 5000);
		assertEquals("1104,", first);
		assertEquals("65536", new MapFile(brk.getPath()).getValue("rangestart"));
		// MapFile reads the offset back, yet the raw file does not hold the key as plain text.
		assertFalse(new String(Files.readAllBytes(brk.toPath()), StandardCharsets.UTF_8).contains("rangestart"));

		List<Integer> offsets = new ArrayList<Integer>();
		String last = MyHttp.uploadAudio(server.url() + "voice/upload", true, info, (cur, total) -> offsets.add(cur), 5000);
		// The resumed upload reports the saved 65536 as its first offset, not 0.
		assertEquals(65536, (int) offsets.get(0));
		assertFalse(brk.exists());
		assertEquals(0, new JSONObject(last).getInt("code"));
		// The server keeps the upload under voice/, named by getVoiceDataMD5 of the source file.
		File stored = new File(folder.getRoot(), "server/voice/" + FileMgr.getVoiceDataMD5(src.getPath()));
		assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(stored.toPath()));
	}

	@Test
	public void voiceMd5IsTheMiddleOfTheFileMd5() throws Exception {
		File file = new File(activity.getFilesDir(), "hello.txt");
		Files.write(file.toPath(), "hello".getBytes(StandardCharsets.UTF_8));

		// A fixed 5-byte input pins the exact value that getVoiceDataMD5 returns.
		assertEquals("4b2a76b9719d9110", FileMgr.getVoiceDataMD5(file.getPath()));
	}
}
