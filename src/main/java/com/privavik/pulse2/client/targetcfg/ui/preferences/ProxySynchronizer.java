/*
 * Copies the HTTP proxy in either direction between Eclipse's IProxyService, looked up through
 * P2Provider on each call, and the PulseServices singleton, which must be initialized first. A
 * listener that is registered at most once pushes Eclipse's changes to Pulse.
 */
package com.privavik.pulse2.client.targetcfg.ui.preferences;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.services.PulseServices;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.net.proxy.IProxyChangeEvent;
import org.eclipse.core.net.proxy.IProxyChangeListener;
import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Keeps Eclipse's HTTP proxy settings and Pulse's connection settings in step.
 */
public class ProxySynchronizer {

	/**
	 * Kept so that removal goes to the same instance the listener was added to, even if a later
	 * lookup returns another.
	 */
	private static IProxyService registeredService;

	private static final IProxyChangeListener LISTENER = new IProxyChangeListener() {
		public void proxyInfoChanged(IProxyChangeEvent event) {
			updatePulseConnectionSettings(null);
		}
	};

	private static IProxyService proxyService() {
		return (IProxyService) P2Provider.service(IProxyService.class);
	}

	/**
	 * Pulse to Eclipse: Eclipse's HTTP proxy becomes Pulse's, or none when Pulse has none.
	 */
	public static void overrideEclipseProxySettings() {
		IProxyService service = proxyService();
		PulseServices pulse = PulseServices.getInstance();
		IProxyData data = service.getProxyData(IProxyData.HTTP_PROXY_TYPE);
		// With no Pulse proxy this writes a null host and port -1.
		data.setHost(pulse.getProxyHost());
		data.setPort(pulse.getProxyPort());
		try {
			service.setProxyData(new IProxyData[] { data });
			service.setProxiesEnabled(pulse.getProxyHost() != null);
			// System proxies are always switched off, so Eclipse uses the manual data just set.
			service.setSystemProxiesEnabled(false);
		} catch (CoreException e) {
			Logger.getLogger(ProxySynchronizer.class.getName()).log(Level.WARNING, "Could not set Eclipse's proxy settings", e); //$NON-NLS-1$
		}
	}

	/**
	 * Eclipse to Pulse: Pulse's proxy becomes Eclipse's HTTP proxy, or none when proxies are off.
	 */
	public static void updatePulseConnectionSettings(IProgressMonitor monitor) {
		IProxyService service = proxyService();
		IProxyData data = service.getProxyData(IProxyData.HTTP_PROXY_TYPE);
		// Copied only when proxies are on and a host is set; otherwise Pulse connects directly.
		// Only the settings change, and the online flag stays from the last validation.
		if (service.isProxiesEnabled() && data != null && data.getHost() != null)
			PulseServices.getInstance().setProxy(data.getHost(), data.getPort());
		else
			PulseServices.getInstance().setProxy(null, -1);
	}

	/**
	 * Synchronization and the null check make repeated calls no-ops until
	 * unregisterProxyChangeListener clears the field.
	 */
	public static synchronized void registerProxyChangeListener() {
		if (registeredService == null) {
			registeredService = proxyService();
			registeredService.addProxyChangeListener(LISTENER);
		}
	}

	public static synchronized void unregisterProxyChangeListener() {
		if (registeredService != null) {
			registeredService.removeProxyChangeListener(LISTENER);
			registeredService = null;
		}
	}
}
