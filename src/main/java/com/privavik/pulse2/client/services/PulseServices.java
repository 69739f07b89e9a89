package com.privavik.pulse2.client.services;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.properties.PropertyServices;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;

/**
 * Holds the connection settings for the Pulse server (server URL and HTTP proxy) and whether the
 * server was reached with them. The settings come from the system properties
 * com.privavik.pulse.server.url, com.privavik.pulse.proxy.host and com.privavik.pulse.proxy.port, or
 * from the last settings that reached the server, when the initialization callback asks for those.
 */
public class PulseServices {

	private static final String PLUGIN_ID = "com.privavik.pulse2.client.targetcfg.ui"; //$NON-NLS-1$

	private static PulseServices instance;

	private URL serverURL;

	private String proxyHost;

	private int proxyPort = -1;

	private boolean online = false;

	public static boolean isInitialized() {
		return instance != null;
	}

	public static PulseServices getInstance() {
		return instance;
	}

	/**
	 * @param callback null to use the configured settings and validate them now
	 */
	public static synchronized void initialize(IPulseInitializationCallback callback) {
		PulseServices services = new PulseServices();
		Properties settings = new Properties();
		File lastKnownGood = PulseClientPaths.getConnectionFile();
		if (callback instanceof IPulseInitializationCallbackV2
				&& ((IPulseInitializationCallbackV2) callback).shouldUseLastKnownGoodConnectionSettings()
				&& lastKnownGood.exists()) {
			try (InputStream in = new FileInputStream(lastKnownGood)) {
				settings.load(in);
			} catch (IOException e) {
				Logger.getLogger(PulseServices.class.getName()).log(Level.WARNING, "Could not read " + lastKnownGood, e); //$NON-NLS-1$
			}
		}
		try {
			services.serverURL = new URL(settings.getProperty("server.url", //$NON-NLS-1$
					System.getProperty("com.privavik.pulse.server.url", "http://localhost:8765/"))); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
		services.setProxy(settings.getProperty("proxy.host", System.getProperty("com.privavik.pulse.proxy.host")), //$NON-NLS-1$ //$NON-NLS-2$
				Integer.parseInt(settings.getProperty("proxy.port", System.getProperty("com.privavik.pulse.proxy.port", "-1")))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		instance = services;
		if (callback == null || callback.shouldValidateServerConnection())
			services.validateServerConnection(callback);
	}

	/**
	 * Online once a validation with the current settings has reached the server, and while server
	 * access is enabled.
	 */
	public boolean isOnline() {
		return online && PropertyServices.isServerAccessEnabled();
	}

	/**
	 * Checks the server with the current settings. When that fails, a V2 callback is asked to show
	 * the Communications Wizard, and after CONNECT_SUCCESS the check is repeated.
	 */
	public void validateServerConnection(IPulseInitializationCallback callback) {
		IStatus status = checkConnection();
		if (!status.isOK() && callback instanceof IPulseInitializationCallbackV2
				&& ((IPulseInitializationCallbackV2) callback).presentConnectionWizardToUser(status) == IPulseInitializationCallbackV2.WizardResult.CONNECT_SUCCESS) {
			checkConnection();
		}
	}

	private synchronized IStatus checkConnection() {
		online = false;
		if (!PropertyServices.isServerAccessEnabled())
			return new Status(IStatus.ERROR, PLUGIN_ID, "Server access is disabled"); //$NON-NLS-1$
		try {
			MaynstallActionRequest.connect(serverURL, proxyHost == null ? Proxy.NO_PROXY
					: new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)));
			MaynstallActionRequest request = new MaynstallActionRequest();
			request.setAction("openSession"); //$NON-NLS-1$
			request.execute();
		} catch (Exception e) {
			return new Status(IStatus.ERROR, PLUGIN_ID, "Could not reach the Pulse server at " + serverURL + ": " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		online = true;
		Properties settings = new Properties();
		settings.setProperty("server.url", serverURL.toString()); //$NON-NLS-1$
		if (proxyHost != null) {
			settings.setProperty("proxy.host", proxyHost); //$NON-NLS-1$
			settings.setProperty("proxy.port", Integer.toString(proxyPort)); //$NON-NLS-1$
		}
		try (OutputStream out = new FileOutputStream(PulseClientPaths.getConnectionFile())) {
			settings.store(out, "last known good connection settings"); //$NON-NLS-1$
		} catch (IOException e) {
			Logger.getLogger(PulseServices.class.getName()).log(Level.WARNING, "Could not keep the connection settings", e); //$NON-NLS-1$
		}
		return Status.OK_STATUS;
	}

	public URL getServerURL() {
		return serverURL;
	}

	public void setServerURL(URL serverURL) {
		this.serverURL = serverURL;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	/**
	 * @param host the HTTP proxy, or null or empty for a direct connection
	 */
	public void setProxy(String host, int port) {
		this.proxyHost = host == null || host.trim().length() == 0 ? null : host.trim();
		this.proxyPort = port;
	}
}
