package com.evleren.operatorpanel.localextensionplugin;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in's activator. Its preference store keeps the views' settings in the workspace.
 */
public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.evleren.operatorpanel.localextensionplugin";

	private static Activator plugin = null;

	public void start(BundleContext context) throws Exception
	{
		super.start(context);
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception
	{
		plugin = null;
		super.stop(context);
	}

	public static Activator getDefault()
	{
		return plugin;
	}
}
