/*
 * Four event stages, lowercase like the event strings passed to emit.
 */
package iw.test.agent;

public enum WatchEvent {
    start,
    end,
    success,
    error,
}
