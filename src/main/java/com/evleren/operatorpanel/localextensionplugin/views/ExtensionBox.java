package com.evleren.operatorpanel.localextensionplugin.views;

import com.evleren.operatorpanel.connectioncoreplugin.draganddrop.CallTransfer;
import com.evleren.operatorpanel.connectioncoreplugin.draganddrop.HeldCallTransfer;
import com.evleren.operatorpanel.connectioncoreplugin.draganddrop.MeetMeUserCallTransfer;
import com.evleren.operatorpanel.connectioncoreplugin.draganddrop.ParkedCallTransfer;
import com.evleren.operatorpanel.connectioncoreplugin.draganddrop.QueueCallTransfer;
import com.evleren.operatorpanel.connectioncoreplugin.draganddrop.VoiceMailTransfer;
import com.evleren.operatorpanel.themeplugin.model.ImageBank;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * What the simple and the detailed extension box share: a header with the extension and the
 * select button, the availability status with the note and do-not-disturb indicators, the agent,
 * do-not-disturb, cell phone and voicemail buttons, and the drag and drop of the box. The body is
 * a drag source and a drop target; the cell phone and voicemail buttons are drop targets of their
 * own. The subclasses hand clicks, drops and drags on to their own listeners.
 */
abstract class ExtensionBox extends Composite {

