/*
 * Stops the bundle transiently in the live workbench and records what the stop left behind. It
 * then registers two test remote-service hosts, sets pass-through system properties, adds an extra
 * update site, starts the bundle again and waits for its startup job to finish. The tests check
 * the recorded stop effects, the install-folder lock, the server calls and p2 repositories the
 * startup pass produced, blueprint selection online and offline, the listener port and the
 * pass-through call. All state they read from the restart is gathered once in the @BeforeClass
 * method and kept in static fields.
 */
package com.privavik.pulse2.client.targetcfg.ui;

import static com.privavik.pulse2.client.targetcfg.ui.TestSupport.*;
import static org.junit.Assert.*;

import com.privavik.pulse.compatibility.LockFailedException;
import com.privavik.pulse.compatibility.ProfileLock;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintFreshness;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.client.services.PulseServices;
import com.privavik.pulse2.client.targetcfg.ui.servicehost.IRemoteServiceHost;
import com.privavik.pulse2.common.ui.CommonUIActivator;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.repository.IRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.ui.PlatformUI;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * Stops this bundle in the running workbench and starts it again, as the framework does, then checks
 * what the stop and the new start's startup pass did.
 */
public class StartupTest {

	/**
	 * Calls seen by the host that accepts ids starting with "test."; the lists are copy-on-write
	 * because the listener thread adds to them while test threads read them.
	 */
	static final List<String> handled = new CopyOnWriteArrayList<String>();
	/**
	 * Calls seen by the host whose canHandle always answers false, so this list must stay empty.
	 */
	static final List<String> refused = new CopyOnWriteArrayList<String>();
	static final LogCapture log = new LogCapture();
	static boolean portOpenAfterStop;
	static String pulseProxyAfterStop;
	/**
	 * The number of server log lines before the restart, used as the index where the restart's
	 * requests begin.
	 */
	static int newServerCalls;

	@BeforeClass
	public static void restartTheBundle() throws Exception {
		// Waits for the first start's Initializing TargetCfg job to end, otherwise the stop could
		// overlap it.
		waitFor("the first start", StartupTest::startupJobDone);
		Bundle bundle = Platform.getBundle(PulseActivator.PLUGIN_ID);
		BundleContext context = FrameworkUtil.getBundle(Platform.class).getBundleContext();
		// STOP_TRANSIENT and the later START_TRANSIENT change the bundle state without touching
		// its persistent autostart setting.
		bundle.stop(Bundle.STOP_TRANSIENT);
		// Probed right after the stop, to record whether the listener port still accepts
		// connections.
		portOpenAfterStop = canConnect();
		// An Eclipse proxy is set while the bundle is stopped, and the proxy host PulseServices
		// reports is recorded; the proxy is cleared again right away.
		setEclipseProxy("proxy.example.org", 3128);
		pulseProxyAfterStop = PulseServices.getInstance().getProxyHost();
		setEclipseProxy(null, -1);

		// Registered before the start, so the listener's service lookup finds both hosts.
		context.registerService(IRemoteServiceHost.class, new Host(handled, true), null);
		context.registerService(IRemoteServiceHost.class, new Host(refused, false), null);
		// pulse.test.b is left unset and pulse.test.c holds only blanks, so of the three listed
		// properties only pulse.test.a, trimmed to x, is expected to be passed on.
		System.setProperty("com.privavik.pulse.client.pass.thru.service.id", "test.passthru");
		System.setProperty("com.privavik.pulse.client.pass.thru.system.properties", "pulse.test.a, pulse.test.b, pulse.test.c");
		System.setProperty("pulse.test.a", " x ");
		System.setProperty("pulse.test.c", "  ");
		// Adds a third update site to the server's blueprint; once p2 knows it, the startup pass
		// has read the new blueprint.
		writeBlueprint(SERVER_BLUEPRINT, "installation.updatesite.3=https://updates.example.org/pulse/restart/");
		// split drops trailing empty strings, so a log of five lines ending in a newline gives 5,
		// which is also the index of the first new line.
		int before = serverLog().split("\n").length;

		bundle.start(Bundle.START_TRANSIENT);
		// All three must hold together: no startup job remains, the activator reports initialized,
		// and site 3 is known to p2.
		waitFor("the startup pass", () -> startupJobDone() && PulseActivator.getDefault().isInitialized() && isKnown(site(3)));
		newServerCalls = before;
	}

