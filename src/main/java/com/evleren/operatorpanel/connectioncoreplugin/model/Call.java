package com.evleren.operatorpanel.connectioncoreplugin.model;

import org.eclipse.jface.util.IPropertyChangeListener;

/**
 * A call of a local extension, as the server reports it.
 */
public class Call extends ModelObject {

	public enum CallStatus { RINGING, PENDING, LOCAL_LINKED, OUTSIDE_LINKED, QUEUE_LINKED }

	final Extension extension;
	String id;
	CallStatus callStatus;
	String linkedChannelId;
	long linkedTime;
	String talkingToName;
	String talkingToNumber;
	boolean recording;
	boolean muted;
	boolean onHold;
	String userNumber = "";
	String roomNumber = "";
	String spyMode = "";

	Call(Extension extension, String id)
	{
		this.extension = extension;
		this.id = id;
	}

	public Extension getExtension()
	{
		return extension;
	}

	public String getId()
	{
		return id;
	}

	public CallStatus getCallStatus()
	{
		return callStatus;
	}

	public String getLinkedChannelId()
	{
		return linkedChannelId;
	}

	/**
	 * The time the call was linked, in milliseconds since the epoch.
	 */
	public long getLinkedTime()
	{
		return linkedTime;
	}

	public String getTalkingToName()
	{
		return talkingToName;
	}

	public String getTalkingToNumber()
	{
		return talkingToNumber;
	}

	public boolean isRecording()
	{
		return recording;
	}

	public boolean isMuted()
	{
		return muted;
	}

	public boolean isOnHold()
	{
		return onHold;
	}

	/**
	 * True for a call in a conference room: one with a room number.
	 */
	public boolean isInConference()
	{
		return !roomNumber.equals("");
	}

	public String getUserNumber()
	{
		return userNumber;
	}

	public String getRoomNumber()
	{
		return roomNumber;
	}

	/**
	 * "mute", "whisper" or "barge" on a spy call, else empty; never null.
	 */
	public String getSpyMode()
	{
		return spyMode;
	}

	public boolean isSpy()
	{
		return !spyMode.equals("");
	}

	public void addCallModificationListener(IPropertyChangeListener listener)
	{
		addListener(listener);
	}

	public void removeCallModificationListener(IPropertyChangeListener listener)
	{
		removeListener(listener);
	}
}
