package unnamed;

import multime.MultiME;

/**
 * A signal sent before waitFor is not lost. waitFor clears it whether woken or timed out.
 */
public class WaitSignal {
	private boolean signaled;

	public final synchronized void waitFor(long arg0) {
		if (!signaled) {
			try {
				wait(arg0);
			} catch (Exception arg2) {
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
