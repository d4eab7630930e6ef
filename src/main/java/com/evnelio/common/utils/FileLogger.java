/*
 * Writes log lines to logcat and, when loggerEnabled is set, also to Crashlytics breadcrumbs and
 * to text files under the app's files directory. Each public log call timestamps the message and
 * sends it through appendToFile to a regular log file. It also writes a per-session file when
 * sessionTag is set and, for errors, a daily error file. Before a new file is created its
 * directory is pruned: per-inverter files by age, the others by count against MAX_LOGS_AMOUNT. The
 * toast helpers only forward to ToastHelper.
 */
package com.evnelio.common.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import core.AppContextHolder;
import app.dashboard.charts3.ToastHelper;

public class FileLogger {

    private static boolean loggerEnabled = false;

    /**
     * Resolved when the class loads, so AppContextHolder must already hold a context before any
     * FileLogger member is first used.
     */
    private static final String DEFAULT_DIRECTORY = AppContextHolder.getInstance().getContext().getFilesDir().toString() + File.separator;

    private static final String ZIP_PATH = DEFAULT_DIRECTORY + "logs.zip";
    private static final String LOGS_DIRECTORY = DEFAULT_DIRECTORY + "Logs" + File.separator;
    private static final String REGULAR_LOGS_DIRECTORY = LOGS_DIRECTORY + "RegularLogs";
    private static final String WEBAPP_LOGS_DIRECTORY = LOGS_DIRECTORY + "WebApp_Logs";
    private static final String PORTIA_LOGS_DIRECTORY = LOGS_DIRECTORY + "Portia_Logs";
    private static final String LOGS_PER_INVERTER_DIRECTORY = LOGS_DIRECTORY + "Logs_Per_Inverter";
    private static final String ERROR_LOGS_DIRECTORY = LOGS_DIRECTORY + "Error_Logs";

    private static int MAX_LOGS_AMOUNT = 20;

