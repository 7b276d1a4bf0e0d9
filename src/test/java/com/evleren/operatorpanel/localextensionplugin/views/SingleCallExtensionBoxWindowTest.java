/*
 * Builds a single-call box window for one local extension and checks that its buttons act on the
 * extension's top call, that drops are handled, and that talk time starts from zero. It also
 * checks that hold respects the profile and that the shell of each pop-up menu goes when the menu
 * closes. Call and status lines go in through pbx before the box is built or before the window is
 * told of a change. Actions are read back from pbx in the order the clicks sent them.
 */
package com.evleren.operatorpanel.localextensionplugin.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evleren.operatorpanel.connectioncoreplugin.model.Extension;
import com.evleren.operatorpanel.connectioncoreplugin.model.PbxEnd;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.junit.Test;

public class SingleCallExtensionBoxWindowTest extends BoxWindowTestBase {

	/**
	 * Kept from boxOf so tests can drive updateTopCall and updateCallHoldStatus after the box
	 * exists.
	 */
	private SingleCallExtensionBoxWindow window;

	private Composite boxOf(String extension)
	{
		window = new SingleCallExtensionBoxWindow(shell, SWT.NONE, profile);
		window.addExtensionBox(profile.getLocalExtension(extension));
		return (Composite)window.getChildren()[0];
	}

	private Label talkTime(Composite box)
	{
		// The talk-time label is the one whose text has the form dd:dd:dd. It is looked up afresh
		// on each call rather than kept.
		return (Label)find(box, c -> c instanceof Label && ((Label)c).getText().matches("\\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void eachBoxButtonSendsItsActionForTheTopCall() throws Exception
	{
		Extension reception = profile.getLocalExtension("201");
		// With c1 and then c2 on 201, the buttons act on c2, the one sent last. Hold and park
		// transfer SIP/trunk-2, record and hangup use c2, and mute sends c2's fields 3 and 800.
		pbx.send("call|201|c1|LOCAL_LINKED|SIP/202-1|5|Sales|202|||");
		pbx.send("call|201|c2|OUTSIDE_LINKED|SIP/trunk-2|0|Customer|5550100|3|800|");
		pbx.sync();
		// Cellphone and voicemail send the selected extension 202 before the box's own 201.
		profile.setSelectedOriginatingExtension(profile.getLocalExtension("202"));
		Composite box = boxOf("201");

		click(box, Messages.LocalExtensionSingleCallBox_turn_on_do_not_disturb_tooltip);
		assertEquals("toggleDoNotDisturb|201", pbx.next());
		click(box, Messages.LocalExtensionSingleCallBox_cell_phone_tooltip);
		assertEquals("originateToCellphone|202|201", pbx.next());
		click(box, Messages.LocalExtensionSingleCallBox_voice_mail_tooltip);
		assertEquals("originateToVoicemail|202|201", pbx.next());
		click(box, Messages.LocalExtensionSingleCallBox_hold_tooltip);
		assertEquals("transfer|SIP/trunk-2|extension|201|hold|202|false", pbx.next());
		click(box, Messages.LocalExtensionSingleCallBox_park_tooltip);
		assertEquals("transfer|SIP/trunk-2|extension|201|park|202|false", pbx.next());
		click(box, Messages.LocalExtensionSingleCallBox_record_tooltip);
		assertEquals("monitorCall|c2|201", pbx.next());
		click(box, Messages.LocalExtensionSingleCallBox_mute_tooltip);
		assertEquals("muteCall|201|3|800", pbx.next());
		click(box, Messages.LocalExtensionSingleCallBox_hangup_tooltip);
		assertEquals("hangupCall|c2", pbx.next());
		click(box, Messages.LocalExtensionSingleCallBox_set_as_originating_extension_tooltip);
		assertSame(reception, profile.getSelectedOriginatingExtension());
	}

	@Test
	public void everyDropOnTheBoxSendsItsTransferOrIsRefused() throws Exception
	{
		assertEveryDrop(boxOf("201"));
	}

	@Test
	public void aCallLinkedJustNowShowsZeroTalkTimeFirst() throws Exception
	{
		Composite box = boxOf("201");
		Extension reception = profile.getLocalExtension("201");
		pbx.send("call|201|c3|OUTSIDE_LINKED|SIP/trunk-3|0|Customer|5550100|||");
		pbx.sync();
		window.updateTopCall(reception, true);
		// The caller label joins the name and the number, the number in angle brackets.
		assertTrue(find(box, c -> c instanceof Label && ((Label)c).getText().equals("Customer <5550100>")) != null);
		// Talk time must read zero at once and still read zero 300 ms later, then reach one
		// second, so the count starts when the call becomes the top call.
		long shown = System.currentTimeMillis();
		assertEquals("00:00:00", talkTime(box).getText());
		PbxEnd.waitFor(() -> System.currentTimeMillis() - shown > 300);
		assertEquals("00:00:00", talkTime(box).getText());
		PbxEnd.waitFor(() -> talkTime(box).getText().equals("00:00:01"));
	}

	@Test
	public void anOnHoldChangeLeavesHoldHiddenWhenTheProfileTurnedHoldOff() throws Exception
	{
		Extension reception = profile.getLocalExtension("201");
		// The profile turns hold off before the call exists. So even a call that is not on hold
		// leaves the hold button hidden after updateCallHoldStatus, while park shows.
		pbx.send("button|Hold|false");
		pbx.send("call|201|c4|LOCAL_LINKED|SIP/202-4|0|Sales|202|||");
		pbx.send("hold|201|c4|false");
		pbx.sync();
		Composite box = boxOf("201");
		window.updateCallHoldStatus(reception);
		assertFalse(button(box, Messages.LocalExtensionSingleCallBox_hold_tooltip).getVisible());
		assertTrue(button(box, Messages.LocalExtensionSingleCallBox_park_tooltip).getVisible());
	}

	@Test
	public void theShellOfEachPopUpMenuGoesWhenTheMenuCloses() throws Exception
	{
		// The agent line and the call's trailing whisper field are sent before the box is built.
		// The box menu, the mute button and the agent log-in button are then each checked for a
		// pop-up whose shell goes with it.
		pbx.send("agents|201|Agent/1001");
		pbx.send("call|201|c5|LOCAL_LINKED|SIP/202-5|0|Sales|202|||whisper");
		pbx.sync();
		Composite box = boxOf("201");
		window.updateTopCall(profile.getLocalExtension("201"), true);
		assertMenuShellGoesWhenTheMenuCloses(() -> rightClick(box));
		assertMenuShellGoesWhenTheMenuCloses(() -> click(box, Messages.LocalExtensionSingleCallBox_mute_tooltip));
		assertMenuShellGoesWhenTheMenuCloses(() -> click(box, Messages.LocalExtensionSingleCallBox_log_in_agent_tooltip));
	}
}
