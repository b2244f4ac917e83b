/*
 * Auto-resetting event: signal sets a flag and wakes waiters, while waitFor returns at once if the
 * flag is set, otherwise waits up to the timeout, and clears the flag either way.
 */
package unnamed;

import multime.MultiME;

public class WaitSignal {
	private boolean signaled;

	public final synchronized void waitFor(long timeoutMillis) {
		if (!signaled) {
			try {
				wait(timeoutMillis);
			} catch (Exception e) {
			}
		}
		signaled = false;
	}

	public final synchronized void signal() {
		if (!signaled) {
		}
		signaled = true;
		try {
			notifyAll();
		} catch (Exception arg1) {
		}
	}

	public WaitSignal() {
		super();
		signaled = false;
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("cp");
	}

	public static void staticSuperCleaningRoutine() {
	}

	static {
		MultiME.classLoaded("cp");
	}
}
