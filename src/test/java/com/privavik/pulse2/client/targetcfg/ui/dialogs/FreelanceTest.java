/*
 * Checks how CheckFreelanceJob reacts to the server's checkFreelanceBlueprint answers, and how the
 * two Freelance dialogs build their messages. Each job test writes the server and client blueprint
 * files as needed and builds a fresh job through start(). It then waits on the runs counter, which
 * the job's done listener raises, before it looks at the job state, the server log or captured
 * output. The fields job and runs are shared between start(), the tests and restore(). restore()
 * cancels the job and rewrites both blueprints without extra entries, so no setting carries into
 * the next test.
 */
package com.privavik.pulse2.client.targetcfg.ui.dialogs;

import static com.privavik.pulse2.client.targetcfg.ui.TestSupport.*;
import static org.junit.Assert.*;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.client.targetcfg.ui.jobs.CheckFreelanceJob;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Date;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Test;

/**
 * The licence check against the server stand-in, which always refuses Freelance.
 */
public class FreelanceTest {

	/**
	 * Job built by the latest start(); restore() cancels it so that a rescheduled job cannot run
	 * during a later test.
	 */
	CheckFreelanceJob job;
	/**
	 * Count of finished runs of the current job, set to 0 by start(), so waiting for runs == 1
	 * waits for that job's first run only.
	 */
	int runs;

	@After
	public void restore() {
		// JUnit 4 makes a new instance for each test, so job is still null in tests that never
		// call start().
		if (job != null)
			job.cancel();
		// The private-label test clears this itself, but only if it gets that far; clearing it
		// here covers a failed assertion.
		System.clearProperty("com.privavik.pulse.common.running.privatelabel");
		// Undoes disableServerAccess() from the private-label and offline test.
		PropertyServices.enableServerAccess();
		writeBlueprint(SERVER_BLUEPRINT);
		writeBlueprint(PulseClientPaths.getBlueprintFile());
	}

	@Test
	public void refusedLicenceShowsTheExpiredDialogAndClosesTheWorkbench() throws Exception {
		// With requiresFreelance=true, PulseServer answers EXPIRED with today's date, a reason and
		// details naming the requested blueprint.
		writeBlueprint(SERVER_BLUEPRINT, "requiresFreelance=true");
		// Portal URL that the expired message must link to, as asserted on the href check below.
		writeBlueprint(PulseClientPaths.getBlueprintFile(), "com.privavik.pulse.common.portal.freelance.url=https://portal.example.org/freelance");
		// One-element array because the anonymous listener may only capture effectively final
		// locals, yet must set a flag that the waitFor lambda reads.
		boolean[] closeAsked = new boolean[1];
		IWorkbenchListener veto = new IWorkbenchListener() {
			public boolean preShutdown(IWorkbench workbench, boolean forced) {
				closeAsked[0] = true;
				// Returning false vetoes the shutdown, so the workbench that the other tests need
				// stays open while the test still learns a close was asked.
				return false;
			}

			public void postShutdown(IWorkbench workbench) {
			}
		};
		PlatformUI.getWorkbench().addWorkbenchListener(veto);
		try {
			start();
			Shell shell = waitForShell("Freelance Team Edition Expired");
			String message = ui(() -> ((FreelanceProfileEnablementExpiredDialog) shell.getData()).determineMessage());
			// The expected date is today in the default locale's long format, the same formatting
			// PulseServer uses for dateString, so the client and server must agree on locale and
			// day.
			assertTrue(message, message.contains("Expired on: <b>" + DateFormat.getDateInstance(DateFormat.LONG).format(new Date())));
			assertTrue(message, message.contains("Reason: <b>No Freelance Team Edition subscription</b>"));
			// demo-blueprint is the blueprint attribute that the job sent, which PulseServer
			// appends to its details text.
			assertTrue(message, message.contains("Reason details: <b>The account of this client holds no Freelance Team Edition access for blueprint demo-blueprint"));
			assertTrue(message, message.contains("<a href=\"https://portal.example.org/freelance\">"));
			// Closing the expired dialog must lead to a workbench close request; the test ends
			// only once the veto listener has set its flag.
			press(shell, "Close");
			waitFor("the workbench close", () -> closeAsked[0]);
		} finally {
			PlatformUI.getWorkbench().removeWorkbenchListener(veto);
		}
	}

