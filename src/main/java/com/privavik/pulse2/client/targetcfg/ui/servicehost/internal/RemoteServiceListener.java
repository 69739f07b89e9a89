package com.privavik.pulse2.client.targetcfg.ui.servicehost.internal;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.client.targetcfg.ui.servicehost.IRemoteServiceHost;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Listens on a loopback port (the blueprint property
 * com.privavik.pulse.client.remote.service.port, 35321 by default) for remote service calls. A call
 * is one connection: the service id on the first line, then name=value parameter lines up to an
 * empty line or the end. It goes to every implementor that can handle the id, and the answer is
 * "OK n", n the number of implementors called.
 */
public class RemoteServiceListener {

	private ServerSocket serverSocket;

	public void start(ClientBlueprint blueprint) throws IOException {
		int port = Integer.parseInt(PropertyServices.getProperty("com.privavik.pulse.client.remote.service.port", //$NON-NLS-1$
				blueprint.getPropertyScope(), "35321")); //$NON-NLS-1$
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(new Runnable() {
			public void run() {
				while (!serverSocket.isClosed()) {
					try (Socket socket = serverSocket.accept()) {
						handle(socket);
					} catch (IOException e) {
						if (!serverSocket.isClosed())
							Logger.getLogger(RemoteServiceListener.class.getName()).log(Level.WARNING, "Remote service call failed", e); //$NON-NLS-1$
					}
				}
			}
		}, "Remote Service Host"); //$NON-NLS-1$
		thread.setDaemon(true);
		thread.start();
	}

	private void handle(Socket socket) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		String serviceID = reader.readLine();
		Map<String, String> parameters = new TreeMap<String, String>();
		for (String line = reader.readLine(); line != null && line.length() > 0; line = reader.readLine()) {
			int eq = line.indexOf('=');
			if (eq > 0)
				parameters.put(line.substring(0, eq), line.substring(eq + 1));
		}
		int called = 0;
		if (serviceID != null) {
			for (IRemoteServiceHost host : getRemoteServiceImplementors()) {
				if (host.canHandle(serviceID)) {
					host.serviceCalled(serviceID, parameters);
					called++;
				}
			}
		}
		PrintWriter writer = new PrintWriter(socket.getOutputStream(), true);
		writer.println("OK " + called); //$NON-NLS-1$
	}

	public void shutdown() {
		try {
			if (serverSocket != null)
				serverSocket.close();
		} catch (IOException e) {
			Logger.getLogger(RemoteServiceListener.class.getName()).log(Level.WARNING, "Could not close the remote service port", e); //$NON-NLS-1$
		}
	}

	/**
	 * The implementors that other plug-ins registered as OSGi services.
	 */
	public static List<IRemoteServiceHost> getRemoteServiceImplementors() {
		List<IRemoteServiceHost> implementors = new ArrayList<IRemoteServiceHost>();
		BundleContext context = FrameworkUtil.getBundle(RemoteServiceListener.class).getBundleContext();
		try {
			for (ServiceReference<IRemoteServiceHost> reference : context.getServiceReferences(IRemoteServiceHost.class, null))
				implementors.add(context.getService(reference));
		} catch (InvalidSyntaxException e) {
			throw new IllegalStateException(e);
		}
		return implementors;
	}
}
