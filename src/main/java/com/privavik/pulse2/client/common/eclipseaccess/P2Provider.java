/*
 * Looks up services by type name: first through the current provisioning agent, found in the OSGi
 * registry by its SERVICE_CURRENT=true filter, then through the OSGi registry itself.
 */
package com.privavik.pulse2.client.common.eclipseaccess;

import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Services of the running provisioning agent (p2), else of the OSGi service registry.
 */
public class P2Provider {

	/**
	 * Delegates with the fully qualified class name.
	 */
	public static Object service(Class<?> clazz) {
		return service(clazz.getName());
	}

	public static Object service(String name) {
		BundleContext context = FrameworkUtil.getBundle(P2Provider.class).getBundleContext();
		try {
			ServiceReference<?>[] agents = context.getServiceReferences(IProvisioningAgent.SERVICE_NAME,
					"(" + IProvisioningAgent.SERVICE_CURRENT + "=true)"); //$NON-NLS-1$ //$NON-NLS-2$
			// A null array means no current agent, and then only the plain registry is asked;
			// otherwise only the first agent is consulted.
			if (agents != null) {
				Object service = ((IProvisioningAgent) context.getService(agents[0])).getService(name);
				if (service != null)
					return service;
			}
		} catch (InvalidSyntaxException e) {
			throw new IllegalStateException(e);
		}
		ServiceReference<?> reference = context.getServiceReference(name);
		// Null when neither source has the service.
		return reference == null ? null : context.getService(reference);
	}
}
