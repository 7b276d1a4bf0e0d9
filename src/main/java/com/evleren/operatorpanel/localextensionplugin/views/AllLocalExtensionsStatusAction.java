package com.evleren.operatorpanel.localextensionplugin.views;

import com.evleren.operatorpanel.connectioncoreplugin.model.Profile;
import com.evleren.operatorpanel.statusutilities.view.StatusNoteWindow;

import org.eclipse.jface.action.Action;

/**
 * Opens the status and note dialog for every local extension of the view's profile. The view is
 * not needed by the action itself.
 */
public class AllLocalExtensionsStatusAction extends Action {

	private Profile profile;
	
	public AllLocalExtensionsStatusAction(LocalExtensionView view, Profile profile, String label)
	{
		super(label);
		this.profile = profile;
	}
	
	@Override
	public void run()
	{
		new StatusNoteWindow(profile, null, true).open();
	}
}
