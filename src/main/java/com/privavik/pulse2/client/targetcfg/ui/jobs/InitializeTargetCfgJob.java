/*
 * Runs the client's startup work as a system job in two passes over the same instance. While
 * workbenchInitialized is false, run hands off to waitForInitialization, which reschedules the job
 * until the resources bundle is active and a visible shell exists, then sets up services and proxy
 * settings, sets the flag and reschedules once more. The next run does the main startup: it starts
 * bundles, performs the anonymous login, loads the blueprint, checks drop-in changes, starts the
 * remote service listener, notifies a pass-through service and registers blueprint update sites.
 * The shell field is shared by both passes and is the parent for every dialog the drop-in check
 * shows.
 */
package com.privavik.pulse2.client.targetcfg.ui.jobs;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.shortcut.ShortcutServices;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintFreshness;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintUpdateSite;
import com.privavik.pulse2.client.common.provisioning.internal.InitializeMaynstallSession;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.client.services.PulseServices;
import com.privavik.pulse2.client.targetcfg.dropins.DropinsProvisioningReport;
import com.privavik.pulse2.client.targetcfg.dropins.DropinsStatusService;
import com.privavik.pulse2.client.targetcfg.ui.PulseActivator;
import com.privavik.pulse2.client.targetcfg.ui.TargetConfigurationDebug;
import com.privavik.pulse2.client.targetcfg.ui.preferences.ProxySynchronizer;
import com.privavik.pulse2.client.targetcfg.ui.servicehost.IRemoteServiceHost;
import com.privavik.pulse2.client.targetcfg.ui.servicehost.internal.RemoteServiceListener;
import com.privavik.pulse2.common.ui.CommonUIActivator;
import com.privavik.pulse2.common.util.SortedProperties;
import com.privavik.pulse2.model.properties.PropertyScope;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.activities.IIdentifier;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.service.prefs.BackingStoreException;

/**
 * The same job object is scheduled repeatedly, so the boolean fields below carry state from one
 * run to the next.
 */
@SuppressWarnings({ "restriction", "unchecked" })
public class InitializeTargetCfgJob extends Job {

	// Identifier whose private enabled field run forces to true.
	private static final String ID_P2_INSTALL_UI = "org.eclipse.equinox.p2.ui.sdk/org.eclipse.equinox.p2.ui.sdk.install";

	// Copied from TargetConfigurationDebug.DEBUG once, at construction; it gates all output from
	// debug().
	private boolean debug;

	// Only keeps the waiting message from printing on every reschedule; it is true while a wait is
	// in progress and is reset once initialization completes.
	private boolean waitingForInitialization = false;

	// Selects which pass run performs; it is set true only at the end of a successful
	// waitForInitialization.
	private boolean workbenchInitialized = false;

	// May be null at construction, in which case GetActiveShellRunnable fills it in; the second
	// pass cannot start until it is non-null.
	protected Shell shell;

	public InitializeTargetCfgJob(Shell shell) {
		super("Initializing TargetCfg");
		setSystem(true);

		this.debug = TargetConfigurationDebug.DEBUG;
		this.shell = shell;
	}

	private Logger logger = Logger.getLogger(InitializeTargetCfgJob.class.getName());

