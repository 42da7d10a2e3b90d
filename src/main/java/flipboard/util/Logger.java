/*
 * Writes formatted messages to android.util.Log under one tag. The shared main logger uses the
 * bare tag, and every other logger appends its own name.
 */
package flipboard.util;

import android.util.Log;

/** A named logger writing to android.util.Log. */
public class Logger {
    static final String TAG = "flipboard";
    public static final Logger main = new Logger("main");
    private final String name;

    Logger(String name) {
        this.name = name;
    }

    public static Logger create(String name) {
        return new Logger(name);
    }

    public boolean isEnabled() {
        // Checks the shared tag at INFO, whatever this logger's name is.
        return Log.isLoggable(TAG, Log.INFO);
    }

    private void log(int level, String format, Object[] args) {
        // Without arguments the format is logged as it stands, so stack traces or texts holding %
        // are not run through String.format.
        Log.println(level, this == main ? TAG : TAG + ": " + name, args == null || args.length == 0 ? format : String.format(format, args));
    }

    public void info(String format, Object... args) {
        log(Log.INFO, format, args);
    }

    public void warning(String format, Object... args) {
        log(Log.WARN, format, args);
    }

    public void error(String format, Object... args) {
        log(Log.ERROR, format, args);
    }

    public void error(Throwable t) {
        log(Log.ERROR, Log.getStackTraceString(t), new Object[0]);
    }
}
