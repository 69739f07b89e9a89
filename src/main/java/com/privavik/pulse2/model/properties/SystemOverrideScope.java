package com.privavik.pulse2.model.properties;

/**
 * Reads Java system properties, so a -Dkey=value on the command line overrides the caller's default.
 */
public class SystemOverrideScope implements PropertyScope {

	public String getProperty(String key) {
		return System.getProperty(key);
	}
}
