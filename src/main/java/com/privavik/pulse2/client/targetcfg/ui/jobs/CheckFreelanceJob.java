/*
 * Background job that asks a web service whether the current client blueprint needs paid team
 * access, and acts on the answer. Depending on the status, it shows a warning dialog once, or
 * shows an expired dialog and then closes the workbench. Each run reschedules itself: after half a
 * second while the activator is not initialized, after 2.5 seconds while retrying a failed
 * request, and after an hour otherwise. The warning flag is static, so all instances share it.
 * Dialogs open through syncExec, which blocks the job thread until the user closes them.
 */
package com.privavik.pulse2.client.targetcfg.ui.jobs;

import com.privavik.pulse2.client.common.provisioning.ClientBlueprintFreshness;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.errors.ErrorReportType;
import com.privavik.pulse2.client.common.provisioning.errors.ErrorReporterService;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.client.services.PulseServices;
import com.privavik.pulse2.client.targetcfg.ui.PulseActivator;
import com.privavik.pulse2.client.targetcfg.ui.TargetConfigurationDebug;
import com.privavik.pulse2.client.targetcfg.ui.dialogs.FreelanceProfileEnablementExpirationWarningDialog;
import com.privavik.pulse2.client.targetcfg.ui.dialogs.FreelanceProfileEnablementExpiredDialog;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.text.MessageFormat;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallActionResponse;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.w3c.dom.Element;

public class CheckFreelanceJob extends Job {
	/**
	 * One hour in milliseconds: 1000 * 60 * 60 = 3,600,000.
	 */
	private static final int REFRESH_RATE = 1000 * 60 * 60;
	
	/**
	 * Set on the first WILL_EXPIRE answer and never cleared, so the warning appears at most once
	 * per class load, even across job instances.
	 */
	private static boolean warnedFreelanceExpiring = false;
	
	private boolean debug = TargetConfigurationDebug.DEBUG;
	
	/**
	 * Count of consecutive failed requests. It is reset to 0 after any successful request and
	 * after giving up.
	 */
	private int webserviceRetries = 0;
	
	/**
	 * Parent shell for both dialogs.
	 */
	protected Shell shell;
	
	public CheckFreelanceJob(Shell shell) {
		super("Checking Profile Status");
		this.shell = shell;
		// A system job, so it is kept out of the usual progress display.
		setSystem(true);
	}
	
