/*
 * Shared helpers for the in-workbench tests: polling with a 30-second limit, running code on the
 * display thread and returning its value, and finding visible shells to drive their buttons and
 * fields. They also read the server's request log, write demo blueprint files and capture
 * java.util.logging output. Tests run off the UI thread, so every widget access here goes through
 * ui, which blocks until the display thread has run the code.
 */
package com.privavik.pulse2.client.targetcfg.ui;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Helpers for the tests, which run off the UI thread inside the workbench that bin/start set up:
 * its working folder is the run folder, with the server stand-in's data in server/.
 */
public class TestSupport {

	/**
	 * Test files are resolved against the JVM's working folder.
	 */
	public static final File RUN = new File(System.getProperty("user.dir"));

	/**
	 * Tests rewrite this file to change the blueprint that the server returns.
	 */
	public static final File SERVER_BLUEPRINT = new File(RUN, "server/demo-blueprint.properties");

	public static void waitFor(String what, BooleanSupplier condition) {
		// Checks the condition every 100 ms until 30 seconds have passed, and a timeout fails the
		// test with the given description.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end;) {
			if (condition.getAsBoolean())
				return;
			sleep(100);
		}
		fail("timed out waiting for " + what);
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Wrapped so callers need not declare InterruptedException, and an interrupt ends the
			// wait with an error.
			throw new RuntimeException(e);
		}
	}

	public static <T> T ui(Callable<T> callable) {
		// A one-element array carries the result out of the Runnable, because a lambda cannot
		// assign a local variable.
		Object[] result = new Object[1];
		// syncExec blocks the test thread until the display thread has run the callable; checked
		// exceptions are wrapped because a Runnable cannot throw them.
		Display.getDefault().syncExec(() -> {
			try {
				result[0] = callable.call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	public static Shell findShell(String title) {
		return ui(() -> {
			// Only visible shells whose title matches exactly count, and the first in the
			// display's order wins; null means none was found.
			for (Shell shell : Display.getDefault().getShells())
				if (shell.isVisible() && title.equals(shell.getText()))
					return shell;
			return null;
		});
	}

	public static Shell waitForShell(String title) {
		// The shell is looked up again after the wait, so the result can still be null if the
		// window closed in between.
		waitFor("the window " + title, () -> findShell(title) != null);
		return findShell(title);
	}

	/** The texts of the window's labels, one a line. */
	public static String texts(Shell shell) {
		// wanted is null, so no widget matches and the walk gathers every label's text in
		// depth-first order.
		StringBuilder sb = new StringBuilder();
		ui(() -> collect(shell, sb, null));
		return sb.toString();
	}

	public static void press(Shell shell, String button) {
		ui(() -> {
			// Fires an empty Selection event at the first button whose text, with & removed,
			// equals the given name, so its selection listeners run.
			Control control = collect(shell, new StringBuilder(), button);
			control.notifyListeners(SWT.Selection, new Event());
			return null;
		});
	}

	/** Replaces the text of the window's field that holds the old text. */
	public static void type(Shell shell, String oldText, String text) {
		// The field is found by its current text, so the first field that holds oldText is the one
		// replaced.
		ui(() -> {
			((Text) collect(shell, new StringBuilder(), oldText)).setText(text);
			return null;
		});
	}

	/**
	 * Walks the widget tree depth-first, appending each Label's text on the way. It returns the
	 * first Button whose text without & equals wanted, or the first Text whose content does.
	 * Labels after a match are not collected.
	 */
	private static Control collect(Control control, StringBuilder sb, String wanted) {
		if (control instanceof Label)
			sb.append(((Label) control).getText()).append('\n');
		if (control instanceof Button && ((Button) control).getText().replace("&", "").equals(wanted)
				|| control instanceof Text && ((Text) control).getText().equals(wanted))
			return control;
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren()) {
				Control found = collect(child, sb, wanted);
				if (found != null)
					return found;
			}
		return null;
	}

	public static String serverLog() {
		// The relative path log is resolved against the server URL property, so a base path of
		// /pulse/ gives /pulse/log while /pulse gives /log.
		try (InputStream in = new URL(new URL(System.getProperty("com.privavik.pulse.server.url")), "log").openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Writes the demo blueprint, with the given name=value lines added, to the file. */
	public static void writeBlueprint(File file, String... lines) {
		// Starts from the demo blueprint: its id, two update sites and remote service support
		// turned on. Each extra line is split at its first = and can override these values.
		Properties properties = new Properties();
		properties.setProperty("id", "demo-blueprint");
		properties.setProperty("installation.updatesite.1", "https://updates.example.org/pulse/tools/");
		properties.setProperty("installation.updatesite.2", "https://updates.example.org/pulse/team/");
		properties.setProperty("com.privavik.pulse.client.enable.remote.service.support", "true");
		for (String line : lines)
			properties.setProperty(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
		try (OutputStream out = new FileOutputStream(file)) {
			// Properties.store writes ISO 8859-1 with escapes, and with a null comment only its
			// timestamp comment line precedes the entries.
			properties.store(out, null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Collects what the project logs through java.util.logging while it is open. */
	public static class LogCapture extends Handler implements AutoCloseable {

		/**
		 * Only the raw message text is kept, without level or parameters, so has matches the
		 * unformatted message.
		 */
		public final List<String> messages = new ArrayList<String>();

		public LogCapture() {
			// The root logger receives records from every logger that passes records to its
			// parents.
			Logger.getLogger("").addHandler(this);
		}

		/**
		 * publish and has are synchronized because records arrive on whichever thread logs them.
		 */
		public synchronized void publish(LogRecord record) {
			messages.add(record.getMessage());
		}

		public synchronized boolean has(String message) {
			return messages.contains(message);
		}

		public void flush() {
		}

		/**
		 * Closing only detaches the handler, so the messages already collected stay readable.
		 */
		public void close() {
			Logger.getLogger("").removeHandler(this);
		}
	}
}
