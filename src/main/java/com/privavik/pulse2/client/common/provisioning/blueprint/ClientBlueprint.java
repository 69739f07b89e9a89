package com.privavik.pulse2.client.common.provisioning.blueprint;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;

/**
 * The blueprint of this installation: its id ("id"), the p2 profile it names ("profile", SELF when
 * unset), its requirements ("installation.updatesite.N=URI") and its other entries as properties.
 */
public class ClientBlueprint {

	private final Properties properties;

	public ClientBlueprint(Properties properties) {
		this.properties = properties;
	}

	public String getPrimaryID() {
		return properties.getProperty("id"); //$NON-NLS-1$
	}

	/**
	 * @return the profile this blueprint names, or null when the profile registry lacks it
	 */
	public IProfile getProfile() {
		IProfileRegistry registry = (IProfileRegistry) P2Provider.service(IProfileRegistry.class);
		return registry.getProfile(properties.getProperty("profile", IProfileRegistry.SELF)); //$NON-NLS-1$
	}

	/**
	 * The blueprint's own properties, falling back to Java system properties.
	 */
	public PropertyScope getPropertyScope() {
		return new PropertyScope() {
			public String getProperty(String key) {
				String value = properties.getProperty(key);
				return value != null ? value : System.getProperty(key);
			}
		};
	}

	public List<ClientBlueprintRequirement> getRequirementsByScope(ClientBlueprintRequirementScope scope) {
		String prefix = scope.name().toLowerCase() + ".updatesite."; //$NON-NLS-1$
		List<ClientBlueprintRequirement> requirements = new ArrayList<ClientBlueprintRequirement>();
		for (String key : properties.stringPropertyNames()) {
			if (key.startsWith(prefix)) {
				requirements.add(new ClientBlueprintUpdateSite(URI.create(properties.getProperty(key).trim())));
			}
		}
		return requirements;
	}

	/**
	 * Appends a dated line, the pattern formatted with MessageFormat, to the client's audit log.
	 */
	public void logToAudit(String pattern, Object... args) {
		try (PrintWriter writer = new PrintWriter(new FileWriter(PulseClientPaths.getAuditLog(), true))) {
			writer.println(new Date() + " [" + getPrimaryID() + "] " + MessageFormat.format(pattern, args)); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (IOException e) {
			Logger.getLogger(ClientBlueprint.class.getName()).log(Level.WARNING, "Could not write the audit log", e); //$NON-NLS-1$
		}
	}
}
