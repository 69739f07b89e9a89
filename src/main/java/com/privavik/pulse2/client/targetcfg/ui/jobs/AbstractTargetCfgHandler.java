/*
 * Gives command handlers a check to run before a feature that needs the server. When the client is
 * offline, the check validates this installation's blueprint and then tries to reconnect in
 * escalating steps inside a progress dialog, warning the user and returning false on failure. The
 * steps are a silent validation, a proxy-settings refresh with a retry, and finally an optional
 * Communications Wizard driven by the inner callback class. Subclasses can let the check pass
 * while still offline by overriding canContinueOffline.
 */
package com.privavik.pulse2.client.targetcfg.ui.jobs;

import com.privavik.pulse2.client.common.provisioning.ClientBlueprintFreshness;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.launcher.ui.product.LauncherImageSupplier;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.client.services.IPulseClientWaitCallback;
import com.privavik.pulse2.client.services.IPulseInitializationCallback;
import com.privavik.pulse2.client.services.IPulseInitializationCallbackV2;
import com.privavik.pulse2.client.services.PulseServices;
import com.privavik.pulse2.client.targetcfg.ui.preferences.ProxySynchronizer;
import com.privavik.pulse2.common.http.wizard.ui.CommWizardDialog;
import com.privavik.pulse2.model.properties.PropertyScope;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

public abstract class AbstractTargetCfgHandler extends AbstractHandler {
	
    protected boolean validateConnectionAndIntegrity(Shell shell, String feature_name)
    {
        if (!PulseServices.getInstance().isOnline()) {  // offline, so check the integrity and connection
            // A one-element array carries the outcome out of the anonymous runnable, whose
            // captured locals cannot be assigned; it stays false unless a step sets it.
            final boolean[] result = new boolean[1];
            final ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
            try {
                // With fork false and no cancel button, the runnable executes on the UI thread,
                // which is what lets it open MessageDialogs on the shell directly.
                dialog.run(false, false, new IRunnableWithProgress() {
                    public void run(IProgressMonitor monitor) {
                        SubMonitor sub = SubMonitor.convert(monitor);
                        // Of the 150 ticks, the blueprint lookup and the worked call after it take
                        // 5 each, the first validation 90 and the proxy refresh 50.
                        sub.beginTask("Validating system and server connection...", 100+50);
                        
                        PropertyScope propertyScope = new SystemOverrideScope();
                        
                        try {
                            // A blueprint without a profile, or a CoreException from this lookup,
                            // ends the check with a warning and a false result before any
                            // connection attempt.
                            ClientBlueprint my_blueprint = ClientBlueprintServices.getThisBlueprint(
                                    ClientBlueprintFreshness.CLIENTONLY, sub.newChild(5));
                            if (my_blueprint.getProfile() == null) {
                                MessageDialog.openWarning(shell, "Configuration Integrity Error", 
                                        feature_name+" could not validate the system configuration.  Your installation appears to be misconfigured due to a missing corresponding profile.");
                                result[0] = false;
                                return;
                            }
                            
                            // This scope later supplies the wizard prompt's title and message and
                            // the wizard's image supplier.
                            propertyScope = my_blueprint.getPropertyScope();
                            sub.worked(5);
                        } catch (CoreException e1) {
                            // the client installation has no active profile, so report a warning
                            MessageDialog.openWarning(shell, "Configuration Integrity Error", 
                                    feature_name+" could not validate the system configuration.  Your installation appears to be misconfigured due to a missing active profile definition.");
                            result[0] = false;
                            return;
                        }

                        SubMonitor child = sub.newChild(90);
                        
                        // This callback asks for validation, accepts any fallback URL and supplies
                        // no wait callback; the same instance serves the retry after the proxy
                        // refresh, so both attempts report to the same 90-tick child monitor.
                        IPulseInitializationCallback callback = new IPulseInitializationCallback() {
                            @Override
                            public IProgressMonitor getMonitor() {
                                return child;
                            }
                            @Override
                            public boolean shouldValidateServerConnection() {
                                return true;
                            }
                            @Override
                            @Deprecated
                            public boolean hasNewProxySettings(IStatus status) {
                                return false;
                            }
                            @Override
                            public boolean isFallbackURLOK(URL fallback_url, IStatus status) {
                                return true;
                            }
                            @Override
                            public IPulseClientWaitCallback getWaitCallback() {
                                return null;
                            }
                        };
                        PulseServices.getInstance().validateServerConnection(callback);
                        
                        // still offline: refresh the proxy settings and validate again,
                        // without prompting the user
                        if (!PulseServices.getInstance().isOnline()) {
                            // Reached only while still offline, so the 50 proxy ticks are spent
                            // only when the first attempt fails.
                            ProxySynchronizer.updatePulseConnectionSettings(sub.newChild(50));
                            PulseServices.getInstance().validateServerConnection(callback);
                        }

                        // still offline: ask the user whether to open the Communications Wizard
                        // to fix the connection
                        if (!PulseServices.getInstance().isOnline()) {
                            String header = PropertyServices.getProperty(
                                    "com.privavik.pulse.client.targetcfg.show.commwizard.dialog.title", propertyScope, 
                                    "Open Communications Wizard");
                            String msg = PropertyServices.getProperty(
                                    "com.privavik.pulse.client.targetcfg.show.commwizard.dialog.content", propertyScope, 
                                    "Would you like to open the Pulse Communications Wizard?");
                            
                            // Declining leaves the client offline, so the outcome then rests on
                            // canContinueOffline alone.
                            if (MessageDialog.openConfirm(shell, header, msg)) {
                                PulseServices.getInstance().validateServerConnection(
                                        new TargetCfgInitializationCallback(shell, sub.newChild(90), propertyScope));
                            }
                        }
                        
                        // canContinueOffline is consulted only when every attempt has left the
                        // client offline; a subclass returning true turns that into success
                        // without a connection.
                        if (PulseServices.getInstance().isOnline() || (canContinueOffline())) {
                            result[0] = true;
                        } else {
                            MessageDialog.openWarning(shell, "Requires Server Connection", 
                                    feature_name+" requires a network connection in order to connect to the server.  " +
                                            "Try this again after network connectivity has been restored.");
                            result[0] = false;
                        }
                    }
                });
            } catch (InvocationTargetException e) {
                // A failure thrown inside the runnable is rethrown unchecked, so callers see it as
                // a RuntimeException rather than as a false result.
                throw new RuntimeException(e);
            } catch (InterruptedException e) {
            }
            
            // Also reached after an InterruptedException, which leaves result[0] at false.
            return result[0];
        } else {
            // Already online: no dialog is shown and the feature may proceed.
            return true;
        }
    }
    