	/** The extension buttons, as handed to extensionButtonClicked. */
	static final int SELECT = 0, AGENT = 1, DO_NOT_DISTURB = 2, CELL_PHONE = 3, VOICE_MAIL = 4;
	/** The call buttons of the subclasses. */
	static final int HOLD = 0, PARK = 1, RECORD = 2, HANGUP = 3, MUTE = 4;
	/** The drop targets, as handed to drop. */
	static final int ON_EXTENSION = 0, ON_CELL_PHONE = 1, ON_VOICE_MAIL = 2;
	/** The drag key of the header; other body parts have none, or their call row. */
	static final Object HEADER = new Object();
	/** Images of the status types AVAILABLE, UNAVAILABLE, OUT and LOGGED_OFF, in that order. */
	private static final String[] STATUS_IMAGES = { "userAvailable", "userUnavailable", "userAway", "userLoggedOff" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	private final List<MouseListener> mouseListeners = new ArrayList<MouseListener>();
	/** Body controls other than the box itself: they take the box's mouse listeners. */
	final List<Control> parts = new ArrayList<Control>();
	private final String logInAgentToolTip;
	private final String logOffAgentToolTip;
	private final String cellPhoneToolTip;
	private final Label header;
	private final Button select;
	private final Label statusImage;
	private final Label status;
	private final Label note;
	private final Label doNotDisturb;
	private final Button agent;
	private final Button doNotDisturbButton;
	private final Button cellPhone;
	private final Button voiceMail;
	/** The line of the extension buttons. */
	final Composite buttons;

	ExtensionBox(Composite parent, int style, String selectToolTip, String noteToolTip, String logInAgentToolTip,
			String logOffAgentToolTip, String cellPhoneToolTip, String voiceMailToolTip)
	{
		super(parent, style);
		this.logInAgentToolTip = logInAgentToolTip;
		this.logOffAgentToolTip = logOffAgentToolTip;
		this.cellPhoneToolTip = cellPhoneToolTip;
		setLayout(new GridLayout());
		// Labels and composites take the box's background; buttons keep their own, so that their
		// pressed state shows.
		setBackgroundMode(SWT.INHERIT_DEFAULT);
		body(this, null);

		Composite headerLine = composite(this, 2, null);
		select = extensionButton(headerLine, SWT.TOGGLE, "select", selectToolTip, SELECT); //$NON-NLS-1$
		header = label(headerLine, true, HEADER);

		Composite statusLine = composite(this, 4, null);
		statusImage = label(statusLine, false, null);
		status = label(statusLine, true, null);
		note = label(statusLine, false, null);
		note.setImage(ImageBank.getImage("note")); //$NON-NLS-1$
		note.setToolTipText(noteToolTip);
		doNotDisturb = label(statusLine, false, null);
		doNotDisturb.setImage(ImageBank.getImage("doNotDisturb")); //$NON-NLS-1$
		show(note, false);
		show(doNotDisturb, false);

		buttons = composite(this, 4, null);
		agent = extensionButton(buttons, SWT.TOGGLE, "agent", logInAgentToolTip, AGENT); //$NON-NLS-1$
		doNotDisturbButton = extensionButton(buttons, SWT.TOGGLE, "doNotDisturb", Messages.LocalExtensionSingleCallBox_turn_on_do_not_disturb_tooltip, DO_NOT_DISTURB); //$NON-NLS-1$
		cellPhone = extensionButton(buttons, SWT.PUSH, "cellPhone", cellPhoneToolTip, CELL_PHONE); //$NON-NLS-1$
		voiceMail = extensionButton(buttons, SWT.PUSH, "voiceMail", voiceMailToolTip, VOICE_MAIL); //$NON-NLS-1$
		dropTarget(cellPhone, ON_CELL_PHONE);
		dropTarget(voiceMail, ON_VOICE_MAIL);
	}

	/**
	 * Hands a click on an extension button to the listeners.
	 */
	abstract void extensionButtonClicked(int button);

	/**
	 * Hands a drop on a target to the listeners and gives the detail they chose.
	 */
	abstract int drop(int target, TransferData type, Object data, int detail);

	/**
	 * Asks the drag listener for the data of a drag started on the part with this key.
	 */
	abstract Object dragData(Object key);

	/**
	 * Also listens on the labels and composites of the body, those added later included, so a
	 * click anywhere on the box body reaches the listener.
	 */
	public void addMouseListener(MouseListener listener)
	{
		super.addMouseListener(listener);
		mouseListeners.add(listener);
		for (Control part : parts)
		{
			part.addMouseListener(listener);
		}
	}

	public void setBackgroundColor(Color color)
	{
		setBackground(color);
	}

	public void setExtensionHeader(String text)
	{
		header.setText(text);
		header.getParent().layout();
	}

	public void setSelected(boolean selected)
	{
		setOn(select, selected);
	}

	public void setStatus(String text)
	{
		status.setText(text);
		status.getParent().layout();
	}

	void setStatusImage(Enum<?> type)
	{
		statusImage.setImage(ImageBank.getImage(STATUS_IMAGES[type.ordinal()]));
	}

	public void setNoteSet(boolean set)
	{
		show(note, set);
	}

	public void setDoNotDisturb(boolean on)
	{
		show(doNotDisturb, on);
	}

	public void setDoNotDisturbOn(boolean on)
	{
		setOn(doNotDisturbButton, on);
		doNotDisturbButton.setToolTipText(on ? Messages.LocalExtensionSingleCallBox_turn_off_do_not_disturb_tooltip : Messages.LocalExtensionSingleCallBox_turn_on_do_not_disturb_tooltip);
	}

	public void setAgentOn(boolean on)
	{
		setOn(agent, on);
		agent.setToolTipText(on ? logOffAgentToolTip : logInAgentToolTip);
	}

	public void setCellPhoneToolTipValue(String number)
	{
		cellPhone.setToolTipText((cellPhoneToolTip + " " + number).trim()); //$NON-NLS-1$
	}

	public void setShowAgent(boolean visible)
	{
		show(agent, visible);
	}

	public void setShowDoNotDisturb(boolean visible)
	{
		show(doNotDisturbButton, visible);
	}

	public void setShowCellPhone(boolean visible)
	{
		show(cellPhone, visible);
	}

	public void setShowVoiceMail(boolean visible)
	{
		show(voiceMail, visible);
	}

	/**
	 * A hidden control takes no space either.
	 */
	static void show(Control control, boolean visible)
	{
		((GridData)control.getLayoutData()).exclude = !visible;
		control.setVisible(visible);
		control.requestLayout();
	}

	/**
	 * The state is kept in the button's data too: a click shows the kept state again, and the
	 * model's answer to the click sets the new one.
	 */
	static void setOn(Button button, boolean on)
	{
		button.setData(on);
		button.setSelection(on);
	}

	static Button button(Composite parent, int style, String image, String toolTip, final SelectionListener click)
	{
		final Button button = new Button(parent, style);
		button.setImage(ImageBank.getImage(image));
		button.setToolTipText(toolTip);
		button.setLayoutData(new GridData());
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				button.setSelection(Boolean.TRUE.equals(button.getData()));
				click.widgetSelected(e);
			}
		});
		return button;
	}

	private Button extensionButton(Composite parent, int style, String image, String toolTip, final int clicked)
	{
		return button(parent, style, image, toolTip, new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				extensionButtonClicked(clicked);
			}
		});
	}

	Composite composite(Composite parent, int columns, Object dragKey)
	{
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(columns, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		body(composite, dragKey);
		return composite;
	}

	Label label(Composite parent, boolean grab, Object dragKey)
	{
		Label label = new Label(parent, SWT.NONE);
		label.setLayoutData(new GridData(grab ? SWT.FILL : SWT.BEGINNING, SWT.CENTER, grab, false));
		body(label, dragKey);
		return label;
	}

	/**
	 * Makes a control part of the box body: a drop target for the extension and a drag source
	 * whose data comes from dragData with the control's key.
	 */
	private void body(Control control, Object dragKey)
	{
		if (control != this)
		{
			parts.add(control);
			for (MouseListener listener : mouseListeners)
			{
				control.addMouseListener(listener);
			}
		}
		dropTarget(control, ON_EXTENSION);
		DragSource source = new DragSource(control, DND.DROP_MOVE | DND.DROP_COPY);
		source.setTransfer(CallTransfer.getInstance());
		source.addDragListener(new DragSourceAdapter() {
			public void dragStart(DragSourceEvent event)
			{
				event.doit = dragData(dragKey) != null;
			}

			public void dragSetData(DragSourceEvent event)
			{
				event.data = dragData(dragKey);
			}
		});
	}

	private void dropTarget(Control control, int on)
	{
		DropTarget target = new DropTarget(control, DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_DEFAULT);
		target.setTransfer(CallTransfer.getInstance(), QueueCallTransfer.getInstance(), HeldCallTransfer.getInstance(),
				ParkedCallTransfer.getInstance(), MeetMeUserCallTransfer.getInstance(), VoiceMailTransfer.getInstance());
		target.addDropListener(new DropTargetAdapter() {
			public void dragEnter(DropTargetEvent event)
			{
				accept(event);
			}

			public void dragOver(DropTargetEvent event)
			{
				accept(event);
			}

			private void accept(DropTargetEvent event)
			{
				event.detail = DND.DROP_NONE;
				for (Transfer transfer : target.getTransfer())
				{
					if (transfer.isSupportedType(event.currentDataType))
					{
						event.detail = DND.DROP_MOVE;
					}
				}
			}

			public void drop(DropTargetEvent event)
			{
				event.detail = ExtensionBox.this.drop(on, event.currentDataType, event.data, event.detail);
			}
		});
	}
}
