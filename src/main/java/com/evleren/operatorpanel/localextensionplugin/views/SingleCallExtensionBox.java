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
import java.util.function.BiConsumer;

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
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Box of one local extension in the simple view: a header with the extension and the select
 * button, the availability status, the top call's caller id and talk time, and the extension and
 * call buttons. The box body is a drag source and a drop target; the cell phone and voicemail
 * buttons are drop targets of their own.
 */
public class SingleCallExtensionBox extends Composite {

	public enum Status
	{
		AVAILABLE("userAvailable"), UNAVAILABLE("userUnavailable"), OUT("userAway"), LOGGED_OFF("userLoggedOff"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

		private final String image;

		private Status(String image)
		{
			this.image = image;
		}
	}

	public interface ButtonClickedListener
	{
		public void selectedButtonClicked(ButtonClickedEvent event);
		public void agentButtonClicked(ButtonClickedEvent event);
		public void doNotDisturbButtonClicked(ButtonClickedEvent event);
		public void holdButtonClicked(ButtonClickedEvent event);
		public void parkButtonClicked(ButtonClickedEvent event);
		public void recordButtonClicked(ButtonClickedEvent event);
		public void hangupButtonClicked(ButtonClickedEvent event);
		public void muteButtonClicked(ButtonClickedEvent event);
		public void cellPhoneButtonClicked(ButtonClickedEvent event);
		public void voiceMailButtonClicked(ButtonClickedEvent event);
	}

	public static class ButtonClickedEvent
	{
	}

	/**
	 * Each method may set the event's detail; it is handed back to the drop.
	 */
	public interface DropListener
	{
		public void dropOnExtension(DropEvent event);
		public void dropOnCellPhone(DropEvent event);
		public void dropOnVoiceMail(DropEvent event);
	}

	public static class DropEvent
	{
		public TransferData currentDataType;
		public Object data;
		public int detail;
	}

	/**
	 * Sets the dragged object; a drag whose data stays null is refused.
	 */
	public interface DragListener
	{
		public void setData(DragEvent event);
	}

	public static class DragEvent
	{
		public Object data;
		/** True when the drag starts on the extension header. */
		public boolean headerDrag;
	}

	private final List<ButtonClickedListener> buttonListeners = new ArrayList<ButtonClickedListener>();
	private final List<DropListener> dropListeners = new ArrayList<DropListener>();
	private DragListener dragListener;
	/** Body controls other than the box itself: they take the box's mouse listeners. */
	private final List<Control> parts = new ArrayList<Control>();

	private Label header;
	private Button select;
	private Label statusImage;
	private Label status;
	private Label note;
	private Label doNotDisturb;
	private Label callerId;
	private Label talkTime;
	private Button agent;
	private Button doNotDisturbButton;
	private Button cellPhone;
	private Button voiceMail;
	private Button hold;
	private Button park;
	private Button record;
	private Button hangup;
	private Button mute;

	public SingleCallExtensionBox(Composite parent, int style)
	{
		super(parent, style);
		setLayout(new GridLayout());
		// Every child takes the box's background unless it sets its own.
		setBackgroundMode(SWT.INHERIT_DEFAULT);
		body(this, false);

		Composite headerLine = composite(2);
		select = button(headerLine, SWT.TOGGLE, "select", Messages.LocalExtensionSingleCallBox_set_as_originating_extension_tooltip, ButtonClickedListener::selectedButtonClicked); //$NON-NLS-1$
		header = label(headerLine, true, true);

		Composite statusLine = composite(4);
		statusImage = label(statusLine, false, false);
		status = label(statusLine, true, false);
		note = label(statusLine, false, false);
		note.setImage(ImageBank.getImage("note")); //$NON-NLS-1$
		note.setToolTipText(Messages.LocalExtensionSingleCallBox_note_label);
		doNotDisturb = label(statusLine, false, false);
		doNotDisturb.setImage(ImageBank.getImage("doNotDisturb")); //$NON-NLS-1$
		show(note, false);
		show(doNotDisturb, false);

		Composite callLine = composite(2);
		callerId = label(callLine, true, false);
		talkTime = label(callLine, false, false);

		Composite buttons = composite(9);
		agent = button(buttons, SWT.TOGGLE, "agent", Messages.LocalExtensionSingleCallBox_log_in_agent_tooltip, ButtonClickedListener::agentButtonClicked); //$NON-NLS-1$
		doNotDisturbButton = button(buttons, SWT.TOGGLE, "doNotDisturb", Messages.LocalExtensionSingleCallBox_turn_on_do_not_disturb_tooltip, ButtonClickedListener::doNotDisturbButtonClicked); //$NON-NLS-1$
		cellPhone = button(buttons, SWT.PUSH, "cellPhone", Messages.LocalExtensionSingleCallBox_cell_phone_tooltip, ButtonClickedListener::cellPhoneButtonClicked); //$NON-NLS-1$
		voiceMail = button(buttons, SWT.PUSH, "voiceMail", Messages.LocalExtensionSingleCallBox_voice_mail_tooltip, ButtonClickedListener::voiceMailButtonClicked); //$NON-NLS-1$
		hold = button(buttons, SWT.PUSH, "hold", Messages.LocalExtensionSingleCallBox_hold_tooltip, ButtonClickedListener::holdButtonClicked); //$NON-NLS-1$
		park = button(buttons, SWT.PUSH, "park", Messages.LocalExtensionSingleCallBox_park_tooltip, ButtonClickedListener::parkButtonClicked); //$NON-NLS-1$
		record = button(buttons, SWT.TOGGLE, "record", Messages.LocalExtensionSingleCallBox_record_tooltip, ButtonClickedListener::recordButtonClicked); //$NON-NLS-1$
		hangup = button(buttons, SWT.PUSH, "hangup", Messages.LocalExtensionSingleCallBox_hangup_tooltip, ButtonClickedListener::hangupButtonClicked); //$NON-NLS-1$
		mute = button(buttons, SWT.TOGGLE, "mute", Messages.LocalExtensionSingleCallBox_mute_tooltip, ButtonClickedListener::muteButtonClicked); //$NON-NLS-1$
		dropTarget(cellPhone, DropListener::dropOnCellPhone);
		dropTarget(voiceMail, DropListener::dropOnVoiceMail);
	}

