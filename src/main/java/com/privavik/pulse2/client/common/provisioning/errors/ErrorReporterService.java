package com.privavik.pulse2.client.common.provisioning.errors;

import com.privavik.pulse2.client.services.PulseServices;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;

/**
 * Sends error reports to the Pulse server. Offline, or when the server refuses it, the report is
 * only logged.
 */
public class ErrorReporterService {

	public static void report(ErrorReportType type, String message, IStatus status) {
		try {
			if (!PulseServices.getInstance().isOnline())
				throw new IllegalStateException("offline"); //$NON-NLS-1$
			MaynstallActionRequest request = new MaynstallActionRequest();
			request.setAction("reportError"); //$NON-NLS-1$
			request.getRequestData().setAttribute("type", type.name()); //$NON-NLS-1$
			request.getRequestData().setAttribute("message", message); //$NON-NLS-1$
			request.getRequestData().setAttribute("status", String.valueOf(status)); //$NON-NLS-1$
			request.execute();
		} catch (Exception e) {
			Logger.getLogger(ErrorReporterService.class.getName()).log(Level.WARNING,
					"Could not report " + type + ": " + message, e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
