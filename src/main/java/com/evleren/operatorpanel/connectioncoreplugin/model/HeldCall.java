package com.evleren.operatorpanel.connectioncoreplugin.model;

/**
 * A call on hold, as dragged from a held calls view.
 */
public class HeldCall {

	private final Profile profile;
	private final String id;

	public HeldCall(Profile profile, String id)
	{
		this.profile = profile;
		this.id = id;
	}

	public Profile getProfile()
	{
		return profile;
	}

	public String getId()
	{
		return id;
	}
}
