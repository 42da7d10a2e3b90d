package flipboard.toolbox.usage;

/** Names of usage event fields and values. */
public class UsageEvent {
    public enum EventCategory { general, item }

    public enum EventAction { tap_action, tap_view_on_web, tap_show_less }

    public enum CommonEventData { nav_from, type }

    public enum EventDataType { reader_mode }
}
