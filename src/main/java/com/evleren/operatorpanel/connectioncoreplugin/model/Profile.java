/*
 * Keeps a socket to one control server and a model of its extensions, calls, queues, statuses and
 * display settings, built from the server's tab-separated event lines. connect opens the socket
 * and starts a daemon reader thread that runs run, which splits each line and hands it to
 * handleEvent. handleEvent updates the shared maps and fires a named property on the profile,
 * extension, call or status object concerned, so listeners are called on that reader thread. The
 * action methods go the other way: each writes one line through send on the caller's thread. The
 * constructor seeds the colours and the "Available" status so the getters return values before any
 * event arrives.
 */
package com.evleren.operatorpanel.connectioncoreplugin.model;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.graphics.Color;

/**
 * A connection to one PBX control server and the model of what it reports. Actions go out as
 * one line each: the action's name and its arguments, tab separated. Event lines come back in
 * the same form; a reader thread applies each to the model and fires the property the views
 * listen for. The line formats are listed in the README.
 */
public class Profile extends ModelObject implements Runnable {

	public enum ConnectionStatus { CONNECTED, DISCONNECTED }

	/**
	 * A voicemail message, as dragged from a voicemail view.
	 */
	public static class VoiceMailItem {
		public enum Folder { INBOX, OLD, WORK, FAMILY, FRIENDS }

		public final Profile profile;
		public final String extension;
		public final Folder folder;
		public final String id;

		public VoiceMailItem(Profile profile, String extension, Folder folder, String id)
		{
			this.profile = profile;
			this.extension = extension;
			this.folder = folder;
			this.id = id;
		}
	}

	private final String name;
	private Socket socket;
	private PrintWriter out;
	private ConnectionStatus connectionStatus = ConnectionStatus.DISCONNECTED;
	/**
	 * Concurrent because the reader thread writes while the UI thread reads. Keyed by extension
	 * number; a "number" event moves an entry to its new key.
	 */
	private final Map<String,Extension> localExtensions = new ConcurrentHashMap<String,Extension>();
	private final Map<String,Queue> queues = new ConcurrentHashMap<String,Queue>();
	private final Map<String,UserAvailabilityStatus> userAvailabilityStatuses = new ConcurrentHashMap<String,UserAvailabilityStatus>();
	/**
	 * Grows by one entry per "pauseReason" event and is not cleared here, so a repeated reason
	 * appears twice.
	 */
	private final Vector<String> pauseReasons = new Vector<String>();
	/**
	 * Linked so menu labels keep the server's order; a repeated label replaces its URL but keeps
	 * its first position.
	 */
	private final Map<String,String> extensionUrls = new LinkedHashMap<String,String>();
	/**
	 * Holds the names of buttons the server switched off; a name that is absent means enabled, so
	 * every button starts enabled.
	 */
	private final Set<String> disabledButtons = ConcurrentHashMap.newKeySet();
	private final Map<String,Color> colors = new ConcurrentHashMap<String,Color>();
	/**
	 * Local to the panel; changed only by setSelectedOriginatingExtension.
	 */
	private Extension selectedOriginatingExtension = null;

	public Profile(String name)
	{
		this.name = name;
		// Extensions created by "extension" events start with this status until an "availability"
		// event replaces it.
		userAvailabilityStatuses.put("Available", new UserAvailabilityStatus("Available", UserAvailabilityStatus.Type.AVAILABLE));
		// Defaults until a "color" event with the same key replaces them.
		colors.put("Registered", new Color(255, 255, 255));
		colors.put("Unregistered", new Color(190, 190, 190));
		colors.put("Ringing", new Color(255, 235, 120));
		colors.put("Pending", new Color(255, 200, 140));
		colors.put("LocalLinked", new Color(170, 230, 170));
		colors.put("OutsideLinked", new Color(170, 200, 255));
		colors.put("QueueLinked", new Color(220, 180, 255));
	}

