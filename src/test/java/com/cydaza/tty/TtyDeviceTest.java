/*
 * Tests TtyDevice opening, configuration, writing, reading, waiting and closing on a
 * pseudo-terminal pair that socat creates and links into a temporary folder. Each test gets a new
 * pair: link starts socat and opens end a, each test opens end b in the mode it needs, and unlink
 * closes both ends and stops socat.
 */
package com.cydaza.tty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** TtyDevice on the two ends of a pseudo-terminal pair linked by socat. */
@RunWith(RobolectricTestRunner.class)
public class TtyDeviceTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private Process socat;
	private TtyDevice a;
	private TtyDevice b;

	@Before
	public void link() throws Exception {
		File ta = new File(dir.getRoot(), "ttyA");
		File tb = new File(dir.getRoot(), "ttyB");
		// socat runs on its own, so the link files appear some time after start returns.
		socat = new ProcessBuilder("socat", "pty,rawer,link=" + ta, "pty,rawer,link=" + tb).start();
		// Waits for both links for up to 250 polls of 20 ms, which is 5 seconds. If they never
		// appear, the open below fails the test.
		for (int i = 0; i < 250 && !(ta.exists() && tb.exists()); i++)
			Thread.sleep(20);
		a = new TtyDevice(ta.getPath());
		b = new TtyDevice(tb.getPath());
		// ttyOpen gives a positive value on success. End b stays closed so each test can open it
		// in its own mode.
		assertTrue(a.ttyOpen() > 0);
	}

	@After
	public void unlink() {
		a.ttyClose();
		// b may never have been opened, as in closeDropsTheFd, and the result of closing it is not
		// checked.
		b.ttyClose();
		socat.destroy();
	}

	@Test
	public void bytesWrittenOnOneEndAreReadOnTheOther() {
		b.ttyOpen();
		assertEquals(0, a.ttyInit(TtyDevice.TTY_B115200));
		assertEquals(0, b.ttyInit(TtyDevice.TTY_B115200, true));

		// Offset 6 and length 5 select "world" from "hello world"; the result is the number of
		// bytes written.
		assertEquals(5, a.ttyWrite("hello world".getBytes(), 6, 5));
		assertEquals(1, b.ttySelect());
		byte[] buf = new byte[8];
		// Reads up to 6 bytes into buf starting at index 2. Only the 5 written bytes arrive, so
		// indexes 0, 1 and 7 stay zero.
		assertEquals(5, b.ttyRead(buf, 2, 6));
		assertArrayEquals(new byte[] {0, 0, 'w', 'o', 'r', 'l', 'd', 0}, buf);
	}

	@Test
	public void silenceGivesNothingAndSelectTimesOut() {
		// Opened non-blocking, so a read with nothing waiting returns 0 at once.
		assertTrue(b.ttyOpen(TtyDevice.O_RDWR | TtyDevice.O_NOCTTY | TtyDevice.O_NONBLOCK) > 0);
		assertEquals(0, b.ttyInit(TtyDevice.TTY_B9600));

		assertEquals(0, b.ttyRead(new byte[4]));
		long t = System.currentTimeMillis();
		// The timeout is counted in seconds here: 1 gives a wait of at least 900 ms when no data
		// comes.
		assertEquals(0, b.ttySelectTimeout(1));
		assertTrue(System.currentTimeMillis() - t >= 900);
	}

	@Test
	public void blockReadWaitsAndGathersTheBlock() throws Exception {
		b.ttyOpen();
		assertEquals(0, a.ttyInit(TtyDevice.TTY_B9600));
		// The trailing boolean turns block read on, so ttyReadBlock waits until all 6 bytes of buf
		// have arrived across both writes.
		assertEquals(0, b.ttyInit(TtyDevice.TTY_B9600, 8, 2, 2, true, true));
		Thread writer = new Thread(() -> {
			try {
				Thread.sleep(300);
				a.ttyWrite("abc".getBytes());
				Thread.sleep(100);
				a.ttyWrite("def".getBytes());
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		long t = System.currentTimeMillis();
		writer.start();
		byte[] buf = new byte[6];
		assertEquals(6, b.ttyReadBlock(buf));
		// The first write comes after 300 ms, so a read that returned early would fail here.
		assertTrue(System.currentTimeMillis() - t >= 300);
		assertEquals("abcdef", new String(buf));
		writer.join();
	}

	@Test
	public void badSetupIsRefusedAndKeepsTheState() {
		// The first, valid call sets speed 19200 and block read. Each refused call after it
		// returns -1 and must leave both as they were.
		assertEquals(0, a.ttyInit(TtyDevice.TTY_B19200, true));
		assertEquals(-1, a.ttyInit(TtyDevice.TTY_B9600, 9, 1, 0));
		assertEquals(-1, a.ttyInit(TtyDevice.TTY_B9600, 8, 3, 0));
		assertEquals(-1, a.ttyInit(TtyDevice.TTY_B9600, 8, 1, 3));
		assertEquals(-1, a.ttyInit(-1));
		assertEquals(-1, a.ttyInit(TtyDevice.TTY_B9600, 8, 1, 0, -1, 0));
		assertEquals(TtyDevice.TTY_B19200, a.getSpeed());
		assertTrue(a.isReadBlock());
		// A speed value outside the constants is not refused: the result is positive.
		assertTrue(a.ttyInit(12345) > 0);
	}

	@Test
	public void closeDropsTheFd() {
		// Closing sets the fd to -1. After that, a second close, select and write all return -1.
		assertEquals(0, a.ttyClose());
		assertEquals(-1, a.getFd());
		assertFalse(a.isOpened());
		assertEquals(-1, a.ttyClose());
		assertEquals(-1, a.ttySelect());
		assertEquals(-1, a.ttyWrite(new byte[1]));
	}
}
