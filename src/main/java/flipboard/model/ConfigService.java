package flipboard.model;

public class ConfigService {
    public String id, name, subscribeWebLink, shareItemString;
    public boolean metered;
    public int meterLimit;

    /** The name /config gives the service, else its id. */
    public String displayName() {
        return name != null ? name : id;
    }

    public String singularShareItemString() {
        return shareItemString != null ? shareItemString : "post";
    }
}
