package com.privavik.pulse2.client.targetcfg.ui;

import java.io.FileWriter;
import java.io.PrintWriter;

import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Runs AllTests inside the workbench once it has started, writes the summary to the file named by
 * the system property pulse.test.results, and closes the workbench.
 */
public class TestRunner implements IStartup {

	public void earlyStartup() {
		Result result = JUnitCore.runClasses(AllTests.class);
		try (PrintWriter out = new PrintWriter(new FileWriter(System.getProperty("pulse.test.results")))) {
			for (Failure failure : result.getFailures())
				out.println("FAILED " + failure.getTestHeader() + ": " + failure.getTrace().replaceAll("(?m)^\\s+at (org.junit|java.base).*\n", ""));
			int failed = result.getFailureCount();
			out.println("Tests: " + (result.getRunCount() - failed) + " passed, " + failed + " failed");
		} catch (Exception e) {
			e.printStackTrace();
		}
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> PlatformUI.getWorkbench().close());
	}
}
