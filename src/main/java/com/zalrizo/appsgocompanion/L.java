/*
 * Sends log messages to the Android log, switched by a compile-time flag, and can also copy each
 * one to a text file on external storage. Each of i, e, w and d calls the matching Log method and
 * then writeLog. writeLog appends a timestamped line through the shared writer that init opens. iv
 * turns a double array into one aligned string and logs it through i.
 */
package com.zalrizo.appsgocompanion;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This set of functions call standard Log class methods depending on LOG_ENABLED constant
 */
public final class L {
    /**
     * Master switch read by i, e, w, d and enabled.
     */
    static final boolean LOG_ENABLED = true;
    /**
     * When false, writeLog returns at once, so init's file is opened but nothing is written to it.
     */
    static final boolean LOG_TO_FILE = false;
    /**
     * Time of day only, with milliseconds, used for the file's line prefix.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
    private static OutputStreamWriter writer;

    public static void init(Context context) {
        // Repeated calls keep the first writer instead of opening the file again.
        if(writer != null) {
            return;
        }
        try {
            String str = Environment.getExternalStorageDirectory()
                    + File.separator + "applog.txt";
            File file = new File(str);
            if (!file.exists()) {
                file.createNewFile();
            }
            // A FileOutputStream without an append flag truncates the file, so each process run
            // starts a fresh log.
            FileOutputStream fos = new FileOutputStream(file);
            writer = new OutputStreamWriter(fos);
        } catch (Exception ex) {
        }
    }

    /**
     * Each value is padded to at least three integer and six fraction digits, and a space goes
     * before non-negative values to line them up with minus signs, e.g. {1.5, -2} gives "[
     * 001.500000,-002.000000]" in a locale that uses '.'.
     */
    public static void iv(String tag, double[] vals){
        if(vals == null){
            return;
        }
        DecimalFormat dcf = new DecimalFormat();
        dcf.setMinimumIntegerDigits(3);
        dcf.setMinimumFractionDigits(6);
        String str = "[";
        for(double dd:vals){
            if(dd >= 0){
                str += (" ");
            }
            str += (dcf.format(dd)+",");
        }
       // Drops the trailing comma, and an empty array still yields "[]".
       if(vals.length > 0){
           str = str.substring(0, str.length()-1);
       }
       str += "]";
        i(tag,str);
    }

    public static void i(String tag, String msg) {
        if (LOG_ENABLED) {
            Log.i(tag, msg);
            writeLog(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (LOG_ENABLED) {
            Log.e(tag, msg);
            writeLog(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (LOG_ENABLED) {
            Log.w(tag, msg);
            writeLog(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (LOG_ENABLED) {
            Log.d(tag, msg);
            writeLog(tag, msg);
        }
    }

    public static boolean enabled() {
        return LOG_ENABLED;
    }

    private static void writeLog(String tag, String msg) {
        if(!LOG_TO_FILE){
            return;
        }
        try {
            Date now = new Date();
            String sdfStr = sdf.format(now);
            // The time is joined directly to the tag, e.g. "12:00:01.250MyTag: hello".
            msg = tag+": "+msg;
            writer.write(sdfStr + msg);
            writer.write("\r\n");
            // Flushing after every line keeps the file current.
            writer.flush();
        } catch (IOException e) {
        }
    }
}
