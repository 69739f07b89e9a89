package com.privavik.pulse2.client.common.provisioning;

/**
 * Where a blueprint is read from: the local copy only, or the Pulse server when it can be reached.
 */
public enum ClientBlueprintFreshness {
	CLIENTONLY, SERVERPREFERRED
}
