package flipboard.util;

public class ErrorReporter {
    /** Logs a non-fatal error with its details. */
    public static void report(Throwable t, String details) {
        Logger.main.error(t);
        if (details != null) {
            Logger.main.error("details: %s", details);
        }
    }
}