    /**
     * Timestamp used in every log line; its year-first order also makes the regular log file names
     * sort chronologically as plain strings.
     */
    private static SimpleDateFormat myDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss.SSS", Locale.US);
    /**
     * Day-first date used to name error and per-inverter files; these names do not sort by date as
     * plain strings.
     */
    private static SimpleDateFormat fileDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);

    private static String sessionTag = null;
    /**
     * Timestamp of the first regular log line in this process; every later regular line goes to
     * the file named after it.
     */
    private static String dateRecorded = null;

    /**
     * Per-session file name: today's day-first date, two underscores, then sessionTag, as in
     * "dd-MM-yyyy__tag".
     */
    private static String perInverterFileName() {
        return String.format(Locale.US, "%s__%s", fileDateFormat.format(Calendar.getInstance().getTime()), sessionTag);
    }

    private static void logPerInverter(String text) {
        if (TextUtils.isEmpty(sessionTag)) {

            return;
        }

        String dateTime = myDateFormat.format(Calendar.getInstance().getTime());
        String errorLog = String.format("%s  :  %s", dateTime, text);

        appendToFile(errorLog, LOGS_PER_INVERTER_DIRECTORY, perInverterFileName());
    }

    /**
     * Daily error file named by today's date; the line includes sessionTag when one is set.
     */
    private static void logError(String text) {
        String dateTime = myDateFormat.format(Calendar.getInstance().getTime());
        StringBuilder errorLog = new StringBuilder(dateTime);
        errorLog.append("  :  ");
        if (!TextUtils.isEmpty(sessionTag)) {
            errorLog.append(sessionTag).append("  :  ");
        }
        errorLog.append(text);
        String fileName = fileDateFormat.format(Calendar.getInstance().getTime());
        appendToFile(errorLog.toString(), ERROR_LOGS_DIRECTORY, fileName);
    }

    /**
     * The context is only checked for null; the toast itself is shown through ToastHelper.
     */
    public static void showShortToast(Context context, String content) {
        if (context != null) {
            ToastHelper.getInstance().show(content, Toast.LENGTH_SHORT);
        }
    }


    public static void showLongToast(Context context, String content) {
        if (context != null) {
            ToastHelper.getInstance().show(content, Toast.LENGTH_LONG);
        }

    }

    /**
     * Appends one line, adds ".txt" to fileName and creates any missing directories. Pruning runs
     * only when the file is about to be created, so once per new file. A failed write is reported
     * to logcat and the line is lost.
     */
    private static void appendToFile(String log, String dir, String fileName) {
        File gpxfile = new File(dir, fileName + ".txt");
        gpxfile.getParentFile().mkdirs();
        if (!gpxfile.exists()) {
            removeOldFilesIfNecessary(dir);
        }
        try {
            BufferedWriter buf = new BufferedWriter(new FileWriter(gpxfile, true));
            buf.write(log + "\n");
            buf.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    private static void logToFile(final String message, final String logsDirectoryPath) {
        String str = myDateFormat.format(Calendar.getInstance().getTime());
        if (dateRecorded == null) {
            dateRecorded = str;
        }
        String log = String.format("%s  :  %s", str, message);

        appendToFile(log, logsDirectoryPath, dateRecorded);
    }

    public static void logErrorAndCrashlytics(String tmp) {

        android.util.Log.e("LOG: ", tmp);

        // Logcat always gets the line; Crashlytics and the files get it only when logging is
        // enabled. Errors also go to the daily error file.
        if (loggerEnabled) {
            FirebaseCrashlytics.getInstance().log(tmp);
            logToFile(tmp, REGULAR_LOGS_DIRECTORY);
            if (!TextUtils.isEmpty(sessionTag)) {

                logPerInverter(tmp);
            }
            logError(tmp);
        }
    }

    public static void logDebug(String tmp) {

        android.util.Log.d("LOG: ", tmp);

        if (loggerEnabled) {
            FirebaseCrashlytics.getInstance().log(tmp);
            logToFile(tmp, REGULAR_LOGS_DIRECTORY);
            if (!TextUtils.isEmpty(sessionTag)) {

                logPerInverter(tmp);
            }
        }
    }

    /**
     * Deletes only plain files directly inside Logs/; the subdirectories and their contents are
     * kept.
     */
    private static void clearLogsDirectory() {
        File file = new File(LOGS_DIRECTORY);
        if (file.exists()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (final File childFile : files) {
                    if (childFile != null) {
                        if (childFile.exists() && childFile.isFile()) {
                            childFile.delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * Per-inverter logs are pruned by age; any other directory is pruned by count after loose
     * files in Logs/ are cleared.
     */
    private static void removeOldFilesIfNecessary(String dir) {
        if (LOGS_PER_INVERTER_DIRECTORY.equals(dir)) {
            removePerInverterOldFilesIfNecessary();
        } else {
            clearLogsDirectory();

            try {
                File file = new File(dir);
                if (file.exists()) {
                    File files[] = file.listFiles();
                    // Example: with 20 files present, 20 - 20 + 1 = 1 oldest file is deleted, so
                    // the new file brings the count back to 20. Below 20 files, nothing is
                    // deleted.
                    if (files.length >= MAX_LOGS_AMOUNT) {
                        List<String> filesList = new ArrayList<>();
                        for (File f : files) {
                            filesList.add(f.getName());
                        }
                        if (!filesList.isEmpty()) {
                            // Sorted so the oldest come first; error log names are compared by their date.
                            Collections.sort(filesList);
                            // Replaces the plain sort for error logs, whose names start with the
                            // day.
                            if (ERROR_LOGS_DIRECTORY.equals(dir)) {
                                Collections.sort(filesList, new Comparator<String>() {
                                    @Override
                                    public int compare(String a, String b) {
                                        return errorLogSortKey(a).compareTo(errorLogSortKey(b));
                                    }
                                });
                            }
                            int portionToRemove = files.length - MAX_LOGS_AMOUNT + 1;
                            for (int i = 0; i < portionToRemove; i++) {
                                File fileToRemove = new File(dir, filesList.get(i));
                                if (fileToRemove.exists()) {
                                    fileToRemove.delete();
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                logDebug("removeOldFilesIfNecessary Exception: " + e.getMessage());
            }
        }
    }

    // Turns a dd-MM-yyyy error log name into a year-first key; other names are kept as they are.
    private static String errorLogSortKey(String name) {
        try {
            // parse reads the date prefix and ignores the trailing ".txt", so "dd-MM-yyyy.txt"
            // becomes "yyyy-MM-dd".
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(fileDateFormat.parse(name));
        } catch (ParseException e) {
            return name;
        }
    }

    // Deletes per-inverter log files dated more than one month ago.
    private static void removePerInverterOldFilesIfNecessary() {
        try {
            Calendar time = Calendar.getInstance();
            Date currentDate = time.getTime();
            File file = new File(LOGS_PER_INVERTER_DIRECTORY);
            if (file.exists()) {
                File files[] = file.listFiles();
                List<File> filesList = new ArrayList<>();
                for (File f : files) {
                    String fileName = f.getName();
                    // A name without "__", or with a date that does not parse, throws into the
                    // catch. Because deletion only starts after every name is checked, that pass
                    // deletes nothing.
                    String date = fileName.substring(0, fileName.indexOf("__"));
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(fileDateFormat.parse(date));
                    cal.add(Calendar.MONTH, 1);
                    Date dateFinal = cal.getTime();
                    // File dates parse to midnight, so a file is deleted once the clock passes
                    // midnight on the same day one month later.
                    if (currentDate.after(dateFinal)) {
                        filesList.add(f);
                    }
                }
                if (!filesList.isEmpty()) {
                    for (File f : filesList) {
                        f.delete();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logDebug("removePerInverterOldFilesIfNecessary Exception: " + e.getMessage());
        }
    }
}
