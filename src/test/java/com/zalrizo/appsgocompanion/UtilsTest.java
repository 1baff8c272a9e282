/*
 * Robolectric tests of Utils' static helpers: locale-aware number parsing and formatting, date
 * formats, Bluetooth, vibration, wake locks, density conversion, font application over a view tree
 * and app launching. Utils keeps a locale that these tests change, so it is put back after each
 * test.
 */
package com.zalrizo.appsgocompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.PowerManager;
import android.os.Vibrator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // setLocale changes shared static state; resetting it keeps tests that expect US formats
        // from depending on the order in which tests run.
        Utils.setLocale(Locale.US);
    }

    @Test
    public void textAndNumbers() {
        assertTrue(Utils.isTextOk("a"));
        assertFalse(Utils.isTextOk(""));
        assertTrue(Utils.isTextEmpty(null));

        // Reads the leading number and ignores any trailing text; with no number at all it returns
        // -1.
        assertEquals(2.5f, Utils.parseDecimal("2.5kg"), 0f);
        assertEquals(-1f, Utils.parseDecimal("kg"), 0f);
        assertEquals("1,234.50", Utils.roundTwoDecimals(1234.5));
        // 0.125 is expected as "0.12", not "0.13".
        assertEquals("0.12", Utils.roundTwoDecimals(0.125));
        assertEquals("2.3", Utils.roundOneDecimal(2.26));

        // Under the German locale a comma is read as the decimal mark, and grouping uses dots.
        Utils.setLocale(Locale.GERMANY);
        assertEquals(1.5f, Utils.parseDecimal("1,5"), 0f);
        assertEquals("1.234,50", Utils.roundTwoDecimals(1234.5));
        // The export format ignores the locale and keeps a dot with six decimals.
        assertEquals("1234.500000", Utils.roundExportDecimal(1234.5));
    }

    @Test
    public void dates() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2024, Calendar.MARCH, 5, 14, 7, 9);
        Date date = calendar.getTime();
        assertEquals("05 Mar", Utils.formatDate(date));
        assertEquals("05 Mar, 14:07", Utils.formatDateTime(date));
        assertEquals("05 Mar, 14:07:09", Utils.formatDateTimeWithSeconds(date));
        assertEquals("05_Mar_14:07:09", Utils.formatDateTimeForFileName(date));
        // A null date is formatted as an empty string rather than failing.
        assertEquals("", Utils.formatDateTime(null));
    }

    @Test
    public void bluetooth() {
        Utils.enableBluetooth();
        assertTrue(Utils.isBluetoothEnabled());
        Utils.disableBluetooth();
        assertFalse(Utils.isBluetoothEnabled());
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void device() {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        Utils.vibrateWarningLong(context);
        assertEquals(400, shadowOf(vibrator).getMilliseconds());
        Utils.vibrateWarningShort(context);
        assertEquals(200, shadowOf(vibrator).getMilliseconds());

        Utils.setScreenOn(context);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // A second setScreenOn before the release must not leave a wake lock held.
        Utils.setScreenOn(context);
        Utils.setScreenOnRelease(context);
        assertFalse(lock.isHeld());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // A release with no lock held is expected to pass without an exception.
        Utils.setScreenOnRelease(context);

        // At hdpi the density is 1.5: 3 dp is 4.5 px and 7 px is about 4.67 dp, and both come out
        // as 4, so the fractions are dropped.
        assertEquals(4, Utils.dpToPx(3));
        assertEquals(4, Utils.pxToDp(7));
    }

    @Test
    public void applyFont() {
        LinearLayout root = new LinearLayout(context);
        TextView title = new TextView(context);
        FrameLayout nested = new FrameLayout(context);
        Button button = new Button(context);
        root.addView(title);
        root.addView(nested);
        nested.addView(button);

        Typeface before = title.getTypeface();
        // The button inside the nested FrameLayout also gets the font, so applyFont walks the
        // whole tree; success logs nothing under "Utils".
        Utils.applyFont(context, root, "fonts/AndroidClock.ttf");
        assertTrue(ShadowLog.getLogsForTag("Utils").isEmpty());
        assertNotSame(before, title.getTypeface());
        assertNotSame(before, button.getTypeface());

        // A missing font asset is logged under "Utils" and does not throw.
        Utils.applyFont(context, root, "fonts/missing.ttf");
        assertTrue(ShadowLog.getLogsForTag("Utils").get(0).msg.startsWith("Error occured when trying to apply fonts/missing.ttf"));
    }

    @Test
    public void startApplication() {
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        ComponentName main = new ComponentName("com.example.notes", "com.example.notes.Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);

        // The package name is given with "COM" in capitals yet still resolves, so the match
        // ignores case; the intent carries only FLAG_ACTIVITY_NEW_TASK.
        new Utils().startApplication("COM.example.notes", context);
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(main, started.getComponent());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());

        // A package with no launcher activity opens its store page through a market URI instead.
        new Utils().startApplication("com.example.absent", context);
        started = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.example.absent", started.getDataString());
        // Only one activity is started for the absent package.
        assertNull(shadowOf(context).getNextStartedActivity());
    }
}
