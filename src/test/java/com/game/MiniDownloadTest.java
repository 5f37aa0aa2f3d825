/*
 * Drives the mini download through GameActivity against a local GameServer that serves files from
 * a temporary web folder, and downloads land in a temporary save folder. Each test writes a list
 * file whose lines pair a name with the first 8 hex digits of the served file's MD5, starts the
 * download, then checks the saved files, the engine calls or the worker threads. A bare name such
 * as "a" is served and saved at mini/a, while a name with a slash such as img/b.png keeps its own
 * path. Setup registers plenty of external storage, so only the storage test fails the space
 * check.
 */
package com.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.miratra.CCMD5;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MiniDownloadTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private GameServer server;
	private File web;
	private File save;

	@Before
	public void setUp() throws Exception {
		GameTestSupport.launch();
		// 50000 available blocks at Robolectric's default 4096-byte block size come to about 200
		// MB, so the space check passes unless a test registers smaller stats.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		web = tmp.newFolder("web");
		save = tmp.newFolder("save");
		// Port 0 lets the server take any free port, and server.url() gives the matching base for
		// the list to download from.
		server = GameServer.start(0, web);
	}

	/** The workers and GameActivity.downloadService outlive the test. */
	@After
	public void tearDown() {
		// The download is stopped before the server so that no worker carries over into the next
		// test.
		GameActivity.stopMiniDownload();
		server.stop();
	}

	/** Puts body on the server at path; gives the list's md5 prefix for it. */
	private String serve(String path, String body) throws Exception {
		File f = new File(web, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), body.getBytes());
		// Eight hex digits is the width every list line uses, including the 00000000 entries that
		// match no served file.
		return CCMD5.getFileMD5(f).substring(0, 8);
	}

	private boolean start(String... lines) throws Exception {
		File list = new File(save, "dlfiles.lst");
		// The list is the header "ver1.0", then the line count, then one name:hash line each, each
		// ending in a newline.
		Files.write(list.toPath(), ("ver1.0\n" + lines.length + "\n" + String.join("\n", lines) + "\n").getBytes());
		return GameActivity.startMiniDownload(2, list.getPath(), server.url(), save.getPath() + "/", 1);
	}

	@Test
	public void listedFilesLandInPlaceAndBadHashLeavesNothing() throws Exception {
		serve("mini/bad", "bad");
		// Names are taken from the list's tail by the one worker a short list gets: "bad" goes first.
		assertTrue(start("a:" + serve("mini/a", "AAA"), "img/b.png:" + serve("img/b.png", "PNG"), "bad:00000000"));
		File a = new File(save, "mini/a");
		File b = new File(save, "img/b.png");
		// The wait covers only a and b; bad is handled first, so its outcome is settled by the
		// time both good files exist.
		GameTestSupport.waitFor(15000, () -> a.exists() && b.exists());

		assertArrayEquals("AAA".getBytes(), Files.readAllBytes(a.toPath()));
		assertArrayEquals("PNG".getBytes(), Files.readAllBytes(b.toPath()));
		assertFalse(new File(save, "mini/bad").exists());
		assertFalse(new File(save, "mini/bad.df").exists());
	}

	@Test
	public void imageRequestIsReportedAtOnceWhenOnDiskElseOnceDownloaded() throws Exception {
		// mini/7 already exists locally, so its request needs no fetch; mini/42 exists only on the
		// server.
		new File(save, "mini").mkdir();
		Files.write(new File(save, "mini/7").toPath(), "old".getBytes());
		assertTrue(start("42:" + serve("mini/42", "face")));

		GameActivity.addAImageDownload(7, "old.png", false);
		// Idling the main looper is enough for the on-disk case, while the downloaded case has to
		// wait for the engine call.
		GameTestSupport.idle();
		assertTrue(GameTestSupport.engineCalls().contains("nativeDownloadAImage old.png"));

		GameActivity.addAImageDownload(42, "new.png", true);
		GameTestSupport.waitForEngine("nativeDownloadAImage new.png");
		assertArrayEquals("face".getBytes(), Files.readAllBytes(new File(save, "mini/42").toPath()));
	}

	@Test
	public void tooLittleStorageStartsNothing() throws Exception {
		// 10 free blocks of 4 KB, under the 1 MB asked for.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10);

		assertFalse(start("a:" + serve("mini/a", "A")));
		assertFalse(new File(save, "mini").exists());
	}

	/** Threads started since before and now running the service's tasks. */
	private static List<Thread> tasks(Set<Thread> before) {
		List<Thread> found = new ArrayList<Thread>();
		Thread.getAllStackTraces().forEach((t, stack) -> {
			// The snapshot leaves out threads that existed before the start, and a match anywhere
			// in the stack catches both the workers and the looper thread.
			if (!before.contains(t) && Arrays.toString(stack).contains("MyDownloadService")) {
				found.add(t);
			}
		});
		return found;
	}

	@Test
	public void stopEndsWorkersAndLooperThread() throws Exception {
		// Over 20 names: two workers plus the looper thread.
		String[] lines = new String[21];
		for (int i = 0; i < lines.length; i++) {
			lines[i] = "n" + i + ":00000000";
		}
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		assertTrue(start(lines));
		// The wait requires exactly 3 so that the list taken next holds every thread the stop has
		// to end.
		GameTestSupport.waitFor(15000, () -> tasks(before).size() == 3);
		List<Thread> threads = tasks(before);

		GameActivity.stopMiniDownload();
		for (Thread t : threads) {
			// Each join is bounded at 5 s, and the assertion names any thread still alive
			// afterwards.
			t.join(5000);
			assertFalse(t.getName(), t.isAlive());
		}
	}
}
