package com.privavik.pulse2.client.targetcfg.ui.jobs;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Handler that schedules a job to manage the profile in Pulse Explorer
 * once the connection and integrity checks pass.
 */
public class ManageProfileHandler extends AbstractTargetCfgHandler {
	
	protected Shell shell;


	@Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // Throws ExecutionException when there is no active workbench window.
        shell = HandlerUtil.getActiveWorkbenchWindowChecked(event).getShell();
        
        // When validation fails, no job is scheduled.
        if (!validateConnectionAndIntegrity(shell, "Manage in Pulse Explorer..."))
        	return null;
        
        ManageProfileJob mpj = new ManageProfileJob();
        mpj.setUser(true);
        mpj.schedule();
        	
        return null;
    }
}
