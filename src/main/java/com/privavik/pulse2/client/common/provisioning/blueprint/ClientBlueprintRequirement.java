package com.privavik.pulse2.client.common.provisioning.blueprint;

/**
 * Something a blueprint requires of the installation.
 */
public interface ClientBlueprintRequirement {
}
