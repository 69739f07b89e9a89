package com.privavik.pulse2.client.targetcfg.dropins;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintFreshness;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.osgi.service.prefs.BackingStoreException;

public class DropinsProvisioningReport {

	/**
	 * Both sets start empty and stay empty unless a reconciliation runs, so callers never see
	 * null.
	 */
	private SortedSet<IInstallableUnit> successfulAdditions = new TreeSet<IInstallableUnit>();
	private SortedSet<IInstallableUnit> successfulRemovals = new TreeSet<IInstallableUnit>();
	
	private boolean isInitialized = false;

	/**
	 * Set of units present in the current profile but not in the previous one
	 */
	public SortedSet<IInstallableUnit> getSuccessfulAdditions() {
		// Returns the live set, not a copy. A later computation replaces the field, so a set
		// obtained earlier does not change.
		return successfulAdditions;
	}

	/**
	 * Set of units present in the previous profile but not in the current one
	 */
	public SortedSet<IInstallableUnit> getSuccessfulRemovals() {
		return successfulRemovals;
	}
	
	// Entry Point
	public synchronized void initialize(IProfile currentProfile, IProgressMonitor monitor) {
		if (currentProfile == null) {
			Logger.getLogger(DropinsProvisioningReport.class.getName()).log(Level.WARNING, "No current profile detected; skipping dropins reconciliation"); //$NON-NLS-1$
			return;
		}
		if (isInitialized())
			return;
		// The flag is set before the previous profile is looked up. A run that ends early for lack
		// of a previous state is never retried on this instance.
		isInitialized = true;
		
		IProfile previousProfile = getPreviousProfile(currentProfile.getProfileId());
		if (previousProfile == null) {
			Logger.getLogger(DropinsProvisioningReport.class.getName()).log(Level.INFO, "No dropins reconciliation has occurred: No previous profile"); //$NON-NLS-1$
			return;
		}
		// Reconciliation runs only when Pulse did not change the provisioning timestamp between
		// the two states, so the differences came from elsewhere. If the property is missing from
		// both, both read Long.MIN_VALUE and compare equal.
		if (getPulseProvisionedTimestamp(currentProfile).equals(getPulseProvisionedTimestamp(previousProfile))) {
			compareDependencies(currentProfile, previousProfile, monitor);

			// Garbage collection is only considered when units were added; removals alone leave it
			// alone.
			if (!successfulAdditions.isEmpty())
				lazilyDisableGCWhenDropinsInUse();
			Logger.getLogger(DropinsProvisioningReport.class.getName()).log(Level.INFO, "Dropins reconciliation has occurred; raw results: Additions: {0} Removals: {1}", new Object[] { successfulAdditions.size(), successfulRemovals.size() }); //$NON-NLS-2$ //$NON-NLS-1$
		} else
			Logger.getLogger(DropinsProvisioningReport.class.getName()).log(Level.INFO, "No dropins reconciliation has occurred: Pulse modified both the current and previous versions of the profile."); //$NON-NLS-1$
	}
	
	/**
	 * Disables p2 garbage collection, if it is still enabled, once drop-ins
	 * usage has been detected.
	 */
	protected void lazilyDisableGCWhenDropinsInUse() {
		// The preference defaults to true, so an unset value counts as enabled and is written out
		// as false.
		IEclipsePreferences gcPrefService = new ConfigurationScope().getNode("org.eclipse.equinox.p2.garbagecollector"); //$NON-NLS-1$
		if(gcPrefService.getBoolean("gc_enabled", true)) { //$NON-NLS-1$
			// Get blueprint
			ClientBlueprint blueprint = null;
			// The audit entry is best effort. A missing blueprint or a CoreException only skips
			// the log line, and GC is still disabled.
			try {
				blueprint = ClientBlueprintServices.getThisBlueprint(ClientBlueprintFreshness.CLIENTONLY, new NullProgressMonitor());
			} catch (CoreException e) {
				// Eat the blueprint exception
			}

			if(blueprint != null)
				blueprint.logToAudit("Disabling GC after detection of drop-ins usage for profile"); //$NON-NLS-1$
			
			gcPrefService.putBoolean("gc_enabled", false); //$NON-NLS-1$
			try {
				// On a failed flush the failure is only logged. The value stays false in memory
				// for this session.
				gcPrefService.flush();
			} catch (BackingStoreException bse) {
				Logger.getLogger(DropinsProvisioningReport.class.getName()).log(Level.INFO, "Unable to disable GC for profile", bse); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Computes which units were added to and which were removed from the
	 * profile since its previous state.
	 */
	private void compareDependencies(IProfile currentProfile, IProfile previousProfile, IProgressMonitor monitor) {
		// The 50 ticks are split evenly between the two profile queries.
		SubMonitor sub = SubMonitor.convert(monitor, 50);
		Set<IInstallableUnit> currentIUs = currentProfile.query(QueryUtil.ALL_UNITS, sub.newChild(25)).toSet();

		Set<IInstallableUnit> previousIUs = previousProfile.query(QueryUtil.ALL_UNITS, sub.newChild(25)).toSet();

		// Set differences over all units. Removals are previous minus current, and additions are
		// current minus previous. The TreeSets use the natural ordering of the units.
		successfulRemovals = new TreeSet<IInstallableUnit>(previousIUs);
		successfulRemovals.removeAll(currentIUs);

		successfulAdditions = new TreeSet<IInstallableUnit>(currentIUs);
		successfulAdditions.removeAll(previousIUs);
		sub.done();
	}

	private Long getPulseProvisionedTimestamp(IProfile profile) {
		try { 
			// A missing property arrives as null, and Long.valueOf rejects it with
			// NumberFormatException just like a malformed value. Both map to Long.MIN_VALUE.
			return Long.valueOf(profile.getProperty("pulse.provisioned.timestamp")); //$NON-NLS-1$
		} catch(NumberFormatException nfe) {
			return Long.MIN_VALUE;
			
		}
	}

	/**
	 * @param profileId
	 * @return The profile state preceding the current one, or null if the
	 * registry holds fewer than two states of the profile.
	 */
	private IProfile getPreviousProfile(String profileId) {
		IProfileRegistry profileRegistry = (IProfileRegistry) P2Provider.service(IProfileRegistry.class);
		long[] timestamps = profileRegistry.listProfileTimestamps(profileId);

		// Fewer than two recorded states counts as having no previous state.
		if(timestamps == null || timestamps.length < 2)
			return null;
		
		// Second-to-last entry of the list. With timestamps [t1, t2, t3] this loads the state at
		// t2.
		return profileRegistry.getProfile(profileId, timestamps[timestamps.length - 2]);
	}

	private boolean isInitialized() {
		return isInitialized;
	}
}
