/*
 * Gives view tests a shell, a connected Profile and helpers that find controls by tooltip, fire
 * clicks and right-clicks, catch pop-up menus and push synthetic drops into a control's
 * DropTarget. assertEveryDrop checks each drop's returned detail against extension 201's box. It
 * then reads from the server end the action line the drop should have sent. open runs before each
 * test and close after it; close shuts the socket and then disposes the shell.
 */
package com.evleren.operatorpanel.localextensionplugin.views;

import static org.junit.Assert.assertEquals;

import com.evleren.operatorpanel.connectioncoreplugin.draganddrop.CallTransfer;
import com.evleren.operatorpanel.connectioncoreplugin.draganddrop.HeldCallTransfer;
import com.evleren.operatorpanel.connectioncoreplugin.draganddrop.MeetMeUserCallTransfer;
import com.evleren.operatorpanel.connectioncoreplugin.draganddrop.ParkedCallTransfer;
import com.evleren.operatorpanel.connectioncoreplugin.draganddrop.QueueCallTransfer;
import com.evleren.operatorpanel.connectioncoreplugin.draganddrop.VoiceMailTransfer;
import com.evleren.operatorpanel.connectioncoreplugin.model.HeldCall;
import com.evleren.operatorpanel.connectioncoreplugin.model.MeetMeRoom;
import com.evleren.operatorpanel.connectioncoreplugin.model.ParkedCall;
import com.evleren.operatorpanel.connectioncoreplugin.model.PbxEnd;
import com.evleren.operatorpanel.connectioncoreplugin.model.Profile;
import com.evleren.operatorpanel.connectioncoreplugin.model.Queue;

import java.lang.reflect.Constructor;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;

/**
 * A shell on the test's display and a real Profile whose server end the test holds: extension
 * 201 with a cell phone, 202 with call c7, a queue and a pause reason.
 */
public abstract class BoxWindowTestBase {

	protected Display display;
	protected Shell shell;
	protected PbxEnd pbx;
	protected Profile profile;

	@Before
	public void open() throws Exception
	{
		display = Display.getDefault();
		shell = new Shell(display);
		// The constructor sends these lines and syncs, so the whole state is applied before any
		// test starts.
		pbx = new PbxEnd("Main", "extension|201|Reception", "status|201|REGISTERD", "cellPhone|201|5550142", "extension|202|Sales",
				"queue|Sales", "pauseReason|Break", "call|202|c7|LOCAL_LINKED|SIP/202-7|0|Bob|203|||");
		profile = pbx.profile;
	}

	@After
	public void close() throws Exception
	{
		pbx.close();
		shell.dispose();
	}