	@Override
	public IStatus run(IProgressMonitor monitor) {
		// profile activator not ready; check again later
		if (! PulseActivator.getDefault().isInitialized() ) {
		    // Polls every 500 ms until the activator reports that it is ready; no progress is
		    // started yet.
		    schedule(500L);
		    return Status.OK_STATUS;
		}
		
		// check if running in private label; if so, we do not check
		if (PropertyServices.getBooleanProperty("com.privavik.pulse.common.running.privatelabel", new SystemOverrideScope(), false)) {
			return Status.OK_STATUS;
		}
		
		SubMonitor progress = SubMonitor.convert(monitor);
		// Four units of work: the online check, the blueprint lookup and the web service call take
		// one each, and done in finally completes the rest on every return path.
		progress.beginTask("Checking freelance capabilities", 4);
		try {
			if (! PulseServices.getInstance().isOnline()) {
				// Offline: try again in an hour without contacting the service.
				schedule(REFRESH_RATE);
				return Status.OK_STATUS;
			}
			progress.worked(1);
			
			debug("Starting freelance checker...");
			ClientBlueprint blueprint;
			try {
				blueprint = ClientBlueprintServices.getThisBlueprint(ClientBlueprintFreshness.CLIENTONLY, progress.newChild(1));
			} catch (CoreException e) {
				log(e.getStatus());
				schedule(REFRESH_RATE);
				// Logs the failure and reschedules first, then hands the failure status to the job
				// framework.
				return e.getStatus();
			}
			// Without a blueprint there is nothing to send, so the next attempt is an hour later.
			if (blueprint == null) {
				schedule(REFRESH_RATE);
				return Status.OK_STATUS;
			}
			
			// execute web service
			MaynstallActionRequest request = new MaynstallActionRequest();
			request.setAction("checkFreelanceBlueprint");
			// The request carries only the blueprint's primary id, set as a request attribute.
			request.getRequestData().setAttribute("blueprint", blueprint.getPrimaryID());
			MaynstallActionResponse response;
			try {
				response = request.execute();
				progress.worked(1);
			} catch (Throwable t) {
				debug("Error occurred looking up profile");
				if (TargetConfigurationDebug.DEBUG) {
					t.printStackTrace();
				}
				// Retry trace: the first failure sets the count to 1 and reruns in 2.5 s. After
				// the fourth failed attempt the count is already 3, so it resets to 0, logs,
				// reports and waits an hour.
				if (webserviceRetries < 3) {
					webserviceRetries += 1;
					debug("Will retry requesting values from web service");
					schedule(2500L);
					return Status.OK_STATUS;
				}
				webserviceRetries = 0;
				debug("Giving up retrieving values from web service");
				Status status = new Status(IStatus.ERROR, "com.privavik.pulse2.client.targetcfg.ui", "Error checking profile's freelance team edition status", t);
				log(status);
				ErrorReporterService.report(ErrorReportType.FREELANCECHECKFAILED, "Error returned from CheckFreelanceBlueprintAction", status);
				schedule(REFRESH_RATE);
				// Returns OK even after giving up, because the error has already been logged and
				// reported.
				return Status.OK_STATUS;
			}
			webserviceRetries = 0;
			
			Element action = response.getResponseData();
			
			// check action results
			final boolean bypass = "true".equals(action.getAttribute("bypassFreelanceEnforcement"));
			// Bypass takes precedence over requiresFreelance; when it is set, status is never
			// examined.
			if (bypass) {
				debug("bypassing freelance enforcement");
			} else if ("true".equals(action.getAttribute("requiresFreelance"))) {
				String status = action.getAttribute("status");
				// A status other than the three handled here does nothing and falls through to the
				// hourly reschedule.
				if ("FREELANCE".equals(status)) {
					debug("freelance access is ok");
				} else if ("WILL_EXPIRE".equals(status)) {
					debug("freelance access will expire");
					if (! warnedFreelanceExpiring) {
						warnedFreelanceExpiring = true;
						final String dateString = action.getAttribute("dateString");
						final String reason = action.getAttribute("reason");
						
						// syncExec runs the dialog on the UI thread and holds this job thread
						// until the dialog closes. The Runnable captures blueprint and the
						// attribute values.
						Display.getDefault().syncExec(new Runnable() {
							public void run() {
								FreelanceProfileEnablementExpirationWarningDialog dialog = new FreelanceProfileEnablementExpirationWarningDialog(
								        CheckFreelanceJob.this.shell, dateString, reason, blueprint.getPropertyScope());
								dialog.open();
							}
						});
					}
				} else if ("EXPIRED".equals(status)) {
					debug("freelance access has expired; exiting");
					final String dateString = action.getAttribute("dateString");
					final String reason = action.getAttribute("reason");
					final String details = action.getAttribute("details");
					
					Display.getDefault().syncExec(new Runnable() {
						public void run() {
							FreelanceProfileEnablementExpiredDialog dialog = new FreelanceProfileEnablementExpiredDialog(
							        CheckFreelanceJob.this.shell, dateString, reason, details, blueprint.getPropertyScope());
							dialog.open();
							// Closes the whole workbench once the expired dialog has been
							// dismissed.
							PlatformUI.getWorkbench().close();
						}
					});
				}
			} else {
				debug("profile does not require freelance");
			}
			
			debug("rescheduling check freelance job");
			// Reached after every handled answer, including EXPIRED, so the job is queued again an
			// hour later.
			schedule(REFRESH_RATE);
			return Status.OK_STATUS;
		} finally {
			progress.done();
		}
	}

	private void log(IStatus status) {
		PulseActivator.getDefault().getLog().log(status);
	}

	protected void debug(String msg, Object...args) {
		if (! debug)
			return;
		
		// msg is used as a MessageFormat pattern, so braces and single quotes in it are read as
		// pattern syntax even when no arguments are passed.
		msg = MessageFormat.format(msg, args);
		System.out.println(msg);
	}
}
