package com.game;

import gameserver.GameServer;

import org.cocos2dx.extensions.speech.SpeechHttpEngineJava;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the game under Robolectric (its host here) beside the game server stand-in, logs in
 * through the SDK, uploads a voice file and prints what the engine was told. Not a test: the
 * README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

	@Test
	public void run() throws Exception {
		File root = new File("target/server-files");
		root.mkdirs();
		GameServer server = GameServer.start(0, root);
		try {
			GameActivity activity = GameTestSupport.launch();
			GameActivity.initSDK("{}");
			System.out.println("login result: " + GameActivity.loginResultSDK());

			File voice = new File(activity.getFilesDir(), "hello.amr");
			FileOutputStream out = new FileOutputStream(voice);
			out.write("a voice message".getBytes("UTF-8"));
			out.close();
			SpeechHttpEngineJava.static_upload(voice.getPath(), server.url() + "voice/upload", 5000);
			GameTestSupport.waitForEngine("onUpload " + voice.getPath() + " 100");

			for (String call : GameTestSupport.engineCalls()) {
				System.out.println("engine: " + call);
			}
		} finally {
			server.stop();
		}
	}
}
