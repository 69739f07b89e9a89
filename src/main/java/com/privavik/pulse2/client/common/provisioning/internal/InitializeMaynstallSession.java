package com.privavik.pulse2.client.common.provisioning.internal;

import com.privavik.pulse2.client.services.PulseServices;

import java.io.IOException;

/**
 * Opens the client's session with the Pulse server; later requests go through it.
 */
public class InitializeMaynstallSession {

	public static void initialize() throws IOException {
		PulseServices services = PulseServices.getInstance();
		if (!services.isOnline())
			services.validateServerConnection(null);
		if (!services.isOnline())
			throw new IOException("The Pulse server cannot be reached at " + services.getServerURL()); //$NON-NLS-1$
	}
}
