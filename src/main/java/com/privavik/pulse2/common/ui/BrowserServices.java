/*
 * A hyperlink listener that turns the activated link's href into a URL and opens it in the
 * workbench's external browser, logging a warning instead of throwing when that fails.
 */
package com.privavik.pulse2.common.ui;

import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;

/**
 * Opens an activated link's URL in the workbench's external browser.
 */
public class BrowserServices extends HyperlinkAdapter {

	@Override
	public void linkActivated(HyperlinkEvent e) {
		try {
			// String.valueOf turns a null href into the text "null", which has no protocol, so the
			// URL constructor rejects it and the catch below handles it like any other failure.
			PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(new URL(String.valueOf(e.getHref())));
		} catch (Exception ex) {
			Logger.getLogger(BrowserServices.class.getName()).log(Level.WARNING, "Could not open " + e.getHref(), ex); //$NON-NLS-1$
		}
	}
}
