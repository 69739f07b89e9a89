package com.privavik.pulse2.client.targetcfg.dropins;

import java.util.SortedSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * Provides services for determining the Drop-in status of the most recent
 * profile.
 *
 */
public class DropinsStatusService {

	/**
	 * Replaced on every initialize. Until the first call it is null, and the getters below require
	 * initialize to have run.
	 */
	private static DropinsProvisioningReport report;

	private DropinsStatusService() {
		// Hide Constructor
	}

	/**
	 * Creates a new report and computes it for the given profile
	 * 
	 * @param currentProfile
	 *            The currently running profile
	 * @param monitor
	 *            progress monitor for the profile comparison
	 */
	public static void initialize(IProfile currentProfile, IProgressMonitor monitor) {
		// A fresh report each time, so results from a previous call are discarded rather than
		// merged.
		report = new DropinsProvisioningReport();
		report.initialize(currentProfile, monitor);
	}

	public static SortedSet<IInstallableUnit> getSuccessfulAdditions() {
		return getReport().getSuccessfulAdditions();
	}

	public static SortedSet<IInstallableUnit> getSuccessfulRemovals() {
		return getReport().getSuccessfulRemovals();
	}

	private static DropinsProvisioningReport getReport() {
		return report;
	}

	/**
	 * Determines if the status has any bits of interest
	 * 
	 * @return True if any units were added or removed
	 */
	public static boolean hasInterestingState() {
		// True when either difference set is non-empty. Both sets are empty when reconciliation
		// was skipped.
		return !getSuccessfulAdditions().isEmpty() || !getSuccessfulRemovals().isEmpty();
	}
}
