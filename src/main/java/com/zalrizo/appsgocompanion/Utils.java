/*
 * Static helpers for toggling Bluetooth, vibrating, formatting dates and numbers, converting dp
 * and px, and applying asset fonts down a view tree. The instance methods startApplication,
 * launchComponent and showInMarket start another app's launcher activity or fall back to its store
 * page. setScreenOn and setScreenOnRelease share one static wake lock, so the release call acts on
 * whatever the last setScreenOn stored. Date formatting uses the default locale, while parsing and
 * rounding use the locale set through setLocale.
 */
package com.zalrizo.appsgocompanion;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Utils {
    /**
     * Used by parseDecimal, roundTwoDecimals and roundOneDecimal, and stays US until setLocale is
     * called.
     */
    private static Locale locale = Locale.US;
    public static void setLocale(Locale loc){
        locale = loc;
    }
    /**
     * Returns false on a device with no Bluetooth adapter.
     */
    public static boolean isBluetoothEnabled(){
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        if(bt== null){
            return false;
        }
        return bt.isEnabled();
    }

    public static void enableBluetooth(){
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        if(bt== null){
            return ;
        }
        bt.enable();
    }

    public static void disableBluetooth(){
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        if(bt== null){
            return ;
        }
        bt.disable();
    }

    public static boolean isTextOk(String str){
        return !TextUtils.isEmpty(str);
    }

    public static boolean isTextEmpty(String str){
        return TextUtils.isEmpty(str);
    }

    /**
     * Durations are in milliseconds: 400 here, 200 in the short variant.
     */
    public static void vibrateWarningLong(Context context) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if(v != null)
            v.vibrate(400);
    }

    public static void vibrateWarningShort(Context context) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if(v != null)
            v.vibrate(200);
    }

    /**
     * A null date gives "", otherwise e.g. "05 Mar, 14:07", with month names in the device's
     * default language.
     */
    public static String formatDateTime(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "dd MMM, HH:mm");
        String dateString = "";
        if (date != null) {
            dateString += dateFormat.format(date);
        }
        return dateString;
    }

    public static String formatDateTimeWithSeconds(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "dd MMM, HH:mm:ss");
        String dateString = "";
        if (date != null) {
            dateString += dateFormat.format(date);
        }
        return dateString;
    }


    /**
     * Gives e.g. "05_Mar_14:07:09".
     */
    public static String formatDateTimeForFileName(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "dd_MMM_HH:mm:ss");
        String dateString = "";
        if (date != null) {
            dateString += dateFormat.format(date);
        }
        return dateString;
    }
    /**
     * Reads the leading number in the current locale, so "3,5" gives 3.5 under Locale.GERMANY and
     * "12abc" gives 12. Text that can't be parsed leaves the -1 default.
     */
    public static float parseDecimal(String decStr){
        float dec = -1;
        NumberFormat nf = NumberFormat.getInstance(locale);
        try {
            dec = nf.parse(decStr).floatValue();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dec;
    }
    /**
     * Round double value to 2 decimals
     */
    public static String roundTwoDecimals(double value) {
        // Exactly two decimals with the locale's grouping and half-even rounding, e.g. 1234.567
        // gives "1,234.57" and 0.125 gives "0.12" under US.
        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat
                .getNumberInstance(locale);
        decimalFormat.setMinimumFractionDigits(2);
        decimalFormat.setMaximumFractionDigits(2);
        return decimalFormat.format(value);
    }

    /**
     * Round double value to 1 decimal
     */
    public static String roundOneDecimal(double value) {
        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat
                .getNumberInstance(locale);
        // With half-even rounding, 2.25 gives "2.2" and 2.35 gives "2.4".
        decimalFormat.setMinimumFractionDigits(1);
        decimalFormat.setMaximumFractionDigits(1);
        return decimalFormat.format(value);
    }


    /**
     * Round double value to 6 decimals for export
     */
    public static String roundExportDecimal(double value) {
        // Fixed to Locale.US so export always uses '.' as the decimal mark, and without grouping,
        // so 1234.5 gives "1234.500000".
        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat
                .getNumberInstance(Locale.US);
        decimalFormat.setGroupingUsed(false);
        decimalFormat.setMinimumFractionDigits(6);
        decimalFormat.setMaximumFractionDigits(6);
        return decimalFormat.format(value);
    }



    public static String formatDate(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM");
        String dateString = "";
        if (date != null) {
            dateString += dateFormat.format(date);
        }
        return dateString;
    }

    public static int dpToPx(int dp) {

        // Uses system display metrics and truncates, e.g. 10 dp at density 2.75 gives 27.5,
        // returned as 27.
        float result = dp
                * Resources.getSystem().getDisplayMetrics().density;
        return (int) result;
    }

    public static int pxToDp(int px) {

        // Also truncates, e.g. 27 px at density 2.75 gives 9.8, returned as 9, so a round trip can
        // lose a unit.
        float result = px
                / Resources.getSystem().getDisplayMetrics().density;
        return (int) result;
    }

    /**
     * Set font to child textviews if view instanceof ViewGroup
     * Set font if it is instance of TextView
     */
    public static void applyFont(Context context, View view, String fontTo) {

        if (view == null) {
            L.w("Utils","applyFont, view is @null");
            return;
        }
        try {
            // Recurses depth-first through the whole tree. Subclasses of TextView such as buttons
            // also get the font.
            if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) view;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    applyFont(context, vg.getChildAt(i), fontTo);
                }
            } else if (view instanceof TextView) {
                TextView textView = (TextView) view;
                // The typeface is loaded from assets again for every TextView. A failure is caught
                // in that child's own call, so its siblings still get the font.
                Typeface typeFace = Typeface.createFromAsset(
                        context.getAssets(), fontTo);
                textView.setTypeface(typeFace);
            }
        } catch (Exception e) {
            L.e("Utils", String.format(
                    "Error occured when trying to apply %s font for %s view",
                    fontTo, view));
        }
    }
    public static void prepareTextView(TextView textView){
    }

    /**
     * Looks through the launcher activities for a package name that matches without regard to case
     * and starts the first match. If there is none, or the lookup or launch throws, it opens the
     * store page instead.
     */
    public void startApplication(String packageName, Context context) {
        try {
            Intent mainIntent = new Intent(Intent.ACTION_MAIN);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            PackageManager pManager = context.getPackageManager();
            List<ResolveInfo> activityList = pManager.queryIntentActivities(mainIntent, 0);
            for (ResolveInfo app : activityList) {
                if ((app.activityInfo.packageName).equalsIgnoreCase(packageName)) {
                    launchComponent(app.activityInfo.packageName, app.activityInfo.name, context);
                    return;
                }
            }

            showInMarket(packageName, context);
        } catch (Exception e) {
            showInMarket(packageName, context);
        }
    }

    private void launchComponent(String packageName, String name, Context context) {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mainIntent.setComponent(new ComponentName(packageName, name));
        // NEW_TASK lets this start from a context that is not an Activity.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(mainIntent);
    }

    private void showInMarket(String packageName, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + packageName));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Shared by setScreenOn and setScreenOnRelease, and it holds the most recently created lock.
     */
    private static PowerManager.WakeLock wakeLock = null;

    public static void setScreenOn(final Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager == null) {
            return;
        }
        // A lock still held from an earlier call is released before the stored one is replaced.
        setScreenOnRelease(context);
        // Keeps the screen on at full brightness and turns it on when acquired. acquire() without
        // a timeout holds the lock until it is released.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP, "tag");
        if (wakeLock == null) {
            return;
        }
        wakeLock.acquire();
    }

    public static void setScreenOnRelease(Context context) {
        // The field is not cleared after release, so a later call, including the one at the start
        // of setScreenOn, can release an unheld lock, and the resulting exception is absorbed
        // here.
        try{
            if(wakeLock != null) {
                wakeLock.release();
            }
        } catch (Exception ex){
        }
    }

}
