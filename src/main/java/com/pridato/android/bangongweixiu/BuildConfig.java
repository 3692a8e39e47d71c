package com.pridato.android.bangongweixiu;

/**
 * Field definitions for per-build configuration.
 */
public final class BuildConfig {
	/**
	 * True in builds intended for testing, false in release builds
	 */
	public static final boolean DEBUG = true;

}
