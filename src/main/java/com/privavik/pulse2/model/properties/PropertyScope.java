package com.privavik.pulse2.model.properties;

/**
 * A source of property values.
 */
public interface PropertyScope {

	/**
	 * @return the value of the key, or null when this scope does not hold it
	 */
	String getProperty(String key);
}
