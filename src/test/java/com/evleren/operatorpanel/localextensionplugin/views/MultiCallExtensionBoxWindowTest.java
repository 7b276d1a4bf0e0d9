/*
 * Builds a multi-call box window for one local extension and checks that its extension buttons,
 * per-call row buttons, drops and menu send the right action lines or change the profile. Each
 * test first feeds call or status lines through pbx. It then builds the box, or tells the window
 * of a change through its update methods, and reads the resulting actions back in order.
 */
package com.evleren.operatorpanel.localextensionplugin.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evleren.operatorpanel.connectioncoreplugin.model.Call;
import com.evleren.operatorpanel.connectioncoreplugin.model.Extension;
import com.evleren.operatorpanel.connectioncoreplugin.model.PbxEnd;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.junit.Test;

public class MultiCallExtensionBoxWindowTest extends BoxWindowTestBase {

	/**
	 * Set by boxOf, so tests can call the window's update methods after the box exists.
	 */
	private MultiCallExtensionBoxWindow window;

	private Composite boxOf(String extension)
	{
		// A fresh window holding a single box, so that box is child 0.
		window = new MultiCallExtensionBoxWindow(shell, SWT.NONE, profile);
		window.addExtensionBox(profile.getLocalExtension(extension));
		return (Composite)window.getChildren()[0];
	}

	@Test
	public void extensionAndCallRowButtonsSendTheirActionsWithTheRowsCurrentCallId() throws Exception
	{
		Extension reception = profile.getLocalExtension("201");
		pbx.send("call|201|c1|LOCAL_LINKED|SIP/202-1|5|Sales|202|3|800|");
		pbx.sync();
		// Originating actions name the selected extension first: with 202 selected, cellphone and
		// voicemail send 202 and then 201.
		profile.setSelectedOriginatingExtension(profile.getLocalExtension("202"));
		Composite box = boxOf("201");

		click(box, Messages.LocalExtensionSingleCallBox_turn_on_do_not_disturb_tooltip);
		assertEquals("toggleDoNotDisturb|201", pbx.next());
		click(box, Messages.LocalExtensionMultiCallBox_cell_phone_tooltip);
		assertEquals("originateToCellphone|202|201", pbx.next());
		click(box, Messages.LocalExtensionMultiCallBox_voice_mail_tooltip);
		assertEquals("originateToVoicemail|202|201", pbx.next());

		// After the id changes from c1 to c9, record and hangup use c9. Hold and park still name
		// the call's channel SIP/202-1, and mute sends the call line's last two filled fields, 3
		// and 800.
		pbx.send("callId|201|c1|c9");
		pbx.sync();
		window.updateCallId("201", "c1", "c9");
		click(box, Messages.CallTable_hold_tooltip);
		assertEquals("transfer|SIP/202-1|extension|201|hold|202|false", pbx.next());
		click(box, Messages.CallTable_park_tooltip);
		assertEquals("transfer|SIP/202-1|extension|201|park|202|false", pbx.next());
		click(box, Messages.CallTable_record_tooltip);
		assertEquals("monitorCall|c9|201", pbx.next());
		click(box, Messages.CallTable_mute_tootip);
		assertEquals("muteCall|201|3|800", pbx.next());
		click(box, Messages.CallTable_hangup_tooltip);
		assertEquals("hangupCall|c9", pbx.next());
		// This button makes the box's own extension the originating one, replacing 202.
		click(box, Messages.LocalExtensionMultiCallBox_set_as_originating_extension_tooltip);
		assertSame(reception, profile.getSelectedOriginatingExtension());
	}

	@Test
	public void everyDropOnTheBoxSendsItsTransferOrIsRefused() throws Exception
	{
		assertEveryDrop(boxOf("201"));
	}

	@Test
	public void rowHoldShowsOnlyWhenTheProfileAndTheCallAllowIt() throws Exception
	{
		Extension reception = profile.getLocalExtension("201");
		pbx.send("call|201|c5|LOCAL_LINKED|SIP/202-5|0|Sales|202|||");
		pbx.sync();
		Composite box = boxOf("201");
		Call call = reception.getLinkedCall("c5");
		assertTrue(button(box, Messages.CallTable_hold_tooltip).getVisible());

		// Holding the call hides its hold button. The later hold-false line alone would not bring
		// it back here, because the button line turns hold off in the profile; park stays visible.
		pbx.send("hold|201|c5|true");
		pbx.sync();
		window.updateCallHoldStatus(call);
		assertFalse(button(box, Messages.CallTable_hold_tooltip).getVisible());

		pbx.send("hold|201|c5|false");
		pbx.send("button|Hold|false");
		pbx.sync();
		window.updateCallHoldStatus(call);
		window.updateEnabledButtons();
		assertFalse(button(box, Messages.CallTable_hold_tooltip).getVisible());
		assertTrue(button(box, Messages.CallTable_park_tooltip).getVisible());
	}

	@Test
	public void aCallLinkedJustNowShowsZeroTalkTimeFirst() throws Exception
	{
		Composite box = boxOf("201");
		pbx.send("call|201|c6|RINGING|SIP/trunk-6|0|Customer|5550100|||");
		pbx.sync();
		window.addCall(profile.getLocalExtension("201").getLinkedCall("c6"));
		Label talkTime = (Label)find(box, c -> c instanceof Label && ((Label)c).getText().matches("\\d\\d:\\d\\d:\\d\\d"));
		// The count must read zero at once and still read zero 300 ms later, then reach one
		// second, so it runs from when the call was added to the box.
		long shown = System.currentTimeMillis();
		assertEquals("00:00:00", talkTime.getText());
		PbxEnd.waitFor(() -> System.currentTimeMillis() - shown > 300);
		assertEquals("00:00:00", talkTime.getText());
		PbxEnd.waitFor(() -> talkTime.getText().equals("00:00:01"));
	}

	@Test
	public void theShellOfTheBoxMenuGoesWhenTheMenuCloses() throws Exception
	{
		Composite box = boxOf("201");
		assertMenuShellGoesWhenTheMenuCloses(() -> rightClick(box));
	}
}
