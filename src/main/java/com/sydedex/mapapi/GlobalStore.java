package com.sydedex.mapapi;

/**
 * Process-wide state of the library: whether its periodic tasks may do their work.
 */
final class GlobalStore {

	private static boolean sIsRunning = true;

	static boolean isRunning() {
		return sIsRunning;
	}
}
