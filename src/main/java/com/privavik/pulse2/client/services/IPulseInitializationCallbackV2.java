package com.privavik.pulse2.client.services;

import org.eclipse.core.runtime.IStatus;

/**
 * A callback that can show the Communications Wizard when the server cannot be reached.
 */
public interface IPulseInitializationCallbackV2 extends IPulseInitializationCallback {

	enum WizardResult {
		USER_CANCELLED, CONNECT_FAILURE, CONNECT_SUCCESS
	}

	WizardResult presentConnectionWizardToUser(IStatus status);

	boolean shouldUseLastKnownGoodConnectionSettings();
}
