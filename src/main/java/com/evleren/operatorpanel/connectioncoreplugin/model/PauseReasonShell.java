/*
 * Shows a small modal shell with a read-only list of the profile's pause reasons and a button that
 * sends the chosen reason for every given queue member and then closes the shell. open builds and
 * shows the shell and returns at once; commit runs later from the button's listener and uses the
 * fields that open set. A single paused flag, given at construction, decides for the whole set
 * whether members are paused with the reason or only get a new reason.
 */
package com.evleren.operatorpanel.connectioncoreplugin.model;

import com.evleren.operatorpanel.localextensionplugin.views.Messages;

import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Modal dialog that picks one of the profile's pause reasons for a set of queue members. Members
 * that are not paused yet are paused with it; members that are paused already only get the new
 * reason.
 */
public class PauseReasonShell {

	private Shell shell;
	private Profile profile;
	private Set<QueueMember> members;
	private boolean paused;
	private Combo reasonCombo;
	
	public PauseReasonShell(Profile profile, Set<QueueMember> members, boolean paused)
	{
		this.profile = profile;
		this.members = members;
		this.paused = paused;
	}
	
	public void open()
	{
		GridLayout shellLayout = new GridLayout();
		shellLayout.numColumns = 2;

		shell = new Shell (Display.getDefault(), SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
		shell.setLayout(shellLayout);
		shell.setText(Messages.LocalExtensionView_set_pause_reason_label);

		reasonCombo = new Combo(shell, SWT.READ_ONLY);
		// The reasons are copied when the shell opens, so reasons the server adds later do not
		// appear in the list.
		reasonCombo.setItems(profile.getPauseReasons().toArray(new String[0]));
		// Preselects the first reason so commit has text even if the user changes nothing.
		reasonCombo.select(0);
		
		Button setButton = new Button(shell, SWT.PUSH);
		setButton.setText(Messages.LocalExtensionSingleCallBox_set_label);
		setButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent event) 
			{
				commit();
			}
		});
		
		shell.pack();
		shell.open();
		reasonCombo.setFocus();
	}
	
	private void commit()
	{
		String reason = reasonCombo.getText();
		for (QueueMember m : members)
		{
			if (paused)
				profile.setQueueMemberPauseReasonAction(m.getQueue().getName(), m.getLocation(), reason);
			else
				profile.pauseUnpauseQueueMemberAction(m.getQueue().getName(), m.getLocation(), m.getExtension(), reason);
		}
		shell.close();
	}
}
