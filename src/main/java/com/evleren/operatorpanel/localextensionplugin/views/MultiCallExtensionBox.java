/*
 * Shows one local extension and its calls in the detailed view, turning the widget events of the
 * ExtensionBox base into calls on registered listeners: button clicks go to ButtonClickedListener,
 * drops go to DropListener with the chosen detail handed back, and drags ask the single
 * DragListener for their data. Call rows are kept in a table keyed by call id, which the per-call
 * setters use to find them, and updateCallId renames a row so later clicks and drags carry the new
 * id. Each row adds its composite and labels to the base's parts list, and removeCall takes the
 * disposed ones out again.
 */
package com.evleren.operatorpanel.localextensionplugin.views;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Box of one local extension in the detailed view: the header, the availability status, the
 * extension buttons, and one row per call with its caller id, talk time and call buttons. A call
 * button shows when the box-wide flag and the row's own flag are both set.
 */
public class MultiCallExtensionBox extends ExtensionBox {

	/**
	 * setStatusType hands the constant to setStatusImage, which picks from the base's four image
	 * names by ordinal, so this order must match that list; e.g. OUT, ordinal 2, picks the third
	 * image.
	 */
	public enum Status { AVAILABLE, UNAVAILABLE, OUT, LOGGED_OFF }

	/**
	 * Every registered listener gets each click, in the order they were added; extension buttons
	 * send a plain event, call buttons a CallButtonClickedEvent with the row's id.
	 */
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

	/**
	 * Holds no fields; one instance is shared by every listener of a single click.
	 */
	public static class ButtonClickedEvent
	{
	}

	/**
	 * A click on a button of a call row.
	 */
	public static class CallButtonClickedEvent extends ButtonClickedEvent
	{
		/**
		 * The same event goes to all listeners in turn, so a change made here by one listener is
		 * seen by the next.
		 */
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

	/**
	 * One event passes through all drop listeners in turn, so each sees the detail left by the one
	 * before, and the last value becomes the result of drop.
	 */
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
		/**
		 * Also the key of this row in calls; updateCallId changes both together.
		 */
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

		/**
		 * e.g. box-wide showPark true and row showPark false hides park; show also excludes the
		 * hidden button from the layout, so it takes no space.
		 */
		private void showButtons()
		{
			show(hold, MultiCallExtensionBox.this.showHold && showHold);
			show(park, MultiCallExtensionBox.this.showPark && showPark);
			show(record, MultiCallExtensionBox.this.showRecord && showRecord);
			show(hangup, MultiCallExtensionBox.this.showHangup && showHangup);
			show(mute, MultiCallExtensionBox.this.showMute && showMute);
		}
	}

	/**
	 * Adding the same listener twice makes it run twice per click.
	 */
	private final List<ButtonClickedListener> buttonListeners = new ArrayList<ButtonClickedListener>();
	private final List<DropListener> dropListeners = new ArrayList<DropListener>();
	/**
	 * Only one listener at a time: setDragListener replaces the previous one, and with none set
	 * dragData gives null, so every drag is refused.
	 */
	private DragListener dragListener;
	/**
	 * Gives the row of each call by its current id; the order of its values says nothing about the
	 * order of rows on screen.
	 */
	private final Hashtable<String, CallRow> calls = new Hashtable<String, CallRow>();

	/**
	 * All box-wide flags start true, so at first only each row's own flags decide.
	 */
	private boolean showHold = true;
	private boolean showPark = true;
	private boolean showRecord = true;
	private boolean showHangup = true;
	private boolean showMute = true;

