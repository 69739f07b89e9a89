package com.privavik.pulse2.common.ui;

import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.client.targetcfg.ui.PulseActivator;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.io.IOException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;

/**
 * The common UI state of the Pulse client: its preference store and its images. A plain class in
 * this bundle, whose activator is PulseActivator: the store is PulseActivator's, so its first read
 * also runs this bundle's preference initializers.
 */
public class CommonUIActivator {

	private static CommonUIActivator instance;

	public static synchronized CommonUIActivator getDefault() {
		if (instance == null)
			instance = new CommonUIActivator();
		return instance;
	}

	public IPreferenceStore getPreferenceStore() {
		return PulseActivator.getDefault().getPreferenceStore();
	}

	public void savePluginPreferences() {
		try {
			((IPersistentPreferenceStore) getPreferenceStore()).save();
		} catch (IOException e) {
			Logger.getLogger(CommonUIActivator.class.getName()).log(Level.WARNING, "Could not save preferences", e); //$NON-NLS-1$
		}
	}

	/**
	 * The image whose URL the scope holds under the key; a blank placeholder when it holds none.
	 */
	public static Image getImage(PropertyScope scope, String key) {
		String url = PropertyServices.getStringProperty(key, scope);
		try {
			if (url != null)
				return PulseActivator.getImage(key, ImageDescriptor.createFromURL(new URL(url)));
		} catch (IOException e) {
			Logger.getLogger(CommonUIActivator.class.getName()).log(Level.WARNING, "Bad image URL " + url, e); //$NON-NLS-1$
		}
		return PulseActivator.getImage(key, ImageDescriptor.createFromImageData(
				new ImageData(48, 48, 1, new PaletteData(new RGB[] { new RGB(255, 255, 255) }))));
	}
}