	/**
	 * Opens the socket to the server and starts reading its events.
	 */
	public void connect(String host, int port) throws IOException
	{
		socket = new Socket(host, port);
		// Auto-flush is on, so each println in send reaches the server at once.
		out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
		// Set before the reader starts, so listeners see CONNECTED before the first event is
		// applied.
		setConnectionStatus(ConnectionStatus.CONNECTED);
		Thread reader = new Thread(this, "Profile " + name);
		// A daemon thread does not keep the JVM alive after the workbench exits.
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * Reads event lines until the socket is lost, then reports DISCONNECTED.
	 */
	public void run()
	{
		try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				try {
					// The limit -1 keeps trailing empty fields: "note\t100\t" splits to
					// ["note","100",""] and clears the note, whereas without it the split would
					// give two fields and f[2] would throw.
					handleEvent(line.split("\t", -1));
				} catch (RuntimeException e) {
					System.err.println("Profile " + name + ": bad event line: " + line + " (" + e + ")");
				}
			}
		} catch (IOException e) {
			// The connection is gone either way.
		}
		// Reached both on end of stream and after an IOException.
		setConnectionStatus(ConnectionStatus.DISCONNECTED);
	}

	private void setConnectionStatus(ConnectionStatus status)
	{
		// Runs on the caller of connect first and later on the reader thread, so listeners must
		// not assume the UI thread.
		ConnectionStatus old = connectionStatus;
		connectionStatus = status;
		fire("connectionStatusChange", old, status);
	}

	/**
	 * Applies one event to the model. f[0] is the event's name, the rest its fields.
	 */
	private void handleEvent(String[] f)
	{
		// f[1] is looked up as an extension number for every event, even where it is a queue or
		// status name; those cases ignore ext or reassign it.
		Extension ext = f.length > 1 ? localExtensions.get(f[1]) : null;
		// f[2] is taken as a call id within that extension's stack; call stays null when no call
		// matches.
		Call call = ext != null && f.length > 2 ? ext.getLinkedCall(f[2]) : null;
		switch (f[0]) {
		case "extension":
			if (ext == null) {
				ext = new Extension(this, f[1], f[2], userAvailabilityStatuses.get("Available"));
				localExtensions.put(f[1], ext);
				fire("localExtensionAdded", null, ext);
			} else {
				ext.name = f[2];
				ext.fire("nameChanged", null, f[2]);
			}
			break;
		case "removeExtension":
			localExtensions.remove(f[1]);
			fire("localExtensionRemoved", null, f[1]);
			break;
		case "number":
			// Removes the old key before putting the new one; the event carries the old number as
			// oldValue and the new one as newValue.
			localExtensions.remove(f[1]);
			ext.extension = f[2];
			localExtensions.put(f[2], ext);
			ext.fire("extensionUpdated", f[1], f[2]);
			break;
		case "cellPhone":
			ext.cellPhone = f[2];
			ext.fire("cellPhoneUpdated", null, f[2]);
			break;
		case "status":
			// valueOf needs the exact constant name, otherwise it throws and run skips the line.
			ext.extensionStatus = Extension.ExtensionStatus.valueOf(f[2]);
			ext.fire("extensionStatusUpdated", null, ext.extensionStatus);
			break;
		case "doNotDisturb":
			ext.doNotDisturb = Boolean.parseBoolean(f[2]);
			ext.fire("doNotDisturbUpdated", null, ext.doNotDisturb);
			break;
		case "availability":
			ext.userAvailabilityStatus = userAvailabilityStatuses.get(f[2]);
			ext.fire("userAvailabilityStatusUpdated", null, ext.userAvailabilityStatus);
			break;
		case "note":
			ext.note = f[2];
			ext.fire("noteUpdated", null, f[2]);
			break;
		case "returnTime":
			ext.returnTime = Long.parseLong(f[2]);
			ext.fire("returnTimeUpdated", null, ext.returnTime);
			break;
		case "agents":
			ext.agents.clear();
			// Needed because "".split(",") gives one empty string, which would add an empty agent
			// name.
			if (!f[2].equals(""))
				ext.agents.addAll(Arrays.asList(f[2].split(",")));
			break;
		case "agentLogin":
			// f[2] is the agent and f[3] is "true" for login; the fired value is the combined
			// state from isAgentLoggedIn.
			if (Boolean.parseBoolean(f[3]))
				ext.loggedInAgents.add(f[2]);
			else
				ext.loggedInAgents.remove(f[2]);
			ext.fire("agentStatusUpdated", null, ext.isAgentLoggedIn());
			break;
		case "queueLogin":
			if (Boolean.parseBoolean(f[3]))
				ext.dynamicQueues.add(f[2]);
			else
				ext.dynamicQueues.remove(f[2]);
			ext.fire("agentStatusUpdated", null, ext.isAgentLoggedIn());
			break;
		case "loginPenalty":
			// No property is fired, so views read these values only when they next ask.
			ext.setPenaltyOnAgentLogin = Boolean.parseBoolean(f[2]);
			ext.agentLoginPenalty = Integer.parseInt(f[3]);
			break;
		case "call":
			call = new Call(ext, f[2]);
			call.callStatus = Call.CallStatus.valueOf(f[3]);
			call.linkedChannelId = f[4];
			// f[5] is the seconds elapsed since linking: with f[5]="90" and a clock of 1,000,000
			// ms, linkedTime becomes 910,000.
			call.linkedTime = System.currentTimeMillis() - Long.parseLong(f[5]) * 1000L;
			call.talkingToName = f[6];
			call.talkingToNumber = f[7];
			call.userNumber = f[8];
			call.roomNumber = f[9];
			call.spyMode = f[10];
			// Inserting at index 0 keeps the newest call on top of the stack.
			ext.callStack.add(0, call);
			ext.fire("callAdded", null, call);
			break;
		case "callStatus":
			// The box colour follows the top call's status.
			call.callStatus = Call.CallStatus.valueOf(f[3]);
			// Only the call's status changes; the fired value is the extension's unchanged status,
			// so listeners must read the top call themselves.
			ext.fire("extensionStatusUpdated", null, ext.extensionStatus);
			break;
		case "callerId":
			call.talkingToName = f[3];
			call.talkingToNumber = f[4];
			call.fire("callerIdUpdated", null, f[4]);
			break;
		case "removeCall":
			// When no call matches, call is null, nothing is removed, and callRemoved still fires
			// with the id from the line.
			ext.callStack.remove(call);
			ext.fire("callRemoved", f[2], null);
			break;
		case "callId":
			// Later events for this call must use the new id in f[3].
			call.id = f[3];
			ext.fire("callIdChanged", f[2], f[3]);
			break;
		case "recording":
			call.recording = Boolean.parseBoolean(f[3]);
			call.fire("recordingStatusUpdated", null, call.recording);
			break;
		case "mute":
			call.muted = Boolean.parseBoolean(f[3]);
			call.fire("muteStatusUpdated", null, call.muted);
			break;
		case "hold":
			call.onHold = Boolean.parseBoolean(f[3]);
			call.fire("onHoldUpdated", null, call.onHold);
			break;
		case "spy":
			call.spyMode = f[3];
			// A spy mode change is reported under the mute property with the mute value, so
			// listeners for that property must also re-read getSpyMode.
			call.fire("muteStatusUpdated", null, call.muted);
			break;
		case "userStatus":
			UserAvailabilityStatus status = userAvailabilityStatuses.get(f[1]);
			// f[1] is the status name and f[2] its type; a new status fires nothing, while an
			// existing one fires a type change.
			if (status == null) {
				userAvailabilityStatuses.put(f[1], new UserAvailabilityStatus(f[1], UserAvailabilityStatus.Type.valueOf(f[2])));
			} else {
				status.type = UserAvailabilityStatus.Type.valueOf(f[2]);
				status.fire("userAvailabilityStatusTypeUpdated", null, status.type);
			}
			break;
		case "renameUserStatus":
			// Re-keys the shared object, so extensions that hold it see the new name without any
			// change of their own.
			status = userAvailabilityStatuses.remove(f[1]);
			status.name = f[2];
			userAvailabilityStatuses.put(f[2], status);
			status.fire("userAvailabilityStatusNameUpdated", f[1], f[2]);
			break;
		case "pauseReason":
			pauseReasons.add(f[1]);
			break;
		case "queue":
			// putIfAbsent keeps an existing queue and its members when the same "queue" line
			// arrives again.
			queues.putIfAbsent(f[1], new Queue(this, f[1]));
			break;
		case "member":
			Queue queue = queues.get(f[1]);
			// f[2] is the location, which keys the member in the queue, f[3] the extension, f[4]
			// the penalty and f[5] the paused flag.
			QueueMember member = new QueueMember(queue, f[2], f[3]);
			member.penalty = Integer.parseInt(f[4]);
			member.paused = Boolean.parseBoolean(f[5]);
			queue.members.put(f[2], member);
			// Reassigns ext by the member's extension, replacing the earlier lookup by f[1], which
			// here is a queue name.
			if ((ext = localExtensions.get(f[3])) != null) {
				Vector<String> locations = ext.members.get(f[1]);
				if (locations == null) {
					locations = new Vector<String>();
					ext.members.put(f[1], locations);
				}
				locations.add(f[2]);
			}
			break;
		case "removeMember":
			member = queues.get(f[1]).members.remove(f[2]);
			Vector<String> locations;
			// The extension is found through the removed member; its location list is dropped once
			// empty, so getMembers holds only queues with locations.
			if ((ext = localExtensions.get(member.getExtension())) != null && (locations = ext.members.get(f[1])) != null) {
				locations.remove(f[2]);
				if (locations.isEmpty())
					ext.members.remove(f[1]);
			}
			break;
		case "pause":
			queues.get(f[1]).getMember(f[2]).paused = Boolean.parseBoolean(f[3]);
			break;
		case "penalty":
			queues.get(f[1]).getMember(f[2]).penalty = Integer.parseInt(f[3]);
			break;
		case "button":
			if (Boolean.parseBoolean(f[2]))
				disabledButtons.remove(f[1]);
			else
				disabledButtons.add(f[1]);
			// The property name is built from the button name: "Hold" fires
			// "setHoldExtensionButtonEnabled".
			fire("set" + f[1] + "ExtensionButtonEnabled", null, Boolean.parseBoolean(f[2]));
			break;
		case "color":
			// f[2] holds "r,g,b" decimals; for example, "255,0,0" gives red under the key in f[1].
			String[] rgb = f[2].split(",");
			colors.put(f[1], new Color(Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2])));
			fire("extensionStatusColorChange", f[1], colors.get(f[1]));
			break;
		case "url":
			extensionUrls.put(f[1], f[2]);
			break;
		default:
			// Unknown events are logged, not thrown, so they do not reach run's catch.
			System.err.println("Profile " + name + ": unknown event " + f[0]);
		}
	}

	private void send(String... fields)
	{
		// Before connect, out is null and the action line is dropped without notice.
		if (out != null)
			out.println(String.join("\t", fields));
	}

	public String getName()
	{
		return name;
	}

	public ConnectionStatus getConnectionStatus()
	{
		return connectionStatus;
	}

	public Map<String,Extension> getLocalExtensions()
	{
		// Returns the live concurrent map, which the reader thread may change while a caller
		// iterates it.
		return localExtensions;
	}

	public Extension getLocalExtension(String extension)
	{
		return localExtensions.get(extension);
	}

	public Map<String,Queue> getQueues()
	{
		return queues;
	}

	public Queue getQueue(String name)
	{
		return queues.get(name);
	}

	public Vector<String> getPauseReasons()
	{
		// Returns the live Vector that "pauseReason" events append to; PauseReasonShell copies it
		// when it opens.
		return pauseReasons;
	}

	public Map<String,UserAvailabilityStatus> getUserAvailabilityStatuss()
	{
		return userAvailabilityStatuses;
	}

	/**
	 * Maps a menu label to a URL template holding %EXTENSION%, in the order the server gave them.
	 */
	public Map<String,String> getExtesnionUrls()
	{
		return extensionUrls;
	}

	public Extension getSelectedOriginatingExtension()
	{
		return selectedOriginatingExtension;
	}

	/**
	 * Chooses the extension that the panel's calls start from. This is local to the panel and is
	 * not sent to the server.
	 */
	public void setSelectedOriginatingExtension(Extension extension)
	{
		Extension old = selectedOriginatingExtension;
		selectedOriginatingExtension = extension;
		// Listeners must match the property name exactly as spelled here.
		fire("selectedOriginatingExtensionChnaged", old, extension);
	}

	public boolean isHoldExtensionButtonEnabled()
	{
		// True unless a "button" event with "false" named "Hold"; the same rule holds for the
		// other button getters.
		return !disabledButtons.contains("Hold");
	}

	public boolean isParkExtensionButtonEnabled()
	{
		return !disabledButtons.contains("Park");
	}

	public boolean isRecordExtensionButtonEnabled()
	{
		return !disabledButtons.contains("Record");
	}

	public boolean isHangupExtensionButtonEnabled()
	{
		return !disabledButtons.contains("Hangup");
	}

	public boolean isCellPhoneExtensionButtonEnabled()
	{
		return !disabledButtons.contains("CellPhone");
	}

	public boolean isVoiceMailExtensionButtonEnabled()
	{
		return !disabledButtons.contains("VoiceMail");
	}

	public boolean isAgentExtensionButtonEnabled()
	{
		return !disabledButtons.contains("Agent");
	}

	public boolean isMuteExtensionButtonEnabled()
	{
		return !disabledButtons.contains("Mute");
	}

	public boolean isDoNotDisturbExtensionButtonEnabled()
	{
		return !disabledButtons.contains("DoNotDisturb");
	}

	public Color getRegisteredColor()
	{
		// Returns the seeded colour until a "color" event replaces this key; the other colour
		// getters behave the same way.
		return colors.get("Registered");
	}

	public Color getUnregisteredColor()
	{
		return colors.get("Unregistered");
	}

	public Color getRingingColor()
	{
		return colors.get("Ringing");
	}

	public Color getPendingColor()
	{
		return colors.get("Pending");
	}

	public Color getLocalLinkedColor()
	{
		return colors.get("LocalLinked");
	}

	public Color getOutsideLinkedColor()
	{
		return colors.get("OutsideLinked");
	}

	public Color getQueueLinkedColor()
	{
		return colors.get("QueueLinked");
	}

	public void addProfileModificationListener(IPropertyChangeListener listener)
	{
		addListener(listener);
	}

	public void removeProfileModificationListener(IPropertyChangeListener listener)
	{
		removeListener(listener);
	}

	/*********************************************
	 * ACTIONS: each sends one line to the server.
	 *********************************************/

	public void originateInsideAction(String extension, String number, boolean autoAnswer)
	{
		// Booleans go out as "true" or "false".
		send("originateInside", extension, number, String.valueOf(autoAnswer));
	}

	public void toggleDoNotDisturbAction(String extension)
	{
		send("toggleDoNotDisturb", extension);
	}

	public void transferAction(String channelId, String sourceType, String source, String targetType, String target, boolean autoAnswer)
	{
		// Fields go out in parameter order after the action name, as for every action below.
		send("transfer", channelId, sourceType, source, targetType, target, String.valueOf(autoAnswer));
	}

	public void monitorCallAction(String callId, String extension)
	{
		send("monitorCall", callId, extension);
	}

	public void stopMonitorCallAction(String callId, String extension)
	{
		send("stopMonitorCall", callId, extension);
	}

	public void hangupCallAction(String callId)
	{
		send("hangupCall", callId);
	}

	public void muteCallAction(String extension, String userNumber, String roomNumber)
	{
		send("muteCall", extension, userNumber, roomNumber);
	}

	public void unmuteCallAction(String extension, String userNumber, String roomNumber)
	{
		send("unmuteCall", extension, userNumber, roomNumber);
	}

	public void setSpyModeAction(String callId, String spyMode)
	{
		send("setSpyMode", callId, spyMode);
	}

	public void originateToCellphoneAction(String extension, String cellPhoneOwner)
	{
		send("originateToCellphone", extension, cellPhoneOwner);
	}

	public void originateToVoicemailAction(String extension, String mailbox)
	{
		send("originateToVoicemail", extension, mailbox);
	}

	public void setExtensionUserAvailabilityStatusAction(String extension, String status)
	{
		send("setExtensionUserAvailabilityStatus", extension, status);
	}

	public void setExtensionNoteAction(String extension, String note, long returnTime)
	{
		// The return time goes out as decimal milliseconds since the epoch.
		send("setExtensionNote", extension, note, String.valueOf(returnTime));
	}

	public void unparkCallAction(String extension, String lotNumber)
	{
		send("unparkCall", extension, lotNumber);
	}

	public void listenToVoiceMailAction(String extension, String mailbox, String folder, String id)
	{
		send("listenToVoiceMail", extension, mailbox, folder, id);
	}

	public void forwardVoiceMailAction(String mailbox, String targetMailbox, String folder, String id)
	{
		send("forwardVoiceMail", mailbox, targetMailbox, folder, id);
	}

	public void changeAgentLoginStatusAction(String extension, String agent)
	{
		send("changeAgentLoginStatus", extension, agent);
	}

	public void changeDynamicAgentLoginStatusAction(String extension, String queue, int penalty)
	{
		// The penalty goes out as a decimal string.
		send("changeDynamicAgentLoginStatus", extension, queue, String.valueOf(penalty));
	}

	public void pauseUnpauseQueueMemberAction(String queue, String location, String extension, String reason)
	{
		// PauseReasonShell uses this for members that are not paused yet, passing the chosen
		// reason.
		send("pauseUnpauseQueueMember", queue, location, extension, reason);
	}

	public void setQueueMemberPenaltyAction(String queue, String location, int penalty)
	{
		send("setQueueMemberPenalty", queue, location, String.valueOf(penalty));
	}

	public void setQueueMemberPauseReasonAction(String queue, String location, String reason)
	{
		send("setQueueMemberPauseReason", queue, location, reason);
	}
}
