package com.evleren.operatorpanel.connectioncoreplugin.model;

/**
 * A conference room of a profile.
 */
public class MeetMeRoom {

	/**
	 * A user in a conference room, as dragged from a conference view.
	 */
	public static class MeetMeUser {
		public final MeetMeRoom room;
		public final String channelId;

		public MeetMeUser(MeetMeRoom room, String channelId)
		{
			this.room = room;
			this.channelId = channelId;
		}
	}

	private final Profile profile;
	private final String number;

	public MeetMeRoom(Profile profile, String number)
	{
		this.profile = profile;
		this.number = number;
	}

	public Profile getProfile()
	{
		return profile;
	}

	public String getNumber()
	{
		return number;
	}
}
