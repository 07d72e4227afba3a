/*
 * Wraps the hidden android.os.SystemProperties class through reflection so properties can be read
 * and written without compile-time access to it. Each method loads the class, looks up the static
 * method with matching parameter types and invokes it, passing the class object as receiver, which
 * reflection ignores for static methods. An IllegalArgumentException from invoke itself is
 * rethrown; every other failure, including an exception thrown inside the property call, which
 * reflection delivers wrapped in InvocationTargetException, is swallowed so the caller gets the
 * default or, for set, nothing.
 */
package com.dortarix.systemupdate.helpers;

import android.content.Context;

import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

public class SystemProperties {

	/**
	 * Returns "" when the lookup fails; on success it returns whatever the underlying one-argument
	 * get yields.
	 */
	public static String get(Context context, String key) throws IllegalArgumentException {
		String result = "";
		try {
			ClassLoader cl = context.getClassLoader();
			@SuppressWarnings("rawtypes")
			Class SystemProperties = cl.loadClass("android.os.SystemProperties");
			//Parameters Types
			@SuppressWarnings("rawtypes")
					Class[] paramTypes = {String.class};
			Method get = SystemProperties.getMethod("get", paramTypes);
			//Parameters
			Object[] params = {key};
			result = (String) get.invoke(SystemProperties, params);
		} catch (IllegalArgumentException iAE) {
			throw iAE;
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * On failure the caller's default comes back unchanged; on success the default is also handed
	 * to the underlying get, so it applies to unset keys as well.
	 */
	public static String get(Context context, String key, String def) throws IllegalArgumentException {
		String result = def;
		try {
			ClassLoader cl = context.getClassLoader();
			@SuppressWarnings("rawtypes")
			Class SystemProperties = cl.loadClass("android.os.SystemProperties");
			//Parameters Types
			@SuppressWarnings("rawtypes")
					Class[] paramTypes = {String.class, String.class};
			Method get = SystemProperties.getMethod("get", paramTypes);
			//Parameters
			Object[] params = {key, def};
			result = (String) get.invoke(SystemProperties, params);
		} catch (IllegalArgumentException iAE) {
			throw iAE;
		} catch (Exception e) {
		}
		return result;
	}

	public static Integer getInt(Context context, String key, int def) throws IllegalArgumentException {
		Integer result = def;
		try {
			ClassLoader cl = context.getClassLoader();
			@SuppressWarnings("rawtypes")
			Class SystemProperties = cl.loadClass("android.os.SystemProperties");
			//Parameters Types
			@SuppressWarnings("rawtypes")
					Class[] paramTypes = {String.class, int.class};
			Method getInt = SystemProperties.getMethod("getInt", paramTypes);
			//Parameters
			Object[] params = {key, def};
			result = (Integer) getInt.invoke(SystemProperties, params);
		} catch (IllegalArgumentException iAE) {
			throw iAE;
		} catch (Exception e) {
			result = def;
		}

		return result;
	}

	/**
	 * Same pattern as getInt with long parameters; def is boxed as a Long and unboxed by invoke to
	 * match long.class.
	 */
	public static Long getLong(Context context, String key, long def) throws IllegalArgumentException {
		Long result = def;
		try {
			ClassLoader cl = context.getClassLoader();
			@SuppressWarnings("rawtypes")
			Class SystemProperties = cl.loadClass("android.os.SystemProperties");
			//Parameters Types
			@SuppressWarnings("rawtypes")
					Class[] paramTypes = {String.class, long.class};
			Method getLong = SystemProperties.getMethod("getLong", paramTypes);
			//Parameters
			Object[] params = {key, def};
			result = (Long) getLong.invoke(SystemProperties, params);
		} catch (IllegalArgumentException iAE) {
			throw iAE;
		} catch (Exception e) {
			result = def;
		}
		return result;
	}

	/**
	 * Unlike the other readers it takes no Context and resolves the class with Class.forName,
	 * through this class's own loader rather than the context's.
	 */
	public static Boolean getBoolean(String key, boolean def) throws IllegalArgumentException {
		Boolean result = def;
		try {
			@SuppressWarnings("rawtypes")
			Class SystemProperties = Class.forName("android.os.SystemProperties");
			//Parameters Types
			@SuppressWarnings("rawtypes")
					Class[] paramTypes = {String.class, boolean.class};
			Method getBoolean = SystemProperties.getMethod("getBoolean", paramTypes);
			//Parameters
			Object[] params = {key, def};
			result = (Boolean) getBoolean.invoke(SystemProperties, params);
		} catch (IllegalArgumentException iAE) {
			throw iAE;
		} catch (Exception e) {
			result = def;
		}

		return result;
	}

	/**
	 * Writes a property with no return value and no signal of failure, so callers cannot tell
	 * whether the write took effect; only an IllegalArgumentException from invoke itself escapes.
	 */
	public static void set(Context context, String key, String value) throws IllegalArgumentException {


		try {

			// Opens the Settings APK as a dex file; the result itself is not used, so a failure to
			// open it does not keep the property from being set
			try {
				DexFile dex = new DexFile(new File("/system/app/Settings.apk") );
				dex.close();
			} catch (IOException e) {
			}
			@SuppressWarnings("rawtypes")
			Class SystemProperties = Class.forName("android.os.SystemProperties");
			//Parameters Types
			@SuppressWarnings("rawtypes")
					Class[] paramTypes = {String.class, String.class};
			Method set = SystemProperties.getMethod("set", paramTypes);
			//Parameters
			Object[] params = {key, value};
			set.invoke(SystemProperties, params);

		} catch (IllegalArgumentException iAE) {
			throw iAE;
		} catch (Exception e) {

		}
	}

}