	@Test
	public void blueprintWithoutFreelanceIsCheckedAgainLaterAndTraced() {
		PrintStream out = System.out;
		ByteArrayOutputStream traced = new ByteArrayOutputStream();
		// Autoflushing buffer in place of System.out captures the job's trace; the finally block
		// puts the real stream back for later tests.
		System.setOut(new PrintStream(traced, true));
		try {
			// The server log keeps the calls of earlier tests, so call counts are compared with
			// this baseline.
			int before = calls("checkFreelanceBlueprint");
			start();
			waitFor("the check", () -> runs == 1);
			assertEquals(before + 1, calls("checkFreelanceBlueprint"));
			// SLEEPING means the job scheduled itself again with a delay, so the blueprint will be
			// checked later.
			assertEquals(Job.SLEEPING, job.getState());
			assertTrue(traced.toString(), traced.toString().contains("profile does not require freelance"));
		} finally {
			System.setOut(out);
		}
	}

	@Test
	public void privateLabelAndOfflineAskNothingOfTheServer() {
		// Snapshot of the server log; it must be unchanged after both runs, showing that neither
		// asked the server anything.
		String before = serverLog();
		System.setProperty("com.privavik.pulse.common.running.privatelabel", "true");
		start();
		waitFor("the check", () -> runs == 1);
		// In private-label mode the job ends in NONE, not rescheduled, unlike the offline case
		// below, which stays SLEEPING.
		assertEquals(Job.NONE, job.getState());
		// Cleared before the second run, so that only the offline condition applies to it.
		System.clearProperty("com.privavik.pulse.common.running.privatelabel");

		PropertyServices.disableServerAccess();
		// start() replaces the finished job and resets runs to 0, so the same wait works again.
		start();
		waitFor("the check", () -> runs == 1);
		assertEquals(Job.SLEEPING, job.getState());
		assertEquals(before, serverLog());
	}

	@Test
	public void serverFailureIsRetriedThreeTimesThenReported() {
		// Without its blueprint file PulseServer answers 404 to checkFreelanceBlueprint, so every
		// check fails.
		SERVER_BLUEPRINT.delete();
		int before = calls("checkFreelanceBlueprint");
		start();
		waitFor("the error report", () -> serverLog().contains("type=FREELANCECHECKFAILED"));
		// Four calls: the first attempt plus three retries, all logged before the failure report
		// that the wait above looks for.
		assertEquals(before + 4, calls("checkFreelanceBlueprint"));
	}

	@Test
	public void dialogsShowDateReasonAndDetailsOnlyWhenGiven() {
		SystemOverrideScope scope = new SystemOverrideScope();
		// Empty details string: the message must then leave out the Reason details line.
		String expired = new FreelanceProfileEnablementExpiredDialog(null, "May 1, 2026", "unpaid", "", scope).determineMessage();
		assertTrue(expired.contains("Expired on: <b>May 1, 2026</b>") && expired.contains("Reason: <b>unpaid</b>"));
		assertFalse(expired.contains("Reason details"));
		// Opened through asyncExec, without waiting for it, so this thread can go on to find the
		// shell, read its message and press Close.
		Display.getDefault().asyncExec(() -> new FreelanceProfileEnablementExpirationWarningDialog(null, "June 2, 2026", "trial ends", scope).open());
		Shell shell = waitForShell("Freelance Team Edition Expiration Warning");
		String warning = ui(() -> ((FreelanceProfileEnablementExpirationWarningDialog) shell.getData()).determineMessage());
		assertTrue(warning, warning.contains("June 2, 2026") && warning.contains("trial ends"));
		press(shell, "Close");
	}

	/**
	 * Builds a job on the active window's shell, counts its finished runs and schedules it; the
	 * listener is added before schedule() so that the first run is counted.
	 */
	void start() {
		runs = 0;
		job = new CheckFreelanceJob(ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell()));
		job.addJobChangeListener(new JobChangeAdapter() {
			public void done(IJobChangeEvent event) {
				runs++;
			}
		});
		job.schedule();
	}

	/**
	 * Counts server log lines that begin with the action name; PulseServer writes the action
	 * first, then its other attributes, e.g. checkFreelanceBlueprint blueprint=demo-blueprint.
	 */
	static int calls(String action) {
		int count = 0;
		for (String line : serverLog().split("\n"))
			if (line.startsWith(action))
				count++;
		return count;
	}
}