	// The SubMonitor has three units, one each for the anonymous login, the server-preferred
	// blueprint fetch and the client-only fallback fetch. Cancellation is checked between steps
	// and ends the run with CANCEL_STATUS.
	public IStatus run(IProgressMonitor monitor) {
		SubMonitor sm = SubMonitor.convert(monitor, 3);

		if (!workbenchInitialized)
			return waitForInitialization(sm);

		try {
			// Sets the identifier's private enabled field through reflection so the install UI is
			// on whatever the activity configuration says; any failure is only logged.
			IIdentifier identifier = 
				PlatformUI.getWorkbench().getActivitySupport().getActivityManager().getIdentifier(ID_P2_INSTALL_UI);
			Field field = identifier.getClass().getDeclaredField("enabled");
			field.setAccessible(true);
			field.setBoolean(identifier, true);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Unable to activate the p2 install UI activity", e);
		}

		try {
			// A failed session setup is logged, and startup still continues.
			InitializeMaynstallSession.initialize();
		} catch (IOException e) {
			Logger.getLogger(InitializeTargetCfgJob.class.getName()).log(Level.SEVERE,
							"Could not initialize maynstall session.", e);
		}

		if (sm.isCanceled()) {
			return Status.CANCEL_STATUS;
		}

		// The bundle is started transiently only if it is installed; a missing bundle is skipped
		// without a message.
		Bundle launcherBundle = Platform.getBundle("com.privavik.pulse2.client.launcher.ui");
		if (launcherBundle != null) {
			try {
				launcherBundle.start(Bundle.START_TRANSIENT);
			} catch (BundleException e) {
				Logger.getLogger(InitializeTargetCfgJob.class.getName()).log(Level.SEVERE,
						"Could not start Pulse common state bundle.", e);
			}
		}

		if (sm.isCanceled()) {
			return Status.CANCEL_STATUS;
		}

		// Called only to create the default instance; the returned value is not used.
		ShortcutServices.getDefault();

		if (sm.isCanceled()) {
			return Status.CANCEL_STATUS;
		}

		// handle the anonymous login now
		try {
			// A cancelled login ends the whole job with CANCEL_STATUS, while a CoreException is
			// logged and startup continues.
			CommonCollabUIServices.checkAnonymousLogin(sm.newChild(1));
		} catch (OperationCanceledException e) {
			Logger.getLogger(InitializeTargetCfgJob.class.getName()).log(Level.SEVERE,
					"Anonymous login was canceled", e);
			return Status.CANCEL_STATUS;
		} catch (CoreException e) {
			Logger.getLogger(InitializeTargetCfgJob.class.getName()).log(Level.SEVERE,
					"Could not perform anonymous login at this time", e);
		}

		Bundle jdtBundle = Platform.getBundle("com.privavik.pulse2.client.targetcfg.jdt");
		if (jdtBundle == null)
			debug("JDT Extensions not installed, skipping installed JRE update");
		else {
			try {
				jdtBundle.start(Bundle.START_TRANSIENT);
			} catch (BundleException e) {
				Logger
						.getLogger(InitializeTargetCfgJob.class.getName())
						.log(Level.SEVERE,
								"Could not start JDT Extensions bundle.", e);
			}
		}

		if (sm.isCanceled()) {
			return Status.CANCEL_STATUS;
		}

		// A CoreException is swallowed here and leaves blueprint null, which sends the drop-in
		// step into its client-only retry.
		ClientBlueprint blueprint = null;
		try {
			blueprint = ClientBlueprintServices.getThisBlueprint(ClientBlueprintFreshness.SERVERPREFERRED, sm.newChild(1));
		} catch (CoreException e) {

		}
		// The activator is marked initialized and CheckFreelanceJob is scheduled whether or not a
		// blueprint was found.
		PulseActivator.getDefault().setInitialized(true);
		new CheckFreelanceJob(shell).schedule();
		
		if (sm.isCanceled()) {
			return Status.CANCEL_STATUS;
		}

		// check non-GC artifacts, see if something is mucking with the profile
		if (blueprint != null) {
			// With no blueprint even after the client-only retry, the check runs with a null
			// blueprint and a SystemOverrideScope, and checkForDropinStatus then falls back to
			// PulseActivator.getCurrentProfile().
			checkForDropinStatus(blueprint, blueprint.getPropertyScope());
		} else {
			try {
				blueprint = ClientBlueprintServices.getThisBlueprint(ClientBlueprintFreshness.CLIENTONLY, sm.newChild(1));

				if (blueprint != null)
					checkForDropinStatus(blueprint, blueprint.getPropertyScope());
				else
					checkForDropinStatus(blueprint, new SystemOverrideScope());
			} catch (CoreException e) {
				logger.log(Level.WARNING, "No blueprint could be found; skipping the drop-in check", e);
			}
		}

		if (sm.isCanceled()) {
			return Status.CANCEL_STATUS;
		}

		// The listener starts only when this property is true in the blueprint's scope; the
		// default is false, and with no blueprint it never starts.
		if (blueprint != null) {
			boolean remoteServiceEnabled = PropertyServices
					.getProperty(
							"com.privavik.pulse.client.enable.remote.service.support",
							blueprint.getPropertyScope(), false);
			if (remoteServiceEnabled) {
				Logger.getLogger(getClass().getName()).log(Level.INFO,
						"Remote service enabled");
				PulseActivator.getDefault().startRemoteServiceListener(
						blueprint);
			} else {
				Logger.getLogger(getClass().getName()).log(Level.INFO,
						"Remote service disabled: disabled via blueprint scope");
			}
		} else {
			Logger.getLogger(getClass().getName()).log(Level.INFO,
					"Remote service disabled: No blueprint could be found");
		}

		if (sm.isCanceled()) {
			return Status.CANCEL_STATUS;
		}

		// handle startup service if any
		String serviceID = System.getProperty("com.privavik.pulse.client.pass.thru.service.id");
		if (serviceID != null) {
			Map<String, String> params = new TreeMap<String, String>();
			// properties
			String propertyList = System.getProperty("com.privavik.pulse.client.pass.thru.system.properties");
			if (propertyList != null) {
				propertyList = propertyList.trim();
				if (propertyList.length() > 0) {
					params.put("com.privavik.pulse.client.pass.thru.system.properties", propertyList);
					// The regex escapes the comma, so the split is on each literal comma; the loop
					// then trims every name.
					String[] props = propertyList.split("\\,"); //$NON-NLS-1$
					for (int i = 0; i < props.length; i++) {
						String name = props[i].trim();
						String value = System.getProperty(name);
						if (value != null) {
							value = value.trim();
							if (value.length() != 0) {
								params.put(name, value);
							}
						}
					}
				}
			}
			if (sm.isCanceled()) {
				return Status.CANCEL_STATUS;
			}
			// Delivery runs in its own job, so this run does not wait for the remote service
			// implementors.
			new NotifyRemoteServiceJob(params, serviceID).schedule();
		}
		
		if (sm.isCanceled()) {
			return Status.CANCEL_STATUS;
		}
		
		Bundle collabBundle = Platform.getBundle("com.privavik.pulse.client.targetcfg.collab.ui");
		if (collabBundle != null) {
			try {
				collabBundle.start(Bundle.START_TRANSIENT);
			} catch (BundleException e) {
				Logger
						.getLogger(InitializeTargetCfgJob.class.getName())
						.log(Level.WARNING, "Unable to initialize collaboration services", e);
			}
		}

		// Runs last and handles its own exceptions, so a failure here cannot change the OK result.
		processBlueprintUpdateSites();
		
		return Status.OK_STATUS;
	}	

