/*
 * Checks small helpers directly: the hex and int byte conversions, ReadBuffer, CCURLEncoder, the
 * AjaxWait response hand-off, ExitAppUtils and ThreadPoolManager. Each test calls a helper and
 * asserts on the values it returns or on the Android state it changes.
 */
package com.miratra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.sdk.utils.AjaxWait;
import com.sdk.utils.ExitAppUtils;
import com.sdk.utils.ThreadPoolManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

	@Test
	public void hexConversionsPadOddLengthsAndKeepByteOrder() {
		// An odd-length string gains a leading zero, so "abcde" is read as 0a bc de.
		assertArrayEquals(new byte[] {0x0a, (byte) 0xbc, (byte) 0xde}, ByteConverter.hexStringToByte("abcde"));
		assertEquals("0abcde", ByteConverter.byteArrToHexString(new byte[] {0x0a, (byte) 0xbc, (byte) 0xde}));
		byte[] bigEndian = ByteConverter.intToByte4(0x01020304);
		assertEquals(0x01020304, ByteConverter.byte4ToInt(bigEndian));
		// byte4ToInt takes the first byte as most significant and byte4ToIntLowFront takes it as
		// least significant, so the same 01 02 03 04 gives 0x01020304 and 0x04030201.
		assertEquals(0x04030201, ByteConverter.byte4ToIntLowFront(bigEndian));
	}

	@Test
	public void readBufferGrowsAndHandsOutOnlyNewBytes() {
		ReadBuffer buffer = new ReadBuffer();
		byte[] first = new byte[10000];
		first[9999] = 7;
		assertEquals(10000, buffer.readBytes(first, first.length));
		assertArrayEquals(first, buffer.getbytesfill());
		// Only the given length of 2 is taken from the 3-byte array, and getbytesfill returns just
		// those 2 bytes, not the earlier 10000.
		buffer.readBytes(new byte[] {1, 2, 3}, 2);
		assertArrayEquals(new byte[] {1, 2}, buffer.getbytesfill());
		// A 6 MB read is refused as a whole and returns 0, not a partial count.
		assertEquals(0, buffer.readBytes(new byte[6 * 1024 * 1024], 6 * 1024 * 1024));
	}

	@Test
	public void urlEncoderAddsSchemeAndEncodesPathAndQueryValues() {
		assertEquals("http://127.0.0.1:8080/voice/a+b?file=x+y&uid=9",
				CCURLEncoder.encode("127.0.0.1:8080/voice/a b?file=x y&uid=9"));
		// An existing https scheme is kept, and a key with an empty value or with no '=' at all
		// passes through unchanged.
		assertEquals("https://h/p?a=&b&c=1+2", CCURLEncoder.encode("https://h/p?a=&b&c=1 2"));
	}

	@Test
	public void ajaxWaitHandsAResponseToOneRequestAndTimesOut() throws Exception {
		AjaxWait wait = AjaxWait.getInstance();
		wait.received("answer", "42");
		assertEquals("42", wait.request("answer", 500));
		// request takes the stored answer, which leaves nothing for a second caller.
		assertNull(wait.getResponse("answer"));
		try {
			// With no stored answer, the 100 ms wait ends in an exception whose message contains
			// "fail".
			wait.request("answer", 100);
			fail("no answer was stored");
		} catch (Exception expected) {
			assertTrue(expected.getMessage().contains("fail"));
		}
	}

	@Test
	public void exitAppUtilsFinishesLatestThenAll() {
		Activity first = Robolectric.buildActivity(Activity.class).create().get();
		Activity second = Robolectric.buildActivity(Activity.class).create().get();
		ExitAppUtils.getInstance().addActivity(first);
		ExitAppUtils.getInstance().addActivity(second);

		// exitCurrent finishes only the activity added last.
		ExitAppUtils.getInstance().exitCurrent();
		assertTrue(second.isFinishing());
		assertFalse(first.isFinishing());
		ExitAppUtils.getInstance().exit();
		assertTrue(first.isFinishing());
	}

	@Test
	public void threadPoolRunsTasks() throws Exception {
		CountDownLatch done = new CountDownLatch(2);
		ThreadPoolManager.getInstance().addTask(done::countDown);
		ThreadPoolManager.getInstance().addTask(done::countDown);
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}
}
