/*
 * Shows a modal dialog for changing one extension's agent login penalty in one queue. The
 * constructor only stores the queue and the extension. open() builds a two-column shell that holds
 * a text field, prefilled with the current penalty, and a set button. Pressing Enter in the field
 * or clicking the button both call commit(), which trims and parses the text and passes the value
 * to the extension's profile. commit() uses the shell and the text field that open() creates, so
 * open() must run first.
 */
package com.evleren.operatorpanel.localextensionplugin.views;

import com.evleren.operatorpanel.connectioncoreplugin.model.Extension;
import com.evleren.operatorpanel.connectioncoreplugin.model.Queue;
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

public class LoginPenaltyShell {

	private Shell shell;
	private Queue queue;
	private Extension extension;
	private Text penaltyText;
	
	public LoginPenaltyShell(Queue queue, Extension extension)
	{
		this.queue = queue;
		this.extension = extension;
	}
	
	public void open()
	{
		GridLayout shellLayout = new GridLayout();
		// Two columns place the text field and the button side by side on one row.
		shellLayout.numColumns = 2;
		
		GridData penaltyTextData = new GridData();
		// Gives the field a preferred width of 100 pixels, so pack() does not shrink it to the
		// width of a short number.
		penaltyTextData.widthHint = 100;
		
		GridData setButtonData = new GridData();

		// APPLICATION_MODAL blocks input to the application's other windows while the dialog is
		// open. There is no event loop here, so open() returns as soon as the dialog is shown.
		shell = new Shell (Display.getDefault(), SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
		shell.setLayout(shellLayout);
		shell.setText(Messages.LocalExtensionView_penalty_label);

		penaltyText = new Text(shell, SWT.BORDER);
		penaltyText.setLayoutData(penaltyTextData);
		penaltyText.setText(String.valueOf(extension.getAgentLoginPenalty()));
		// Selecting the prefilled value lets a typed number replace it instead of being appended
		// to it.
		penaltyText.selectAll();
		penaltyText.addVerifyListener(new VerifyListener() {
			@Override
			public void verifyText(VerifyEvent e) 
			{
				// Each insertion, whether typed or pasted, is judged on its own inserted text, not
				// on the whole resulting field content.
				e.doit = Utilities.isNumeric(e.text);
			}
		});
		
		penaltyText.addKeyListener(new KeyAdapter() {
			
			@Override
			public void keyPressed(KeyEvent event) 
			{
				// Both CR and LF are checked, so either Enter key code commits.
				if (event.keyCode == SWT.CR || event.keyCode == SWT.LF)
					commit();
			}
		});
		
		Button setButton = new Button(shell, SWT.PUSH);
		setButton.setLayoutData(setButtonData);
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
	 * Blank or all-space input, or a value too large for an int, does nothing and leaves the
	 * dialog open.
	 */
	private void commit()
	{
        if (!penaltyText.getText().trim().equals(""))
        {
	        try {
		        // The dialog closes only after this call returns without a NumberFormatException,
		        // so a failed parse keeps the entered text available for correction.
		        extension.getProfile().changeDynamicAgentLoginStatusAction(extension.getExtension(), queue.getName(), Integer.parseInt(penaltyText.getText().trim()));
		        shell.close();
	        } catch (NumberFormatException e) {
	        }
        }		
	}
}
