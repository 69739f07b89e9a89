package com.privavik.pulse.client.common.shortcut;

/**
 * The shared shortcut services; getDefault() creates them on first use.
 */
public class ShortcutServices {

	private static ShortcutServices instance;

	public static synchronized ShortcutServices getDefault() {
		if (instance == null)
			instance = new ShortcutServices();
		return instance;
	}
}
