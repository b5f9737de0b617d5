/*
 * Static wrappers over android.util.Log. e, v and d pass tag and message through unchanged; the
 * two exception methods log at error level together with the stack trace.
 */
package dhn.test.android.utils;

import android.content.Context;
import android.util.Log;

/** Logging to android.util.Log. */
public class Debug {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void PrintException(Exception e) {
        Log.e("Debug", "Exception", e);
    }

    public static void printStackTrace(Context context, String where, Exception e) {
        Log.e(where, "Exception in " + context.getClass().getSimpleName(), e);
    }
}
