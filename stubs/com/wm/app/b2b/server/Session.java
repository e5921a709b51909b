// Stand-in for Integration Server's Session: a user's session and the values stored in it.
package com.wm.app.b2b.server;

import java.util.Hashtable;

public class Session extends Hashtable<String, Object> {
    private final String id;
    private final User user;

    public Session(String id, User user) {
        this.id = id;
        this.user = user;
    }

    public String getSessionID() {
        return id;
    }

    public User getUser() {
        return user;
    }
}
