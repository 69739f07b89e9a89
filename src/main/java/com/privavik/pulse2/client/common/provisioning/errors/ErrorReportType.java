package com.privavik.pulse2.client.common.provisioning.errors;

/**
 * Kinds of error reports sent to the Pulse server.
 */
public enum ErrorReportType {
	FREELANCECHECKFAILED
}
