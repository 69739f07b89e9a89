/*
 * Starts bundles by symbolic name and reports whether bundles and the workbench are ready.
 * startBundle looks the bundle up and acts on its state: it throws for an unregistered,
 * uninstalled or stopping bundle, does nothing for one that is starting or active, and starts any
 * other transiently. The readiness checks count only ACTIVE as ready. isWorkbenchInitialized first
 * requires the resources and UI bundles to be active, then asks the display thread for a visible
 * active workbench window.
 */
package com.privavik.pulse2.client.targetcfg.ui;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

public class BundleReadyService {

	public static void startBundle(String bundleId) {
		Bundle bundle = Platform.getBundle(bundleId);
		if(bundle == null)
			throw new IllegalStateException("Could not find bundle: " + bundleId); //$NON-NLS-1$
		// The default branch covers the remaining OSGi states, INSTALLED and RESOLVED.
		switch (bundle.getState()) {
		case Bundle.UNINSTALLED:
			throw new IllegalStateException("Bundle is uninstalled: " + bundleId); //$NON-NLS-1$
		case Bundle.STARTING:
		case Bundle.ACTIVE:
			// Bundle is starting or already active; nothing to do
			return;
		case Bundle.STOPPING:
			throw new IllegalStateException("Bundle is shutting down: " + bundleId); //$NON-NLS-1$
		default:
        try {
	          // START_TRANSIENT starts the bundle without recording it for persistent autostart; a
	          // failure is only logged, so the caller gets no error.
	          bundle.start(Bundle.START_TRANSIENT);
        } catch (BundleException e) {
          Logger.getLogger(BundleReadyService.class.getName()).log(Level.SEVERE, "Could not start the bundle: " + bundleId, e); //$NON-NLS-1$
        }
		}
	}

	public static boolean isWorkbenchInitialized() throws InterruptedException {
	    if (!isBundleInitialized("org.eclipse.core.resources")) { //$NON-NLS-1$
	      return false;
	    }
	    if (!isBundleInitialized("org.eclipse.ui")) { //$NON-NLS-1$
	      return false;
	    }
	    // The one-element array lets the anonymous Runnable hand its result back, because a
	    // captured local must be final.
	    final Shell[] workbenchShell = new Shell[1];
	    // syncExec blocks the caller until run has finished on the display thread, where SWT
	    // widgets must be accessed.
	    Display.getDefault().syncExec(new Runnable() {

			public void run() {
				Shell ret = null;
				try {
					IWorkbench workbench = PlatformUI.getWorkbench();
					if (workbench != null) {
						IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
						if (window != null) {
							Shell shell = window.getShell();
							if (shell.isVisible()) {
								ret = shell;
							}
						}
					}
				} catch (IllegalStateException e) {}
				workbenchShell[0] = ret;
			}
	    	
	    });
	    if (workbenchShell[0] != null) {
	      return true;
	    }
	    return false;
	  }

	  public static boolean isTargetCfgReady() throws InterruptedException {
	    return isBundleInitialized(PulseActivator.PLUGIN_ID);
	  }
	  
	  public static boolean isBundleInitialized(String bundleId) throws InterruptedException {
		  return bundleIsReady(bundleId);
	  }
	  /**
	   * Only ACTIVE returns true, so a STARTING bundle counts as not ready here even though
	   * startBundle leaves it alone.
	   */
	  private static boolean bundleIsReady(String bundleId) {
		  Bundle b = Platform.getBundle(bundleId);
		  if (b == null) {
			throw new IllegalStateException("Bundle is not registered: " + bundleId); //$NON-NLS-1$
		  }
		  if (b.getState() == Bundle.ACTIVE) {
		    return true;
		  }
		  return false;
	  }
}