	// Loads the client-only blueprint again, collects the update-site requirements from every
	// requirement scope into a set so duplicates are dropped, and registers each non-null URI with
	// both the metadata and artifact managers, enabled. Any exception stops the remaining
	// registrations and is logged at INFO.
	private void processBlueprintUpdateSites() {
		try {
			IMetadataRepositoryManager metaRepoManager = (IMetadataRepositoryManager) P2Provider.service(IMetadataRepositoryManager.SERVICE_NAME);
			IArtifactRepositoryManager artifactRepoManager = (IArtifactRepositoryManager) P2Provider.service(IArtifactRepositoryManager.SERVICE_NAME);

			ClientBlueprint blueprint = ClientBlueprintServices.getThisBlueprint(ClientBlueprintFreshness.CLIENTONLY,
					new NullProgressMonitor());
			Set<ClientBlueprintUpdateSite> updateSites = new HashSet<ClientBlueprintUpdateSite>();
			for (ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope.values())
				for (ClientBlueprintRequirement r : blueprint.getRequirementsByScope(scope))
					if (r instanceof ClientBlueprintUpdateSite)
						updateSites.add((ClientBlueprintUpdateSite)r);
			
			for (ClientBlueprintUpdateSite us : updateSites) {
				URI typedURI = us.getUpdateSiteURI();
				if (typedURI != null) {
					metaRepoManager.addRepository(typedURI);
					metaRepoManager.setEnabled(typedURI, true);
					artifactRepoManager.addRepository(typedURI);
					artifactRepoManager.setEnabled(typedURI, true);
				}
			}
		} catch (Exception e) {
			Logger.getLogger(getClass().getName()).log(Level.INFO, "Can not register bluperint update sites", e);
		}		
	}

