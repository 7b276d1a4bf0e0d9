package com.evleren.operatorpanel.connectioncoreplugin.draganddrop;

/**
 * Drags a parked call within the program.
 */
public class ParkedCallTransfer extends ObjectTransfer {

	private static final ParkedCallTransfer instance = new ParkedCallTransfer();

	private ParkedCallTransfer()
	{
		super("operatorpanel.ParkedCallTransfer"); //$NON-NLS-1$
	}

	public static ParkedCallTransfer getInstance()
	{
		return instance;
	}
}
