/*
 * Bundle activator for the target configuration UI plug-in. start records the shared instance and
 * context, initializes client paths, and locks the running profile's install folder. It then runs
 * the application provisioner and PulseServices initialization with server access disabled,
 * re-enables that access, and schedules the initialization job. stop undoes this in turn: it
 * clears the instance, unregisters the proxy listener, cancels the job and shuts down any remote
 * service listener. The class also caches images in the plug-in's image registry and looks up OSGi
 * services through the stored context.
 */
package com.privavik.pulse2.client.targetcfg.ui;

import com.privavik.pulse.compatibility.LockFailedException;
import com.privavik.pulse.compatibility.ProfileLock;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.installer.ui.application.PulseApplicationProvisioner;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.client.services.IPulseClientWaitCallback;
import com.privavik.pulse2.client.services.IPulseInitializationCallbackV2;
import com.privavik.pulse2.client.services.PulseServices;
import com.privavik.pulse2.client.targetcfg.ui.jobs.InitializeTargetCfgJob;
import com.privavik.pulse2.client.targetcfg.ui.preferences.ProxySynchronizer;
import com.privavik.pulse2.client.targetcfg.ui.servicehost.internal.RemoteServiceListener;
import com.privavik.pulse2.common.StartupJobSchedulingRule;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * The activator class controls the plug-in life cycle
 */
