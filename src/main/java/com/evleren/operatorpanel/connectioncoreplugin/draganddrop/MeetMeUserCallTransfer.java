package com.evleren.operatorpanel.connectioncoreplugin.draganddrop;

/**
 * Drags a meet-me user call within the program.
 */
public class MeetMeUserCallTransfer extends ObjectTransfer {

	private static final MeetMeUserCallTransfer instance = new MeetMeUserCallTransfer();

	private MeetMeUserCallTransfer()
	{
		super("operatorpanel.MeetMeUserCallTransfer"); //$NON-NLS-1$
	}

	public static MeetMeUserCallTransfer getInstance()
	{
		return instance;
	}
}
