/*
 * One shared transfer for dragging voicemail items; drag sources and drop targets both call
 * getInstance so they agree on the registered type.
 */
package com.evleren.operatorpanel.connectioncoreplugin.draganddrop;

/**
 * Drags a voicemail within the program.
 */
public class VoiceMailTransfer extends ObjectTransfer {

	private static final VoiceMailTransfer instance = new VoiceMailTransfer();

	private VoiceMailTransfer()
	{
		super("operatorpanel.VoiceMailTransfer"); //$NON-NLS-1$
	}

	public static VoiceMailTransfer getInstance()
	{
		return instance;
	}
}
