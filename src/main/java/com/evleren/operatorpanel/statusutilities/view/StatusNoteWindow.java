/*
 * Builds a three-column modal dialog with a read-only status combo, a note field and date and time
 * pickers. When an extension is given, the combo selects its current status and the fields start
 * from its note and return time. Set and Clear both go through commit, which sends profile actions
 * for one extension or for every local extension and then closes. Cancel only closes. open must
 * run before commit, which reads the widgets that open creates.
 */
package com.evleren.operatorpanel.statusutilities.view;

import com.evleren.operatorpanel.connectioncoreplugin.model.Extension;
import com.evleren.operatorpanel.connectioncoreplugin.model.Profile;
import com.evleren.operatorpanel.connectioncoreplugin.model.UserAvailabilityStatus;
import com.evleren.operatorpanel.localextensionplugin.views.Messages;

import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Modal dialog that sets the availability status, note and return time of one extension, or of
 * every local extension of the profile.
 */
public class StatusNoteWindow {

	private Shell shell;
	private Profile profile;
	private Extension extension;
	/**
	 * Chooses commit's targets: every local extension when true, otherwise only extension.
	 */
	private boolean allLocalExtensions;
	private Combo statusCombo;
	private Text noteText;
	private DateTime date;
	private DateTime time;
	
	public StatusNoteWindow(Profile profile, Extension extension, boolean allLocalExtensions)
	{
		this.profile = profile;
		this.extension = extension;
		this.allLocalExtensions = allLocalExtensions;
	}
	
	public void open()
	{
		GridLayout shellLayout = new GridLayout();
		shellLayout.numColumns = 3;
		

		shell = new Shell (Display.getDefault(), SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
		shell.setLayout(shellLayout);
		shell.setText(Messages.LocalExtensionSingleCallBox_availability_note_title);

		new Label(shell, SWT.NONE).setText(Messages.LocalExtensionSingleCallBox_availability_label);
		statusCombo = new Combo(shell, SWT.READ_ONLY);
		statusCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		// The status map's values are copied into a list so they can be sorted by the statuses'
		// natural order. ProfileTest shows that order as type first, then name.
		List<UserAvailabilityStatus> statuses = new Vector<UserAvailabilityStatus>(profile.getUserAvailabilityStatuss().values());
		Collections.sort(statuses);
		for (UserAvailabilityStatus status : statuses)
			statusCombo.add(status.getName());
		// With no extension, the first status is selected. If the extension's status is not in the
		// list, indexOf gives -1 and Math.max turns it into 0, so the first entry is selected
		// again.
		statusCombo.select(extension == null ? 0 : Math.max(0, statuses.indexOf(extension.getUserAvailabilityStatus())));

		new Label(shell, SWT.NONE).setText(Messages.LocalExtensionSingleCallBox_note_label);
		noteText = new Text(shell, SWT.BORDER);
		GridData noteTextData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		noteTextData.widthHint = 200;
		noteText.setLayoutData(noteTextData);
		if (extension != null)
			noteText.setText(extension.getNote());

		// The return time shown is the extension's one when it has one, else now.
		Calendar calendar = Calendar.getInstance();
		if (extension != null && extension.getReturnTime() != 0)
			calendar.setTimeInMillis(extension.getReturnTime());
		new Label(shell, SWT.NONE).setText(Messages.LocalExtensionSingleCallBox_return_date_time_label);
		date = new DateTime(shell, SWT.DATE | SWT.DROP_DOWN);
		// Calendar months and DateTime months both count from zero, so the month passes straight
		// across.
		date.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		time = new DateTime(shell, SWT.TIME);
		time.setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));

		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 3, 1));
		// Three equal-width columns keep Set, Clear and Cancel the same size, right-aligned under
		// the fields.
		buttons.setLayout(new GridLayout(3, true));
		Button setButton = new Button(buttons, SWT.PUSH);
		setButton.setText(Messages.LocalExtensionSingleCallBox_set_label);
		setButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent event) 
			{
				commit(true);
			}
		});
		Button clearButton = new Button(buttons, SWT.PUSH);
		clearButton.setText(Messages.LocalExtensionSingleCallBox_clear_label);
		clearButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent event) 
			{
				commit(false);
			}
		});
		Button cancelButton = new Button(buttons, SWT.PUSH);
		cancelButton.setText(Messages.LocalExtensionSingleCallBox_cancel_label);
		cancelButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent event) 
			{
				shell.close();
			}
		});
		
		shell.pack();
		shell.open();
		noteText.setFocus();
	}
	
	/**
	 * Set sends the chosen status, note and return time; clear sends an empty note with no
	 * return time. Either way the dialog closes.
	 */
	private void commit(boolean set)
	{
		Collection<Extension> targets = allLocalExtensions ? profile.getLocalExtensions().values() : Collections.singleton(extension);
		Calendar calendar = Calendar.getInstance();
		// clear resets every field, including milliseconds, before set fills year through second.
		// For example, 14:30:00 picked gives a time in whole seconds, not now's leftover
		// milliseconds.
		calendar.clear();
		calendar.set(date.getYear(), date.getMonth(), date.getDay(), time.getHours(), time.getMinutes(), time.getSeconds());
		for (Extension target : targets)
		{
			// Clear sends an empty note and a return time of 0 and leaves the status as it is; Set
			// sends the status first, then the note.
			if (!set)
				profile.setExtensionNoteAction(target.getExtension(), "", 0);
			else
			{
				// The combo is read-only, so its text is the name of a listed status.
				profile.setExtensionUserAvailabilityStatusAction(target.getExtension(), statusCombo.getText());
				profile.setExtensionNoteAction(target.getExtension(), noteText.getText(), calendar.getTimeInMillis());
			}
		}
		shell.close();
	}
}
