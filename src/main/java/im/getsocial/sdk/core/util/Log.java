/*
 * Wraps android.util.Log. Every tag gets a "GetSocial " prefix, and messages below the chosen
 * verbosity level are dropped. Each level method, with or without a tag or Throwable, forwards to
 * log(). That method formats the message, splits long text into chunks so it fits in separate log
 * entries, and then writes any Throwable's stack trace as its own entry.
 */
package im.getsocial.sdk.core.util;

public class Log {

    private final static String TAG_DEFAULT = "GetSocial";
    private final static String TAG_PREFIX = TAG_DEFAULT + " ";

    /**
     * Shared by all threads. A message is written only if its severity is at least this level, so
     * the default INFO drops VERBOSE and DEBUG.
     */
    private static int verbosityLevel = Log.INFO;

    /**
     * The largest piece, in characters, written to a single entry.
     */
    private static final int CHUNK_SIZE = 2 * 1024;

    /**
     * These values equal android.util.Log's priority constants, so they are passed to println
     * unchanged.
     */
    public static final int VERBOSE = 0x02;
    public static final int DEBUG = 0x03;
    public static final int INFO = 0x04;
    public static final int WARN = 0x05;
    public static final int ERROR = 0x06;

    /**
     * Sets the verbosity level of Log. The given level will be included.
     * Default value is {@link Log#INFO}
     * @param level new verbosity level
     *
     * @see {@link Log#VERBOSE}<br />
     * {@link Log#DEBUG}<br />
     * {@link Log#INFO}<br />
     * {@link Log#WARN}<br />
     * {@link Log#ERROR}<br />
     */
    public static void setVerbosityLevel(int level) {
        verbosityLevel = level;
    }

    public static void v(String tag, String message, Object... messageArguments) {
        log(VERBOSE, tag, null, message, messageArguments);
    }

    public static void v(String tag, Throwable throwable, String message, Object... messageArguments) {
        log(VERBOSE, tag, throwable, message, messageArguments);
    }

    public static void v(Throwable throwable, String message, Object... messageArguments) {
        log(VERBOSE, TAG_DEFAULT, throwable, message, messageArguments);
    }

    public static void v(String message, Object... messageArguments) {
        log(VERBOSE, TAG_DEFAULT, null, message, messageArguments);
    }

    public static void d(String tag, String message, Object... messageArguments) {
        log(DEBUG, tag, null, message, messageArguments);
    }

    public static void d(String tag, Throwable throwable, String message, Object... messageArguments) {
        log(DEBUG, tag, throwable, message, messageArguments);
    }

    public static void d(Throwable throwable, String message, Object... messageArguments) {
        log(DEBUG, TAG_DEFAULT, throwable, message, messageArguments);
    }

    public static void d(String message, Object... messageArguments) {
        log(DEBUG, TAG_DEFAULT, null, message, messageArguments);
    }

    public static void i(String tag, String message, Object... messageArguments) {
        log(INFO, tag, null, message, messageArguments);
    }

    public static void i(String tag, Throwable throwable, String message, Object... messageArguments) {
        log(INFO, tag, throwable, message, messageArguments);
    }

    public static void i(Throwable throwable, String message, Object... messageArguments) {
        log(INFO, TAG_DEFAULT, throwable, message, messageArguments);
    }

    public static void i(String message, Object... messageArguments) {
        log(INFO, TAG_DEFAULT, null, message, messageArguments);
    }

    public static void w(String tag, String message, Object... messageArguments) {
        log(WARN, tag, null, message, messageArguments);
    }

    public static void w(String tag, Throwable throwable, String message, Object... messageArguments) {
        log(WARN, tag, throwable, message, messageArguments);
    }

    public static void w(Throwable throwable, String message, Object... messageArguments) {
        log(WARN, TAG_DEFAULT, throwable, message, messageArguments);
    }

    public static void w(String message, Object... messageArguments) {
        log(WARN, TAG_DEFAULT, null, message, messageArguments);
    }

    public static void e(String tag, String message, Object... messageArguments) {
        log(ERROR, tag, null, message, messageArguments);
    }

    public static void e(String tag, Throwable throwable, String message, Object... messageArguments) {
        log(ERROR, tag, throwable, message, messageArguments);
    }

    public static void e(Throwable throwable, String message, Object... messageArguments) {
        log(ERROR, TAG_DEFAULT, throwable, message, messageArguments);
    }

    public static void e(String message, Object... messageArguments) {
        log(ERROR, TAG_DEFAULT, null, message, messageArguments);
    }

    private static void log(int severity, String tag, Throwable throwable, String message, Object... messageArguments) {
        // Higher values are more severe. For example, with the level set to WARN, only WARN and
        // ERROR get through.
        if (severity >= verbosityLevel) {
            String tagWithPrefix = TAG_PREFIX + tag;
            if (message != null) {
                // String.format runs only when arguments are given, so a message without arguments
                // is logged as it stands, '%' signs included.
                if (messageArguments.length > 0) {
                    message = String.format(message, messageArguments);
                }
                int pos = 0;
                // Loops while more than CHUNK_SIZE characters remain, so the last piece, of at
                // most 2048 characters, is printed after the loop.
                while (CHUNK_SIZE < message.length() - pos) {
                    // Breaks at the last newline in the current 2048-character window, so lines
                    // are not cut in the middle where possible.
                    int lastEol = message.substring(pos, pos + CHUNK_SIZE).lastIndexOf("\n");
                    // skip the newline so the next chunk does not start with it
                    int newlineTrim = 1;
                    // With no newline in the window, it cuts at exactly 2048 characters. For
                    // example, 5000 characters with no newlines print as pieces of 2048, 2048 and
                    // 904.
                    if (lastEol == -1) {
                        lastEol = CHUNK_SIZE;
                        newlineTrim = 0;
                    }
                    android.util.Log.println(severity, tagWithPrefix, message.substring(pos, pos + lastEol));
                    // If the last newline in the window is at offset 1999, characters 0 to 1998
                    // are printed and the next chunk starts at offset 2000, just past the newline.
                    pos = pos + lastEol + newlineTrim;
                }
                android.util.Log.println(severity, tagWithPrefix, message.substring(pos, message.length()));
            }
            if (throwable != null) {
                // The stack trace is written at the same severity as the message, even when the
                // message is null.
                android.util.Log.println(severity, tagWithPrefix, android.util.Log.getStackTraceString(throwable));
            }
        }
    }
}