	@AfterClass
	public static void cleanUp() {
		log.close();
		System.clearProperty("com.privavik.pulse.client.pass.thru.service.id");
	}

	@Test
	public void startLocksTheInstallFolder() throws Exception {
		assertEquals(Bundle.ACTIVE, Platform.getBundle(PulseActivator.PLUGIN_ID).getState());
		// The restart must have logged this message, and a new lock attempt on the install folder
		// must still fail with LockFailedException.
		assertTrue(log.has("Could not setup profile lock for running profile"));
		try {
			ProfileLock.getProfileLock(new File(PulseActivator.getCurrentProfile().getProperty(IProfile.PROP_INSTALL_FOLDER)), 1);
			fail("a second holder got the lock");
		} catch (LockFailedException expected) {
		}
	}

	@Test
	public void stopClosesTheListenerAndUnregistersTheProxyListener() throws Exception {
		// After checking the values recorded during the stop, it checks that, with the bundle
		// running again, a proxy set in Eclipse shows up in PulseServices.
		assertFalse(portOpenAfterStop);
		assertNull(pulseProxyAfterStop);
		setEclipseProxy("proxy.example.org", 3128);
		try {
			assertEquals("proxy.example.org", PulseServices.getInstance().getProxyHost());
			assertEquals(3128, PulseServices.getInstance().getProxyPort());
		} finally {
			setEclipseProxy(null, -1);
		}
	}

	@Test
	public void startupPassLogsInFetchesTheBlueprintAndAddsItsUpdateSites() throws Exception {
		// Keeps only the log lines from newServerCalls onward, that is, the requests made since
		// the restart.
		String calls = String.join("\n", List.of(serverLog().split("\n")).subList(newServerCalls, serverLog().split("\n").length));
		assertTrue(calls, calls.contains("anonymousLogin") && calls.contains("getBlueprint blueprint=demo-blueprint"));
		// The startup pass must have set the synced-proxy preference, turned off system proxies
		// and enabled the p2 install activity, and must have added all three blueprint sites as
		// enabled metadata and artifact repositories.
		assertTrue(CommonUIActivator.getDefault().getPreferenceStore().getBoolean("com.privavik.pulse.client.targetcfg.synced.proxy.settings"));
		assertFalse(((IProxyService) P2Provider.service(IProxyService.class)).isSystemProxiesEnabled());
		assertTrue(PlatformUI.getWorkbench().getActivitySupport().getActivityManager()
				.getIdentifier("org.eclipse.equinox.p2.ui.sdk/org.eclipse.equinox.p2.ui.sdk.install").isEnabled());
		IMetadataRepositoryManager metadata = (IMetadataRepositoryManager) P2Provider.service(IMetadataRepositoryManager.SERVICE_NAME);
		IArtifactRepositoryManager artifacts = (IArtifactRepositoryManager) P2Provider.service(IArtifactRepositoryManager.SERVICE_NAME);
		for (int i = 1; i <= 3; i++) {
			assertTrue(List.of(artifacts.getKnownRepositories(IRepositoryManager.REPOSITORIES_ALL)).contains(site(i)));
			assertTrue(metadata.isEnabled(site(i)) && artifacts.isEnabled(site(i)));
		}
	}

	@Test
	public void blueprintComesFromTheServerOnlineAndFromTheLocalCopyOffline() throws Exception {
		// The server copy and the local copy carry different marker values, so the source of each
		// read can be told apart.
		writeBlueprint(SERVER_BLUEPRINT, "marker=server");
		writeBlueprint(PulseClientPaths.getBlueprintFile(), "marker=local");
		try {
			// With server access disabled, SERVERPREFERRED must fall back to the local file; once
			// access is enabled again, it must return the server's copy.
			PropertyServices.disableServerAccess();
			assertEquals("local", ClientBlueprintServices.getThisBlueprint(ClientBlueprintFreshness.SERVERPREFERRED,
					new NullProgressMonitor()).getPropertyScope().getProperty("marker"));
			PropertyServices.enableServerAccess();
			assertEquals("server", ClientBlueprintServices.getThisBlueprint(ClientBlueprintFreshness.SERVERPREFERRED,
					new NullProgressMonitor()).getPropertyScope().getProperty("marker"));
		} finally {
			PropertyServices.enableServerAccess();
			writeBlueprint(SERVER_BLUEPRINT);
			writeBlueprint(PulseClientPaths.getBlueprintFile());
		}
	}