	// Any Throwable, including one from lazilyDisableGCIfDropinsInUse, is logged and shown in an
	// error dialog. Both dialogs are opened through syncExec, so the job blocks until the user
	// closes them.
	private void checkForDropinStatus(ClientBlueprint blueprint, PropertyScope scope) {
		try {
			DropinsStatusService.initialize(blueprint != null ? blueprint.getProfile() : PulseActivator.getCurrentProfile(),
					new NullProgressMonitor());
			// GC is disabled only on the two paths where nothing new is reported; when changes are
			// shown, dropins.txt has just been written, so a later session's check will disable
			// it.
			if (!DropinsStatusService.hasInterestingState()) {
				lazilyDisableGCIfDropinsInUse(blueprint);
				return;
			}

			// filter out previously reported changes
			final SortedSet<IInstallableUnit> additions = DropinsStatusService
					.getSuccessfulAdditions();
			SortedSet<IInstallableUnit> removals = DropinsStatusService
					.getSuccessfulRemovals();
			// Mutates both sets in place and records them in dropins.txt, so the dialog below
			// lists only changes not reported in an earlier session.
			filterDropinChanges(additions, removals);

			if (additions.isEmpty() && removals.isEmpty()) {
				lazilyDisableGCIfDropinsInUse(blueprint);
				return;
			}

			if (blueprint != null)
				blueprint
					.logToAudit(
							"Detected {0} additions and {1} removals via drop-ins",
							additions.size(), removals.size());

			// present a general message with some details in the UI
			final String message = createDropinsMessage(
					additions,
					removals,
					5,
					PropertyServices
							.getProperty(
									"com.privavik.pulse.client.dropins.status.message",
									scope,
									"Pulse has automatically detected drop-ins added or removed from your configuration.  "
											+ "The following is a report of the software detected by Pulse."));

			// the full list of changes goes only to the log
			String logMessage = createDropinsMessage(additions, removals,
					Integer.MAX_VALUE, null);
			logger.log(Level.INFO, logMessage);

			// shell is non-null here because waitForInitialization keeps rescheduling until it is
			// set.
			shell.getDisplay().syncExec(
					new DropinChangesNotificationRunnable(shell, message));
		} catch (Throwable e) {
			logger.log(Level.WARNING, "Failure checking drop-in status", e);
			shell.getDisplay().syncExec(
					new UnableToCheckDropinStatusErrorRunnable(shell, e));
		}
	}

	// The presence of dropins.txt, written whenever filterDropinChanges runs, is taken as drop-in
	// usage. The p2 garbage collector is then turned off in configuration scope, but only if it is
	// currently enabled (default true). A malformed configuration-area URL is thrown to the
	// caller.
	protected void lazilyDisableGCIfDropinsInUse(ClientBlueprint blueprint)
			throws MalformedURLException {
		File metadata = new File(new URL(
				System.getProperty("osgi.configuration.area")).getPath(),
				"com.privavik.pulse2.client.targetcfg.ui/dropins.txt");
		if (metadata.exists()) {
			IEclipsePreferences pref = new ConfigurationScope()
					.getNode("org.eclipse.equinox.p2.garbagecollector");
			if (pref.getBoolean("gc_enabled", true)) {
				if (blueprint != null)
					blueprint.logToAudit(
						"Disabling GC after detection of drop-ins usage for profile");
				pref.putBoolean("gc_enabled", false);
				try {
					// Flushing persists the preference; a BackingStoreException is logged at INFO
					// and the in-memory value stays false.
					pref.flush();
				} catch (BackingStoreException e) {
					Logger.getLogger(DropinsProvisioningReport.class.getName())
							.log(Level.INFO, "Unable to disable GC for profile",
									e);
				}
			}
		}
	}

