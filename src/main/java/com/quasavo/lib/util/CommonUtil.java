/*
 * Gathers static helpers whose only mutable shared state is the public sChannelNamePostfix:
 * statistics over lists of doubles, local-time formatting and comparison built on Android's
 * DateFormat, number and email checks, running an external command, and reading package signatures
 * and versions through PackageManager. The date helpers all go through formatTime. isSameDay and
 * isSameHour compare formatted strings, and getTodayYesterdayNowText uses them to pick a label.
 * Failures are logged through SLog and turned into fallback values such as Double.MIN_VALUE, "" or
 * false rather than thrown.
 */
package com.quasavo.lib.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;

import com.quasavo.lib.R;

import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CommonUtil {
    public static final String PROPERTY_BUILD_VERSION = "ro.custom.build.version";

    /**
     * Millisecond lengths of common time spans. The products are computed in int and stay far
     * below its limit; one hour is 3,600,000.
     */
    public static final long MILLIS_SECOND_OF_SECOND = 1000;
    public static final long MILLIS_SECOND_OF_MINUTE = 1000 * 60;
    public static final long MILLIS_SECOND_OF_30_MINUTES = 1000 * 60 * 30;
    public static final long MILLIS_SECOND_OF_HOUR = 1000 * 60 * 60;

    public static final String DEFAULT_QUASAVO_NAME = "My Quasavo";

    public static final String STRING_SPACE=" ";


    public static String sChannelNamePostfix = "notification-";

    /**
     * calculation mean
     *
     * @return mean or Double.MIN_VALUE
     */
    public static double calculateMean(List<Double> valueList) {
        // Double.MIN_VALUE is the smallest positive double, about 4.9e-324, not a negative number,
        // so callers must test for it exactly. For example, [1.0, 2.0, 6.0] sums to 9.0 and gives
        // a mean of 3.0.
        double result = Double.MIN_VALUE;

        if (valueList == null || valueList.size() == 0) {
            return result;
        }

        double sum = 0.0;
        try {
            for (double a : valueList) {
                sum += a;
            }
            //mean
            result = sum / valueList.size();
        } catch (ArithmeticException e) {
            SLog.e(TAG, "calculateMean ArithmeticException = " + valueList.toArray());
        }

        return result;
    }

    /**
     * calculate std with incremental algorithm
     *
     * @return std or Double.MIN_VALUE
     */
    public static double calculateStandardDeviation(List<Double> valueList) {
        double result = Double.MIN_VALUE;

        if (valueList == null || valueList.size() < 2) {
            return result;
        }

        try {
            // Welford's update: M holds the running mean of the values seen so far, and S holds
            // the running sum of squared deviations from it. For the values 2 and then 4, M goes
            // 2, 3 and S goes 0, 2.
            double M = 0.0;
            double S = 0.0;
            int k = 1;
            for (double value : valueList) {
                double tmpM = M;
                M += (value - tmpM) / k;
                S += (value - tmpM) * (value - M);
                k++;
            }

            // After the loop k is n+1, so the divisor k-2 is n-1, the sample form. For 2 and 4
            // this gives sqrt(2/1) ≈ 1.414. A single value returns Double.MIN_VALUE earlier.
            result = Math.sqrt(S / (k - 2));
        } catch (ArithmeticException e) {
            SLog.e(TAG, "calculateStandardDeviation ArithmeticException = " + valueList.toArray());
        }

        return result;
    }

    /**
     * @return true : if both in the same day
     */
    public static boolean isSameDay(long millis1, long millis2) {
        // The year, month and day of month are compared in local time.
        String time1 = CommonUtil.formatTime("yyyy LLL d", millis1);
        String time2 = CommonUtil.formatTime("yyyy LLL d", millis2);
        return time1.equals(time2);
    }

    /**
     * @return true : if both in the same hour && in the same day
     */
    public static boolean isSameHour(long millis1, long millis2) {
        // The full date and the hour are compared in local time.
        String time1 = CommonUtil.formatTime("yyyy LLL d H", millis1);
        String time2 = CommonUtil.formatTime("yyyy LLL d H", millis2);
        return time1.equals(time2);
    }

    /**
     * Formats in the device's time zone and locale. "LLL" is the short stand-alone month name, and
     * "ccc"/"cccc" are the short and full weekday names.
     */
    public static String formatTime(String pattern, long milli) {
        return android.text.format.DateFormat.format(pattern, milli).toString();
    }

    public static boolean is24HourFormat(Context context) {
        return DateFormat.is24HourFormat(context);
    }

    public static String getHourMinuteAmPm(long millis) {
        return formatTime("hh:mm a", millis);
    }

    public static String getHourMinute(long millis, boolean isIs24HourFormat) {
        // "HH" pads the hour to two digits in the range 0–23, while "hh" with "a" gives 01–12 plus
        // the AM/PM marker. So 13:05 prints as "13:05" or as "01:05 PM".
        return isIs24HourFormat ? formatTime("HH:mm", millis) : formatTime("hh:mm a", millis);
    }

    public static String getHour(long millis, boolean isIs24HourFormat) {
        return isIs24HourFormat ? formatTime("H", millis) : formatTime("h a", millis);
    }

    public static String getMonthDate(long millis) {
        return formatTime("MMM d", millis);
    }

    public static String getWeekDayLong(long millis) {
        return formatTime("cccc", millis);
    }

    public static String getWeekDay(long millis) {
        return formatTime("ccc", millis);
    }

    public static String getTimeMonthDate(long millis) {
        return formatTime("HH:mm LLL d", millis);
    }

    public static String getTimeMonthDateLong(long millis) {
        return formatTime("MMMM d, hh:mm a", millis);
    }

    public static String getTimeMonthDateLong(long millis, boolean isIs24HourFormat) {
        return isIs24HourFormat ? formatTime("MMMM d, HH:mm", millis) : formatTime("MMMM d, hh:mm a", millis);
    }

    public static String getTodayYesterdayNowText(Context context, long millis) {
        String whenText = "";
        // The checks run from finest to coarsest: a time in the current clock hour of today gives
        // "now", and the rest of today gives "today". Any other time, earlier or later, gives the
        // yesterday string. Each check reads the clock separately.
        if (CommonUtil.isSameHour(millis, System.currentTimeMillis())) {
            whenText = context.getResources().getString(R.string.now);
        } else if (CommonUtil.isSameDay(millis, System.currentTimeMillis())) {
            whenText = context.getString(R.string.today);
        } else {
            whenText = context.getString(R.string.yesterday);
        }
        return whenText;
    }

    /**
     * try to convert number to float, if with exception, return false
     *
     * @param number
     * @return
     */
    public static boolean canBeConvertiedToFloat(String number) {
        boolean isConvert = false;

        // A null or empty string returns false without logging. Only a parse failure is logged as
        // a warning with its exception.
        if (!TextUtils.isEmpty(number)) {
            try {
                Float.parseFloat(number);
                isConvert = true;
            } catch (Exception e) {
                SLog.w(TAG, "canBeConvertiedToFloat = " + number, e);
            }
        }
        return isConvert;
    }

    /**
     * try to convert number to integer, if with exception, return false
     *
     * @param number
     * @return
     */
    public static boolean canBeConvertiedToInteger(String number) {
        boolean isConvert = false;
        if (!TextUtils.isEmpty(number)) {
            try {
                // Integer.parseInt rejects decimals and values outside the int range, so "3.0" and
                // "3000000000" both give false.
                Integer.parseInt(number);
                isConvert = true;
            } catch (Exception e) {
                SLog.w(TAG, "canBeConvertiedToInteger = " + number, e);
            }
        }
        return isConvert;
    }

    public static void sleep(long millis) {
        try {
            // An interrupt ends the sleep early and is printed. The interrupt flag is set again
            // after the exception.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Checking email string
     *
     * @param target : email string
     * @return true if is email
     */
    public final static boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Upper case the first char
     *
     * @param str
     * @return upper case string
     */
    public final static String upperCaseFirstChar(String str) {
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        // Uppercases with the default locale and changes only the first UTF-16 unit, so "hello"
        // becomes "Hello".
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    private static void debugCommand(String[] cmds) {
        StringBuffer sb = new StringBuffer();
        for (String cmd : cmds) {
            sb.append(cmd).append(" ");
        }
        SLog.d(TAG, sb.toString());
    }

    /**
     * call process to exe.
     *
     * @param cmd: need to be split.
     */
    public static final void runCommand(String[] cmd) {
        Process proc = null;
        // -5566 is the value that gets logged when starting, reading or waiting fails before
        // waitFor returns.
        int exitValue = -5566;
        try {
            debugCommand(cmd);
            // Stderr is merged into stdout, so draining one stream empties both. The array goes to
            // the process directly, not through a shell, so each argument must be its own element.
            proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            InputStream in = proc.getInputStream();
            byte[] buf = new byte[4096];
            while (in.read(buf) != -1) {
                // discard output so the child does not block on a full pipe
            }
            exitValue = proc.waitFor();
        } catch (Exception e) {
            SLog.e(TAG, "error exec command", e);
        } finally {
            if (proc != null) {
                // destroy runs after a normal exit too, and it also ends a child still running
                // when an exception cut the wait short.
                proc.destroy();
            }
            SLog.d(TAG, "exitValue=" + exitValue);
        }
    }

    public static String getSignature(Context context) {
        String packageName = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();

        StringBuilder sb = new StringBuilder();

        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            SLog.d(TAG, "l=" + packageInfo.signatures.length);
            for (Signature signature : packageInfo.signatures) {

                // "SHA" resolves to SHA-1. Each digest is Base64 encoded with DEFAULT flags, which
                // end the encoding with a newline, and the encodings are concatenated in signature
                // order. A failure leaves whatever was appended so far, possibly "".
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                sb.append(new String(Base64.encode(md.digest(), Base64.DEFAULT)));

            }
        } catch (PackageManager.NameNotFoundException e) {
            SLog.e("name not found", e.toString());
        } catch (NoSuchAlgorithmException e) {
            SLog.e("no such an algorithm", e.toString());
        } catch (Exception e) {
            SLog.e("exception", e.toString());
        }
        return sb.toString();
    }

    private static final String TAG = "CommonUtil";

    public static String toTime(long t) {
        String s;
        // Zero and negative times give a fixed all-zero placeholder instead of the 1970 epoch.
        // Positive times are formatted in the default time zone.
        if (t <= 0) {
            s = "0000/00/00 00:00:00";
        } else {
            Date date = new Date(t);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            s = sdf.format(date);
        }
        return s;
    }

    public static void debugThread(String msg) {
        boolean isMain = (Looper.getMainLooper().getThread() == Thread.currentThread());
        if (!TextUtils.isEmpty(msg)) {
            SLog.i(TAG, msg + " isMainThread=" + isMain);
        }
    }

    public static void printCallStack(String TAG) {
        SLog.yenyen(TAG, Log.getStackTraceString(new Exception()));
    }

    public static void debugCallTrace(String TAG, String msg) {
        // The exception is never thrown. It is passed to SLog.i only so that the log shows the
        // caller's stack trace.
        RuntimeException re = new RuntimeException();
        SLog.i(TAG, msg, re);
    }

    /**
     * Get app version statically
     *
     * @param context
     * @param pkgName
     * @return version
     */
    private static String getVersion(Context context, String pkgName) {
        String version = "";

        if (null != context) {
            try {
                PackageManager packageManager = context.getPackageManager();
                // Flags 0 ask for basic package info. Any exception, including for an unknown
                // package, is logged and leaves the result as "".
                PackageInfo packageInfo = packageManager.getPackageInfo(pkgName, 0);
                version = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                SLog.e(TAG, "NNFE Cannot getPackageName to get version", e);
            } catch (Exception e) {
                SLog.e(TAG, "E Cannot getPackageName to get version", e);
            }
        }
        return version;
    }

    public static String getAppVersion(Context context) {
        String version = "";
        if (null != context) {
            String pkgName = context.getPackageName();
            version = getVersion(context, pkgName);
        }
        return version;
    }

    public static String getProviderServerVersion(Context context) {
        String version = "";
        if (null != context) {
            String pkgName = "com.quasavo.providerserver";
            version = getVersion(context, pkgName);
        }
        return version;
    }

    public static String getFirmwareVersion() {
        return PropertyUtil.getSystemProperty(PROPERTY_BUILD_VERSION);
    }

    public static boolean isStringNumber(String str) {
        boolean parsable = true;
        try {
            // Double.parseDouble also accepts forms such as "NaN", "Infinity", "2d" and values
            // with surrounding spaces. Null and empty strings give false.
            double num = Double.parseDouble(str);
        } catch (NullPointerException | NumberFormatException e) {
            parsable = false;
        }
        return parsable;
    }
}
