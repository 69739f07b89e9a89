/*
 * Reads this plug-in's "debug" tracing option through the OSGi DebugOptions service.
 */
package com.privavik.pulse2.client.targetcfg.ui;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;

import org.eclipse.osgi.service.debug.DebugOptions;

public class TargetConfigurationDebug {
	/**
	 * Evaluated once, when the class initializes; later changes to the option are not seen.
	 */
	public static final boolean DEBUG = checkDebug("debug");

	private static boolean checkDebug(String option) {
		DebugOptions debugService = (DebugOptions) P2Provider
				.service(DebugOptions.class);
		boolean debug = false;
		if (debugService != null) {
			StringBuilder optionPath = new StringBuilder();
			// The option path is "com.privavik.pulse2.client.targetcfg.ui/debug". The result is
			// false when the DebugOptions service is unavailable.
			optionPath.append(PulseActivator.PLUGIN_ID).append("/").append(
					option);
			debug = debugService.getBooleanOption(optionPath.toString(), false);
		}
		return debug;
	}
}