	// Builds the optional header, then an additions section and a removals section, each only if
	// non-empty, in the sets' sorted order. Example: 7 additions with maxItems 5 print five lines
	// then "- and 2 more..."; with Integer.MAX_VALUE the cap is never reached.
	private String createDropinsMessage(SortedSet<IInstallableUnit> additions, SortedSet<IInstallableUnit> removals,
			int maxItems, String header) {
		StringWriter sw = new StringWriter();
		PrintWriter writer = new PrintWriter(sw, true);

		if (header != null) {
			writer.println(header);
		}

		if (!additions.isEmpty()) {
			writer.println();
			writer.println("Software successfully added to your configuration:");
			int count = 0;
			for (IInstallableUnit iu : additions) {
				if (count >= maxItems) {
					writer.println("- and " + (additions.size() - maxItems) + " more...");
					break;
				}
				writer.println("- " + iu.getId() + " " + iu.getVersion());
				count++;
			}
		}
		if (!removals.isEmpty()) {
			writer.println();
			writer.println("Software removed from your configuration:");
			int count = 0;
			for (IInstallableUnit iu : removals) {
				if (count >= maxItems) {
					writer.println("- and " + (removals.size() - maxItems) + " more...");
					break;
				}
				writer.println("- " + iu.getId() + " " + iu.getVersion());
				count++;
			}
		}

		return sw.toString();
	}

	/**
	 * Given the list of additions and removals, filter the list of reported
	 * items by what we've already reported in the past. It would be annoying
	 * for a user to receive the same status essentially every session.
	 * Annoying!
	 * 
	 * @param additions
	 *            additions to filter in place
	 * @param removals
	 *            removals to filter in place
	 */
	private void filterDropinChanges(SortedSet<IInstallableUnit> additions,
			SortedSet<IInstallableUnit> removals) {
		// Same file that lazilyDisableGCIfDropinsInUse tests for; it is resolved from the
		// osgi.configuration.area URL's path.
		try {
			File metadata = new File(new URL(
					System.getProperty("osgi.configuration.area")).getPath(),
					"com.privavik.pulse2.client.targetcfg.ui/dropins.txt");
			Properties original = new SortedProperties();
			if (metadata.exists()) {
				FileInputStream fis = new FileInputStream(metadata);
				try {
					original.load(new BufferedInputStream(fis));
				} finally {
					fis.close();
				}
			}

			// Iterates over a copy because removing from the set while iterating it would throw
			// ConcurrentModificationException. A stored value of "true" or "added" counts as
			// already reported.
			for (IInstallableUnit iu : new HashSet<IInstallableUnit>(additions)) {
				String change = original.getProperty(key(iu));
				if ("true".equals(change) || "added".equals(change)) {
					// duplicate found
					additions.remove(iu);
				} else {
					// indicate we've seen this
					original.setProperty(key(iu), "added");
				}
			}

			// Only "removed" counts as already reported, so a unit stored as "added" and then
			// removed is reported and overwritten. If it is later added again, it is reported
			// again.
			for (IInstallableUnit iu : new HashSet<IInstallableUnit>(removals)) {
				String change = original.getProperty(key(iu));
				if ("removed".equals(change)) {
					// duplicate found
					removals.remove(iu);
				} else {
					// indicate we've seen this
					original.setProperty(key(iu), "removed");
				}
			}

			// The file is rewritten on every call, with the merged old and new entries, even when
			// nothing changed.
			metadata.getParentFile().mkdirs();
			FileOutputStream fos = new FileOutputStream(metadata);
			try {
				original.store(fos, null);
			} finally {
				fos.close();
			}
		} catch (Throwable t) {
			logger.log(Level.WARNING, "Could not filter drop-in changes", t);
		}
	}

