// Stand-in for Integration Server's InvokeState: the session, user and call stack of the current
// thread.
package com.wm.app.b2b.server;

import com.wm.lang.ns.NSService;

import java.util.Stack;

public class InvokeState {
    private static final ThreadLocal<InvokeState> current = ThreadLocal.withInitial(InvokeState::new);
    private final Stack<NSService> callStack = new Stack<>();
    private Session session;

    public static InvokeState getCurrentState() {
        return current.get();
    }

    public static Session getCurrentSession() {
        return current.get().session;
    }

    public static User getCurrentUser() {
        Session session = getCurrentSession();
        return session == null ? null : session.getUser();
    }

    /** Host part: the session that this thread's invocations run in. */
    public static void setCurrentSession(Session session) {
        current.get().session = session;
    }

    public Session getSession() {
        return session;
    }

    public Stack<NSService> getCallStack() {
        return callStack;
    }
}
