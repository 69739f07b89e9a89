/*
 * Tests InitializeTargetCfgJob's checkForDropinStatus, called by reflection on its own thread,
 * against p2 profiles whose states the test commits with the real engine. Each test registers a
 * profile carrying a Pulse timestamp property and adds later states through change(). check() then
 * runs the method for a blueprint naming that profile and returns the text of the Drop-in Changes
 * Detected dialog, pressing OK, or null when none appears. The assertions require the following.
 * Units added or removed in states without a new timestamp are reported once. Their report is
 * stored in dropins.txt and the audit log. p2 garbage collection is switched off afterwards.
 */
package com.privavik.pulse2.client.targetcfg.dropins;

import static com.privavik.pulse2.client.targetcfg.ui.TestSupport.*;
import static org.junit.Assert.*;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.targetcfg.ui.jobs.InitializeTargetCfgJob;
import com.privavik.pulse2.model.properties.PropertyScope;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

/**
 * Lays out profile states with the real p2 engine, then runs the startup job's drop-in check.
 */
public class DropinsTest {

	/**
	 * Profile property that change() can set; the tests expect no report when the latest state
	 * gives it a new value.
	 */
	static final String TIMESTAMP = "pulse.provisioned.timestamp";

	@Test
	public void changesAreReportedOnceAndTurnOffGarbageCollection() throws Exception {
		// Garbage collection is switched on first, so the final assertion shows that the check
		// turned it off.
		ConfigurationScope.INSTANCE.getNode("org.eclipse.equinox.p2.garbagecollector").putBoolean("gc_enabled", true);
		IProfile profile = newProfile("DropinsMain", "1");
		change(profile, null, null, "removed.unit");
		// Second state without a new timestamp: removes removed.unit and adds seven units, a1 to
		// a7.
		change(profile, null, "removed.unit", "a1", "a2", "a3", "a4", "a5", "a6", "a7");

		String dialog = check("DropinsMain");
		assertTrue(dialog, dialog.contains("Pulse has automatically detected drop-ins"));
		// Seven additions show as five names, a1 to a5, then 7 - 5 = 2 counted as and 2 more...,
		// so a6 never appears.
		assertTrue(dialog, dialog.contains("- a5 1.0.0\n- and 2 more...") && !dialog.contains("a6"));
		assertTrue(dialog, dialog.contains("Software removed from your configuration:\n- removed.unit 1.0.0"));
		Properties reported = new Properties();
		// osgi.configuration.area is a URL, so its path part gives the folder holding the
		// plug-in's dropins.txt.
		File dropins = new File(new URL(System.getProperty("osgi.configuration.area")).getPath(),
				"com.privavik.pulse2.client.targetcfg.ui/dropins.txt");
		reported.load(Files.newInputStream(dropins.toPath()));
		// Keys are id_version and values are added or removed.
		assertEquals("added", reported.getProperty("a7_1.0.0"));
		assertEquals("removed", reported.getProperty("removed.unit_1.0.0"));
		String stored = Files.readString(dropins.toPath());
		// Stored order: additions in their order a1 to a7, then the removal.
		assertTrue(stored.indexOf("a1_1.0.0") < stored.indexOf("a7_1.0.0") && stored.indexOf("a7_1.0.0") < stored.indexOf("removed.unit"));
		assertTrue(Files.readString(PulseClientPaths.getAuditLog().toPath()).contains("Detected 7 additions and 1 removals via drop-ins"));
		assertFalse(ConfigurationScope.INSTANCE.getNode("org.eclipse.equinox.p2.garbagecollector").getBoolean("gc_enabled", true));

		// The same states checked again show no dialog, since the changes are already recorded.
		assertNull(check("DropinsMain"));
	}

	@Test
	public void unitReAddedAfterItsRemovalIsReportedAgain() throws Exception {
		IProfile profile = newProfile("DropinsReadd", "1");
		change(profile, null, null, "b0");
		change(profile, null, null, "b1");
		assertTrue(check("DropinsReadd").contains("- b1 1.0.0"));
		change(profile, null, "b1");
		// Removing b1 in a new state is reported as a removal.
		assertTrue(check("DropinsReadd").contains("removed from your configuration:\n- b1 1.0.0"));
		change(profile, null, null, "b1");
		// Adding b1 back after its removal is reported as an addition again, not treated as
		// already known.
		assertTrue(check("DropinsReadd").contains("added to your configuration:\n- b1 1.0.0"));
	}

