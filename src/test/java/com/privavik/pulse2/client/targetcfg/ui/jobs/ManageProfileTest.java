/*
 * Runs the manageProfile command through the handler service, as Quick Access does. It judges
 * whether Pulse Explorer started by counting managing demo-blueprint lines in pulse-explorer.log
 * under RUN, measured against a count taken before each command. goOffline() puts the client
 * offline by validating against an unreachable URL, then sets the URL that the command will meet.
 * restore() rewrites the client blueprint, sets the good URL and validates it, so each test starts
 * online.
 */
package com.privavik.pulse2.client.targetcfg.ui.jobs;

import static com.privavik.pulse2.client.targetcfg.ui.TestSupport.*;
import static org.junit.Assert.*;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.services.PulseServices;
import com.privavik.pulse2.common.http.wizard.ui.CommWizardDialog;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.After;
import org.junit.Test;

/**
 * Runs the "Manage in Pulse Explorer..." command as Quick Access does; the Pulse Explorer stand-in
 * records each blueprint it is asked to manage.
 */
public class ManageProfileTest {

	/**
	 * Working server URL taken from a system property.
	 */
	static final String GOOD = System.getProperty("com.privavik.pulse.server.url");
	/**
	 * URL whose validation must fail; goOffline asserts the client is offline after validating it.
	 */
	static final String UNREACHABLE = "http://localhost:1/";

	@After
	public void restore() throws Exception {
		writeBlueprint(PulseClientPaths.getBlueprintFile());
		PulseServices.getInstance().setServerURL(new URL(GOOD));
		PulseServices.getInstance().validateServerConnection(null);
	}

	@Test
	public void onlineCommandStartsPulseExplorerOnTheBlueprint() throws Exception {
		int before = managed();
		execute();
		waitFor("Pulse Explorer", () -> managed() == before + 1);
	}

	@Test
	public void offlineCommandValidatesTheConnectionAndGoesOn() throws Exception {
		goOffline(GOOD);
		int before = managed();
		execute();
		waitFor("Pulse Explorer", () -> managed() == before + 1);
		// The command itself validated the connection, so the client is online again.
		assertTrue(PulseServices.getInstance().isOnline());
	}

	@Test
	public void unreachableServerWithoutTheWizardRequiresAConnection() throws Exception {
		goOffline(UNREACHABLE);
		int before = managed();
		execute();
		press(waitForShell("Open Communications Wizard"), "Cancel");
		// After the wizard is refused, the command reports the missing connection and must not
		// start Pulse Explorer; the pause gives a wrong start time to show in the count.
		press(waitForShell("Requires Server Connection"), "OK");
		sleep(1000);
		assertEquals(before, managed());
	}

	@Test
	public void wizardSetsAWorkingServerAndTheCommandGoesOn() throws Exception {
		goOffline(UNREACHABLE);
		int before = managed();
		execute();
		press(waitForShell("Open Communications Wizard"), "OK");
		Shell wizard = waitForShell("Pulse Communications Wizard");
		String status = ui(() -> ((CommWizardDialog) wizard.getData()).getErrorMessage());
		// The wizard opens with an error naming the URL that failed.
		assertTrue(status, status.contains(UNREACHABLE));
		type(wizard, UNREACHABLE, GOOD);
		press(wizard, "OK");
		waitFor("Pulse Explorer", () -> managed() == before + 1);
	}

	@Test
	public void missingProfileIsAConfigurationIntegrityError() throws Exception {
		// A profile id that does not exist leads to a configuration integrity error even with a
		// working server.
		writeBlueprint(PulseClientPaths.getBlueprintFile(), "profile=NoSuchProfile");
		goOffline(GOOD);
		int before = managed();
		execute();
		press(waitForShell("Configuration Integrity Error"), "OK");
		sleep(1000);
		assertEquals(before, managed());
	}

	/**
	 * Validating against UNREACHABLE forces offline mode. The given URL is then set without
	 * validating, so only the command's own check meets it.
	 */
	static void goOffline(String url) throws Exception {
		PulseServices.getInstance().setServerURL(new URL(UNREACHABLE));
		PulseServices.getInstance().validateServerConnection(null);
		assertFalse(PulseServices.getInstance().isOnline());
		PulseServices.getInstance().setServerURL(new URL(url));
	}

	static void execute() {
		// asyncExec returns at once, so the test thread can wait for and press the dialogs that
		// the command opens. Exceptions from the command surface on the UI thread, not in the
		// test.
		Display.getDefault().asyncExec(() -> {
			try {
				PlatformUI.getWorkbench().getService(IHandlerService.class)
						.executeCommand("com.privavik.pulse2.client.targetcfg.ui.manageProfile", null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	static int managed() {
		try {
			File log = new File(RUN, "pulse-explorer.log");
			// 0 before the file exists; only exact managing demo-blueprint lines count, since the
			// log keeps the lines of earlier runs.
			return log.exists() ? (int) Files.readAllLines(log.toPath()).stream().filter(l -> l.equals("managing demo-blueprint")).count() : 0;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