	/**
	 * The search is depth-first in pre-order: a child is tested, then its descendants, then the
	 * next sibling, and the first match wins.
	 */
	protected static Control find(Composite parent, Predicate<Control> test)
	{
		for (Control child : parent.getChildren()) {
			if (test.test(child))
				return child;
			if (child instanceof Composite) {
				Control found = find((Composite)child, test);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	protected static Button button(Composite box, String toolTip)
	{
		// Matching on the tooltip's start also finds tooltips that add text after the given one;
		// controls without a tooltip are passed over.
		return (Button)find(box, c -> c instanceof Button && c.getToolTipText() != null && c.getToolTipText().startsWith(toolTip));
	}

	protected static void click(Composite box, String toolTip)
	{
		// Fires the Selection listeners directly, without a real mouse event.
		button(box, toolTip).notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Runs what opens a pop-up menu, closes the menu once it shows and waits until the shells
	 * are as many as before.
	 */
	protected void assertMenuShellGoesWhenTheMenuCloses(Runnable open) throws Exception
	{
		// The shell count taken before the menu opens is what the final wait returns to.
		int shells = display.getShells().length;
		Menu[] shown = new Menu[1];
		// The filter sees every Show on the display; a widget that is not a menu leaves the
		// captured menu as it was.
		Listener show = e -> shown[0] = e.widget instanceof Menu ? (Menu)e.widget : shown[0];
		display.addFilter(SWT.Show, show);
		open.run();
		PbxEnd.waitFor(() -> shown[0] != null);
		display.removeFilter(SWT.Show, show);
		// Hiding the menu closes it; the wait then needs any shell that came with the menu to be
		// gone.
		shown[0].setVisible(false);
		PbxEnd.waitFor(() -> display.getShells().length == shells);
	}

	protected static void rightClick(Control control)
	{
		Event event = new Event();
		// Button 3 is the right mouse button in SWT.
		event.button = 3;
		control.notifyListeners(SWT.MouseDown, event);
	}

	/**
	 * Drops the data, offered as the transfer's type, on the control's drop target and gives the
	 * detail the drop ended with.
	 */
	protected static int drop(Control control, Transfer transfer, Object data) throws Exception
	{
		DropTarget target = (DropTarget)control.getData(DND.DROP_TARGET_KEY);
		// DNDEvent cannot be reached from test code, so it and DropTargetEvent's constructor that
		// takes it are built through reflection.
		Class<?> dndEvent = Class.forName("org.eclipse.swt.dnd.DNDEvent");
		Constructor<?> newDndEvent = dndEvent.getDeclaredConstructor();
		newDndEvent.setAccessible(true);
		Event base = (Event)newDndEvent.newInstance();
		base.widget = target;
		Constructor<DropTargetEvent> newEvent = DropTargetEvent.class.getDeclaredConstructor(dndEvent);
		newEvent.setAccessible(true);
		DropTargetEvent event = newEvent.newInstance(base);
		// The data is offered as the transfer's first supported type.
		event.currentDataType = transfer.getSupportedTypes()[0];
		event.data = data;
		// The drop starts as a move; a listener that refuses it sets DROP_NONE.
		event.detail = DND.DROP_MOVE;
		// Only the first drop listener on the target is called.
		target.getDropListeners()[0].drop(event);
		return event.detail;
	}

	private void assertDrop(Control target, Transfer transfer, Object data, String line) throws Exception
	{
		// A null line means the drop must be refused and nothing is read from the socket;
		// otherwise the drop must stay a move.
		assertEquals(line == null ? DND.DROP_NONE : DND.DROP_MOVE, drop(target, transfer, data));
		if (line != null)
			assertEquals(line, pbx.next());
	}

	/**
	 * Every kind of drop on the body, the cell phone and the voicemail button of extension 201's
	 * box sends its action, and a kind a target does not take is refused.
	 */
	protected void assertEveryDrop(Composite box) throws Exception
	{
		Object call = profile.getLocalExtension("202").getCallStack().get(0);
		Object queueCall = new Queue.QueueChannel(profile.getQueue("Sales"), "SIP/trunk-3");
		Object held = new HeldCall(profile, "h1");
		Object meetMeUser = new MeetMeRoom.MeetMeUser(new MeetMeRoom(profile, "800"), "SIP/204-4");
		Object voiceMail = new Profile.VoiceMailItem(profile, "202", Profile.VoiceMailItem.Folder.OLD, "5");
		Control cellPhone = button(box, Messages.LocalExtensionSingleCallBox_cell_phone_tooltip);
		Control voiceMailButton = button(box, Messages.LocalExtensionSingleCallBox_voice_mail_tooltip);

		// On the box body, each call kind is sent as a transfer to extension 201, a parked call is
		// unparked and a voicemail is listened to.
		assertDrop(box, CallTransfer.getInstance(), call, "transfer|SIP/202-7|extension|202|extension|201|false");
		assertDrop(box, QueueCallTransfer.getInstance(), queueCall, "transfer|SIP/trunk-3|queue|Sales|extension|201|false");
		assertDrop(box, HeldCallTransfer.getInstance(), held, "transfer|h1|hold||extension|201|false");
		assertDrop(box, ParkedCallTransfer.getInstance(), new ParkedCall(profile, "701"), "unparkCall|201|701");
		assertDrop(box, MeetMeUserCallTransfer.getInstance(), meetMeUser, "transfer|SIP/204-4|meetMeRoom|800|extension|201|false");
		assertDrop(box, VoiceMailTransfer.getInstance(), voiceMail, "listenToVoiceMail|201|202|old|5");
		// Plain text is not a kind the body takes.
		assertDrop(box, TextTransfer.getInstance(), "201", null);

		assertDrop(cellPhone, CallTransfer.getInstance(), call, "transfer|SIP/202-7|extension|202|cellphone|201|false");
		assertDrop(cellPhone, HeldCallTransfer.getInstance(), held, "transfer|h1|hold||cellphone|201|false");
		assertDrop(cellPhone, QueueCallTransfer.getInstance(), queueCall, "transfer|SIP/trunk-3|queue|Sales|cellphone|201|false");
		assertDrop(cellPhone, MeetMeUserCallTransfer.getInstance(), meetMeUser, "transfer|SIP/204-4|meetMeRoom|800|cellphone|201|false");
		// The cell phone button refuses voicemail.
		assertDrop(cellPhone, VoiceMailTransfer.getInstance(), voiceMail, null);

		assertDrop(voiceMailButton, CallTransfer.getInstance(), call, "transfer|SIP/202-7|extension|202|voicemail|201|false");
		assertDrop(voiceMailButton, HeldCallTransfer.getInstance(), held, "transfer|h1|hold||voicemail|201|false");
		assertDrop(voiceMailButton, QueueCallTransfer.getInstance(), queueCall, "transfer|SIP/trunk-3|queue|Sales|voicemail|201|false");
		assertDrop(voiceMailButton, MeetMeUserCallTransfer.getInstance(), meetMeUser, "transfer|SIP/204-4|meetMeRoom|800|voicemail|201|false");
		assertDrop(voiceMailButton, VoiceMailTransfer.getInstance(), voiceMail, "forwardVoiceMail|202|201|old|5");
		// The voicemail button refuses a parked call.
		assertDrop(voiceMailButton, ParkedCallTransfer.getInstance(), new ParkedCall(profile, "701"), null);
	}
}
