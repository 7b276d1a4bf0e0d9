package com.evleren.operatorpanel.localextensionplugin;

import com.evleren.operatorpanel.browser.view.BrowserView;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * The panel's one perspective: the local extension views, and the browser view beside them.
 */
public class Perspective implements IPerspectiveFactory {

	public static final String ID = "com.evleren.operatorpanel.localextensionplugin.perspective";

	public void createInitialLayout(IPageLayout layout)
	{
		layout.setEditorAreaVisible(false);
		layout.createPlaceholderFolder("extensions", IPageLayout.LEFT, 0.6f, layout.getEditorArea()).addPlaceholder(Application.VIEW_ID + ":*");
		layout.addPlaceholder(BrowserView.ID, IPageLayout.RIGHT, 0.6f, "extensions");
	}
}
