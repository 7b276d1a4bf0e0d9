package com.evleren.operatorpanel.localextensionplugin.views;

import com.evleren.operatorpanel.connectioncoreplugin.draganddrop.CallTransfer;
import com.evleren.operatorpanel.connectioncoreplugin.draganddrop.HeldCallTransfer;
import com.evleren.operatorpanel.connectioncoreplugin.draganddrop.MeetMeUserCallTransfer;
import com.evleren.operatorpanel.connectioncoreplugin.draganddrop.ParkedCallTransfer;
import com.evleren.operatorpanel.connectioncoreplugin.draganddrop.QueueCallTransfer;
import com.evleren.operatorpanel.connectioncoreplugin.draganddrop.VoiceMailTransfer;
import com.evleren.operatorpanel.themeplugin.model.ImageBank;

import java.util.ArrayList;
import java.util.Hashtable;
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
 * Box of one local extension in the detailed view: a header with the extension and the select
 * button, the availability status, the extension buttons, and one row per call with its caller
 * id, talk time and call buttons. A call button shows when the box-wide flag and the row's own
 * flag are both set. The box body is a drag source and a drop target; the cell phone and
 * voicemail buttons are drop targets of their own.
 */
public class MultiCallExtensionBox extends Composite {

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
		public void holdButtonClicked(CallButtonClickedEvent event);
		public void parkButtonClicked(CallButtonClickedEvent event);
		public void recordButtonClicked(CallButtonClickedEvent event);
		public void hangupButtonClicked(CallButtonClickedEvent event);
		public void muteButtonClicked(CallButtonClickedEvent event);
		public void cellPhoneButtonClicked(ButtonClickedEvent event);
		public void voiceMailButtonClicked(ButtonClickedEvent event);
	}

	public static class ButtonClickedEvent
	{
	}

	/**
	 * A click on a button of a call row.
	 */
	public static class CallButtonClickedEvent extends ButtonClickedEvent
	{
		public String callId;

		public CallButtonClickedEvent(String callId)
		{
			this.callId = callId;
		}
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
		/** The id of the dragged call row, or null when the box itself is dragged. */
		public String callId;
	}

	/**
	 * The widgets and own button flags of one call. The id changes with updateCallId.
	 */
	private class CallRow
	{
		private String id;
		private Composite composite;
		private Label callerId;
		private Label talkTime;
		private Button hold;
		private Button park;
		private Button record;
		private Button hangup;
		private Button mute;
		private boolean showHold;
		private boolean showPark;
		private boolean showRecord;
		private boolean showHangup;
		private boolean showMute;

		private void showButtons()
		{
			show(hold, MultiCallExtensionBox.this.showHold && showHold);
			show(park, MultiCallExtensionBox.this.showPark && showPark);
			show(record, MultiCallExtensionBox.this.showRecord && showRecord);
			show(hangup, MultiCallExtensionBox.this.showHangup && showHangup);
			show(mute, MultiCallExtensionBox.this.showMute && showMute);
		}
	}

	private final List<ButtonClickedListener> buttonListeners = new ArrayList<ButtonClickedListener>();
	private final List<DropListener> dropListeners = new ArrayList<DropListener>();
	private DragListener dragListener;
	private final List<MouseListener> mouseListeners = new ArrayList<MouseListener>();
	/** Body controls other than the box itself: they take the box's mouse listeners. */
	private final List<Control> parts = new ArrayList<Control>();
	private final Hashtable<String, CallRow> calls = new Hashtable<String, CallRow>();

	private boolean showHold = true;
	private boolean showPark = true;
	private boolean showRecord = true;
	private boolean showHangup = true;
	private boolean showMute = true;

	private Label header;
	private Button select;
	private Label statusImage;
	private Label status;
	private Label note;
	private Label doNotDisturb;
	private Button agent;
	private Button doNotDisturbButton;
	private Button cellPhone;
	private Button voiceMail;

	public MultiCallExtensionBox(Composite parent, int style)
	{
		super(parent, style);
		setLayout(new GridLayout());
		// Every child takes the box's background, or its call row's, unless it sets its own.
		setBackgroundMode(SWT.INHERIT_DEFAULT);
		body(this, null);

		Composite headerLine = composite(this, 2, null);
		select = button(headerLine, SWT.TOGGLE, "select", Messages.LocalExtensionMultiCallBox_set_as_originating_extension_tooltip, ButtonClickedListener::selectedButtonClicked); //$NON-NLS-1$
		header = label(headerLine, true, null);

		Composite statusLine = composite(this, 4, null);
		statusImage = label(statusLine, false, null);
		status = label(statusLine, true, null);
		note = label(statusLine, false, null);
		note.setImage(ImageBank.getImage("note")); //$NON-NLS-1$
		note.setToolTipText(Messages.LocalExtensionMultiCallBox_note_label);
		doNotDisturb = label(statusLine, false, null);
		doNotDisturb.setImage(ImageBank.getImage("doNotDisturb")); //$NON-NLS-1$
		show(note, false);
		show(doNotDisturb, false);

		Composite buttons = composite(this, 4, null);
		agent = button(buttons, SWT.TOGGLE, "agent", Messages.LocalExtensionMultiCallBox_log_in_agent_tooltip, ButtonClickedListener::agentButtonClicked); //$NON-NLS-1$
		doNotDisturbButton = button(buttons, SWT.TOGGLE, "doNotDisturb", Messages.LocalExtensionSingleCallBox_turn_on_do_not_disturb_tooltip, ButtonClickedListener::doNotDisturbButtonClicked); //$NON-NLS-1$
		cellPhone = button(buttons, SWT.PUSH, "cellPhone", Messages.LocalExtensionMultiCallBox_cell_phone_tooltip, ButtonClickedListener::cellPhoneButtonClicked); //$NON-NLS-1$
		voiceMail = button(buttons, SWT.PUSH, "voiceMail", Messages.LocalExtensionMultiCallBox_voice_mail_tooltip, ButtonClickedListener::voiceMailButtonClicked); //$NON-NLS-1$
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
	 * Also listens on the labels and composites of the body, call rows added later included, so
	 * a click anywhere on the box body reaches the listener.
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
		agent.setToolTipText(on ? Messages.LocalExtensionMultiCallBox_log_off_agent_tooltip : Messages.LocalExtensionMultiCallBox_log_in_agent_tooltip);
	}

	public void setCellPhoneToolTipValue(String number)
	{
		cellPhone.setToolTipText((Messages.LocalExtensionMultiCallBox_cell_phone_tooltip + " " + number).trim()); //$NON-NLS-1$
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
		showHold = visible;
		showCallButtons();
	}

	public void setShowPark(boolean visible)
	{
		showPark = visible;
		showCallButtons();
	}

	public void setShowRecord(boolean visible)
	{
		showRecord = visible;
		showCallButtons();
	}

	public void setShowHangup(boolean visible)
	{
		showHangup = visible;
		showCallButtons();
	}

	public void setShowMute(boolean visible)
	{
		showMute = visible;
		showCallButtons();
	}

	/**
	 * Adds a row for a call, below the rows already shown.
	 */
	public void addCall(String id, Color color, String callerId, String talkTime, boolean recordOn, boolean mutedOn,
			boolean showHold, boolean showPark, boolean showRecord, boolean showHangup, boolean showMute)
	{
		CallRow row = new CallRow();
		row.id = id;
		row.composite = composite(this, 7, row);
		row.composite.setBackground(color);
		row.callerId = label(row.composite, true, row);
		row.callerId.setText(callerId);
		row.talkTime = label(row.composite, false, row);
		row.talkTime.setText(talkTime);
		row.hold = callButton(row, SWT.PUSH, "hold", Messages.CallTable_hold_tooltip, ButtonClickedListener::holdButtonClicked); //$NON-NLS-1$
		row.park = callButton(row, SWT.PUSH, "park", Messages.CallTable_park_tooltip, ButtonClickedListener::parkButtonClicked); //$NON-NLS-1$
		row.record = callButton(row, SWT.TOGGLE, "record", Messages.CallTable_record_tooltip, ButtonClickedListener::recordButtonClicked); //$NON-NLS-1$
		row.hangup = callButton(row, SWT.PUSH, "hangup", Messages.CallTable_hangup_tooltip, ButtonClickedListener::hangupButtonClicked); //$NON-NLS-1$
		row.mute = callButton(row, SWT.TOGGLE, "mute", Messages.CallTable_mute_tootip, ButtonClickedListener::muteButtonClicked); //$NON-NLS-1$
		setOn(row.record, recordOn);
		setMuted(row, mutedOn);
		row.showHold = showHold;
		row.showPark = showPark;
		row.showRecord = showRecord;
		row.showHangup = showHangup;
		row.showMute = showMute;
		row.showButtons();
		calls.put(id, row);
		requestLayout();
	}

	public void removeCall(String id)
	{
		CallRow row = calls.remove(id);
		if (row != null)
		{
			row.composite.dispose();
			parts.removeIf(Control::isDisposed);
			requestLayout();
		}
	}

	public void updateCallId(String oldId, String newId)
	{
		CallRow row = calls.remove(oldId);
		if (row != null)
		{
			row.id = newId;
			calls.put(newId, row);
		}
	}

	public void setCallColor(String id, Color color)
	{
		CallRow row = calls.get(id);
		if (row != null)
		{
			row.composite.setBackground(color);
		}
	}

	public void setCallerId(String id, String text)
	{
		CallRow row = calls.get(id);
		if (row != null)
		{
			row.callerId.setText(text);
			row.composite.layout();
		}
	}

	public void setCallTalkTime(String id, String text)
	{
		CallRow row = calls.get(id);
		if (row != null)
		{
			row.talkTime.setText(text);
			row.composite.layout();
		}
	}

	public void setCallRecordOn(String id, boolean on)
	{
		CallRow row = calls.get(id);
		if (row != null)
		{
			setOn(row.record, on);
		}
	}

	public void setCallMutedOn(String id, boolean on)
	{
		CallRow row = calls.get(id);
		if (row != null)
		{
			setMuted(row, on);
		}
	}

	/**
	 * Sets the row's own hold flag.
	 */
	public void updateCallHold(String id, boolean show)
	{
		CallRow row = calls.get(id);
		if (row != null)
		{
			row.showHold = show;
			row.showButtons();
		}
	}

	private void showCallButtons()
	{
		for (CallRow row : calls.values())
		{
			row.showButtons();
		}
	}

	private static void setMuted(CallRow row, boolean on)
	{
		setOn(row.mute, on);
		row.mute.setToolTipText(on ? Messages.CallTable_unmute_tooltip : Messages.CallTable_mute_tootip);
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
		return button(parent, style, image, toolTip, () -> {
			ButtonClickedEvent event = new ButtonClickedEvent();
			for (ButtonClickedListener listener : buttonListeners)
			{
				method.accept(listener, event);
			}
		});
	}

	/**
	 * The event carries the row's id at the time of the click.
	 */
	private Button callButton(CallRow row, int style, String image, String toolTip, BiConsumer<ButtonClickedListener, CallButtonClickedEvent> method)
	{
		return button(row.composite, style, image, toolTip, () -> {
			CallButtonClickedEvent event = new CallButtonClickedEvent(row.id);
			for (ButtonClickedListener listener : buttonListeners)
			{
				method.accept(listener, event);
			}
		});
	}

	private Button button(Composite parent, int style, String image, String toolTip, Runnable click)
	{
		Button button = new Button(parent, style);
		button.setImage(ImageBank.getImage(image));
		button.setToolTipText(toolTip);
		button.setLayoutData(new GridData());
		button.addListener(SWT.Selection, e -> {
			button.setSelection(Boolean.TRUE.equals(button.getData()));
			click.run();
		});
		return button;
	}

	private Composite composite(Composite parent, int columns, CallRow row)
	{
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(columns, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		body(composite, row);
		return composite;
	}

	private Label label(Composite parent, boolean grab, CallRow row)
	{
		Label label = new Label(parent, SWT.NONE);
		label.setLayoutData(new GridData(grab ? SWT.FILL : SWT.BEGINNING, SWT.CENTER, grab, false));
		body(label, row);
		return label;
	}

	/**
	 * Makes a control part of the box body: a drop target for the extension and a drag source of
	 * the box or, on a call row, of that call.
	 */
	private void body(Control control, CallRow row)
	{
		if (control != this)
		{
			parts.add(control);
			for (MouseListener listener : mouseListeners)
			{
				control.addMouseListener(listener);
			}
		}
		dropTarget(control, DropListener::dropOnExtension);
		DragSource source = new DragSource(control, DND.DROP_MOVE | DND.DROP_COPY);
		source.setTransfer(CallTransfer.getInstance());
		source.addDragListener(new DragSourceAdapter() {
			public void dragStart(DragSourceEvent event)
			{
				event.doit = dragData(row) != null;
			}

			public void dragSetData(DragSourceEvent event)
			{
				event.data = dragData(row);
			}
		});
	}

	private Object dragData(CallRow row)
	{
		DragEvent event = new DragEvent();
		event.callId = row == null ? null : row.id;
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
