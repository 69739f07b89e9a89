/*
 * Exercises helpers the bundle offers to other plug-ins, in the running workbench, and checks
 * their effects. Widget and image work goes through TestSupport.ui so it runs on the display
 * thread. Effects that may arrive later are polled with waitFor instead of being asserted at once.
 */
package com.privavik.pulse2.client.targetcfg.ui;

import static com.privavik.pulse2.client.targetcfg.ui.TestSupport.*;
import static org.junit.Assert.*;

import com.privavik.pulse2.client.targetcfg.ui.dialogs.CollectionContentProvider;
import com.privavik.pulse2.client.targetcfg.ui.jobs.InitializeTargetCfgJob;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.net.proxy.IProxyService;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.activities.IWorkbenchActivitySupport;
import org.junit.Test;
import org.osgi.framework.Bundle;

/**
 * What the bundle offers other plug-ins, classic update hidden and debug tracing.
 */
public class LibraryServicesTest {

	/**
	 * The id of the p2 SDK activity for classic update, looked up in the workbench's set of
	 * enabled activities.
	 */
	static final String CLASSIC_UPDATE = "org.eclipse.equinox.p2.ui.sdk.classicUpdate";

	@Test
	public void classicUpdateIsNotEnabled() {
		IWorkbenchActivitySupport activities = PlatformUI.getWorkbench().getActivitySupport();
		assertFalse(activities.getActivityManager().getEnabledActivityIds().contains(CLASSIC_UPDATE));
		// The activity is switched on first so the initializer has something to turn off, and the
		// result is then polled instead of asserted at once.
		Set<String> enabled = new HashSet<String>(activities.getActivityManager().getEnabledActivityIds());
		enabled.add(CLASSIC_UPDATE);
		ui(() -> {
			activities.setEnabledActivityIds(enabled);
			new ClassicUpdateInitializer().initializeDefaultPreferences();
			return null;
		});
		waitFor("classic update disabled", () -> !activities.getActivityManager().getEnabledActivityIds().contains(CLASSIC_UPDATE));
	}

	@Test
	public void bundleReadinessForOtherPlugins() throws Exception {
		assertTrue(BundleReadyService.isWorkbenchInitialized());
		assertTrue(BundleReadyService.isTargetCfgReady());
		// Picks the first resolved bundle that has a symbolic name, is not a fragment and has no
		// activator, so starting it runs no activator code; get() throws if the platform holds no
		// such bundle.
		Bundle resolved = Arrays.stream(Platform.getBundle(PulseActivator.PLUGIN_ID).getBundleContext().getBundles())
				.filter(b -> b.getState() == Bundle.RESOLVED && b.getSymbolicName() != null && b.getHeaders().get("Fragment-Host") == null
						&& b.getHeaders().get("Bundle-Activator") == null)
				.findFirst().get();
		BundleReadyService.startBundle(resolved.getSymbolicName());
		assertEquals(Bundle.ACTIVE, resolved.getState());
		// A lookup by an unknown symbolic name must throw IllegalStateException in both methods,
		// rather than return false or do nothing.
		try {
			BundleReadyService.isBundleInitialized("no.such.bundle");
			fail("an unknown bundle counted as initialized");
		} catch (IllegalStateException expected) {
		}
		try {
			BundleReadyService.startBundle("no.such.bundle");
			fail("an unknown bundle was started");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void debugLinesPrintWhenTheOptionIsOn() {
		// The test depends on the tracing flag already being on in this run.
		assertTrue(TargetConfigurationDebug.DEBUG);
		PrintStream out = System.out;
		ByteArrayOutputStream traced = new ByteArrayOutputStream();
		// Standard output is swapped for a buffer and restored in finally, so a constructor that
		// throws still leaves System.out in place.
		System.setOut(new PrintStream(traced, true));
		try {
			// An anonymous subclass with an instance initializer can reach debug and calls it
			// during construction; with {0} filled by 2, the line must read "waiting 2 times".
			new InitializeTargetCfgJob(null) {
				{
					debug("waiting {0} times", 2);
				}
			};
		} finally {
			System.setOut(out);
		}
		assertEquals("waiting 2 times", traced.toString().trim());
	}

	@Test
	public void imagesAreCachedAndAMissingPathThrows() {
		// Asking for the same path twice must return the very same Image object, and an unknown
		// path throws IllegalArgumentException.
		Image image = ui(() -> PulseActivator.getImage("icons/pulse.png"));
		assertSame(image, ui(() -> PulseActivator.getImage("icons/pulse.png")));
		try {
			PulseActivator.getImage("icons/missing.png");
			fail("a missing image was found");
		} catch (IllegalArgumentException expected) {
		}
		// With a null descriptor, the keyed lookup returns null while nothing is cached under the
		// key, and returns the cached image once a descriptor has been given for that key.
		assertNull(ui(() -> PulseActivator.getImage("made", null)));
		Image made = ui(() -> PulseActivator.getImage("made", ImageDescriptor.createFromURL(
				Platform.getBundle(PulseActivator.PLUGIN_ID).getEntry("icons/pulse.png"))));
		assertSame(made, ui(() -> PulseActivator.getImage("made", null)));
	}

	@Test
	public void servicesAreLookedUpByClassAndFilter() throws Exception {
		// A filter that matches no registration makes getService return null rather than throw.
		assertNotNull(PulseActivator.getDefault().getService(IProxyService.class, null));
		assertNull(PulseActivator.getDefault().getService(IProxyService.class, "(no.such.property=1)"));
	}

	@Test
	public void viewerShowsTheCollectionInItsOrder() {
		// The shell, viewer and item texts are all created on the display thread, and the shell is
		// disposed before returning, so only plain strings leave the callable.
		String[] items = ui(() -> {
			Shell shell = new Shell();
			TableViewer viewer = new TableViewer(shell);
			viewer.setContentProvider(new CollectionContentProvider());
			viewer.setInput(Arrays.asList("c", "a", "b"));
			String[] texts = Arrays.stream(viewer.getTable().getItems()).map(i -> i.getText()).toArray(String[]::new);
			shell.dispose();
			return texts;
		});
		// The input is not in sorted order, so this check fails if the provider reorders the
		// items.
		assertArrayEquals(new String[] { "c", "a", "b" }, items);
	}
}