	/**
	 * Generate a key suitable for our known reported items.
	 */
	private String key(IInstallableUnit iu) {
		// Example: id org.x with version 1.0.0 gives the key "org.x_1.0.0".
		return iu.getId() + "_" + iu.getVersion();
	}

	// Output goes to standard out and is formatted with MessageFormat, so arguments fill {0}-style
	// placeholders.
	protected void debug(String message, Object... args) {
		if (!debug) {
			return;
		}

		System.out.println(MessageFormat.format(message, args));
	}

	// Runs on the UI thread through syncExec and adopts the active window's shell only if it is
	// visible; otherwise shell stays null and waitForInitialization reschedules.
	private final class GetActiveShellRunnable implements Runnable {
		public void run() {
			try {
				IWorkbenchWindow activeWorkbenchWindow = PlatformUI
						.getWorkbench().getActiveWorkbenchWindow();
				if (activeWorkbenchWindow != null) {
					Shell activeShell = activeWorkbenchWindow.getShell();
					if (activeShell.isVisible())
						shell = activeShell;
				}
			} catch (IllegalStateException e) {
				/*
				 * we get an illegal state exception because the workbench
				 * window is not available yet. So we'll keep trying.
				 */
			}
		}
	}

	protected IPreferenceStore preferences() {
		return PulseActivator.getDefault().getPreferenceStore();
	}

	// Reads SWT's private static Display.Default through reflection to learn whether a default
	// display exists, which calling Display.getDefault() would create if absent. Any failure to
	// inspect the field returns true so startup proceeds.
	private boolean isDisplayActive() {
		Field f;
		try {
			f = Display.class.getDeclaredField("Default");
		} catch (SecurityException ex) { // any better way to tell?
			return true;
		} catch (NoSuchFieldException ex) {
			Logger
					.getLogger(this.getClass().getName())
					.log(Level.WARNING,
							"Unable to find Display's Default field to check early startup");
			return true;
		}
		try {
			f.setAccessible(true);
			if (f.get(null) != null)
				return true;
			return false;
		} catch (Exception ex2) {
			Logger
					.getLogger(this.getClass().getName())
					.log(Level.WARNING,
							"Unable to check Display's Default field to check early startup",
							ex2);
			return true;
		}
	}

