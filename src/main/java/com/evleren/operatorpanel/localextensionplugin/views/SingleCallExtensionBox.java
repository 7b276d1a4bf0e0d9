/*
 * Builds the simple-view box of one extension on top of the inherited ExtensionBox parts. It adds
 * a caller-id and talk-time line above the button row and five call buttons in that row. Widget
 * activity becomes listener callbacks: button clicks, from the call buttons and through
 * extensionButtonClicked, go by an int code to every ButtonClickedListener. drop passes each drop
 * to every DropListener and returns the detail they leave, and dragData asks the single
 * DragListener for the dragged object. The public setters only change widgets; listeners decide
 * what a click or drop does.
 */
package com.evleren.operatorpanel.localextensionplugin.views;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Box of one local extension in the simple view: the header, the availability status, the top
 * call's caller id and talk time, and the extension and call buttons in one line.
 */
public class SingleCallExtensionBox extends ExtensionBox {

	public enum Status { AVAILABLE, UNAVAILABLE, OUT, LOGGED_OFF }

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

	/**
	 * Carries no data; a listener tells buttons apart by which method is called.
	 */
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
		/**
		 * Starts as the drop's own detail and is what drop returns, so a listener refuses a drop
		 * by changing it.
		 */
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

	/**
	 * Listeners are called in the order they were added, and each one gets the same event object.
	 */
	private final List<ButtonClickedListener> buttonListeners = new ArrayList<ButtonClickedListener>();
	private final List<DropListener> dropListeners = new ArrayList<DropListener>();
	/**
	 * Only one drag listener is held; setting another replaces it.
	 */
	private DragListener dragListener;

	private final Label callerId;
	private final Label talkTime;
	private final Button hold;
	private final Button park;
	private final Button record;
	private final Button hangup;
	private final Button mute;

	public SingleCallExtensionBox(Composite parent, int style)
	{
		super(parent, style, Messages.LocalExtensionSingleCallBox_set_as_originating_extension_tooltip, Messages.LocalExtensionSingleCallBox_note_label,
				Messages.LocalExtensionSingleCallBox_log_in_agent_tooltip, Messages.LocalExtensionSingleCallBox_log_off_agent_tooltip,
				Messages.LocalExtensionSingleCallBox_cell_phone_tooltip, Messages.LocalExtensionSingleCallBox_voice_mail_tooltip);

		Composite callLine = composite(this, 2, null);
		// Moving the line above the buttons composite puts it before that composite in the
		// parent's layout order, so it shows above the button row.
		callLine.moveAbove(buttons);
		callerId = label(callLine, true, null);
		talkTime = label(callLine, false, null);

		((GridLayout)buttons.getLayout()).numColumns = 9;
		// These five are created after the row was widened to nine columns, so they join the same
		// row. record and mute are toggles, whose pressed state the model sets through setRecordOn
		// and setMutedOn.
		hold = button(SWT.PUSH, "hold", Messages.LocalExtensionSingleCallBox_hold_tooltip, HOLD); //$NON-NLS-1$
		park = button(SWT.PUSH, "park", Messages.LocalExtensionSingleCallBox_park_tooltip, PARK); //$NON-NLS-1$
		record = button(SWT.TOGGLE, "record", Messages.LocalExtensionSingleCallBox_record_tooltip, RECORD); //$NON-NLS-1$
		hangup = button(SWT.PUSH, "hangup", Messages.LocalExtensionSingleCallBox_hangup_tooltip, HANGUP); //$NON-NLS-1$
		mute = button(SWT.TOGGLE, "mute", Messages.LocalExtensionSingleCallBox_mute_tooltip, MUTE); //$NON-NLS-1$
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

	public void setStatusType(Status type)
	{
		setStatusImage(type);
	}

	public void setCallerId(String text)
	{
		callerId.setText(text);
		// A new caller id can change the label's width, so the line is laid out again; otherwise
		// the label keeps its old size.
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
		// While muted, the tooltip offers unmuting instead.
		mute.setToolTipText(on ? Messages.LocalExtensionSingleCallBox_unmute_tooltip : Messages.LocalExtensionSingleCallBox_mute_tooltip);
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

	private Button button(int style, String image, String toolTip, final int clicked)
	{
		// The code captured here picks the listener method on each click. For example, the hangup
		// button calls hangupButtonClicked on every listener, and a code outside the five cases
		// calls nothing.
		return button(buttons, style, image, toolTip, new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				ButtonClickedEvent event = new ButtonClickedEvent();
				for (ButtonClickedListener listener : buttonListeners)
				{
					switch (clicked) {
					case HOLD: listener.holdButtonClicked(event); break;
					case PARK: listener.parkButtonClicked(event); break;
					case RECORD: listener.recordButtonClicked(event); break;
					case HANGUP: listener.hangupButtonClicked(event); break;
					case MUTE: listener.muteButtonClicked(event); break;
					}
				}
			}
		});
	}

	/**
	 * Uses the same fan-out as the call buttons, for the codes of the extension-level buttons.
	 */
	void extensionButtonClicked(int button)
	{
		ButtonClickedEvent event = new ButtonClickedEvent();
		for (ButtonClickedListener listener : buttonListeners)
		{
			switch (button) {
			case SELECT: listener.selectedButtonClicked(event); break;
			case AGENT: listener.agentButtonClicked(event); break;
			case DO_NOT_DISTURB: listener.doNotDisturbButtonClicked(event); break;
			case CELL_PHONE: listener.cellPhoneButtonClicked(event); break;
			case VOICE_MAIL: listener.voiceMailButtonClicked(event); break;
			}
		}
	}

	int drop(int target, TransferData type, Object data, int detail)
	{
		DropEvent event = new DropEvent();
		event.currentDataType = type;
		event.data = data;
		event.detail = detail;
		// Every listener sees the same event and may overwrite detail, so the last writer wins.
		// With no listeners the incoming detail is returned unchanged. For example, if DROP_MOVE
		// comes in and a listener sets DROP_NONE, the drop is refused.
		for (DropListener listener : dropListeners)
		{
			switch (target) {
			case ON_EXTENSION: listener.dropOnExtension(event); break;
			case ON_CELL_PHONE: listener.dropOnCellPhone(event); break;
			case ON_VOICE_MAIL: listener.dropOnVoiceMail(event); break;
			}
		}
		return event.detail;
	}

	Object dragData(Object key)
	{
		DragEvent event = new DragEvent();
		// headerDrag compares the key by identity with HEADER. With no drag listener, data stays
		// null and the drag is refused.
		event.headerDrag = key == HEADER;
		if (dragListener != null)
		{
			dragListener.setData(event);
		}
		return event.data;
	}
}
