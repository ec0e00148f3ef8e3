/*
 * Wraps Android Log calls behind a switch that is hard-wired off, so none of the log methods print
 * anything; getCallerTag builds a source-location tag from the stack.
 */
package utils;

import android.os.Looper;
import android.util.Log;

public class DebugLog {

    private static boolean isDebugEnabled() {
        return false; // 로그 비활성화
    }

    public static void debug(String tag, String message) {
        if (isDebugEnabled()) {
            Log.d(tag, message);
        }
    }

    public static void warn(String tag, String message) {
        if (isDebugEnabled()) {
            Log.w(tag, message);
        }
    }

    public static void info(String tag, String message) {
        if (isDebugEnabled()) {
            Log.i(tag, message);
        }
    }

    public static void e(String tag, String message) {
        if (isDebugEnabled()) {
            Log.e(tag, message);
        }
    }

    /**
     * The caller's file and line, as getCallerTag finds it through this method's name.
     */
    public static String getTag() {
        return getCallerTag();
    }

    /**
     * Scans the current stack for frames named getTag and uses the frame after the last match,
     * which is its caller, for file and line. It appends [MAIN] or [OTHER] by thread. Returns an
     * empty string when no getTag frame is on the stack, as happens when it is called directly.
     */
    public static String getCallerTag() {
        String tag = "";
        StackTraceElement[] arr = Thread.currentThread().getStackTrace();
        for (int i = 0; i < arr.length; i++) {
            if (arr[i].getMethodName().equals("getTag")) {
                tag = "[" + arr[i+1].getFileName() + ":" + arr[i+1].getLineNumber() + "]" +
                        (Looper.myLooper() == Looper.getMainLooper() ? "[MAIN]" : "[OTHER]");
            }
        }
        return tag;
    }

}
