/*
 * Base dialog for the profile access notices. Subclasses supply the header title, the header
 * message and a form-markup body through three abstract hooks, which createDialogArea calls while
 * the dialog is being built. The body sits under the header in a bordered, scrollable form-text
 * widget, and its hyperlink events go to a BrowserServices listener. The only button is Close, and
 * it is handled as a cancel.
 */
package com.privavik.pulse2.client.targetcfg.ui.dialogs;

import com.privavik.pulse2.common.ui.BrowserServices;
import com.privavik.pulse2.common.ui.CommonUIActivator;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.text.DateFormat;
import java.util.Date;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.ScrolledFormText;

/**
 * A dialog showing whenever Pulse determines that a synchronized target
 * configuration is enabled for shared development teams but our customer does
 * not have an active Freelance Team Edition license.
 */
public abstract class FreelanceProfileEnablementDialog extends TitleAreaDialog {
	
	/**
	 * Long-date, long-time format for the default locale. It is built once per dialog and used
	 * only by getDateString.
	 */
	private DateFormat format;
	
	public FreelanceProfileEnablementDialog(Shell shell) {
		super(shell);
		// Adds the standard trim, so the window gets a title bar, can be resized and has the
		// close, minimize and maximize controls.
		setShellStyle(getShellStyle() | SWT.SHELL_TRIM);
		this.format = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		// Close is the only button and the default one, so pressing Enter dismisses the dialog.
		createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, true);
	}
	
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		setTitle(getDialogTitle());
		setMessage(getDialogMessage());
		// The header image is looked up by key in the system override scope, not in a profile
		// scope.
		setTitleImage(CommonUIActivator.getImage(new SystemOverrideScope(), "com.privavik.pulse.explorer.image.freelance.logo"));
		Composite c = new Composite(composite, SWT.NONE);
		c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout layout = new GridLayout(1, false);
		layout.verticalSpacing = 8;
		layout.marginHeight = 8;
		layout.marginWidth = 8;
		c.setLayout(layout);

		// The third argument makes the scrolled widget create its own inner FormText, which
		// getFormText returns in the lines below.
		ScrolledFormText freelanceMessageWidget = new ScrolledFormText(c, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL, true);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Asks for about 220 pixels of body height; longer text scrolls inside the widget instead
		// of growing the dialog.
		gd.heightHint = 220;
		freelanceMessageWidget.getFormText().marginHeight = 4;
		freelanceMessageWidget.getFormText().marginWidth = 8;
	 	freelanceMessageWidget.setLayoutData(gd);
	 	Color color = new Color(freelanceMessageWidget.getDisplay(), 255, 255, 255);
	 	freelanceMessageWidget.setBackground(color);
	 	// The hook's string is parsed as form markup, so it must be wrapped in a form element, as
	 	// both subclasses do.
	 	freelanceMessageWidget.setText(determineMessage());
	 	
	 	freelanceMessageWidget.getFormText().addHyperlinkListener(new BrowserServices());
		
		return composite;
	}
	
	abstract protected String determineMessage();
	
	abstract protected String getDialogTitle();
	
	abstract protected String getDialogMessage();
	
	protected String getDateString(Date date) {
		return format.format(date);
	}
	
	protected void buttonPressed(final int buttonId) {
		if (IDialogConstants.CLOSE_ID == buttonId) {
			// Close ends the dialog through cancelPressed, so open returns CANCEL. Any other id
			// keeps the default handling.
			cancelPressed();
		} else {
			super.buttonPressed(buttonId);
		}
	}	
	
	protected Point getInitialSize() {
		// Fixed starting size of 450 by 450 pixels, whatever the content.
		return new Point(450, 450); 
	}	
}
