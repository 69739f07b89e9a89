package com.privavik.pulse2.client.common;

import java.io.File;

import org.eclipse.core.runtime.Platform;

/**
 * The client's local folders: the local blueprint copy, the audit log and the connection settings.
 */
public class PulseClientPaths {

	private static File root;

	public static boolean isInitialized() {
		return root != null;
	}

	/**
	 * @param location the client's folder, or null for the default: com.privavik.pulse2.client in
	 *            the configuration area
	 */
	public static void initialize(File location) {
		if (location == null) {
			location = new File(Platform.getConfigurationLocation().getURL().getPath(), "com.privavik.pulse2.client"); //$NON-NLS-1$
		}
		location.mkdirs();
		root = location;
	}

	public static File getBlueprintFile() {
		return new File(root, "blueprint.properties"); //$NON-NLS-1$
	}

	public static File getAuditLog() {
		return new File(root, "audit.log"); //$NON-NLS-1$
	}

	public static File getConnectionFile() {
		return new File(root, "connection.properties"); //$NON-NLS-1$
	}
}