	@Test
	public void remoteCallReachesOnlyImplementorsThatCanHandleIt() throws Exception {
		// 35321 is the listener's default port. The request is the id line, one parameter line and
		// the empty line that ends the parameters. The reply must count one implementor, because
		// the refusing host's canHandle returns false.
		try (Socket socket = new Socket("localhost", 35321)) {
			// The read timeout makes a missing reply fail the test after ten seconds instead of
			// hanging.
			socket.setSoTimeout(10000);
			PrintWriter writer = new PrintWriter(socket.getOutputStream());
			writer.print("test.remote\nk=v\n\n");
			writer.flush();
			assertEquals("OK 1", new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
		}
		// The parameters are printed through the map's toString, so the line k=v is recorded as
		// {k=v}.
		assertTrue(handled.toString(), handled.contains("test.remote {k=v}"));
		assertTrue(refused.toString(), refused.isEmpty());
	}

	@Test
	public void passThroughServiceGetsTheSetPropertiesOnly() {
		// The pass-through call may arrive later than the startup checks, so it is polled for.
		waitFor("the pass-through call", () -> handled.stream().anyMatch(call -> call.startsWith("test.passthru")));
		// The parameters must hold the property list itself and pulse.test.a, its value trimmed
		// from " x " to x; the unset b and the blank c must be absent.
		assertTrue(handled.toString(), handled.contains("test.passthru {com.privavik.pulse.client.pass.thru.system.properties="
				+ "pulse.test.a, pulse.test.b, pulse.test.c, pulse.test.a=x}"));
	}

	static URI site(int i) {
		// Sites 1 and 2 are the two that writeBlueprint always writes, and 3 is the one added
		// before the restart.
		return URI.create(i == 3 ? "https://updates.example.org/pulse/restart/"
				: i == 1 ? "https://updates.example.org/pulse/tools/" : "https://updates.example.org/pulse/team/");
	}

	static boolean isKnown(URI site) {
		IMetadataRepositoryManager metadata = (IMetadataRepositoryManager) P2Provider.service(IMetadataRepositoryManager.SERVICE_NAME);
		return List.of(metadata.getKnownRepositories(IRepositoryManager.REPOSITORIES_ALL)).contains(site);
	}

	static boolean startupJobDone() {
		// find(null) returns every job the manager knows, so this is true once no job named
		// Initializing TargetCfg is waiting or running.
		return Arrays.stream(Job.getJobManager().find(null)).noneMatch(job -> job.getName().equals("Initializing TargetCfg"));
	}

	static boolean canConnect() {
		// Only opens a connection and sends nothing, to learn whether the port accepts.
		try (Socket socket = new Socket("localhost", 35321)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	static void setEclipseProxy(String host, int port) throws Exception {
		BundleContext context = FrameworkUtil.getBundle(Platform.class).getBundleContext();
		// Edits the HTTP proxy entry of the platform proxy service, and a null host also switches
		// proxies off.
		IProxyService service = context.getService(context.getServiceReference(IProxyService.class));
		IProxyData data = service.getProxyData(IProxyData.HTTP_PROXY_TYPE);
		data.setHost(host);
		data.setPort(port);
		service.setProxyData(new IProxyData[] { data });
		service.setProxiesEnabled(host != null);
	}

	/**
	 * A test implementor that records each call as "id {params}" in the list it is given;
	 * canHandle is true only when it was built with true and the id starts with "test.".
	 */
	static class Host implements IRemoteServiceHost {
		final List<String> calls;
		final boolean canHandle;

		Host(List<String> calls, boolean canHandle) {
			this.calls = calls;
			this.canHandle = canHandle;
		}

		public boolean canHandle(String serviceID) {
			return canHandle && serviceID.startsWith("test.");
		}

		public void serviceCalled(String serviceID, Map<String, String> parameters) {
			calls.add(serviceID + " " + parameters);
		}
	}
}
