package com.evleren.operatorpanel.connectioncoreplugin.draganddrop;

/**
 * Drags a queue call within the program.
 */
public class QueueCallTransfer extends ObjectTransfer {

	private static final QueueCallTransfer instance = new QueueCallTransfer();

	private QueueCallTransfer()
	{
		super("operatorpanel.QueueCallTransfer"); //$NON-NLS-1$
	}

	public static QueueCallTransfer getInstance()
	{
		return instance;
	}
}
