/*
 * Tests that L passes each level to logcat under the caller's tag, formats double arrays at a
 * fixed width and creates a log file when initialised.
 */
package com.zalrizo.appsgocompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LTest {
    @Test
    public void logsToLogcat() {
        L.i("T", "info");
        L.d("T", "debug");
        L.w("T", "warn");
        L.e("T", "error");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("T");
        assertEquals(4, logs.size());
        assertEquals(Log.INFO, logs.get(0).type);
        assertEquals(Log.DEBUG, logs.get(1).type);
        assertEquals(Log.WARN, logs.get(2).type);
        assertEquals(Log.ERROR, logs.get(3).type);
        assertEquals("error", logs.get(3).msg);
    }

    @Test
    public void logsDoublesInFixedWidth() {
        L.iv("V", new double[] {3.5, -12.25});
        // Each value has a sign slot, three integer digits and six decimals: 3.5 becomes "
        // 003.500000" and -12.25 becomes "-012.250000", joined by a comma without a space.
        assertEquals("[ 003.500000,-012.250000]", ShadowLog.getLogsForTag("V").get(0).msg);
    }

    @Test
    public void initOpensLogFile() {
        L.init(RuntimeEnvironment.getApplication());
        // init creates applog.txt at the root of external storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "applog.txt").exists());
    }
}
