/*
 * Drives a real Profile through PbxEnd's loopback socket. Each test sends event lines from the
 * server end and waits for the property changes the profile fires, or reads back the action lines
 * the profile writes. Every recorded event goes into one list, and await polls that list through
 * PbxEnd.waitFor until the named property appears. Because of this, tests wait on events rather
 * than fixed delays. The setup gives extension 201, queue Sales and three sent statuses, and the
 * profile also holds a status named Available.
 */
package com.evleren.operatorpanel.connectioncoreplugin.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ProfileTest {

	private PbxEnd pbx;
	private Profile profile;
	/**
	 * The list is synchronized so adds and scans stay consistent if they come from different
	 * threads. Iterating a synchronized list needs its lock, which find takes.
	 */
	private final List<PropertyChangeEvent> events = Collections.synchronizedList(new ArrayList<PropertyChangeEvent>());
	/**
	 * This one recorder is later added to extensions, calls and statuses too, so all events share
	 * one list.
	 */
	private final IPropertyChangeListener recorder = events::add;

	@Before
	public void connect() throws Exception
	{
		pbx = new PbxEnd("Main", "extension|201|Reception", "queue|Sales", "userStatus|Lunch|OUT", "userStatus|Busy|UNAVAILABLE", "userStatus|Away|OUT");
		profile = pbx.profile;
		profile.addProfileModificationListener(recorder);
		// The listeners are added after PbxEnd's constructor has synced, so setup events are not
		// in the list.
		profile.getLocalExtension("201").addExtensionModificationListener(recorder);
	}

	@After
	public void close() throws Exception
	{
		pbx.close();
	}

	private PropertyChangeEvent await(String property) throws Exception
	{
		// find returns the earliest matching event and the list is never cleared, so a second
		// await on the same property returns the first event again.
		PbxEnd.waitFor(() -> find(property) != null);
		return find(property);
	}

	private PropertyChangeEvent find(String property)
	{
		synchronized (events) {
			for (PropertyChangeEvent event : events)
				if (event.getProperty().equals(property))
					return event;
		}
		return null;
	}

	@Test
	public void extensionEventsChangeTheMapAndFireWhatTheViewCasts() throws Exception
	{
		pbx.send("extension|202|Sales");
		Extension added = (Extension)await("localExtensionAdded").getNewValue();
		assertSame(added, profile.getLocalExtension("202"));
		// A newly added extension starts unregistered.
		assertFalse(added.isRegisterd());

		Extension reception = profile.getLocalExtension("201");
		pbx.send("extension|201|Front desk");
		pbx.send("status|201|REGISTERD");
		pbx.send("number|201|210");
		// Waiting only for the renumber event is enough, because it comes from the last of the
		// three lines and sync shows that lines are applied in order.
		PropertyChangeEvent renumbered = await("extensionUpdated");
		assertEquals(Arrays.asList(reception, "201", "210"), Arrays.asList(renumbered.getSource(), renumbered.getOldValue(), renumbered.getNewValue()));
		assertEquals("Front desk", reception.getName());
		assertTrue(reception.isRegisterd());
		// After renumbering, the extension is found only under 210.
		assertNull(profile.getLocalExtension("201"));
		assertSame(reception, profile.getLocalExtension("210"));

		pbx.send("removeExtension|202");
		assertEquals("202", await("localExtensionRemoved").getNewValue());
		assertNull(profile.getLocalExtension("202"));
	}

	@Test
	public void newestCallIsTheTopCallAndCallEventsCarryTheirSource() throws Exception
	{
		Extension reception = profile.getLocalExtension("201");
		pbx.send("call|201|c1|LOCAL_LINKED|SIP/202-1|90|Sales|202|||");
		pbx.send("call|201|c2|RINGING|SIP/trunk-2|0|Customer|5550100|||");
		// Waiting on the stack size, not on an event, because the second call may arrive after the
		// first callAdded is recorded.
		PbxEnd.waitFor(() -> reception.getCallStack().size() == 2);
		Call top = reception.getCallStack().get(0);
		assertEquals("c2", top.getId());
		assertSame(reception, await("callAdded").getSource());
		Call older = reception.getLinkedCall("c1");
		// The 90 sent in the call line shows up as a linked time about 90 seconds ago; a delta of
		// 1 absorbs the delay.
		assertEquals(90, (System.currentTimeMillis() - older.getLinkedTime()) / 1000, 1);

		older.addCallModificationListener(recorder);
		pbx.send("hold|201|c1|true");
		assertSame(older, await("onHoldUpdated").getSource());
		assertTrue(older.isOnHold());

		// Unlike other call events, the callIdChanged event has the extension as its source.
		pbx.send("callId|201|c1|c9");
		PropertyChangeEvent renamed = await("callIdChanged");
		assertEquals(Arrays.asList(reception, "c1", "c9"), Arrays.asList(renamed.getSource(), renamed.getOldValue(), renamed.getNewValue()));
		assertSame(older, reception.getLinkedCall("c9"));

		pbx.send("removeCall|201|c2");
		assertEquals("c2", await("callRemoved").getOldValue());
		assertEquals(Arrays.asList(older), reception.getCallStack());
	}

	@Test
	public void availabilityStatusesSortByTypeThenNameAndFollowRenames() throws Exception
	{
		List<UserAvailabilityStatus> statuses = new ArrayList<UserAvailabilityStatus>(profile.getUserAvailabilityStatuss().values());
		Collections.sort(statuses);
		List<String> names = new ArrayList<String>();
		for (UserAvailabilityStatus status : statuses)
			names.add(status.getName());
		// Sorting is by type, then by name. Available comes first, Busy (UNAVAILABLE) next, then
		// Away and Lunch (both OUT) in alphabetical order.
		assertEquals(Arrays.asList("Available", "Busy", "Away", "Lunch"), names);

		Extension reception = profile.getLocalExtension("201");
		assertEquals("Available", reception.getUserAvailabilityStatus().getName());
		pbx.send("availability|201|Lunch");
		await("userAvailabilityStatusUpdated");
		UserAvailabilityStatus lunch = reception.getUserAvailabilityStatus();
		assertEquals(UserAvailabilityStatus.Type.OUT, lunch.getType());

		lunch.addUserAvailabilityStatusModificationListener(recorder);
		pbx.send("renameUserStatus|Lunch|Dinner");
		assertSame(lunch, await("userAvailabilityStatusNameUpdated").getSource());
		// The rename keeps the same object and moves its map key from Lunch to Dinner.
		assertSame(lunch, profile.getUserAvailabilityStatuss().get("Dinner"));
		assertEquals("Dinner", reception.getUserAvailabilityStatus().getName());
	}

	@Test
	public void aStatusSharedByTwoExtensionsKeepsTheListenerOneOfThemLeaves() throws Exception
	{
		pbx.send("extension|202|Sales");
		await("localExtensionAdded");
		UserAvailabilityStatus available = profile.getLocalExtension("201").getUserAvailabilityStatus();
		assertSame(available, profile.getLocalExtension("202").getUserAvailabilityStatus());
		available.addUserAvailabilityStatusModificationListener(recorder);
		available.addUserAvailabilityStatusModificationListener(recorder);

		pbx.send("availability|201|Lunch");
		await("userAvailabilityStatusUpdated");
		// The listener was added twice and is removed once. The rename event still reaching the
		// recorder shows one registration is left, even though 201 has moved off this status.
		available.removeUserAvailabilityStatusModificationListener(recorder);
		pbx.send("renameUserStatus|Available|Here");
		assertSame(available, await("userAvailabilityStatusNameUpdated").getSource());
	}

	@Test
	public void aSpyModeChangeFiresTheCallsMuteStatus() throws Exception
	{
		pbx.send("call|201|c3|LOCAL_LINKED|SIP/201-9|5|||7|800|mute");
		await("callAdded");
		Call spy = profile.getLocalExtension("201").getLinkedCall("c3");
		spy.addCallModificationListener(recorder);
		pbx.send("spy|201|c3|barge");
		// A change of spy mode fires muteStatusUpdated on the call.
		assertSame(spy, await("muteStatusUpdated").getSource());
		assertEquals("barge", spy.getSpyMode());
	}

	@Test
	public void membersAreFoundByQueueAndLocationAndLeaveTheirExtension() throws Exception
	{
		Extension reception = profile.getLocalExtension("201");
		pbx.send("member|Sales|SIP/201|201|3|false");
		pbx.send("pause|Sales|SIP/201|true");
		// The queue has no recorder, so the test waits on the member's state instead.
		PbxEnd.waitFor(() -> profile.getQueue("Sales").getMember("SIP/201") != null && profile.getQueue("Sales").getMember("SIP/201").isPaused());
		QueueMember member = profile.getQueue("Sales").getMember("SIP/201");
		assertEquals(3, member.getPenalty());
		assertEquals("201", member.getExtension());
		// The extension maps each queue name to the member locations it has there.
		assertEquals(Arrays.asList("SIP/201"), reception.getMembers().get("Sales"));

		pbx.send("removeMember|Sales|SIP/201");
		PbxEnd.waitFor(() -> reception.getMembers().isEmpty());
		assertNull(profile.getQueue("Sales").getMember("SIP/201"));
	}

	@Test
	public void agentLoginsAndButtonsAndColoursFireTheirProperties() throws Exception
	{
		Extension reception = profile.getLocalExtension("201");
		pbx.send("queueLogin|201|Sales|true");
		await("agentStatusUpdated");
		assertTrue(reception.isAgentLoggedIn());
		assertTrue(reception.isLoggedIntoQueueDynamicly("Sales"));

		pbx.send("button|Hold|false");
		assertEquals(false, await("setHoldExtensionButtonEnabled").getNewValue());
		assertFalse(profile.isHoldExtensionButtonEnabled());
		// Disabling the hold button leaves the park button enabled.
		assertTrue(profile.isParkExtensionButtonEnabled());

		pbx.send("color|Ringing|1,2,3");
		await("extensionStatusColorChange");
		// The color is sent as red, green and blue, so green is 2.
		assertEquals(2, profile.getRingingColor().getGreen());
	}

	@Test
	public void aBadLineIsSkippedAndTheNextStillApplies() throws Exception
	{
		// The unknown status line must not break the connection or stop the next line from being
		// applied.
		pbx.send("status|201|NO_SUCH_STATUS");
		pbx.send("doNotDisturb|201|true");
		assertEquals(true, await("doNotDisturbUpdated").getNewValue());
		assertEquals(Profile.ConnectionStatus.CONNECTED, profile.getConnectionStatus());
	}

	@Test
	public void lostSocketFiresDisconnected() throws Exception
	{
		pbx.close();
		// Closing the server end is seen by the profile as a lost connection.
		assertEquals(Profile.ConnectionStatus.DISCONNECTED, await("connectionStatusChange").getNewValue());
	}

	@Test
	public void selectingTheOriginatingExtensionStaysLocal() throws Exception
	{
		Extension reception = profile.getLocalExtension("201");
		profile.setSelectedOriginatingExtension(reception);
		assertSame(reception, await("selectedOriginatingExtensionChnaged").getNewValue());
		profile.hangupCallAction("c1");
		// The hangup line being the first one read shows that selecting the originating extension
		// sent nothing.
		assertEquals("hangupCall|c1", pbx.next());
	}

	@Test
	public void everyActionSendsOneTabSeparatedLine() throws Exception
	{
		profile.originateInsideAction("201", "5550100", false);
		profile.toggleDoNotDisturbAction("201");
		profile.transferAction("SIP/1", "extension", "201", "park", "202", false);
		profile.monitorCallAction("c1", "201");
		profile.stopMonitorCallAction("c1", "201");
		profile.muteCallAction("201", "1", "800");
		profile.unmuteCallAction("201", "1", "800");
		profile.setSpyModeAction("c1", "whisper");
		profile.originateToCellphoneAction("201", "202");
		profile.originateToVoicemailAction("201", "202");
		profile.setExtensionUserAvailabilityStatusAction("201", "Lunch");
		profile.setExtensionNoteAction("201", "Back soon", 1000L);
		profile.unparkCallAction("201", "701");
		profile.listenToVoiceMailAction("201", "202", "inbox", "7");
		profile.forwardVoiceMailAction("202", "201", "old", "7");
		profile.changeAgentLoginStatusAction("201", "Agent/1");
		profile.changeDynamicAgentLoginStatusAction("201", "Sales", -1);
		profile.pauseUnpauseQueueMemberAction("Sales", "SIP/201", "201", "Break");
		profile.setQueueMemberPenaltyAction("Sales", "SIP/201", 4);
		profile.setQueueMemberPauseReasonAction("Sales", "SIP/201", "Paperwork");
		String[] expected = {
				"originateInside|201|5550100|false", "toggleDoNotDisturb|201", "transfer|SIP/1|extension|201|park|202|false",
				"monitorCall|c1|201", "stopMonitorCall|c1|201", "muteCall|201|1|800", "unmuteCall|201|1|800", "setSpyMode|c1|whisper",
				"originateToCellphone|201|202", "originateToVoicemail|201|202", "setExtensionUserAvailabilityStatus|201|Lunch",
				"setExtensionNote|201|Back soon|1000", "unparkCall|201|701", "listenToVoiceMail|201|202|inbox|7",
				"forwardVoiceMail|202|201|old|7", "changeAgentLoginStatus|201|Agent/1", "changeDynamicAgentLoginStatus|201|Sales|-1",
				"pauseUnpauseQueueMember|Sales|SIP/201|201|Break", "setQueueMemberPenalty|Sales|SIP/201|4",
				"setQueueMemberPauseReason|Sales|SIP/201|Paperwork" };
		// Each action writes exactly one line, in call order. Values such as -1 and 1000L come
		// back as plain decimal text.
		for (String line : expected)
			assertEquals(line, pbx.next());
	}
}
