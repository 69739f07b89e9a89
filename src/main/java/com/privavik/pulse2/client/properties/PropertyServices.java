package com.privavik.pulse2.client.properties;

import com.privavik.pulse2.model.properties.PropertyScope;

/**
 * Looks up properties in a scope, with a default for unset keys. Also holds the switch that keeps
 * the client from calling the Pulse server while it is disabled.
 */
public class PropertyServices {

	private static boolean serverAccessEnabled = true;

	public static String getProperty(String key, PropertyScope scope, String defaultValue) {
		String value = scope.getProperty(key);
		return value != null ? value : defaultValue;
	}

	public static boolean getProperty(String key, PropertyScope scope, boolean defaultValue) {
		return Boolean.parseBoolean(getProperty(key, scope, Boolean.toString(defaultValue)).trim());
	}

	public static String getStringProperty(String key, PropertyScope scope) {
		return getProperty(key, scope, (String) null);
	}

	public static String getStringProperty(String key, PropertyScope scope, String defaultValue) {
		return getProperty(key, scope, defaultValue);
	}

	public static boolean getBooleanProperty(String key, PropertyScope scope, boolean defaultValue) {
		return getProperty(key, scope, defaultValue);
	}

	public static void disableServerAccess() {
		serverAccessEnabled = false;
	}

	public static void enableServerAccess() {
		serverAccessEnabled = true;
	}

	public static boolean isServerAccessEnabled() {
		return serverAccessEnabled;
	}
}
