/*
 * Checks, under Robolectric, that GhLogger appends one line per call to a file named after the tag
 * under external storage, that each line starts with a millisecond time stamp, and that byte
 * arrays are written as hex.
 */
package ru.quaralix.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GhLoggerTest {

    private static List<String> lines(String path) throws Exception {
        return Files.readAllLines(new File(Environment.getExternalStorageDirectory(), path).toPath());
    }

    @Test
    public void logAppendsTimedLinesUnderExternalStorage() throws Exception {
        GhLogger.log("t", "hello");
        // The bytes 0A, FF, 00 and 7F cover a leading zero, a negative byte and zero, so each one
        // must come out as two uppercase hex digits.
        GhLogger.baLog("t", new byte[] {0x0A, (byte) 0xFF, 0, 0x7F});
        List<String> lines = lines("log_java_t.txt");
        assertEquals(2, lines.size());
        assertTrue(lines.get(0), lines.get(0).matches("\\d\\d:\\d\\d:\\d\\d\\.\\d{3}: hello"));
        assertTrue(lines.get(1), lines.get(1).endsWith(": 0AFF007F"));
    }

    @Test
    public void log2WritesUnderQuaralixLogs() throws Exception {
        // The test makes the quaralix/logs folder itself, so log2 is checked only with that folder
        // already present.
        new File(Environment.getExternalStorageDirectory(), "quaralix/logs").mkdirs();
        GhLogger.log2("e", "status 4");
        assertTrue(lines("quaralix/logs/log_java_e.txt").get(0).endsWith(": status 4"));
    }

    @Test
    public void byteArrayToStringKeepsNullAndEmpty() {
        assertNull(GhLogger.byteArrayToString(null));
        assertEquals("", GhLogger.byteArrayToString(new byte[0]));
    }
}
