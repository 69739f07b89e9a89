/*
 * Notice shown when access has run out. It states that the profile will be shut down once the
 * dialog is cleared, then lists the expiry date, the reason and any details, and repeats the
 * benefits list and the portal link. As in the warning dialog, each title and body string reads
 * the edition label property from the supplied scope, with a built-in fallback. This dialog only
 * shows text and closes; the job that opens it closes the workbench after open returns.
 */
package com.privavik.pulse2.client.targetcfg.ui.dialogs;

import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.properties.PropertyScope;

import org.eclipse.swt.widgets.Shell;

/**
 * A dialog showing whenever Pulse determines that a synchronized target
 * configuration is enabled for shared development teams but our access has
 * expired.
 */
public class FreelanceProfileEnablementExpiredDialog extends FreelanceProfileEnablementDialog {

	/**
	 * Expiry date as display text, shown verbatim in bold.
	 */
	private String dateString;

	private String reason;

	private PropertyScope scope;

	/**
	 * Optional extra text from the server. It may be null or empty, and in that case its bullet is
	 * left out.
	 */
	private String details;
	
	public FreelanceProfileEnablementExpiredDialog(Shell shell, String dateString, String reason, String details, PropertyScope scope) {
		super(shell);
		this.dateString = dateString;
		this.reason = reason;
		this.details = details;
		this.scope = scope;
	}
	
	protected void configureShell(Shell shell) {
		// Called while the shell is being created, after the constructor has set scope.
		super.configureShell(shell);
		String freelanceName = PropertyServices.getStringProperty("com.privavik.pulse.client.freelance.label", scope, "Freelance Team Edition");
		shell.setText(freelanceName + " Expired");
	}

	protected String getDialogTitle() {
		String freelanceName = PropertyServices.getStringProperty("com.privavik.pulse.client.freelance.label", scope, "Freelance Team Edition");
		// The header title here is the label followed by Expired, which matches the window title
		// set in configureShell.
		return freelanceName + " Expired";
	}
	
	protected String getDialogMessage() {
		String freelanceName = PropertyServices.getStringProperty("com.privavik.pulse.client.freelance.label", scope, "Freelance Team Edition");
		return freelanceName + " access is required to use this profile.";
	}
	
	protected String determineMessage() {
	 	String freelanceName = PropertyServices.getStringProperty("com.privavik.pulse.client.freelance.label", scope, "Freelance Team Edition");
	 	// Builds the markup in the same form-element structure as the warning dialog, with an
	 	// extra paragraph about the shutdown before the bullets.
	 	StringBuffer sb = new StringBuffer("<form>");
	 	sb.append("<p><b>This profile requires ");
	 	sb.append(freelanceName);
	 	sb.append(" and your access has expired:</b></p>");
	 	sb.append("<p>Until you re-enable ");
	 	sb.append(freelanceName);
	 	sb.append(" access for your account, ");
	 	// The shutdown described here is done by CheckFreelanceJob, which closes the workbench as
	 	// soon as this dialog's open call returns.
	 	sb.append("this profile will be shutdown after clearing this dialog.</p>");
 		sb.append("<li bindent=\"10\">");
 		sb.append("Expired on: <b>");
 		sb.append(dateString);
 		sb.append("</b></li>");
 		sb.append("<li bindent=\"10\">");
 		sb.append("Reason: <b>");
 		sb.append(reason);
 		sb.append("</b></li>");
 		// The details bullet appears only when details is non-null and non-empty; otherwise the
 		// list ends after the Reason bullet.
 		if (details != null && details.length() > 0) {
	 		sb.append("<li bindent=\"10\">");
	 		sb.append("Reason details: <b>");
	 		sb.append(details);
	 		sb.append("</b></li>");
 		}
	 	// From this point the benefits section and portal link are the same as in the warning
	 	// dialog.
	 	sb.append("<p><b>Pulse ");
	 	sb.append(freelanceName);
	 	sb.append(" gives you:</b></p>");
 		sb.append("<li bindent=\"10\">");
 		sb.append("Share profiles and customizations");
 		sb.append("</li>");
 		sb.append("<li bindent=\"10\">");
 		sb.append("Share workspace settings with individuals and groups");
 		sb.append("</li>");
 		sb.append("<li bindent=\"10\">");
 		sb.append("Enable workspace project consistency across teams");
 		sb.append("</li>");
 		sb.append("<li bindent=\"10\">");
 		sb.append("All this for $6 per month, $60 per year (best value)");
 		sb.append("</li>");
 		sb.append("<li bindent=\"10\">");
 		sb.append("Visit the <a href=\"");
 		// The URL and link label are read without a default, so what they show depends entirely on
 		// the scope's properties.
 		sb.append(PropertyServices.getStringProperty("com.privavik.pulse.common.portal.freelance.url", scope));
 		sb.append("\">");
 		sb.append(PropertyServices.getStringProperty("com.privavik.pulse.common.portal.freelance.label", scope));
 		sb.append("</a> to learn more or to purchase");
 		sb.append("</li>");
	 	sb.append("</form>");
	 	return sb.toString();
	}
}
