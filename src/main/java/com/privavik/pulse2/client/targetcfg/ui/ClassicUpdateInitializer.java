/*
 * Turns off the classic-update workbench activity when default preferences are initialized. It
 * copies the currently enabled activity ids, drops that id, and applies the reduced set later on
 * the display thread.
 */
package com.privavik.pulse2.client.targetcfg.ui;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.activities.IWorkbenchActivitySupport;

public class ClassicUpdateInitializer extends AbstractPreferenceInitializer {

	private static final String ACTIVITY_ID = "org.eclipse.equinox.p2.ui.sdk.classicUpdate"; //$NON-NLS-1$
	
    public void initializeDefaultPreferences() {
        final IWorkbench workbench = PlatformUI.getWorkbench();
        if (workbench == null) {
            return;
        }
        final IWorkbenchActivitySupport activitySupport = workbench.getActivitySupport();
        final Set enabledIds = activitySupport.createWorkingCopy().getEnabledActivityIds();
        // The copy is edited so the working copy's own set is left untouched.
        final Set newSet = new HashSet(enabledIds);
        newSet.remove(ACTIVITY_ID);
        // asyncExec queues the change on the UI thread and returns without waiting for it.
        workbench.getDisplay().asyncExec(new Runnable() {
            public void run() {
                activitySupport.setEnabledActivityIds(newSet);
            }
        });
    }
}
