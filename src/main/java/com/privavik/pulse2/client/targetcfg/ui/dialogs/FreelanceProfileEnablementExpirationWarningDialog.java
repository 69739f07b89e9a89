/*
 * Notice shown before access runs out. It lists the expiry time and the reason it is given in a
 * bullet list, then a fixed list of benefits and a link to a portal page. Each visible string that
 * names the edition reads the same label property from the stored scope and falls back to a
 * built-in name when the property is unset, so the window title, header and body agree. The caller
 * supplies the expiry time already formatted.
 */
package com.privavik.pulse2.client.targetcfg.ui.dialogs;

import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.properties.PropertyScope;

import org.eclipse.swt.widgets.Shell;

/**
 * A dialog showing whenever Pulse determines that a synchronized target
 * configuration is enabled for shared development teams but we are near the
 * expiration date.
 */
public class FreelanceProfileEnablementExpirationWarningDialog extends FreelanceProfileEnablementDialog {

	/**
	 * Expiry time as display text, shown as given; this class does not call getDateString.
	 */
	private String dateString;

	private String reason;

	/**
	 * Scope used for every property lookup in this dialog; CheckFreelanceJob passes the
	 * blueprint's property scope.
	 */
	private PropertyScope scope;
	
	public FreelanceProfileEnablementExpirationWarningDialog(Shell shell, String dateString, String reason, PropertyScope scope) {
		super(shell);
		this.dateString = dateString;
		this.reason = reason;
		this.scope = scope;
	}
	
	protected void configureShell(Shell shell) {
		// Called when the shell is created at open time, which is after the constructor has stored
		// scope, so the lookup below can use it.
		super.configureShell(shell);
		String freelanceName = PropertyServices.getStringProperty("com.privavik.pulse.client.freelance.label", scope, "Freelance Team Edition");
		shell.setText(freelanceName + " Expiration Warning");
	}

	protected String getDialogTitle() {
		String freelanceName = PropertyServices.getStringProperty("com.privavik.pulse.client.freelance.label", scope, "Freelance Team Edition");
		return "Your " + freelanceName + " Access Will Expire";
	}
	
	protected String getDialogMessage() {
		String freelanceName = PropertyServices.getStringProperty("com.privavik.pulse.client.freelance.label", scope, "Freelance Team Edition");
		return "Renew your " + freelanceName + " access to avoid interruption of usage.";
	}
	
	/**
	 * Called once from createDialogArea. The label is looked up again here rather than cached, so
	 * each hook stays independent of the others.
	 */
	protected String determineMessage() {
	 	String freelanceName = PropertyServices.getStringProperty("com.privavik.pulse.client.freelance.label", scope, "Freelance Team Edition");
	 	// Builds form markup: p elements become paragraphs, and li elements with bindent 10 become
	 	// indented bullets.
	 	StringBuffer sb = new StringBuffer("<form>");
	 	sb.append("<p><b>This profile requires ");
	 	sb.append(freelanceName);
	 	sb.append(" access and your access will expire soon:</b></p>");
 		sb.append("<li bindent=\"10\">");
 		sb.append("Expiration time: <b>");
 		sb.append(dateString);
 		sb.append("</b></li>");
 		sb.append("<li bindent=\"10\">");
 		sb.append("Reason: <b>");
 		// The reason is placed in bold exactly as received from the caller.
 		sb.append(reason);
 		sb.append("</b></li>");
	 	// The second section lists fixed benefit lines, the same ones the expired dialog shows.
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
 		// The portal URL and the link text are read with no default value, unlike the edition
 		// label.
 		sb.append(PropertyServices.getStringProperty("com.privavik.pulse.common.portal.freelance.url", scope));
 		sb.append("\">");
 		sb.append(PropertyServices.getStringProperty("com.privavik.pulse.common.portal.freelance.label", scope));
 		sb.append("</a> to learn more or to purchase");
 		sb.append("</li>");
	 	sb.append("</form>");
	 	// The result must stay well-formed markup, because the form text parses it when
	 	// createDialogArea sets it.
	 	return sb.toString();
	}
}
