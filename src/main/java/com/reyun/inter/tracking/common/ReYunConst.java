/*
 * Global mutable settings: the debug-log gate, the receiver's base address, and the business-type
 * key used for the per-type singletons.
 */
package com.reyun.inter.tracking.common;

public class ReYunConst {

	public static boolean DebugMode = false;

	/**
	 * The receiver's base address; the paths in Tracking's API interface are appended to it.
	 */
	public static String BaseUrl = "http://localhost:8080";

	public enum BusinessType {
		Tracking
	}
}