	@Test
	public void nothingIsReportedWhenPulseChangedTheTimestampOrWithOneStateOrWithoutBlueprint() throws Exception {
		IProfile profile = newProfile("DropinsPulse", "1");
		change(profile, null, null, "c1");
		// c2 arrives in a state that sets timestamp 2; although c1 came without a new timestamp,
		// no dialog is expected.
		change(profile, "2", null, "c2");
		assertNull(check("DropinsPulse"));

		// A profile with only its first state.
		newProfile("DropinsYoung", "1");
		assertNull(check("DropinsYoung"));

		// A null blueprint must end the check within 10 seconds without the error dialog.
		startCheck(null).join(10000);
		assertNull(findShell("Unable to Check Drop-ins Status"));
	}

	@Test
	public void failingCheckShowsAnError() throws Exception {
		// Blueprint whose getProfile throws; its message must show in the error dialog.
		ClientBlueprint broken = new ClientBlueprint(new Properties()) {
			public IProfile getProfile() {
				throw new IllegalStateException("no registry");
			}
		};
		Thread thread = startCheck(broken);
		Shell shell = waitForShell("Unable to Check Drop-ins Status");
		assertTrue(texts(shell).contains("no registry"));
		press(shell, "OK");
		// Joined after OK so that the check's thread has finished before the next test.
		thread.join(10000);
	}

	/** The startup job's check; the dialog text, or null when it showed none. */
	static String check(String profileId) throws Exception {
		Properties properties = new Properties();
		properties.setProperty("id", "demo-blueprint");
		properties.setProperty("profile", profileId);
		Thread thread = startCheck(new ClientBlueprint(properties));
		// Polls every 100 ms for up to 10 seconds while the check thread lives. Pressing OK lets
		// the check go on, so the thread is joined after it.
		for (long end = System.currentTimeMillis() + 10000; thread.isAlive() && System.currentTimeMillis() < end;) {
			Shell shell = findShell("Drop-in Changes Detected");
			if (shell != null) {
				String text = texts(shell);
				press(shell, "OK");
				thread.join(10000);
				return text;
			}
			sleep(100);
		}
		// The loop also stops at the 10-second limit; this assertion tells a check that ended
		// without a dialog from one still running.
		assertFalse(thread.isAlive());
		return null;
	}

	static Thread startCheck(ClientBlueprint blueprint) throws Exception {
		Shell shell = ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
		InitializeTargetCfgJob job = new InitializeTargetCfgJob(shell);
		// Looked up with getDeclaredMethod and setAccessible, so the method can be called whatever
		// its access modifier.
		Method check = InitializeTargetCfgJob.class.getDeclaredMethod("checkForDropinStatus", ClientBlueprint.class, PropertyScope.class);
		check.setAccessible(true);
		// Separate thread, so this thread is free to find and press the dialogs the check opens.
		// An exception thrown here ends only that thread and does not fail the test directly.
		Thread thread = new Thread(() -> {
			try {
				check.invoke(job, blueprint, new SystemOverrideScope());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		thread.start();
		return thread;
	}

	static IProfile newProfile(String id, String timestamp) throws Exception {
		Map<String, String> properties = new HashMap<String, String>();
		properties.put(TIMESTAMP, timestamp);
		return registry().addProfile(id, properties);
	}

	static IProfileRegistry registry() {
		return (IProfileRegistry) P2Provider.service(IProfileRegistry.class);
	}

	/** A new state of the profile: a new Pulse timestamp (or none), removes one unit (or none), adds the others. */
	static void change(IProfile profile, String timestamp, String removed, String... added) throws Exception {
		// The profile is fetched from the registry again, so each plan starts from its latest
		// state rather than the one newProfile returned.
		IProvisioningPlan plan = engine().createPlan(registry().getProfile(profile.getProfileId()), null);
		if (timestamp != null)
			plan.setProfileProperty(TIMESTAMP, timestamp);
		if (removed != null)
			plan.removeInstallableUnit(unit(removed));
		for (String id : added)
			plan.addInstallableUnit(unit(id));
		sleep(20);
		// Each state must be committed for the later check to see it.
		assertTrue(engine().perform(plan, new NullProgressMonitor()).isOK());
	}

	static IEngine engine() {
		return (IEngine) P2Provider.service(IEngine.class);
	}

	static IInstallableUnit unit(String id) {
		MetadataFactory.InstallableUnitDescription description = new MetadataFactory.InstallableUnitDescription();
		description.setId(id);
		// Every unit has version 1.0.0, hence texts such as a5 1.0.0 and keys such as a7_1.0.0.
		description.setVersion(Version.create("1.0.0"));
		return MetadataFactory.createInstallableUnit(description);
	}
}