public class PulseActivator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.privavik.pulse2.client.targetcfg.ui"; //$NON-NLS-1$

	/**
	 * Set in start and cleared in stop; getService and getContext read it.
	 */
	private BundleContext context;

	private InitializeTargetCfgJob initializeTargetCfgJob;

	// The shared instance
	private static PulseActivator plugin;
	
	/**
	 * Only setInitialized changes this flag; start and stop never touch it.
	 */
	private boolean initialized = false;
	
	private RemoteServiceListener remoteServiceListener;

	/**
	 * The constructor
	 */
	public PulseActivator() {
	}

	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		this.context = context;

		// The check keeps a second start from initializing client paths again.
		if (!PulseClientPaths.isInitialized()) {
			PulseClientPaths.initialize(null);
		}

		final IProfile profile = getCurrentProfile();
		// getCurrentProfile gives null when the registry has no SELF profile, and then no lock is
		// taken.
		if (profile != null) {
			// Lock the install folder of the running profile
			try {
				ProfileLock
						.getProfileLock(
								new File(profile.getProperty(IProfile.PROP_INSTALL_FOLDER)),
								1);
			} catch (LockFailedException e) {
				// A lock failure is logged and startup goes on without the lock.
				Logger.getLogger(getClass().getName()).log(Level.SEVERE,
						"Could not setup profile lock for running profile", e); //$NON-NLS-1$
			}
		}

		// Server access stays off while the provisioner and PulseServices initialize, and is
		// switched back on afterwards.
		PropertyServices.disableServerAccess();
		
		PulseApplicationProvisioner provisioner = new PulseApplicationProvisioner();
		try {
			// Any exception from the provisioner is logged so the rest of start still runs.
			provisioner.initialize(null);
		} catch (Exception e) {
			// log
			Logger.getLogger(getClass().getName()).log(Level.SEVERE,
					"Could not initialize targetcfg completely", e); //$NON-NLS-1$
		}

		if(!PulseServices.isInitialized()){
			// The callback answers every question without user interaction: no wizard is shown,
			// last-known-good connection settings are used and the server connection is not
			// validated.
			PulseServices.initialize(new InitializeTargetcfgCallback());
		}

		PropertyServices.enableServerAccess();
		
		initializeTargetCfgJob = new InitializeTargetCfgJob(null);
		// The rule is set before schedule so the job runs under it from the start.
		initializeTargetCfgJob.setRule(new StartupJobSchedulingRule());
		initializeTargetCfgJob.schedule();
	}

	public static IProfile getCurrentProfile() {

		final IProfileRegistry profileRegistry = (IProfileRegistry) P2Provider
				.service(IProfileRegistry.class);
		return profileRegistry.getProfile(IProfileRegistry.SELF);
	}

	public <E> E getService(Class<E> clazz, String filter)
			throws InvalidSyntaxException {
		// A null filter matches every service of the class; an invalid filter propagates
		// InvalidSyntaxException.
		ServiceReference[] references = context.getServiceReferences(
				clazz.getName(), filter);
		if (references == null || references.length == 0) {
			return null;
		}

		try {
			@SuppressWarnings("unchecked")
			E service = (E) context.getService(references[0]);
			return service;
		} finally {
			for (final ServiceReference reference : references) {
				context.ungetService(reference);
			}
		}

	}

	BundleContext getContext() {
		return context;
	}

	public void stop(BundleContext context) throws Exception {
		// The shared instance is cleared first, so getDefault returns null during and after stop.
		plugin = null;
		this.context = null;
		ProxySynchronizer.unregisterProxyChangeListener();
		
		if (initializeTargetCfgJob != null) {
			initializeTargetCfgJob.cancel();
			initializeTargetCfgJob = null;
		}
		if (remoteServiceListener != null) {
			remoteServiceListener.shutdown();
			remoteServiceListener = null;
		}
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static PulseActivator getDefault() {
		return plugin;
	}

	public static Image getImage(String path) {
		// The registry is keyed by path, so each path's image is loaded once and then reused.
		Image image = getDefault().getImageRegistry().get(path);
		if (image != null)
			return image;

		try {
			image = ImageDescriptor.createFromURL(
					Objects.requireNonNull(Platform.getBundle(PLUGIN_ID).getEntry(path)))
				.createImage(false);
			if (image != null) {
				getDefault().getImageRegistry().put(path, image);
			} else {
				throw new IllegalArgumentException(path + " not found in " //$NON-NLS-1$
						+ PLUGIN_ID);
			}
		} catch (IllegalArgumentException e) {
			// Rethrown as is, so the exception from the null-image branch is not wrapped a second
			// time.
			throw e;
		} catch (Throwable e) {
			throw new IllegalArgumentException(path + " not found in " //$NON-NLS-1$
					+ PLUGIN_ID, e);
		}
		return image;
	}

	public static Image getImage(String path, ImageDescriptor descriptor) {
		Image image = getDefault().getImageRegistry().get(path);
		if (image != null)
			return image;

		// Unlike the one-argument form, this variant returns null rather than throwing when
		// nothing is cached and no descriptor is given.
		if (descriptor == null) {
			return null;
		}

		image = descriptor.createImage(false);
		if (image != null) {
			// The image is cached under path, so later calls with that path return it whatever
			// descriptor they pass.
			getDefault().getImageRegistry().put(path, image);
		}
		return image;
	}
	
	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}
	
	public boolean isInitialized() {
		return initialized;
	}

	private static class InitializeTargetcfgCallback implements
			IPulseInitializationCallbackV2 {

		public IProgressMonitor getMonitor() {
			return new NullProgressMonitor();
		}

		public boolean shouldExitOnConnectionWizardCancellation() {
			return false;
		}

		/**
		 * Reports the connection wizard as cancelled without ever showing it.
		 */
		public WizardResult presentConnectionWizardToUser(IStatus status) {
			return WizardResult.USER_CANCELLED;
		}

		@Deprecated
		public boolean hasNewProxySettings(IStatus status) {
			return false;
		}

		public boolean shouldUseLastKnownGoodConnectionSettings() {
			return true;
		}

		public boolean shouldValidateServerConnection() {
			return false;
		}

		public boolean isFallbackURLOK(URL url, IStatus currentStatus) {
			return false;
		}

		public boolean preShowCommunicationsWizard() {
			return false;
		}

		public IPulseClientWaitCallback getWaitCallback() {
			return null;
		}
	}

	public void startRemoteServiceListener(ClientBlueprint blueprint) {
	    // The field is set before start, so stop still shuts the listener down if start fails with
	    // an IOException.
	    remoteServiceListener = new RemoteServiceListener();
	    try {
	      remoteServiceListener.start(blueprint);
	    } catch (IOException e) {
	      Logger.getLogger(PulseActivator.class.getName()).log(
	          Level.SEVERE, "Could not start Remote Service Host", e); //$NON-NLS-1$
	    }
	  }
}
