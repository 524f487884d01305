/*
 * Reads an Android system property by calling the hidden android.os.SystemProperties class, found
 * by name at run time.
 */
package com.norrelio.android;

import java.lang.reflect.Method;

/**
 * Reaches Android APIs that the SDK hides, through reflection.
 */
public class ReflectionUtil {

	/**
	 * Reads an Android system property through the hidden android.os.SystemProperties.get(String);
	 * returns "" when the reflection fails.
	 */
	public static String getSystemProperty(String key) {
		try {
			Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
			// The receiver is null because get is a static method.
			return (String)get.invoke(null, key);
		} catch (Exception e) {
			return "";
		}
	}
}
