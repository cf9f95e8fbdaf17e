package com.zenbevel.psdk.infrastructure;

/**
 * Replacement for the platform SDK's string helpers.
 */
public class StringUtils {
	public static boolean isNotBlank(String s) {
		return s != null && !s.trim().isEmpty();
	}
}
