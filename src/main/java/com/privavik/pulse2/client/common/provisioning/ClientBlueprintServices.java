/*
 * Loads the installation's blueprint from the blueprint.properties file kept under
 * PulseClientPaths, which must be initialized first. With SERVERPREFERRED it can refresh that copy
 * through a getBlueprint action request keyed by the local id. Only in that mode is PulseServices
 * consulted.
 */
package com.privavik.pulse2.client.common.provisioning;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.services.PulseServices;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ClientBlueprintServices {

	/**
	 * This installation's blueprint. The local copy names it; SERVERPREFERRED asks the Pulse server
	 * for it when online and keeps the answer as the new local copy, else reads the local copy.
	 */
	public static ClientBlueprint getThisBlueprint(ClientBlueprintFreshness freshness, IProgressMonitor monitor)
			throws CoreException {
		File file = PulseClientPaths.getBlueprintFile();
		Properties local = new Properties();
		// A missing or unreadable local copy fails both modes, because the server request needs
		// the id read from it.
		try (InputStream in = new FileInputStream(file)) {
			local.load(in);
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.privavik.pulse2.client.targetcfg.ui", //$NON-NLS-1$
					"No blueprint for this installation: " + file, e)); //$NON-NLS-1$
		}
		if (freshness == ClientBlueprintFreshness.SERVERPREFERRED && PulseServices.getInstance().isOnline()) {
			try {
				MaynstallActionRequest request = new MaynstallActionRequest();
				request.setAction("getBlueprint"); //$NON-NLS-1$
				request.getRequestData().setAttribute("blueprint", local.getProperty("id")); //$NON-NLS-1$ //$NON-NLS-2$
				// Each <property> element of the answer becomes one entry. For example, name="id"
				// value="x" gives id=x, and a missing attribute gives an empty string.
				NodeList nodes = request.execute().getResponseData().getElementsByTagName("property"); //$NON-NLS-1$
				Properties server = new Properties();
				for (int i = 0; i < nodes.getLength(); i++) {
					Element property = (Element) nodes.item(i);
					server.setProperty(property.getAttribute("name"), property.getAttribute("value")); //$NON-NLS-1$ //$NON-NLS-2$
				}
				// The answer replaces the whole local file, so entries that only the local copy
				// had are dropped.
				try (OutputStream out = new FileOutputStream(file)) {
					server.store(out, null);
				}
				return new ClientBlueprint(server);
			} catch (Exception e) {
				Logger.getLogger(ClientBlueprintServices.class.getName()).log(Level.WARNING,
						"Could not get the blueprint from the server; using the local copy", e); //$NON-NLS-1$
			}
		}
		// Reached for CLIENTONLY, when offline, or after a failed fetch.
		return new ClientBlueprint(local);
	}
}
