package com.privavik.pulse2.client.common.provisioning.blueprint;

/**
 * Where a requirement of a blueprint applies. A blueprint file names its requirements under the
 * lower-case scope, for example installation.updatesite.1=URI.
 */
public enum ClientBlueprintRequirementScope {
	INSTALLATION, WORKSPACE
}
