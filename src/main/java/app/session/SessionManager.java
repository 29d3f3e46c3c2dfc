package app.session;

import java.net.CookieManager;
import java.net.CookiePolicy;

/**
 * Holds the HTTP session with the MDM server (the cookies it sets), shared by every MdmClient in
 * the process. clearSession drops it, so the next request starts a new session.
 */
public final class SessionManager {
    private static SessionManager instance;

    private final CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);

    private SessionManager() {
    }

    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    public CookieManager getCookieManager() {
        return cookieManager;
    }

    public void clearSession() {
        cookieManager.getCookieStore().removeAll();
    }
}
