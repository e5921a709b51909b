/*
 * Gives each thread its own Boolean flag, which starts as false until set.
 */
package iw.test.agent;

final class BooleanThreadLocal extends ThreadLocal {
	protected final Object initialValue() {
		return Boolean.valueOf(false);
	}
}
