package com.privavik.pulse2.client.installer.ui.application;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;

/**
 * Prepares this installation's local provisioning state without calling the server: the
 * blueprint.properties that the installer left in the install folder of the running profile
 * becomes the local blueprint copy when the copy is missing or older.
 */
public class PulseApplicationProvisioner {

	public void initialize(IProgressMonitor monitor) throws IOException {
		IProfile profile = ((IProfileRegistry) P2Provider.service(IProfileRegistry.class)).getProfile(IProfileRegistry.SELF);
		if (profile == null)
			throw new IOException("No running profile"); //$NON-NLS-1$
		File installed = new File(profile.getProperty(IProfile.PROP_INSTALL_FOLDER), "blueprint.properties"); //$NON-NLS-1$
		File local = PulseClientPaths.getBlueprintFile();
		if (installed.exists() && (!local.exists() || installed.lastModified() > local.lastModified()))
			Files.copy(installed.toPath(), local.toPath(), StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.COPY_ATTRIBUTES);
	}
}
