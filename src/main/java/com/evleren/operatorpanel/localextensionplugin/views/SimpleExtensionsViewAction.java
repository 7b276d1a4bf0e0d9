package com.evleren.operatorpanel.localextensionplugin.views;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;

/**
 * Check-box toggle that switches the view to the simple (single call) boxes.
 */
public class SimpleExtensionsViewAction extends Action {

	private LocalExtensionView view;
	
	public SimpleExtensionsViewAction(LocalExtensionView view, String label)
	{
		super(label, IAction.AS_CHECK_BOX);
		this.view = view;
		setToolTipText(label);
	}
	
	@Override
	public void run()
	{
		// Clicking the checked mode again keeps it checked.
		setChecked(true);
		view.switchViewType(true, false);
	}
}
