/*
 * Sends a string from one TtyDevice to another and back, over a pseudo-terminal pair that socat
 * links to two paths in a temporary folder. Both ends are opened and initialised with TTY_B115200
 * before any data moves. A writes, B reads and echoes, and A reads the echo. Socat is stopped and
 * waited for after both devices are closed.
 */
package com.cydaza.tty;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Two TtyDevices on a socat pseudo-terminal pair exchange the text given as -Dtext=... */
@RunWith(RobolectricTestRunner.class)
public class TtyExample {

	@Test
	public void exchange() throws Exception {
		byte[] text = System.getProperty("text", "hello").getBytes(StandardCharsets.UTF_8);

		// The host's part: a linked pseudo-terminal pair.
		File dir = Files.createTempDirectory("tty").toFile();
		File ta = new File(dir, "ttyA");
		File tb = new File(dir, "ttyB");
		Process socat = new ProcessBuilder("socat", "pty,rawer,link=" + ta, "pty,rawer,link=" + tb).start();
		// socat creates the links on its own schedule, so the test polls every 20 ms until both
		// exist, with no time limit.
		while (!(ta.exists() && tb.exists()))
			Thread.sleep(20);

		TtyDevice a = new TtyDevice(ta.getPath());
		TtyDevice b = new TtyDevice(tb.getPath());
		System.out.println("opened " + a.getName() + " fd " + a.ttyOpen() + ", " + b.getName() + " fd " + b.ttyOpen());
		System.out.println("init " + a.ttyInit(TtyDevice.TTY_B115200, true) + " " + b.ttyInit(TtyDevice.TTY_B115200, true));

		byte[] buf = new byte[text.length];
		System.out.println("A wrote " + a.ttyWrite(text));
		int n = b.ttyReadBlock(buf);
		System.out.println("B read " + n + ": " + new String(buf, 0, n, StandardCharsets.UTF_8));
		// Echoes back only the n bytes that B actually received.
		System.out.println("B wrote " + b.ttyWrite(buf, n));
		System.out.println("A select " + a.ttySelectTimeout(1));
		n = a.ttyReadBlock(buf);
		System.out.println("A read " + n + ": " + new String(buf, 0, n, StandardCharsets.UTF_8));
		System.out.println("closed " + a.ttyClose() + " " + b.ttyClose());
		socat.destroy();
		socat.waitFor();
		dir.delete();
	}
}