	/**
	 * Reschedules this job until the workbench and its shell are available,
	 * then prepares the services needed by the configuration checker.
	 */
	private IStatus waitForInitialization(IProgressMonitor monitor) {
		// A missing resources bundle counts as ready; only an installed but inactive one causes a
		// 100 ms reschedule.
		Bundle core = Platform.getBundle("org.eclipse.core.resources");
		if ((core != null && core.getState() != Bundle.ACTIVE)) {
			if (!waitingForInitialization) {
				debug("Workbench not initialized; waiting to start configuration checker...");
			}

			waitingForInitialization = true;
			if (monitor.isCanceled()) {
				return Status.CANCEL_STATUS;
			}

			schedule(100l);
			return Status.OK_STATUS;
		}

		if (shell == null) {
			if (monitor.isCanceled()) {
				return Status.CANCEL_STATUS;
			}

			if (!isDisplayActive()) {
				if (!waitingForInitialization) {
					debug("Workbench not initialized; waiting to start configuration checker...");
				}

				waitingForInitialization = true;
				if (monitor.isCanceled()) {
					return Status.CANCEL_STATUS;
				}

				schedule(1000l);
				return Status.OK_STATUS;
			}

			// Safe to reach only after isDisplayActive saw an existing default display, so
			// getDefault does not create one here.
			Display.getDefault().syncExec(new GetActiveShellRunnable());
			if (monitor.isCanceled()) {
				return Status.CANCEL_STATUS;
			}

			if (shell == null) {
				if (!waitingForInitialization) {
					debug("Workbench not initialized; waiting to start configuration checker...");
				}

				waitingForInitialization = true;
				if (monitor.isCanceled()) {
					return Status.CANCEL_STATUS;
				}

				schedule(1000l);
				return Status.OK_STATUS;
			}
		}

		if (monitor.isCanceled()) {
			return Status.CANCEL_STATUS;
		}
		
		// PulseServices is initialized only once, even across repeated passes.
		if (!PulseServices.isInitialized())
			PulseServices.initialize(null);
		
		if (monitor.isCanceled()) {
			return Status.CANCEL_STATUS;
		}
		
		// Any Throwable is ignored, including the one raised when the bundle is not installed and
		// getBundle returns null.
		try {
			Bundle filetransferBundle = Platform.getBundle("org.eclipse.ecf.filetransfer");		
			filetransferBundle.start(Bundle.START_TRANSIENT);
		} catch(Throwable th) {
			// ignore problem
		}

		if (monitor.isCanceled()) {
			return Status.CANCEL_STATUS;
		}
		
		IPreferenceStore store = CommonUIActivator.getDefault().getPreferenceStore();
		// The proxy override runs once per installation, guarded by a persisted flag, while the
		// change listener below is registered on every completed pass.
		if (!store.getBoolean("com.privavik.pulse.client.targetcfg.synced.proxy.settings")) {
			ProxySynchronizer.overrideEclipseProxySettings();
			store.setValue("com.privavik.pulse.client.targetcfg.synced.proxy.settings", true);
			CommonUIActivator.getDefault().savePluginPreferences();
		}
		
		ProxySynchronizer.registerProxyChangeListener();
		
		workbenchInitialized = true;
		waitingForInitialization = false;

		if (monitor.isCanceled()) {
			return Status.CANCEL_STATUS;
		}
		
		// Returns OK now; the rescheduled run sees workbenchInitialized true and performs the main
		// startup.
		schedule(1000l);
		return Status.OK_STATUS;
	}

	// Static, so it holds only the shell and text passed in and no reference to the job.
	private static class DropinChangesNotificationRunnable implements Runnable {

		private final String message;
		private final Shell shell;

		public DropinChangesNotificationRunnable(Shell shell, String message) {
			this.shell = shell;
			this.message = message;
		}

		@Override
		public void run() {
			MessageDialog.openInformation(shell, "Drop-in Changes Detected",
					message);
		}

	}

	// Shows the exception's message beneath a fixed explanation and points to the error log.
	private static class UnableToCheckDropinStatusErrorRunnable implements
			Runnable {

		private final Throwable e;
		private final Shell shell;

		public UnableToCheckDropinStatusErrorRunnable(Shell shell,
				Throwable e) {
			this.shell = shell;
			this.e = e;
		}

		@Override
		public void run() {
			MessageDialog
					.openError(
							shell,
							"Unable to Check Drop-ins Status",
							"An error occured while determining the status of drop-in plugins.  See the error log for more details.\n\n"
									+ e.getMessage());
		}

	}

	// Hands the collected parameters to every registered implementor whose canHandle accepts the
	// service id; several may receive them, and none is an error.
	private static class NotifyRemoteServiceJob extends Job {

		private final Map<String, String> parameters;
		private final String serviceID;
		
		public NotifyRemoteServiceJob(Map<String, String> parameters, String serviceID) {
			super("Remote Service on Startup");
			this.parameters = parameters;
			this.serviceID = serviceID;
			setSystem(true);
		}
		
		@Override
		protected IStatus run(IProgressMonitor monitor) {
			monitor.beginTask("Notifying remote service on startup", IProgressMonitor.UNKNOWN);
			// notify remote service, if any
			for (IRemoteServiceHost remoteService : RemoteServiceListener.getRemoteServiceImplementors()) {
				if (remoteService.canHandle(serviceID)) {
					remoteService.serviceCalled(
							serviceID, parameters);
				}
			}		
			monitor.done();
			return Status.OK_STATUS;
		}		
	}
}
