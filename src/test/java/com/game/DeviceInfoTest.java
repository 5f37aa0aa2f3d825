/*
 * Robolectric tests of MyDeviceInfo. One checks that values land encrypted in "share_data" and
 * which writes may replace earlier ones; the other runs downloadIdentifier against a local
 * GameServer and a closed port, and checks the broadcast for success, a wrong password and a
 * failed connection.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import gameserver.GameServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
	private static final String LOGIN = "GameAccount/api/anonymityLogin.php?";
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Filled by the receiver registered in the second test; download reads the first intent that
	 * arrives after its call.
	 */
	private final List<Intent> answers = new ArrayList<Intent>();

	@Test
	public void valuesAreStoredEncryptedUnderHashedKeys() {
		Context context = GameTestSupport.launch();
		MyDeviceInfo.setKeyConfig("k3y-8byt", "iv-8byte");

		assertTrue(MyDeviceInfo.setValue(context, "server", "s1", true));
		assertEquals("s1", MyDeviceInfo.getValue(context, "server"));
		// Reads the raw entry under a fixed 32-hex-digit key, which must hold text that is neither
		// empty nor the plain value.
		String stored = context.getSharedPreferences("share_data", Context.MODE_PRIVATE)
				.getString("cf1e8c14e54505f60aa10ceb8d5d8ab3", "");
		assertFalse(stored.isEmpty() || stored.contains("s1"));
		// With false an existing value is kept and the call reports false.
		assertFalse(MyDeviceInfo.setValue(context, "server", "s2", false));
		assertEquals("s1", MyDeviceInfo.getValue(context, "server"));
		// This key is refused even with overwrite on.
		assertFalse(MyDeviceInfo.setValue(context, "com.gzzhongw.groupAKDevice", "x", true));

		MyDeviceInfo.setIdentifier(context, "id1");
		// A second identifier without the flag leaves the first in place; the three-argument form
		// with true replaces it.
		MyDeviceInfo.setIdentifier(context, "id2");
		assertEquals("id1", MyDeviceInfo.getIdentifier(context));
		MyDeviceInfo.setIdentifier(context, "id2", true);
		assertEquals("id2", MyDeviceInfo.getIdentifier(context));
	}

	/** Runs downloadIdentifier and waits for the broadcast it ends with. */
	private Intent download(Context context) throws Exception {
		int before = answers.size();
		MyDeviceInfo.downloadIdentifier(context);
		// Each poll runs the main looper so the broadcast is delivered; 15 seconds without one
		// fails the test.
		GameTestSupport.waitFor(15000, () -> {
			GameTestSupport.idle();
			return answers.size() != before;
		});
		return answers.get(before);
	}

	@Test
	public void downloadIdentifierBroadcastsAccountOrError() throws Exception {
		Context context = GameTestSupport.launch();
		// Registered before any download so the first broadcast is not missed.
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				answers.add(intent);
			}
		}, new IntentFilter(MyDeviceInfo.ACTION_DEVICEINFO_GET));
		GameServer server = GameServer.start(0, folder.getRoot());
		try {
			// Wi-Fi gives the fixed placeholder 02:00:00:00:00:00, which is no device's own MAC.
			MyDeviceInfo.setURL(server.url() + LOGIN, "secret");
			assertFalse(String.valueOf(download(context).getStringExtra(MyDeviceInfo.MSG)).startsWith("guest_020000000000"));

			WifiInfo wifi = ShadowWifiInfo.newInstance();
			shadowOf(wifi).setMacAddress("aa:bb:cc:dd:ee:01");
			shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
			MyDeviceInfo.setURL(server.url() + LOGIN, "secret");
			Intent ok = download(context);
			// -9 is only the fallback when the extra is missing; success sends 0.
			assertEquals(0, ok.getIntExtra(MyDeviceInfo.CODE, -9));
			// The account is "guest_" plus the MAC without colons, then "##" and the password:
			// aa:bb:cc:dd:ee:01 with "secret" gives guest_aabbccddee01##secret.
			assertEquals("guest_aabbccddee01##secret", ok.getStringExtra(MyDeviceInfo.MSG));

			MyDeviceInfo.setURL(server.url() + LOGIN, "other");
			Intent refused = download(context);
			assertEquals(2, refused.getIntExtra(MyDeviceInfo.CODE, -9));
			assertEquals("wrong password", refused.getStringExtra(MyDeviceInfo.MSG));
		} finally {
			server.stop();
		}

		int closedPort;
		// Opening and closing a socket yields a port with nothing listening, so the connection is
		// refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		MyDeviceInfo.setURL("http://127.0.0.1:" + closedPort + "/" + LOGIN, null);
		Intent failed = download(context);
		// A failed connection reports -100000 and names the app's package.
		assertEquals(-100000, failed.getIntExtra(MyDeviceInfo.CODE, -9));
		assertEquals(context.getPackageName(), failed.getStringExtra(MyDeviceInfo.APP_PACKET_NAME));
	}
}
