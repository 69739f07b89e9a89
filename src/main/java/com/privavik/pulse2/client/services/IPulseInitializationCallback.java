/*
 * Consulted by PulseServices.initialize: a null callback, or shouldValidateServerConnection
 * returning true, triggers validation, and V2 subtypes add the wizard and the last-known-good
 * settings.
 */
package com.privavik.pulse2.client.services;

import java.net.URL;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Steers how PulseServices initializes and validates its server connection.
 */
public interface IPulseInitializationCallback {

	IProgressMonitor getMonitor();

	boolean shouldValidateServerConnection();

	@Deprecated
	boolean hasNewProxySettings(IStatus status);

	boolean isFallbackURLOK(URL url, IStatus currentStatus);

	IPulseClientWaitCallback getWaitCallback();
}