    /**
     * Subclasses can override.  Should a user be allowed to continue offline, without
     * server connectivity?
     * 
     * By default users are not allowed to continue offline.
     */
    protected boolean canContinueOffline() {
        return false;
    }
    
    /**
     * Callback for the user-approved attempt: unlike the first one, it implements the V2 interface
     * and opens a CommWizardDialog when asked, mapping the user's choice to a WizardResult.
     */
    private class TargetCfgInitializationCallback implements IPulseInitializationCallbackV2 {
        final IProgressMonitor child;
        final Shell shell;
        final PropertyScope scope;
        
        public TargetCfgInitializationCallback(Shell shell, SubMonitor progress_monitor,
                PropertyScope scope) 
        {
            // Takes a further 90-tick child of the monitor passed in, which is itself a 90-tick
            // child of the dialog's SubMonitor.
            child = progress_monitor.newChild(90);
            this.shell = shell;
            this.scope = scope;
        }

        @Override
        public IProgressMonitor getMonitor() {
            return child;
        }

        @Override
        public boolean shouldValidateServerConnection() {
            return true;
        }
        
        public boolean shouldExitOnConnectionWizardCancellation() {
            return false;
        }
        
        @Override
        @Deprecated
        public boolean hasNewProxySettings(IStatus status) {
            return false;
        }
        
        @Override
        public boolean isFallbackURLOK(URL fallback_url, IStatus status) {
            return true;
        }

        @Override
        public IPulseClientWaitCallback getWaitCallback() {
            return null;
        }
        
        @Override
        public WizardResult presentConnectionWizardToUser(IStatus status) {
            // Images come from a LauncherImageSupplier built on the blueprint's property scope,
            // and the wizard receives the status of the failed connection.
            CommWizardDialog dialog = new CommWizardDialog(shell, new LauncherImageSupplier(scope), status, true);
            if (dialog.open() == Dialog.CANCEL) {
                return IPulseInitializationCallbackV2.WizardResult.USER_CANCELLED;
            } else {
                // Choosing to work offline is reported as CONNECT_FAILURE rather than
                // USER_CANCELLED, which keeps it apart from cancelling the wizard.
                if (dialog.isWorkOffline()) {
                    return IPulseInitializationCallbackV2.WizardResult.CONNECT_FAILURE;
                } else {
                    return IPulseInitializationCallbackV2.WizardResult.CONNECT_SUCCESS;
                }
            }
        }

        @Override
        public boolean shouldUseLastKnownGoodConnectionSettings() {
            return true;
        }
        
        public boolean preShowCommunicationsWizard() {
            return false;
        }
    }
}