	public void addButtonClickedListener(ButtonClickedListener listener)
	{
		buttonListeners.add(listener);
	}

	public void addDropListener(DropListener listener)
	{
		dropListeners.add(listener);
	}

	public void setDragListener(DragListener listener)
	{
		dragListener = listener;
	}

	/**
	 * Also listens on the labels and inner composites, so a click anywhere on the box body
	 * reaches the listener.
	 */
	public void addMouseListener(MouseListener listener)
	{
		super.addMouseListener(listener);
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

	public void setStatusType(Status type)
	{
		statusImage.setImage(ImageBank.getImage(type.image));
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
		agent.setToolTipText(on ? Messages.LocalExtensionSingleCallBox_log_off_agent_tooltip : Messages.LocalExtensionSingleCallBox_log_in_agent_tooltip);
	}

	public void setCellPhoneToolTipValue(String number)
	{
		cellPhone.setToolTipText((Messages.LocalExtensionSingleCallBox_cell_phone_tooltip + " " + number).trim()); //$NON-NLS-1$
	}

	public void setCallerId(String text)
	{
		callerId.setText(text);
		callerId.getParent().layout();
	}

	public void setTalkTime(String text)
	{
		talkTime.setText(text);
		talkTime.getParent().layout();
	}

	public void setRecordOn(boolean on)
	{
		setOn(record, on);
	}

	public void setMutedOn(boolean on)
	{
		setOn(mute, on);
		mute.setToolTipText(on ? Messages.LocalExtensionSingleCallBox_unmute_tooltip : Messages.LocalExtensionSingleCallBox_mute_tooltip);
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

	public void setShowHold(boolean visible)
	{
		show(hold, visible);
	}

	public void setShowPark(boolean visible)
	{
		show(park, visible);
	}

	public void setShowRecord(boolean visible)
	{
		show(record, visible);
	}

	public void setShowHangup(boolean visible)
	{
		show(hangup, visible);
	}

	public void setShowMute(boolean visible)
	{
		show(mute, visible);
	}

	/**
	 * A hidden control takes no space either.
	 */
	private static void show(Control control, boolean visible)
	{
		((GridData)control.getLayoutData()).exclude = !visible;
		control.setVisible(visible);
		control.requestLayout();
	}

	/**
	 * The state is kept in the button's data too: a click shows the kept state again, and the
	 * model's answer to the click sets the new one.
	 */
	private static void setOn(Button button, boolean on)
	{
		button.setData(on);
		button.setSelection(on);
	}

	private Button button(Composite parent, int style, String image, String toolTip, BiConsumer<ButtonClickedListener, ButtonClickedEvent> method)
	{
		Button button = new Button(parent, style);
		button.setImage(ImageBank.getImage(image));
		button.setToolTipText(toolTip);
		button.setLayoutData(new GridData());
		button.addListener(SWT.Selection, e -> {
			button.setSelection(Boolean.TRUE.equals(button.getData()));
			ButtonClickedEvent event = new ButtonClickedEvent();
			for (ButtonClickedListener listener : buttonListeners)
			{
				method.accept(listener, event);
			}
		});
		return button;
	}

	private Composite composite(int columns)
	{
		Composite composite = new Composite(this, SWT.NONE);
		GridLayout layout = new GridLayout(columns, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		body(composite, false);
		return composite;
	}

	private Label label(Composite parent, boolean grab, boolean headerDrag)
	{
		Label label = new Label(parent, SWT.NONE);
		label.setLayoutData(new GridData(grab ? SWT.FILL : SWT.BEGINNING, SWT.CENTER, grab, false));
		body(label, headerDrag);
		return label;
	}

	/**
	 * Makes a control part of the box body: a drop target for the extension and a drag source.
	 */
	private void body(Control control, boolean headerDrag)
	{
		if (control != this)
		{
			parts.add(control);
		}
		dropTarget(control, DropListener::dropOnExtension);
		DragSource source = new DragSource(control, DND.DROP_MOVE | DND.DROP_COPY);
		source.setTransfer(CallTransfer.getInstance());
		source.addDragListener(new DragSourceAdapter() {
			public void dragStart(DragSourceEvent event)
			{
				event.doit = dragData(headerDrag) != null;
			}

			public void dragSetData(DragSourceEvent event)
			{
				event.data = dragData(headerDrag);
			}
		});
	}

	private Object dragData(boolean headerDrag)
	{
		DragEvent event = new DragEvent();
		event.headerDrag = headerDrag;
		if (dragListener != null)
		{
			dragListener.setData(event);
		}
		return event.data;
	}

	private void dropTarget(Control control, BiConsumer<DropListener, DropEvent> method)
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
				DropEvent drop = new DropEvent();
				drop.currentDataType = event.currentDataType;
				drop.data = event.data;
				drop.detail = event.detail;
				for (DropListener listener : dropListeners)
				{
					method.accept(listener, drop);
				}
				event.detail = drop.detail;
			}
		});
	}
}
