/*
 * Tests PulseServices against the live server. With server access disabled, a connection check
 * must leave the client offline, and no new request may show in the server log. Re-initializing
 * through the activator's private callback with an unreachable server URL must keep the last good
 * URL.
 */
package com.privavik.pulse2.client.targetcfg.ui;

import static com.privavik.pulse2.client.targetcfg.ui.TestSupport.serverLog;
import static org.junit.Assert.*;

import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.client.services.IPulseInitializationCallback;
import com.privavik.pulse2.client.services.PulseServices;

import java.lang.reflect.Constructor;
import java.net.URL;

import org.junit.Test;

public class PulseServicesTest {

	@Test
	public void noServerCallWhileServerAccessIsDisabled() {
		// The whole server log text is compared before and after, so any request made while access
		// was disabled makes the two differ.
		String before = serverLog();
		PropertyServices.disableServerAccess();
		try {
			PulseServices.getInstance().validateServerConnection(null);
			assertFalse(PulseServices.getInstance().isOnline());
		} finally {
			PropertyServices.enableServerAccess();
		}
		assertEquals(before, serverLog());
		PulseServices.getInstance().validateServerConnection(null);
		assertTrue(PulseServices.getInstance().isOnline());
	}

	@Test
	public void activatorCallbackRestartsWithTheLastKnownGoodSettings() throws Exception {
		URL good = PulseServices.getInstance().getServerURL();
		String configured = System.getProperty("com.privavik.pulse.server.url");
		System.setProperty("com.privavik.pulse.server.url", "http://localhost:1/");
		try {
			// The callback is a private nested class of PulseActivator, so it is loaded by its
			// binary name and its constructor is opened with setAccessible.
			Constructor<?> callback = Class.forName(PulseActivator.class.getName() + "$InitializeTargetcfgCallback").getDeclaredConstructor();
			callback.setAccessible(true);
			PulseServices.initialize((IPulseInitializationCallback) callback.newInstance());
			assertEquals(good, PulseServices.getInstance().getServerURL());
			assertFalse(PulseServices.getInstance().isOnline());
		} finally {
			System.setProperty("com.privavik.pulse.server.url", configured);
			// Validating again afterwards brings the client back online for the tests that run
			// later.
			PulseServices.getInstance().validateServerConnection(null);
		}
	}
}
