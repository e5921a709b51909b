// Stand-in for Integration Server's SessionManager: the open sessions by id.
package com.wm.app.b2b.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionManager {
    private static final SessionManager manager = new SessionManager();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    public static SessionManager create() {
        return manager;
    }

    public Enumeration getSessionIDs() {
        return Collections.enumeration(new ArrayList<>(sessions.keySet()));
    }

    public Session getSession(String id) {
        return sessions.get(id);
    }

    /** Host part: opens a session for a user. */
    public Session createSession(User user) {
        Session session = new Session(com.wm.util.UUID.generate(), user);
        sessions.put(session.getSessionID(), session);
        return session;
    }
}