	public MultiCallExtensionBox(Composite parent, int style)
	{
		super(parent, style, Messages.LocalExtensionMultiCallBox_set_as_originating_extension_tooltip, Messages.LocalExtensionMultiCallBox_note_label,
				Messages.LocalExtensionMultiCallBox_log_in_agent_tooltip, Messages.LocalExtensionMultiCallBox_log_off_agent_tooltip,
				Messages.LocalExtensionMultiCallBox_cell_phone_tooltip, Messages.LocalExtensionMultiCallBox_voice_mail_tooltip);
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

	/**
	 * Every row is rechecked at once, because a button's visibility depends on this flag and the
	 * row's flag together.
	 */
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
		// Seven columns: caller id, talk time and the five call buttons. Passing the row as drag
		// key makes the composite and its two labels drag sources that report this row's current
		// id; the buttons are created without body, so they are neither drag sources nor drop
		// targets.
		row.composite = composite(this, 7, row);
		// The labels show this color through the box's background mode; the buttons keep their
		// own.
		row.composite.setBackground(color);
		row.callerId = label(row.composite, true, row);
		row.callerId.setText(callerId);
		row.talkTime = label(row.composite, false, row);
		row.talkTime.setText(talkTime);
		row.hold = callButton(row, SWT.PUSH, "hold", Messages.CallTable_hold_tooltip, HOLD); //$NON-NLS-1$
		row.park = callButton(row, SWT.PUSH, "park", Messages.CallTable_park_tooltip, PARK); //$NON-NLS-1$
		row.record = callButton(row, SWT.TOGGLE, "record", Messages.CallTable_record_tooltip, RECORD); //$NON-NLS-1$
		row.hangup = callButton(row, SWT.PUSH, "hangup", Messages.CallTable_hangup_tooltip, HANGUP); //$NON-NLS-1$
		row.mute = callButton(row, SWT.TOGGLE, "mute", Messages.CallTable_mute_tootip, MUTE); //$NON-NLS-1$
		// setOn stores the state in the button data, and the click handler in button restores it,
		// so the toggle changes only when the model's answer comes back.
		setOn(row.record, recordOn);
		setMuted(row, mutedOn);
		row.showHold = showHold;
		row.showPark = showPark;
		row.showRecord = showRecord;
		row.showHangup = showHangup;
		row.showMute = showMute;
		// Run once all five row flags are set, since it reads them together with the box-wide
		// flags.
		row.showButtons();
		calls.put(id, row);
		// The row is a child of the box, so it is laid out below the rows added before it.
		requestLayout();
	}

	public void removeCall(String id)
	{
		// An unknown id does nothing.
		CallRow row = calls.remove(id);
		if (row != null)
		{
			row.composite.dispose();
			// Backwards, so removing at i does not shift the indexes still to check; disposing the
			// row composite disposed its labels too, and dropping them keeps addMouseListener from
			// touching disposed controls.
			for (int i = parts.size() - 1; i >= 0; i--)
			{
				if (parts.get(i).isDisposed())
				{
					parts.remove(i);
				}
			}
			requestLayout();
		}
	}

	public void updateCallId(String oldId, String newId)
	{
		CallRow row = calls.remove(oldId);
		if (row != null)
		{
			// Clicks and drags read row.id when they happen, so they report the new id from now
			// on.
			row.id = newId;
			calls.put(newId, row);
		}
	}

	/**
	 * Here and in the other per-call setters an unknown id is ignored.
	 */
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
			// Lays the row out again so the label's new text width is used.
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
			// Of the row's own flags, only hold can change after addCall.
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
	 * The event carries the row's id at the time of the click.
	 */
	private Button callButton(final CallRow row, int style, String image, String toolTip, final int clicked)
	{
		return button(row.composite, style, image, toolTip, new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Built at click time, so a call renamed by updateCallId reports its new id.
				CallButtonClickedEvent event = new CallButtonClickedEvent(row.id);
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
	 * Called by the base's extension buttons with SELECT to VOICE_MAIL; a value outside those
	 * calls no listener.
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
		// The detail starts as the one SWT gave and is returned unchanged when there are no drop
		// listeners; e.g. a listener that sets DND.DROP_NONE makes SWT treat the drop as refused.
		DropEvent event = new DropEvent();
		event.currentDataType = type;
		event.data = data;
		event.detail = detail;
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

	/**
	 * A drag on a call row carries the row's current id; elsewhere the id is null.
	 */
	Object dragData(Object key)
	{
		// The base calls this in both dragStart and dragSetData, so the listener runs twice per
		// drag and must give the same answer; for the header key or a null key the id stays null.
		DragEvent event = new DragEvent();
		event.callId = key instanceof CallRow ? ((CallRow)key).id : null;
		if (dragListener != null)
		{
			dragListener.setData(event);
		}
		return event.data;
	}
}
