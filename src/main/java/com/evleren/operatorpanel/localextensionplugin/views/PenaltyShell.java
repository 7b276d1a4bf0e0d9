/*
 * Builds a small modal dialog that edits a queue member's penalty. The dialog has a digits-only
 * field that starts with the member's current penalty, plus a button. Pressing Enter in the field
 * or clicking the button both run commit. commit parses the text and sends the penalty, with the
 * member's queue name and location, through the queue's profile. Only after that does it close the
 * shell. open must run first, because commit uses the shell and the field that open creates.
 */
package com.evleren.operatorpanel.localextensionplugin.views;

import com.evleren.operatorpanel.connectioncoreplugin.model.QueueMember;
import com.evleren.operatorpanel.connectioncoreplugin.model.Utilities;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Modal dialog that edits one queue member's penalty and sends the new value through the queue's
 * profile.
 */
public class PenaltyShell {

	private Shell shell;
	private QueueMember member;
	private Text penaltyText;
	
	public PenaltyShell(QueueMember member)
	{
		// The member is kept for commit, which reads its queue, that queue's profile and its
		// location when the penalty is sent.
		this.member = member;
	}
	
	public void open()
	{
		GridLayout shellLayout = new GridLayout();
		shellLayout.numColumns = 2;
		
		GridData penaltyTextData = new GridData();
		penaltyTextData.widthHint = 100;

		shell = new Shell (Display.getDefault(), SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
		shell.setLayout(shellLayout);
		shell.setText(Messages.LocalExtensionView_penalty_label);

		penaltyText = new Text(shell, SWT.BORDER);
		penaltyText.setLayoutData(penaltyTextData);
		// Shown fully selected, so typing replaces the current penalty.
		penaltyText.setText(String.valueOf(member.getPenalty()));
		penaltyText.selectAll();
		// Only digits get into the field.
		penaltyText.addVerifyListener(new VerifyListener() {
			@Override
			public void verifyText(VerifyEvent e) 
			{
				// A deletion arrives as empty text, which isNumeric accepts, so backspace still
				// works. A typed minus sign is refused, so the field cannot hold a negative
				// penalty.
				e.doit = Utilities.isNumeric(e.text);
			}
		});
		penaltyText.addKeyListener(new KeyAdapter() {
			
			@Override
			public void keyPressed(KeyEvent event) 
			{
				// Enter in the field commits just as the button does.
				if (event.keyCode == SWT.CR || event.keyCode == SWT.LF)
					commit();
			}
		});
		
		Button setButton = new Button(shell, SWT.PUSH);
		setButton.setLayoutData(new GridData());
		setButton.setText(Messages.LocalExtensionView_set_penalty_label);
		setButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent event) 
			{
				commit();
			}
		});
		
		shell.pack();
		shell.open();
		penaltyText.setFocus();
	}
	
	/**
	 * Blank input, or a value too large for an int, does nothing and leaves the dialog open.
	 */
	private void commit()
	{
		String penalty = penaltyText.getText().trim();
		if (!penalty.equals(""))
		{
			try {
				// The action is sent before the shell closes; if parsing throws, neither step
				// happens.
				member.getQueue().getProfile().setQueueMemberPenaltyAction(member.getQueue().getName(), member.getLocation(), Integer.parseInt(penalty));
				shell.close();
			} catch (NumberFormatException e) {
			}
		}
	}
}
