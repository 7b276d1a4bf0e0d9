package com.evleren.operatorpanel.connectioncoreplugin.draganddrop;

/**
 * Drags a call within the program.
 */
public class CallTransfer extends ObjectTransfer {

	private static final CallTransfer instance = new CallTransfer();

	private CallTransfer()
	{
		super("operatorpanel.CallTransfer"); //$NON-NLS-1$
	}

	public static CallTransfer getInstance()
	{
		return instance;
	}
}
