/*
 * Eclipse job that launches an external process from the local blueprint copy without contacting
 * the server. Failures come back as the job's result status instead of being thrown.
 */
package com.privavik.pulse2.client.targetcfg.ui.jobs;

import com.privavik.pulse2.client.common.provisioning.ClientBlueprintFreshness;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.client.targetcfg.ui.PulseActivator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Starts Pulse Explorer on this installation's blueprint: the command that the property
 * com.privavik.pulse.explorer.command names, with the blueprint's id as its last argument.
 */
public class ManageProfileJob extends Job {

	public ManageProfileJob() {
		super("Manage in Pulse Explorer");
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		try {
			// CLIENTONLY reads only the local file; a missing copy returns that exception's
			// status.
			ClientBlueprint blueprint = ClientBlueprintServices.getThisBlueprint(ClientBlueprintFreshness.CLIENTONLY, monitor);
			// The property is looked up in the blueprint, then in the system properties, then
			// trimmed and split on whitespace. For example, "pulse-explorer --manage" becomes
			// [pulse-explorer, --manage, id], so no argument can contain a space.
			List<String> command = new ArrayList<String>(Arrays.asList(PropertyServices.getProperty(
					"com.privavik.pulse.explorer.command", blueprint.getPropertyScope(), "pulse-explorer").trim().split("\\s+"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			command.add(blueprint.getPrimaryID());
			// The child shares this VM's standard streams, and the job returns without waiting for
			// it.
			new ProcessBuilder(command).inheritIO().start();
			return Status.OK_STATUS;
		} catch (CoreException e) {
			return e.getStatus();
		} catch (IOException e) {
			return new Status(IStatus.ERROR, PulseActivator.PLUGIN_ID, "Could not start Pulse Explorer", e); //$NON-NLS-1$
		}
	}
}
