package com.evleren.operatorpanel.connectioncoreplugin.model;

/**
 * A parked call, as dragged from a parked calls view.
 */
public class ParkedCall {

	private final Profile profile;
	private final String lotNumber;

	public ParkedCall(Profile profile, String lotNumber)
	{
		this.profile = profile;
		this.lotNumber = lotNumber;
	}

	public Profile getProfile()
	{
		return profile;
	}

	public String getLotNumber()
	{
		return lotNumber;
	}
}
