package com.privavik.pulse2.client.common.provisioning.blueprint;

import java.net.URI;

/**
 * An update site that a blueprint requires. Two sites with the same URI are equal.
 */
public class ClientBlueprintUpdateSite implements ClientBlueprintRequirement {

	private final URI updateSiteURI;

	public ClientBlueprintUpdateSite(URI updateSiteURI) {
		this.updateSiteURI = updateSiteURI;
	}

	public URI getUpdateSiteURI() {
		return updateSiteURI;
	}

	public boolean equals(Object other) {
		return other instanceof ClientBlueprintUpdateSite
				&& updateSiteURI.equals(((ClientBlueprintUpdateSite) other).updateSiteURI);
	}

	public int hashCode() {
		return updateSiteURI.hashCode();
	}
}
