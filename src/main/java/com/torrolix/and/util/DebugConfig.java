package com.torrolix.and.util;

/**
 * Debug output switches. KeyMapperApplication turns the first three off in release builds;
 * enabled gates extra diagnostics and stays off unless set.
 */
public class DebugConfig {
	public static boolean debugEnabled = true;

	public static boolean verboseEnabled = true;

	public static boolean traceEnabled = true;

	public static boolean enabled = false;
}
