package kd.bos.context;

/**
 * Stand-in for the platform's request context: the current user and org (system properties
 * bds.user, bds.username, bds.org, by default 1, user1 and 100000).
 */
public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return Long.getLong("bds.user", 1L);
    }

    public String getUserId() {
        return String.valueOf(getCurrUserId());
    }

    /**
     * The current user's name (system property bds.username, by default the user id's name "user" + id).
     */
    public String getUserName() {
        return System.getProperty("bds.username", "user" + getCurrUserId());
    }

    public long getOrgId() {
        return Long.getLong("bds.org", 100000L);
    }

    /**
     * The id of the user's session (system property bds.session, by default one per user).
     */
    public String getGlobalSessionId() {
        return System.getProperty("bds.session", "session-" + getCurrUserId());
    }

    /**
     * The address of this host's web client (the web context address, with a trailing slash).
     */
    public String getClientFullContextPath() {
        return kd.bos.url.UrlService.getDomainContextUrl() + "/";
    }
}
