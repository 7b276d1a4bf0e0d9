/*
 * Opens each of the panel's small dialogs on the test display, fills its widgets and presses its
 * buttons in code, then checks the action lines read back from pbx. The shared setup makes
 * extension SIP/201 a member of two queues and adds one pause reason and one user status, so every
 * test starts from the same profile. Dialogs are found by title among the display's shells and
 * buttons by their label, so the tests do not depend on layout.
 */
package com.evleren.operatorpanel.localextensionplugin.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evleren.operatorpanel.connectioncoreplugin.model.PauseReasonShell;
import com.evleren.operatorpanel.connectioncoreplugin.model.QueueMember;
import com.evleren.operatorpanel.statusutilities.view.StatusNoteWindow;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Before;
import org.junit.Test;

public class DialogsTest extends BoxWindowTestBase {

	/**
	 * Each line describes one object. The Sales membership carries 3, the value the penalty dialog
	 * later shows. sync is called before any test reads the profile.
	 */
	@Before
	public void members() throws Exception
	{
		pbx.send("queue|Support");
		pbx.send("pauseReason|Paperwork");
		pbx.send("userStatus|Lunch|OUT");
		pbx.send("member|Sales|SIP/201|201|3|false");
		pbx.send("member|Support|SIP/201|201|0|true");
		pbx.sync();
	}

	private Shell dialog(String title)
	{
		// Scans from the newest shell back, so when a dialog with the same title is opened a
		// second time, the later one is returned. Null means no open shell has that title.
		Shell[] shells = display.getShells();
		for (int i = shells.length - 1; i >= 0; i--)
			if (shells[i].getText().equals(title))
				return shells[i];
		return null;
	}

	/**
	 * Fires Selection directly on the button with the given text, using an empty Event, so no real
	 * mouse click is needed.
	 */
	private static void press(Shell dialog, String label)
	{
		((Button)find(dialog, c -> c instanceof Button && ((Button)c).getText().equals(label))).notifyListeners(SWT.Selection, new Event());
	}

	private Set<String> next(int lines) throws Exception
	{
		// A set lets the check ignore the order in which the per-member lines arrive. Two
		// identical lines would shrink the set and fail the comparison.
		Set<String> read = new HashSet<String>();
		for (int i = 0; i < lines; i++)
			read.add(pbx.next());
		return read;
	}

	@Test
	public void penaltyDialogSendsTheNewPenaltyAndIgnoresBlankInput() throws Exception
	{
		new PenaltyShell(profile.getQueue("Sales").getMember("SIP/201")).open();
		Shell dialog = dialog(Messages.LocalExtensionView_penalty_label);
		Text penalty = (Text)find(dialog, c -> c instanceof Text);
		assertEquals("3", penalty.getText());
		// A blank penalty must keep the dialog open and send nothing, so the next line read is the
		// one for 7.
		penalty.setText("");
		press(dialog, Messages.LocalExtensionView_set_penalty_label);
		assertFalse(dialog.isDisposed());
		penalty.setText("7");
		press(dialog, Messages.LocalExtensionView_set_penalty_label);
		assertEquals("setQueueMemberPenalty|Sales|SIP/201|7", pbx.next());
		assertTrue(dialog.isDisposed());
	}

	@Test
	public void loginPenaltyDialogLogsIntoTheQueueWithTheTypedPenalty() throws Exception
	{
		new LoginPenaltyShell(profile.getQueue("Support"), profile.getLocalExtension("201")).open();
		Shell dialog = dialog(Messages.LocalExtensionView_penalty_label);
		((Text)find(dialog, c -> c instanceof Text)).setText("4");
		press(dialog, Messages.LocalExtensionView_set_penalty_label);
		assertEquals("changeDynamicAgentLoginStatus|201|Support|4", pbx.next());
	}

	@Test
	public void pauseReasonDialogPausesEachMemberOrOnlyRenamesTheReasonOfPausedOnes() throws Exception
	{
		Set<QueueMember> members = new HashSet<QueueMember>(Arrays.asList(profile.getQueue("Sales").getMember("SIP/201"), profile.getQueue("Support").getMember("SIP/201")));
		new PauseReasonShell(profile, members, false).open();
		Shell dialog = dialog(Messages.LocalExtensionView_set_pause_reason_label);
		((Combo)find(dialog, c -> c instanceof Combo)).select(1);
		press(dialog, Messages.LocalExtensionSingleCallBox_set_label);
		assertEquals(new HashSet<String>(Arrays.asList("pauseUnpauseQueueMember|Sales|SIP/201|201|Paperwork", "pauseUnpauseQueueMember|Support|SIP/201|201|Paperwork")), next(2));

		// With the flag set, the same members get setQueueMemberPauseReason instead of a pause.
		// With no reason selected, the reason sent is Break.
		new PauseReasonShell(profile, members, true).open();
		press(dialog(Messages.LocalExtensionView_set_pause_reason_label), Messages.LocalExtensionSingleCallBox_set_label);
		assertEquals(new HashSet<String>(Arrays.asList("setQueueMemberPauseReason|Sales|SIP/201|Break", "setQueueMemberPauseReason|Support|SIP/201|Break")), next(2));
	}

	@Test
	public void statusNoteWindowSetsOneExtensionAndClearsEveryExtension() throws Exception
	{
		new StatusNoteWindow(profile, profile.getLocalExtension("201"), false).open();
		Shell dialog = dialog(Messages.LocalExtensionSingleCallBox_availability_note_title);
		Combo status = (Combo)find(dialog, c -> c instanceof Combo);
		status.select(Arrays.asList(status.getItems()).indexOf("Lunch"));
		((Text)find(dialog, c -> c instanceof Text)).setText("Back at half past nine");
		((DateTime)find(dialog, c -> c instanceof DateTime && (c.getStyle() & SWT.DATE) != 0)).setDate(2027, 0, 2);
		((DateTime)find(dialog, c -> c instanceof DateTime && (c.getStyle() & SWT.TIME) != 0)).setTime(9, 30, 0);
		press(dialog, Messages.LocalExtensionSingleCallBox_set_label);
		Calendar returnTime = Calendar.getInstance();
		// clear() zeroes every field, milliseconds included, so the expected value matches the
		// picked date and time, with seconds 0, in the default time zone.
		returnTime.clear();
		returnTime.set(2027, 0, 2, 9, 30, 0);
		assertEquals("setExtensionUserAvailabilityStatus|201|Lunch", pbx.next());
		assertEquals("setExtensionNote|201|Back at half past nine|" + returnTime.getTimeInMillis(), pbx.next());

		// With no extension and the flag set, Clear sends an empty note with time 0 for each local
		// extension, here 201 and 202.
		new StatusNoteWindow(profile, null, true).open();
		press(dialog(Messages.LocalExtensionSingleCallBox_availability_note_title), Messages.LocalExtensionSingleCallBox_clear_label);
		assertEquals(new HashSet<String>(Arrays.asList("setExtensionNote|201||0", "setExtensionNote|202||0")), next(2));
	}
}
