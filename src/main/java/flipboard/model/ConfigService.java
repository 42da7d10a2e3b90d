package flipboard.model;

public class ConfigService {
    public String id, name, subscribeWebLink, shareItemString;
    public boolean metered;
    public int meterLimit;

    public String singularShareItemString() {
        return shareItemString != null ? shareItemString : "post";
    }
}
