/*
 * Builds a title-area dialog that shows a status message as its error text and fills server URL,
 * HTTP proxy host and proxy port fields from PulseServices. On OK it writes the edited values back
 * through PulseServices, unless the optional Work offline box is ticked. A value that does not
 * parse keeps the dialog open with an error message instead of closing it. After the dialog
 * returns, callers read isWorkOffline() to learn which choice was made.
 */
package com.privavik.pulse2.common.http.wizard.ui;

import com.privavik.pulse2.client.launcher.ui.product.LauncherImageSupplier;
import com.privavik.pulse2.client.services.PulseServices;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The Communications Wizard: shows why the server could not be reached and lets the user set the
 * server URL and HTTP proxy, or choose to work offline.
 */
public class CommWizardDialog extends TitleAreaDialog {

	private final LauncherImageSupplier images;

	/**
	 * Its message becomes the dialog's error text when the area is built, so it must not be null.
	 */
	private final IStatus status;

	/**
	 * When false, no check box is created and workOfflineButton stays null, which okPressed treats
	 * as not working offline.
	 */
	private final boolean allowWorkOffline;

	private Text serverText;

	private Text proxyHostText;

	private Text proxyPortText;

	private Button workOfflineButton;

	/**
	 * Set only in okPressed, so it stays false when the dialog is cancelled.
	 */
	private boolean workOffline;

	public CommWizardDialog(Shell shell, LauncherImageSupplier images, IStatus status, boolean allowWorkOffline) {
		super(shell);
		this.images = images;
		this.status = status;
		this.allowWorkOffline = allowWorkOffline;
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Pulse Communications Wizard"); //$NON-NLS-1$
	}

	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		setTitle("Connect to the Pulse server"); //$NON-NLS-1$
		setErrorMessage(status.getMessage());
		setTitleImage(images.getWizardImage());
		Composite c = new Composite(composite, SWT.NONE);
		c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		c.setLayout(new GridLayout(2, false));
		PulseServices services = PulseServices.getInstance();
		serverText = createField(c, "Server URL:", String.valueOf(services.getServerURL())); //$NON-NLS-1$
		proxyHostText = createField(c, "HTTP proxy host:", services.getProxyHost() == null ? "" : services.getProxyHost()); //$NON-NLS-1$ //$NON-NLS-2$
		// A negative proxy port shows as an empty field, and okPressed maps an empty field back to
		// -1.
		proxyPortText = createField(c, "HTTP proxy port:", services.getProxyPort() < 0 ? "" : Integer.toString(services.getProxyPort())); //$NON-NLS-1$ //$NON-NLS-2$
		if (allowWorkOffline) {
			workOfflineButton = new Button(c, SWT.CHECK);
			workOfflineButton.setText("Work offline"); //$NON-NLS-1$
		}
		return composite;
	}

	private Text createField(Composite parent, String label, String value) {
		new Label(parent, SWT.NONE).setText(label);
		Text text = new Text(parent, SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		text.setText(value);
		return text;
	}

	protected void okPressed() {
		// The check box is read before super.okPressed closes the dialog and disposes its widgets.
		workOffline = workOfflineButton != null && workOfflineButton.getSelection();
		if (!workOffline) {
			try {
				// The port is trimmed before parsing, so " 8080 " gives 8080 and a blank field
				// gives -1, while "80a" throws NumberFormatException and lands in the catch below.
				String port = proxyPortText.getText().trim();
				PulseServices.getInstance().setServerURL(new URL(serverText.getText().trim()));
				PulseServices.getInstance().setProxy(proxyHostText.getText(), port.length() == 0 ? -1 : Integer.parseInt(port));
			} catch (MalformedURLException | NumberFormatException e) {
				// Returning without calling super.okPressed keeps the dialog open so the user can
				// correct the field.
				setErrorMessage("Invalid setting: " + e.getMessage()); //$NON-NLS-1$
				return;
			}
		}
		super.okPressed();
	}

	public boolean isWorkOffline() {
		return workOffline;
	}
}
