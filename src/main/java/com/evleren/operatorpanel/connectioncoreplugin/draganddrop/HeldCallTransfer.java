package com.evleren.operatorpanel.connectioncoreplugin.draganddrop;

/**
 * Drags a held call within the program.
 */
public class HeldCallTransfer extends ObjectTransfer {

	private static final HeldCallTransfer instance = new HeldCallTransfer();

	private HeldCallTransfer()
	{
		super("operatorpanel.HeldCallTransfer"); //$NON-NLS-1$
	}

	public static HeldCallTransfer getInstance()
	{
		return instance;
	}
}
