/*
 * Records error messages, tagged with the plug-in id, in the log of the activator that start sets.
 */
package com.evleren.operatorpanel.localextensionplugin;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Writes to the plug-in's log.
 */
public class LocalExtensionLog {

	private LocalExtensionLog(){}

	public static void logError(String message)
	{
		Activator.getDefault().getLog().log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, message));
	}
}
