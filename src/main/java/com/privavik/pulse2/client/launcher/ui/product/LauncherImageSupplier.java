/*
 * Wraps a property scope so that the launcher's wizard image is resolved through CommonUIActivator
 * under one fixed key.
 */
package com.privavik.pulse2.client.launcher.ui.product;

import com.privavik.pulse2.common.ui.CommonUIActivator;
import com.privavik.pulse2.model.properties.PropertyScope;

import org.eclipse.swt.graphics.Image;

/**
 * Supplies the launcher's images named in a property scope.
 */
public class LauncherImageSupplier {

	private final PropertyScope scope;

	public LauncherImageSupplier(PropertyScope scope) {
		this.scope = scope;
	}

	public Image getWizardImage() {
		return CommonUIActivator.getImage(scope, "com.privavik.pulse.launcher.image.wizard"); //$NON-NLS-1$
	}
}
