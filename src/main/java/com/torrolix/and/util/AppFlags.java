package com.torrolix.and.util;

/**
 * Build switches. reportDeviceId adds an "Id" line to DeviceInfo.appendSystemInfo.
 */
public class AppFlags {
	public static boolean reportDeviceId = false;
}
