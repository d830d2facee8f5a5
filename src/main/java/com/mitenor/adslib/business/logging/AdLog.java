/*
 * Static logging calls, some taking a tag; every method body is empty, so each call returns
 * without using its arguments.
 */
package com.mitenor.adslib.business.logging;

public class AdLog {

	public static void logTagged(final String tag, final String msg) {
	}


	public static void logError(final String tag, final String msg) {
	}

	public static void logInfo(final String tag, final String msg) {
	}

	public static void logWarning(final String tag, final String msg) {
	}


	public static void log(final String msg){
	}

}
