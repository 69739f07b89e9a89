/*
 * Example bundle activator that plugs into the target configuration UI from outside. start
 * registers an anonymous IRemoteServiceHost and schedules a background job. The job reschedules
 * itself every second until the workbench reports initialized, then runs its calls once, in order,
 * logging each answer. stop does nothing.
 */
package com.privavik.pulse2.example.remoteservice;

import com.privavik.pulse2.client.targetcfg.ui.BundleReadyService;
import com.privavik.pulse2.client.targetcfg.ui.PulseActivator;
import com.privavik.pulse2.client.targetcfg.ui.dialogs.CollectionContentProvider;
import com.privavik.pulse2.client.targetcfg.ui.servicehost.IRemoteServiceHost;

import java.util.Arrays;
import java.util.Map;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Another plug-in's part, for a try: hands in one remote service implementor, which logs each call
 * to a service id that starts with "example.", and once the workbench window is up logs what the
 * target configuration bundle's library calls answer.
 */
public class Activator implements BundleActivator {

	private static final Logger LOGGER = Logger.getLogger(Activator.class.getName());

	public void start(BundleContext context) {
		// The registration is not kept and carries no properties, so the framework drops it only
		// when this bundle stops.
		context.registerService(IRemoteServiceHost.class, new IRemoteServiceHost() {
			public boolean canHandle(String serviceID) {
				return serviceID.startsWith("example.");
			}

			public void serviceCalled(String serviceID, Map<String, String> parameters) {
				LOGGER.info("Example remote service called: " + serviceID + " " + parameters);
			}
		}, null);
		new Job("Example library calls") {
			protected IStatus run(IProgressMonitor monitor) {
				try {
					if (!BundleReadyService.isWorkbenchInitialized()) {
						// Returning OK ends this run; the delayed reschedule is what makes the job
						// poll.
						schedule(1000);
						return Status.OK_STATUS;
					}
					BundleReadyService.startBundle("org.eclipse.core.net");
					LOGGER.info("isTargetCfgReady: " + BundleReadyService.isTargetCfgReady());
					LOGGER.info("getImage(icons/pulse.png): " + PulseActivator.getImage("icons/pulse.png"));
					LOGGER.info("getService(IProxyService): " + PulseActivator.getDefault()
							.getService(org.eclipse.core.net.proxy.IProxyService.class, null));
					try {
						// A missing icon is expected to throw, so the exception is caught here to
						// let the remaining calls run.
						PulseActivator.getImage("icons/missing.png");
					} catch (IllegalArgumentException e) {
						LOGGER.info("getImage(icons/missing.png): " + e);
					}
					LOGGER.info("CollectionContentProvider: " + Arrays.toString(
							new CollectionContentProvider().getElements(Arrays.asList("a", "b", "c"))));
					// The answer is discarded, and an exception from this or any earlier step
					// lands in the outer catch under this call's label.
					BundleReadyService.isBundleInitialized("no.such.bundle");
				} catch (Exception e) {
					LOGGER.info("isBundleInitialized(no.such.bundle): " + e);
				}
				return Status.OK_STATUS;
			}
		}.schedule();
	}

	public void stop(BundleContext context) {
	}
}
