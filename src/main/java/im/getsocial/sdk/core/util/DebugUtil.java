/*
 * Helpers that write debugging output through this package's Log at DEBUG severity: the caller's
 * class and line, slices of the current stack, multi-line strings and objects rendered as JSON
 * with Gson. Because Log drops anything below its verbosity level, which defaults to INFO, none of
 * this output appears unless the level is lowered to DEBUG or VERBOSE.
 */
package im.getsocial.sdk.core.util;

import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

public class DebugUtil {
    private static final String DEBUG_TAG = "debug";

    /**
     * Compares the main Looper's thread with the calling thread, so it is true only when called on
     * the Android main thread.
     */
    public static boolean isOnUiThread() {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            return true;
        }
        return false;
    }

    public static void printCurrentClassAndLine() {
        // Reads the fourth element of the current thread's stack trace, taken as the frame that
        // called this method, and reports that frame's class and line.
        String className = Thread.currentThread().getStackTrace()[3].getClassName();
        int lineNumber = Thread.currentThread().getStackTrace()[3].getLineNumber();
        Log.d(DEBUG_TAG, "executing in " + className + " on line " + lineNumber);
    }

    public static void printCurrentClassAndLine(String tag) {
        String className = Thread.currentThread().getStackTrace()[3].getClassName();
        int lineNumber = Thread.currentThread().getStackTrace()[3].getLineNumber();
        Log.d(tag, "executing in " + className + " on line " + lineNumber);
    }

    /**
     * Prints stack elements from index 5 up to, but not including, index 20, so at most 15 lines.
     */
    public static void printCurrentStack() {
        printCurrentStack(DEBUG_TAG, 20);
    }

    /**
     * The limit is an end index into the stack array, not a line count. For example, limit 20 with
     * start 5 prints elements 5 to 19.
     */
    public static void printCurrentStack(String tag, int limit) {
        final StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        printStackTrace(tag, stack, 5, limit);
    }

    /**
     * Prints stack[start] to stack[limit - 1], one log entry each. It stops early when the array
     * is shorter, so a limit past its end is harmless.
     */
    public static void printStackTrace(String tag, final StackTraceElement[] stack, int start, int limit) {
        for (int i = start; i < limit; i++) {
            if (i >= stack.length) {
                return;
            }
            Log.d(tag, stack[i].toString());
        }
    }

    /**
     * Splits on "\n" and logs each piece as its own entry, so each line gets its own tag prefix.
     */
    public static void printLongStringWithLines(String tag, String string) {
        String lines[] = string.split("\n");
        for (String line : lines) {
            Log.d(tag, line);
        }
    }

    /**
     * Pretty-prints any object as indented JSON with Gson.
     */
    public static void printObject(String tag, Object object) {
        if (object == null) {
            Log.d(tag, "object is null");
        }
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        // A JsonElement is logged through its own toString, which gives compact JSON rather than
        // the pretty-printed form.
        if (object instanceof JsonElement) {
            Log.d(tag, object.toString());
        } else {
            Log.d(tag, gson.toJson(object));
        }
    }
}
