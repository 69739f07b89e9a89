/*
 * Gates one anonymousLogin action request on the shared PulseServices online state and on the
 * login stored in the common UI preference store.
 */
package com.privavik.pulse.client.common.collab.ui;

import com.privavik.pulse2.client.services.PulseServices;
import com.privavik.pulse2.common.ui.CommonUIActivator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;

public class CommonCollabUIServices {

	/**
	 * Logs in anonymously with the Pulse server when online and no login is stored.
	 */
	public static void checkAnonymousLogin(IProgressMonitor monitor) throws CoreException {
		// PulseServices must already be initialized. Being offline, which includes disabled server
		// access, or having a non-empty stored login skips the request.
		if (!PulseServices.getInstance().isOnline()
				|| CommonUIActivator.getDefault().getPreferenceStore().getString("com.privavik.pulse.client.login").length() > 0) //$NON-NLS-1$
			return;
		try {
			MaynstallActionRequest request = new MaynstallActionRequest();
			request.setAction("anonymousLogin"); //$NON-NLS-1$
			request.execute();
		} catch (Exception e) {
			// Any failure, checked or unchecked, reaches the caller as an ERROR CoreException that
			// keeps the cause.
			throw new CoreException(new Status(IStatus.ERROR, "com.privavik.pulse2.client.targetcfg.ui", "Anonymous login failed", e)); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
