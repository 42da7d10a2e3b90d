package flipboard.util;

/** The app-wide log: the same main Logger under the name FLToolbar uses. */
public final class AppLog {
    public static final Logger main = Logger.main;

    public static String getTag() {
        return Logger.TAG;
    }
}
