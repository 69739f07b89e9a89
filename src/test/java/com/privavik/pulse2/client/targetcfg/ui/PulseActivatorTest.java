/*
 * Checks that the bundle is ACTIVE inside the running workbench and that its activator instance is
 * reachable through getDefault.
 */
package com.privavik.pulse2.client.targetcfg.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.eclipse.core.runtime.Platform;
import org.junit.Test;
import org.osgi.framework.Bundle;

public class PulseActivatorTest {

	@Test
	public void bundleStartsWithTheWorkbench() {
		assertEquals(Bundle.ACTIVE, Platform.getBundle(PulseActivator.PLUGIN_ID).getState());
		assertNotNull(PulseActivator.getDefault());
	}
}
